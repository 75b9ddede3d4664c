/*
 * Stand-in for c.w.a.c_2, the shrunk androidx.sqlite.db.SupportSQLiteOpenHelper interface, with its
 * nested Configuration (b_2) and Callback (a_2). (Its Factory, c_2 in the real jar, cannot nest
 * under the same name in Java; the code only names the framework factory c.w.a.g.c_2.)
 */
package c.w.a;

import android.content.Context;

public interface c_2 {
    /** getWritableDatabase */
    c.w.a.b_2 a();

    /** Configuration: where the database lives and who is called back. */
    class b_2 {
        public Context context;
        public String name;
        public a_2 callback;

        public b_2(Context context, String name, a_2 callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }
    }

    /** Callback: carries the schema version and receives the open-helper events. */
    abstract class a_2 {
        public int version;

        public a_2(int version) {
            this.version = version;
        }

        public void onConfigure(c.w.a.b_2 db) {
        }

        public abstract void onCreate(c.w.a.b_2 db);

        public abstract void onUpgrade(c.w.a.b_2 db, int oldVersion, int newVersion);

        public void onDowngrade(c.w.a.b_2 db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        public void onOpen(c.w.a.b_2 db) {
        }
    }
}
