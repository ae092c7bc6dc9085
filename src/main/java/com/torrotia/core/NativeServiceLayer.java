/*
 * Runs the native bbmcore and platform services in-process and routes JSON protocol messages
 * between them and one broker per message type. Outgoing messages go through TypedBroker.send,
 * which reaches the core through getService; getService builds the platform and core on first use.
 * Incoming bytes arrive on the service's callback thread and are queued. A dedicated decoder
 * thread turns them into JSON and posts dispatch to mScheduler, so consumers are notified on the
 * scheduler's thread. Connection status, BBID UI state and credentials live in Mutable holders,
 * which service callbacks update through runnables posted to the scheduler. start must succeed
 * before messages flow; stop shuts down the platform and service and interrupts the decoder
 * thread.
 */
package com.torrotia.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.HandlerScheduler;
import com.torrotia.util.Mutable;
import com.torrotia.util.Scheduler;
import com.google.common.base.Optional;
import com.rim.bbm.BbmCoreService;
import com.rim.bbm.BbmCoreService.MessageType;
import com.rim.bbm.BbmPlatformService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interact with services directly (no shunt).
 */
public class NativeServiceLayer implements ServiceLayer {

    /**
     * Used to start the platform, send the login-exit broadcast and open the raw ringtone
     * resource.
     */
    private final Context mContext;

    /**
     * Absent until getService first runs; after that it holds the same core service for the life
     * of this instance.
     */
    private Optional<BbmCoreService> mBbmCore = Optional.absent();

    /**
     * Set from BbmPlatformService.getInstance in getService; openBbidScreen and openEditBbidScreen
     * call get() on it, so getService must have run first, for example through start.
     */
    private Optional<BbmPlatformService> mBbmPlatform = Optional.absent();

    /**
     * Handed out by getBbidCredentials; replaced with a new BbidCredentials each time
     * bbidDataUpdated fires.
     */
    private final Mutable<BbidCredentials> mCredentials = new Mutable<>(new BbidCredentials());

    private final Mutable<Boolean> mLoginRequested = new Mutable<>(false);

    /**
     * Set when startService succeeds and cleared only by the serviceStopped callback; start does
     * nothing while it is true, and stop acts only while it is true.
     */
    private boolean mStarted = false;

    /**
     * Separates a requested shutdown from an unsolicited one: serviceStopped restarts only while
     * this is false, and getService will not start the platform while it is true. start resets it.
     */
    private boolean mStopping = false;

    /**
     * Set on the first serviceReady, so that every later ready callback, which follows a restart,
     * triggers a resync of all brokers.
     */
    private boolean mStartedOnce = false;

    /**
     * Static, so it is shared by every instance in the process: getService starts the platform and
     * BBID only while this is false, and stop clears it.
     */
    private static boolean mPlatformStarted = false;

    /**
     * Holds the Bbmds and Bbgroups brokers registered in the constructor; a decoded message of any
     * other type finds no broker and is dropped.
     */
    private final EnumMap<MessageType, TypedBroker> mBrokers;

    /**
     * One status shared by all brokers through getStatus: CONNECTING during start, CONNECTED on
     * serviceReady, DISCONNECTED on serviceStopped, FAILED when startService returns false.
     */
    private final Mutable<BrokerStatus> mStatus = new Mutable<BrokerStatus>(BrokerStatus.DISCONNECTED);

    /** Convert messages in this queue off of the caller's thread and on to the JSON decoding thread */
    private final LinkedBlockingQueue<UnparsedMessage> mUnparsedMessages = new LinkedBlockingQueue<UnparsedMessage>();

    /**
     * Source for the files that setupFiles lists and copies into the home directory.
     */
    private final AssetManager mAssetManager;

