package com.torrotia.bbmds.util;

import com.torrotia.bbmds.internal.lists.BaseObservable;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableTracker;
import com.torrotia.observers.ObservableValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each key of an observable input list to an observable value and
 * exposes the current values as an observable list. Observers are only
 * attached to the values of the current keys, and the mapping and the
 * values are rebuilt lazily when the keys or any of those values change.
 *
 * @param <K> the key type (for the input list)
 * @param <V> the output value type
 */
public abstract class TransformingList<K, V> extends BaseObservable implements ObservableValue<List<V>> {
    /**
     * this observer gets called by each individual value that is
     * used.
     */
    private final IObserver mValueObserver = new IObserver() {
        @Override
        public void changed() {
            dirtyValues();
        }
    };
    
    /**
     * called by the mKeys value whenever values have changed.
     */
    private final IObserver mInputObserver = new IObserver() {
        @Override
        public void changed() {
            dirtyMapping();
        }
    };

    /**
     * Map of objects to their associated values.
     */
    private Map<K, ObservableValue<V>> mMap = new HashMap<K, ObservableValue<V>>();
    
    /**
     * The source values that are being used to generate values
     * in our output list.
     */
    private final ObservableValue<List<K>> mKeys;
    
    /**
     * Container for current output list.
     */
    private ArrayList<V> mValues = new ArrayList<V>();

    /**
     * Set to true when it is appropriate to rebuild the mMap table when needed.
     */
    private boolean mMappingDirty = true;
    
    /**
     * Set to true when it is appropriate to rebuild the mValues list.
     */
    private boolean mValuesDirty = true;
    

    /**
     * Construct a new TransformingList that is wrapping the input list.
     *
     * @param keys the source list of keys
     */
    public TransformingList(ObservableValue<List<K>> keys) {
        // Both dirty flags start true, so the first get() builds the mapping and the values.
        mKeys = keys;
        mKeys.addObserver(mInputObserver);
    }

    /**
     * mValues has now become dirty. Make the necessary
     * changes to facilitate caching and pass on the message
     * upwards.
     */
    private void dirtyValues() {
        // Only the first change after a rebuild notifies observers. Later changes are absorbed
        // until get() rebuilds and clears the flag.
        if (!mValuesDirty) {
            mValuesDirty = true;
            notifyObservers();
        }
    }
    
    /**
     * mMap should be recreated, typically because mKeys has become
     * dirty and we should swap out observers (unsubcribing from
     * pieces that are no longer needed and subscribing to new
     * individual values).
     */
    private void dirtyMapping() {
        // A stale mapping always makes the values stale too, so one keys change gives at most one
        // notification.
        if (!mMappingDirty) {
            mMappingDirty = true;
            dirtyValues();
        }
    }

    /**
     * Construct (if necessary) the mMap.
     * @return mMap
     */
    private Map<K, ObservableValue<V>> getMapping() {
        if (mMappingDirty) {
            // The rebuild runs unmonitored, so its reads of the keys are not linked to a tracker
            // that is watching the caller. This list passes those changes on through its own
            // observers.
            ObservableTracker.runUnmonitored(mRebuildMapping);
        }
        return mMap;
    }
    
    /**
     * Rebuilds the mMap. This map is used to create the mValues list.
     */
    private final Runnable mRebuildMapping = new Runnable() {
        @Override
        public void run() {
            // setup
            Map<K, ObservableValue<V>> newMapping = new HashMap<K, ObservableValue<V>>();
            List<K> keys = mKeys.get();
            int sz = keys.size();
            
            // iterate over keys, reusing existing observables and constructing
            // new ones where needed. Place the results in newMapping.
            for (int idx = 0; idx < sz; ++idx) {
                K nextKey = keys.get(idx);
                if (newMapping.containsKey(nextKey)) {
                    continue;
                }
                // Reused entries are taken out of the old map. Afterwards that map holds only keys
                // that were dropped.
                ObservableValue<V> next = mMap.get(nextKey);
                if (next == null) {
                    next = getObservableFor(nextKey);
                    // Only newly created values get the observer. Reused ones already have it from
                    // an earlier rebuild.
                    next.addObserver(mValueObserver);
                } else {
                    mMap.remove(nextKey);
                }
                newMapping.put(nextKey, next);
            }
            
            // If there were any keys that were in the old set but not in the
            // new set, we need to remove the observer so we don't get any
            // further notifications.
            for (ObservableValue<V> next : mMap.values()) {
                // Stop listening to dropped values, so changes to them no longer mark this list
                // dirty.
                next.removeObserver(mValueObserver);
            }
            
            // set up the results
            mMap = newMapping;
            mMappingDirty = false;
        }
    };
    
    /**
     * Rebuilds the list by mapping all mKeys through mMap and putting the
     * values into mValues.
     */
    private final Runnable mRebuildValues = new Runnable() {
        @Override
        public void run() {
            // setup
            Map<K, ObservableValue<V>> mapping = getMapping();
            ArrayList<V> result = new ArrayList<V>();
            List<K> keys = mKeys.get();      
            int sz = keys.size();
            result.ensureCapacity(sz);
            
            // iterate over the keys, place the values in the result.
            for (int idx = 0; idx < sz; ++idx) {
                K nextKey = keys.get(idx);
                V next = mapping.get(nextKey).get();
                result.add(next);
            }
            
            // set up the results
            mValues = result;
            mValuesDirty = false;
        }
    };
    
    /**
     * Returns the values associated with the current list keys,
     * rebuilding them first if they are dirty.
     * 
     * @return the valuesList
     */
    private List<V> getValues() {
        if (mValuesDirty) {
            ObservableTracker.runUnmonitored(mRebuildValues);
        }
        return mValues;
    }

    /**
     * Get the current computed value. Using this in a {@link Thread} that is
     * being monitored by an {@link ObservableTracker} will link this observable
     * to the tracker.
     *
     * @return the converted values
     */
    @Override
    public final List<V> get() {
        // Register this list with the tracker before rebuilding. The rebuild itself runs
        // unmonitored.
        ObservableTracker.getterCalled(this);
        return getValues();
    }

    /**
     * given an object of type K, this method needs to return the
     * associated ObservableValue that wraps an object of type V.
     * 
     * This method is called while the mapping is rebuilt.
     *
     * @param inst key of type K, which will be used to look up the V value
     * @return observable wrapping the value of type V for the key
     */
    protected abstract ObservableValue<V> getObservableFor(K inst);
}
