/*
 * Stand-in for androidx.room.InvalidationTracker: temporary triggers log which
 * tracked tables a write touched; after the outermost transaction ends the log is read and reset on
 * the query executor and the observers of the changed tables are told.
 */
package androidx.room;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvalidationTracker {
    private final RoomDatabase database;
    private final String[] tables;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public InvalidationTracker(RoomDatabase database, String... tables) {
        this.database = database;
        this.tables = tables;
    }

    /**
     * Table names are not checked here, so an unknown name just never matches, whereas Room's
     * addObserver throws IllegalArgumentException.
     */
    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    /**
     * Triggers go on every tracked table at init, whereas Room adds them only for tables that have
     * observers.
     */
    void startTracking(SQLiteDatabase db) {
        db.execSQL("CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)");
        for (int id = 0; id < tables.length; id++) {
            db.execSQL("INSERT OR IGNORE INTO room_table_modification_log VALUES (?, 0)", new Object[]{id});
            for (String op : new String[]{"INSERT", "UPDATE", "DELETE"}) {
                db.execSQL("CREATE TEMP TRIGGER IF NOT EXISTS `room_table_modification_trigger_" + tables[id] + "_" + op
                        + "` AFTER " + op + " ON `" + tables[id] + "` BEGIN UPDATE room_table_modification_log"
                        + " SET invalidated = 1 WHERE table_id = " + id + " AND invalidated = 0; END");
            }
        }
    }

    void refresh() {
        database.getQueryExecutor().execute(() -> {
            Set<String> changed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            SQLiteDatabase db = database.sqlite();
            db.beginTransaction();
            try {
                Cursor cursor = db.rawQuery("SELECT table_id FROM room_table_modification_log WHERE invalidated = ?", new String[]{"1"});
                try {
                    while (cursor.moveToNext()) {
                        changed.add(tables[cursor.getInt(0)]);
                    }
                } finally {
                    cursor.close();
                }
                db.execSQL("UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = ?", new Object[]{1});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            for (Observer observer : observers) {
                Set<String> hit = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                for (String table : observer.tables) {
                    if (changed.contains(table)) {
                        hit.add(table);
                    }
                }
                if (!hit.isEmpty()) {
                    observer.onInvalidated(hit);
                }
            }
        });
    }

    /** Observer of a set of tables */
    public abstract static class Observer {
        private final String[] tables;

        public Observer(String firstTable, String... rest) {
            this.tables = Arrays.copyOf(rest, rest.length + 1);
            this.tables[rest.length] = firstTable;
        }

        public abstract void onInvalidated(Set<String> tables);
    }
}
