/*
 * Tests ProductFeatureStore's Room database through its AppDaoImpl in two ways. Live queries are
 * observed forever and polled with await, which idles the main looper until the expected number of
 * emissions has arrived. Write rules are checked by reading raw rows with rows. setUp clears the
 * database singleton so every test starts from a new store.
 */
package app.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zentedex.mobileapi.persistence.OcelotAuthDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductFeatureStoreTest {

    private ProductFeatureStore store;
    private AppDaoImpl dao;

    @Before
    public void setUp() {
        // Without this reset, rows from an earlier test would carry over through the shared
        // instance.
        OcelotAuthDatabase.instance = null;
        store = new ProductFeatureStore(RuntimeEnvironment.getApplication());
        dao = (AppDaoImpl) store.database.getAuthDao();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms each round so Room's
        // background query results get delivered; the assertion after the loop fails if the
        // condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T> List<T> record(LiveData<T> live) {
        List<T> seen = new ArrayList<>();
        // observeForever needs no lifecycle, and every emission, including the first one, is
        // appended.
        live.observeForever(seen::add);
        return seen;
    }

    private static HashMap<String, Integer> features(Object... titleThenId) {
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < titleThenId.length; i += 2) {
            map.put((String) titleThenId[i], (Integer) titleThenId[i + 1]);
        }
        return map;
    }

    private static TreeMap<String, Integer> titles(List<Feature> list) {
        TreeMap<String, Integer> map = new TreeMap<>();
        for (Feature f : list) {
            map.put(f.title, f.featureId);
        }
        return map;
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = dao.__db.query(RoomSQLiteQuery.acquire(sql, 0));
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Blob columns are shown as "#" plus their first byte, so a one-byte key {2} reads
                // as "#2"; all other columns are shown as strings.
                row.append(i == 0 ? "" : " ").append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                        ? "#" + cursor.getBlob(i)[0] : cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    @Test
    public void storedFeaturesAndKeysReachTheLiveQueries() throws Exception {
        List<List<Feature>> lists = record(dao.observeFeatures(7));
        List<AuthKey> keys = record(dao.observeAuthKey("SN1", 7));
        // Each live query emits once at the start: an empty feature list and a null key.
        await(() -> lists.size() == 1 && keys.size() == 1);
        assertTrue(lists.get(0).isEmpty());
        assertNull(keys.get(0));

        // The insert makes the feature query emit again with both titles for product 7.
        store.insertFeatures(features("Boost", 3, "Eco", 5), 7);
        await(() -> lists.size() == 2);
        assertEquals("{Boost=3, Eco=5}", titles(lists.get(1)).toString());

        // The tasks are run on the test thread, and each change is seen as a new emission of the
        // key query.
        new AuthKeyUpdateTask(store, new byte[]{1}, "SN1", 7).run();
        await(() -> keys.size() == 2);
        assertArrayEquals(new byte[]{1}, keys.get(1).key);

        new AuthKeyDeleteTask(store, "SN1", 7).run();
        await(() -> keys.size() == 3);
        assertNull(keys.get(2));
    }

    @Test
    public void replaceFeaturesKeepsOnlyTheNewListOfThatProduct() {
        // Replacing product 7's list deletes its old rows and inserts the new one, leaves product
        // 8 alone, and accepts a null third field; ordered by id, C comes after Z because it was
        // inserted later.
        dao.replaceFeatures(new ArrayList<>(List.of(new Feature(1, "A", "", 0), new Feature(2, "B", "", 0))), 7);
        dao.replaceFeatures(new ArrayList<>(List.of(new Feature(9, "Z", "", 0))), 8);
        dao.replaceFeatures(new ArrayList<>(List.of(new Feature(3, "C", null, 0))), 7);
        assertEquals(List.of("Z 9 8", "C 3 7"), rows("SELECT title, feature_id, product_id FROM features ORDER BY id"));

        // An empty list removes all of product 7's features, while both product rows stay.
        dao.replaceFeatures(new ArrayList<>(), 7);
        assertEquals(List.of("Z 9 8"), rows("SELECT title, feature_id, product_id FROM features ORDER BY id"));
        assertEquals(List.of("7", "8"), rows("SELECT id FROM products ORDER BY id"));
    }

    @Test
    public void upsertUpdatesTheRowOfTheSameSerialAndProduct() {
        dao.upsertAuthKey(new byte[]{1}, "SN1", 7);
        // The same serial and product updates row 1 to key 2 instead of adding a row; a different
        // product or serial adds a new row.
        dao.upsertAuthKey(new byte[]{2}, "SN1", 7);
        dao.upsertAuthKey(new byte[]{3}, "SN1", 8);
        dao.upsertAuthKey(new byte[]{4}, "SN2", 7);
        assertEquals(List.of("1 SN1 #2 7", "2 SN1 #3 8", "3 SN2 #4 7"),
                rows("SELECT id, serial_number, key, product_id FROM authKeys ORDER BY id"));
    }

    @Test
    public void deletingAProductCascadesToItsFeaturesAndKeys() throws Exception {
        dao.upsertAuthKey(new byte[]{1}, "SN1", 7);
        dao.upsertAuthKey(new byte[]{2}, "SN1", 8);
        dao.replaceFeatures(new ArrayList<>(List.of(new Feature(1, "A", "", 0))), 7);
        List<AuthKey> keys = record(dao.observeAuthKey("SN1", 7));
        await(() -> keys.size() == 1 && keys.get(0) != null);

        // Runs the product delete directly on the DAO's database, inside a transaction.
        SharedSQLiteStatement deleteProduct = new SharedSQLiteStatement(dao.__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM products WHERE id = ?";
            }
        };
        SupportSQLiteStatement statement = deleteProduct.acquire();
        dao.__db.beginTransaction();
        try {
            statement.bindLong(1, 7L);
            statement.executeUpdateDelete();
            dao.__db.setTransactionSuccessful();
        } finally {
            dao.__db.endTransaction();
        }

        // After the delete, the key query emits null; product 7's features and its SN1 key are
        // gone, while SN1's key for product 8 stays.
        await(() -> keys.size() == 2);
        assertNull(keys.get(1));
        assertEquals(List.of(), rows("SELECT id FROM features"));
        assertEquals(List.of("SN1 8"), rows("SELECT serial_number, product_id FROM authKeys"));
    }
}
