package com.torrotia.observers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of {@link IObservable}s whose getters are called during monitored runs.
 */
public class ObservableTracker {
    /** Tracks currently-executing {@link #runAndMonitor} invocations. Stores the list of {@link IObservable}s seen
     * through {@link #getterCalled getter calls} on the current thread. */
    private static ThreadLocal<List<IObservable>> mCurrentObservables = new ThreadLocal<List<IObservable>>();

    /**
     * Invoked by {@link IObservable} implementations "whenever a getter method has been called". If this method is
     * invoked during the execution of {@link Runnable#run a runnable} passed to {@link #runAndMonitor}, the referenced
     * observable will be included in the results. If not, it has no effect.
     *
     * @param observable the {@link IObservable} that has been referenced
     */
    public static void getterCalled(IObservable observable)
    {
        // Null means no monitored run on this thread, so the read is ignored.
        List<IObservable> currentList = mCurrentObservables.get();
        if (currentList != null) {
            // We check to make sure that the most recently-called observable isn't *this* one, to reduce the
            // cost of giant lists of the same observable being accessed over and over.
            if (currentList.isEmpty() || currentList.get(currentList.size() -1) != observable) {
                currentList.add(observable);
            }
        }
    }

    /**
     * Run a bit of code such that any observables referenced during its execution won't count against the current
     * monitor task.
     * @param toExecute code to run without performing observable monitoring
     */
    public static void runUnmonitored(Runnable toExecute)
    {
        List<IObservable> oldList = mCurrentObservables.get();
        // Null rather than an empty list, so getterCalled() records nothing. The outer list is
        // restored afterwards, so an enclosing monitored run resumes tracking.
        mCurrentObservables.set(null);
        try {
            toExecute.run();
        } finally {
            mCurrentObservables.set(oldList);
        }
    }

    /**
     * Run a bit of code and extract any {@link IObservable} state that it references, that way you can observe each of them to get a
     * {@link Runnable#run() re-run} method called whenever they change.
     *
     * @param toExecute code to run, capturing observable dependencies
     * @return a list of observables that were touched by calling {@code toExecute.run()}
     */
    public static List<IObservable> runAndMonitor(Runnable toExecute)
    {
        // The enclosing run's list is saved and restored, so nested runs keep their dependencies
        // separate. The outer run sees only the getter of the nested observable itself.
        List<IObservable> oldList = mCurrentObservables.get();
        List<IObservable> newList = new ArrayList<IObservable>();
        mCurrentObservables.set(newList);
        try {
            toExecute.run();
        } finally {
            mCurrentObservables.set(oldList);
        }
        // Remove remaining duplicates, keeping the order in which observables were first seen
        if (newList.size() > 2) {
            List<IObservable> filteredList = new ArrayList<IObservable>();
            Set<IObservable> observableSet = new HashSet<IObservable>();
            for (IObservable observable : newList) {
                if (!observableSet.contains(observable)) {
                    filteredList.add(observable);
                    observableSet.add(observable);
                }
            }
            newList = filteredList;
        }
        return newList;
    }
}
