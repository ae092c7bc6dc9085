/*
 * Lets the user pick a new profile picture from the gallery, from a sample-picture screen or from
 * the camera, and sends the result as an avatar change request. The two list rows and the footer
 * camera action each start another activity, with request codes 1, 2 and 3. onActivityResult
 * passes the images from codes 1 and 3 to setProfileIcon. That method either sends a GIF directly
 * or opens the cropper with code 4, and the returned bitmap is saved as a JPEG under a temporary
 * path and sent. mCameraUri links the camera launch to its result and is kept across recreation
 * through the saved-state bundle.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.lanraria.CropImageIntentBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileIconSourceActivity extends ChildActivity {
    protected BbmdsModel mModel;

    private enum SourceType {
        PICTURE,
        SAMPLE_PICTURE
    }

    public class SourceItem {
        public final int iconRes;
        public final String label;
        public final SourceType type;

        public SourceItem (int iconRes, String label, SourceType type) {
            this.iconRes = iconRes;
            this.label = label;
            this.type = type;
        }
    }

    /**
     * Rows backing the list adapter; a row's position in this list is the position the click
     * listener receives.
     */
    private final List<SourceItem> mData = new ArrayList<SourceItem>();
    private SourceListAdapter mAdapter;
    private ListView SourceItemList;
    private Context mContext;
    private FooterActionBar mFooterActionBar;
    /**
     * MediaStore Uri created just before the camera launch; onActivityResult falls back to it when
     * the camera returns no data Uri.
     */
    private Uri mCameraUri = null;

    public ProfileIconSourceActivity() {
        super(ProfileActivity.class);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mModel = Alaska.getBbmdsModel();

        Ln.lc("onCreate", ProfileIconSourceActivity.class);

        // The activity can be recreated while the camera is open; restoring the Uri keeps the
        // capture from being dropped by the null check in onActivityResult.
        if (savedInstanceState != null) {
            mCameraUri = savedInstanceState.getParcelable("cameraFileUri");
        }

        setContentView(R.layout.activity_profileicon_source);

        ActionBar actionBar = this.getActionBar();
        actionBar.setCustomView(R.layout.actionbar_generic_view);
        TextView titleTextView = ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_text));
        titleTextView.setText(R.string.profile_header_title_profileicon);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mFooterActionBar = (FooterActionBar) findViewById(R.id.widget_footer_actionbar);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_action_bar_capture_photo, R.string.ab_camera), 0);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        // Fills mData before the adapter is attached, so the list's first layout already counts
        // both rows; a second call would add duplicate rows.
        constructListData();
        mAdapter = new SourceListAdapter(mContext);
        SourceItemList = (ListView) findViewById(R.id.lv_profileicon_source_list);
        SourceItemList.setAdapter(mAdapter);
        SourceItemList.setOnItemClickListener(mItemClickListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraFileUri", mCameraUri);
    }

    private class SourceListAdapter extends BaseAdapter implements ListAdapter {
        private final LayoutInflater inflater;

        public SourceListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A null convertView means a new row, which is inflated and given a ViewHolder;
            // recycled rows reuse the holder stored in their tag and skip the findViewById
            // lookups.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_profileicon_source_item, parent, false);
                vh.iconImageView = (ImageView) convertView.findViewById(R.id.iv_source_icon);
                vh.labelTextView = (TextView) convertView.findViewById(R.id.tv_source_label);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            SourceItem mItem = getItem(position);
            vh.iconImageView.setImageResource(mItem.iconRes);
            vh.labelTextView.setText(mItem.label);
            return convertView;

        }
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public SourceItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position itself, e.g. the sample picture row has id 1.
            return position;
        }
    }

    class ViewHolder {
        ImageView iconImageView;
        TextView labelTextView;
    }

    private void constructListData() {
        // Insertion order fixes the row positions: picture is 0 and sample picture is 1.
        mData.add(new SourceItem(R.drawable.ic_action_bar_choose_photo, getResources().getString(R.string.profile_icon_source_header_picture), SourceType.PICTURE));
        mData.add(new SourceItem(R.drawable.ic_default_avatar_2, getResources().getString(R.string.profile_icon_source_header_sample_picture), SourceType.SAMPLE_PICTURE));
    }

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           SourceItem item = mAdapter.getItem(position);
           switch (item.type) {
               case PICTURE: {
                   // Pick a file using the Gallery intent
                   Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                   i.setType("image/*");
                   // Code 1 makes onActivityResult treat the pick like a camera result and send it
                   // to setProfileIcon.
                   startActivityForResult(i, 1);
                   break;
               }

               case SAMPLE_PICTURE:
                   // Code 2 makes onActivityResult read a "file" extra from this screen's result
                   // and send it as the avatar without cropping.
                   startActivityForResult(new Intent(ProfileIconSourceActivity.this,
                       ProfileDefaultIconActivity.class), 2);
                   break;
           }
        }
    };

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
            goUp();
        }

        @Override
        public void onAction(int index) {
            switch (index) {
                case 0:
                   // Capture photo using camera
                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    // Inserting an empty ContentValues row gives a content Uri that the camera
                    // writes its photo into through EXTRA_OUTPUT.
                    mCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    i.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
                    startActivityForResult(i, 3);
                    break;
            }
        }
    };

    /**
     * Builds <filesDir>/tmp/transfer/<pin>.jpg and creates the directory if needed; the name
     * depends only on the user's PIN, so each crop overwrites the previous temporary file.
     */
    private String getUserIconTempPath() {
        File dstPath = new File(getFilesDir().getAbsolutePath(), "tmp/transfer");
        dstPath.mkdirs();
        String dstFilePath = dstPath.getAbsolutePath() + File.separator
                + mModel.getMyPin() + ".jpg";
        return dstFilePath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results do nothing and leave the activity open.
        if (resultCode != RESULT_OK) {
            return;
        }

        String file;
        Uri selectedImageUri;
        switch (requestCode) {
            case 1: // Fall through
            case 3:
                // The gallery returns the chosen image as the data Uri; when the camera result
                // carries no data, the Uri stored before the launch is used instead.
                if (data != null && data.getData() != null) {
                    selectedImageUri = data.getData();
                }
                else {
                    selectedImageUri =  mCameraUri;
                }
                if (selectedImageUri != null) {
                    // Request code 4 routes the cropper's result to the case 4 branch below.
                    setProfileIcon(4, selectedImageUri);
                }
                break;

            case 2:
                // This branch reads data without a null check, so it relies on the sample picture
                // screen returning an intent with a "file" extra.
                file = data.getStringExtra("file");
                mModel.send(BbmdsModel.Msg.requestChangeAvatar(file, "image/jpeg"));
                finish();
                break;

            case 4:
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The cropper is built with setReturnData(true), so the cropped bitmap arrives
                    // under the "data" extra rather than as a file.
                    Bitmap photo = extras.getParcelable("data");
                    try {
                        String dstFilePath = getUserIconTempPath();
                        ImageUtil.compressJpegImage(photo, dstFilePath, false);
                        mModel.send(BbmdsModel.Msg.requestChangeAvatar(dstFilePath, "image/jpeg"));

                    } catch (Exception e) {
                        // A failure to compress or send is only logged, and the activity still
                        // finishes below.
                        Ln.e(e);
                    }
                }

                // We are done
                finish();
                break;

            default:
                // Ignore unknown request codes
                break;
        }
    }

    /**
     * Finishes only on the GIF path; after the cropper is launched the activity stays open to
     * receive the request code 4 result.
     */
    public void setProfileIcon(int requestCode, Uri selectedImageUri) {
        boolean profileIconSet = setProfileIcon(this, requestCode, selectedImageUri);
        if (profileIconSet) {
            finish();
        }
    }

    /**
     * Attempts to set the profile icon to the given image Uri, launching the
     * image cropper as needed. Returns true for an animated gif, false when
     * the image cropper was launched.
     *
     * @return true if the activity should be finish()'d
     */
    public static boolean setProfileIcon(Activity activity, int requestCode, Uri selectedImageUri) {
        // The MIME type is looked up from the Uri, and that type alone picks the GIF or cropper
        // branch.
        return setProfileIcon(activity, requestCode, selectedImageUri,
                ImageUtil.getMimeType(activity, selectedImageUri));
    }

    public static boolean setProfileIcon(Activity activity, int requestCode, Uri selectedImageUri, String mimeType) {
        final boolean result;
        // Comparing from the literal side means a null MIME type goes to the cropper branch.
        if ("image/gif".equalsIgnoreCase(mimeType)) {
            Util.showDefaultToast(activity, activity.getString(R.string.profile_icon_warn_animated_gif));

            // If the gif is too large we will not be able to save the profile
            // image so
            // if it is larger than 32kb we're going to scale it down.
            try {
                String fpath = ImageUtil.mediaImageUriToLocalFilePath(activity, selectedImageUri);

                final File file = new File(fpath);
                // 32768 bytes is 32 KB; e.g. a 50000-byte GIF is compressed in place, a 20000-byte
                // one is sent as it is.
                if (file.exists() && file.length() > 32768L) {
                    ImageUtil.compressJpegImage(fpath, false);
                }
                Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestChangeAvatar(fpath, "image/gif"));
            } catch (IOException e) {
                Ln.e(e);
            }
            // Returns true even when an IOException was logged, so the caller still finishes.
            result = true;
        } else {
            launchCropper(activity, requestCode, selectedImageUri);
            result = false;
        }
        return result;
    }

    public static void launchCropper(Activity activity, int requestCode, Uri selectedImageUri) {
        // The cropper is asked for a 320 by 320 output, and the caller's request code is used so
        // its result returns to the caller's own handler.
        CropImageIntentBuilder cropBuilder = new CropImageIntentBuilder(320, 320, selectedImageUri)
        .setSourceImage(selectedImageUri)
        .setReturnData(true);
        activity.startActivityForResult(cropBuilder.getIntent(activity), requestCode);
    }
}
