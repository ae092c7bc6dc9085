package com.torrotia.observers;

import java.util.List;

/**
 * An observable list that is capable of exposing its state of processing a set of 
 * elements 
 *
 * @param <V> type for the values of the array.
 */
public interface StateAwareList<V> extends ObservableList<V>, ObservableValue<List<V>> {

    /**
     * While true, GroupsCalendarProvider skips applying appointment changes to the calendar.
     */
    boolean isPending();
    
}
