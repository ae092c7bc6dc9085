package com.torrotia.util;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set containing references to objects which can be garbage collected.
 *         <p>
 *         Restrictions:
 *         <ul>
 *         <li> does not support the <code>toArray</code> or <code>size</code> methods, thus it's effectively not
 *         a Collection.
 *         <li> the iterator (returned by <code>iterator</code>) doesn't support adding and removing during iteration
 *         (calling <code>add</code> or <code>remove</code> will throw a <code>ConcurrentModificationException</code>).</li>
 *         </ul>
 */
public class WeakReferenceSet<T> implements Iterable<T> {
    private final WeakHashMap<T, Object> items;
    private static final Object dummy = new Object();

    public WeakReferenceSet() {
        this(0);
    }

    public WeakReferenceSet(int initialCapacity) {
        items = new WeakHashMap<T, Object>(initialCapacity);
    }

    public void add(T item) {
        Preconditions.checkNotNull(item);

        items.put(item, dummy);
    }

    public void remove(T item) {
        items.remove(item);
    }

    /**
     * Creates an iterator over the entries currently present in the set.
     */
    @Override
    public Iterator<T> iterator() {
        return items.keySet().iterator();
    }
}
