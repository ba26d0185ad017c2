/*
 * Keeps a HashMap from weak key wrappers to values, so keys are matched by identity and do not
 * keep their objects alive. Each wrapper stored by put is registered with mQueue, and the garbage
 * collector enqueues it once its key is collected. Every public method except clear first calls
 * expunge, which drains that queue and removes the matching stale entries. Lookups build a
 * short-lived wrapper with no queue; it finds the stored entry because both share the identity
 * hash and compare their referents with ==.
 */
package tv.danmaku.bili.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity (==) and held weakly: an entry goes away once its
 * key is no longer reachable elsewhere. Null keys are not allowed.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

    private static final class IdentityWeakReference<T> extends WeakReference<T> {
        /**
         * Cached at construction because get() returns null once the key is collected, and expunge
         * still needs the original hash to find that entry.
         */
        private final int mHash;

        IdentityWeakReference(T referent, ReferenceQueue<? super T> queue) {
            super(referent, queue);
            mHash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return mHash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof IdentityWeakReference))
                return false;
            Object referent = get();
            // A cleared wrapper equals only itself, through the this == o check above. That is
            // enough for expunge, which removes by the very wrapper it polled from the queue.
            return referent != null && referent == ((IdentityWeakReference<?>) o).get();
        }
    }

    private final HashMap<IdentityWeakReference<K>, V> mMap = new HashMap<IdentityWeakReference<K>, V>();
    private final ReferenceQueue<K> mQueue = new ReferenceQueue<K>();

    /** Drops the entries whose keys were collected. */
    private void expunge() {
        Object ref;
        while ((ref = mQueue.poll()) != null) {
            // The polled object is the wrapper stored as the key, so the cached hash and the
            // identity check match that exact entry.
            mMap.remove(ref);
        }
    }

    private IdentityWeakReference<K> lookupKey(Object key) {
        @SuppressWarnings("unchecked")
        K k = (K) key;
        // No queue is given because this wrapper is never stored. The caller still holds the key
        // during the call, so get() is non-null while the map compares it.
        return new IdentityWeakReference<K>(k, null);
    }

    @Override
    public V put(K key, V value) {
        if (key == null)
            throw new NullPointerException("null key");
        expunge();
        // Equality is by identity, so putting the same object again replaces the value and returns
        // the previous one, while an equal but distinct object gets its own entry.
        return mMap.put(new IdentityWeakReference<K>(key, mQueue), value);
    }

    @Override
    public V get(Object key) {
        expunge();
        // A null key is answered with null and never wrapped, matching put's refusal of null keys.
        return key == null ? null : mMap.get(lookupKey(key));
    }

    @Override
    public boolean containsKey(Object key) {
        expunge();
        return key != null && mMap.containsKey(lookupKey(key));
    }

    @Override
    public V remove(Object key) {
        expunge();
        return key == null ? null : mMap.remove(lookupKey(key));
    }

    @Override
    public void clear() {
        mMap.clear();
        // Drops references still pending in the queue, since the entries they belonged to are
        // already gone.
        while (mQueue.poll() != null) {
        }
    }

    @Override
    public int size() {
        expunge();
        return mMap.size();
    }

    /**
     * Iteration skips keys collected meanwhile; entries are read-only.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        expunge();
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                // Walks mMap itself, so changing mMap other than through this iterator's remove
                // during the walk makes HashMap's iterator throw ConcurrentModificationException.
                final Iterator<Map.Entry<IdentityWeakReference<K>, V>> it = mMap.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> mNext;

                    @Override
                    public boolean hasNext() {
                        // Prefetches the next live entry and skips any whose key was collected
                        // since the last expunge. Holding the key strongly in mNext keeps it from
                        // vanishing between hasNext and next.
                        while (mNext == null && it.hasNext()) {
                            Map.Entry<IdentityWeakReference<K>, V> e = it.next();
                            K key = e.getKey().get();
                            if (key != null) {
                                mNext = new AbstractMap.SimpleImmutableEntry<K, V>(key, e.getValue());
                            }
                        }
                        return mNext != null;
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        // Calling hasNext here lets next be used without a prior hasNext, and
                        // still fails cleanly when the map is exhausted.
                        if (!hasNext())
                            throw new java.util.NoSuchElementException();
                        Map.Entry<K, V> result = mNext;
                        mNext = null;
                        return result;
                    }

                    @Override
                    public void remove() {
                        // Removes from mMap through the underlying iterator, which means the last
                        // entry that iterator visited.
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                // Counts entries after expunge; keys cleared but not yet enqueued still count, so
                // the iteration can yield fewer entries than this.
                return WeakIdentityHashMap.this.size();
            }
        };
    }
}
