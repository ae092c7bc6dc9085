/*
 * Lets the user pick group members by tapping rows, then sends one admin-add request per picked
 * member for the current group. An ObservableMonitor, activated in onResume and disposed in
 * onPause, fetches the group's member list and attaches a fresh MembersAdapter and click listeners
 * to the ListView whenever it runs. A tapped row toggles its activated state and its URI in
 * mSelected, and enableAddAction keeps the header's positive button and title in step with that
 * list. The adapter renders non-admins as selectable rows and existing admins as divider rows.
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
import com.torrotia.groups.GroupMember;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.google.common.base.Optional;
import com.google.zxing.client.android.R;

import java.util.ArrayList;

/**
 * Activity allowing a group admin to choose a group member to add as a new admin.
 *
 */
public class GroupAdminAddActivity extends GroupChildActivity{
	private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
	private HeaderButtonActionBar mHeaderActionBar;
	private StateAwareList<GroupMember> mGroupMember;
	/**
	 * URIs of the currently ticked members, and the only input to the positive button; a URI is
	 * added only when a row turns activated and removed when it turns back, so two taps on one row
	 * leave the list unchanged.
	 */
	private final ArrayList<String> mSelected = new ArrayList<String>();
	private ListView mUserList;
	MembersAdapter mMembersAdapter;

