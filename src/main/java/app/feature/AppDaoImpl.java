/*
 * Concrete DAO over a RoomDatabase. The constructor builds one insert, update or shared-statement
 * helper per table operation and exposes each as a public field, which AppDao and
 * AuthKeyDeleteTask use directly. Product reads and inserts run synchronously on the calling
 * thread. observeFeatures and observeAuthKey return LiveData whose query reruns on the database's
 * query executor whenever a table observer invalidates it. replaceFeatures and upsertAuthKey wrap
 * the base-class logic in an outer transaction.
 */
package app.feature;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDaoImpl extends AppDao {
  // Every helper below is built from this same instance in the constructor, so all statements and
  // transactions run against one database.
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Product> __insertionAdapterOfProduct;

  public final EntityInsertionAdapter<AuthKey> __insertionAdapterOfAuthKey;

  public final EntityInsertionAdapter<Feature> __insertionAdapterOfFeature;

  public final EntityDeletionOrUpdateAdapter<AuthKey> __updateAdapterOfAuthKey;

  public final SharedSQLiteStatement __preparedStmtOfDeleteFeatures;

  // Used by AuthKeyDeleteTask; no method in this class touches it.
  public final SharedSQLiteStatement __preparedStmtOfClearAuthKey;

  public AppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProduct = new ProductInsertAdapter(__db);
    this.__insertionAdapterOfAuthKey = new AuthKeyInsertAdapter(__db);
    this.__insertionAdapterOfFeature = new FeatureInsertAdapter(__db);
    this.__updateAdapterOfAuthKey = new AuthKeyUpdateAdapter(__db);
    this.__preparedStmtOfDeleteFeatures = new FeatureDeleteQuery(__db);
    this.__preparedStmtOfClearAuthKey = new AuthKeyDeleteQuery(__db);
  }

  @Override
  public long insertProduct(Product product) {
    // The product insert is INSERT OR REPLACE, so inserting an id that already exists replaces
    // that row instead of failing.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfProduct.insertAndReturnId(product);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Product getProduct(int id) {
    final String _sql = "SELECT * FROM products WHERE id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final Product _result;
      // Only the id column is read, and only from the first row. An unknown id yields null, which
      // AppDao uses to decide whether to insert the product.
      if (_cursor.moveToFirst()) {
        final int _tmpProductId;
        _tmpProductId = _cursor.getInt(_cursorIndexOfId);
        _result = new Product(_tmpProductId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Feature>> observeFeatures(int productId) {
    final String _sql = "SELECT * FROM features WHERE product_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, productId);
    // The statement is bound once here and reused on every compute() call, so the product id stays fixed
    // for the life of the returned LiveData.
    return new ComputableLiveData(__db.getQueryExecutor()) {
      public InvalidationTracker.Observer _observer;

      @Override
      public Object compute() {
        // The table observer is created and registered only once, on the first compute() call.
        if (_observer == null) {
          // The observer watches the whole features table, so a change to any product's features
          // reruns this query, not only changes for productId.
          _observer = new FeatureObserver(this, "features");
          __db.getInvalidationTracker().addObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfFeatureId = _cursor.getColumnIndexOrThrow("feature_id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfSummary = _cursor.getColumnIndexOrThrow("summary");
          final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
          // Sized to the row count; no matching rows gives an empty list, never null.
          final List<Feature> _result = new ArrayList<Feature>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Feature _item;
            final int _tmpFeatureId;
            _tmpFeatureId = _cursor.getInt(_cursorIndexOfFeatureId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpSummary;
            _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            final int _tmpProductId;
            _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
            // The constructor takes no row id, so featureRowId is set from the id column right
            // after.
            _item = new Feature(_tmpFeatureId,_tmpTitle,_tmpSummary,_tmpProductId);
            final int _tmpFeatureRowId;
            _tmpFeatureRowId = _cursor.getInt(_cursorIndexOfRowId);
            _item.featureRowId = _tmpFeatureRowId;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // _statement.release() runs only from finalize, not after each query.
      @Override
      public void finalize() {
        _statement.release();
      }
    }.mLiveData;
  }

  @Override
  public LiveData<AuthKey> observeAuthKey(final String serialNumber, final int productId) {
    final String _sql = "Select * FROM authKeys WHERE serial_number =? AND product_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // With a null serial the query compares against NULL and matches nothing, so the LiveData then
    // only ever holds null.
    if (serialNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialNumber);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, productId);
    return new ComputableLiveData(__db.getQueryExecutor()) {
      public InvalidationTracker.Observer _observer;

      @Override
      public Object compute() {
        if (_observer == null) {
          // Invalidation fires on any change to authKeys, including rows of other serial numbers
          // or products.
          _observer = new AuthKeyObserver(this, "authKeys");
          __db.getInvalidationTracker().addObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfRowId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("serial_number");
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
          final AuthKey _result;
          // Emits null when no row matches, and only the first row when several do.
          if (_cursor.moveToFirst()) {
            final String _tmpSerialNumber;
            _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
            final byte[] _tmpKey;
            _tmpKey = _cursor.getBlob(_cursorIndexOfKey);
            final int _tmpProductId;
            _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
            _result = new AuthKey(_tmpKey,_tmpSerialNumber,_tmpProductId);
            final int _tmpKeyId;
            _tmpKeyId = _cursor.getInt(_cursorIndexOfRowId);
            _result.setKeyId(_tmpKeyId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    }.mLiveData;
  }

  // The base-class work, with its own inner brackets, runs nested inside this outer bracket.
  // setTransactionSuccessful() is reached only if it returns without throwing, while
  // endTransaction() runs either way.
  @Override
  public void replaceFeatures(List<Feature> newFeatures, int productId) {
    __db.beginTransaction();
    try {
      // An exception from the base method skips setTransactionSuccessful, so endTransaction rolls
      // back the whole bracket. A failed insert therefore also undoes the earlier delete, and the
      // product never keeps a half-replaced feature set.
      super.replaceFeatures(newFeatures, productId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same outer bracket as replaceFeatures, so the lookup and the insert or update share one
  // enclosing beginTransaction()/endTransaction() pair.
  @Override
  public void upsertAuthKey(byte[] key, String serialNumber, int productId) {
    __db.beginTransaction();
    try {
      // If the insert or update throws, nothing from this call is committed, including a product
      // row that was just added.
      super.upsertAuthKey(key, serialNumber, productId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
