package com.torrotia.observers;

/**
 * Base class for an {@link ObservableMonitor} that only runs until its runnable returns {@code true} at which
 * point it will automatically de-activate.
 *
 */
public abstract class SingleshotMonitor extends ObservableMonitor {
    /**
     * Run if you have an observed operation. Return {@code true} if you want this monitor to stop after this observed
     * run, or {@code false} if you want to remain active until a future run reports that
     * @return {@code true} if the monitor should stop
     */
    protected abstract boolean runUntilTrue();
    
    @Override
    protected final void run()
    {
        // dispose() runs inside trigger(), which then hooks no new dependencies. A false result
        // leaves the monitor active and re-run on changes.
        if (runUntilTrue()) {
            dispose();
        }
    }
}
