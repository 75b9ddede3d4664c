/*
 * Stand-in for androidx.room.util.TableInfo: a table's columns, foreign keys and indices, read
 * from SQLite's pragmas and compared Room-style.
 */
package androidx.room.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class TableInfo {
    public final String name;
    public final Map<String, Column> columns;
    public final Set<ForeignKey> foreignKeys;
    public final Set<Index> indices;

    public TableInfo(String name, Map<String, Column> columns, Set<ForeignKey> foreignKeys, Set<Index> indices) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indices = indices;
    }

    public static TableInfo read(SupportSQLiteDatabase db, String table) {
        SQLiteDatabase database = ((FrameworkSQLiteDatabase) db).mDelegate;
        Map<String, Column> columns = new HashMap<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try {
            while (cursor.moveToNext()) {
                String column = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                // Room's Column also keeps the column's dflt_value, which this stub neither reads
                // nor compares.
                columns.put(column, new Column(column, cursor.getString(cursor.getColumnIndexOrThrow("type")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("notnull")) != 0, cursor.getInt(cursor.getColumnIndexOrThrow("pk"))));
            }
        } finally {
            cursor.close();
        }
        Map<Integer, ForeignKey> keys = new HashMap<>();
        cursor = database.rawQuery("PRAGMA foreign_key_list(`" + table + "`)", null);
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                ForeignKey key = keys.get(id);
                if (key == null) {
                    key = new ForeignKey(cursor.getString(cursor.getColumnIndexOrThrow("table")), cursor.getString(cursor.getColumnIndexOrThrow("on_delete")),
                            cursor.getString(cursor.getColumnIndexOrThrow("on_update")), new ArrayList<>(), new ArrayList<>());
                    keys.put(id, key);
                }
                int seq = cursor.getInt(cursor.getColumnIndexOrThrow("seq"));
                key.columnNames.add(seq, cursor.getString(cursor.getColumnIndexOrThrow("from")));
                key.referenceColumnNames.add(seq, cursor.getString(cursor.getColumnIndexOrThrow("to")));
            }
        } finally {
            cursor.close();
        }
        Set<Index> indices = new HashSet<>();
        cursor = database.rawQuery("PRAGMA index_list(`" + table + "`)", null);
        try {
            while (cursor.moveToNext()) {
                if (!"c".equals(cursor.getString(cursor.getColumnIndexOrThrow("origin")))) {
                    continue;
                }
                String index = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                TreeMap<Integer, String> ordered = new TreeMap<>();
                Cursor info = database.rawQuery("PRAGMA index_info(`" + index + "`)", null);
                try {
                    while (info.moveToNext()) {
                        ordered.put(info.getInt(info.getColumnIndexOrThrow("seqno")), info.getString(info.getColumnIndexOrThrow("name")));
                    }
                } finally {
                    info.close();
                }
                indices.add(new Index(index, cursor.getInt(cursor.getColumnIndexOrThrow("unique")) == 1, new ArrayList<>(ordered.values())));
            }
        } finally {
            cursor.close();
        }
        return new TableInfo(table, columns, new HashSet<>(keys.values()), indices);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableInfo)) {
            return false;
        }
        TableInfo other = (TableInfo) o;
        return Objects.equals(name, other.name) && Objects.equals(columns, other.columns)
                && Objects.equals(foreignKeys, other.foreignKeys)
                && (indices == null || other.indices == null || indices.equals(other.indices));
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns, foreignKeys);
    }

    @Override
    public String toString() {
        return "TableInfo{name='" + name + "', columns=" + columns + ", foreignKeys=" + foreignKeys + ", indices=" + indices + '}';
    }

    public static class Column {
        public final String name;
        public final String type;
        public final boolean notNull;
        public final int primaryKeyPosition;

        public Column(String name, String type, boolean notNull, int primaryKeyPosition) {
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.primaryKeyPosition = primaryKeyPosition;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Column)) {
                return false;
            }
            Column other = (Column) o;
            // Types match as whole strings ignoring case, so INT and INTEGER differ here, whereas
            // Room compares the SQLite type affinity derived from the type, under which both are
            // INTEGER.
            return name.equals(other.name) && type.equalsIgnoreCase(other.type) && notNull == other.notNull
                    && primaryKeyPosition == other.primaryKeyPosition;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type.toUpperCase(), notNull, primaryKeyPosition);
        }

        @Override
        public String toString() {
            return "Column{name='" + name + "', type='" + type + "', notNull=" + notNull + ", primaryKeyPosition=" + primaryKeyPosition + '}';
        }
    }

    public static class ForeignKey {
        public final String referenceTable;
        public final String onDelete;
        public final String onUpdate;
        public final List<String> columnNames;
        public final List<String> referenceColumnNames;

        public ForeignKey(String referenceTable, String onDelete, String onUpdate, List<String> columnNames, List<String> referenceColumnNames) {
            this.referenceTable = referenceTable;
            this.onDelete = onDelete;
            this.onUpdate = onUpdate;
            this.columnNames = columnNames;
            this.referenceColumnNames = referenceColumnNames;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ForeignKey)) {
                return false;
            }
            ForeignKey other = (ForeignKey) o;
            return referenceTable.equals(other.referenceTable) && onDelete.equals(other.onDelete) && onUpdate.equals(other.onUpdate)
                    && columnNames.equals(other.columnNames) && referenceColumnNames.equals(other.referenceColumnNames);
        }

        @Override
        public int hashCode() {
            return Objects.hash(referenceTable, onDelete, onUpdate, columnNames, referenceColumnNames);
        }

        @Override
        public String toString() {
            return "ForeignKey{referenceTable='" + referenceTable + "', onDelete='" + onDelete + "', onUpdate='" + onUpdate
                    + "', columnNames=" + columnNames + ", referenceColumnNames=" + referenceColumnNames + '}';
        }
    }

    public static class Index {
        public final String name;
        public final boolean unique;
        public final List<String> columns;

        public Index(String name, boolean unique, List<String> columns) {
            this.name = name;
            this.unique = unique;
            this.columns = columns;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Index)) {
                return false;
            }
            Index other = (Index) o;
            // Names must match exactly here, whereas Room treats any two names that both start
            // with index_ as equal.
            return name.equals(other.name) && unique == other.unique && columns.equals(other.columns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, unique, columns);
        }

        @Override
        public String toString() {
            return "Index{name='" + name + "', unique=" + unique + ", columns=" + columns + '}';
        }
    }
}