    /**
     * Ready and stopped events are posted to mScheduler, so the status and flags change on the
     * scheduler's thread. Message bytes are only queued, so no parsing happens on the service's
     * thread.
     */
    private final BbmCoreService.Callbacks mCallbacks = new BbmCoreService.Callbacks() {
        @Override
        public void serviceStopped() {
            mScheduler.post(new Runnable() {
                @Override
                public void run() {
                    Ln.e("The service has stopped.");
                    mStatus.set(BrokerStatus.DISCONNECTED);
                    mStarted = false;
                    // Without a stop in progress, the service went down on its own, so it is
                    // started again; start goes ahead because mStarted was cleared just above.
                    if (!mStopping) {
                        Ln.e("Unsolicited shutdown of bbmcore");
                        start();
                    }
                }
            });
        }

        @Override
        public void msgFromService(MessageType srv, byte[] msg) {
            try {
                // The queue has no capacity bound, so put does not wait for space and the
                // service's thread returns at once.
                mUnparsedMessages.put(new UnparsedMessage(srv, msg));
            } catch (InterruptedException e) {
                Ln.e("Thread interrupted. This shouldn't happen", e);
            }
        }

        @Override
        public void serviceReady() {
            mScheduler.post(new Runnable() {
                @Override
                public void run() {
                    mStatus.set(BrokerStatus.CONNECTED);
                    // The first ready follows the initial start and needs no resync; any later one
                    // follows a restart, so consumers are asked to push resync messages.
                    if (mStartedOnce) {
                        Ln.i("Resynch with bbmcore");
                        resynch();
                    }
                    mStartedOnce = true;
                }
            });
        }
    };

    /**
     * Carries raw bytes and their source type from the callback thread to the decoder thread.
     */
    private static final class UnparsedMessage {
        MessageType mType;
        byte[] mContent;

        public UnparsedMessage(MessageType type, byte[] content) {
            mType = type;
            mContent = content;
        }
    }

    protected boolean mRunning = true;

    private Optional<Thread> mJsonDecoderThread = Optional.absent();

    /**
     * Blocks on the queue, decodes each entry as UTF-8, parses it into a JSONObject, logs it, then
     * posts dispatch to mScheduler. Parse failures are logged and that message is dropped, so one
     * bad message does not end the loop. The loop ends when stop interrupts take(), or when
     * mStopping is seen between messages.
     */
    class JsonDecoderRunnable implements Runnable {
        @Override
        public void run() {
            while (!mStopping) {
                try {
                    final UnparsedMessage nextMessage = mUnparsedMessages.take();
                    String nextString;
                    try {
                        nextString = new String(nextMessage.mContent, "UTF-8");
                        final JSONObject parsedMessage;
                        try {
                            parsedMessage = new JSONObject(nextString);
                            Ln.json(true, Ln.filterJSON(parsedMessage));
                            mScheduler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the scheduler's thread. The ProtocolMessage
                                    // constructor throws JSONException when the value under the
                                    // single key is not a JSON object, and that is logged.
                                    final TypedBroker broker = mBrokers.get(nextMessage.mType);
                                    if (broker != null) {
                                        try {
                                            broker.fireMessage(new ProtocolMessage(parsedMessage));
                                        } catch (JSONException e) {
                                            Ln.e("Invalid JSON message returned from bbmcore: %1$s", nextMessage.mContent);
                                        }
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            Ln.e("Invalid JSON message returned from bbmcore: %1$s", nextString);
                        }

                    } catch (UnsupportedEncodingException e) {
                        Ln.e("UTF-8 is not supported here. This shouldn't happen.: %1$s", nextMessage.mContent);
                    }
                } catch (InterruptedException e) {
                    // We're shutting down.
                    break;
                }
            }
        }
    }


    /**
     * Broker for a single MessageType: its consumers receive incoming messages of that type, and
     * send writes to the core service tagged with the same type.
     */
    private class TypedBroker implements Broker {
        private final ProtocolListenerList mConsumers = new ProtocolListenerList();
        private final MessageType mType;

        public TypedBroker(MessageType type) {
            mType = type;
        }

        @Override
        public void addMessageConsumer(ProtocolMessageConsumer l) {
            mConsumers.addMessageConsumer(l);
        }

        @Override
        public void removeMessageConsumer(ProtocolMessageConsumer l) {
            mConsumers.removeMessageConsumer(l);
        }

        public void fireMessage(ProtocolMessage msg) {
            mConsumers.onMessage(msg);
        }

        public void fireResync() {
            mConsumers.resync();
        }

        @Override
        public BrokerStatus getStatus() {
            return mStatus.get();
        }

        @Override
        public void send(ProtocolMessage msg) {
            // toString yields the full {type: data} object, which the service receives as UTF-8
            // bytes.
            final String message = msg.toString();
            Ln.json(false, Ln.filterJSON(msg.getJSON()));
            try {
                // getService creates the platform and core if needed but does not call
                // startService; only start does that.
                getService().msgToService(mType, message.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Ln.e(
                        "Appatently UTF-8 isn't supported on this platform. This should never happen.",
                        e);
            }
        }

        public MessageType getType() {
            return mType;
        }

    }

