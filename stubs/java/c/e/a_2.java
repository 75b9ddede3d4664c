/* Stand-in for the shrunk ArrayMap (c.e.a): hands on to androidx.collection.ArrayMap. */
package c.e;

public class a_2<K, V> extends androidx.collection.ArrayMap<K, V> {
}
