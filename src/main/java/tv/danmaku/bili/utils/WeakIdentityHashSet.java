/*
 * Implements Set by delegating every operation to a WeakIdentityHashMap whose keys are the
 * elements, so membership, removal and iteration follow that map's key handling. Each element is
 * stored with its own class as the value, which is never null, so a null result from put or remove
 * signals that the key was absent.
 */
package tv.danmaku.bili.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class WeakIdentityHashSet<K> implements Set<K> {
    private WeakIdentityHashMap<K, Object> mBackingStore;

    public WeakIdentityHashSet() {
        mBackingStore = new WeakIdentityHashMap<K, Object>();
    }

    @Override
    public boolean add(K object) {
        // Calling getClass on a null element throws NullPointerException, so null cannot be added;
        // the result is true only when no earlier value was replaced.
        return mBackingStore.put(object, object.getClass()) == null;
    }

    @Override
    public boolean addAll(Collection<? extends K> collection) {
        boolean isModified = false;
        for (K object : collection) {
            // Removing first makes the result true if any element was new: adding [a, b] with only
            // a present returns true because of b.
            isModified |= (mBackingStore.remove(object) == null);
            mBackingStore.put(object, object.getClass());
        }
        return isModified;
    }

    @Override
    public void clear() {
        mBackingStore.clear();
    }

    @Override
    public boolean contains(Object object) {
        return mBackingStore.containsKey(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // An empty argument collection returns true.
        for (Object object : collection) {
            if (!mBackingStore.containsKey(object)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return mBackingStore.isEmpty();
    }

    @Override
    public Iterator<K> iterator() {
        return mBackingStore.keySet().iterator();
    }

    @Override
    public boolean remove(Object object) {
        return mBackingStore.remove(object) != null;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean isModified = false;
        for (Object object : collection) {
            isModified |= (mBackingStore.remove(object) != null);
        }
        return isModified;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        boolean isModified = false;
        // Membership is tested with the argument collection's contains, and removal goes through
        // the map's key-set iterator.
        Iterator<K> iter = iterator();
        while (iter.hasNext()) {
            K object = iter.next();
            if (!collection.contains(object)) {
                iter.remove();
                isModified = true;
            }
        }
        return isModified;
    }

    @Override
    public int size() {
        return mBackingStore.size();
    }

    @Override
    public Object[] toArray() {
        return mBackingStore.keySet().toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return mBackingStore.keySet().toArray(array);
    }
}
