/*
 * Screens SetupActivity.setSetupState chooses between; each selects one layout or action.
 */
package com.torrotia.ui.activities;

public enum SetupScreen {
    STATE_LOADING,
    STATE_IN_PROGRESS,
    STATE_DEVICE_SWITCH,
    STATE_UPGRADE,
    STATE_COMPLETE,
    STATE_ERROR,
    STATE_MAIN_UI,
    STATE_BBID_REGISTRATION,
    STATE_FOR_ALL,
    STATE_INVITE
}
