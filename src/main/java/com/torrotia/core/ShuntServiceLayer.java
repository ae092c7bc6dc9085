/*
 * Implements the service layer with two ShuntBrokers to the same host, one on the BBMDS port and
 * one on the groups port, and start and stop simply forward to both. The BBID features do nothing:
 * credentials stay a blank instance with isKnown false, no screen is opened, the UI state is
 * always a new default one, and clearing errors has no effect.
 */
package com.torrotia.core;

import android.content.Context;

import com.torrotia.Ln;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Mutable;

/**
 * A ShuntServiceLayer implements the ServiceLayer features (with degraded capabilities) by using shunts.
 */
public class ShuntServiceLayer implements ServiceLayer {

    private final ShuntBroker mBbmdsBroker;
    private final ShuntBroker mGroupsBroker;
    /**
     * Never updated in this class, so observers only ever see the blank credentials.
     */
    private final ObservableValue<BbidCredentials> mCredentials = new Mutable<BbidCredentials>(new BbidCredentials());

    public ShuntServiceLayer(String host, int shuntPort, int groupsPort) {
        mBbmdsBroker = new ShuntBroker(host, shuntPort);
        mGroupsBroker = new ShuntBroker(host, groupsPort);
    }

    @Override
    public void start() {
        Ln.d("ShuntServiceLayer start");
        this.mBbmdsBroker.start();
        this.mGroupsBroker.start();
    }

    @Override
    public void stop() {
        Ln.d("ShuntServiceLayer stop");
        this.mBbmdsBroker.stop();
        this.mGroupsBroker.stop();
    }

    @Override
    public Broker getGroupsBroker() {
        return mGroupsBroker;
    }

    @Override
    public Broker getBbmdsBroker() {
        return mBbmdsBroker;
    }

    @Override
    public ObservableValue<BbidCredentials> getBbidCredentials() {
        return mCredentials;
    }

    @Override
    public boolean openBbidScreen(Context context, int intentFlags) {
        // Returns false to signal that no BBID screen was opened.
        return false;
    }
    
    @Override
    public void openEditBbidScreen(IBbidEditScreenResultListener resultListener) {
    }
    

    @Override
    public BbidUiState getBbidUiState() {
        // A new instance on each call: mode CLOSED, errorCode -1 and wasLoginRequested false.
        return new BbidUiState();
    }

    @Override
    public void clearBbidErrors() {
    }

}
