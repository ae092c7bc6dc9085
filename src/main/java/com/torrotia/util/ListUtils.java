package com.torrotia.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ListUtils {

    /**
     * DTO holding the changes between two lists of elements with primary key.
     */
    public static class ChangedPrimaryKeyElements<T> {
        public Collection<T> addedElements;
        public Collection<T> removedElements;
        public Collection<T> changedElements;

        public ChangedPrimaryKeyElements() {

        }

        public ChangedPrimaryKeyElements(Collection<T> addedElements, Collection<T> removedElements, Collection<T> changedElements) {
            this.addedElements = addedElements;
            this.removedElements = removedElements;
            this.changedElements = changedElements;
        }
    }

    /**
     * Fetch the primary key of an element
     */
    public static interface PrimaryKeyFetcher<T> {
        String getPrimaryKey(T element);
    }

    /**
     * Compare two lists and return the changes between them as compared by their primary key. Returned will be three sets,
     * the added, removed and changed elements. For changed, an element must be existing in both old and new, while added
     * elements are only in the new list and removed elements are only in the old list
     *
     * @param oldList listing of the old data elements
     * @param newList new listing data elements
     * @param function a PrimaryKeyFetcher to return the primary key of an element
     * @param <T>          the type of element
     *
     * @return object holding the three sets with changes
     */
    public static <T> ChangedPrimaryKeyElements<T> getChangedElementsByPrimaryKey(Collection<T> oldList, Collection<T> newList,
                                                                                  PrimaryKeyFetcher<T> function) {

        ChangedPrimaryKeyElements<T> retValElements = new ChangedPrimaryKeyElements<T>(null,  new HashSet<T>(), new HashSet<T>());
        HashMap<String, T> elements = new HashMap<String, T>();

        Iterator<T> iterator = newList.iterator();
        while (iterator.hasNext()) {
            T newElement = iterator.next();
            String elementPKey = function.getPrimaryKey(newElement);
            elements.put(elementPKey, newElement);
        }

        iterator = oldList.iterator();
        while (iterator.hasNext()) {
            T oldElement = iterator.next();
            String elementPKey = function.getPrimaryKey((oldElement));

            T newElement = elements.get(elementPKey);
            if (newElement != null) {
                // Values exists in both old and new collections
                if (!oldElement.equals(newElement)) {
                    // Something changed about the element
                    retValElements.changedElements.add(newElement);
                }
                // Remove elements present in both collections so that only added ones remain
                // Immediately removing them allows us to avoid a later set operation on all elements
                elements.remove(elementPKey);
            } else {
                // Element only exists in the old collection
                retValElements.removedElements.add(oldElement);
            }
        }

        // Anything left in the map are elements that do not exist in the set of removed
        // and changed elements. Therefore just copy over into the added set
        retValElements.addedElements = new HashSet<T>(elements.values());
        return retValElements;
    }


}
