/*
 * Keeps the home screen widgets showing the current user's avatar, name and status plus a chat
 * list, by rebuilding every placed widget each time an observing monitor runs. activate() creates
 * an ObservableMonitor whose run body calls updateAppWidgets, then registers a broadcast receiver
 * for the UPDATE_WIDGET action. That receiver hops to the main thread through the shared Handler
 * and re-activates the same monitor. destroy() undoes both registrations and must come after
 * activate(), since unregistering a receiver that was never registered throws.
 */
package com.torrotia.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.OwnProfileActivity;
import com.torrotia.util.graphics.ImageUtil;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors the widget related data and update the apps widget if required
 */
public final class WidgetMonitor {
    private final Context mContext;
    /**
     * Bound to the main looper, so a receiver's re-activation of the monitor always runs on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole at the end of each updateAppWidgets pass, holding one factory per widget
     * id in the same order as the ids.
     */
    private List<ChatsRemoteViewsFactory> mViewFactories;
    /**
     * Null before activate() and after destroy(); the posted runnable in the receiver checks it
     * for that reason.
     */
    private ObservableMonitor mWidgetMonitor = null;

    public WidgetMonitor(final Context context) {
        mContext = context;
    }

    public void activate() {
        registerWidgetMonitor();
        registerCommandReceiver();
    }

    private void registerWidgetMonitor() {
        // Disposes any earlier monitor first, so repeated activate() calls leave just one live
        // monitor.
        unregisterWidgetMonitor();
        mWidgetMonitor = new ObservableMonitor() {
            @Override
            protected void run() {
                updateAppWidgets();
            }
        };
        mWidgetMonitor.activate();
    }

    private void registerCommandReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torrotia.action.UPDATE_WIDGET");
        mContext.registerReceiver(commandReceiver, filter);
    }

    private void unregisterWidgetMonitor() {
        if (mWidgetMonitor != null) {
            mWidgetMonitor.dispose();
        }
        mWidgetMonitor = null;
    }

    private void updateAppWidgets() {
        final AppModel model = Alaska.getModel();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.mContext);
        // Ids of every placed instance of the provider; with none placed the loop is skipped and
        // mViewFactories becomes an empty list.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, BbmAppWidgetProvider.class));


        List<ChatsRemoteViewsFactory> viewFactories = new ArrayList<ChatsRemoteViewsFactory>();
        for (int appWidgetId : appWidgetIds) {
            RemoteViews widget = new RemoteViews(mContext.getPackageName(), R.layout.bbm_widget);
            final ChatsRemoteViewsFactory nextFactory = AppWidgetService.getRemoteViewsFactory(
                    this.mContext.getApplicationContext(), appWidgetId);
            viewFactories.add(nextFactory);


            Optional<Bitmap> avatar = null;
            avatar = ImageUtil.getBitmapFromImage(mContext.getResources(), model.getBbmds().getAvatar(model.getBbmds().getMyUser()).get());
            // With no bitmap for the avatar the widget shows a bundled fallback drawable instead.
            if (!avatar.isPresent()) {
                widget.setImageViewResource(R.id.avatar, R.drawable.pop_bbm);
            } else {
                widget.setImageViewBitmap(R.id.avatar, avatar.get());
            }

            widget.setTextViewText(R.id.user_name, BbmdsUtil.getUserName(model.getBbmds().getMyUser()));
            widget.setTextViewText(R.id.personal_message, BbmdsUtil.getOwnDisplayStatus(mContext, model));

            //Update status
            PendingIntent updateStatusPi = PendingIntent.getActivity(mContext, 0, new Intent(mContext, OwnProfileActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.header, updateStatusPi);

            //Start conversation
            Intent startConversation = new Intent(mContext, MainActivity.class);
            // This intent and the icon click intent below both target MainActivity with request
            // code 0; only this action tells them apart, so with FLAG_UPDATE_CURRENT they stay two
            // separate pending intents instead of one shared one.
            startConversation.setAction("com.torrotia.ui.activities.action.CREATE_CONVERSATION");
            PendingIntent startConversationPi = PendingIntent.getActivity(mContext, 0, startConversation, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.compose_message, startConversationPi);

            Intent svcIntent = new Intent(mContext, AppWidgetService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Extras are ignored when intents are compared, so encoding the whole intent, widget
            // id included, into its data URI makes each widget's service intent distinct; without
            // it the platform could give every widget the same list adapter.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // Shows the empty view whenever the chat adapter reports no rows.
            widget.setEmptyView(R.id.chats, R.id.empty_view);
            widget.setRemoteAdapter(appWidgetId, R.id.chats, svcIntent);
            Intent tapActivity = new Intent(mContext, TapOnWidgetActivity.class);
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, tapActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            // Rows of a collection view can't carry their own pending intents; each row's fill-in
            // intent is merged into this template, which opens TapOnWidgetActivity.
            widget.setPendingIntentTemplate(R.id.chats, pi);
            Intent mainActivity = new Intent(mContext, MainActivity.class);
            PendingIntent mainActivityPi = PendingIntent.getActivity(mContext, 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.bbm_icon, mainActivityPi);
            Ln.d("WIDGET: updateAppWidget " + appWidgetId);
            // Nothing set on the views above reaches the widget until this call pushes them for
            // this id.
            appWidgetManager.updateAppWidget(appWidgetId, widget);
        }

        mViewFactories = viewFactories;
    }


    public void destroy() {
        // The receiver goes first so no new broadcasts can queue work, then the monitor is
        // disposed.
        mContext.unregisterReceiver(commandReceiver);
        unregisterWidgetMonitor();
    }

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction().equals("com.torrotia.action.UPDATE_WIDGET")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Covers a runnable that was queued just before destroy() and runs after
                        // it.
                        if (mWidgetMonitor != null) {
                            mWidgetMonitor.activate();
                        }
                    }
                });
            }
        }
    };
}
