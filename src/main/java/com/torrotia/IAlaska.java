/*
 * Setup, BBID and service-status operations of the Application object; Alaska implements them by
 * forwarding to its setup manager and the bound service.
 */
package com.torrotia;

import android.content.Context;

import com.torrotia.core.IBbidEditScreenResultListener;
import com.torrotia.core.ServiceLayer;

/**
 * An interface for {@link com.torrotia.Alaska}.
 *
 */
public interface IAlaska {

    /**
     * Marks the setup as complete.
     */
    void confirmSetupComplete();

    void setStartupTabContacts(boolean b);

    ServiceLayer.BbidUiState getBbidUiState();

    ServiceLayer.BbidCredentials getBbidCredentials();

    /**
     * Alaska returns true when either of its two brokers reports FAILED.
     */
    boolean isFailed();

    SetupManager getSetupManager();

    boolean shouldOpenSetupActivity();

    /**
     * Alaska returns false until the service has connected.
     */
    boolean openBbidScreen(Context context, int flags);

    void openEditBbidScreen(IBbidEditScreenResultListener resultListener);

    SetupManager.SetupState getSetupState();
}
