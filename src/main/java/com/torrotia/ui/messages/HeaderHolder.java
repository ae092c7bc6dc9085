/*
 * Fills the conversation header slot with an empty spacer 16 dp wide and 8 dp high. setMessage
 * does nothing because the spacer shows no message content.
 */
package com.torrotia.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * View holder for the conversation header
 */
public class HeaderHolder implements MessageViewHolder {

    /** {@inheritDoc} */
    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup parent) {
        return new BlankView(inflater.getContext(), 16, 8);
    }

    /** {@inheritDoc} */
    @Override
    public void setMessage(final DecoratedMessage message, final boolean isConference) {
    }
}
