/*
 * Lists recent updates for the user named by the "user_uri" argument. getRecentUpdates wraps the
 * model's update list in a filter for that user, then in a sort by timestamp with the newest
 * first. UpdateAdapter turns each update into a date and a message line. Subclasses override
 * getUpdateAdapter to phrase entries differently while keeping the same list, and resuming the
 * fragment clears the model's hasNewUpdate global.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.RecentUpdate;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.bbmds.util.SortedList;
import com.torrotia.observers.ObservableList;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.util.DateUtil;

public class ProfileUpdatesFragment extends Fragment {

    /**
     * Global reference to BBMDS.
     */
    protected final BbmdsModel mModel;


    public ProfileUpdatesFragment() {
        mModel = Alaska.getBbmdsModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_updates, container, false);
        Ln.lc("onCreateView", ProfileUpdatesFragment.class);

        // Missing arguments or a missing key give an empty string rather than null, so the
        // filter's equals call never runs on a null receiver.
        String userUri = getArguments() != null ? getArguments().getString("user_uri", "") : "";

        UpdateAdapter adapter = getUpdateAdapter(userUri);
        ListView profile_update_list = (ListView) v.findViewById(R.id.profile_updates_list);
        profile_update_list.setAdapter(adapter);
        // The empty view appears whenever the filtered list has no entries.
        profile_update_list.setEmptyView(v.findViewById(R.id.recent_activity_empty_text));

        return v;
    }

    /**
     * Clear the new-update flag
     */
    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", ProfileUpdatesFragment.class);
        // Runs on every resume, so opening the updates marks them as seen.
        mModel.setGlobal("hasNewUpdate", false);
    }


    protected ObservableList<RecentUpdate> getRecentUpdates(final String userUri) {
        ObservableList<RecentUpdate> recentUpdates = new FilteredList<RecentUpdate>(mModel.getRecentUpdateList()) {

            @Override
            protected boolean matches(RecentUpdate item) {
                // Keeps only this user's updates and drops personal message updates whose new text
                // is empty.
                return userUri.equals(item.userUri) &&
                        !(item.type.equalsIgnoreCase("PersonalMessage") && TextUtils.isEmpty(item.newData));
            }
        };

        // Sort descending by date
        ObservableList<RecentUpdate> sortedUpdates = new SortedList<RecentUpdate>(recentUpdates) {
            @Override
            public int compare(RecentUpdate lhs, RecentUpdate rhs) {
                // Reverses the usual comparison to sort in descending order. Example: lhs 200 and
                // rhs 100 returns -1, placing the newer update first; equal timestamps return 0.
                return lhs.timestamp < rhs.timestamp ? 1 : lhs.timestamp > rhs.timestamp ? -1 : 0;
            }
        };

        return sortedUpdates;
    }


    /**
     * Hook for subclasses; this base version names each user through BbmdsUtil.getUserName.
     */
    protected UpdateAdapter getUpdateAdapter(String userUri) {
        return new UpdateAdapter(getActivity(), getRecentUpdates(userUri));
    }

    public class UpdateAdapter extends ObservableListAdapter<RecentUpdate> {

        protected final Context mContext;

        public UpdateAdapter(Context context, ObservableList<RecentUpdate> recentUpdates) {
            super(recentUpdates);
            mContext = context;
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // Inflates a row and tags it with a ViewHolder only for new rows; recycled rows keep
            // their holder, which updateView reads back through getTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.update_view_item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.updateMessage = (TextView) convertView.findViewById(R.id.update_view_item_text);
                vh.updateDate = (TextView) convertView.findViewById(R.id.update_view_item_date);
                convertView.setTag(vh);
            }
            return convertView;
        }

        @Override
        protected void updateView(int position, View finalView, RecentUpdate item) {

            final ViewHolder vh = (ViewHolder) finalView.getTag();
            // Looks up the update's author to get the name inserted into each message.
            final User user = mModel.getUser(item.userUri);

            vh.updateDate.setText(DateUtil.observableVerboseTimestamp(mContext, item.timestamp));

            String message = null;
            // Matching ignores case, and types not listed leave the message null, so the row text
            // becomes empty.
            if (item.type.equalsIgnoreCase("PersonalMessage")) {
                message = mContext.getString(R.string.updates_changed_mood, BbmdsUtil.getUserName(user), item.newData);
            } else if (item.type.equalsIgnoreCase("Avatar")) {
                message = mContext.getString(R.string.updates_changed_avatar, BbmdsUtil.getUserName(user));
            } else if (item.type.equalsIgnoreCase("NewContact")) {
                message = mContext.getString(R.string.updates_added, BbmdsUtil.getUserName(user));
            } else if (item.type.equalsIgnoreCase("DisplayName")) {
                message = mContext.getString(R.string.updates_change_display_name, BbmdsUtil.getUserName(user), item.newData);
            } else if (item.type.equalsIgnoreCase("NowPlayingMessage")) {
                message = mContext.getString(R.string.updates_changed_now_playing_message, BbmdsUtil.getUserName(user), item.newData);
            }

            // The message is parsed with Html.fromHtml, so markup in the string resources is shown
            // as styled text.
            vh.updateMessage.setText(message != null ? Html.fromHtml(message) : "");
        }

        protected class ViewHolder {
            TextView updateDate;
            TextView updateMessage;
        }
    }

}
