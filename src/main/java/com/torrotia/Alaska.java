/*
 * Application object that builds the app-wide data models at startup and links them to the
 * background BbmService once it is bound. The brokers and the credential and UI-state values are
 * static delegates that exist from class load. The models can therefore be built in onCreate
 * before the service connects, and onServiceConnected later points the delegates at the service's
 * own objects. onCreate also starts the notification monitors and a Crittercism setup thread, and
 * onTerminate unbinds and disposes them. Static getters expose the instance, models and settings,
 * which stay null until onCreate has run.
 */
package com.torrotia;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.internal.LruReferenceCache;
import com.torrotia.bbmds.internal.ReferenceCache;
import com.torrotia.core.Broker;
import com.torrotia.core.BrokerStatus;
import com.torrotia.core.DelegatingBroker;
import com.torrotia.core.IBbidEditScreenResultListener;
import com.torrotia.core.ServiceLayer;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.DelegatingValue;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.SetupScreen;
import com.torrotia.ui.activities.ShuntProperties;
import com.torrotia.ui.notifications.GroupPictureNotificationMonitor;
import com.torrotia.ui.notifications.InviteNotificationMonitor;
import com.torrotia.ui.notifications.MessageNotificationMonitor;
import com.google.common.base.Optional;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alaska extends Application implements IAlaska {
    /**
     * Assigned in onCreate, so getInstance and getSharePreferenceManager return or use null before
     * the Application has been created.
     */
    private static Alaska alaskaInstance;
    /*
     * The shuntBinder is used to gain access to BbmService, and we keep track
     * of when we bind/unbind from BbmService.
     */
    private boolean mIsBound;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; openEditBbidScreen
     * checks for null and does nothing in that case.
     */
    private BbmService.ShuntBinder mShuntBinder;

    public boolean mStartTabContacts = false;
    /**
     * Created empty in onCreate; keys and values are plain strings.
     */
    public HashMap<String, String> mDraftConversations;
    /*
     * These Broker objects delegate to the ones in BbmService once it is bound.
     */
    private static DelegatingBroker mBbmdsBroker = new DelegatingBroker();
    private static DelegatingBroker mGroupsBroker = new DelegatingBroker();
    /**
     * Until the service connects, get() returns this default-constructed credentials object;
     * afterwards it returns the service's value.
     */
    private static DelegatingValue<ServiceLayer.BbidCredentials> mBbmdsCredentials = new DelegatingValue<ServiceLayer.BbidCredentials>(new ServiceLayer.BbidCredentials());
    private static DelegatingValue<ServiceLayer.BbidUiState> mBbidUiState = new DelegatingValue<ServiceLayer.BbidUiState>(new ServiceLayer.BbidUiState());
    /**
     * One cache built with a size of 100 and shared by both models; onTrimMemory clears it under
     * memory pressure.
     */
    private static ReferenceCache mReferenceCache = new LruReferenceCache(100);

    /** We instanciate the setup manager to track the state. */
    private static SetupManager mSetupManager;
    /**
     * These statics are assigned only in onCreate, so the static getters below return null, or
     * throw NullPointerException when they dereference mModel, if called earlier.
     */
    private static AppModel mModel;
    private static Settings mSettings;

    private EventTracker mEventTracker;
    private InviteNotificationMonitor mInviteNotificationMonitor;
    private MessageNotificationMonitor mMessageNotificationMonitor;
    private GroupPictureNotificationMonitor mGroupPictureNotificationMonitor;
    /**
     * Its receiver is registered in onServiceConnected and unregistered in onServiceDisconnected,
     * so the two calls must stay paired.
     */
    private final NetworkChangeMonitor mNetChangeMonitor = new NetworkChangeMonitor();
    /**
     * Both runnables stay absent until the service connects; while absent, openBbidScreen returns
     * false and clearBbidErrors does nothing.
     */
    private Optional<BbmService.ActivityRunnable> mBbidScreenRunnable = Optional.absent();
    private Optional<Runnable> mBbidClearErrorsRunnable = Optional.absent();

    @Override
    public void confirmSetupComplete() {
        mSetupManager.confirmSetupComplete();
    }

    @Override
    public void setStartupTabContacts(boolean b) {
        mStartTabContacts = b;
    }

    @Override
    public ServiceLayer.BbidUiState getBbidUiState() {
        return mBbidUiState.get();
    }

    public boolean getStartupTabContacts() {
        return mStartTabContacts;
    }

    public static Broker getBbmdsBroker() { return mBbmdsBroker; }

    public static AppModel getModel() { return mModel; }

    /**
     * Dereferences mModel, so this throws NullPointerException before onCreate.
     */
    public static BbmdsModel getBbmdsModel() { return mModel.getBbmds(); }

    public static GroupsModel getGroupsModel() { return mModel.getGroups(); }

    public EventTracker getEventTracker() {
        return mEventTracker;
    }

    /**
     * Uses getInstance() as the context, so it works only after onCreate has set alaskaInstance.
     */
    public static SharedPreferences getSharePreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance());
    }

    @Override
    public ServiceLayer.BbidCredentials getBbidCredentials() {
        return mBbmdsCredentials.get();
    }

    public static Settings getSettings() {
        return mSettings;
    }

    @Override
    public SetupManager getSetupManager() {
        return mSetupManager;
    }

    @Override
    public boolean isFailed() {
        // Counts as failed when either broker reports FAILED; one healthy broker does not offset
        // the other.
        return mBbmdsBroker.getStatus() == BrokerStatus.FAILED || mGroupsBroker.getStatus() == BrokerStatus.FAILED;
    }

    public static Alaska getInstance() {
        return alaskaInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the log lines written during the rest of startup go under the app's files
        // directory in "logs".
        Ln.setLogFileBasePath(getFilesDir().getAbsolutePath()+"/logs");
        Ln.lc("onCreate", Alaska.class);

        mEventTracker = new EventTracker(this);
        // Only starts the thread; the version check and library lookup run on that thread, off the
        // main thread.
        initCrittercism();
        // Must come before the service is started: BbmService.onCreate calls Alaska.getSettings()
        // to decide its foreground state.
        mSettings = new Settings(PreferenceManager.getDefaultSharedPreferences(this),this);
        alaskaInstance = this;
        mDraftConversations = new HashMap<String, String>();

        // Both models wrap the delegating brokers rather than the service's brokers, so they can
        // be used right away and keep working after the delegates are redirected on connect.
        BbmdsModel bbmdsModel = new BbmdsModel(mBbmdsBroker, this, mReferenceCache);
        GroupsModel groupsModel = new GroupsModel(mGroupsBroker, this, mReferenceCache);
        mModel = new AppModel(bbmdsModel, groupsModel);
        // Needs the bbmds model, so it is built after mModel.
        mSetupManager = new SetupManager(this, mModel.getBbmds());
        mSetupManager.activate();

        // Starting the service waits for the properties to load; they travel in the intent, and
        // BbmService.onStartCommand reads them to choose a shunt or a native service layer.
        ShuntProperties.loadShuntProperties(this,
                new ShuntProperties.ShuntPropertiesLoadedCallback() {
            @Override
            public void onPropertiesLoaded(ShuntProperties properties) {
                Intent i = new Intent(Alaska.this, BbmService.class);
                i.putExtra("com.torrotia.ShuntProperties", properties);
                startService(i);
                // startService keeps the service running independently of the binding;
                // BIND_ABOVE_CLIENT asks the system to rank the service as more important than
                // this app.
                bindService(i, mShuntServiceConnection, BIND_ABOVE_CLIENT);
                // Recorded as bound as soon as the bind is requested, which lets onTerminate
                // unbind.
                mIsBound = true;
            }
        });

        // Each monitor gets the shared model, is activated here and is disposed in onTerminate.
        mMessageNotificationMonitor = new MessageNotificationMonitor(
                getApplicationContext(), mModel);
        mMessageNotificationMonitor.activate();

        mInviteNotificationMonitor = new InviteNotificationMonitor(
                getApplicationContext(), mModel);
        mInviteNotificationMonitor.activate();

        mGroupPictureNotificationMonitor = new GroupPictureNotificationMonitor(
            getApplicationContext(), mModel
        );
        mGroupPictureNotificationMonitor.activate();
    }

    public boolean wantCrittercism() {
        boolean result = false;
        try {
            // Crittercism is only wanted for version names with at least four parts.
            String[] pieces = getVersionName().split("\\.");
            if (pieces.length >= 4) {
                result = true;
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Throws NameNotFoundException when the package lookup fails; wantCrittercism catches that.
     */
    public String getVersionName() throws PackageManager.NameNotFoundException {
        return getPackageInfo().versionName;
    }

    public PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        return packageManager.getPackageInfo(packageName, 0);
    }

    // Started at most once, by initCrittercism().
    private Thread mCrittercismInitializerThread = new Thread() {
        @Override
        public void run() {
            super.run();
            // The version check runs on this worker thread; when it fails, the thread ends without
            // preparing a Looper.
            if (!wantCrittercism()) {
                Ln.i("Crittercism is not required");
                return;
            }
            // Gives this thread a message queue before the library is initialized; Looper.loop
            // below then keeps the thread alive to handle messages instead of letting run return.
            Looper.prepare();
            CrittercismWrapper crittercism = CrittercismWrapper.getInstance();
            if (crittercism.isLibraryAvailable()) {
                Ln.i("Crittercism is required and available");
            } else {
                Ln.i("Crittercism is required but not available");
            }
            // The only option sent is installNdk set to true; if building the object fails, the
            // thread logs the error and ends without initializing.
            final JSONObject crittercismConfiguration = new JSONObject();
            try {
                crittercismConfiguration.put("installNdk", true);
            } catch (JSONException ex) {
                Ln.e(ex);
                return;
            }
            // Runs even when the library is missing: the wrapper then does nothing, yet
            // Looper.loop still starts.
            crittercism.init(Alaska.this.getApplicationContext(), "CRITTERCISM_APP_ID_PLACEHOLDER", crittercismConfiguration);
            Looper.loop();
        }
    };

    // called to initialize Crittercism.
    void initCrittercism() {
        // The field is null after onTerminate, and the NEW check means start is called at most
        // once, since starting an already started Thread throws IllegalThreadStateException.
        if (mCrittercismInitializerThread != null) {
            if (mCrittercismInitializerThread.getState() == Thread.State.NEW) {
                mCrittercismInitializerThread.start();
            }
        }
    }

    private final ServiceConnection mShuntServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Ln.d("onServiceDisconnected");
            // Clearing the binder turns openEditBbidScreen into a no-op. The delegates are not
            // reset and keep pointing at the service's objects.
            mShuntBinder = null;
            unregisterReceiver(mNetChangeMonitor.getReceiver());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Ln.d("onServiceConnected");
            // The cast holds because BbmService.onBind returns its ShuntBinder and the service is
            // bound locally.
            mShuntBinder = (BbmService.ShuntBinder) service;
            mBbidScreenRunnable = Optional.of(mShuntBinder.getBbidScreenRunnable());
            mBbidClearErrorsRunnable = Optional.of(mShuntBinder.getBbidClearErrorsRunnable());

            /* Connect these Brokers to those in the ServiceLayer */
            mBbmdsBroker.delegateTo(Optional.of(mShuntBinder.getBbmdsBroker()));
            // The groups broker is redirected the same way as the bbmds broker; the credentials
            // and UI-state delegates follow, so getBbidCredentials and getBbidUiState now read the
            // service's values.
            mGroupsBroker.delegateTo(Optional.of(mShuntBinder.getGroupsBroker()));
            mBbmdsCredentials.delegateTo(Optional.of(mShuntBinder.getBbidCredentials()));
            mBbidUiState.delegateTo(Optional.of(mShuntBinder.getBbidUiState()));
            // Connectivity changes are watched only while the service is connected.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetChangeMonitor.getReceiver(), filter);
        }
    };

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mIsBound) {
            unbindService(mShuntServiceConnection);
            mIsBound = false;
        }
        // The setup manager and all three notification monitors created in onCreate are disposed
        // here.
        mSetupManager.dispose();
        mInviteNotificationMonitor.dispose();
        mMessageNotificationMonitor.dispose();
        mGroupPictureNotificationMonitor.dispose();
        // Interrupting and then nulling the thread keeps initCrittercism from starting it again.
        if (mCrittercismInitializerThread != null) {
            mCrittercismInitializerThread.interrupt();
            mCrittercismInitializerThread = null;
        }

        Ln.lc("onTerminate", Alaska.class);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Ln.d("Application onLowMemory.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Ln.d("Application onTrimMemory.");
        // Clear LRU cache if memory needs to be trimmed.  If level is
        // >=TRIM_MEMORY_RUNNING_LOW, there's significant memory pressure, so
        // clear the cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            mReferenceCache.clear();
        }

        // The bbmds model is told of every trim level, including those below the threshold that
        // clears the shared cache.
        getBbmdsModel().onTrimMemory(level);
    }

    @Override
    public boolean shouldOpenSetupActivity() {
        // Setup is needed whenever the active setup screen is anything other than STATE_MAIN_UI.
        return getSetupState().getScreen() !=  SetupScreen.STATE_MAIN_UI;
    }

    @Override
    public boolean openBbidScreen(Context context, int intentFlags) {
        // Returns false while the service is not connected; otherwise it reports whether the
        // service's layer managed to open the screen.
        return mBbidScreenRunnable.isPresent() ? mBbidScreenRunnable.get().openActivity(context, intentFlags) : false;
    }

    @Override
    public void openEditBbidScreen(IBbidEditScreenResultListener resultListener) {
        // When no binder is present, the request is dropped and the listener is never called.
        if (mShuntBinder != null) {
            mShuntBinder.openEditBbidScreen(resultListener);
        }
    }

    @Override
    public SetupManager.SetupState getSetupState() {
        return mSetupManager.getActiveScreen();
    }

    /**
     * Opens MainActivity in a new task without a transition animation; it does not touch
     * mSetupManager.
     */
    public void launchSetupManager(final Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    public void clearBbidErrors() {
        // Does nothing until the service connects and supplies the runnable.
        if (mBbidClearErrorsRunnable.isPresent()) {
            mBbidClearErrorsRunnable.get().run();
        }
    }

    public MessageNotificationMonitor getMessageNotificationMonitor() {
        return mMessageNotificationMonitor;
    }
}
