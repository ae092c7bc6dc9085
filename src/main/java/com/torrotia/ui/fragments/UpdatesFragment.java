/*
 * Builds one newest-first feed that mixes contact updates and group updates, and lets the user
 * open them or act on them. A computed observable list collects both kinds from the two models and
 * wraps each entry in Update. An adapter turns that list into rows, and the list stays empty until
 * every source has loaded. Tapping a contact row starts a chat at once. Tapping a group row, or
 * long-pressing any row, stores the chosen Update in a field and activates a monitor, whose
 * runUntilTrue returns false while a model lookup still answers MAYBE. Long presses fill the main
 * activity's secondary slide menu, and onResume and onPause start and stop the adapters and clear
 * the new-update flags.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.PinToUser;
import com.torrotia.bbmds.RecentUpdate;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupUpdates;
import com.torrotia.groups.GroupsModel;
import com.torrotia.invite.InviteUtil;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.IncrementalListAdapter;
import com.torrotia.ui.ObservableValueAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.activities.GroupEventDetailsActivity;
import com.torrotia.ui.activities.GroupListItemsActivity;
import com.torrotia.ui.activities.GroupListsCommentActivity;
import com.torrotia.ui.activities.GroupLobbyActivity;
import com.torrotia.ui.activities.GroupPictureCommentsActivity;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.ProfileActivity;
import com.torrotia.ui.fragments.SlideMenuFragment.SlideMenuItem;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several paths cast getActivity() to MainActivity, so this fragment must be hosted by that
 * activity.
 */
public class UpdatesFragment extends Fragment { 

    /**
     * Taken from the inflater in onCreateView and null before that. The open-update monitor checks
     * it before showing toasts or starting activities, and getUpdateText and the row binding use
     * it to format strings.
     */
    private Context mContext;
    /**
     * Binds rows from mUpdateList. The click listeners look items up here by the position the
     * ListView reports.
     */
    private UpdatesAdapter mUpdatesAdapter;
    /**
     * Wraps mUpdatesAdapter and is the adapter the ListView actually uses. Both adapters are
     * created only in onCreateView, which is why onResume and onPause check them for null.
     */
    private IncrementalListAdapter mIncrementalAdapter;

    // model
    private final AppModel mModel = Alaska.getModel();

    // used to remember the update that has been clicked
    private Update mUpdateToOpen = null;