    /**
     * Every state change coming from service or BBID callbacks is posted here, so that state
     * changes on the scheduler's thread.
     */
    private final Scheduler mScheduler;

    /**
     * Root for all service files; the core gets its absolute path, and makeHomeFilePath builds the
     * platform's config, log and certificate paths under it.
     */
    private final File mHomeDir;


    /**
     * Registers both brokers and copies default files into the home directory before any service
     * exists, so those files are in place when getService starts the services. No service is
     * started here.
     */
    public NativeServiceLayer(Context context, File homeDir, AssetManager assetManager) {
        mContext = context;
        mScheduler = HandlerScheduler.createDefault();
        mBrokers = new EnumMap<>(BbmCoreService.MessageType.class);
        mHomeDir = homeDir;
        mAssetManager = assetManager;
        addBroker(new TypedBroker(MessageType.Bbmds));
        addBroker(new TypedBroker(MessageType.Bbgroups));
        setupFiles();
    }

    /**
     * Records whether a BBID login was requested.
     *
     * @param value whether a BBID login was requested.
     */
    private void setLoginRequested(boolean value) {
        // replace the state object rather than mutating the shared one.
        BbidUiState newState = new BbidUiState(mBbidUiState.get());
        // mode and errorCode are carried over from the copy; only the login flag changes.
        newState.wasLoginRequested = value;
        mBbidUiState.set(newState);
    }

    /**
     * Record the new mode in mBbidUiState.
     */
    private void setUiMode(BbidUiMode newMode) {
        // replace the state object rather than mutating the shared one.
        BbidUiState newState = new BbidUiState(mBbidUiState.get());
        // Example: from ERROR with errorCode 3, setUiMode(CLOSED) gives mode CLOSED and errorCode
        // -1, with wasLoginRequested kept.
        newState.mode = newMode;
        // clear any errors since we're no longer in an error state.
        newState.errorCode = -1;
        mBbidUiState.set(newState);
    }

    /**
     * Records that there was an error associated with BBID.
     * mBbidUiState is updated to communicate that the error occurred.
     *
     * @param errorCode the associated error code.
     */
    private void setErrorState(int errorCode) {
        // replace the state object rather than mutating the shared one.
        BbidUiState newState = new BbidUiState(mBbidUiState.get());
        // wasLoginRequested is kept. Callers are idsError, the login-event branch that passes 3,
        // and openBbidScreen when showLogin fails.
        newState.mode = BbidUiMode.ERROR;
        newState.errorCode = errorCode;
        mBbidUiState.set(newState);
    }

    /**
     * Builds the platform lazily, then the core service on top of it, and returns the core. The
     * platform and BBID start only if no instance in the process has started them and no stop is
     * in progress. Each BBID delegate callback is posted to mScheduler. The core is created once
     * per instance and gets the app version right after it is made.
     */
    private BbmCoreService getService() {
        if (!mBbmPlatform.isPresent())
        {
           mBbmPlatform = Optional.of(BbmPlatformService.getInstance());
            if (!mPlatformStarted && !mStopping) {
                Ln.d("Starting platform now...");
                // These paths name files that setupFiles copied from assets, or the logs folder it
                // created.
                BbmPlatformService.startPlatform(mContext,
                        makeHomeFilePath("transport/transport.cfg"), makeHomeFilePath("logs"),
                        makeHomeFilePath("certs/ca.pem"));

                Ln.d("Starting BBID now...");
                BbmPlatformService.startBBID(new BbmPlatformService.IDSDelegate() {
                    @Override
                    public void loginEvent(final int event) {
                        mScheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                // One branch records a login request, one sends the exit broadcast
                                // and closes the UI, one sets error state 3, two deliver a result
                                // to a pending edit-screen listener, and any other value sets mode
                                // WAITING.
                                switch (event) {
                                    case 1:
                                        Ln.i("BBID login requested");
                                        setLoginRequested(true);
                                        break;
                                    case 3:
                                    {
                                        Ln.i("BBID login cancelled");
                                        final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.torrotia.android.EXIT_LOGIN_SCREEN");
                                        mContext.sendBroadcast(broadcastIntent);
                                        setUiMode(BbidUiMode.CLOSED);
                                        break;
                                    }
                                    case 5:
                                        setErrorState(3);
                                        break;
                                    case 8:
                                        Ln.i("BBID edit completed successfully");
                                        onEditScreenResultFinished(IBbidEditScreenResultListener.EditScreenResult.SUCCESS);
                                        break;
                                    case 9:
                                        Ln.i("BBID edit failed");
                                        onEditScreenResultFinished(IBbidEditScreenResultListener.EditScreenResult.ERROR);
                                        break;
                                    default:
                                        Ln.i("BBID login closed");
                                        setUiMode(BbidUiMode.WAITING);
                                        break;
                                }
                            }
                        });
                    }

                    @Override
                    public void idsError(final int error, final String argString) {
                        mScheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                Ln.i("BBID error occurred. Error code " + error);
                                setErrorState(error);
                            }
                        });
                    }

