/*
 * Android Service that owns the active ServiceLayer and hands access to it to the Application
 * through ShuntBinder. Its brokers and computed values are stable objects. setServiceLayer swaps
 * the layer under them, so bound clients never need to fetch new references. onStartCommand picks
 * a shunt or a native layer from the intent's properties, starting from a DisconnectedService.
 * onCreate sets the foreground state from settings, schedules a daily MixPanel upload alarm, makes
 * sure an account and a calendar provider exist, and starts the widget monitor; onDestroy undoes
 * these steps.
 */
package com.torrotia;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.torrotia.Accounts.BBMAccountManager;
import com.torrotia.Accounts.BBMAccountManagerDelegate;
import com.torrotia.core.Broker;
import com.torrotia.core.DelegatingBroker;
import com.torrotia.core.DisconnectedService;
import com.torrotia.core.IBbidEditScreenResultListener;
import com.torrotia.core.NativeServiceLayer;
import com.torrotia.core.ServiceLayer;
import com.torrotia.core.ShuntServiceLayer;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.ObservableValue;
import com.torrotia.providers.GroupsCalendarProvider;
import com.torrotia.receiver.MixPanelUpdates;
import com.torrotia.ui.activities.ShuntProperties;
import com.torrotia.ui.notifications.BBMNotificationManager;
import com.torrotia.ui.widget.WidgetMonitor;
import com.google.common.base.Optional;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The Android Service that holds our ServiceLayer instance, so that the
 * ServiceLayer stays alive when the UI is not active. We connect the Alaska
 * instance to this Service so that it can access the ServiceLayer.
 *
 * Additionally, we control lifecycle of some app-wide resources here.
 */
