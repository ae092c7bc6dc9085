/*
 * Shows a group's profile: an action-bar icon and name, a footer QR action, and a three-way
 * selector that swaps details, updates and members fragments, with members shown first. Tapping
 * the icon opens an icon chooser, and onActivityResult dispatches on the returned code: 200 stock
 * icon, 300 picture file, 400 picture to crop, which relaunches a cropper with request 500. Each
 * branch updates the shown icon and mCustomIcon or selectedStockIconForGroup, then
 * messageIconUpdated sends a list-change message to the groups model. While resumed, an observable
 * monitor redraws the icon, name and footer visibility from the group's stored data.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.ThreeButtonSegmentedControl;
import com.torrotia.ui.fragments.GroupDetailsFragment;
import com.torrotia.ui.fragments.GroupMembersFragment;
import com.torrotia.ui.fragments.GroupUpdatesFragment;
import com.torrotia.util.Existence;
import com.torrotia.util.ImageFetcher;
import com.torrotia.util.graphics.ImageUtil;
import com.google.zxing.client.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupProfileActivity extends GroupChildActivity {
    protected RelativeLayout mRootView;
    private FooterActionBar mFooterActionBar;
    protected ThreeButtonSegmentedControl mThreeButtonFragmentSelector;
    private ObservingImageView mBarGroupIcon;
    private InlineImageTextView mBarGroupName;
    /**
     * Position picked in the stock icon chooser; sent as the "icon" value by messageIconUpdated.
     */
    private long selectedStockIconForGroup;
    /**
     * Index of the fragment now shown, using the selector's numbering: 0 details, 1 updates, 2
     * members.
     */
    private int mActiveFragment;
    /**
     * Empty means a stock icon; otherwise it holds the file path or location string of the custom
     * picture.
     */
    private String mCustomIcon = "";
    private final AppModel mModel = Alaska.getModel();

    public GroupProfileActivity() {
        super(MainActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_details_activity);
        mRootView = (RelativeLayout)findViewById(R.id.group_details_activity_root);

        Ln.lc("onCreate", GroupProfileActivity.class);

        mFooterActionBar = (FooterActionBar) findViewById(R.id.bbm_footer);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.icon_qr, R.string.bbm_qr_nameplate), 0);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        mThreeButtonFragmentSelector = (ThreeButtonSegmentedControl) findViewById(R.id.three_button_fragment_selector);
        mThreeButtonFragmentSelector.setOnOptionSelectedListener(mThreeButtonFragmentSelectorListener);

        // Set up custom action bar
        getActionBar().setCustomView(R.layout.group_details_actionbar);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mBarGroupIcon = (ObservingImageView)getActionBar().getCustomView().findViewById(R.id.group_details_actionbar_image);
        mBarGroupName = (InlineImageTextView)getActionBar().getCustomView().findViewById(R.id.group_details_actionbar_name);

        mBarGroupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The request code here is not checked; onActivityResult dispatches on the
               // chooser's result code instead.
               startActivityForResult(new Intent(GroupProfileActivity.this, GroupsIconActivity.class), 1);
            }
        });

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        GroupMembersFragment groupProfileMembers = new GroupMembersFragment();
        Bundle args = new Bundle();
        args.putString("groupUri", getGroupUri());
        groupProfileMembers.setArguments(args);
        ft.replace(R.id.group_details_fragment_container, groupProfileMembers);
        ft.commit();
        // Setting the index to 2 before selecting option 2 means that selection takes the
        // showContent branch instead of replacing the members fragment again.
        mActiveFragment = 2;
        mThreeButtonFragmentSelector.selectOption(2);
    }

    private String getUserIconTempPath() {
        final Group group = mModel.getGroups().getGroup(getGroupUri());
        final File dstPath = new File(getFilesDir().getAbsolutePath(), "tmp/transfer");
        dstPath.mkdirs();
        // The file is named after the group's unique name, e.g. "abc" gives
        // "<files>/tmp/transfer/abc.jpg".
        final String dstFilePath = dstPath.getAbsolutePath() + File.separator + group.groupUniqueName + ".jpg";
        return dstFilePath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 500 is the cropper launched from the 400 branch below, so this handles the
    	// cropped result.
    	if( (data != null)  && (resultCode == RESULT_OK) && ( requestCode == 500 ) ) {
    		String dstFilePath = "";
            Bundle picData = data.getExtras();
            if (picData != null) {
                // The cropped image comes back as a Bitmap in the "data" extra.
                Bitmap croppedBitmap = (Bitmap) picData.getParcelable("data");
                if (croppedBitmap != null) {
                    try {
                        dstFilePath = getUserIconTempPath();
                        ImageUtil.compressJpegImage(croppedBitmap, dstFilePath, false);
                    } catch (Exception ex) {
                        Ln.e(ex);
                        // Resetting the path makes the check below return without touching the
                        // icon or sending a message.
                        dstFilePath = "";
                    }
                }
            }
            if (dstFilePath.isEmpty()) {
                return;
            }

        	// The cropped file is loaded at the cropped-icon size, replacing the preview shown
        	// when cropping began.
        	ImageFetcher imageFetcher = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.cropped_icon_height_width));
        	imageFetcher.loadImage(dstFilePath, mBarGroupIcon);
        	mCustomIcon = dstFilePath;
        	// Passes 500, which messageIconUpdated treats as an icon change, so both icon fields
        	// are sent.
        	messageIconUpdated(requestCode);
    	}
    	else
    	{
    		if (resultCode == 200)
    		{
    			if(data != null)
    			{
    				// Missing extras default to 0 for the resource id and the position.
    				int result = data.getIntExtra("group_icon_resource_id", 0);
    				mBarGroupIcon.setImageResource(result);
    				selectedStockIconForGroup = data.getIntExtra("group_icon_position", 0);
    				// Clearing the custom icon marks the group as using the chosen stock icon.
    				mCustomIcon = "";
    			}

    		}
    		else if(resultCode == 400)
    		{
    			Uri pictureLocation = null;
    			// we need to initiate the image crop here
	    		String location = data.getStringExtra("picture_location");
	    		if(location != null)
	    		{
	    			pictureLocation = Uri.parse(location);
	    			// The picture is shown at small size right away while the cropper runs; its
	    			// result comes back through request 500.
	    			ProfileIconSourceActivity.launchCropper(this, 500, pictureLocation);
	    			ImageFetcher imageFetcher = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.small_icon_height_width));
                	imageFetcher.loadImage(location, mBarGroupIcon);
                	mCustomIcon = location;
	    		}
    		}
    		else if(resultCode == 300)
    		{
    			if(data != null)
    			{
	    			String result = data.getStringExtra("picture_location");
	    			if (result != null)
	    			{
	    				Log.i("GroupsIconActivity", "Data is =>"+result);
	    				File f = new File(result);
						// The file is read only when it exists; the drawable is set as the view's
						// background and the stream is closed in finally.
						if (f != null && f.exists())
						{
	    				FileInputStream fis = null;
						try {
							fis = new FileInputStream(f);
		    				mBarGroupIcon.setBackgroundDrawable(Drawable.createFromStream(fis, null));
		    				mCustomIcon = result;
						} catch (FileNotFoundException e) {
	                    	Ln.e(e);
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
									Ln.e(e);
								}
							}
						}
	    				}
	    			}
	    		}
    		}
    		// Called for every result code here; messageIconUpdated adds entries only for 200, 300
    		// and 500, so any other code sends an empty list.
    		messageIconUpdated(resultCode);
    	}
    }

    /**
     * Builds entries carrying the group URI with the stock icon position and the custom icon path,
     * then sends them as a "group" list change.
     */
    private void messageIconUpdated(int resultCode) {
    	try {
    		JSONObject obj = new JSONObject();
			List<JSONObject> messageList = new LinkedList<JSONObject>();
			if(resultCode == 200
					|| resultCode == 300
					|| resultCode == 500)
			{
				messageList.add(obj.put("uri", getGroupUri()).put("icon", ""+selectedStockIconForGroup));
				messageList.add(obj.put("uri", getGroupUri()).put("customIcon", mCustomIcon));
			}
			// Sent even when the list is empty.
			mModel.getGroups().send(GroupsModel.Msg.requestListChange(messageList, "group"));
		} catch (JSONException e) {
            Ln.e(e);
		}
	}

    private final ThreeButtonSegmentedControl.OnThreeButtonSelectorListener mThreeButtonFragmentSelectorListener = new ThreeButtonSegmentedControl.OnThreeButtonSelectorListener() {

        @Override
        public void onSelectOption(int selectedOption) {
            FragmentTransaction ft;
            // Choosing the option already shown just shows the content; no fragment is replaced.
            if (mActiveFragment == selectedOption) {
                showContent();
            } else {
                ft = getFragmentManager().beginTransaction();

                switch (selectedOption) {
                case 0:
                    Bundle updatesData = new Bundle();
                    updatesData.putString("groupUri", getGroupUri());
                    GroupDetailsFragment groupProfileDetails = new GroupDetailsFragment();
                    groupProfileDetails.setArguments(updatesData);
                    ft.replace(R.id.group_details_fragment_container, groupProfileDetails);
                    break;
                case 1:
                    Bundle groupProfileUpdateArgs = new Bundle();
                    groupProfileUpdateArgs.putString("groupUri", getGroupUri());
                    GroupUpdatesFragment groupProfileUpdates = new GroupUpdatesFragment();
                    groupProfileUpdates.setArguments(groupProfileUpdateArgs);
                    ft.replace(R.id.group_details_fragment_container, groupProfileUpdates);
                    break;
                case 2:
                    Bundle args = new Bundle();
                    args.putString("groupUri", getGroupUri());
                    GroupMembersFragment groupProfileMembers = new GroupMembersFragment();
                    groupProfileMembers.setArguments(args);
                    ft.replace(R.id.group_details_fragment_container, groupProfileMembers);
                    break;
                }
                // The new index is stored before committing, so a fast second tap on the same
                // option takes the branch above.
                mActiveFragment = selectedOption;
                showContent();
                ft.commit();
                // Lets the newly shown fragment's options menu be built.
                invalidateOptionsMenu();
            }
        }
    };

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onBackAction() {
            goUp();
        }

        @Override
        public void onAction(int identifier) {
            switch(identifier) {
                // Identifier 0 is the QR action added to the footer at index 0 in onCreate.
                case 0:
                    Intent intent = new Intent(GroupProfileActivity.this, ShowGroupBarCodeActivity.class);
                    intent.putExtra("groupUri", getGroupUri());
                    startActivity(intent);
                    break;
            }
        }

        @Override
        public void onOverflowAction() {
            // not used
        }
    };

    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            final Group group = mModel.getGroups().getGroup(getGroupUri());
            // Nothing is updated until the group is known to exist, so a group that is still
            // loading or missing leaves the bar as it is.
            if (group.exists == Existence.YES) {

                // The QR invite action is hidden when the user is not an admin and non-admins may
                // not invite.
                mFooterActionBar.setActionHidden(0, !group.isAdmin && !group.allowNonAdminToInvite);

                Drawable avatar = null;
                // A custom icon path is tried first; if it is empty or fails to decode, the stock
                // array is used, e.g. icon 3 picks the fourth drawable.
                if (!group.customIcon.isEmpty()) {
                    avatar = Drawable.createFromPath(group.customIcon);
                }

                if (avatar == null) {
                    final TypedArray icons = getResources().obtainTypedArray(R.array.avatarIconList);
                    avatar = icons.getDrawable((int)group.icon);
                    // The TypedArray is recycled as soon as the drawable has been read.
                    icons.recycle();
                }

                mBarGroupIcon.setImageDrawable(avatar);
                mBarGroupName.setText(group.name);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupProfileActivity.class);
        // Activated on resume and disposed on pause, so the bar is refreshed only while the screen
        // is in the foreground.
        mMonitor.activate();
    }



    @Override
    public void onPause() {
        mMonitor.dispose();
        super.onPause();
        Ln.lc("onPause", GroupProfileActivity.class);
    }

}
