package com.torrotia.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget of recent chats. WidgetMonitor draws it; an update from the system asks
 * the monitor to draw it again.
 */
public class BbmAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.sendBroadcast(new Intent("com.torrotia.action.UPDATE_WIDGET"));
    }
}