    /**
     * Opens the screen that matches the group update in mUpdateToOpen. The explicit return false
     * statements report the work as not done while a model lookup is still MAYBE, and
     * mUpdateToOpen stays set. Every other path returns isDone.
     */
    private final SingleshotMonitor mOpenGroupUpdateSingleshotMonitor = new SingleshotMonitor() {

        @Override
        protected boolean runUntilTrue() {
            // Never reassigned, so every path that reaches the end reports done. Only the early
            // returns report unfinished.
            boolean isDone = true;
            // Activated with nothing stored: this only logs and reports done.
            if (mUpdateToOpen == null) {
                Ln.w("mOpenGroupUpdateSingleshotMonitor activated with no mUpdateToOpen");
            } else {
                // If the fragment is detached or has no context, nothing opens and the method
                // still returns true, with mUpdateToOpen left as it was.
                if (mContext != null && isAdded()) {
                    GroupUpdates groupUpdate = (GroupUpdates) mUpdateToOpen.data;
                    // Types are matched case-insensitively, so "calendareventnew" also takes this
                    // branch. A type that matches none of the branches opens nothing and is simply
                    // cleared below.
                    if (groupUpdate.updateType.equalsIgnoreCase(
                            "CalendarEventChange")
                            || groupUpdate.updateType
                                    .equalsIgnoreCase("CalendarEventNew")) {
                        // load the Calendar Updates
                        Existence hasGroupCalendarAppointment = mModel.getGroups()
                                .hasGroupCalendarAppointment(
                                        groupUpdate.calendarAppointmentUri, mUpdateToOpen.groupUri);
                        // MAYBE waits for the model to decide. NO shows a deleted-event toast. YES
                        // opens the event details with the group and event URIs.
                        switch (hasGroupCalendarAppointment) {
                            case MAYBE:
                                return false;
                            case NO:
                                // the event no longer exists
                                Util.showDefaultToast(mContext,
                                        getString(R.string.group_event_deleted));
                                break;
                            case YES:
                                Ln.gesture("Calendar event clicked", UpdatesFragment.class);
                                // open the corresponding calendar activity
                                Intent AppointmentIntent = new Intent(mContext,
                                        GroupEventDetailsActivity.class);
                                AppointmentIntent.putExtra("groupUri",
                                        mUpdateToOpen.groupUri);
                                AppointmentIntent.putExtra(
                                        "eventUri",
                                        groupUpdate.calendarAppointmentUri);
                                startActivity(AppointmentIntent);
                                break;
                        }
                    } else if (groupUpdate.updateType
                            .equalsIgnoreCase("ListCommentPost")
                            || groupUpdate.updateType
                                    .equalsIgnoreCase("ListItemChange")
                            || groupUpdate.updateType
                                    .equalsIgnoreCase("ListItemCompleted")
                            || groupUpdate.updateType
                                    .equalsIgnoreCase("ListItemDeleted")
                            || groupUpdate.updateType
                                    .equalsIgnoreCase("ListItemNew")) {
                        // load the List Updates
                        Existence hasGroupList = mModel.getGroups().hasGroupList(
                                groupUpdate.groupListUri, mUpdateToOpen.groupUri);
                        // MAYBE only waits when groupListUri is non-null. With a null list URI,
                        // the code falls through and opens a list screen straight away with that
                        // null value.
                        switch (hasGroupList) {
                            case MAYBE:
                                if (groupUpdate.groupListUri != null) {
                                    return false;
                                }
                                // Check to see if this needs to be opened in
                                // comment activity instead of list items
                                if (groupUpdate.updateType
                                        .equalsIgnoreCase("ListCommentPost")) {
                                    // open the comment list activity
                                    Intent listIntent = new Intent(mContext,
                                            GroupListsCommentActivity.class);
                                    listIntent.putExtra("groupUri",
                                            mUpdateToOpen.groupUri);
                                    listIntent.putExtra(
                                            "listUri",
                                            groupUpdate.groupListUri);
                                    startActivity(listIntent);
                                } else {
                                    // open the lists activity
                                    Intent listIntent = new Intent(mContext,
                                            GroupListItemsActivity.class);
                                    listIntent.putExtra("groupUri",
                                            mUpdateToOpen.groupUri);
                                    listIntent.putExtra(
                                            "listUri",
                                            groupUpdate.groupListUri);
                                    startActivity(listIntent);
                                }
                                break;
                            case NO:
                                // the list no longer exists
                                Util.showDefaultToast(mContext, getString(R.string.list_deleted));
                                break;
                            // Same routing as the MAYBE fall-through above, after the list is
                            // known to exist.
                            case YES:
                                Ln.gesture("List item clicked", UpdatesFragment.class);
                                // Check to see if this needs to be opened in
                                // comment activity instead of list items
                                if (groupUpdate.updateType
                                        .equalsIgnoreCase("ListCommentPost")) {
                                    // open the comment list activity
                                    Intent listIntent = new Intent(mContext,
                                            GroupListsCommentActivity.class);
                                    listIntent.putExtra("groupUri",
                                            mUpdateToOpen.groupUri);
                                    listIntent.putExtra(
                                            "listUri",
                                            groupUpdate.groupListUri);
                                    startActivity(listIntent);
                                } else {
                                    // open the lists activity
                                    Intent listIntent = new Intent(mContext,
                                            GroupListItemsActivity.class);
                                    listIntent.putExtra("groupUri",
                                            mUpdateToOpen.groupUri);
                                    listIntent.putExtra(
                                            "listUri",
                                            groupUpdate.groupListUri);
                                    startActivity(listIntent);
                                }
                                break;
                        }
                    } else if (groupUpdate.updateType
                            .equalsIgnoreCase("PictureCaptionChange")
                            || groupUpdate.updateType
                                    .equalsIgnoreCase("PictureCommentPost")
                            || groupUpdate.updateType
                                    .equalsIgnoreCase("PicturePost")) {
                        // load the Picture
                        Existence hasGroupPicture = mModel.getGroups().hasGroupPicture(
                                groupUpdate.pictureUri, mUpdateToOpen.groupUri);
                        // Same three-way pattern for pictures, keyed on pictureUri and the stored
                        // group URI.
                        switch (hasGroupPicture) {
                            case MAYBE:
                                return false;
                            case NO:
                                // the picture no longer exists
                                Util.showDefaultToast(mContext,
                                        getString(R.string.group_picture_deleted));
                                break;
                            case YES:
                                Ln.gesture("picture item clicked", UpdatesFragment.class);
                                Intent groupPictureIntent = new Intent(mContext,
                                        GroupPictureCommentsActivity.class);
                                groupPictureIntent.putExtra("groupUri",
                                        mUpdateToOpen.groupUri);
                                groupPictureIntent.putExtra("pictureUri",
                                        groupUpdate.pictureUri);
                                startActivity(groupPictureIntent);
                                // Called right after startActivity so that this transition uses
                                // the fade and slide-out animations instead of the default ones.
                                getActivity().overridePendingTransition(R.anim.fade, R.anim.slide_out_to_bottom);
                                break;
                        }
                    } else if (groupUpdate.updateType
                            .equalsIgnoreCase("SomebodyNewJoinsTheGroup")) {
                        Ln.gesture("new group member clicked",UpdatesFragment.class);
                        // open a chat with the new member, or invite them if not a contact
                        Existence hasUserContact = Existence.MAYBE;
                        GroupContact groupContact = mModel.getGroups().getGroupContact(
                                groupUpdate.contactUri);
                        switch (groupContact.exists) {
                            case MAYBE:
                                return false;
                            // Only logs. With no group contact there is no PIN, so neither a chat
                            // nor an invite is started.
                            case NO:
                                Ln.w("Cannot find GroupContact with URI %s",groupUpdate.contactUri);
                                hasUserContact = Existence.NO;
                                break;
                            case YES:
                                PinToUser puu = mModel.getBbmds()
                                        .getPinToUser(groupContact.pin);
                                // The PIN lookup can itself still be pending, and that pending
                                // state is reported the same way.
                                switch (puu.exists) {
                                    case MAYBE:
                                        return false;
                                    case NO:
                                        hasUserContact = Existence.NO;
                                        break;
                                    case YES:
                                        hasUserContact = mModel.getBbmds().hasContact(puu.userUri);
                                        break;
                                }

                                // A user who is not a contact gets the PIN invite flow. A known
                                // contact gets a chat opened with the user URI from the PIN
                                // lookup.
                                switch (hasUserContact) {
                                    case MAYBE:
                                        return false;
                                    case NO:
                                        InviteUtil.startContactPinInvite(getActivity(), groupContact.pin);
                                        break;
                                    case YES:
                                        MainActivity.startChatWith(mContext, puu.userUri);
                                        break;
                                }
                                break;
                        }
                    }
                    // once opened - update the item is no longer needed as we never
                    // try to reopen
                    mUpdateToOpen = null;
                }
            }
            // Reaching this point means the update was handled, or there was nothing to handle.
            return isDone;
        }
    };