                    @Override
                    public void bbidDataUpdated(final BbmPlatformService.BbidData data) {
                        mScheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the pending-login flag, publishes new credentials to
                                // observers of mCredentials, then closes the BBID UI.
                                setLoginRequested(false);
                                Ln.i("BBID credentials updated");
                                mCredentials.set(new BbidCredentials(data));
                                setUiMode(BbidUiMode.CLOSED);
                            }
                        });
                    }
                });
                // Set only after both startPlatform and startBBID have been called; from then on
                // getService in any instance skips them until stop clears the flag.
                mPlatformStarted = true;
            }
        }
        if (!mBbmCore.isPresent()) {
            Ln.d("Starting bbmcore now...");
            // mCallbacks ties this layer to the core's ready, stopped and message events; the core
            // needs the platform instance, which is why the platform block runs first.
            mBbmCore = Optional.of(new BbmCoreService(mCallbacks, mHomeDir.getAbsolutePath(), mBbmPlatform.get()));
            setApplicationVersion();
        }
        return  mBbmCore.get();

    }

    /**
     * Called only right after the core is created, so mBbmCore.get() is present here.
     */
    private void setApplicationVersion() {
        // Set the version string in bbmcore to the application's version name.
        try {
            mBbmCore.get().setAppVersion(Alaska.getInstance().getVersionName());
            Ln.d("Set Bbm app version as %s", Alaska.getInstance().getVersionName());
        } catch (PackageManager.NameNotFoundException e) {
            // ignored; the version stays unset.
        }
    }

    /**
     * Keyed by the broker's own type, so a second broker of the same type would replace the first.
     */
    private void addBroker(TypedBroker broker) {
        mBrokers.put(broker.getType(), broker);
    }

    /**
     * Asks every consumer of every broker to push resync messages; it runs on the scheduler's
     * thread from serviceReady.
     */
    private void resynch() {
        for (TypedBroker broker : mBrokers.values()) {
            broker.fireResync();
        }
    }

    /**
     * Create home files and folders that are expected to hold other files.
     *
     * Does not create the home director itself (calling {@link #makeHomeFilePath(String)} will
     * provide a path under that)
     */
    private void setupFiles() {
        Ln.i("Setting up files for bbmcore...");

        createDirectoryInHome("bbgroups");
        createDirectoryInHome("bbmcore");
        createDirectoryInHome("logs");
        createDirectoryInHome("certs");
        // Each of these is copied only if absent, so a file already in the home directory is kept;
        // ca.pem alone is passed true and is replaced on every construction.
        copyFromAssetsToHome("bbmcore/master.db");
        copyFromAssetsToHome("bbmcore/bbmcore.cfg");
        copyFromAssetsToHome("bbgroups/bbgroups.cfg");
        // No transport folder is created above; copyFile makes missing parent folders, which is
        // how transport/ comes to exist.
        copyFromAssetsToHome("transport/transport.cfg");
        copyFromAssetsToHome("certs/ca.pem", true);

        createDirectoryInHome("default_avatars");
        try {
            // Avatars are copied without overwrite; if listing the folder fails, only the avatars
            // are skipped and the ringtone step still runs.
            for (String filename : mAssetManager.list("default_avatars")) {
                copyFromAssetsToHome("default_avatars" + File.separator + filename);
            }
        } catch (IOException e) {
            Ln.e("Error while reading default_avatars folder");
        }
        // mkdir creates only the last path level and returns without error when the folder already
        // exists.
        createRingtonFolderIfMissing(Environment.getExternalStorageDirectory () + File.separator + Environment.DIRECTORY_RINGTONES);
        // FileOutputStream truncates, so the tone is rewritten each time. Copy errors are logged.
        copyFromRawToExternal(R.raw.bbm_tone, Environment.getExternalStorageDirectory () + File.separator + Environment.DIRECTORY_RINGTONES + File.separator + "bbm_tone.wav");
    }

    private void createRingtonFolderIfMissing(String path) {
        File mp3Ringtones = new File(path);
        mp3Ringtones.mkdir();

    }

    /**
     * Streams a raw resource to an absolute path in 1 KB chunks; errors are logged, not thrown,
     * and both streams are closed in finally.
     */
    private void copyFromRawToExternal(int rawId, String newPath) {
        InputStream in = mContext.getResources().openRawResource(rawId);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(newPath);

            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } catch (FileNotFoundException e) {
            Ln.e(e, "Unable to open %1$s", newPath);
        } catch (IOException e) {
            Ln.e(e, "Error while copying %1$s", newPath);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nop
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }

    }

    /* package */ String makeHomeFilePath(String filename) {
        // With home path h, "certs/ca.pem" becomes h, a separator, then certs/ca.pem; the file is
        // not checked for existence.
        return mHomeDir.getPath() + File.separator + filename;
    }

    /* package */ void createDirectoryInHome(String path) {
        // mkdirs also creates missing parents and leaves an existing folder unchanged.
        File bbgroupsDir = new File(mHomeDir.getPath() + File.separator + path);
        bbgroupsDir.mkdirs();
    }

    /**
     * Copy a file from assets to our data dir
     *
     * @param filename the filename to copy
     */
    /* package */ void copyFromAssetsToHome(String filename) {
        copyFromAssetsToHome(filename, false);
    }

    /**
     * @param assetsFilename              the filename to copy
     * @param overwriteExisting     if true, then overwrite existing versions
     */
    /* package */ void copyFromAssetsToHome(String assetsFilename, boolean overwriteExisting) {
        // The asset path doubles as the relative path under home, so sub-folders such as bbmcore/
        // follow the assets layout.
        File target = new File(mHomeDir.getPath() + File.separator + assetsFilename);
        try {
            InputStream src = mAssetManager.open(assetsFilename);
            copyAndLogErrors(src, target, overwriteExisting);
            src.close();
        }
        catch (IOException e)
        {
            // Only an IOException from open or close reaches here and is logged as a missing
            // asset; copy errors are logged inside copyAndLogErrors.
            Ln.i("Tried to copy none existing file %s", assetsFilename);
        }
    }



    /* package */ void copyAndLogErrors(InputStream src, File dest, boolean overwrite) {
        // An existing destination stays as it is unless overwrite is true; copy failures are
        // logged and swallowed so setup moves on to the next file.
        if (dest.exists() && ! overwrite) {
            Ln.i("%1$s already exists, skipping...", dest.getName());
        } else {
            Ln.i("copying %1$s from assetManager...", dest.getName());
            try {
                copyFile(src, dest);
            } catch (IOException e) {
                Ln.e(e, "Error while copying %1$s", dest.getName());
            }
        }
    }

    /* package */ void copyFile(InputStream src, File dest) throws IOException {
        // make sure the parent folder exists...
        dest.getParentFile().mkdirs();

        // FileOutputStream truncates an existing file; the stream is closed even when reading
        // fails, and the IOException goes to the caller.
        FileOutputStream out = new FileOutputStream(dest);
        byte[] buf = new byte[10*1024];
        int len;
        try {
            while ((len = src.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Sets CONNECTING, then starts the core through getService. On success the decoder thread is
     * created only if none exists, so a restart after an unsolicited stop keeps the running
     * thread. If startService returns false, the status becomes FAILED and an Error is thrown.
     */
    @Override
    public void start() {
        Ln.d("NativeServiceLayer start");
        // Makes repeated start calls harmless while the service runs.
        if (mStarted) {
            Ln.i("NativeServiceLayer.start() already started.");
        } else {
            mStatus.set(BrokerStatus.CONNECTING);
            // Cleared before getService, so that after a stop getService can start the platform
            // again and a later unsolicited shutdown triggers a restart.
            mStopping = false;
            if (getService().startService()) {
                mStarted = true;

                if (!mJsonDecoderThread.isPresent()) {
                    Ln.i("JSON decoding thread started.");
                    mJsonDecoderThread = Optional.of(new Thread(new JsonDecoderRunnable()));
                    mJsonDecoderThread.get().setName("JSON decoder");
                    mJsonDecoderThread.get().start();
                }
                Ln.d("Done starting NativeServiceLayer");
            } else {
                mStatus.set(BrokerStatus.FAILED);
                Ln.e("Unable to start BbmCoreService. Cannot recover from this.");
                // An Error, not an Exception, so callers that catch Exception do not catch it.
                throw new Error("BbmCoreService failed to start.");
            }
        }
    }

    @Override
    public void stop() {
        Ln.d("ShuntServiceLayer stop");
        // mStarted is not cleared here; the serviceStopped callback clears it and, seeing
        // mStopping, does not restart.
        if (mStarted) {
            Ln.i("Stopping NativeServiceLayer");
            if (mPlatformStarted) {
                BbmPlatformService.stopPlatform();
                mPlatformStarted = false;
            }
            // Must be set before stopService, so the serviceStopped callback treats the shutdown
            // as requested and does not call start again.
            mStopping = true;

            getService().stopService();
            // Interrupting unblocks take() in the decoder loop, which then exits; the thread is
            // dropped so the next start creates a new one.
            mJsonDecoderThread.get().interrupt();
            mJsonDecoderThread = Optional.absent();
            Ln.i("NativeServiceLayer Stopped");
        }
    }

    @Override
    public Broker getGroupsBroker() {
        // The constructor registers this broker, so the lookup finds it.
        return mBrokers.get(MessageType.Bbgroups);
    }

    @Override
    public Broker getBbmdsBroker() {
        return mBrokers.get(MessageType.Bbmds);
    }

    @Override
    public BbidUiState getBbidUiState() {
        // The setters replace the object rather than change it, so a returned state is not altered
        // by later updates.
        return mBbidUiState.get();
    }

    /**
     * Starts from a default BbidUiState and is only ever replaced whole by the setters above.
     */
    private final Mutable<BbidUiState> mBbidUiState = new Mutable<>(new BbidUiState());


    /**
     * Shows the BbmPlatformService Login View unless it is already open.
     *
     * @return false if showing the login view failed.
     */
    @Override
    public boolean openBbidScreen(Context context, int flags) {
        // A view already OPEN is not shown again and the call returns true. Otherwise showLogin's
        // -1 sets OPEN; any other value is stored as the error code and false is returned, so 7
        // gives mode ERROR with errorCode 7.
        if (mBbidUiState.get().mode != BbidUiMode.OPEN) {
            Ln.i("BBID screen opened");
            final int error = mBbmPlatform.get().showLogin(context, flags);
            if (error == -1) {
                setUiMode(BbidUiMode.OPEN);
            } else {
                setErrorState(error);
                return false;
            }
        }
        return true;
    }
    /**
     * Pending listener for the edit-identity screen; stored when editIdentity does not return 1,
     * cleared once a result is delivered.
     */
    private Optional<IBbidEditScreenResultListener> mEditBbidResultListner = Optional.absent();

    @Override
    public void openEditBbidScreen(IBbidEditScreenResultListener resultListner) {
        // A return of 1 reports ERROR to the listener at once; any other value stores the listener
        // until a login event delivers success or error.
        int res = mBbmPlatform.get().editIdentity();
        if (res==1) {
            mEditBbidResultListner = Optional.absent();
            resultListner.onEditScreenFinished(IBbidEditScreenResultListener.EditScreenResult.ERROR);
        }
        else {
            mEditBbidResultListner = Optional.fromNullable(resultListner);
        }
    }

    @Override
    public void clearBbidErrors() {
        // Through setUiMode this also resets errorCode to -1.
        setUiMode(BbidUiMode.CLOSED);
    }

    /**
     * @return A observable of BBID credentials.
     */
    @Override
    public ObservableValue<BbidCredentials> getBbidCredentials() {
        // The Mutable itself is returned, so observers see each replacement made by
        // bbidDataUpdated.
        return mCredentials;
    }

    /**
     * Delivers at most one result per stored listener, because it is cleared after the call; with
     * no listener stored, the result is dropped.
     */
    private void onEditScreenResultFinished(IBbidEditScreenResultListener.EditScreenResult result) {
        if (mEditBbidResultListner.isPresent()) {
            mEditBbidResultListner.get().onEditScreenFinished(result);
            mEditBbidResultListner = Optional.absent();
        }
    }

}
