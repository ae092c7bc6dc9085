package com.torrotia.core;

/**
 * An interface which allows a caller to find out when the user dismisses the
 * BBID edit screen.
 * <p>
 * Applications will need to implement this interface to provide a means for the
 * result handling found in
 * {@link ServiceLayer#openEditBbidScreen(IBbidEditScreenResultListener)}
 */
public interface IBbidEditScreenResultListener {
    /**
     * Values used when delivering results for the edit screen.
     * 
     * @see ServiceLayer#openEditBbidScreen(IBbidEditScreenResultListener)
     */
    public enum EditScreenResult {
        /**
         * Used when the edit screen was dismissed after an edit which produced
         * results
         */
        SUCCESS,
        /**
         * Used when the edit was cancelled
         */
        CANCELLED,
        /**
         * Used when an error occurred and the edit screen was dismissed
         */
        ERROR
    };

    /**
     * Receives SUCCESS after an edit with results, CANCELLED on cancel, and ERROR when an error
     * closed the screen. DisconnectedService never calls it.
     */
    void onEditScreenFinished(EditScreenResult result);
}
