/*
 * Collects the settings for a new group on one screen and sends a single create message to the
 * groups model when the header's positive button is pressed. onCreate binds the name, description,
 * invite switch and icon button, and wires listeners that keep three fields current: the invite
 * flag, the stock icon position and the custom icon path. The icon button opens GroupsIconActivity
 * with request code 1. onActivityResult reads the result code to pick a stock icon, take a ready
 * picture path, or start a crop that returns under request code 500. An empty mCustomIcon at
 * create time means the stock icon position is sent instead of a custom image.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.util.ImageFetcher;
import com.torrotia.util.graphics.ImageUtil;
import com.lanraria.WatchedActivity;
import com.google.zxing.client.android.R;

import java.io.File;

/**
 * Handles the creation of new Groups inside of the Bbm app.  For each:
 * 
 * 1. Get the Invite Permissions Flag
 * 2. Set the Group Name
 * 3. Set the Group Description
 */

public class NewGroupActivity extends WatchedActivity {

	
	private HeaderButtonActionBar mHeaderActionBar;
	private ImageButton mGroupIconButton;
    private Switch mAllowInviteSwitch;
    private EditText mGroupName;
    private EditText mGroupDescription;
    /**
     * Position reported by GroupsIconActivity with result 200; it stays 0 until a stock icon is
     * picked and is only sent while mCustomIcon is empty.
     */
    private long mSelectedStockIconForGroup;
    /**
     * Mirrors the invite switch; onCreate sets it true to match the switch's initial checked
     * state, and the switch's change listener updates it afterwards.
     */
    private boolean mAllowNonAdminToInvite;
    /**
     * Path or URI string of a chosen picture; the empty string marks that no custom icon is
     * chosen, and the create button calls equals on it, so it must stay non-null.
     */
    private String mCustomIcon = "";
    
	/**
	 * Registers the sheet life-cycle listener at construction so it is in place before any
	 * life-cycle callback, including onCreate.
	 */
	public NewGroupActivity() {
		addLifeCycleListener(new SheetActivityLifeCycleListener());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newgroup);

        Ln.lc("onCreate", NewGroupActivity.class);

		mAllowInviteSwitch = (Switch)findViewById(R.id.allow_non_admin_invite_switch);
		// Checked by default, matching the initial value given to mAllowNonAdminToInvite below.
		mAllowInviteSwitch.setChecked(true);
		mGroupIconButton = (ImageButton)findViewById(R.id.add_group_image_button);
		mGroupName = (EditText)findViewById(R.id.newgroup_name_text);
		// The limiter watcher caps the name at 20 characters and the description below at 96.
		StringLimiterTextWatcher.addTextWatcher(mGroupName, 20);
		mGroupDescription = (EditText)findViewById(R.id.newgroup_description_text);
        StringLimiterTextWatcher.addTextWatcher(mGroupDescription, 96);
        mAllowNonAdminToInvite = true;

		final GroupsModel groupsModel = Alaska.getGroupsModel();

		// Header
		mHeaderActionBar = new HeaderButtonActionBar(this, getResources().getString(R.string.newgroup_header_label_text), getResources().getString(R.string.cancel_narrowbutton), getResources().getString(R.string.create_narrowbutton));
		
        // Disable the create button initially
        mHeaderActionBar.setPositiveButtonEnabled(false);
        
