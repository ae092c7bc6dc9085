package com.torrotia;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * SetupStateError represents error states possible during BBM's setup. These states
 * are not necessarily permanent such as the case of {@link SetupStateError#AttemptingReconnect},
 * which can be resolved once the session reconnects.
 * <p>
 * Setup error strings are mapped to {@link SetupStateError} via string to enum matching.
 * <p>
 * Note: This class is mostly API and not useful on its own. Callers are expected to
 * continue mapping this class into more meaningful error cases for the user.
 *
 */
public enum SetupStateError {
    /** The default state with no error present. */
    NoError,
    /** Bbid authentication error */
    BbidAuthError,
    /** Bbid user assertion expired */
    BbidUserNoLongerValid,
    /** Bbid generic server error */
    BbidGenericError,
    /** No connection reported by BBID */
    NoConnection,
    /** A reconnect has been attempted but there is an IAlaska error */
    AttemptingReconnect,
    /** Received from BbmdsModel when the global is set to Disabled */
    Disabled,
    /** Received from BbmdsModel when the global set to an unknown state */
    InvalidSetupState,
    /**
     * These constants are matched by name from setup error strings through stringToEnum, so
     * renaming one changes which string maps to it.
     */
    RestartRequired,
    PermanentServerError,
    BbidMismatch,
    NoBlackBerryData,
    VerifyDeviceTime,
    TemporaryServerError,
    EmailNotValid,
    FileNotValid;

    /**
     * Converts the string value matching an enum to the enum for a setup error.
     * An exact match via {@link Enum#valueOf(Class, String)} is tried first, then a
     * case insensitive match.
     *
     * @param setupErrorString The string matching one of the enums in {@link SetupStateError}.
     * @return The SetupStateError with exact or case insensitive matching to the string argument or null.
     */
    public static SetupStateError stringToEnum(final String setupErrorString) {
        SetupStateError errorEnum;
        try {
            // An exact match is tried first. valueOf throws NullPointerException for null and
            // IllegalArgumentException when no constant has exactly this name.
            errorEnum = Enum.valueOf(SetupStateError.class, setupErrorString);
        } catch (final NullPointerException npe) {
            Ln.w("Argumentment null SetupStateError stringToEnum");
            // A null argument yields null, not NoError.
            errorEnum = null;
        } catch (final IllegalArgumentException iae) {
            Ln.i("IllegalArgumentException with Enum.valueOf for SetupStateError stringToEnum");
            // For example, " disabled " fails the exact match. It is then trimmed and lowercased
            // to "disabled", which matches Disabled.
            errorEnum = caseInsensitiveCompare(setupErrorString);
        }
        return errorEnum;
    }

    private static SetupStateError caseInsensitiveCompare(final String setupErrorString) {
        Preconditions.checkNotNull(setupErrorString);
        // Locale.US keeps lowercasing independent of the device locale, which could otherwise map
        // letters such as "I" differently.
        final String trimmedInput = setupErrorString.trim().toLowerCase(Locale.US);
        SetupStateError errorEnum = null;
        for (final SetupStateError setupError : SetupStateError.values()) {
            if (setupError.name().toLowerCase(Locale.US).equals(trimmedInput)) {
                errorEnum = setupError;
                break;
            }
        }

        // Returns null when nothing matches, so callers get null rather than an exception.
        if (errorEnum == null) {
            Ln.w("No matching SetupStateError enum for arguement %s", trimmedInput);
        }

        return errorEnum;
    }
}
