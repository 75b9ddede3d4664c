/*
 * Supplies the concrete Room database behind OcelotAuthDatabase: createOpenHelper gives
 * RoomOpenHelper a delegate that creates, drops and validates the products, features and authKeys
 * tables, then builds the SQLite helper from the configuration's factory. features and authKeys
 * each reference products through product_id with cascading deletes. createInvalidationTracker
 * watches the same three tables, and getAuthDao lazily builds one AppDaoImpl bound to this
 * database.
 */
package com.zentedex.mobileapi.persistence;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import app.feature.AppDao;
import app.feature.AppDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class OcelotAuthDatabase_Impl extends OcelotAuthDatabase {
    /**
     * Cached DAO; volatile so the unlocked read in getAuthDao sees an instance fully built under
     * the lock.
     */
    public volatile AppDao _authDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 2; RoomOpenHelper checks the first hash against the identity_hash stored
        // in room_master_table, and takes the second as the legacy hash it also accepts.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Statements go directly to the framework database inside the wrapper, so the
                // configured factory must produce a FrameworkSQLiteDatabase; any other
                // implementation fails this cast with ClassCastException.
                final FrameworkSQLiteDatabase _frameworkDb = (FrameworkSQLiteDatabase) _db;
                _frameworkDb.mDelegate.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // With foreign key enforcement on, ON DELETE CASCADE removes a product's features
                // when that product row is deleted; authKeys below follows the same rule.
                _frameworkDb.mDelegate.execSQL("CREATE TABLE IF NOT EXISTS `features` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `feature_id` INTEGER NOT NULL, `title` TEXT, `summary` TEXT, `product_id` INTEGER NOT NULL, FOREIGN KEY(`product_id`) REFERENCES `products`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _frameworkDb.mDelegate.execSQL("CREATE  INDEX `index_features_product_id` ON `features` (`product_id`)");
                _frameworkDb.mDelegate.execSQL("CREATE TABLE IF NOT EXISTS `authKeys` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serial_number` TEXT, `key` BLOB, `product_id` INTEGER NOT NULL, FOREIGN KEY(`product_id`) REFERENCES `products`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _frameworkDb.mDelegate.execSQL("CREATE  INDEX `index_authKeys_product_id` ON `authKeys` (`product_id`)");
                // Room's bookkeeping table; its single row with id 42 holds the identity hash that
                // the open check reads back.
                _frameworkDb.mDelegate.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _frameworkDb.mDelegate.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ccc6f0d4c2283e1b29a0d9a159e9c26f\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                final FrameworkSQLiteDatabase _frameworkDb = (FrameworkSQLiteDatabase) _db;
                // Only the three entity tables are dropped; room_master_table stays, and its row
                // is overwritten by the INSERT OR REPLACE when createAllTables runs.
                _frameworkDb.mDelegate.execSQL("DROP TABLE IF EXISTS `products`");
                _frameworkDb.mDelegate.execSQL("DROP TABLE IF EXISTS `features`");
                _frameworkDb.mDelegate.execSQL("DROP TABLE IF EXISTS `authKeys`");
            }

            // Rebuilds the expected shape of each table and compares it with TableInfo.read of the
            // live schema; the first mismatch throws IllegalStateException showing both, so a
            // migration leaving any column, foreign key or index different stops the open.
            @Override
            public void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsProducts = new HashMap<String, TableInfo.Column>(1);
                // Column arguments are name, type, NOT NULL, and position in the primary key,
                // where 1 marks the first key column and 0 a column outside the key.
                _columnsProducts.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysProducts = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesProducts = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoProducts = new TableInfo("products", _columnsProducts, _foreignKeysProducts, _indicesProducts);
                final TableInfo _existingProducts = TableInfo.read(_db, "products");
                if (!_infoProducts.equals(_existingProducts)) {
                    throw new IllegalStateException("Migration didn't properly handle products(com.zentedex.mobileapi.persistence.Product).\n"
                            + " Expected:\n" + _infoProducts + "\n"
                            + " Found:\n" + _existingProducts);
                }
                final HashMap<String, TableInfo.Column> _columnsFeatures = new HashMap<String, TableInfo.Column>(5);
                _columnsFeatures.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsFeatures.put("feature_id", new TableInfo.Column("feature_id", "INTEGER", true, 0));
                _columnsFeatures.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                _columnsFeatures.put("summary", new TableInfo.Column("summary", "TEXT", false, 0));
                _columnsFeatures.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFeatures = new HashSet<TableInfo.ForeignKey>(1);
                // ForeignKey arguments are the referenced table, on-delete action, on-update
                // action, local columns and referenced columns, matching the clause in
                // createAllTables.
                _foreignKeysFeatures.add(new TableInfo.ForeignKey("products", "CASCADE", "NO ACTION", Arrays.asList("product_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesFeatures = new HashSet<TableInfo.Index>(1);
                _indicesFeatures.add(new TableInfo.Index("index_features_product_id", false, Arrays.asList("product_id")));
                final TableInfo _infoFeatures = new TableInfo("features", _columnsFeatures, _foreignKeysFeatures, _indicesFeatures);
                final TableInfo _existingFeatures = TableInfo.read(_db, "features");
                if (!_infoFeatures.equals(_existingFeatures)) {
                    throw new IllegalStateException("Migration didn't properly handle features(com.zentedex.mobileapi.persistence.Feature).\n"
                            + " Expected:\n" + _infoFeatures + "\n"
                            + " Found:\n" + _existingFeatures);
                }
                final HashMap<String, TableInfo.Column> _columnsAuthKeys = new HashMap<String, TableInfo.Column>(4);
                _columnsAuthKeys.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsAuthKeys.put("serial_number", new TableInfo.Column("serial_number", "TEXT", false, 0));
                _columnsAuthKeys.put("key", new TableInfo.Column("key", "BLOB", false, 0));
                _columnsAuthKeys.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAuthKeys = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysAuthKeys.add(new TableInfo.ForeignKey("products", "CASCADE", "NO ACTION", Arrays.asList("product_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesAuthKeys = new HashSet<TableInfo.Index>(1);
                _indicesAuthKeys.add(new TableInfo.Index("index_authKeys_product_id", false, Arrays.asList("product_id")));
                final TableInfo _infoAuthKeys = new TableInfo("authKeys", _columnsAuthKeys, _foreignKeysAuthKeys, _indicesAuthKeys);
                final TableInfo _existingAuthKeys = TableInfo.read(_db, "authKeys");
                if (!_infoAuthKeys.equals(_existingAuthKeys)) {
                    throw new IllegalStateException("Migration didn't properly handle authKeys(com.zentedex.mobileapi.persistence.AuthKey).\n"
                            + " Expected:\n" + _infoAuthKeys + "\n"
                            + " Found:\n" + _existingAuthKeys);
                }
            }
        }, "ccc6f0d4c2283e1b29a0d9a159e9c26f", "453099a63f4bc5a4c05f352b28949dcc");
        final Context _context = configuration.context;
        final String _name = configuration.name;
        // The context is required to build the SQLite helper configuration; the name is passed
        // through unchecked.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, _name, _openCallback);
        // The helper comes from whichever factory the configuration carries, with RoomOpenHelper
        // as its callback so creation, upgrades and the hash check all run through the delegate
        // above.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Registers the three tables so writes to any of them notify observers of queries over
        // those tables.
        return new InvalidationTracker(this, "products","features","authKeys");
    }

    /**
     * Double-checked locking: the fast path returns the cached DAO without locking, and the check
     * repeats under the lock so concurrent first callers share one AppDaoImpl.
     */
    @Override
    public AppDao getAuthDao() {
        if (_authDao != null) {
            return _authDao;
        } else {
            synchronized(this) {
                if(_authDao == null) {
                    _authDao = new AppDaoImpl(this);
                }
                return _authDao;
            }
        }
    }
}
