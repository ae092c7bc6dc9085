/*
 * Holds one map entry: a load state and the current value, with observers told whenever the value
 * changes. The value's existence flag follows the state, so readers of get can tell loaded,
 * missing and still-loading entries apart. State changes replace the value through set, which is
 * the only place that notifies observers.
 */
package com.torrotia.bbmds.internal.maps;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableHelper;
import com.torrotia.observers.ObservableTracker;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Create;
import com.torrotia.util.Equal;
import com.torrotia.util.Existence;

public class LiveMapItem<T extends JsonConstructable> implements
		ObservableValue<T> {
	public static enum State {
		PENDING, REQUESTED, DONE, DOESNOTEXIST
	}

	private final ObservableHelper mObservableHelper = new ObservableHelper();
	private State mState;
	private T mValue;
	private final Class<T> mClazz;

	public LiveMapItem(State state, Class<T> clazz, T initialValue) {
		mState = state;
		mValue = initialValue;
		mClazz = clazz;
	}

	public LiveMapItem(State state, Class<T> clazz) {
		// The placeholder value is a fresh instance whose existence matches the starting state.
		this(state, clazz, createInstanceWithState(clazz, state));
	}

	private static <T extends JsonConstructable> T createInstanceWithState(
			Class<T> clazz, State state) {
		T result = Create.instance(clazz);
		result.setExists(stateToExistence(state));
		return result;
	}

	public State getState() {
		return mState;
	}

	@Override
	public T get() {
		ObservableTracker.getterCalled(this);
		return mValue;
	}

	public void setStateAndValue(T value, State state) {
		if (state != mState)
			mState = state;
		set(value);
	}

	/**
	 * DOESNOTEXIST swaps in an empty instance marked NO. Any other state keeps the current data in
	 * a shallow copy whose existence follows the new state, for example MAYBE while PENDING.
	 */
	public void setState(State state) {
		if (state != mState) {
			mState = state;
			if (state == State.DOESNOTEXIST) {
				T newValue = Create.instance(mClazz);
				newValue.setExists(Existence.NO);
				set(newValue);
			} else {
				T newValue = (T) mValue.shallowCopy();
				newValue.setExists(exists());
				set(newValue);
			}
		}
	}

	public boolean isDone() {
		return mState == State.DONE;
	}

	@Override
	public void addObserver(IObserver observer) {
		mObservableHelper.addObserver(observer);
	}

	@Override
	public void removeObserver(IObserver observer) {
		mObservableHelper.removeObserver(observer);
	}

	/**
	 * Observers are notified only when the new value differs from the old one by Equal.isEqual.
	 */
	public void set(T element) {
		if (!Equal.isEqual(mValue, element)) {
			mValue = element;
			mObservableHelper.notifyObservers();
		}
	}

	public Existence exists() {
		State state = getState();
		return stateToExistence(state);
	}

	/**
	 * DONE maps to YES, DOESNOTEXIST to NO, and PENDING or REQUESTED to MAYBE.
	 */
	private static Existence stateToExistence(State state) {
		return (state == State.DONE) ? Existence.YES
				: (state == State.DOESNOTEXIST) ? Existence.NO
						: Existence.MAYBE;
	}
}
