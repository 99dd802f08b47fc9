/*
 * Keeps entries in insertion order and also numbers every put call from zero, so getIndexed(i)
 * returns the value for the i-th key put.
 */
package net.galrero.powernap;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class IndexLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    HashMap<Integer, K> index = new HashMap<>();
    int curr = 0;

    @Override
    public V put(K key, V value) {
        index.put(curr++, key);
        return super.put(key, value);
    }

    public V getIndexed(int i) {
        return super.get(index.get(i));
    }
}
