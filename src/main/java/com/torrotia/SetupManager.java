package com.torrotia;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.core.ServiceLayer;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.activities.SetupScreen;
import com.torrotia.util.Equal;
import com.torrotia.util.Existence;
import com.torrotia.util.Mutable;
import com.google.common.base.Optional;

import org.json.JSONObject;

import java.util.List;

/**
 * SetupManager provides the glue between IAlaska states and BBID and BBM
 * credentials and setup.
 * <p>
 * The {@link #getActiveScreen()} method derives an appropriate screen to show
 * based on IAlaska state, BBID state, and BBM setup state. It also provides an
 * internal {@link #mRequireCompletedScreen} to indicate whether a completed
 * setup screen should be shown before the main UI is displayed. (Completed
 * screens are only shown following a successful setup but aren't otherwise
 * needed.)
 */
public final class SetupManager{

    /**
     * Superclass for app setup state.
     */
    public static class SetupState {

        /**
         * Absent by default and only set by createLoading. It takes part in equals and hashCode,
         * so two loading states with different messages are not equal.
         */
        private Optional<String> mMessage = Optional.absent();

        private SetupStateError mError = SetupStateError.NoError;

        private final SetupScreen mScreen;

        public SetupState(final SetupScreen screen) {
            mScreen = screen;
        }

        /**
         * A null message becomes absent, so getMessage never returns null.
         */
        public void setMessage(final String errorMessage) {
            mMessage = Optional.fromNullable(errorMessage);
        }

        public void setError(final SetupStateError error) {
            mError = error;
        }

        public static SetupState createLoading(final String message) {
            final SetupState result = new SetupState(SetupScreen.STATE_LOADING);
            result.setMessage(message);
            return result;
        }

