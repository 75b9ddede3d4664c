/*
 * Stand-in for c.u.j.a_2, the shrunk androidx.room.util.TableInfo: a table's columns, foreign keys
 * and indices, read from SQLite's pragmas and compared Room-style. Nested a_3 = Column,
 * b_2 = ForeignKey, d_2 = Index.
 */
package c.u.j;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class a_2 {
    public final String name;
    public final Map<String, a_3> columns;
    public final Set<b_2> foreignKeys;
    public final Set<d_2> indices;

    public a_2(String name, Map<String, a_3> columns, Set<b_2> foreignKeys, Set<d_2> indices) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indices = indices;
    }

    /** read */
    public static a_2 a(c.w.a.b_2 db, String table) {
        SQLiteDatabase database = ((c.w.a.g.a_2) db).a;
        Map<String, a_3> columns = new HashMap<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try {
            while (cursor.moveToNext()) {
                String column = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                columns.put(column, new a_3(column, cursor.getString(cursor.getColumnIndexOrThrow("type")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("notnull")) != 0, cursor.getInt(cursor.getColumnIndexOrThrow("pk"))));
            }
        } finally {
            cursor.close();
        }
        Map<Integer, b_2> keys = new HashMap<>();
        cursor = database.rawQuery("PRAGMA foreign_key_list(`" + table + "`)", null);
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                b_2 key = keys.get(id);
                if (key == null) {
                    key = new b_2(cursor.getString(cursor.getColumnIndexOrThrow("table")), cursor.getString(cursor.getColumnIndexOrThrow("on_delete")),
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
        Set<d_2> indices = new HashSet<>();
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
                indices.add(new d_2(index, cursor.getInt(cursor.getColumnIndexOrThrow("unique")) == 1, new ArrayList<>(ordered.values())));
            }
        } finally {
            cursor.close();
        }
        return new a_2(table, columns, new HashSet<>(keys.values()), indices);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof a_2)) {
            return false;
        }
        a_2 other = (a_2) o;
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

    /** Column */
    public static class a_3 {
        public final String name;
        public final String type;
        public final boolean notNull;
        public final int primaryKeyPosition;

        public a_3(String name, String type, boolean notNull, int primaryKeyPosition) {
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.primaryKeyPosition = primaryKeyPosition;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof a_3)) {
                return false;
            }
            a_3 other = (a_3) o;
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

    /** ForeignKey */
    public static class b_2 {
        public final String referenceTable;
        public final String onDelete;
        public final String onUpdate;
        public final List<String> columnNames;
        public final List<String> referenceColumnNames;

        public b_2(String referenceTable, String onDelete, String onUpdate, List<String> columnNames, List<String> referenceColumnNames) {
            this.referenceTable = referenceTable;
            this.onDelete = onDelete;
            this.onUpdate = onUpdate;
            this.columnNames = columnNames;
            this.referenceColumnNames = referenceColumnNames;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof b_2)) {
                return false;
            }
            b_2 other = (b_2) o;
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

    /** Index */
    public static class d_2 {
        public final String name;
        public final boolean unique;
        public final List<String> columns;

        public d_2(String name, boolean unique, List<String> columns) {
            this.name = name;
            this.unique = unique;
            this.columns = columns;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof d_2)) {
                return false;
            }
            d_2 other = (d_2) o;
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
