package com.torrotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrotia.core.NativeServiceLayer;
import com.torrotia.invite.InviteUtil;
import com.torrotia.ui.activities.FirstLaunchOverlayActivity;
import com.torrotia.ui.activities.SetupActivity;
import com.torrotia.ui.activities.StartupActivity;

import device.calendar.CalendarProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import sun.misc.Unsafe;

/**
 * The app's start on Robolectric, as Android would run it: the application is created from the
 * manifest, the launcher activity is launched, and every activity the app starts is created and
 * resumed in turn while the main looper runs, until nothing new happens. A started service is
 * created once and gets each start command. BbmService, which the application starts and then binds,
 * is built before the looper runs, so that the binding hands on its binder as Android would.
 * As on a device, there is a calendar provider (the stand-in of stubs/) and mounted external storage;
 * an implicit intent goes to the activity of the app that the manifest's filters name (a chooser's to
 * its inner intent's), or leaves the app; an activity started for a result knows its caller and hands
 * its result back to the caller's onActivityResult. The camera sees the image a test points it at.
 */
public final class StartApp {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
    private final Map<Activity, Activity> mCallers = new HashMap<Activity, Activity>();
    private final Map<Activity, Intent> mRequests = new HashMap<Activity, Intent>();
    private int mStartId;
    private Uri mCamera;

