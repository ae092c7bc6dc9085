package com.torrotia.core;

import android.content.Context;

import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Mutable;

/**
 * Implementation of the {@link ServiceLayer} interface which does all of the
 * basic operations but does not do any networking or connect to any service.
 */
public class DisconnectedService implements ServiceLayer {

    /**
     * One DelegatingBroker with no target serves both getters. Sends are queued and its status
     * stays DISCONNECTED.
     */
    private DelegatingBroker mEmptyBroker = new DelegatingBroker();
    private final ObservableValue<BbidCredentials> mCredentials = new Mutable<ServiceLayer.BbidCredentials>(new BbidCredentials());

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public Broker getGroupsBroker() {
        return mEmptyBroker;
    }

    @Override
    public Broker getBbmdsBroker() {
        return mEmptyBroker;
    }

    @Override
    public ObservableValue<BbidCredentials> getBbidCredentials() {
        return mCredentials;
    }

    @Override
    public BbidUiState getBbidUiState() {
        // Each call returns a new instance, not shared state.
        return new BbidUiState();
    }

    @Override
    public boolean openBbidScreen(Context context, int intentFlags) {
        // No screen can be opened without a service, so this reports false.
        return false;
    }

    @Override
    public void openEditBbidScreen(IBbidEditScreenResultListener resultListener) {
    }

    @Override
    public void clearBbidErrors() {
    }
}
