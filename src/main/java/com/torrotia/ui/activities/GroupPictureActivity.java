/*
 * Shows one group's pictures in two grids, every picture and a capped list of the most recently
 * commented ones, and lets the user add a picture from the gallery or the camera. onCreate wires
 * the footer actions, the action bar header and both adapters; the recent grid is backed by a
 * ComputedList that filters and sorts the group's picture list. An ObservableMonitor, activated in
 * onResume and disposed in onPause, fills the header and switches which sections are visible.
 * Picker results arrive in onActivityResult, which forwards the chosen image URI to
 * GroupPictureUploadActivity.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupPicture;
import com.torrotia.groups.GroupPictureComment;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.util.Existence;
import com.torrotia.util.ImageResizer;
import com.torrotia.util.StringUtil;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class GroupPictureActivity extends GroupChildActivity {

    /**
     * Extra key for the group URI; the profile, upload and comments activities all receive the
     * group under this key.
     */
    private static final String GROUP_URI = "groupUri";
    /**
     * Request codes let onActivityResult tell a gallery pick from a camera capture, since each
     * result carries its image differently.
     */
    private static final int REQUEST_PHOTO_FROM_FILE = 1;
    private static final int REQUEST_PHOTO_FROM_CAMERA = 2;

    private ActionBar actionBar;
    private InlineImageTextView barGroupName;
    private InlineImageTextView barGroupDescription;
    private TextView memberCount;
    private LinearLayout groupPictureAll;
    private LinearLayout groupPictureRecent;
    private RelativeLayout groupPicFull;
    private RelativeLayout groupPicEmpty;
    private GridView groupPictureGridAll;
    private GridView groupPictureGridRecent;
    private ImageAdapter adapterAll;
    private ImageAdapter adapterRecent;
    private Button addPicture;
    /**
     * Launching intent; its "addpic" extra decides whether a cancelled picker closes this screen,
     * and it is set to false once an image has been chosen so later cancels only return.
     */
    private Intent mIntent;
    private final AppModel mModel = Alaska.getModel();
    private FooterActionBar mFooterActionBar;
    /**
     * Set just before the camera starts and read back in onActivityResult, because the camera
     * result path does not use the returned intent; it is kept in saved state so it survives
     * recreation.
     */
    private Uri mCameraFileUri = null;
    private static final String STATE_CAMERA_FILEURI = "cameraFileUri";
    private ObservingImageView barGroupIcon;

    public GroupPictureActivity() {
        super(MainActivity.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The activity can be destroyed while the camera app is in front; without saving this URI
        // the camera result would find it null and nothing would be uploaded.
        outState.putParcelable(STATE_CAMERA_FILEURI, mCameraFileUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", GroupPictureActivity.class);

        if (savedInstanceState != null) {
            mCameraFileUri = savedInstanceState.getParcelable(STATE_CAMERA_FILEURI);
        }

        setContentView(R.layout.group_pictures);

        //Is a picture being passed to upload?
        mIntent = getIntent();
        final boolean isAddPicture = mIntent.getBooleanExtra("addpic", false);
        // The picker opens automatically only on a first creation; on a recreation (for example
        // after rotation) the picker was already launched, so opening it again would show it
        // twice.
        if (isAddPicture && savedInstanceState == null) {
            launchPicturePicker();
        }

        // Instantiate FooterActionBar.
        mFooterActionBar = (FooterActionBar) findViewById(R.id.footerActionBar);
        // The indexes 0 and 1 given here are the positions that mFooterActionBarListener.onAction
        // switches on, so they must stay in step.
        mFooterActionBar.addAction(new ActionBarItem(this,
                R.drawable.ic_mmenu_gallery, R.string.footer_gallery),
                0);
        mFooterActionBar.addAction(new ActionBarItem(this,
                R.drawable.ic_footer_camera, R.string.footer_camera),
                1);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        // Show only the custom action bar view.
        ActionBar actionBar = getActionBar();
        // Replaces the standard title with the custom group header layout; only the custom view is
        // displayed.
        actionBar.setCustomView(R.layout.bar_group_headerview);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.actionBar = actionBar;

        barGroupIcon = (ObservingImageView) actionBar.getCustomView().findViewById(R.id.barGroupIcon);
        barGroupName = (InlineImageTextView) actionBar.getCustomView().findViewById(R.id.barGroupName);
        barGroupDescription = (InlineImageTextView) actionBar.getCustomView().findViewById(R.id.barGroupDescription);
        memberCount = (TextView) actionBar.getCustomView().findViewById(R.id.member_count);

        addPicture = (Button) findViewById(R.id.addPhoto);
        addPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                launchPicturePicker();
            }
        });
        // The group icon, name and description all open the group profile through headerLaunch.
        barGroupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                headerLaunch();
            }
        });

        barGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                headerLaunch();
            }
        });

        barGroupDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                headerLaunch();
            }
        });

        groupPicFull = (RelativeLayout) findViewById(R.id.group_photo_section_full);
        groupPicEmpty = (RelativeLayout) findViewById(R.id.group_photo_section_empty);
        groupPictureAll = (LinearLayout) findViewById(R.id.group_picture_section_all);
        groupPictureRecent = (LinearLayout) findViewById(R.id.group_picture_section_recent);
        groupPictureGridAll = (GridView) findViewById(R.id.group_picture_grid_all);
        groupPictureGridRecent = (GridView) findViewById(R.id.group_picture_grid_recent);

        // The all-pictures grid uses the model's sorted picture list for this group and adapter
        // type 0, which shows the favorite and update overlays.
        adapterAll = new ImageAdapter(
                mModel.getGroups().getSortedGroupPictures(getGroupUri()),
                0);
        groupPictureGridAll.setAdapter(adapterAll);
        groupPictureGridAll.setOnItemClickListener(mOnAllItemClickListener);


        // The recent list is derived from the group's picture list: pictures with comments only,
        // newest comment first, cut to a maximum count.
        final ComputedList<GroupPicture> recentlyCommentedGroupPictures = new ComputedList<GroupPicture>() {
            // Read once when the list is built; a value of zero or less turns the recent section
            // off, since compute then always returns an empty list.
            private final int mMaxRecentPictures = getResources().getInteger(R.integer.group_picture_recently_commented_max);

            @Override
            protected List<GroupPicture> compute() {
                final StateAwareList<GroupPicture> groupPictureList
                    = mModel.getGroups().getGroupPictureList(getGroupUri());

                // If we're waiting for the data to be loaded or if
                // they turned off picture recency, we'll just return
                // an empty list.
                final ArrayList<GroupPicture> noIndicator = new ArrayList<GroupPicture>();
                // While the model is still loading the pictures, an empty list is returned instead
                // of a partial result.
                if (groupPictureList.isPending() || mMaxRecentPictures <= 0) {
                    return noIndicator;
                }

                // Build the list of commented pictures that we'll later sort.
                final LinkedList<GroupPicture> recentlyCommentedList = new LinkedList<GroupPicture>();
                for (int i = 0; i < groupPictureList.size(); ++i) {
                    final GroupPicture groupPicture = groupPictureList.get(i);
                    // A picture counts as commented only when its lastCommentTimestamp is
                    // positive, so pictures with no comments never appear here.
                    if (groupPicture.lastCommentTimestamp > 0) {
                        recentlyCommentedList.addLast(groupPicture);
                    }
                }

                // Sort based on the last comment timestamp.
                // Sort in descending order, so most recent comment first.
                Collections.sort(recentlyCommentedList, new comparator());
                
                // Build the list limited to the maximum number of pictures
                final int numRecentlyCommented = Math.min(mMaxRecentPictures, recentlyCommentedList.size());
                final ArrayList<GroupPicture> list = new ArrayList<GroupPicture>(numRecentlyCommented);
                for (final GroupPicture groupPicture : recentlyCommentedList) {
                    list.add(groupPicture);
                    // Stops copying once the computed length is reached; when nothing is commented
                    // the loop never runs and an empty list is returned.
                    if (list.size() == numRecentlyCommented) {
                        break;
                    }
                }
                return list; 
            }
        };
        adapterRecent = new ImageAdapter(
                recentlyCommentedGroupPictures,
                1);
        groupPictureGridRecent.setAdapter(adapterRecent);
        groupPictureGridRecent.setOnItemClickListener(mOnRecentItemClickListener);

        // Sends a groupClearSplatGroup message for this group's "Pictures" section each time
        // onCreate runs, recreations included.
        mModel.getGroups().send(GroupsModel.Msg.groupClearSplatGroup(getGroupUri(), "Pictures"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupPictureActivity.class);
        // The monitor updates the header and sections only between onResume and onPause, so it
        // never touches views while the activity is in the background.
        mMonitor.activate();
    }

    @Override
    protected void onPause() {
        mMonitor.dispose();
        Ln.lc("onPause", GroupPictureActivity.class);
        // Stops the TimeInGroupPhoto timer of the app's event tracker when the screen is paused.
        Alaska.getInstance().getEventTracker().stopTimer(EventTracker.Property.TimeInGroupPhoto);
        super.onPause();
    }

    private void launchCameraPicker() {

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output URI is stored in the field before the camera starts so onActivityResult can
        // locate the captured file.
        mCameraFileUri = ImageUtil.getOutputMediaFileUri(1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraFileUri);
        startActivityForResult(intent, REQUEST_PHOTO_FROM_CAMERA);

    }

    public void headerLaunch() {
        final Intent i = new Intent(this, GroupProfileActivity.class);
        i.putExtra(GROUP_URI, getGroupUri());
        startActivity(i);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick ends the activity only if it was opened just to add a picture
        // and no image has been chosen yet.
        if (resultCode != RESULT_OK) {
            if (mIntent.getBooleanExtra("addpic", false)) { // launched only to add a picture
                finish();
            }
            return;
        }

        Uri selectedImageUri = null;
        if (requestCode == REQUEST_PHOTO_FROM_FILE) {
            if (data != null) {
                // Gallery results normally carry the image in getData; when they don't, the
                // intent's action string is parsed as a URI instead.
                if (data.getData() != null) {
                    selectedImageUri = data.getData();
                    mIntent.putExtra("addpic", false);
                } else if (data.getAction() != null) {
                    selectedImageUri = Uri.parse(data.getAction());
                }
            }
        } else if (requestCode == REQUEST_PHOTO_FROM_CAMERA) {
            // For the camera the file written to the stored output URI is used, and
            // ImageUtil.scanMedia is given that new file.
            selectedImageUri = mCameraFileUri;
            ImageUtil.scanMedia(getApplicationContext(), selectedImageUri);
        }
        Ln.v("selectedImageUri " + StringUtil.safeToString(selectedImageUri));

        // With no URI (for example an empty gallery result) nothing is started and the activity
        // stays on the grid.
        if (selectedImageUri != null) {
            Intent intent = new Intent(this, GroupPictureUploadActivity.class);
            mIntent.putExtra("addpic", false);
            intent.putExtra(GROUP_URI, getGroupUri());
            intent.putExtra("picturePath", selectedImageUri.toString());
            startActivity(intent);
        }
    }

    private void launchPicturePicker() {
        final Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The URI passed as EXTRA_OUTPUT here is not stored; for gallery picks onActivityResult
        // reads the image from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtil.getOutputMediaFileUri(1));
        startActivityForResult(intent, REQUEST_PHOTO_FROM_FILE);
    }

    /**
     * Binds GroupPicture items to grid cells; mType 0 uses the all-pictures cell with like and
     * splat overlays, any other value uses the recent cell with a comment counter.
     */
    public class ImageAdapter extends ObservableListAdapter<GroupPicture> {

        private final int mType;

        /**
         * ImageAdapter constructor
         *
         * @param list     The ObservableList of GroupPicture items
         * @param typeGrid 0 for the grid of all pictures, 1 for the recently commented grid
         */
        public ImageAdapter(final ObservableList<GroupPicture> list, final int typeGrid) {
            super(list);
            mType = typeGrid;
        }

        @Override
        protected View createView(int position, View view, ViewGroup parent) {

            // Cells are inflated only when no recycled view is passed in; the ViewHolder stored as
            // the tag saves repeated findViewById lookups in updateView.
            if (view == null) {
                final LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(0 == mType ?
                        R.layout.group_pictures_gridcell_all : R.layout.group_pictures_gridcell_recent, null);
                final ViewHolder vh = new ViewHolder();
                vh.pic = (ImageView) view.findViewById(R.id.group_pictures_gridcell_pic);
                vh.like = (ImageView) view.findViewById(R.id.group_pictures_gridcell_like);
                vh.splat = (ImageView) view.findViewById(R.id.group_pictures_gridcell_splat);
                vh.counter = (TextView) view.findViewById(R.id.group_pictures_gridcell_counter);
                view.setTag(vh);
            }

            return view;
        }

        @Override
        protected void updateView(final int position, final View view, final GroupPicture groupPicture) {
            final ViewHolder vh = (ViewHolder) view.getTag();
            final String pathToThumbnail;

            // The comment list is fetched for every cell but used only by the recent grid to show
            // its size.
            final StateAwareList<GroupPictureComment> commentList = mModel.getGroups().getGroupPictureCommentList(groupPicture.uri);

            pathToThumbnail = groupPicture.picturePathThumbnail;
            // The thumbnail is decoded sampled to the ImageView's current width and height; a null
            // bitmap leaves the ImageView as it was.
            final Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(pathToThumbnail, vh.pic.getWidth(), vh.pic.getHeight(), null);
            if (bitmap != null) {
                vh.pic.setImageBitmap(bitmap);
            }

            if (0 == mType) {

                // The heart shows for favorites, and the splat shows when either the picture or
                // its comments are flagged as updated.
                vh.like.setVisibility(groupPicture.favorite ? View.VISIBLE : View.GONE);

                if ((groupPicture.isPictureCommentsUpdated) || (groupPicture.isPictureUpdated)) {
                    vh.splat.setVisibility(View.VISIBLE);
                } else {
                    vh.splat.setVisibility(View.GONE);
                }

            } else if (1 == mType) {
                // The counter shows the number of comments in the picture's comment list as the
                // model currently holds it.
                vh.counter.setText("" + commentList.size());
            }

        }

        public class ViewHolder {
            ImageView pic;
            ImageView like;
            ImageView splat;
            TextView counter;
        }

    }

    /**
     * OnClick Listener for selection of a picture from the "All Pictures" section.
     */
    private final AdapterView.OnItemClickListener mOnAllItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Opens the comments screen with the picture's URI, its index in the all grid and that
            // grid's count, so the comments screen knows where the picture sits in its section.
            final Intent i = new Intent(GroupPictureActivity.this, GroupPictureCommentsActivity.class);
            i.putExtra(GROUP_URI, getGroupUri());
            i.putExtra("pictureUri", adapterAll.getItem(position).uri);

            // Pass the position of the picture and the size of the section.
            i.putExtra("pictureIndex", position);
            i.putExtra("pictureGroupSize", adapterAll.getCount());
            startActivity(i);
        }
    };

    /**
     * OnClick Listener for selection of a picture from the "Recent Pictures" section.
     */
    private final AdapterView.OnItemClickListener mOnRecentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Same as the all-pictures listener, but index and count come from the recent grid, so
            // they refer to the recent list's order.
            final Intent i = new Intent(GroupPictureActivity.this, GroupPictureCommentsActivity.class);
            i.putExtra(GROUP_URI, getGroupUri());
            i.putExtra("pictureUri", adapterRecent.getItem(position).uri);

            // Pass the position of the picture and the size of the section.
            i.putExtra("pictureIndex", position);
            i.putExtra("pictureGroupSize", adapterRecent.getCount());
            startActivity(i);
        }
    };

    /**
     * Listener for FooterActionBar click events.
     */
    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onAction(final int position) {
            // Case 0 opens the gallery picker and case 1 the camera, matching the indexes given to
            // addAction; other positions do nothing.
            switch (position) {
                case 0: //gallery pic
                    showContent();
                    launchPicturePicker();
                    break;
                case 1: //camera pic
                    showContent();
                    launchCameraPicker();
                    break;
            }

        }

        @Override
        public void onBackAction() {
            finish();
        }

        // Overflow is disabled in onCreate, so this action has nothing to do.
        @Override
        public void onOverflowAction() {
        }

    };

    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            Drawable groupDrawable = null;
            final Group group = mModel.getGroups().getGroup(getGroupUri());
            // Header and sections are updated only when the group is known to exist; otherwise the
            // views keep their previous content.
            if (group.exists == Existence.YES) {
                // A custom icon path is tried first; if it is empty or cannot be decoded, the
                // built-in icon at index group.icon in R.array.group_icons is used, so an icon
                // value of 2 picks the third entry.
                if (!group.customIcon.isEmpty()) {
                    groupDrawable = Drawable.createFromPath(group.customIcon);
                }
                if (groupDrawable == null) {
                    final TypedArray iconArray = getResources().obtainTypedArray(R.array.group_icons);
                    groupDrawable = iconArray.getDrawable((int) group.icon);
                    // The TypedArray is recycled after its single read so the typed array it wraps
                    // can be reused.
                    iconArray.recycle();
                }
                // Set the group icon
                barGroupIcon.setImageDrawable(groupDrawable);
                barGroupName.setText(group.name);
                barGroupDescription.setText(group.description);
                memberCount.setText(String.valueOf(
                        mModel.getGroups().getGroupMemberList(getGroupUri()).size())
                );

                final StateAwareList<GroupPicture> groupPictureList = mModel.getGroups().getGroupPictureList(getGroupUri());
                // With pictures, the empty placeholder is hidden, the all section shown, and the
                // recent section shown only if the computed recent list has items; with none, only
                // the placeholder shows.
                if (groupPictureList.size() > 0) {

                    groupPicEmpty.setVisibility(View.GONE);
                    groupPictureAll.setVisibility(View.VISIBLE);
                    groupPictureRecent.setVisibility(adapterRecent.getCount() > 0 ?  View.VISIBLE :View.GONE);
                } else {
                    groupPictureAll.setVisibility(View.GONE);
                    groupPictureRecent.setVisibility(View.GONE);
                    groupPicEmpty.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Orders pictures by last comment time, newest first, as the sort in the recent list requires.
     */
    public class comparator implements Comparator<GroupPicture> {

        @Override
        public int compare(GroupPicture o, GroupPicture o2) {
            // The difference is taken as o2 minus o, so for o at 100 and o2 at 200 it is 100, and
            // Util.compareLong turns it into the comparison result.
            final long difference = o2.lastCommentTimestamp - o.lastCommentTimestamp;
            return Util.compareLong(difference);
        }

    }

}
