package com.lanraria;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that tells its LifeCycleListeners when it is created, resumed, paused and finished.
 * Listeners may be added from the subclass constructor, before onCreate.
 */
public class WatchedActivity extends Activity {

    public interface LifeCycleListener {
        void onActivityCreated(WatchedActivity activity);

        void onActivityResumed(WatchedActivity activity);

        void onActivityPaused(WatchedActivity activity);

        void onActivityFinished(WatchedActivity activity);
    }

    /**
     * Empty callbacks, so each listener overrides only the ones it needs.
     */
    public static class LifeCycleAdapter implements LifeCycleListener {
        @Override
        public void onActivityCreated(WatchedActivity activity) {
        }

        @Override
        public void onActivityResumed(WatchedActivity activity) {
        }

        @Override
        public void onActivityPaused(WatchedActivity activity) {
        }

        @Override
        public void onActivityFinished(WatchedActivity activity) {
        }
    }

    private final List<LifeCycleListener> mLifeCycleListeners = new ArrayList<LifeCycleListener>();

    public void addLifeCycleListener(LifeCycleListener listener) {
        mLifeCycleListeners.add(listener);
    }

    /**
     * A copy is walked, so a listener may add another one while being told.
     */
    private List<LifeCycleListener> listeners() {
        return new ArrayList<LifeCycleListener>(mLifeCycleListeners);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (LifeCycleListener listener : listeners()) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifeCycleListener listener : listeners()) {
            listener.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LifeCycleListener listener : listeners()) {
            listener.onActivityPaused(this);
        }
    }

    /**
     * Listeners hear of it after Activity.finish(), so a transition they set applies to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        for (LifeCycleListener listener : listeners()) {
            listener.onActivityFinished(this);
        }
    }
}
