/*
 * Lets the user pick one or more non-admin members of a group, then makes each picked member an
 * admin and has the current user leave the group. onCreate builds a header bar with Cancel and OK
 * buttons and a list whose rows come from the group's member list, filtered to members whose
 * isAdmin is false. Each tap adds or removes the member in mGroupMemberSelected. That list enables
 * OK, sets the title count and decides each row's highlight in both the click handler and the
 * adapter's updateView. OK sends one admin-add message per selected member, then a leave message
 * for the group, then finishes.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.GroupMemberToBBMCoreAvatarLookup;
import com.torrotia.bbmds.Image;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupMember;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableValue;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.google.common.base.Optional;
import com.google.zxing.client.android.R;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectNewAdminActivity extends GroupChildActivity {
    private final GroupsModel mModel = Alaska.getGroupsModel();
    /**
     * Members in the order they were tapped. A tap adds or removes a member, and the row's
     * activated state follows this list.
     */
    private final List<GroupMember> mGroupMemberSelected = new ArrayList<GroupMember>();
    private ListView mList;
    private GroupMemberAdapter mGroupMemberAdapter;
    private HeaderButtonActionBar mHeaderActionBar;

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The selected list is the record of whether this member is chosen. It drives both
            // the add/remove below and the highlight.
            final GroupMember tapped = mGroupMemberAdapter.getItem(position);
            if (!mGroupMemberSelected.contains(tapped)) {
                mGroupMemberSelected.add(tapped);
            } else {
                mGroupMemberSelected.remove(tapped);
            }
            // The highlight is read back from the list after the toggle rather than taken from the
            // branch, so the row state and the list cannot disagree.
            view.setActivated(mGroupMemberSelected.contains(tapped));
            // OK starts disabled in onCreate and stays disabled whenever the last selected member
            // is tapped off again.
            mHeaderActionBar.setPositiveButtonEnabled(mGroupMemberSelected.size() > 0);
            // With 3 members selected, the count-title format string receives 3. At 0 the title
            // reverts to the plain select-admin string set in onCreate.
            mHeaderActionBar.setTitle(mGroupMemberSelected.size() > 0 ? 
                    String.format(getResources().getString(R.string.group_settings_admin_count_title), 
                            mGroupMemberSelected.size()) : getResources().getString(R.string.group_admin_select_admin));
        }
    };
    
    public GroupSelectNewAdminActivity() {
        // Added in the constructor, so the listener is registered before onCreate runs.
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", GroupSelectNewAdminActivity.class);
        setContentView(R.layout.group_admin_select);
        
        mHeaderActionBar = new HeaderButtonActionBar(this, getResources().getString(R.string.group_admin_select_admin),
                getResources().getString(R.string.cancel_narrowbutton),
                getResources().getString(R.string.ok_button));
        // Disabled until the first member is tapped, so OK cannot be pressed with an empty
        // selection.
        mHeaderActionBar.setPositiveButtonEnabled(false);
        mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each selected member's uri is mapped to its GroupContact, and the contact's uri
                // goes into the admin-add message. All promotions are sent before the leave
                // message for the group.
                for (GroupMember groupmember : mGroupMemberSelected) {
                    GroupContact sl = mModel.getGroupContact(groupmember.uri);
                    mModel.send(GroupsModel.Msg.groupMemberAdminAdd(sl.uri, getGroupUri()));
                }
                mModel.send(GroupsModel.Msg.groupLeave(getGroupUri()));
                finish();
            }
        });

        final ActionBar ab = getActionBar();
        ab.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mList = (ListView) findViewById(R.id.groupAdminSelectList);
        // The filter wraps the model's observable member list, so the adapter only ever sees
        // members whose isAdmin is false.
        ObservableList<GroupMember> nonAdminGroupMemberList =
                new FilteredList<GroupMember>(mModel.getGroupMemberList(getGroupUri())) {
            @Override
            protected boolean matches(final GroupMember item) {
                return !item.isAdmin;
            }
        };
        mGroupMemberAdapter = new GroupMemberAdapter(nonAdminGroupMemberList);
        mList.setAdapter(mGroupMemberAdapter);
        mList.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", GroupSelectNewAdminActivity.class);
        super.onPause();
    }

    public class GroupMemberAdapter extends ObservableListAdapter<GroupMember> {
        public GroupMemberAdapter(final ObservableList<GroupMember> list) {
            super(list);
        }

        @Override
        protected View createView(final int groupPosition, final View convertView, final ViewGroup parent) {
            // Inflates only when there is no recycled view, and stores a ViewHolder in the tag.
            // updateView reads that tag, so every row must pass through here first.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                v = inflater.inflate(R.layout.group_admin_member_list_item, parent, false);
                final ViewHolder holder = new ViewHolder();
                holder.memberPic = (ObservingImageView) v.findViewById(R.id.groupAdminMemberPic);
                holder.memberName = (TextView) v.findViewById(R.id.groupAdminMemberName);
                v.setTag(holder);
            }
            return v;
        }

        @Override
        protected void updateView(final int groupPosition, final View v, final GroupMember content) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            // The display name comes from the member's GroupContact. The avatar uses the looked-up
            // observable image when present and the bundled avatar1 drawable otherwise.
            GroupContact sl = mModel.getGroupContact(content.uri);
            Optional<ObservableValue<Image>> member =
                    GroupMemberToBBMCoreAvatarLookup.groupMemberToBBMCoreAvatarLookup(content);
            if (member.isPresent()) {
                holder.memberPic.setObservableImage(member.get());
            } else {
                holder.memberPic.setImageResource(R.drawable.avatar1);
            }

            holder.memberName.setText(sl.displayName);
            // Recycled rows take their highlight from the selected list, so a chosen member stays
            // highlighted after scrolling away and back.
            v.setActivated(mGroupMemberSelected.contains(content));
        }

        class ViewHolder {
            ObservingImageView memberPic;
            TextView memberName;
        }
    }
}