	/**
	 * Monitor used to monitor actual group member information for the selected group
	 */
	final ObservableMonitor obMonitor = new ObservableMonitor() {
		@Override
		protected void run() {
			// Each run replaces the list, adapter and listeners, so the view shows the latest
			// member list for getGroupUri().
			mGroupMember = mGroupsModel.getGroupMemberList(getGroupUri());
			mMembersAdapter = new MembersAdapter(mGroupMember);
			mUserList = (ListView)findViewById(R.id.group_admin_add_list);

			mUserList.setAdapter(mMembersAdapter);
			mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					GroupMember user = (GroupMember)mUserList.getItemAtPosition(position);
					// The row's own activated flag, not mSelected, decides the direction of the
					// toggle; colours, flag and mSelected are then updated together so that a
					// later rebind in updateView shows the same state.
					boolean changeToActivated = !view.isActivated();

					((TextView)view.findViewById(R.id.new_group_msg_selected_user))
							.setTextColor(changeToActivated ? getResources().getColor(R.color.bbm_neutral_main_light) : getResources().getColor(R.color.bbm_neutral_main_dark));
					view.setBackgroundColor(changeToActivated ? getResources().getColor(R.color.bbm_neutral_darker) : getResources().getColor(R.color.bbm_neutral_main_light));
					view.setActivated(changeToActivated);
					if(changeToActivated)
						mSelected.add(user.uri);
					else
						mSelected.remove(user.uri);

					enableAddAction();
				}
			});
			mUserList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Long presses only refresh the header; returning false reports the event as
					// not consumed.
					enableAddAction();
					return false;
				}
			});
		}
	};

	/**
	 * creates the activity and registers the sheet lifecycle listener
	 */
	public GroupAdminAddActivity(){
		super();
		// Registered in the constructor so the listener is in place before any lifecycle callback,
		// onCreate included, runs.
		addLifeCycleListener(new SheetActivityLifeCycleListener());
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_admin_add);

		Ln.lc("onCreate", GroupAdminAddActivity.class);

		// init header action bar
		mHeaderActionBar = new HeaderButtonActionBar(GroupAdminAddActivity.this, getResources().getString(R.string.group_admin_add_title), getResources().getString(R.string.cancel_narrowbutton), getResources()
				.getString(R.string.group_add_members_positive));

		// set to disabled
		mHeaderActionBar.setPositiveButtonEnabled(false);

		// set header buttons clicklisteners
		mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends one groupMemberAdminAdd message per selected URI, in the order they were
				// ticked, then closes the sheet.
				for(String contact: mSelected)
					mGroupsModel.send(GroupsModel.Msg.groupMemberAdminAdd(contact, getGroupUri()));

				finish();
			}
		});

		// bind header actionbar to activity action bar
		final ActionBar actionBar = getActionBar();
		actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Override
	protected void onResume(){
		super.onResume();

		Ln.lc("onResume", GroupAdminAddActivity.class);

		// Pairs with dispose in onPause, so the member list is observed only while the activity is
		// in the foreground.
		obMonitor.activate();
	}

	@Override
	protected void onPause(){
		obMonitor.dispose();

		Ln.lc("onPause", GroupAdminAddActivity.class);

		super.onPause();
	}

	/**
	 * enables (or disables) the add action depending on whether the user has any members selected.
	 * Also updates the Add Members title string
	 */
	private void enableAddAction(){
		// make the add action visible, otherwise make it invisible
		if(mSelected.size() > 0){
			// Example: with three members ticked the button is enabled and the title becomes
			// group_count_items formatted with 3; unticking all three restores the original title
			// and disables the button.
			mHeaderActionBar.setPositiveButtonEnabled(true);
			// set menu title
			mHeaderActionBar.setTitle(String.format(getResources().getString(R.string.group_count_items, mSelected.size())));
		}else{
			// no users are selected, so disable the add action
			mHeaderActionBar.setPositiveButtonEnabled(false);
			// set menu title
			mHeaderActionBar.setTitle(getResources().getString(R.string.group_admin_add_title));
		}
	}

	/**
	 * Holds pointers to views that contain user info
	 */
	protected class ViewHolder {
		TextView updateMessage;
		ObservingImageView updatePhoto;
	}

	/**
	 * Adapts group member observations into views which show group member info
	 */
	public class MembersAdapter extends ObservableListAdapter<GroupMember> {

		/**
		 * Initialize the underlying List
		 *
		 * @param list
		 */
		public MembersAdapter(ObservableList<GroupMember> list) {
			super(list);
		}

		@Override
		protected View createView(int position, View view, ViewGroup parent) {
			View itemView = null;
			ViewHolder viewHolder;
			GroupMember gm = mGroupMember.get(position);

			// Existing admins get the divider layout and an empty ViewHolder, whose null fields
			// make updateView leave these rows untouched.
			if(gm.isAdmin){
				itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.group_members_divider_item, parent, false);
				viewHolder = new ViewHolder();
				itemView.setTag(viewHolder);
			}else{
				itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.group_new_message_item, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.updatePhoto = (ObservingImageView)itemView.findViewById(R.id.new_group_msg_selected_photo);
				viewHolder.updateMessage = (TextView)itemView.findViewById(R.id.new_group_msg_selected_user);

				itemView.setTag(viewHolder);
			}

			return itemView;
		}

		@Override
		protected void updateView(int position, View view, GroupMember content) {
			ViewHolder viewHolder = (ViewHolder)view.getTag();

			// Only holders built for non-admin rows have both fields set.
			if((viewHolder.updateMessage != null) && (viewHolder.updatePhoto != null)){

				GroupMember gm = mGroupMember.get(position);

				if(!gm.isAdmin){
					String userName = mGroupsModel.getGroupContact(gm.uri).displayName;
					// The member's avatar is observed when the lookup finds one; otherwise the
					// default group picture is shown.
					Optional<ObservableValue<Image>> avatar = GroupMemberToBBMCoreAvatarLookup.groupMemberToBBMCoreAvatarLookup(content);
					if(avatar.isPresent()){
						viewHolder.updatePhoto.setObservableImage(avatar.get());
					}else{
						viewHolder.updatePhoto.setImageResource(com.torrotia.R.drawable.dftpicgroup);
					}

					viewHolder.updateMessage.setText(userName);

					// Rebinding restores the selection look from mSelected, so a recycled or
					// refreshed row keeps the highlight its member had.
					if(mSelected.contains(content.uri)){
						view.setActivated(true);
						viewHolder.updateMessage.setTextColor(getResources()
								.getColor(R.color.bbm_neutral_main_light));
						view.setBackgroundColor(getResources().getColor(R.color.bbm_neutral_darker));
					}else{
						view.setActivated(false);
						viewHolder.updateMessage.setTextColor(getResources()
								.getColor(R.color.bbm_neutral_main_dark));
						view.setBackgroundColor(getResources().getColor(R.color.bbm_neutral_main_light));
					}
				}
			}
		}
	}
}
