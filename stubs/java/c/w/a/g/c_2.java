/*
 * Stand-in for c.w.a.g.c_2, the shrunk androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory:
 * makes open helpers over android.database.sqlite.SQLiteOpenHelper that forward its events to the
 * configured callback.
 */
package c.w.a.g;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class c_2 {

    public c.w.a.c_2 a(final c.w.a.c_2.b_2 configuration) {
        final c.w.a.c_2.a_2 callback = configuration.callback;
        final SQLiteOpenHelper helper = new SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                callback.onConfigure(new c.w.a.g.a_2(db));
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(new c.w.a.g.a_2(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(new c.w.a.g.a_2(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onDowngrade(new c.w.a.g.a_2(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(new c.w.a.g.a_2(db));
            }
        };
        return new c.w.a.c_2() {
            @Override
            public c.w.a.b_2 a() {
                return new c.w.a.g.a_2(helper.getWritableDatabase());
            }
        };
    }
}
