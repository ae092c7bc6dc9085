/*
 * Shows either an image file or a user's avatar full screen, chosen by the extra_is_avatar flag
 * from the Intent or, failing that, the saved state. A file path is decoded once in onCreate,
 * scaled to the screen size. For an avatar, mMonitor runs between onResume and onPause: it pushes
 * the model's avatar into the view and sets mHasAvatarChanged. Every menu or footer action first
 * calls avatarToImagePath, so for an avatar mImagePath points at a freshly written temp file
 * before it is used. Tapping the image toggles the footer bar, and a 7000 ms timer hides the bar
 * again.
 */
package com.torrotia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Image;
import com.torrotia.bbmds.User;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.util.StringUtil;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a single image or avatar full screen. Includes Save, Set As and Share actions.
 */
public class ImageViewerActivity extends ChildActivity {

    /**
     * Receives either the decoded file bitmap or the observable avatar image.
     */
    private ObservingImageView mImage;
    /**
     * The file that save, set-as and share act on. In avatar mode it starts null, because onCreate
     * never reads it there; getAvatarPath fills it with a temp file path.
     */
    private String mImagePath;
    /**
     * Set only in avatar mode; used to look the user up in the model.
     */
    private String mAvatarUri;
    /**
     * scheduleHidingTimer replaces this on every schedule, and onPause sets it to null.
     */
    private Timer mTimer = new Timer();
    /**
     * Set by the monitor each time it republishes the avatar. Cleared only after a temp-file write
     * completes without throwing. While false, avatarToImagePath reuses the existing file.
     */
    private boolean mHasAvatarChanged = false;
    private boolean mIsAvatar = false;

    private SlideMenuFragment mSlideMenu;

    /**
     * Built on the thread that creates the activity, so runnables posted from the Timer thread run
     * there and can touch views.
     */
    private final Handler mHandler = new Handler();

    private FooterActionBar mFooterActionBar;
    /**
     * Only showing the footer restarts the countdown. Hiding it by tap leaves any pending timer in
     * place, and that timer only sets INVISIBLE again.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mFooterActionBar.getVisibility() == View.VISIBLE) {
                mFooterActionBar.setVisibility(View.INVISIBLE);
            } else {
                mFooterActionBar.setVisibility(View.VISIBLE);
                scheduleHidingTimer();
            }
        }
    };

    /**
     * Action id 0 matches the single footer action that onCreate adds.
     */
    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onOverflowAction() {
            showSecondaryMenu();
        }

        @Override
        public void onBackAction() {
            finish();
        }