    public StartApp() throws Exception {
        // Each start is a new process on Android, and NativeServiceLayer starts the platform library
        // once per process; tests share one, so the flag is cleared as a new process would have it.
        Field platformStarted = NativeServiceLayer.class.getDeclaredField("mPlatformStarted");
        platformStarted.setAccessible(true);
        platformStarted.setBoolean(null, false);
        // InviteUtil keeps the model and context of its first use in statics, one process's; a new
        // process has them from this start's Alaska
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field model = InviteUtil.class.getDeclaredField("sModel");
        unsafe.ensureClassInitialized(InviteUtil.class);
        unsafe.putObject(unsafe.staticFieldBase(model), unsafe.staticFieldOffset(model), Alaska.getModel());
        Field instance = InviteUtil.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Set at each start: a test class run in another sandbox (another graphics mode) has its own
        // StartApp and gateway, and the property is one for the whole JVM.
        System.setProperty("support.gateway.url", GATEWAY.url());
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<BbmService> bbmService = Robolectric.buildService(BbmService.class);
        mServices.put(BbmService.class.getName(), bbmService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BbmService.class), bbmService.get().onBind(new Intent(app, BbmService.class)));
        bbmService.create();
    }

    /** Launches StartupActivity and follows the app until it settles; returns the screen reached. */
    public Activity launch() throws Exception {
        push(Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)));
        return settle();
    }

    /** Runs the looper and follows started and finished activities until the app is idle. */
    public Activity settle() throws Exception {
        int quiet = 0;
        for (int round = 0; quiet < 10 && round < 1000; round++) {
            boolean changed = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(next);
                changed = true;
            }
            ShadowActivity.IntentForResult started;
            while ((started = nextStartedActivity()) != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                start(started.intent, started.requestCode);
                changed = true;
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = mStack.get(i);
                if (c.get().isFinishing()) {
                    c.pause().stop().destroy();
                    mStack.remove(i);
                    changed = true;
                    boolean top = i == mStack.size() && i > 0;
                    if (top) {
                        mStack.get(i - 1).restart();
                    }
                    Activity caller = mCallers.remove(c.get());
                    Intent request = mRequests.remove(c.get());
                    if (caller != null && !caller.isFinishing() && !caller.isDestroyed()) {
                        shadowOf(caller).receiveResult(request, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    if (top) {
                        mStack.get(i - 1).resume();
                    }
                }
            }
            quiet = changed ? 0 : quiet + 1;
            // Replies of the backend arrive from its own thread: the app has settled after half a
            // second with nothing to run
            Thread.sleep(changed ? 10 : 50);
        }
        return current();
    }

    /** Taps the view of the current screen, as a person would, and follows the app. */
    public Activity tap(int viewId) throws Exception {
        current().findViewById(viewId).performClick();
        return settle();
    }

    /** Touches the current screen once (down and up), as a person would, and follows the app. */
    public Activity touch() throws Exception {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            current().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
        }
        return settle();
    }

    /**
     * Launches the app, goes through the setup's completion screens with the button that leads on,
     * then touches the first-launch overlay away, as a person would on a new install.
     */
    public Activity launchToMainScreen() throws Exception {
        Activity screen = launch();
        for (int i = 0; i < 10 && screen instanceof SetupActivity; i++) {
            View next = screen.findViewById(R.id.setup_bottom_left);
            if (next == null || !next.isShown()) {
                break;
            }
            screen = tap(R.id.setup_bottom_left);
        }
        for (int i = 0; i < 5 && screen instanceof FirstLaunchOverlayActivity; i++) {
            screen = touch();
        }
        return screen;
    }

    /** Points the camera at the image: the barcode scanner the app starts gets it as its intent's data. */
    public void pointCameraAt(Uri image) {
        mCamera = image;
    }

    /** Follows the app until the condition holds or a few rounds have passed. */
    public void settleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 20 && !condition.call(); i++) {
            settle();
        }
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (!mServices.containsKey(name)) {
            mServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        }
        mServices.get(name).withIntent(intent).startCommand(0, ++mStartId);
    }

    private void start(Intent intent, int requestCode) throws Exception {
        Intent request = intent;
        if (intent.getComponent() == null) {
            Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(target, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                System.out.println("Leaves the app: " + target);
                return;
            }
            intent = new Intent(target).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        if (mCamera != null && "com.google.zxing.client.android.SCAN".equals(intent.getAction())) {
            intent = new Intent(intent).setData(mCamera);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        boolean clearTop = (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
        for (int i = mStack.size() - 1; clearTop && i >= 0; i--) {
            if (mStack.get(i).get().getClass() == cls) {
                while (mStack.size() > i + 1) {
                    mStack.remove(mStack.size() - 1).pause().stop().destroy();
                }
                mStack.get(i).newIntent(intent).resume();
                return;
            }
        }
        Activity caller = requestCode >= 0 ? current() : null;
        if (!mStack.isEmpty() && !current().isFinishing()) {
            mStack.get(mStack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            mCallers.put(controller.get(), caller);
            mRequests.put(controller.get(), request);
        }
        push(controller);
    }

    /**
     * The next activity the app started, with its request code (-1 when no result was asked): the
     * host's list of them, kept beside its list of started intents, is read only within its package.
     */
    private static ShadowActivity.IntentForResult nextStartedActivity() throws Exception {
        Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
        next.setAccessible(true);
        return (ShadowActivity.IntentForResult) next.invoke(shadowOf(ShadowInstrumentation.getInstrumentation()));
    }

    private void push(ActivityController<? extends Activity> controller) {
        mStack.add(controller);
        controller.setup();
    }

    /** The texts shown on the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown in the view and its children, in layout order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Lays the window out on a 480x800 display, as the screen would draw it, so lists show their rows. */
    public static View layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = layOut(activity.getWindow().getDecorView());
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** The support gateway stand-in on loopback, where Report a problem posts its report. */
    public static final gateway.SupportGateway GATEWAY = new gateway.SupportGateway();

    /**
     * As on a device, a finishing activity's result leaves it as a copy made through a parcel, so
     * that what the activity does to its objects afterwards (a bitmap recycled) is not seen by the
     * caller. robolectric.properties names this shadow.
     */
    @Implements(Activity.class)
    public static class ResultShadowActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void finish() {
            if (getResultIntent() != null) {
                Parcel parcel = Parcel.obtain();
                try {
                    getResultIntent().writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    setResult(getResultCode(), Intent.CREATOR.createFromParcel(parcel));
                } finally {
                    parcel.recycle();
                }
            }
            super.finish();
        }
    }
}