    // used to remember the item that has been long pressed
    private Update mLongPressedItem = null;

    /**
     * Fills the secondary slide menu for mLongPressedItem and shows it. It returns false while a
     * user or group lookup is MAYBE. Each path that builds a menu, or finds the target missing,
     * clears mLongPressedItem, and onItemLongClick only accepts a new long press while that field
     * is null.
     */
    private final SingleshotMonitor mOpenContextMenuSingleshotMonitor = new SingleshotMonitor() {

        @Override
        protected boolean runUntilTrue() {
            // Starts false, but every branch below either sets it or returns directly.
            boolean isDone = false;
            if (mLongPressedItem == null) {
                isDone = true;
            } else if (!isAdded()) {
                isDone = true;
            } else {
                // Slide menu fragment
                MainActivity mainActivity = (MainActivity) getActivity();
                SlideMenuFragment menu = mainActivity.getSecondarySlideMenuFragment();
                switch (mLongPressedItem.type) {
                    case CONTACT:
                        RecentUpdate recentUpdate = (RecentUpdate) mLongPressedItem.data;
                        // A contact update whose own existence is anything other than YES,
                        // including MAYBE, is dropped without waiting and without a menu.
                        if (recentUpdate.exists == Existence.YES) {
                            // Bbmds
                            User recentUpdateUser = mModel.getBbmds().getUser(recentUpdate.userUri);

                            switch (recentUpdateUser.exists) {
                                case MAYBE:
                                    // The user record is still loading, so the long press stays
                                    // stored and the method returns false.
                                    return false;
                                case NO:
                                    Ln.w("No user found for Uri %s",recentUpdate.userUri);
                                    mLongPressedItem = null;
                                    return true;
                                case YES:
                                    Ln.gesture("User longPress", UpdatesFragment.class);
                                    createContactContextSlideMenu(menu, recentUpdateUser);
                                    break;
                            }
                        } else {
                            mLongPressedItem = null;
                            return true;
                        }
                        break;
                    case GROUP:
                        // Looks the group up by the URI stored in the Update, not by anything in
                        // the update data.
                        Group group = mModel.getGroups().getGroup(mLongPressedItem.groupUri);
                        switch (group.exists) {
                            case MAYBE:
                                return false;
                            case NO:
                                Ln.w("No group found for Uri %s", mLongPressedItem.groupUri);
                                mLongPressedItem = null;
                                return true;
                            case YES:
                                Ln.gesture("Group longPress", UpdatesFragment.class);
                                createGroupContextSlideMenu(menu, (GroupUpdates) mLongPressedItem.data, group);
                                break;
                        }
                        break;
                }
                // Reached only after a YES branch has filled the menu. The menu is refreshed
                // before it is shown, and the stored item is then released.
                menu.notifyDataSetChanged();
                mainActivity.showSecondaryMenu();
                mLongPressedItem = null;
                isDone = true;
            }
            return isDone;
        }
    };

