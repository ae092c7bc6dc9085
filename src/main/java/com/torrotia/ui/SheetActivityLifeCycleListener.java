/*
 * Overrides a watched activity's transition animations, with one enter/exit pair when it is
 * created and another when it finishes.
 */
package com.torrotia.ui;

import com.lanraria.WatchedActivity;

public final class SheetActivityLifeCycleListener extends WatchedActivity.LifeCycleAdapter {

    public SheetActivityLifeCycleListener() {}

    @Override
    public void onActivityCreated(WatchedActivity activity) {
        activity.overridePendingTransition(2130968576, 2130968587);
    }
    
    @Override
    public void onActivityFinished(WatchedActivity activity) {
        activity.overridePendingTransition(2130968586, 2130968585);
    }
    
}
