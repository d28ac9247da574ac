package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Guarded by synchronized sections. size is the sum of sizeOf over all entries, and it is trimmed
 * to at most maxSize after every put.
 */
public class LruCache<K, V> {
    /**
     * The third argument true selects access order. get and put move an entry to the iteration
     * end, so the first entry is the least recently used and is evicted first.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);

    /** Size of this cache in units. Not necessarily the number of elements. */
    private int size;
    /**
     * There is no setter, so every instance is capped at 1024 units. Subclasses choose the unit
     * through sizeOf.
     */
    private int maxSize = 1024;

    private int putCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    /**
     * Returns the value for {@code key} if it exists in the cache. If a value
     * was returned, it is moved to the head of the queue. This returns null if
     * a value is not cached.
     */
    public final V get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        synchronized (this) {
            V mapValue;
            mapValue = map.get(key);
            if (mapValue != null) {
                hitCount++;
                return mapValue;
            }
            // An absent key counts as a miss and returns null; nothing is created on a miss.
            missCount++;
        }
        return null;
    }
    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of
     * the queue.
     *
     * @return the previous value mapped by {@code key}.
     */
    public final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        V previous;
        synchronized (this) {
            putCount++;
            // The new entry's size is added before the map put and the replaced entry's size
            // subtracted after. A replace therefore nets to the difference.
            size += safeSizeOf(key, value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
        }
        // Runs outside the lock, so another thread can touch the map between the put and the trim.
        trimToSize(maxSize);
        return previous;
    }
    /**
     * Remove the eldest entries until the total of remaining entries is at or
     * below the requested size.
     *
     * @param maxSize the maximum size of the cache before returning. May be -1
     *            to evict even 0-sized elements.
     */
    private void trimToSize(int maxSize) {
        while (true) {
            synchronized (this) {
                // Catches sizeOf returning different values for the same entry over time.
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName()
                        + ".sizeOf() is reporting inconsistent results!");
                }

                // An empty map ends the loop even when maxSize is negative.
                if (size <= maxSize || map.isEmpty()) {
                    break;
                }

                // Head of the access-ordered map: the least recently used entry.
                Map.Entry<K, V> toEvict = map.entrySet().iterator().next();
                K key = toEvict.getKey();
                V value = toEvict.getValue();
                map.remove(key);
                size -= safeSizeOf(key, value);
                evictionCount++;
            }
        }
    }
    /**
     * Returns the size of the entry for {@code key} and {@code value} in
     * user-defined units.  The default implementation returns 1 so that size
     * is the number of entries and max size is the maximum number of entries.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    public int sizeOf(V value) {
        return 1;
    }
    /**
     * Negative sizes are rejected. Zero is allowed, and such entries never count toward maxSize.
     */
    private int safeSizeOf(K key, V value) {
        int result = sizeOf(value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" +value);
        }
        return result;
    }

    @Override public final synchronized String toString() {
        int accesses = hitCount + missCount;
        // Integer percent, truncated: 2 hits and 1 miss give 66.
        int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format("LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                maxSize, hitCount, missCount, hitPercent);
    }
}
