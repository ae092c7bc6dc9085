package com.torrotia.Accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Helper class for interacting with Android's AccountManager
 */
public class BBMAccountManager {

    private final AccountManager mAccountManager;

    public BBMAccountManager(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    /*
     *  This method returns the account if associated to the given local userName.
     *  Returns null if no account is found.
    */
    public Account getAccount(String userName) {
        // Only accounts of this app's type are searched, and names must match exactly, case
        // included. A null userName never matches, so it returns null.
        Account[] accounts = mAccountManager.getAccountsByType("com.torrotia.account");
        for (Account account : accounts) {
            if (account.name.equals(userName)) {
                return account;
            }
        }
        return null;
    }

    /*
     *  Create a new account manager account if none exists yet and run the onAccountCreation
     *  method on the delegate.
     */
    public void createAccount(BBMAccountManagerDelegate delegate, String userName) {
        Account account = new Account(userName, "com.torrotia.account");

        Account[] accounts = mAccountManager.getAccountsByType("com.torrotia.account");
        // Creation is skipped whenever any account of this type exists, even under another name.
        // The delegate runs only if the system actually added the account. No password or user
        // data is stored.
        if( accounts.length == 0 && mAccountManager.addAccountExplicitly(account, null, null)) {
            delegate.onAccountCreation(account);
        }
    }

}
