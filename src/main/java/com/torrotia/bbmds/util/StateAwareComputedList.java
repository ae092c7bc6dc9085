package com.torrotia.bbmds.util;

import com.torrotia.observers.StateAwareList;

/**
 * ComputedList that is also a StateAwareList.
 */
public abstract class StateAwareComputedList<T> extends ComputedList<T> implements StateAwareList<T> {
}
