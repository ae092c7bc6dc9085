package com.torrotia.bbmds.util;

import com.torrotia.bbmds.internal.lists.BaseObservable;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableTracker;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.WeakReferenceSet;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A list that keeps a cached copy of the items from the given list and tells cached observers
 * the old and new state whenever the content changes.
 */
public class CachedObservableList<T> extends BaseObservable implements ObservableList<T>, ObservableValue<List<T>> {

    // Cached observers are held weakly.
    protected final WeakReferenceSet<ICachedObserver<T>> mCachedObservers = new WeakReferenceSet<>();

    /**
     * Registered in the constructor, so every input change recomputes the cache.
     */
    private final IObserver mListObserver = new IObserver() {
        @Override
        public void changed() {
            handleItemsChanged();
        }
    };

    private ObservableValue<List<T>> m_input;
    private List<T> m_cache;

    /**
     * The input is copied at once, so the first change compares against the state at construction.
     */
    public CachedObservableList(ObservableValue<List<T>> toCache) {
        this.m_input = toCache;
        this.m_cache = new ArrayList<T>(m_input.get());
        this.m_input.addObserver(mListObserver);
    }

    /**
     * This handle the update and push the notification to its observers.
     */
    public void handleItemsChanged() {
        List<T> newState = new ArrayList<T>(m_input.get());
        List<T> oldState = m_cache;
        m_cache = newState;

        if (!oldState.equals(newState)) {
            // Cached observers are told first, then plain observers.
            notifyUpdateObservers(oldState, newState);
            notifyObservers();
        }
    }

    // See ObservableList
    public final int size() {
        ObservableTracker.getterCalled(this);
        return m_cache.size();
    }

    // See ObservableList
    public final T get(int index) {
        ObservableTracker.getterCalled(this);
        return m_cache.get(index);
    }

    @Override
    public List<T> get() {
        ObservableTracker.getterCalled(this);
        // The cache is replaced and never changed in place, so a view taken earlier keeps showing
        // its old contents.
        return Collections.unmodifiableList(m_cache);
    }

    /**
     * Copies the set before iterating so an observer may add observers during its callback.
     */
    private List<ICachedObserver<T>> getCachedObserversList() {
        List<ICachedObserver<T>> copy = new LinkedList<ICachedObserver<T>>();
        for (ICachedObserver<T> t : mCachedObservers) {
            copy.add(t);
        }
        return copy;
    }

    public void notifyUpdateObservers(List<T> oldState, List<T> newState) {
        for (ICachedObserver<T> cachedObserver : this.getCachedObserversList()) {
            cachedObserver.changed(oldState, newState);
        }
    }
    

    public interface ICachedObserver<T> {
        void changed(Collection<T> oldState, Collection<T> newState);
    }

    /**
     * Add an observer that is notified with the previous and current state of the list when it changes.
     */
    public void addCachedObserver(ICachedObserver<T> observer) {
        Preconditions.checkNotNull(observer);
        mCachedObservers.add(observer);
    }

}