    /**
     * Inflates the feed layout, captures mContext, creates both adapters and installs the tap and
     * long-press listeners. All of these depend on mUpdateList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View updatesView = inflater.inflate(R.layout.updates_layout, container, false);
        mContext = inflater.getContext();
        Ln.lc("onCreateView", UpdatesFragment.class);
        // lists
        mUpdatesAdapter = new UpdatesAdapter(mUpdateList);
        ListView updatesListView = (ListView) updatesView.findViewById(R.id.updates_list_layout);
        mIncrementalAdapter = new IncrementalListAdapter(inflater.getContext(), mUpdatesAdapter);
        // The list shows the incremental wrapper, while item lookups still go through
        // mUpdatesAdapter.
        updatesListView.setAdapter(mIncrementalAdapter);

        // set listener
        updatesListView.setOnItemClickListener(new OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                Update update = mUpdatesAdapter.getItem(position);
                // Contact rows act at once because the user URI is already in the data. Group rows
                // go through the monitor because the target may not be loaded yet.
                switch (update.type) {
                    case CONTACT:
                        onRecentUpdateItemClick(parent, view, position, id, (RecentUpdate) update.data);
                        break;
                    case GROUP:
                        onGroupUpdatesItemClick(parent, view, position, id, (GroupUpdates) update.data,
                                update.groupUri);
                        break;
                }
            }

            private void onRecentUpdateItemClick(AdapterView<?> parent, final View view, final int position,
                    final long id, RecentUpdate recentUpdateItem) {
                Ln.gesture("Start Chat onRecentUpdateItemClick", UpdatesFragment.class);
                String userURI = recentUpdateItem.userUri;
                // start chat
                Ln.i("Requesting chat with %s", userURI);
                MainActivity.startChatWith(getActivity(), userURI);
            }

            private void onGroupUpdatesItemClick(AdapterView<?> parent, final View view, final int position,
                    final long id, GroupUpdates groupUpdateItem, String groupUri) {
                Ln.gesture("onGroupUpdatesItemClick", UpdatesFragment.class);
                // Builds a fresh Update and stores it before activate, so the monitor finds it. A
                // second tap before the monitor finishes replaces the stored update.
                mUpdateToOpen = new Update(groupUpdateItem, groupUri);
                mOpenGroupUpdateSingleshotMonitor.activate();
            }
        });

        updatesListView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Ln.gesture("listview onItemLongClick", UpdatesFragment.class);
                // Ignores further long presses while one is still waiting for its menu.
                if (mLongPressedItem == null) {
                    mLongPressedItem = mUpdatesAdapter.getItem(position);
                    mOpenContextMenuSingleshotMonitor.activate();
                }
                // Returning true consumes the long press, so Android does not also deliver an item
                // click for the same gesture.
                return true;
            }
        });

        return updatesView;
    }

    /**
     * Marks the feed as seen by clearing the hasNewUpdate global and sending two group clear
     * messages, the second covering events, lists, members and pictures. It then starts both
     * adapters and the fragment timer.
     */
    @Override
    public void onResume() {
        Ln.lc("onResume", UpdatesFragment.class);
        mModel.getBbmds().setGlobal("hasNewUpdate", false);
        mModel.getGroups().send(GroupsModel.Msg.groupClearSplatUpdate());
        mModel.getGroups().send(GroupsModel.Msg.groupClearSplat().events(true).lists(true).members(
                true).pictures(true));
        super.onResume();
        if (mIncrementalAdapter != null) {
            mIncrementalAdapter.start();
        }
        if (mUpdatesAdapter != null) {
            mUpdatesAdapter.start();
        }
        Alaska.getInstance().getEventTracker().startFragmentTimer();
    }

    /**
     * Mirrors onResume: stops both adapters, then stops the fragment timer and records the time
     * under TimeInRecentUpdatesTab.
     */
    @Override
    public void onPause() {
        Ln.lc("onPause", UpdatesFragment.class);
        if (mIncrementalAdapter != null) {
            mIncrementalAdapter.stop();
        }
        if (mUpdatesAdapter != null) {
            mUpdatesAdapter.stop();
        }
        Alaska.getInstance().getEventTracker().stopFragmentTimer(EventTracker.Property.TimeInRecentUpdatesTab);
        super.onPause();
    }