        public static SetupState createError(final SetupStateError error) {
            final SetupState result = new SetupState(SetupScreen.STATE_ERROR);
            result.setError(error);
            return result;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Uses the same three fields as equals, so equal states hash alike. The error may be
            // null here when createError was given a null result from stringToEnum.
            result = prime * result + (mMessage == null ? 0 : mMessage.hashCode());
            result = prime * result + (mScreen == null ? 0 : mScreen.hashCode());
            result = prime * result + (mError == null ? 0 : mError.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            boolean result;
            if (this == obj) {
                result = true;
            } else if (obj == null) {
                result = false;
            } else if (getClass() != obj.getClass()) {
                result = false;
            } else {
                final SetupState other = (SetupState) obj;
                if (mMessage == null ? other.mMessage != null : !mMessage.equals(other.mMessage)) {
                    result = false;
                } else if (mError != other.mError) {
                    result = false;
                } else if (mScreen != other.mScreen) {
                    result = false;
                } else {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Returns the next screen to be displayed in the setup process as chosen by
         * {@link SetupManager}.
         *
         * @return The next screen that should be displayed.
         */
        public SetupScreen getScreen() {
            return mScreen;
        }

        /**
         * Returns the reason for displaying the setup. Should only be
         * present for some non-error conditions.
         *
         * @return An optional reason.
         */
        public Optional<String> getMessage() {
            return mMessage;
        }

        /**
         * Returns the reason for the error state if the screen is
         * {@link SetupScreen#STATE_ERROR}.
         *
         * @return The setup error, {@link SetupStateError#NoError} if none was set.
         */
        public SetupStateError getError() {
            return mError;
        }
    }

    /**
     * Alaska interface pointing to the service running in the background.
     */
    private final IAlaska mAlaska;

    /**
     * Data model allowing us to see updates from core.
     */
    private final BbmdsModel mBbmdsModel;

    /**
     * Observes restore-related conditions.
     */
    private final ObservableMonitor mRestoreMonitor =
            new ObservableMonitor() {
                // Holds the previous run's result so the username change and setupSkip go out once
                // when the condition first becomes true, not on every rerun of the monitor.
                boolean mNeededToContinueSetup = false;

                @Override
                protected void run() {
                    final JSONObject bbid = mBbmdsModel.getGlobal("bbidState").getValueObject();
                    final String bbmState = bbid.optString("credentials");

                    final JSONObject setup = mBbmdsModel.getGlobal("setupState").getValueObject();
                    final String setupState = setup.optString("state");

                    final ServiceLayer.BbidCredentials creds = mAlaska.getBbidCredentials();

                    final User myUser = mBbmdsModel.getMyUser();

                    // All four inputs must be present. If any is missing the run does nothing, and
                    // the remembered flag keeps its last value.
                    if(myUser.exists == Existence.YES && !bbmState.isEmpty() && !setupState.isEmpty() && creds.isKnown) {
                        final List<String> pins = myUser.pins;

                        boolean needsToContinueSetup = false;
                        // Matches a verified BBID whose setup was never requested and whose
                        // profile has no PINs yet.
                        if (bbmState.equalsIgnoreCase("Verified") &&
                                setupState.equalsIgnoreCase("NotRequested") &&
                                pins.size() == 0){
                            needsToContinueSetup = true;
                        }

                        // Fires only when the condition changes from false to true. While it stays
                        // true, reruns send nothing.
                        if(needsToContinueSetup && !mNeededToContinueSetup) {
                            // Initialize the profile name
                            Alaska.getBbmdsModel().changeUsername(creds.getDisplayName());

                            // Advance the setup state machine
                            Alaska.getBbmdsModel().send(BbmdsModel.Msg.setupSkip());
                        }

                        mNeededToContinueSetup = needsToContinueSetup;
                    }
                }
            };

    /**
     * Monitors for changes in BBID credentials.
     */
    private final ObservableMonitor mBbidMonitor =
            new ObservableMonitor() {
                @Override
                protected void run() {
                    monitorBbidCredentials();
                }
            };

    /**
     * Starts as a default instance so the first comparison in monitorBbidCredentials has a
     * previous value.
     */
    private ServiceLayer.BbidCredentials mBbidCreds = new ServiceLayer.BbidCredentials();

    /**
     * Latch that limits sending to once per stretch in which BBM reports the credentials as
     * Unknown. It is cleared as soon as BBM reports anything else.
     */
    private boolean mSentBbidCredentials = false;

    private boolean mSentBbidUsername = false;


    /**
     * Indicates if a completed screen should be shown after the gears stop
     * spinning.
     * <p>
     * This is set to true following each successful setup so the success can be
     * acknowledged with a completed screen before the main UI is revealed. Once
     * the completed screen is dismissed the flag is set to false.
     */
    private final Mutable<Boolean> mRequireCompletedScreen =
            new Mutable<>(false);

    /**
     * A flag that can be used as a signal to indicate if the user has never
     * seen the first launch UI overlay.
     */
    private final Mutable<Boolean> mRequireFirstLaunchScreen =
            new Mutable<>(false);

    public SetupManager(final IAlaska alaska,
                        final BbmdsModel bbmdsModel) {
        mAlaska = alaska;
        mBbmdsModel = bbmdsModel;
    }

    /**
     * Activates the restore and BBID credential monitors.
     */
    public void activate() {
        mRestoreMonitor.activate();
        mBbidMonitor.activate();
    }

    /**
     * Dispose of monitors that were set up in {@link #activate()}.
     */
    public void dispose() {
        mRestoreMonitor.dispose();
        mBbidMonitor.dispose();
    }

    /**
     * Returns a screen derived from the current BBID UI state.
     * <p>
     * The OPEN, CLOSED and WAITING BbidUiModes produce a screen that facilitates
     * the login process for BBID. In ERROR mode the BBID errorCode decides the screen.
     * It does not check the setup status from BBMDS.
     *
     * @return A SetupState value indicating a derived screen or Optional.absent() if there is
     * no BBID screen to show. In this case the caller should decide what is appropriate (like
     * loading info about setup state.)
     */
    Optional<SetupState> getBbidScreen() {
        final JSONObject bbid = mBbmdsModel.getGlobal("bbidState").getValueObject();
        final String creds = bbid.optString("credentials");

        final JSONObject setup = mBbmdsModel.getGlobal("setupState").getValueObject();
        final String setupState =  setup.optString("state");

        final ServiceLayer.BbidUiState bbidLoginState = mAlaska.getBbidUiState();
        Optional<SetupState> screen = Optional.absent();

        // && binds before ||, so OPEN gives the registration screen whether or not a login was
        // requested. CLOSED does so only after a requested login.
        if (bbidLoginState.wasLoginRequested && bbidLoginState.mode.equals(ServiceLayer.BbidUiMode.CLOSED)
                || bbidLoginState.mode.equals(ServiceLayer.BbidUiMode.OPEN)) {
            // SetupManager asked for sign in and the state just went back to CLOSED
            // indicating the IDS UI should be loaded now.
            // Alternatively the state machine went into OPEN mode via a login request.
            screen = Optional.of(new SetupState(SetupScreen.STATE_BBID_REGISTRATION));
        } else if (bbidLoginState.mode.equals(ServiceLayer.BbidUiMode.ERROR)) {
            // The BBID error code reported by IDS decides which error state to display.
            switch (bbidLoginState.errorCode) {
                // -1 only logs and breaks, so it falls to the generic error below. Codes outside 1
                // to 4 end there too.
                case -1: // No failure
                    Ln.e("IDS has no failure but setupstate is in error.");
                    break;
                case 1: // SERVER ERROR
                    return Optional.of(SetupState.createError(SetupStateError.BbidGenericError));
                case 2: // AUTHENTICATION ERROR
                    return Optional.of(SetupState.createError(SetupStateError.BbidAuthError));
                case 3: // NO CONNECTION
                    return Optional.of(SetupState.createError(SetupStateError.NoConnection));
                case 4: // EXPIRED USER ASSERTION
                    return Optional.of(SetupState.createError(SetupStateError.BbidUserNoLongerValid));
                default:
            }

            Ln.w("IDS error handled as default");
            screen = Optional.of(SetupState.createError(SetupStateError.BbidGenericError));
        } else if (bbidLoginState.mode.equals(ServiceLayer.BbidUiMode.WAITING)) {
            // Network is doing something, perhaps processing our response to the last BBID login
            screen = Optional.of(new SetupState(SetupScreen.STATE_IN_PROGRESS));
        }

        // Absent for CLOSED without a requested login and for any mode not handled above.
        return screen;
    }

    /**
     * Returns a screen derived from the current IAlaska, BBID, and BBMDS state.
     * <p>
     * The returned screen is based on the value of {@link #getBbidScreen()} and
     * transitions to an upgrade screen if appropriate.
     *
     * @return A SetupState value indicating a derived screen
     */
    SetupState getActiveScreen() {
        final JSONObject bbid = mBbmdsModel.getGlobal("bbidState").getValueObject();
        final String bbidCreds = bbid.optString("credentials");

        final JSONObject setup = mBbmdsModel.getGlobal("setupState").getValueObject();
        final String setupState = setup.optString("state");

        final ServiceLayer.BbidUiState bbidLoginState = mAlaska.getBbidUiState();
        // Computed once and used both for the reauth check and for the fallback after the Success
        // check.
        final Optional<SetupState> bbidScreen = getBbidScreen();
        SetupState result;

        // Checked first, so a requested reauth or an expired assertion overrides reconnect
        // failure, loading and even a completed setup. For example, a requested login with mode
        // CLOSED shows registration although setupState is Success. Error code 4 always makes
        // getBbidScreen return BbidUserNoLongerValid, so get() has a value.
        if ((bbidLoginState.wasLoginRequested && bbidScreen.isPresent())
                || (bbidLoginState.mode.equals(ServiceLayer.BbidUiMode.ERROR) && bbidLoginState.errorCode==4)) {
            // User either requested BBID reauth or the token was expired requiring a new registration UI
            result = bbidScreen.get();
        } else if (mAlaska.isFailed()) {
            // Alaska encountered a reconnect failure
            result = SetupState.createError(SetupStateError.AttemptingReconnect);
        } else if ((setupState.isEmpty() || bbidCreds.isEmpty())) {
            // Wait to get data from BBMDS
            result = createLoading("WaitingForSetupState");
        } else if (setupState.equals("Success")) {
            // BBM setup complete, display main UI or completed screen
            result = mRequireCompletedScreen.get() ?
                    new SetupState(SetupScreen.STATE_COMPLETE) :
                    new SetupState(SetupScreen.STATE_MAIN_UI);
        } else if (bbidScreen.isPresent()) {
            // Derived BBID screen to show during initial login.
            // This takes precedence over the setup error and state checks below.
            result = bbidScreen.get();
        } else {
            // Reached only when both globals are present, setup is not Success and no BBID screen
            // applies. A reported setup error outranks the Disabled and credential checks.
            final Optional<String> bbmSetupErrorStr = mBbmdsModel.getBbmSetupError();
            if (bbmSetupErrorStr.isPresent()) {
                // Display any setup errors
                final String errorMessage = bbmSetupErrorStr.get();
                // UpgradeRequired is not a SetupStateError constant and gets its own screen.
                if (errorMessage.equalsIgnoreCase("UpgradeRequired")) {
                    result = new SetupState(SetupScreen.STATE_UPGRADE);
                } else {
                    // stringToEnum returns null for an unrecognized string, so this error state
                    // can carry a null error.
                    result = SetupState.createError(SetupStateError.stringToEnum(errorMessage));
                }
            } else if (setupState.equalsIgnoreCase("Disabled")) {
                // Something is wrong with this account
                result = SetupState.createError(SetupStateError.Disabled);
            } else if (bbidCreds.equalsIgnoreCase("Unknown")) {
                // Have not yet gotten registration UI or still logging in
                result = new SetupState(SetupScreen.STATE_IN_PROGRESS);
            } else if (bbidCreds.equalsIgnoreCase("Known")) {
                // Unverified account reported by BBMDS
                result = new SetupState(SetupScreen.STATE_IN_PROGRESS);
            } else {
                final String localPin = mBbmdsModel.getMyPin();
                final User myUser = mBbmdsModel.getMyUser();

                // Both the local PIN and the profile must be loaded before PINs can be compared.
                // Until then a loading state is shown.
                if (localPin.isEmpty() || myUser.exists != Existence.YES) {
                    result = createLoading("WaitingForProfileGlobal");
                } else {

                    final List<String> pins = myUser.pins;

                    if (bbidCreds.equalsIgnoreCase("Verified")) {
                        if (setupState.equalsIgnoreCase("Ongoing")) {
                            result = new SetupState(SetupScreen.STATE_IN_PROGRESS);
                        } else if (setupState.equalsIgnoreCase("NotRequested") && !localPin.isEmpty()) {
                            // Require the presence of a local PIN as logic here doesn't make sense
                            // before it is given time to be set down in the new profile global pin field.
                            if (pins.size() == 0) {
                                // Same condition the restore monitor reacts to by sending
                                // setupSkip, so this only waits for core to advance.
                                result = createLoading("WaitingForBbmcoreToSkipSetup");
                            } else if (pins.contains(localPin)) {
                                // in the case of RELINK. Need to wait for the pin to be moved to pin history
                                // list before setup will be told to skip
                                result = createLoading("WaitingForBbmcoreToSkipSetup");
                            } else {
                                // The profile has PINs and none equals the local PIN, for example
                                // pins [A] with local PIN B.
                                result = new SetupState(SetupScreen.STATE_DEVICE_SWITCH);
                            }
                        } else {
                            // Verified credentials with any setup state other than Ongoing or
                            // NotRequested. Success and Disabled were already handled above.
                            result = SetupState.createError(SetupStateError.InvalidSetupState);
                        }
                    } else {
                        // BBID credentials are in an unexpected state
                        result = new SetupState(SetupScreen.STATE_IN_PROGRESS);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates a loading SetupState with a message indicating the reason for the loading screen being displayed.
     *
     * @param suffix The message describing what is being waited for.
     * @return The SetupState for the loading screen.
     */
    private SetupState createLoading(final String suffix) {
        return SetupState.createLoading(suffix);
    }

    /**
     * Marks that the completed setup UI should not be displayed again.
     * <p>
     * This should only be called after it is acceptable to not show a completed setup screen again.
     */
    public void confirmSetupComplete() {
        // Once false, a Success setup state maps to the main UI instead of the completed screen.
        mRequireCompletedScreen.set(false);
    }

    /**
     * Indicates that a completed setup screen should be returned. This will also set
     * a flag so that the first launch screen is shown.
     */
    public void requireCompletedScreen() {
        // Also turns on the first-launch overlay, so one successful setup sets both flags.
        mRequireCompletedScreen.set(true);
        requireFirstLaunchOverlay(true);
    }

    /**
     * Returns if a first launch overlay should be shown until first
     * dismissed.
     *
     * @return True or false depending on if a first launch overlay has been
     * dismissed yet.
     */
    public boolean shouldShowFirstLaunchOverlay() {
        return mRequireFirstLaunchScreen.get();
    }

    /**
     * Sets whether the first launch overlay should be shown.
     *
     * @param shouldBeShown True if the overlay should be shown.
     */
    public void requireFirstLaunchOverlay(final boolean shouldBeShown) {
        mRequireFirstLaunchScreen.set(shouldBeShown);
    }

    /**
     * Pushes the service's BBID credentials to BBM in two cases. The first is when they changed
     * and the previous ones were known. The second is when BBM reports Unknown and the current
     * ones are known, which sends at most once per Unknown stretch.
     */
    protected void monitorBbidCredentials() {
        final JSONObject bbid = mBbmdsModel.getGlobal("bbidState").getValueObject();
        final String bbidCreds = bbid.optString("credentials");

        final ServiceLayer.BbidCredentials creds = mAlaska.getBbidCredentials();

        boolean sendBbidCredentials = false;

        if (!Equal.isEqual(mBbidCreds, creds)) {
            Ln.d("BBID credentails changed.");
            // Tests the previous credentials, before the assignment below. The first change away
            // from the default instance relies on the Unknown branch instead.
            if (mBbidCreds.isKnown) {
                sendBbidCredentials = true;
            }

            mBbidCreds = creds;
        }

        if (bbidCreds.equalsIgnoreCase("Unknown")) {
            // mBbidCreds now holds the current credentials.
            if (mBbidCreds.isKnown && !mSentBbidCredentials) {
                // New creds only, previously unknown
                sendBbidCredentials = true;
                mSentBbidCredentials = true;
            }
            Ln.d("BBID credentails Unknown.");
        } else {
            // Only care about resending credentials while BBM reports them as unknown.
            mSentBbidCredentials = false;
        }

        if (sendBbidCredentials) {
            // Always sends the current credentials, never the ones replaced above.
            mBbmdsModel.send(BbmdsModel.Msg.bbidCredentials(mBbidCreds.ecoId, mBbidCreds.token)
                    .pin(mBbidCreds.pin));
            mSentBbidUsername = false;
        }
    }
}