public class BbmService extends Service implements BBMAccountManagerDelegate {
    /**
     * These are the objects the binder gives out; setServiceLayer redirects them to each new
     * layer's brokers.
     */
    private final DelegatingBroker mGroupsBroker = new DelegatingBroker();
    private final DelegatingBroker mBbmdsBroker = new DelegatingBroker();
    /**
     * compute() takes the current value of the layer's credentials; setServiceLayer marks it dirty
     * so it is computed again from the new layer.
     */
    private final ComputedValue<ServiceLayer.BbidCredentials> mBbidCredentials =
            new ComputedValue<ServiceLayer.BbidCredentials>() {
        @Override
        protected ServiceLayer.BbidCredentials compute() {
            return mServiceLayer.getBbidCredentials().get();
        }
    };
    /**
     * Placeholder layer until onStartCommand installs a real one; every replacement stops the
     * previous layer first.
     */
    private ServiceLayer mServiceLayer = new DisconnectedService();
    private WidgetMonitor mWidgetMonitor;
    /**
     * Computed from the current layer's getBbidUiState, marked dirty on each layer swap, and given
     * out by the binder as the UI-state value.
     */
    public ComputedValue<ServiceLayer.BbidUiState> mBbidIsOpen = new ComputedValue<ServiceLayer.BbidUiState>() {
        @Override
        protected ServiceLayer.BbidUiState compute() {
            return mServiceLayer.getBbidUiState();
        }
    };
    /**
     * Built in onCreate when the account already exists; otherwise built in onAccountCreation once
     * the account manager has created it.
     */
    private GroupsCalendarProvider mCalendarProvider;

    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the sticky_notification key matters; a missing value counts as true.
            if (key.equals("sticky_notification")) {
                toggleForeground(sharedPreferences.getBoolean(key, true));
            }
        }
    };

    /**
     * Order matters. The old layer is stopped before it is replaced, and the new one is started
     * before the brokers point at it. Marking the computed values dirty last makes observers read
     * from the new layer.
     */
    public void setServiceLayer(ServiceLayer serviceLayer) {
        mServiceLayer.stop();
        mServiceLayer = serviceLayer;
        serviceLayer.start();
        mBbmdsBroker.delegateTo(Optional.of(serviceLayer.getBbmdsBroker()));
        mGroupsBroker.delegateTo(Optional.of(serviceLayer.getGroupsBroker()));
        mBbidCredentials.dirty();
        mBbidIsOpen.dirty();
    }

    /**
     * The binder returns these wrappers rather than the layer itself, so each call reads
     * mServiceLayer at call time and follows later swaps.
     */
    public interface ActivityRunnable {
        /**
         * @param context An android Context to start an intent for.
         * @param intentFlags Flags to add to the intent
         * @return true if the activity was launched. False if not possible.
         */
        public boolean openActivity(Context context, int intentFlags);
    }

    /**
     * An inner class so it can reach the service's fields; every getter returns a stable object or
     * a wrapper that routes calls to the current layer.
     */
    public class ShuntBinder extends Binder {
        public Broker getBbmdsBroker() {
            return mBbmdsBroker;
        }

        public Broker getGroupsBroker() {
            return mGroupsBroker;
        }

        /**
         * Returns a new wrapper on each call; every wrapper forwards to whichever layer is current
         * when openActivity runs.
         */
        public ActivityRunnable getBbidScreenRunnable() {
            return new ActivityRunnable() {
                @Override
                public boolean openActivity(Context context, int intentFlags) {
                    return mServiceLayer.openBbidScreen(context, intentFlags);
                }
            };
        }


        public void openEditBbidScreen(IBbidEditScreenResultListener resultListener) {
            mServiceLayer.openEditBbidScreen(resultListener);
        }

        public ObservableValue<ServiceLayer.BbidCredentials> getBbidCredentials() {
            return mBbidCredentials;
        }

        public ObservableValue<ServiceLayer.BbidUiState> getBbidUiState() {
            return mBbidIsOpen;
        }

        /**
         * Like the screen runnable, this resolves mServiceLayer only when run.
         */
        public Runnable getBbidClearErrorsRunnable() {
            return new Runnable() {
                @Override
                public void run() {
                    mServiceLayer.clearBbidErrors();
                }
            };
        }
    }

    /**
     * A single binder instance is returned to every client that binds.
     */
    private final IBinder mBinder = new ShuntBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        Ln.d("BbmService onCreate");

        // Relies on Alaska.onCreate having set the settings before the service was started.
        toggleForeground(Alaska.getSettings().stickyNotification());

        // Registered here and unregistered in onDestroy, so later changes to the sticky
        // notification preference toggle foreground at once.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mChangeListener);
        Alaska.getBbmdsModel().setShowLocation(Alaska.getBbmdsModel().getShowLocation(), this);

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // A value of 0 means no upload has been recorded.
        long lastMixPanelUpload = sharedPreferences.getLong(
                "mixpanel_last_upload", 0);

        AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, MixPanelUpdates.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused on each
        // onCreate, so setRepeating replaces the earlier alarm rather than adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The default first run is 5 minutes from now, pushed back to last upload plus 24 hours
        // when that is later. For example, a last upload 2 hours ago gives a first run in 22
        // hours; one 30 hours ago gives a target 6 hours in the past, so 5 minutes is kept.
        long uploadFirstMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
        if (lastMixPanelUpload != 0) {
            Date expectedNextUpload = new Date(lastMixPanelUpload + TimeUnit.HOURS.toMillis(24));
            if (expectedNextUpload.after(new Date(uploadFirstMillis))) {
                uploadFirstMillis = expectedNextUpload.getTime();
            }
        }

        // The alarm then repeats daily and wakes the device when due.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                uploadFirstMillis,
                AlarmManager.INTERVAL_DAY,
                alarmIntent);

        // When the account is missing it is created with this service as the delegate, and the
        // calendar provider arrives through onAccountCreation.
        String accountName = getString(R.string.account_name);
        BBMAccountManager bbmAccountManager = new BBMAccountManager(getApplicationContext());
        Account bbmAccount = bbmAccountManager.getAccount(accountName);
        if (bbmAccount == null) {
            bbmAccountManager.createAccount(this, accountName);
        } else {
            mCalendarProvider = new GroupsCalendarProvider(getContentResolver(), bbmAccount);
        }

        mWidgetMonitor = new WidgetMonitor(this);
        mWidgetMonitor.activate();

    }

    @Override
    public void onAccountCreation(Account bbmAccount) {
        mCalendarProvider = new GroupsCalendarProvider(getContentResolver(), bbmAccount);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Ln.d("BbmService onDestroy()");
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mChangeListener);
        mWidgetMonitor.destroy();
        // Stops whichever layer is current, which may still be the DisconnectedService.
        mServiceLayer.stop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Ln.d("BbmService onLowMemory()");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Ln.d("BbmService onRebind()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d("BbmService onStartCommand()");
        ShuntProperties shuntProperties = null;
        boolean useShunt = false;

        // The intent can be null when the system restarts this sticky service; then useShunt stays
        // false and the native layer is chosen.
        if (intent != null) {
            shuntProperties = (ShuntProperties) intent.getSerializableExtra("com.torrotia.ShuntProperties");
            useShunt = shuntProperties == null ? false : shuntProperties.isShuntEnabled();
        }
        // A new layer is built only when the current one is of the other kind, so repeated start
        // commands keep the running layer.
        if (useShunt && null!= shuntProperties ){
            if (!(mServiceLayer instanceof ShuntServiceLayer)) {
                setServiceLayer(new ShuntServiceLayer(shuntProperties.getHost(),
                        shuntProperties.getPort(),
                        shuntProperties.getGroupPort()));
            }
        } else {
            if (!(mServiceLayer instanceof NativeServiceLayer)) {
                setServiceLayer(new NativeServiceLayer(this, getFilesDir(),getAssets()));
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("BbmService onBind()");
        return mBinder;
    }

    private void toggleForeground(boolean isForegrounded) {
        if (isForegrounded) {
            Ln.i("toggleForeground ON");
            // Uses notification id 1; stopForeground(true) also removes that notification.
            startForeground(1, BBMNotificationManager.getPersistentNotification(getApplicationContext()));
        } else {
            Ln.i("toggleForeground OFF");
            stopForeground(true);
        }
    }
}
