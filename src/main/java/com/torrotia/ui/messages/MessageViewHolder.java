package com.torrotia.ui.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row builder for the message list. setMessage in these holders uses views found in createView, so
 * createView must come first.
 */
public interface MessageViewHolder {

    /**
     * Create a view to hold the inflated data.
     * @param inflater An inflater to inflate views
     * @param parent The parent node (may be null)
     * @return The view to use for the list item
     */
    public View createView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Set the content of this item. Must be called before the view is displayed
     *
     * @param message The decorated message to show
     * @param isConference Is the message sent over a conference or a single chat
     */
    public void setMessage(DecoratedMessage message, boolean isConference);
}
