/*
 * Receives an image shared from another app, lists the user's groups, and when one is tapped
 * starts GroupPictureUploadActivity with that group's URI and the image's file path, then closes.
 * The image URI comes from the EXTRA_STREAM extra or, after recreation, from saved state; without
 * one the activity ends through Util.checkStateOrFinish. GroupAdapter draws each group's icon and
 * name from the model's group list.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.Image;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.util.Mutable;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.lanraria.WatchedActivity;

/**
 * Lets the user pick a group to share an incoming image with, then hands
 * the image to GroupPictureUploadActivity.
 */

public class GroupPictureShareActivity extends WatchedActivity {


    /**
     * Shared image URI; written to the saved state under EXTRA_STREAM so it survives recreation.
     */
    private Uri mImageUri;
    private ListView mGroupList;
    private ActionBar mActionBar;
    private Button mAbCancel;
    private TextView mAbHeader;
    private GroupAdapter mGroupAdapter;
    private final GroupsModel mGroupsModel = Alaska.getGroupsModel();

    public GroupPictureShareActivity(){
        // Registers a SheetActivityLifeCycleListener on this activity as soon as it is
        // constructed.
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_pictureshare);

        Ln.lc("onCreate", GroupPictureShareActivity.class);
        final Intent intent = getIntent();
        mImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        // Saved state is consulted only when the launching intent carries no stream URI.
        if (mImageUri == null && savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable(Intent.EXTRA_STREAM);
        }

        // A true return is treated as the activity having been ended, so onCreate stops before
        // building any views.
        if (Util.checkStateOrFinish(this, mImageUri != null, "Image URI can not be null")) {
            return;
        }

        mActionBar = getActionBar();

        mActionBar.setCustomView(R.layout.bar_logo_classic);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mAbCancel = (Button) mActionBar.getCustomView().findViewById(R.id.ab_cancel);
        mAbHeader  = (TextView) mActionBar.getCustomView().findViewById(R.id.actionbar_logo_header);
        mAbHeader.setText(getResources().getString(R.string.group_pictureshare_dialog_abheader));

        mAbCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        mGroupList = (ListView) findViewById(R.id.GroupMessage_group_message_list);

        mGroupAdapter = new GroupAdapter(mGroupsModel.getGroupList());
        mGroupList.setAdapter(mGroupAdapter);
        mGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
                final Intent intent = new Intent(GroupPictureShareActivity.this,
                        GroupPictureUploadActivity.class);

                final Group group = mGroupAdapter.getItem(pos);
                // Uses the same "groupUri" key that GroupPictureActivity passes to the upload
                // screen.
                intent.putExtra("groupUri", group.uri);
                // The content URI is resolved to a file path through the media store, whereas
                // GroupPictureActivity passes the URI string itself.
                intent.putExtra("picturePath", ImageUtil.getFilePathFromMediaStore(GroupPictureShareActivity.this, mImageUri));
                startActivity(intent);
                // Finishing removes this chooser from the back stack, so leaving the upload screen
                // does not return to it.
                finish();
            }
        });

    }
    @Override
    protected void onPause() {
        Ln.lc("onPause", GroupPictureShareActivity.class);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Ln.lc("onSaveInstanceState", GroupPictureShareActivity.class);
        outState.putParcelable(Intent.EXTRA_STREAM, mImageUri);
    }

    public class GroupAdapter extends ObservableListAdapter<Group> {
        /**
         * Kept as a typed reference so getItem can return a Group directly.
         */
        final StateAwareList<Group> mGList;

        public GroupAdapter(final StateAwareList<Group> groups) {
            super(groups);
            mGList = groups;
        }

        @Override
        public Group getItem(final int position) {
            return mGList.get(position);
        }

        @Override
        protected View createView(final int position, View view, final ViewGroup parent) {
            if (view == null) {
                // Inflating with the parent but without attaching gives the row its layout
                // parameters from the list.
                final LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                view = inflater.inflate(R.layout.group_message_list_item, parent, false);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.updatePhoto = (ObservingImageView) view.findViewById(R.id.message_updatePhoto);
                viewHolder.updateMessage = (TextView) view.findViewById(R.id.message_updateMessage);
                view.setTag(viewHolder);
            }
            return view;

        }

        /*
         *   (non-Javadoc)
         * @see com.torrotia.ui.ObservableListAdapter#updateView(int, android.view.View, java.lang.Object)
         */
        @Override
        protected void updateView(final int position, final View view, final Group content) {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            final String groupName = content.name;

            try {
                // An empty customIcon means a built-in icon: content.icon indexes
                // R.array.group_icons, and getResourceId falls back to 0 when the entry has no
                // resource.
                if (content.customIcon.isEmpty()) {
                    final int icon = (int) content.icon;
                    final TypedArray iconArray = getResources().obtainTypedArray(R.array.group_icons);
                    viewHolder.updatePhoto.setImageResource(iconArray.getResourceId(icon, 0));
                    iconArray.recycle();
                } else {

                    // group icon is a path to a custom graphic
                    final Drawable groupAvatar = Drawable.createFromPath(content.customIcon);

                    // Fall back to the default group icon if the custom icon can't be loaded
                    if (groupAvatar == null) {
                        // A custom icon path that cannot be decoded falls back to the default
                        // group drawable.
                        viewHolder.updatePhoto.setImageResource(R.drawable.group_default);
                    } else {
                        // The decoded drawable is wrapped in an Image inside a Mutable because
                        // ObservingImageView takes an observable image.
                        final Mutable<Image> mutableAvatar = new Mutable<Image>(new Image(groupAvatar));
                        viewHolder.updatePhoto.setObservableImage(mutableAvatar);
                    }
                }

                // show group name
                viewHolder.updateMessage.setText(groupName);
                // Opaque black in ARGB form, alpha 0xff.
                viewHolder.updateMessage.setTextColor(0xff000000);

            } catch (final NullPointerException npe) {
                finish();
            }
        }
    }
    /**
     * Caches a row's icon and name views so updateView avoids repeated lookups.
     */
    protected class ViewHolder {
        ObservingImageView updatePhoto;
        TextView updateMessage;
    }
}