        @Override
        public void onAction(int actionId) {
            switch (actionId) {
            case 0:
                pictureShare();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before any content is set on the window, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", ImageViewerActivity.class);
        setContentView(2130903069);
        mImage = (ObservingImageView) findViewById(2131361986);

        mFooterActionBar = (FooterActionBar) findViewById(2131361818);

        // In order to detect an avatar or an image view we need to check the
        // intent extras
        // and then the savedInstance

        // Set mIsAvatar before checking for mAvatarUri
        if (getIntent().hasExtra("extra_is_avatar")) {
            mIsAvatar = getIntent().getBooleanExtra("extra_is_avatar", false);
        } else if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            // Saved state is read only when the Intent lacks the key altogether; an Intent value,
            // even false, always wins.
            mIsAvatar = savedInstanceState.getBoolean("extra_is_avatar", false);
        }

        // Check Intent and savedInstanceState for an avatarUri. If there isn't one then finish
        // the activity
        if (mIsAvatar) {
            mAvatarUri = getIntent().getStringExtra("extra_avatar_user_uri");
            if (mAvatarUri == null && savedInstanceState != null && !savedInstanceState.isEmpty()) {
                // Falls back to the bundle written by onSaveInstanceState.
                mAvatarUri = savedInstanceState.getString("extra_avatar_user_uri");
            }
            // A true result ends onCreate here, before the menu, footer and listeners are set up.
            if (Util.checkStateOrFinish(this, null != mAvatarUri, "No avatar URI specified in Intent")) {
                return;
            }
            // Check the intent and savedInstance State for an ImagePath. If there isn't one
            // then finish the activity
        } else {
            mImagePath = getIntent().getStringExtra("extra_image_path");
            if (mImagePath == null && savedInstanceState != null && !savedInstanceState.isEmpty()) {
                mImagePath = savedInstanceState.getString("extra_image_path");
            }
            if (Util.checkStateOrFinish(this, null != mImagePath, "No image path specified in Intent")) {
                return;
            }

            // Get screen dimensions
            Point screenSize = new Point();
            // The display size is passed to ImageUtil so the decoded bitmap is scaled to fit the
            // screen.
            getWindowManager().getDefaultDisplay().getSize(screenSize);
            // Set image view to the scaled image
            try {
                Bitmap scaledBitmap = ImageUtil.getOrientedBitmap(mImagePath, screenSize, null);
                Ln.v("ImageViewerActivity %s",
                        String.format("Bitmap size is (%dW x %dH)", scaledBitmap.getWidth(), scaledBitmap.getHeight()));
                mImage.setObservableImage(scaledBitmap);
            } catch (Exception e) {
                // Decode failures are only logged. The view stays empty, but the menu and footer
                // are still set up below.
                Ln.e(e);
            }
        }

        // Setup Right SlidingMenu button
        SlidingMenu sMenu = getSlidingMenu();
        sMenu.setMode(SlidingMenu.RIGHT);
        mSlideMenu = getSlideMenuFragment();

        // Also called again on each hardware menu press, which rebuilds the list before the menu
        // opens.
        createRightSlideMenu();

        mFooterActionBar.addAction(
                new ActionBarItem(this, 2130838121, 2131427507), 0);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        setOnHardwareMenuButtonClickListerner(new SlidingActivity.OnHardwareMenuButtonClickListener() {

            @Override
            public void onHardwareMenuButtonClicked() {
                createRightSlideMenu();
                showSecondaryMenu();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null or empty values are left out. When neither the Intent nor the bundle supplies one,
        // the null checks in onCreate end the setup.
        if (!TextUtils.isEmpty(mImagePath)) {
            outState.putString("extra_image_path", mImagePath);
        }
        if (!TextUtils.isEmpty(mAvatarUri)) {
            outState.putString("extra_avatar_user_uri", mAvatarUri);
        }
        outState.putBoolean("extra_is_avatar", mIsAvatar);
    }

    /**
     * Item order fixes positions 0, 1 and 2, which menuOnClickListener maps to save, set-as and
     * share.
     */
    private void createRightSlideMenu() {
        List<SlideMenuFragment.SlideMenuItem> items = new ArrayList<SlideMenuFragment.SlideMenuItem>();
        // Add items into the SlidingMenu: save, set as, share
        items.add(new SlideMenuFragment.SlideMenuItem(2130838085, getString(2131427508), null, false));
        items.add(new SlideMenuFragment.SlideMenuItem(2130838089, getString(2131427509), null, false));
        items.add(new SlideMenuFragment.SlideMenuItem(2130838090, getString(2131427507), null, false));
        mSlideMenu.setItems(items);
    }

    // Writes the current avatar image to a temporary file and stores its path in mImagePath
    private void getAvatarPath() {
        if (mIsAvatar) {
            try {
                Image image = getAvatarImage();
                // The temp path chosen depends on whether the avatar is animated. Raw bytes are
                // written unchanged when present; otherwise the bitmap is re-encoded as JPEG at
                // quality 100.
                mImagePath = ImageUtil.getUserIconTempPath(this, image.isAnimated());
                FileOutputStream fos = new FileOutputStream(new File(mImagePath));
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    if (image.getRawData() != null) {
                        bos.write(image.getRawData());
                        bos.flush();
                    } else if (image.get(BitmapDrawable.class) != null) {
                        image.get(BitmapDrawable.class).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    }
                } finally {
                    bos.close();
                }
                // Skipped when anything above throws, so a failed write is attempted again on the
                // next action.
                mHasAvatarChanged = false;
            } catch (Exception e) {
                Ln.e("No avatar Image data retrieved", e);
            }
        }
    }

    private Image getAvatarImage() {
        Image image = null;
        // Queries the model only when the monitor has flagged a change; otherwise the result is
        // null.
        if (mHasAvatarChanged) {
            BbmdsModel model = Alaska.getBbmdsModel();
            User user = model.getUser(mAvatarUri);
            image = model.getAvatar(user.uri, user.avatarHash).get();
        }
        return image;
    }

    private void scheduleHidingTimer() {

        // Cancelling the old timer first means only the latest show runs a full 7000 ms countdown.
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the visibility change is posted to
                // mHandler.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mFooterActionBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }, 7000);
    }

    public void pictureSave() {
        // Refreshes mImagePath first, so the gallery copy matches the avatar currently shown.
        avatarToImagePath();
        ImageUtil.saveImageToGallery(mImagePath, this);
    }

    public void pictureSet() {
        Intent intent = new Intent(this, SetAsActivity.class);
        avatarToImagePath();
        // For a regular image, copyImagePathToIconTransferPath overwrites this extra with a copy's
        // path. If that copy throws, the original path stays in the Intent.
        intent.putExtra("extra_image_path", mImagePath);
        if (!mIsAvatar) {
            copyImagePathToIconTransferPath(intent);
        }
        startActivity(intent);
    }

    private boolean copyImagePathToIconTransferPath(Intent intent) {
        boolean success = true;
        try {
            // A GIF gets the animated temp path. For example, a file whose MIME type is image/gif
            // leads to getUserIconTempPath(this, true).
            boolean isAnimated = TextUtils.equals(ImageUtil.getMimeType(mImagePath), "image/gif");
            String iconTransferPath = ImageUtil.getUserIconTempPath(this, isAnimated);
            ImageUtil.copyFile(mImagePath, iconTransferPath);
            intent.putExtra("extra_image_path", iconTransferPath);
        } catch (Exception e) {
            success = false;
            Ln.e(e);
        }
        return success;
    }

    private void pictureShare() {
        avatarToImagePath();
        pictureShare(this, mImagePath);
    }

    /**
     * Shares a fresh copy made by getOutputMediaFile rather than the original path. If the copy
     * throws, no chooser is shown.
     */
    public static void pictureShare(Context context, String imagePath) {
        // Share a copy of the image with other apps
        Intent picShareIntent = new Intent();
        File shareFile = ImageUtil.getOutputMediaFile(1);

        try {
            ImageUtil.copyFile(imagePath, shareFile.getPath());
        } catch (Exception e) {
            Ln.e(e);
            // Failed to copy
            return;
        }

        picShareIntent.setAction(Intent.ACTION_SEND);
        picShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
        String mimeType = ImageUtil.getMimeType(context, Uri.fromFile(shareFile));
        // safeString covers a null MIME type; any empty result falls back to image/jpeg.
        if (StringUtil.safeString(mimeType).isEmpty()) {
            mimeType = "image/jpeg";
        }

        picShareIntent.setType(mimeType);

        if (shareFile != null) {
            context.startActivity(Intent.createChooser(picShareIntent, context.getResources().getText(
                    2131427841)));
        }
    }

    private void avatarToImagePath() {
        // The temp file is rewritten only after the monitor has seen a change since the last
        // successful write; otherwise the existing mImagePath is reused.
        if (mIsAvatar && mHasAvatarChanged) {
            getAvatarPath();
        }
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", ImageViewerActivity.class);

        // Disposed on every pause and activated again in onResume only in avatar mode.
        mMonitor.dispose();

        mTimer.cancel();
        mTimer = null;
        // Drops any hide runnable already posted, so none runs after the pause.
        // scheduleHidingTimer accepts the null timer left above.
        mHandler.removeCallbacksAndMessages(null);

        // Set UI listeners to null
        mImage.setOnClickListener(null);
        // Listeners are detached while paused and attached again in onResume.
        mSlideMenu.setOnItemClickListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {

        // The footer is shown on every resume, then hidden by the timer.
        mFooterActionBar.setVisibility(View.VISIBLE);
        scheduleHidingTimer();
        Ln.lc("onResume", ImageViewerActivity.class);

        if (mIsAvatar) {
            mMonitor.activate();
        }

        mImage.setOnClickListener(mOnClickListener);
        mSlideMenu.setOnItemClickListener(menuOnClickListener);
        mSlideMenu.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Watches for avatar changes.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {

            // Looks up the user and the current avatar on each run, hands the observable image to
            // the view, and marks the temp file stale.
            BbmdsModel model = Alaska.getBbmdsModel();
            User user = model.getUser(mAvatarUri);
            mImage.setObservableImage(model.getAvatar(user.uri, user.avatarHash));
            mHasAvatarChanged = true;
        }
    };

    final AdapterView.OnItemClickListener menuOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each case closes the menu with showContent before starting its action.
            switch (position) {
            case 0:
                showContent();
                pictureSave();

                break;
            case 1:
                showContent();
                pictureSet();
                break;
            case 2:
                showContent();
                pictureShare();
                break;
            }
        }
    };

}
