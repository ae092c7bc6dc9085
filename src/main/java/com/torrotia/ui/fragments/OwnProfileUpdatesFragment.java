/*
 * Shows the signed-in user's own recent updates, using the base fragment's filtering and
 * newest-first sort but phrasing each entry in the second person with the "you" string.
 */
package com.torrotia.ui.fragments;

import android.content.Context;
import android.text.Html;
import android.view.View;

import com.torrotia.R;
import com.torrotia.bbmds.RecentUpdate;
import com.torrotia.observers.ObservableList;
import com.torrotia.util.DateUtil;

public class OwnProfileUpdatesFragment extends ProfileUpdatesFragment {

    @Override
    protected UpdateAdapter getUpdateAdapter(String userUri) {
        return new OwnUpdateAdapter(getActivity(), getRecentUpdates(userUri));
    }

    public class OwnUpdateAdapter extends UpdateAdapter {

        public OwnUpdateAdapter(Context context, ObservableList<RecentUpdate> recentUpdates) {
            super(context, recentUpdates);
        }

        /**
         * Sets the timestamp, then picks a message by matching the type without regard to case;
         * any other type leaves the message null and the text empty. Unlike the base adapter, it
         * looks up no user, because every branch passes the "you" string as the subject.
         */
        @Override
        protected void updateView(int position, View finalView, RecentUpdate item) {
            final ViewHolder vh = (ViewHolder) finalView.getTag();

            vh.updateDate.setText(DateUtil.observableVerboseTimestamp(mContext, item.timestamp));

            String you = mContext.getString(R.string.you);
            String message = null;
            if (item.type.equalsIgnoreCase("PersonalMessage")) {
                message = mContext.getString(R.string.updates_you_changed_mood, you, item.newData);
            } else if (item.type.equalsIgnoreCase("Avatar")) {
                message = mContext.getString(R.string.updates_you_changed_avatar, you);
            } else if (item.type.equalsIgnoreCase("NewContact")) {
                message = mContext.getString(R.string.updates_you_added_contact, you);
            } else if (item.type.equalsIgnoreCase("DisplayName")) {
                message = mContext.getString(R.string.updates_you_change_display_name, you, item.newData);
            } else if (item.type.equalsIgnoreCase("NowPlayingMessage")) {
                message = mContext.getString(R.string.updates_you_changed_now_playing_message, you, item.newData);
            }

            vh.updateMessage.setText(message != null ? Html.fromHtml(message) : "");
        }
    }
}
