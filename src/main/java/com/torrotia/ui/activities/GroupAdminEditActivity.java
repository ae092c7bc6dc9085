/*
 * Lists the group's admins and lets the user remove one, or open GroupAdminAddActivity to add
 * more. An ObservableMonitor, activated in onResume and disposed in onPause, loads the member
 * list, attaches a MembersAdapter and installs a long-click handler on the ListView. The adapter
 * draws admins as full rows and records each bound admin's URI in mAdmins by position. A long
 * press on such a row, unless it is the user's own, remembers the position and opens the secondary
 * slide menu, whose delete item sends the removal for that remembered admin.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.GroupMemberToBBMCoreAvatarLookup;
import com.torrotia.bbmds.Image;
import com.torrotia.groups.GroupMember;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity allowing a group admin to choose a current admin to remove, or add a new admin.
 *
 */
public class GroupAdminEditActivity extends GroupChildActivity{
	private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
	private FooterActionBar mFooterActionBar;
	private ListView mAdminList;
	private StateAwareList<GroupMember> mGroupMember;
	MembersAdapter mMembersAdapter;
	/**
	 * List position of the admin chosen by the last qualifying long press; read by the slide
	 * menu's delete item.
	 */
	private int mAdminPosition;
	/**
	 * Map from position to URI, filled by updateView, so a row has an entry only once it has been
	 * bound as an admin row.
	 */
	private final SparseArray<String> mAdmins = new SparseArray<String>();

	/**
	 * Monitor used to monitor actual group member information for the selected group
	 */
	final ObservableMonitor obMonitor = new ObservableMonitor() {
		@Override
		protected void run() {
			mGroupMember = mGroupsModel.getGroupMemberList(getGroupUri());
			mMembersAdapter = new MembersAdapter(mGroupMember);
			mAdminList = (ListView)findViewById(R.id.group_admin_manage_list);

			mAdminList.setAdapter(mMembersAdapter);
			mAdminList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Non-admin rows, and admin rows not yet recorded, yield null and are ignored.
					String targetUser = mGroupMember.get(position).isAdmin ? mAdmins.get(position) : null;
					// rows that are not admins have no entry
					if(targetUser == null)
						return false;
					// The PIN is taken as the text after the last slash of the member URI: for a
					// URI ending "/1234", lastSlash points at that slash and targetPin is "1234".
					// With no slash, lastIndexOf gives -1 and the whole URI is used.
					int lastSlash = targetUser.lastIndexOf("/");
					String targetPin = targetUser.substring(lastSlash + 1, targetUser.length());
					String me = Alaska.getInstance().getBbidCredentials().pin;

					// don't allow admin to delete themselves
					if(targetUser != null && !targetPin.equals(me)){
						mAdminPosition = position;
						showSecondaryMenu();
					}

					// Returning false reports the long press as not consumed, whether or not the
					// menu was shown.
					return false;
				}
			});
		}
	};

	/**
	 * defines actions for each footer bar button
	 */
	private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

		@Override
		public void onOverflowAction() {
		}

		@Override
		public void onBackAction() {
			Ln.gesture("menu back onBackAction", GroupAdminEditActivity.class);
			finish();
		}

		@Override
		public void onAction(int actionId) {
			// Action id 0 is the add item registered in onCreate; other ids do nothing.
			switch(actionId){
				case 0:
					Ln.gesture("menu add onAction", GroupAdminEditActivity.class);
					Intent intent =
							new Intent(GroupAdminEditActivity.this, GroupAdminAddActivity.class);
					// The group URI is passed under the "groupUri" extra, the key that
					// GroupActivityHelper reads in getGroupUriOnCreate.
					intent.putExtra("groupUri", getGroupUri());
					startActivity(intent);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_admin_edit);

		Ln.lc("onCreate", GroupAdminEditActivity.class);

		// init footer action bar
		mFooterActionBar = (FooterActionBar)findViewById(R.id.group_chat_footer);
		mFooterActionBar.addAction(new ActionBarItem(GroupAdminEditActivity.this,
				R.drawable.ic_actionbar_add, R.string.add_button), 0);
		// Overflow is turned off, and the listener's overflow callback does nothing.
		mFooterActionBar.setOverflowEnabled(false);
		mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

		//add title
		getActionBar().setCustomView(R.layout.request_titlebar);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		TextView title =
				((TextView)getActionBar().getCustomView().findViewById(R.id.titlebar_text));
		title.setText(R.string.group_admin_edit_title);

		// The slide menu fragment is set up once here, with a single delete item at position 0.
		createSecondarySlideMenu(getSecondarySlideMenuFragment());
	}

	@Override
	protected void onResume(){
		super.onResume();

		Ln.lc("onResume", GroupAdminEditActivity.class);

		obMonitor.activate();
	}

	@Override
	protected void onPause(){
		obMonitor.dispose();

		Ln.lc("onPause", GroupAdminEditActivity.class);

		super.onPause();
	}

	/**
	 * secondary slide menu items' click listener
	 */
	private final AdapterView.OnItemClickListener mOnSecondaryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, View view, final int position,
		                        long id) {
			switch(position){
				case 0: // delete
					Ln.gesture("menu trash onClick", GroupAdminEditActivity.class);
					// Resolves the admin URI stored for mAdminPosition through getGroupContact,
					// sends its removal for this group, then hides the menu.
					mGroupsModel.send(GroupsModel.Msg.groupMemberAdminRemove(mGroupsModel.getGroupContact(mAdmins.get(mAdminPosition)).uri, getGroupUri()));
					// pop the slide menu
					showContent();
					break;
			}
		}
	};

	/**
	 * create a slide menu
	 *
	 * @param secondaryMenu fragment to to be set as the slide menu
	 */
	private void createSecondarySlideMenu(SlideMenuFragment secondaryMenu){
		List<SlideMenuFragment.SlideMenuItem> slideItems = new ArrayList<SlideMenuFragment.SlideMenuItem>();

		slideItems.add(new SlideMenuFragment.SlideMenuItem(R.drawable.ic_menu_trash, getResources().getString(
				R.string.delete_button), null, false));

		secondaryMenu.setItems(slideItems);
		secondaryMenu.setOnItemClickListener(mOnSecondaryItemClickListener);
	}

	/**
	 * Holds pointers to views that contain user info
	 */
	protected class ViewHolder {
		TextView updateMessage;
		ObservingImageView updatePhoto;
	}

	/**
	 * Adapts group member observations into views which show group admin info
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

			// The reverse of the add screen: non-admins become divider rows with an empty
			// ViewHolder, which updateView skips because its fields are null.
			if(!gm.isAdmin){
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

			if((viewHolder.updateMessage != null) && (viewHolder.updatePhoto != null)){

				GroupMember gm = mGroupMember.get(position);

				if(gm.isAdmin){
					String userName = mGroupsModel.getGroupContact(gm.uri).displayName;
					Optional<ObservableValue<Image>> avatar = GroupMemberToBBMCoreAvatarLookup.groupMemberToBBMCoreAvatarLookup(content);
					if(avatar.isPresent()){
						viewHolder.updatePhoto.setObservableImage(avatar.get());
					}else{
						viewHolder.updatePhoto.setImageResource(com.torrotia.R.drawable.dftpicgroup);
					}

					viewHolder.updateMessage.setText(userName);
					viewHolder.updateMessage.setTextColor(Color.BLACK);

					// Each bind of an admin row records or overwrites the URI for that position,
					// which the long-click handler and the delete item later look up.
					mAdmins.put(position, gm.uri);
				}
			}
		}
	}
}
