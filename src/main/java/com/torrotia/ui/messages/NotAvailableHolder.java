/*
 * Supplies a BlankView and ignores every setMessage call, so the row shows no content; the adapter
 * uses this holder for messages whose existence is MAYBE.
 */
package com.torrotia.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A holder for not available messages
 */
public class NotAvailableHolder implements MessageViewHolder {
    public NotAvailableHolder() {
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        return new BlankView(inflater.getContext());
    }

    @Override
    public void setMessage(DecoratedMessage decoratedMessage, boolean isConference) {

    }
}
