/*
 * Supplies the widget's list factory, keeping one ChatsRemoteViewsFactory per widget id and
 * context in a static, synchronized cache. The service and any direct caller of
 * getRemoteViewsFactory() share this cache.
 */
package com.torrotia.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.torrotia.R;
import com.google.common.collect.MapMaker;

import java.util.Map;

public class AppWidgetService extends RemoteViewsService {
    /**
     * Values are held weakly, so a factory can be dropped once nothing else references it, and the
     * next request then builds a new one.
     */
    private static Map<CacheKey, ChatsRemoteViewsFactory> mFactories = new MapMaker().weakValues().makeMap();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing widget id extra yields -1, which is still cached as its own key.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        return getRemoteViewsFactory(getApplicationContext(), appWidgetId);

    }

    public static ChatsRemoteViewsFactory getRemoteViewsFactory(Context application, int appWidgetId) {
        // Locking the map makes the get-then-put atomic, so concurrent callers for one key receive
        // the same factory.
        synchronized (mFactories) {
            CacheKey key = new CacheKey(appWidgetId, application);
            ChatsRemoteViewsFactory result = mFactories.get(key);
            if (null == result) {
                result = new ChatsRemoteViewsFactory(application, appWidgetId, R.id.chats);
                mFactories.put(key, result);
            }
            return result;
        }
    }

    /**
     * Key equality uses both the widget id and the context's own equals(). A null context hashes
     * as 0 and equals only another null context.
     */
    private static class CacheKey {
        int widgetId;
        Context application;

        public CacheKey(int widgetId, Context application) {
            this.widgetId = widgetId;
            this.application = application;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((application == null) ? 0 : application.hashCode());
            result = prime * result + widgetId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            CacheKey other = (CacheKey) obj;
            if (application == null) {
                if (other.application != null) {
                    return false;
                }
            } else if (!application.equals(other.application)) {
                return false;
            }
            if (widgetId != other.widgetId) {
                return false;
            }
            return true;
        }
    }
}
