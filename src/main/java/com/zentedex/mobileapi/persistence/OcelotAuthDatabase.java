/*
 * Provides one process-wide Room database named ocelot_auth_database, created lazily with
 * double-checked locking on the class and built from the application context rather than the
 * caller's, and exposes its data access object through getAuthDao.
 */
package com.zentedex.mobileapi.persistence;

import android.content.Context;

import androidx.room.RoomDatabase;

import app.feature.AppDao;

public abstract class OcelotAuthDatabase extends RoomDatabase {
    // volatile, so the unlocked first check never sees a half-built instance.
    public static volatile OcelotAuthDatabase instance;
    
    public static OcelotAuthDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (OcelotAuthDatabase.class) {
                if (instance == null) {
                    Context applicationContext = context.getApplicationContext();
                    if ("ocelot_auth_database".trim().length() == 0) {
                        throw new IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder");
                    }
                    RoomDatabase.Builder builder = new RoomDatabase.Builder<>(applicationContext, OcelotAuthDatabase.class, "ocelot_auth_database");
                    // With migration not required, Room drops and recreates the tables when it
                    // finds no migration path for a version change, instead of failing the open.
                    builder.mRequireMigration = false;
                    instance = (OcelotAuthDatabase) builder.build();
                }
            }
        }

        return instance;
    }
    
    public abstract AppDao getAuthDao();
}
