/*
 * Shows a group's recent updates in a list, newest first, and hands each tapped row to a handler
 * chosen by the update's type. The model's update list for the group URI is wrapped in a
 * descending-timestamp SortedList. That list is bound by UpdateAdapter, which is wrapped in an
 * IncrementalListAdapter. The wrapper is started in onResume and stopped in onPause. So
 * onCreateView, which builds the adapter, has to run before either of them. Each row gets a
 * message built from a string resource, a relative timestamp and the contact's avatar, which loads
 * asynchronously.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.util.SortedList;
import com.torrotia.groups.GroupUpdates;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableList;
import com.torrotia.ui.IncrementalListAdapter;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.messages.GroupCalendarUpdate;
import com.torrotia.ui.messages.GroupListCommentUpdate;
import com.torrotia.ui.messages.GroupListUpdate;
import com.torrotia.ui.messages.GroupNewUserJoinUpdate;
import com.torrotia.ui.messages.GroupPictureUpdate;
import com.torrotia.util.DateUtil;
import com.torrotia.util.ImageCache;
import com.torrotia.util.ImageFetcher;

public class GroupUpdatesFragment extends Fragment {

    /**
     * Stateless handler instances shared by every instance of this fragment. The click listener
     * asks each one in turn whether it owns an update type, and the first match handles the tap.
     */
    private static final GroupNewUserJoinUpdate UPDATE_NEW_USER_JOIN = new GroupNewUserJoinUpdate();
    private static final GroupPictureUpdate UPDATE_GROUP_PICTURE = new GroupPictureUpdate();
    private static final GroupListUpdate UPDATE_GROUP_LIST = new GroupListUpdate();
    private static final GroupListCommentUpdate UPDATE_GROUP_LIST_COMMENT = new GroupListCommentUpdate();
    private static final GroupCalendarUpdate UPDATE_GROUP_CALENDAR = new GroupCalendarUpdate();
    /**
     * Filled from the fragment arguments in onCreateView, and used later by click handling and by
     * the list lookups in updateView.
     */
    private String mGroupUri = null;
    private ListView mGroupProfileUpdatesList;
    private IncrementalListAdapter mUpdateAdapter;

    private final GroupsModel mGroupsModel = Alaska.getGroupsModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_updates, container, false);

        Ln.lc("onCreateView", GroupUpdatesFragment.class);

        // Precondition: the arguments must carry a non-empty "groupUri". With no arguments the
        // value becomes "", so that case also reaches the exception below rather than a later null
        // failure.
        mGroupUri = getArguments() != null ? getArguments().getString("groupUri") : "";
        if ((mGroupUri == null) || (mGroupUri.isEmpty())) {
            throw new IllegalStateException ("GroupUpdatesFragment invoked without group uri");
        }
        mGroupProfileUpdatesList = (ListView) rootView.findViewById(R.id.group_profile_updates_list);
        // The sorted observable list feeds UpdateAdapter, and IncrementalListAdapter wraps that.
        // Click positions are therefore resolved through the wrapper, not through UpdateAdapter
        // directly.
        mUpdateAdapter = new IncrementalListAdapter(getActivity(), new UpdateAdapter(getActivity(), getRecentUpdates(mGroupUri)));
        mGroupProfileUpdatesList.setAdapter(mUpdateAdapter);
        // The ListView swaps to this view whenever the adapter reports no rows, such as a group
        // with no updates yet.
        mGroupProfileUpdatesList.setEmptyView(rootView.findViewById(R.id.no_updates_text_view));

        mGroupProfileUpdatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cast assumes every item the wrapper returns is a GroupUpdates, which holds
                // while it only wraps UpdateAdapter.
                GroupUpdates groupUpdates = (GroupUpdates) mUpdateAdapter.getItem(position);
                String updateType = groupUpdates.updateType;
                // Order matters only if two handlers accept the same type string. A type that no
                // handler accepts gets no response to the tap.
                if (UPDATE_NEW_USER_JOIN.isType(updateType)) {
                    Ln.gesture("new user onClick", GroupUpdatesFragment.class);
                    UPDATE_NEW_USER_JOIN.onClick(getActivity(), mGroupUri, groupUpdates);
                } else if (UPDATE_GROUP_PICTURE.isType(updateType)) {
                    Ln.gesture("group picture onClick", GroupUpdatesFragment.class);
                    UPDATE_GROUP_PICTURE.onClick(getActivity(), mGroupUri, groupUpdates);
                } else if (UPDATE_GROUP_LIST.isType(updateType)) {
                    Ln.gesture("group list onClick", GroupUpdatesFragment.class);
                    UPDATE_GROUP_LIST.onClick(getActivity(), mGroupUri, groupUpdates);
                } else if (UPDATE_GROUP_LIST_COMMENT.isType(updateType)) {
                    Ln.gesture("group list comment onClick", GroupUpdatesFragment.class);
                    UPDATE_GROUP_LIST_COMMENT.onClick(getActivity(), mGroupUri, groupUpdates);
                } else if (UPDATE_GROUP_CALENDAR.isType(updateType)) {
                    Ln.gesture("group calendar onClick", GroupUpdatesFragment.class);
                    UPDATE_GROUP_CALENDAR.onClick(getActivity(), mGroupUri, groupUpdates);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupUpdatesFragment.class);
        // The adapter built in onCreateView is started here and stopped in onPause. Starting and
        // stopping follow the fragment's visible lifetime rather than its view lifetime.
        mUpdateAdapter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        Ln.lc("onPause", GroupUpdatesFragment.class);
        mUpdateAdapter.stop();
    }

    /**
     * Returns the model's list for the group, re-ordered by a SortedList whose comparator puts
     * larger timestamps first. With timestamps 100 and 200, compare(100, 200) returns 1, so the
     * 200 update is listed above the 100 one. Equal timestamps return 0 and have no defined order
     * between them. Using relational comparisons instead of subtraction keeps the result's sign
     * correct even for far-apart values.
     */
    protected ObservableList<GroupUpdates> getRecentUpdates(String groupUri) {
        ObservableList<GroupUpdates> recentUpdates = mGroupsModel.getGroupUpdatesList(groupUri);
        ObservableList<GroupUpdates> sortedUpdates = new SortedList<GroupUpdates>(recentUpdates) {

            @Override
            public int compare(GroupUpdates lhs, GroupUpdates rhs) {
                if (lhs.timestamp < rhs.timestamp) {
                    return 1;
                } else if (lhs.timestamp > rhs.timestamp) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
        return sortedUpdates;
    }

    /**
     * A non-static inner class, so it can call the enclosing fragment's getActivity,
     * getFragmentManager, getResources and attachment checks.
     */
    public class UpdateAdapter extends ObservableListAdapter<GroupUpdates> {

        protected final Context mContext;
        /**
         * Decodes avatars to the messaging avatar size, and is shared by every row this adapter
         * binds.
         */
        ImageFetcher imageResizer;

        /**
         * Holds a row's child views after the first lookup, so recycled rows skip findViewById.
         */
        protected class ViewHolder {
            ObservingImageView updatePhoto;
            TextView updateMessage;
            TextView updateDate;
        }

        public UpdateAdapter(Context context, ObservableList<GroupUpdates> list) {
            super(list);
            mContext = context;
            // getDimension returns pixels as a float, and the int cast drops any fraction, for
            // example 48.75 becomes 48.
            imageResizer = new ImageFetcher(mContext, (int) mContext.getResources().getDimension(R.dimen.messaging_avatar_picture_size));

            // The ImageFetcher takes care of loading images into our ImageView children asynchronously
            ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams();
            // getFragmentManager is the enclosing fragment's. This constructor runs inside
            // onCreateView, when the fragment is attached to its activity.
            imageResizer.addImageCache(getFragmentManager(), imageCacheParams);
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // Only inflates and tags a new row when none is offered for recycling. All data
            // binding happens in updateView, which reads the tag set here.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_c_group_profile_list_item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.updatePhoto = (ObservingImageView) convertView.findViewById(R.id.c_group_profile_updates_list_item_photo);
                vh.updateMessage = (TextView) convertView.findViewById(R.id.c_group_profile_updates_list_item_message);
                vh.updateDate = (TextView) convertView.findViewById(R.id.c_group_profile_updates_list_item_date);
                convertView.setTag(vh);
            }
            return convertView;
        }

        @Override
        protected void updateView(int position, View finalView, GroupUpdates item) {
            ViewHolder viewHolder = (ViewHolder) finalView.getTag();
            // Binding is skipped when the fragment is not added, is hidden or is detached, because
            // the calls below need an attached activity and resources. A skipped row keeps
            // whatever it showed before.
            if (isAdded() && !isHidden() && !isDetached()) {
                viewHolder.updateDate.setText(String.valueOf(DateUtil.observableVerboseTimestamp(getActivity(), item.timestamp)));

                // An update type not matched below keeps this empty text, so the row shows only
                // its date and avatar.
                String updateText = "";
                String updateType = item.updateType;
                // This first type is matched case-sensitively, while every later branch uses
                // equalsIgnoreCase.
                if (updateType.equals("SomebodyNewJoinsTheGroup")) {
                    updateText = mContext.getString(R.string.group_updates_somebody_new_joins_the_group, item.contactName);
                } else if (updateType.equalsIgnoreCase("PicturePost")) {
                    updateText = mContext.getString(R.string.group_updates_picture_post, item.contactName);
                } else if (updateType.equalsIgnoreCase("PictureCommentPost")) {
                    updateText = mContext.getString(R.string.group_updates_picture_comment_post, item.contactName);
                } else if (updateType.equalsIgnoreCase("ListItemNew")) {
                    mGroupsModel.getGroupListList(mGroupUri);
                    // Arguments are substituted into the format string in this order: contact
                    // name, item name, then name.
                    updateText = mContext.getString(R.string.group_updates_list_item_new, item.contactName, item.itemName, item.name);
                } else if (updateType.equalsIgnoreCase("ListItemChange")) {
                    mGroupsModel.getGroupListList(mGroupUri);
                    updateText = mContext.getString(R.string.group_updates_list_item_change, item.contactName, item.itemName, item.name);
                } else if (updateType.equalsIgnoreCase("ListItemDeleted")) {
                    mGroupsModel.getGroupListList(mGroupUri);
                    updateText = mContext.getString(R.string.group_updates_list_item_deleted, item.contactName, item.itemName, item.name);
                } else if (updateType.equalsIgnoreCase("ListItemCompleted")) {
                    mGroupsModel.getGroupListList(mGroupUri);
                    updateText = mContext.getString(R.string.group_updates_list_item_completed, item.contactName, item.itemName, item.name);
                } else if (updateType.equalsIgnoreCase("ListCommentPost")) {
                    mGroupsModel.getGroupListList(mGroupUri);
                    updateText = mContext.getString(R.string.group_updates_list_comment_post, item.contactName, item.name);
                } else if (updateType.equalsIgnoreCase("PictureCaptionChange")) {
                    updateText = mContext.getString(R.string.group_updates_picture_caption_change, item.contactName);
                } else if (updateType.equalsIgnoreCase("CalendarEventNew")) {
                    updateText = mContext.getString(R.string.group_updates_calendar_event_new, item.contactName, item.name);
                } else if (updateType.equalsIgnoreCase("CalendarEventChange")) {
                    updateText = mContext.getString(R.string.group_updates_calendar_event_change, item.contactName, item.name);
                }

                // Resource strings are parsed as HTML, so markup in the format strings shows up as
                // styled text, and characters in the substituted names are read as markup too.
                viewHolder.updateMessage.setText(Html.fromHtml(updateText));
                // Uses the avatar of the contact who posted the update. A null or empty path shows
                // the bundled placeholder drawable. Any other path is decoded off the main thread
                // into the ObservingImageView.
                String avatarPath = mGroupsModel.getGroupContact(item.contactUri).avatar;
                if (TextUtils.isEmpty(avatarPath)) {
                    viewHolder.updatePhoto.setImageDrawable(getResources().getDrawable(R.drawable.selfiebitshack));
                } else {
                    imageResizer.loadImage(avatarPath, viewHolder.updatePhoto);
                }
            }
        }
    }
}
