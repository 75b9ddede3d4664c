package com.zentedex.mobileapi.persistence;

import android.content.Context;

import app.feature.AppDao;
import app.feature.AppDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class OcelotAuthDatabase_Impl extends OcelotAuthDatabase {
    public volatile AppDao _authDao;

    @Override
    public c.w.a.c_2 a(c.u.a_2 configuration) {
        // The first hash string here matches the one written into room_master_table below, so the
        // two must be changed together.
        final c.u.f_2 _openCallback = new c.u.f_2(configuration, new c.u.f_2.a_2(2) {
            @Override
            public void a(c.w.a.b_2 _db) {
                // The cast throws ClassCastException if the database passed in is any other type.
                final c.w.a.g.a_2 _frameworkDb = (c.w.a.g.a_2) _db;
                // products comes first as the table that features and authKeys both reference.
                _frameworkDb.a.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // With SQLite foreign keys enabled, deleting a product also deletes its features
                // rows.
                _frameworkDb.a.execSQL("CREATE TABLE IF NOT EXISTS `features` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `feature_id` INTEGER NOT NULL, `title` TEXT, `summary` TEXT, `product_id` INTEGER NOT NULL, FOREIGN KEY(`product_id`) REFERENCES `products`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Unlike the tables, the index has no IF NOT EXISTS, so this fails on a database
                // that already has it.
                _frameworkDb.a.execSQL("CREATE  INDEX `index_features_product_id` ON `features` (`product_id`)");
                _frameworkDb.a.execSQL("CREATE TABLE IF NOT EXISTS `authKeys` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serial_number` TEXT, `key` BLOB, `product_id` INTEGER NOT NULL, FOREIGN KEY(`product_id`) REFERENCES `products`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _frameworkDb.a.execSQL("CREATE  INDEX `index_authKeys_product_id` ON `authKeys` (`product_id`)");
                _frameworkDb.a.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 and INSERT OR REPLACE keep a single row, which is overwritten on
                // every run.
                _frameworkDb.a.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ccc6f0d4c2283e1b29a0d9a159e9c26f\")");
            }

            @Override
            public void b(c.w.a.b_2 _db) {
                final c.w.a.g.a_2 _frameworkDb = (c.w.a.g.a_2) _db;
                // Drops every table created above, with its data. The indices go with their
                // tables.
                _frameworkDb.a.execSQL("DROP TABLE IF EXISTS `products`");
                _frameworkDb.a.execSQL("DROP TABLE IF EXISTS `features`");
                _frameworkDb.a.execSQL("DROP TABLE IF EXISTS `authKeys`");
            }

            @Override
            public void c(c.w.a.b_2 _db) {
                final HashMap<String, c.u.j.a_2.a_3> _columnsProducts = new HashMap<String, c.u.j.a_2.a_3>(1);
                _columnsProducts.put("id", new c.u.j.a_2.a_3("id", "INTEGER", true, 1));
                final HashSet<c.u.j.a_2.b_2> _foreignKeysProducts = new HashSet<c.u.j.a_2.b_2>(0);
                final HashSet<c.u.j.a_2.d_2> _indicesProducts = new HashSet<c.u.j.a_2.d_2>(0);
                final c.u.j.a_2 _infoProducts = new c.u.j.a_2("products", _columnsProducts, _foreignKeysProducts, _indicesProducts);
                final c.u.j.a_2 _existingProducts = c.u.j.a_2.a(_db, "products");
                if (!_infoProducts.equals(_existingProducts)) {
                    throw new IllegalStateException("Migration didn't properly handle products(com.zentedex.mobileapi.persistence.Product).\n"
                            + " Expected:\n" + _infoProducts + "\n"
                            + " Found:\n" + _existingProducts);
                }
                final HashMap<String, c.u.j.a_2.a_3> _columnsFeatures = new HashMap<String, c.u.j.a_2.a_3>(5);
                // These entries must mirror the CREATE TABLE text above; the columns declared NOT
                // NULL are the ones passed true.
                _columnsFeatures.put("id", new c.u.j.a_2.a_3("id", "INTEGER", true, 1));
                _columnsFeatures.put("feature_id", new c.u.j.a_2.a_3("feature_id", "INTEGER", true, 0));
                _columnsFeatures.put("title", new c.u.j.a_2.a_3("title", "TEXT", false, 0));
                _columnsFeatures.put("summary", new c.u.j.a_2.a_3("summary", "TEXT", false, 0));
                _columnsFeatures.put("product_id", new c.u.j.a_2.a_3("product_id", "INTEGER", true, 0));
                final HashSet<c.u.j.a_2.b_2> _foreignKeysFeatures = new HashSet<c.u.j.a_2.b_2>(1);
                // Repeats the ON DELETE CASCADE and ON UPDATE NO ACTION clauses from the CREATE
                // TABLE statement.
                _foreignKeysFeatures.add(new c.u.j.a_2.b_2("products", "CASCADE", "NO ACTION", Arrays.asList("product_id"), Arrays.asList("id")));
                final HashSet<c.u.j.a_2.d_2> _indicesFeatures = new HashSet<c.u.j.a_2.d_2>(1);
                // The name and column list must match the CREATE INDEX statement above.
                _indicesFeatures.add(new c.u.j.a_2.d_2("index_features_product_id", false, Arrays.asList("product_id")));
                final c.u.j.a_2 _infoFeatures = new c.u.j.a_2("features", _columnsFeatures, _foreignKeysFeatures, _indicesFeatures);
                final c.u.j.a_2 _existingFeatures = c.u.j.a_2.a(_db, "features");
                if (!_infoFeatures.equals(_existingFeatures)) {
                    throw new IllegalStateException("Migration didn't properly handle features(com.zentedex.mobileapi.persistence.Feature).\n"
                            + " Expected:\n" + _infoFeatures + "\n"
                            + " Found:\n" + _existingFeatures);
                }
                final HashMap<String, c.u.j.a_2.a_3> _columnsAuthKeys = new HashMap<String, c.u.j.a_2.a_3>(4);
                _columnsAuthKeys.put("id", new c.u.j.a_2.a_3("id", "INTEGER", true, 1));
                _columnsAuthKeys.put("serial_number", new c.u.j.a_2.a_3("serial_number", "TEXT", false, 0));
                _columnsAuthKeys.put("key", new c.u.j.a_2.a_3("key", "BLOB", false, 0));
                _columnsAuthKeys.put("product_id", new c.u.j.a_2.a_3("product_id", "INTEGER", true, 0));
                final HashSet<c.u.j.a_2.b_2> _foreignKeysAuthKeys = new HashSet<c.u.j.a_2.b_2>(1);
                _foreignKeysAuthKeys.add(new c.u.j.a_2.b_2("products", "CASCADE", "NO ACTION", Arrays.asList("product_id"), Arrays.asList("id")));
                final HashSet<c.u.j.a_2.d_2> _indicesAuthKeys = new HashSet<c.u.j.a_2.d_2>(1);
                _indicesAuthKeys.add(new c.u.j.a_2.d_2("index_authKeys_product_id", false, Arrays.asList("product_id")));
                final c.u.j.a_2 _infoAuthKeys = new c.u.j.a_2("authKeys", _columnsAuthKeys, _foreignKeysAuthKeys, _indicesAuthKeys);
                final c.u.j.a_2 _existingAuthKeys = c.u.j.a_2.a(_db, "authKeys");
                if (!_infoAuthKeys.equals(_existingAuthKeys)) {
                    throw new IllegalStateException("Migration didn't properly handle authKeys(com.zentedex.mobileapi.persistence.AuthKey).\n"
                            + " Expected:\n" + _infoAuthKeys + "\n"
                            + " Found:\n" + _existingAuthKeys);
                }
            }
        }, "ccc6f0d4c2283e1b29a0d9a159e9c26f", "453099a63f4bc5a4c05f352b28949dcc");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // A null context stops the build here, before any helper is created.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final c.w.a.c_2.b_2 _sqliteConfig = new c.w.a.c_2.b_2(_context, _name, _openCallback);
        // The cast throws ClassCastException if configuration.a is any other type.
        final c.w.a.c_2 _helper = ((c.w.a.g.c_2) configuration.a).a(_sqliteConfig);
        return _helper;
    }

    @Override
    public c.u.d_2 c() {
        return new c.u.d_2(this, "products","features","authKeys");
    }

    @Override
    public AppDao getAuthDao() {
        // Once set, the field is returned without locking. Because it is volatile, the assignment
        // below is seen by other threads.
        if (_authDao != null) {
            return _authDao;
        } else {
            synchronized(this) {
                // Checked again under the lock, so two racing callers still create only one
                // AppDaoImpl.
                if(_authDao == null) {
                    _authDao = new AppDaoImpl(this);
                }
                return _authDao;
            }
        }
    }
}
