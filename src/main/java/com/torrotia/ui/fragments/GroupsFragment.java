/*
 * Shows the user's groups in a grid, mixed with entries for groups that are still being restored,
 * and reacts to taps and long presses on them. A ComputedList merges the group list and the
 * restore-status list from GroupsModel into RestorableGroup wrappers sorted by name, and an
 * ObservableListAdapter draws them. A tap opens the group lobby, or for a restore entry shows a
 * toast or a retry/failure dialog. A long press fills the host MainActivity's secondary slide
 * menu. The grid's scroll position is kept in a static field, saved in onDetach and restored in
 * onCreateView.
 */
package com.torrotia.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupRestoreStatus;
import com.torrotia.groups.GroupsModel;
import com.torrotia.groups.GroupsModel.Msg;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.activities.GroupLobbyActivity;
import com.torrotia.ui.activities.GroupLobbyActivity.DialogDeleteGroup;
import com.torrotia.ui.activities.GroupProfileActivity;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.NewGroupActivity;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.torrotia.ui.fragments.SlideMenuFragment.SlideMenuItem;
import com.torrotia.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFragment extends Fragment {

    /**
     * Fetched once when the fragment is constructed; every list read and every message sent from
     * this class goes through this one model.
     */
    private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
    private GridView mGroupGrid;
    private Button mNewGroupButton;
    private View mEmptyView;
    /**
     * Static, so the value is shared by all instances and outlives a single fragment object. A new
     * GroupsFragment created later in the same process reopens at the row the last one was
     * showing.
     */
    private static int mSrollPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_titles, container, false);

        Ln.lc("onCreateView", GroupsFragment.class);

        mEmptyView = v.findViewById(R.id.emptylist);
        mGroupGrid = (GridView) v.findViewById(R.id.grouplist);
        // mAdapter is already non-null here because field initializers run when the fragment is
        // constructed, before any lifecycle call.
        mGroupGrid.setAdapter(this.mAdapter);
        mNewGroupButton = (Button) v.findViewById(R.id.new_group_button);

        mNewGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NewGroupActivity.class));
                // The transition override takes effect only when called right after startActivity,
                // so these two lines must stay in this order.
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        mGroupGrid.setLongClickable(true);
        mGroupGrid.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int position,
                    long id) {

                // The grid position indexes straight into the adapter, whose rows are the sorted
                // output of mRestorableGroupList.
                RestorableGroup selectedGroup = mAdapter.getItem(position);

                switch (selectedGroup.type) {
                    case GROUP:
                        final Group group = (Group) selectedGroup.data;
                        createGroupContextSlideMenu(group);
                        break;
                    case GROUP_RESTORE:
                        createGroupRestoreContextSlideMenu((GroupRestoreStatus) selectedGroup.data);
                        break;
                }
                // Returning true consumes the long press, so the grid does not also fire the item
                // click listener for the same touch.
                return true;
            }
        });

        mGroupGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                RestorableGroup selectedGroup = mAdapter.getItem(position);
                switch (selectedGroup.type) {
                    case GROUP:
                        Intent intent = new Intent(getActivity(), GroupLobbyActivity.class);
                        intent.putExtra("groupUri", ((Group) selectedGroup.data).uri);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        break;
                    case GROUP_RESTORE:
                        GroupRestoreStatus groupRestoreStatus = (GroupRestoreStatus) selectedGroup.data;
                        // Returns null for a state string that no GroupRestoreState matches; the
                        // null check then makes the tap do nothing.
                        GroupRestoreState groupRestoreState = GroupRestoreState.parseGroupRestoreState(groupRestoreStatus.state);
                        if (groupRestoreState != null) {
                            switch (groupRestoreState) {
                                case NEGOTIATING:
                                case REQUEST_SENT:
                                case RECOVERY_SUCCESSFUL:
                                    // Restores still running or just finished only get a toast;
                                    // only the failure states below lead to an action the user can
                                    // take.
                                    Util.showCustomToast(getActivity(), getString(R.string.group_group_restore_in_progress_toast), Gravity.CENTER, 0, 0, Toast.LENGTH_LONG);
                                    break;
                                // Both retry-suggesting states and RECOVERY_FAILED go to the same
                                // dialog method, which picks the title, text and button action by
                                // state again.
                                case RECOVERY_FAILED_CANT_REMOVE_OLD_MEMBER_SUGGEST_RETRY:
                                case RECOVERY_FAILED_SUGGEST_RETRY:
                                    showGroupRestoreStatusDialog(groupRestoreStatus);
                                    break;
                                case RECOVERY_FAILED:
                                    showGroupRestoreStatusDialog(groupRestoreStatus);
                                    break;
                            }
                        }
                        break;
                }
            }
        });

        // Restores the row saved in onDetach; on first use it is 0, the top of the grid.
        mGroupGrid.setSelection(mSrollPosition);
        return v;
    }

    private void createGroupRestoreContextSlideMenu(final GroupRestoreStatus groupRestoreStatus) {
        // The cast requires the host activity to be a MainActivity, since the secondary slide menu
        // is reached through it.
        final MainActivity activity = (MainActivity) getActivity();

        final SlideMenuFragment menu = activity.getSecondarySlideMenuFragment();

        // The (Integer) null cast picks the constructor that takes an icon resource, giving a
        // header row with no icon that only shows the group's name.
        SlideMenuItem topItem = new SlideMenuItem((Integer) null, groupRestoreStatus.groupName,
                null, false);
        SlideMenuItem bottomItem = new SlideMenuItem(R.drawable.ic_group_delete,
                getString(R.string.group_leave), null, false);

        // A null middle list means the menu for a restore entry holds only the header and the
        // leave item.
        menu.setItems(null, topItem, bottomItem);

        menu.setOnBottomItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                Activity activity = GroupsFragment.this.getActivity();

                // The click can arrive after the activity has started finishing or has been
                // detached, so the content view is only shown again when a live MainActivity is
                // still attached.
                if (activity != null && !activity.isFinishing() && activity instanceof MainActivity) {
                    ((MainActivity) activity).showContent();
                }

                // The removal request is posted 300 ms later on the current thread's looper, after
                // showContent has been called to bring back the main content.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ArrayList<JSONObject> elements = new ArrayList<JSONObject>();
                        try {
                            // The request names the entry by restoreStatusId inside the
                            // "groupRestoreStatus" list. If building the JSON fails, the error is
                            // logged and nothing is sent.
                            elements.add(new JSONObject().put("restoreStatusId", groupRestoreStatus.restoreStatusId));
                            mGroupsModel.send(Msg.requestListRemove(elements, "groupRestoreStatus"));
                        } catch (JSONException e) {
                            Ln.e(e);
                        }
                    }
                }, 300);
            }
        });

        menu.notifyDataSetChanged();
        activity.showSecondaryMenu();
    }

    private void createGroupContextSlideMenu(final Group group) {

        final MainActivity activity = (MainActivity) getActivity();

        final SlideMenuFragment menu = activity.getSecondarySlideMenuFragment();

        SlideMenuItem topItem = new SlideMenuItem((Integer) null, group.name,
                null, false);
        SlideMenuItem bottomItem = new SlideMenuItem(R.drawable.ic_action_group_leave,
                getString(R.string.group_leave), null, false);

        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        // The id 0 given here is the value the item click listener below switches on to open the
        // group profile.
        items.add(new SlideMenuItem(0,
                R.drawable.ic_action_group_profile, getString(R.string.group_profile_ellipsis, group.name),
                null, false));

        menu.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read back from the menu's own adapter. Any id other than 0 falls
                // through the switch and does nothing.
                SlideMenuItem slideMenuItem = (SlideMenuItem) parent.getAdapter().getItem(position);
                switch (slideMenuItem.getId()) {
                    case 0:
                        activity.showContent();
                        Intent intent = new Intent(activity, GroupProfileActivity.class);
                        intent.putExtra("groupUri", group.uri);
                        startActivity(intent);
                        break;
                }
            }
        });

        menu.setOnBottomItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.showContent();
                // Leaving the group is handed to the lobby's delete dialog, which gets the group
                // to act on.
                DialogDeleteGroup dialog = new DialogDeleteGroup(activity, group, false);
                dialog.show();
            }
        });

        // Listeners are set before the items and before notifyDataSetChanged, so the menu is fully
        // wired when it opens.
        menu.setItems(items, topItem, bottomItem);
        menu.notifyDataSetChanged();
        activity.showSecondaryMenu();
    }

    /**
     * Builds a BBInfoDialog whose right button either asks for a manual retry or removes the
     * restore entry, depending on the parsed state. An unknown state creates the dialog but never
     * shows it.
     */
    private void showGroupRestoreStatusDialog(GroupRestoreStatus groupRestoreStatus) {
        // Copied into a final local so the button listeners created below can use it after this
        // method returns.
        final String restoreStatusId = groupRestoreStatus.restoreStatusId;
        String state = groupRestoreStatus.state;
        GroupRestoreState groupRestoreState = GroupRestoreState.parseGroupRestoreState(state);
        final BBInfoDialog dialog = new BBInfoDialog(getActivity());
        if (groupRestoreState != null) {
            switch (groupRestoreState) {
                case RECOVERY_FAILED_CANT_REMOVE_OLD_MEMBER_SUGGEST_RETRY:
                case RECOVERY_FAILED_SUGGEST_RETRY:
                    dialog.setTitle(R.string.group_restore_request_failed);
                    dialog.setFirstLineText(R.string.group_restore_retry_again);
                    dialog.setRightButtonText(R.string.group_restore_try_again);
                    dialog.setOnRightButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mGroupsModel.send(Msg.groupRestoreManualRetry(restoreStatusId));
                            dialog.dismiss();
                        }
                    });
                    break;
                case RECOVERY_FAILED:
                    dialog.setTitle(R.string.group_group_restore_failed);
                    dialog.setFirstLineText(R.string.group_group_restore_failed_message);
                    dialog.setRightButtonText(R.string.dialog_button_ok);
                    dialog.setOnRightButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<JSONObject> elements = new ArrayList<JSONObject>();
                            try {
                                // Same removal message as the slide-menu leave action: the entry
                                // is dropped from the "groupRestoreStatus" list by its id. The
                                // dialog closes even if building the JSON failed.
                                elements.add(new JSONObject().put("restoreStatusId", restoreStatusId));
                                mGroupsModel.send(Msg.requestListRemove(elements,
                                                "groupRestoreStatus"));
                            } catch (JSONException e) {
                                Ln.e(e);
                            }
                            dialog.dismiss();
                        }
                    });
                    break;
            }
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        Ln.lc("onPause", GroupsFragment.class);
        // Stops the timer started in onResume and books the elapsed time under TimeInGroupsTab, so
        // each visible stretch of the tab is measured once.
        Alaska.getInstance().getEventTracker().stopFragmentTimer(EventTracker.Property.TimeInGroupsTab);
        super.onPause();
    }

    @Override
    public void onResume() {
        Ln.lc("onResume", GroupsFragment.class);
        Alaska.getInstance().getEventTracker().startFragmentTimer();
        super.onResume();
    }

    @Override
    public void onDetach() {
        Ln.lc("onDetatch", GroupsFragment.class);
        // Saved into the static field so the next onCreateView, in this or another instance, can
        // reopen the grid at this row.
        mSrollPosition = mGroupGrid.getFirstVisiblePosition();
        super.onDetach();
    }

    /**
     * Declared before mAdapter because that field's initializer passes this list to the adapter,
     * and instance fields are initialized in textual order. compute reads mGroupGrid and
     * mEmptyView once both model lists are loaded, so it expects onCreateView to have set them.
     */
    final ObservableList<RestorableGroup> mRestorableGroupList = new ComputedList<RestorableGroup>() {
        @Override
        protected List<RestorableGroup> compute() {
            boolean hasAnyMissing = false;
            ArrayList<RestorableGroup> outputList = new ArrayList<RestorableGroup>();
            StateAwareList<Group> groupList = mGroupsModel.getGroupList();
            // A pending list means its contents are not known yet; the flag later turns the whole
            // result into an empty list.
            if (groupList.isPending()) {
                hasAnyMissing = true;
            } else {
                for (int i = 0; i < groupList.size(); i++) {
                    Group group = groupList.get(i);
                    outputList.add(new RestorableGroup(group));
                }
            }

            StateAwareList<GroupRestoreStatus> groupRestoreStatusList = mGroupsModel.getGroupRestoreStatusList();
            if (groupRestoreStatusList.isPending()) {
                hasAnyMissing = true;
            } else {
                for (int i = 0; i < groupRestoreStatusList.size(); i++) {
                    GroupRestoreStatus groupRestoreStatus = groupRestoreStatusList.get(i);
                    outputList.add(new RestorableGroup(groupRestoreStatus));
                }
            }

            // While either list is pending the grid gets no rows and no empty view, so a partly
            // loaded mix is never drawn. The empty view is attached only the first time both lists
            // are ready.
            if (hasAnyMissing) {
                outputList = new ArrayList<RestorableGroup>();
            } else {
                if (mGroupGrid.getEmptyView() == null) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mGroupGrid.setEmptyView(mEmptyView);
                }
                // Sorting ignores case and whether a row is a group or a restore entry. For
                // example, groups "beta" and "Alpha" plus a restore entry "gamma" come out as
                // Alpha, beta, gamma.
                Collections.sort(outputList, new Comparator<RestorableGroup>() {
                    @Override
                    public int compare(RestorableGroup group1, RestorableGroup group2) {
                        return group1.name.compareToIgnoreCase(group2.name);
                    }
                });
            }
            return outputList;
        }
    };

    private final ObservableListAdapter<RestorableGroup> mAdapter = new ObservableListAdapter<RestorableGroup>(mRestorableGroupList) {
        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when the grid has no recycled view to hand back; a recycled
            // row is passed on as is and refilled by updateView.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.group_title_row, parent, false);
            }
            return convertView;
        }

        @Override
        protected void updateView(int position, View convertView, RestorableGroup data) {
            // Picks the overload by the wrapper's type; the cast is correct because each
            // RestorableGroup constructor sets type and data together.
            switch (data.type) {
                case GROUP:
                    updateView(position, convertView, (Group) data.data);
                    break;
                case GROUP_RESTORE:
                    updateView(position, convertView, (GroupRestoreStatus) data.data);
                    break;
            }
        }

        protected void updateView(int position, View convertView, Group data) {
            ((TextView) convertView.findViewById(R.id.group_name)).setText(data.name);
            Drawable avatar = null;

            // customIcon is treated as a file path. createFromPath returns null when the file
            // can't be decoded, which then falls through to the theme icon.
            if (!data.customIcon.isEmpty()) {
                avatar = Drawable.createFromPath(data.customIcon);

            }

            if (avatar == null) {
                //No Custom image, show generic icon
                TypedArray themeIcons = getResources().obtainTypedArray(R.array.theme_icons);
                // The group's icon value is used as an index into the theme_icons array. The
                // TypedArray must be recycled once the drawable has been taken from it.
                avatar = themeIcons.getDrawable((int) data.icon);
                themeIcons.recycle();
            }

            ImageView myImageView = (ImageView) convertView.findViewById(R.id.image_group);
            myImageView.setImageDrawable(avatar);
            // Shows the marker only for groups flagged as updated, and hides it otherwise so a
            // recycled row doesn't keep a stale marker.
            convertView.findViewById(R.id.new_group_indicator).setVisibility(data.isGroupUpdated ? View.VISIBLE : View.GONE);
        }

        protected void updateView(int position, View convertView, GroupRestoreStatus data) {

            TextView groupNameView = ((TextView) convertView.findViewById(R.id.group_name));

            // An empty restore name shows the placeholder string instead of a blank label.
            if (data.groupName.isEmpty()) {
                groupNameView.setText(R.string.unnamed_pending_groups);
            } else {
                groupNameView.setText(data.groupName);
            }

            GroupRestoreState groupRestoreState = GroupRestoreState.parseGroupRestoreState(data.state);

            // Each state carries its own icon: pending for in-progress states, a failed icon for
            // RECOVERY_FAILED, a locked icon for the retry states. For an unknown state the image
            // is left unchanged.
            if (groupRestoreState != null) {
                ImageView accessImageView = (ImageView) convertView.findViewById(R.id.image_group);
                accessImageView.setImageResource(groupRestoreState.drawableResId);
            }
        }
    };

    /**
     * Gives the adapter one row type for two model classes, carrying the name used for sorting.
     */
    private static class RestorableGroup {

        public static enum GroupType {
            GROUP, GROUP_RESTORE
        }

        final GroupType type;
        final String name;
        /**
         * Holds either a Group or a GroupRestoreStatus. Readers must cast according to type.
         */
        final JsonConstructable data;

        public RestorableGroup(Group group) {
            this.type = GroupType.GROUP;
            this.name = group.name;
            this.data = group;
        }

        public RestorableGroup(GroupRestoreStatus groupRestoreStatus) {
            this.type = GroupType.GROUP_RESTORE;
            this.name = groupRestoreStatus.groupName;
            this.data = groupRestoreStatus;
        }
    }

    /**
     * Maps the restore state strings carried by GroupRestoreStatus to enum values and to the
     * drawable shown for each.
     */
    private enum GroupRestoreState {

        NEGOTIATING("NegotiatingReEntryWithDevice", R.drawable.pending_icon),
        RECOVERY_FAILED("RecoveryFailed", R.drawable.failed_pending_icon),
        RECOVERY_FAILED_CANT_REMOVE_OLD_MEMBER_SUGGEST_RETRY("RecoveryFailedCantRemoveOldMemberSuggestManualRetry", R.drawable.locked_a_icon),
        RECOVERY_FAILED_SUGGEST_RETRY("RecoveryFailedSuggestManualRetry", R.drawable.locked_a_icon),
        RECOVERY_SUCCESSFUL("RecoverySuccessful", R.drawable.pending_icon),
        REQUEST_SENT("SharedGroupRecoveryRequestSent", R.drawable.pending_icon);

        /**
         * Built on first lookup and reused afterwards; its keys are the state strings in lower
         * case.
         */
        private static Hashtable<String, GroupRestoreState> groupRestoreStateMap = null;

        private GroupRestoreState(String state, int drawableResId) {
            this.state = state;
            this.drawableResId = drawableResId;
        }

        public final String state;
        public final int drawableResId;

        /**
         * Matching ignores case: "recoveryfailed" and "RecoveryFailed" both give RECOVERY_FAILED,
         * while an unmatched string gives null. The input must be non-null because it is
         * lower-cased before the lookup. Locale.US keeps lower-casing the same whatever the device
         * locale is.
         */
        public static GroupRestoreState parseGroupRestoreState(String groupRestoreState) {
            if (groupRestoreStateMap == null) {
                groupRestoreStateMap = new Hashtable<String, GroupRestoreState>();
                for (GroupRestoreState state : values()) {
                    groupRestoreStateMap.put(state.state.toLowerCase(Locale.US), state);
                }
            }
            return groupRestoreStateMap.get(groupRestoreState.toLowerCase(Locale.US));
        }
    }
}