    /**
     * Builds a group menu with a top item showing the group name and update text, one action with
     * id 0 that opens the group lobby, and a bottom item that asks the model to ignore this
     * group's updates. compute skips every group whose ignoreUpdatesForThisGroup is set.
     */
    private void createGroupContextSlideMenu(SlideMenuFragment menu, GroupUpdates groupUpdates, final Group group) {
        final List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();
        CharSequence menuName = group.name;
        // Formatted with mContext, so onCreateView must have run first. getUpdateText returns null
        // for unknown types, which the next line turns into a null message instead of calling
        // toString on it.
        CharSequence menuMessage = getUpdateText(groupUpdates, group);
        SlideMenuItem topItem = new SlideMenuItem(null, menuName.toString(),
                menuMessage != null ? menuMessage.toString() : null, false);

        items.add(new SlideMenuItem(0, R.drawable.new_menu_group, getString(R.string.start_chat),
                null, false));

        menu.setOnItemClickListener(new OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Call for an immediate close of the slide menu
                ((MainActivity) getActivity()).showContent();
                // Dispatches on each item's id rather than on the raw position. Id 0 is the only
                // action this menu adds.
                switch (items.get(position).getId()) {
                    // Open group chat lobby
                    case 0:
                        Ln.gesture("Group Open menu onItemClick", UpdatesFragment.class);
                        Intent groupLobbyIntent = new Intent(getActivity(), GroupLobbyActivity.class);
                        groupLobbyIntent.putExtra("groupUri", group.uri);
                        startActivity(groupLobbyIntent);
                        getActivity().overridePendingTransition(R.anim.fade, R.anim.slide_out_to_bottom);
                        break;

                    default:
                        break;
                }
            }
        });

        // Special bottom item for the group
        SlideMenuItem bottomItem = new SlideMenuItem(R.drawable.menu_remove_update_icon, String.format(
                getString(R.string.remove_from_recent_update_list), group.name), null, false);
        menu.setItems(items, topItem, bottomItem);
        menu.setOnBottomItemClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Call for an immediate close of the slide menu

                ((MainActivity) getActivity()).showContent();
                // Once the menu has been closed
                final Handler handler = new Handler();
                // After a 300 ms delay on a Handler bound to the current thread, sends a
                // one-element list holding {uri, ignoreUpdatesForThisGroup: true} as a "group"
                // list change. If put throws, the error is logged and nothing is sent.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            List<JSONObject> messages = new LinkedList<JSONObject>();

                            JSONObject message = new JSONObject();
                            message.put("uri", group.uri);
                            message.put("ignoreUpdatesForThisGroup", true);
                            messages.add(message);
                            mModel.getGroups().send(GroupsModel.Msg.requestListChange(messages, "group"));
                        } catch (JSONException exp) {
                            Ln.e(exp);
                        }
                    }
                }, 300);
            }
        });
    }

    /**
     * Builds a contact menu with the display name on top, actions 1 (open chat) and 2 (view
     * profile), and a bottom item that sets blockRecentUpdates on the user. compute checks that
     * flag and drops the user's updates.
     */
    private void createContactContextSlideMenu(SlideMenuFragment menu, final User user) {
        final List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();
        CharSequence menuName = user.displayName;
        // Contact menus have no message line under the name.
        SlideMenuItem topItem = new SlideMenuItem(null, menuName.toString(), null, false);
        items.add(new SlideMenuItem(1, R.drawable.menu_bbmchat_icon, getString(R.string.open_chat),
                null, false));
        items.add(new SlideMenuItem(2, R.drawable.menu_view_profile_icon, getString(R.string.view_profile), null, false));

        menu.setOnItemClickListener(new OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Call for an immediate close of the slide menu
                ((MainActivity) getActivity()).showContent();
                // Ids 1 and 2 match the items added above. Any other id does nothing beyond
                // closing the menu.
                switch (items.get(position).getId()) {
                    case 1:
                        Ln.gesture("Contact open chat onItemClick", UpdatesFragment.class);
                        MainActivity.startChatWith(getActivity(), user.uri);
                        break;
                    case 2:
                        Ln.gesture("Contact view profile onItemClick", UpdatesFragment.class);
                        Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                        profileIntent.putExtra("user_uri", user.uri);
                        startActivity(profileIntent);
                        break;
                    default:
                        break;
                }
            }
        });

        // Special bottom item for the contact
        SlideMenuItem bottomItem = new SlideMenuItem(R.drawable.bbm_actionbar_delete_icon, getString(R.string.delete_update_from_list),
                null, false);
        menu.setItems(items, topItem, bottomItem);
        menu.setOnBottomItemClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Call for an immediate close of the slide menu
                ((MainActivity) getActivity()).showContent();
                // Once the menu has been closed
                final Handler handler = new Handler();
                // Same delayed pattern as the group menu, but sent to the Bbmds model as a "user"
                // list change with blockRecentUpdates set to true.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            List<JSONObject> messages = new LinkedList<JSONObject>();
                            JSONObject message = new JSONObject();
                            message.put("uri", user.uri);
                            message.put("blockRecentUpdates", true);
                            messages.add(message);
                            mModel.getBbmds().send(BbmdsModel.Msg.requestListChange(messages, "user"));
                        } catch (JSONException exp) {
                            Ln.e(exp);
                        }
                    }
                }, 300);
            }
        });
    }

    /**
     * Maps an update type, case-insensitively, to a formatted string. Calendar and list-comment
     * types take the contact, update name and group name. The four list-item types add itemName,
     * for example ListItemNew gives group_comment_new(contactName, itemName, name, group name).
     * Picture and new-member types take only the contact and group names. Any other type returns
     * null.
     */
    private String getUpdateText(GroupUpdates update, Group group) {
        String updateText = null;
        if (update.updateType.equalsIgnoreCase("CalendarEventChange")) {
            updateText = mContext.getString(R.string.group_cal_updated, update.contactName, update.name,
                    group.name);
        } else if (update.updateType.equalsIgnoreCase("CalendarEventNew")) {
            updateText = mContext.getString(R.string.group_cal_new, update.contactName, update.name,
                    group.name);
        } else if (update.updateType.equalsIgnoreCase("ListCommentPost")) {
            updateText = mContext.getString(R.string.group_list_comment, update.contactName,
                    update.name, group.name);
        } else if (update.updateType.equalsIgnoreCase("ListItemChange")) {
            updateText = mContext.getString(R.string.group_comment_change, update.contactName,
                    update.itemName, update.name, group.name);
        } else if (update.updateType.equalsIgnoreCase("ListItemCompleted")) {
            updateText = mContext.getString(R.string.group_comment_complete, update.contactName,
                    update.itemName, update.name, group.name);
        } else if (update.updateType.equalsIgnoreCase("ListItemDeleted")) {
            updateText = mContext.getString(R.string.group_comment_deleted, update.contactName,
                    update.itemName, update.name, group.name);
        } else if (update.updateType.equalsIgnoreCase("ListItemNew")) {
            updateText = mContext.getString(R.string.group_comment_new, update.contactName,
                    update.itemName, update.name, group.name);
        } else if (update.updateType.equalsIgnoreCase("PictureCaptionChange")) {
            updateText = mContext.getString(R.string.group_picture_caption, update.contactName,
                    group.name);
        } else if (update.updateType.equalsIgnoreCase("PictureCommentPost")) {
            updateText = mContext.getString(R.string.group_picture_comment, update.contactName,
                    group.name);
        } else if (update.updateType.equalsIgnoreCase("PicturePost")) {
            updateText = mContext.getString(R.string.group_picture_posted, update.contactName,
                    group.name);
        } else if (update.updateType.equalsIgnoreCase("SomebodyNewJoinsTheGroup")) {
            updateText = mContext.getString(R.string.group_new_member, update.contactName,
                    group.name);
        }
        return updateText;
    }

    /**
     * One row of the feed: it holds either a contact update or a group update, together with the
     * fields needed to sort and open it.
     */
    private static class Update {

        public enum UpdateType {
            CONTACT, GROUP
        }

        final UpdateType type;
        /**
         * Copied from the source object so the comparator can sort both kinds on one key.
         */
        final long timestamp;
        /**
         * Callers cast this by type: CONTACT holds a RecentUpdate and GROUP holds a GroupUpdates.
         */
        final JsonConstructable data;
        /**
         * Null for contact updates. For group updates it is the group the update belongs to, which
         * is needed for lookups and intents.
         */
        final String groupUri;

        public Update(RecentUpdate recentUpdate) {
            type = UpdateType.CONTACT;
            timestamp = recentUpdate.timestamp;
            data = recentUpdate;
            this.groupUri = null;
        }

        public Update(GroupUpdates groupUpdate, String groupUri) {
            type = UpdateType.GROUP;
            timestamp = groupUpdate.timestamp;
            data = groupUpdate;
            this.groupUri = groupUri;
        }

    }

    /**
     * Recomputes the whole feed. The result is all-or-nothing: an empty own PIN or URI, or any
     * source still pending, produces an empty list rather than a partial one.
     */
    final ObservableValue<List<Update>> mUpdateList = new ComputedList<Update>() {

        @Override
        protected List<Update> compute() {
            final String myPin = mModel.getBbmds().getMyPin();
            final String myUri = mModel.getBbmds().getMyUri();
            List<Update> result;
            // The current user's identity is needed to filter out their own updates, so the feed
            // stays empty until both values are known.
            if (!myPin.isEmpty() && !myUri.isEmpty()) {
                boolean pending = false;
                result = new ArrayList<Update>();

                StateAwareList<RecentUpdate> contactUpdateList = mModel.getBbmds().getRecentUpdateList();
                if (contactUpdateList.isPending()) {
                    pending = true;
                } else {
                    // The loop keeps scanning after a MAYBE user so that the other rows are still
                    // checked, but the pending flag already dooms this result to be empty.
                    for (int sourcePosition = 0; sourcePosition < contactUpdateList.size(); sourcePosition++) {
                        RecentUpdate recentUpdate = contactUpdateList.get(sourcePosition);
                        User recentUpdateUser = mModel.getBbmds().getUser(recentUpdate.userUri);
                        if (recentUpdateUser.exists == Existence.MAYBE) {
                            pending = true;
                        } else {
                            // Add the contact update if:
                            // 1) It is not from the current user and the user's updates are not blocked
                            // 2) If a personal message, has message contents,
                            // 3) If a now playing message, music updates are enabled in settings.
                            if (!myUri.equals(recentUpdate.userUri)
                                    && !recentUpdateUser.blockRecentUpdates
                                    && (!recentUpdate.type
                                            .equalsIgnoreCase("PersonalMessage") || !TextUtils
                                            .isEmpty(recentUpdate.newData))
                                    && (Alaska.getSettings().showMusicUpdates() || !recentUpdate.type
                                            .equalsIgnoreCase("NowPlayingMessage"))) {
                                // Worked example: a PersonalMessage with empty newData is dropped,
                                // and a NowPlayingMessage from another user passes only when
                                // showMusicUpdates() is true.
                                result.add(new Update(recentUpdate));
                            }
                        }
                    }
                }
                StateAwareList<Group> groupList = mModel.getGroups().getGroupList();
                if (groupList.isPending()) {
                    pending = true;
                } else {
                    for (int groupListPosition = 0; groupListPosition < groupList.size(); groupListPosition++) {
                        Group group = groupList.get(groupListPosition);
                        // Ignored groups are skipped entirely, so their update lists are never
                        // even fetched.
                        if (!group.ignoreUpdatesForThisGroup) {
                            String groupUri = group.uri;
                            StateAwareList<GroupUpdates> groupUpdateList = mModel.getGroups().getGroupUpdatesList(
                                    groupUri);
                            if (groupUpdateList.isPending()) {
                                pending = true;
                            } else {
                                for (int groupUpdatePosition = 0; groupUpdatePosition < groupUpdateList
                                        .size(); groupUpdatePosition++) {
                                    GroupUpdates groupUpdatesItem = groupUpdateList.get(groupUpdatePosition);
                                    GroupContact groupContact = mModel.getGroups().getGroupContact(
                                            groupUpdatesItem.contactUri);
                                    if (groupContact.exists == Existence.MAYBE) {
                                        pending = true;
                                    } else {
                                        // Own posts are removed by comparing PINs
                                        // case-insensitively, whereas contact updates compare URIs
                                        // exactly.
                                        if (!myPin.equalsIgnoreCase(groupContact.pin)) {
                                            result.add(new Update(groupUpdatesItem, groupUri));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Any pending source throws away everything gathered so far.
                if (pending) {
                    result = new ArrayList<Update>();
                } else {
                    // Create a compare to compare the timestamp and reverse sort the list
                    Collections.sort(result, new Comparator<Update>() {

                        @Override
                        public int compare(Update o1, Update o2) {
                            // Sorts newest first. Comparing the longs directly avoids the overflow
                            // that subtracting them and casting to int could cause. Worked
                            // example: timestamps 100, 300, 200 become 300, 200, 100.
                            // Collections.sort is stable, so equal timestamps keep insertion
                            // order, with contact updates ahead of group updates.
                            return o1.timestamp < o2.timestamp ? 1 : o1.timestamp > o2.timestamp ? -1 : 0;
                        }
                    });
                }
            } else {
                result = new ArrayList<Update>();
            }
            return result;
        }
    };

    /**
     * Turns mUpdateList into rows. createView builds or reuses a row, and updateView fills it
     * according to the Update's type.
     */
    private class UpdatesAdapter extends ObservableValueAdapter<Update> {

        public UpdatesAdapter(ObservableValue<List<Update>> list) {
            super(list);
        }

        @Override
        public View createView(int i, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is offered, and stores a ViewHolder in the tag.
            // Both bind methods read that tag, so every row must come from here.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.updates_item_layout, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.updatePhoto = (ObservingImageView) convertView.findViewById(R.id.update_image);
                vh.updateMessage = (TextView) convertView.findViewById(R.id.update_message);
                vh.updateDate = (TextView) convertView.findViewById(R.id.update_date);
                convertView.setTag(vh);
            }
            return convertView;
        }

        @Override
        protected void updateView(int i, View view, Update update) {
            switch (update.type) {
                case CONTACT:
                    updateRecentUpdateView(i, view, (RecentUpdate) update.data);
                    break;
                case GROUP:
                    updateGroupUpdatesView(i, view, (GroupUpdates) update.data, update.groupUri);
                    break;

            }
        }

        private void updateRecentUpdateView(int i, final View view, RecentUpdate recentUpdateItem) {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            // The user is looked up again at bind time for the avatar, the name and the formatted
            // message.
            User recentUpdateUser = mModel.getBbmds().getUser(recentUpdateItem.userUri);

            // Handle the avatar image
            viewHolder.updatePhoto.setObservableImage(mModel.getBbmds().getAvatar(
                    recentUpdateUser.uri, recentUpdateUser.avatarHash));
            viewHolder.updatePhoto.setLimitedLengthAnimation(false);

            // The timestamp is produced from the update's own time through DateUtil for display.
            final CharSequence timestamp = DateUtil.observableVerboseTimestamp(mContext,
                    recentUpdateItem.timestamp);
            viewHolder.updateDate.setText(timestamp);

            String message = null;
            if (recentUpdateItem.type
                    .equalsIgnoreCase("PersonalMessage")) {
                // this is a status message
                message = mContext.getString(R.string.contact_status_message,
                        BbmdsUtil.getUserName(recentUpdateUser), recentUpdateItem.newData);
            } else if (recentUpdateItem.type.equalsIgnoreCase("Avatar")) {
                // this is a new avatar
                message = mContext.getString(R.string.contact_new_avatar,
                        BbmdsUtil.getUserName(recentUpdateUser));
            } else if (recentUpdateItem.type.equalsIgnoreCase("NewContact")) {
                // this is a new contact
                message = mContext.getString(R.string.contact_new, BbmdsUtil.getUserName(recentUpdateUser));
            } else if (recentUpdateItem.type.equalsIgnoreCase("DisplayName")) {
                // this is a displayname change, so
                // build the resource string to indicate the change
                message = mContext.getString(R.string.contact_displayname_changed,
                        BbmdsUtil.getUserName(recentUpdateUser), recentUpdateItem.newData);
            } else if (recentUpdateItem.type.equalsIgnoreCase("NowPlayingMessage")) {
                // this is a now playing message
                message = mContext.getString(R.string.now_playing_message, BbmdsUtil.getUserName(
                        recentUpdateUser), recentUpdateItem.newData);
            }
            // Html.fromHtml interprets markup in the formatted resource strings. Types not listed
            // above show empty text.
            viewHolder.updateMessage.setText(message != null ? Html.fromHtml(message) : "");

            // Mark this item as read
            if (!recentUpdateItem.read) {
            mModel.getBbmds().send(BbmdsModel.Msg.markRecentUpdatesRead(recentUpdateItem.id));
            }
        }

        private void updateGroupUpdatesView(int i, View finalView, GroupUpdates groupUpdateItem, String groupUri) {
            final ViewHolder viewHolder = (ViewHolder) finalView.getTag();

            Group group = mModel.getGroups().getGroup(groupUri);

            // Handle the group image
            if (!group.customIcon.isEmpty()) {
                // Set the group's custom icon
                viewHolder.updatePhoto.setObservableImage(group.customIcon);
            } else {
                // Set the group icon image
                final TypedArray availableGroupIcons = UpdatesFragment.this.getResources()
                        .obtainTypedArray(R.array.standardGroupIcons);
                // group.icon indexes the standardGroupIcons array, and getResourceId returns 0
                // when that slot holds no resource. The TypedArray is recycled right after
                // reading, as Android requires.
                final int defaultGroupIconId = availableGroupIcons.getResourceId((int) group.icon, 0);
                availableGroupIcons.recycle();
                viewHolder.updatePhoto.setObservableImage(defaultGroupIconId);
            }

            final CharSequence timestamp = DateUtil.observableVerboseTimestamp(mContext,
                    groupUpdateItem.timestamp);
            viewHolder.updateDate.setText(timestamp);

            String updateText = getUpdateText(groupUpdateItem, group);
            // Text is set only when getUpdateText knows the type. Otherwise the message view is
            // left unchanged.
            if (updateText != null) {
                viewHolder.updateMessage.setText(Html.fromHtml(updateText));
            }
        }

        /**
         * Caches the three child views of a row so that binding avoids repeated findViewById
         * calls.
         */
        private class ViewHolder {

            ObservingImageView updatePhoto;
            TextView updateMessage;
            TextView updateDate;
        }

    }
}
