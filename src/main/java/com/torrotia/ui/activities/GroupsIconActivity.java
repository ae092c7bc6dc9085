/*
 * Lets the user choose a group icon from a built-in grid, a gallery image or a camera photo, and
 * returns the choice as a result with custom codes. A grid tap returns 200 with the icon's
 * resource id and position. A gallery pick returns 300 with a file path under "picture_location".
 * A camera shot returns 400 with the path of mCameraFileUri. mCameraFileUri is set just before the
 * camera starts and is kept in the saved instance state, so it is still known if the activity is
 * recreated before the photo comes back. Cancel returns RESULT_CANCELED.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.torrotia.Ln;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.util.StringUtil;
import com.torrotia.util.graphics.ImageUtil;
import com.google.zxing.client.android.R;

public class GroupsIconActivity extends Activity {
    private ActionBar mActionBar;
    private FooterActionBar mFooterActionBar;
    private Uri mCameraFileUri = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_group_icons);
        Ln.lc("onCreate", GroupsIconActivity.class);

        // Restores the camera target uri written by onSaveInstanceState. Without it, the camera
        // result after a recreation would find a null uri and return nothing.
        if (savedInstanceState != null) {
            mCameraFileUri = (Uri) savedInstanceState.getParcelable("cameraFileUri");
        }

        mActionBar = getActionBar();
        mActionBar.setCustomView(R.layout.actionbar_avatar);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        Button cancelButton = (Button) mActionBar.getCustomView().findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
        // The action indexes 0 and 1 given here are the positions onAction switches on.
        mFooterActionBar.addAction(
                new ActionBarItem(this, R.drawable.footer_icon_gallery, R.string.connect_button_pick_image), 0);
        mFooterActionBar
                .addAction(new ActionBarItem(this, R.drawable.footer_icon_camera, R.string.take_photo_action), 1);
        mFooterActionBar.setBackActionAndOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        IconGridAdapter adapter = new IconGridAdapter(this);
        GridView grid = (GridView) findViewById(R.id.group_icon_gridview);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // The launching intent is reused as the result data, so its own extras go back
                // along with the icon extras.
                Intent i = getIntent();
                TypedArray groupIcons = getResources().obtainTypedArray(R.array.group_icons);
                // The grid position indexes the group_icons array, the same array the adapter
                // draws from. A missing resource id yields 0.
                i.putExtra("group_icon_resource_id", groupIcons.getResourceId(position, 0));
                i.putExtra("group_icon_position", position);
                groupIcons.recycle();
                setResult(200, i);
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the camera target survives the activity being destroyed while the camera is in
        // front.
        outState.putParcelable("cameraFileUri", mCameraFileUri);
    }

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener =
            new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onOverflowAction() {
            // no overflow button
        }

        @Override
        public void onBackAction() {
            // no back button
        }

        @Override
        public void onAction(final int position) {
            // Positions other than 0 and 1 are ignored.
            switch (position) {
                case 0:
                    handleAddPicture();
                break;

                case 1:
                    handleTakePicture();
                break;
            }
        }
    };

    private void handleTakePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The target uri is created and stored before launch so the camera writes there and
        // onActivityResult can find it. Request code 2 matches the camera branch there.
        mCameraFileUri = ImageUtil.getOutputMediaFileUri(1);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraFileUri);

        startActivityForResult(cameraIntent, 2);
    }

    private void handleAddPicture() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Asks the picker for a square JPEG crop of 320 by 320 pixels; request code 1 matches the
        // gallery branch in onActivityResult.
        intent.putExtra("crop", "true");
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Results other than RESULT_OK are ignored, and the activity stays open.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = null;

            // The gallery result comes as a bitmap in "data", as a uri string in the action, or as
            // the result data uri. The activity finishes only when data is non-null.
            if (requestCode == 1) {
                // With request code 1 and null data, nothing is set and the activity stays open.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null && data.hasExtra("data")) {
                        Bitmap photo = extras.getParcelable("data");
                        // If compressing throws, the error is logged and finish still runs without
                        // a result being set here.
                        try {
                            if (photo != null) {
                                String dstFilePath = ImageUtil.getUserIconTempPath(getApplicationContext(), false);
                                ImageUtil.compressJpegImage(photo, dstFilePath, true);
                                Intent i = getIntent();
                                i.putExtra("picture_location", dstFilePath);
                                setResult(300, i);
                            }
                        } catch (Exception e) {
                            Ln.e(e);
                        }
                    } else if (data.getAction() != null) {
                        Intent i = getIntent();
                        String imagePath = ImageUtil.getFilePathFromMediaStore(this, Uri.parse(data.getAction()));
                        i.putExtra("picture_location", imagePath);
                        setResult(300, i);
                    } else if (data.getData() != null) {
                        Intent i = getIntent();
                        String imagePath = ImageUtil.getFilePathFromMediaStore(this, data.getData());
                        i.putExtra("picture_location", imagePath);
                        setResult(300, i);
                    }
                    // Finishes even when no branch set a result, leaving whatever result was set
                    // before, RESULT_CANCELED by default.
                    finish();
                }
            } else if (requestCode == 2) {
                // Only the camera branch sets selectedImageUri, so just camera results reach the
                // 400 path below.
                selectedImageUri = mCameraFileUri;
                ImageUtil.scanMedia(getApplicationContext(), selectedImageUri);
            }

            Ln.v("selectedImageUri " + StringUtil.safeToString(selectedImageUri));
            if (selectedImageUri != null) {
                // The intent names NewGroupActivity but is only handed back as result data, never
                // started.
                Intent intent = new Intent(GroupsIconActivity.this, NewGroupActivity.class);
                try
                {
                    intent.putExtra("picture_location", selectedImageUri.getPath());
                    setResult(400, intent);
                } catch (Exception e) {
                    Ln.e(e);
                }
                finish();
            }
        }
    }

    public class IconGridAdapter extends BaseAdapter {

        private final int mCount;
        private final LayoutInflater mInflater;

        public IconGridAdapter(final Context c) {
            TypedArray groupIcons = c.getResources().obtainTypedArray(R.array.group_icons);
            // The icon count is read once; getView reopens the array for each row's resource id.
            mCount = groupIcons.length();
            groupIcons.recycle();
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mCount;
        }

        /**
         * Items have no object or id; the grid click handler works from the position alone.
         */
        public Object getItem(final int position) {
            return null;
        }

        public long getItemId(final int position) {
            return 0;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v;
            if (convertView == null) {
                // Inflated without a parent, so the layout's root layout parameters are not
                // applied from a parent.
                v = mInflater.inflate(R.layout.group_icon, null);
            } else {
                v = convertView;
            }
            ImageView imageView = (ImageView) v.findViewById(R.id.icon);
            TypedArray groupIcons = getResources().obtainTypedArray(R.array.group_icons);
            imageView.setImageResource(groupIcons.getResourceId(position, 0));
            groupIcons.recycle();
            return v;
        }
    }
}
