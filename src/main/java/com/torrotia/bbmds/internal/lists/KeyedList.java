package com.torrotia.bbmds.internal.lists;

import com.torrotia.util.Equal;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ForwardingListIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.RandomAccess;

/**
 * Keeps track of keys and returns them when requested
 * @param <K> class that represents the keys in this list
 * @param <V> class that represents the values in this list
 */
public abstract class KeyedList<K,V> extends ForwardingList<V> implements RandomAccess {
    final List<V> delegate = new ArrayList<V>();
    Map<K, Integer> mKeyMap = new HashMap<K, Integer>();
    /**
     * Once set, add, clear, remove and set stop updating mKeyMap. The map is rebuilt on the next
     * key lookup.
     */
    private boolean isMapDirty = false;

    /**
     * Rebuild the Map that links keys to indexes
     */
    private void rebuildMap() {
        // The new map is built separately and then swapped in. If two elements share a key, the
        // later index wins.
        Map<K, Integer> keyMap = new HashMap<K, Integer>();
        for(int i = 0; i < size(); i++) {
            K key = getKey(get(i));
            keyMap.put(key, i);
        }
        mKeyMap = keyMap;
        isMapDirty = false;
    }

    /** {@inheritDoc} */
    @Override protected List<V> delegate() {
        return delegate;
    }

    /**
     * Get the key this instance maintains for a given value
     * @param value the value for which to grab the key
     * @return the key associated with the given value
     */
    public abstract K getKey(V value);

    /** {@inheritDoc} */
    @Override public boolean add(V element) {
        // Appending puts the element at the current size, so the key maps to size() before
        // super.add grows it. For example, adding at size 3 records index 3.
        if(!isMapDirty)
            mKeyMap.put(getKey(element), size());
        return super.add(element);
    }

    /** {@inheritDoc} */
    @Override public void add(int index, V element) {
        // Inserting shifts every later index by one, so the map is marked stale instead of
        // patched.
        isMapDirty = true;
        super.add(index, element);
    }

    /** {@inheritDoc} */
    @Override public void clear() {
        if(!isMapDirty)
            mKeyMap.clear();
        super.clear();
    }

    /** {@inheritDoc} */
    @Override public V remove(int index) {
        // Only removing the last element leaves every other index valid. Any other removal shifts
        // later indexes and marks the map stale.
        if(!isMapDirty && index == size() - 1)
            mKeyMap.remove(getKey(get(index)));
        else
            isMapDirty = true;
        return super.remove(index);
    }

    /** {@inheritDoc} */
    @Override public V set(int index, V element) {
        // The index stays the same, so only a changed key needs its entry moved. An equal key
        // already maps to this index.
        if(!isMapDirty) {
            K oldKey = getKey(get(index));
            K newKey = getKey(element);
            if(!Equal.isEqual(oldKey, newKey)) {
                mKeyMap.remove(oldKey);
                mKeyMap.put(newKey, index);
            }
        }
        return super.set(index, element);
    }

    /** {@inheritDoc} */
    @Override public boolean remove(Object object) {
        // call to remove(index) ensure modification of mKeyMap
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override public ListIterator<V> listIterator() {
        return listIterator(0);
    }

    /** {@inheritDoc} */
    @Override public ListIterator<V> listIterator(int index) {
        final ListIterator<V> delegateIterator = delegate.listIterator(index);
        // TODO: we should handle a depth of mutations like super.remove
        // rather than just not supporting access.
        // We could apply the mutation to mKeyMap on remove, set, etc, and
        // when the iterator is finished, rebuild the map.
        // For now, throw this error to assure correctness.
        return new ForwardingListIterator<V>() {
            @Override
            protected ListIterator<V> delegate() {
                return delegateIterator;
            }
            
            // Removal through the iterator would bypass the key map bookkeeping.
            @Override public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** {@inheritDoc} */
    @Override public Iterator<V> iterator() {
        return listIterator();
    }

    /** {@inheritDoc} */
    @Override public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();// calls remove()
    }

    /** {@inheritDoc} */
    @Override public boolean removeAll(Collection<?> collection) {
        // call to remove(index) ensure modification of mKeyMap
        boolean modified = false;
        for(int i = size() - 1; i >= 0; i--) {
            if(collection.contains(get(i))) {
                remove(i);
                modified = true;
            }
        }
        return modified;
    }

    /** {@inheritDoc} */
    @Override public boolean addAll(Collection<? extends V> collection) {
        return standardAddAll(collection); // calls add()
    }

    /** {@inheritDoc} */
    @Override public boolean addAll(int index, Collection<? extends V> elements) {
        // Inserting through the iterator shifts later indexes, so the map is marked stale.
        isMapDirty = true;
        return standardAddAll(index, elements); // calls add()
    }

    /**
     * Get the index for an element that is identified by the given key
     * @param key the key representing the element to find
     * @return the index for the given key
     */
    public int getIndexForKey(K key)
    {
        // Any stale map is rebuilt here, so lookups always see current indexes.
        if(isMapDirty)
            rebuildMap();
        Integer pos = mKeyMap.get(key);
        // Returns -1 when no element has this key.
        return pos == null ? -1 : pos;
    }

    /**
     * Get the value associated with the given key
     * @param key the key for which to get the value
     * @return the value for the given key
     */
    public V getByKey(K key)
    {
        int index = getIndexForKey(key);
        // Returns null for an unknown key, not an exception.
        return (index >= 0 && index < size()) ? get(index) : null;
    }
}
