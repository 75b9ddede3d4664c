/*
 * Stand-in for androidx.sqlite.db.SupportSQLiteDatabase. The app calls none of its members;
 * FrameworkSQLiteDatabase implements it over android.database.sqlite.
 */
package androidx.sqlite.db;

/**
 * Declares no members, unlike the androidx interface with execSQL, query and compileStatement.
 */
public interface SupportSQLiteDatabase {
}
