package com.torrotia.Accounts;

import android.accounts.Account;

/**
 * Delegate used to run account creation callback
 */
public interface BBMAccountManagerDelegate {

    /**
     * Called only after the account was newly added to the system, never for an existing one.
     */
    void onAccountCreation(Account account);

}