		// Buttons
		mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		// Builds the create message from the field values at click time. The branch only chooses
		// between sending the stock icon position and the custom icon path, and both branches
		// attach the localized name for the group's general discussion conversation.
		mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
			    if (mCustomIcon.equals("")) {
    			    groupsModel.send(GroupsModel.Msg.groupCreateNew(mAllowNonAdminToInvite, mGroupName.getText().toString())
    			            .icon(mSelectedStockIconForGroup).description(mGroupDescription.getText().toString())
    			            .localizedGeneralDiscussionConversationName(getString(R.string.general_discussion)));
    			    finish();
			    } else {
                    groupsModel.send(GroupsModel.Msg.groupCreateNew(mAllowNonAdminToInvite, mGroupName.getText().toString())
                            .customIcon(mCustomIcon).description(mGroupDescription.getText().toString())
                            .localizedGeneralDiscussionConversationName(getString(R.string.general_discussion)));
			    }
				finish();
			}

		});

		// Set the custom action bar
		final ActionBar actionBar = getActionBar();
		// The header view fills the action bar, and showing only the custom view replaces the
		// default title display.
		actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// Add a text watcher to enabled / disable the create button 
		final TextWatcher tw = new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable s) {}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {}

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
				// Enable or disable create button based on if there is text in group name.
				mHeaderActionBar.setPositiveButtonEnabled(mGroupName.length() > 0);
			}

		};
		// Only the name is watched, so an empty description never blocks creation; typing a name
		// and then deleting it disables the button again.
		mGroupName.addTextChangedListener(tw);
		mAllowInviteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAllowNonAdminToInvite = isChecked;				
			}
			
		});
		mGroupIconButton.setOnClickListener(new View.OnClickListener() {
		    @Override
            public void onClick(View v) {
                // Request code 1 is what onActivityResult checks to recognise the icon picker's
                // reply.
                startActivityForResult(new Intent(NewGroupActivity.this, 
                        GroupsIconActivity.class), 
                        1);
            }
        });
		
		// Show the soft keyboard when the activity opens.
        NewGroupActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
    @Override
    protected void onPause() {
        Ln.lc("onPause", NewGroupActivity.class);
        super.onPause();
    }
    
    /**
     * 
     * @return absolute path name of the tmp/transfer directory path used for cropping
     */
    private String getUserIconTempPath() {
        // Creates tmp/transfer under the app's private files directory when needed. Every crop
        // writes to the same newGroup.jpg, so a later crop overwrites an earlier one.
        File dstPath = new File(getFilesDir().getAbsolutePath(), "tmp/transfer");
        dstPath.mkdirs();
        String dstFilePath = dstPath.getAbsolutePath() + File.separator
                + "newGroup" + ".jpg";
        return dstFilePath;
    }

   @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent imageReturnedIntent) {
       // Request code 500 is the crop started in case 400 below. The cropped bitmap arrives in the
       // "data" extra and is saved as a JPEG at the fixed temp path, then shown on the button and
       // kept as the custom icon.
       if (imageReturnedIntent != null && resultCode == RESULT_OK && requestCode == 500) {
            // we have an intent and it was successful.
            Bitmap bmp;
            String dstFilePath = "";
            Bundle extras = imageReturnedIntent.getExtras();
            if (extras != null) {
                bmp = (Bitmap) extras.getParcelable("data");
                try {
                    dstFilePath = getUserIconTempPath();
                    ImageUtil.compressJpegImage(bmp, dstFilePath, false);
                } catch (Exception exc) {
                    Ln.e(exc);
                    dstFilePath = "";
                }
            }
            mGroupIconButton = (ImageButton)findViewById(R.id.add_group_image_button);
            ImageFetcher imgFetch = new ImageFetcher(this,
                    getResources().getDimensionPixelSize(R.dimen.profile_picture_size));
            imgFetch.loadImage(dstFilePath, mGroupIconButton);
            mCustomIcon = dstFilePath;
            
       } else if (requestCode == 1 && resultCode != RESULT_CANCELED && imageReturnedIntent != null) {
           switch (resultCode) {
                case 200:
                    // The resource id is only used to show the icon on the button; the separate
                    // position extra is what gets sent. Both default to 0 when absent.
                    int result = imageReturnedIntent.getIntExtra("group_icon_resource_id", 0);
                    mGroupIconButton = (ImageButton)findViewById(R.id.add_group_image_button);
                    mGroupIconButton.setImageResource(result);
                    mSelectedStockIconForGroup = imageReturnedIntent.getIntExtra("group_icon_position", 0);
                    break;
                case 300:
                    final String destination = imageReturnedIntent.getStringExtra("picture_location");
                    // A missing location leaves the previous icon choice unchanged.
                    if (destination != null) {
                        mGroupIconButton = (ImageButton)findViewById(R.id.add_group_image_button);
                        ImageFetcher imgFetch = new ImageFetcher(this,
                                getResources().getDimensionPixelSize(R.dimen.profile_picture_size));
                        imgFetch.loadImage(destination, mGroupIconButton);
                        mCustomIcon = destination;
                    }
                    break;
                case 400:
                    final String fileUri = imageReturnedIntent.getStringExtra("picture_location");
                    if (fileUri != null) {
                        // Starts the crop under request code 500 and shows the uncropped picture
                        // in the meantime; if the crop succeeds, its saved file replaces
                        // mCustomIcon.
                        ProfileIconSourceActivity.launchCropper(this,
                                500,
                                Uri.parse(fileUri));
                        mGroupIconButton = (ImageButton)findViewById(R.id.add_group_image_button);
                        ImageFetcher imgFetch = new ImageFetcher(this,
                                getResources().getDimensionPixelSize(R.dimen.profile_picture_size));
                        imgFetch.loadImage(fileUri, mGroupIconButton);
                        mCustomIcon = fileUri;
                    }
                    break;
            }
        }
    }
}
