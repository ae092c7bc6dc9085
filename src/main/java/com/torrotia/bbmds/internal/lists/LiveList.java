package com.torrotia.bbmds.internal.lists;

import com.torrotia.Ln;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.internal.JsonConstructableUtil;
import com.torrotia.bbmds.internal.ListDescriptor;
import com.torrotia.observers.ObservableTracker;
import com.torrotia.observers.StateAwareList;
import com.torrotia.util.Create;
import com.torrotia.util.Equal;
import com.torrotia.util.Existence;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list kept in step with the server through list protocol events. Each read is reported to
 * ObservableTracker.
 */
public class LiveList<T extends JsonConstructable> extends BaseObservable implements StateAwareList<T> {

    private class Content extends KeyedList<String, T> {
        @Override
        public String getKey(T value) {
            return value.getPrimaryKey();
        }
    }

    /**
     * Tells what the next listChunk batch answers. ALL replaces the content, ELEMENTS updates
     * existing elements in place, and UNTRIGGERED batches are ignored.
     */
    public enum TriggerType { UNTRIGGERED, ALL, ELEMENTS }

    private final ListDescriptor mDescriptor;
    private final Class<T> mElementClass;
    private TriggerType mTriggerType = TriggerType.UNTRIGGERED;
    private Content mContent = new Content();
    /**
     * Collects chunk elements until a chunk marked last arrives.
     */
    private Content mCachedBatch = new Content();
    /**
     * Starts true and is cleared only by the last chunk of a listAll.
     */
    private boolean mPending = true;

    /**
     * Constructs a new live list with the given ListDescriptor and class type
     * @param descriptor the descriptor the list will use
     * @param elementClass the class type associated with the list
     */
    public LiveList(ListDescriptor descriptor, Class<T> elementClass) {
        mDescriptor = descriptor;
        mElementClass = elementClass;
    }

    /**
     * Prepares this list for a sync event
     */
    public void prepareResync() {
        mTriggerType = TriggerType.UNTRIGGERED;
        // Drops any chunks already received for an interrupted request.
        mCachedBatch = new Content();
        // Observers are notified only when the list goes from loaded back to pending.
        if (!mPending) {
            mPending = true;
            notifyObservers();
        }
    }

    /**
     * Determines if this is waiting for data
     * @return whether or not this instance is pending something
     */
    @Override
    public boolean isPending() {
        ObservableTracker.getterCalled(this);
        return mPending;
    }

    /**
     * Handles a listAll event
     * @param data JSONObject containing the associated information for the listAll event
     */
    public void onListAll(JSONObject data) {
        // Our state will be completely updated on the next listChunk.
        mTriggerType = TriggerType.ALL;
        mCachedBatch.clear();
    }

    boolean testAndSet(int index, T data) {
        boolean changed = false;
        // An index out of range, including -1 for an unknown key, is ignored. An equal value is
        // not counted as a change, so no notification follows.
        if(index >= 0 && index < mContent.size() && !Equal.isEqual(data, mContent.get(index))) {
            mContent.set(index, data);
            changed = true;
        }
        return changed;
    }

    /**
     * Handles a listChunk event
     * @param data JSONObject containing the chunked information for the event
     */
    public void onListChunk(JSONObject data) {
        if (mTriggerType == TriggerType.UNTRIGGERED) {
            Ln.w("received listChunk whithout being triggered!");
        } else {
            boolean last = data.optBoolean("last", false);
            JSONArray elements = data.optJSONArray("elements");
            for(int i = 0; i < elements.length(); i++) {
                T next = Create.instance(mElementClass);
                next.setAttributes(elements.optJSONObject(i));
                next.setExists(Existence.YES);
                mCachedBatch.add(next);
            }
            if (last) {
                boolean isChanged = false;
                if(mTriggerType == TriggerType.ALL) {
                    // The batch object itself becomes the content. A fresh batch keeps later
                    // chunks from changing the published list.
                    mContent = mCachedBatch;
                    mCachedBatch = new Content();
                    isChanged = true;
                } else if(mTriggerType == TriggerType.ELEMENTS) {
                    for(T li : mCachedBatch) {
                        int index = mContent.getIndexForKey(li.getPrimaryKey());
                        if(testAndSet(index, li))
                            isChanged = true;
                    }
                }
                if(isChanged)
                    notifyObservers();
                // update pending state
                if (mTriggerType == TriggerType.ALL && mPending) {
                    mPending = false;
                    notifyObservers();
                }
            }
        }
    }

    public void onListElements(JSONObject data) {
        // Our state will be completely updated on the next listChunk.
        mTriggerType = TriggerType.ELEMENTS;
        mCachedBatch.clear();
    }

    /**
     * Handles a listChange event
     * @param data JSONObject containing the associated information for the listChange event
     */
    public void onListChange(JSONObject data) {
        boolean changed = false;
        JSONArray elements = data.optJSONArray("elements");
        for(int i = 0; i < elements.length(); i++) {
            JSONObject newValues = elements.optJSONObject(i);
            String primaryKey = JsonConstructableUtil.getPrimaryKey(newValues, mElementClass);
            int index = mContent.getIndexForKey(primaryKey);
            if(index >= 0 && index < mContent.size()) {
                T oldValue = mContent.get(index);
                // The stored element is copied, not changed in place, so testAndSet still compares
                // the old value with the new one.
                T newValue = (T) oldValue.shallowCopy();
                newValue.setAttributes(newValues);
                newValue.setExists(Existence.YES);
                if(testAndSet(index, newValue))
                    changed = true;
            }
        }
        if(changed)
            notifyObservers();
    }

    /**
     * Handles a listAdd event
     * @param data JSONObject containing the associated information for the listAdd event
     */
    public void onListAdd(JSONObject data) {
        boolean isChanged = false;
        JSONArray elements = data.optJSONArray("elements");
        for(int i = 0; i < elements.length(); i++) {
            T newObject = Create.instance(mElementClass);
            newObject.setAttributes(elements.optJSONObject(i));
            newObject.setExists(Existence.YES);

            String primaryKey = newObject.getPrimaryKey();
            int oldIndex = mContent.getIndexForKey(primaryKey);
            // An unknown key is appended at the end, which keeps the key map updated without a
            // rebuild.
            if (oldIndex == -1) { // add
                isChanged = true;
                mContent.add(newObject);
            } else {  // replace/change
                // The existing element is replaced whole by the new object, not merged with it.
                Ln.w("Add of existing element");
                // copy existing values?
                if(testAndSet(oldIndex, newObject))
                    isChanged = true;
            }
        }
        if(isChanged)
            notifyObservers();
    }

    /**
     * Handles a listRemove event
     * @param data JSONObject containing the associated information for the listRemove event
     */
    public void onListRemove(JSONObject data) {
        boolean isChanged = false;
        JSONArray elements = data.optJSONArray("elements");
        for(int i = 0; i < elements.length(); i++) {
            String primaryKey = JsonConstructableUtil.getPrimaryKey(elements.optJSONObject(i), mElementClass);
            int index = mContent.getIndexForKey(primaryKey);
            if(index != -1){
                // Removing any element but the last marks the key map for rebuild on the next
                // lookup.
                mContent.remove(index);
                isChanged = true;
            }
        }
        if(isChanged)
            notifyObservers();
    }

    @Override
    public int size() {
        ObservableTracker.getterCalled(this);
        return mContent.size();
    }

    @Override
    public T get(int i) {
        ObservableTracker.getterCalled(this);
        T result;
        // An out-of-range index gives a placeholder with Existence.NO instead of throwing.
        if(i < 0 || i >= size()) {
            result = Create.instance(mElementClass);
            result.setExists(Existence.NO);
        } else {
            result = mContent.get(i);
        }
        return result;
    }

    public T get(String primaryKey) {
        ObservableTracker.getterCalled(this);
        T result = mContent.getByKey(primaryKey);
        if(result == null) {
            T temp = Create.instance(mElementClass);
            // While the list is pending, a missing key may still arrive, so the result is MAYBE.
            // After loading it is NO.
            if (isPending()) {
                temp.setExists(Existence.MAYBE);
            } else {
                temp.setExists(Existence.NO);
            }
            result = temp;
        }
        return result;
    }

    @Override
    public List<T> get() {
        ObservableTracker.getterCalled(this);
        // This read-only view wraps the current content object. A later listAll swaps in a new
        // object that this view does not see.
        return Collections.unmodifiableList(mContent);
    }
}
