/*
 * Picks up a picture from the intent or saved state, shows it scaled to the image view, and after
 * the user types a caption resizes and shares it to the group. onCreate registers a layout
 * listener whose first callback starts the loader thread, so the view already has a size to sample
 * to. The loader swaps the picture string for a local file path, posts the bitmap, then sets a
 * flag and notifies a shared lock. The positive button starts an uploader thread that waits on
 * that lock, registers ResizeListener and sends the resize request. ResizeListener sends the share
 * once a matching success arrives, and finish unregisters it on every exit.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.core.ProtocolMessageConsumer;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.google.zxing.client.android.R;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a picked picture sampled to the image view's size and collects a caption of up to 256
 * characters. The positive button has the picture resized and then shared to the group with that
 * caption. The first resize response that parses and is for this picture finishes the activity,
 * whether it succeeded or not.
 */
public class GroupPictureUploadActivity extends GroupChildActivity {
    private FrameLayout mGroupImageFrame;
    /**
     * Holds the string from the intent or saved state until the loader thread replaces it with a
     * local file path; the uploader sends that path and ResizeListener compares responses against
     * it.
     */
    private String mPicturePath = null;
    /**
     * Refreshed on every caption edit and read by ResizeListener when it sends the share, so the
     * text in the field at response time is what gets shared.
     */
    private String mCaption = null;
    private EditText mGroupImageCaption;
    private ImageView mGroupImageToUpload;
    private HeaderButtonActionBar mHeaderActionBar;
    private ResizeListener mResizeListener;
    private final AppModel mModel = Alaska.getModel();

    /**
     * Written by the loader thread and read in the uploader's loop; volatile makes the write
     * visible across the two threads without holding the lock.
     */
    private volatile boolean mDoneSavingBitmapLocally = false;
    private final ViewTreeObserver.OnGlobalLayoutListener mGroupImageToUploadLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Removing the listener first makes the body run for one layout pass only; the NEW
            // check below matters because a Thread can be started only once.
            mGroupImageToUpload.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            // The first time this updates we want to set the bitmap from disk
            if (mImageGrabberThread != null && mImageGrabberThread.getState() == Thread.State.NEW) {
                mImageGrabberThread.start();
            }
        }
    };

    /**
     * Used only as a monitor for the wait in the uploader and the notifyAll in the loader.
     */
    private final Object mDoneSavingBitmapLock = new Object();
    private Thread mImageUploaderThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // The flag is checked again after every wakeup, so a spurious wakeup does not let the
            // upload go on; if loading already finished, the thread never waits at all.
            while (!mDoneSavingBitmapLocally) {
                try {
                    synchronized (mDoneSavingBitmapLock) {
                        mDoneSavingBitmapLock.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes back to waiting while the
                    // flag is still false.
                    Ln.e(e);
                }
            }

            Ln.i("done saving image to imagePath: "+mPicturePath);
            File f = new File(mPicturePath);
            if (f != null && f.exists()) {
                // The request is sent only when something exists at the path, which by now is the
                // local path set by the loader.
                if ( f.exists() ) {
                    long length = f.length();
                    Ln.i("GroupPictureUploadActivity:Length: " +length);

                    // Registering the consumer before sending means a quick response cannot arrive
                    // before anyone is listening.
                    mModel.getGroups().getBroker().addMessageConsumer(mResizeListener);
                    // Sends the source path together with the temp directory from
                    // getGroupsPictureTempPath, which ends in a separator.
                    mModel.getGroups().send(GroupsModel.Msg.groupPictureResizeForUpload(getGroupUri(), mPicturePath, getGroupsPictureTempPath()));
                } else
                    Ln.i("GroupPictureUploadActivity:Doesn't exist");
            }
        }
    });

    // loads the picture, sampled to the size of the image view, and shows it
    private Thread mImageGrabberThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // At this point mPicturePath still holds the string passed in, so it is parsed as
                // a content or file URI.
                Uri uri = Uri.parse(mPicturePath);
                // The view has been laid out because this thread starts from the first layout
                // callback, so these are real pixel sizes used as the sampling bound.
                Point size = new Point(mGroupImageToUpload.getWidth(), mGroupImageToUpload.getHeight());
                Ln.d("Image view dimensions to sample to " + size.toString());
                mPicturePath = ImageUtil.mediaImageUriToLocalFilePath(getApplicationContext(), uri);
                final Bitmap bitmap = ImageUtil.getOrientedBitmap(mPicturePath, size, null);
                // The bitmap is decoded on this worker thread, but ImageView must be changed on
                // the UI thread, so the change is posted to the view.
                mGroupImageToUpload.post(new Runnable() {
                    @Override
                    public void run() {
                        mGroupImageToUpload.setImageBitmap(bitmap);
                    }
                });
            } catch (IOException e) {
                Ln.e(e);
            } finally {
                // The finally block also runs after an IOException, so a waiting uploader is
                // released even when decoding failed.
                Ln.v("done saving bitmap locally");
                mDoneSavingBitmapLocally = true;
                synchronized (mDoneSavingBitmapLock) {
                    mDoneSavingBitmapLock.notifyAll();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHeaderActionBar.setPositiveButtonEnabled(false);
                        mGroupImageCaption.setEnabled(true);
                    }
                });
            }
        }
    });

    /**
     * The lifecycle listener is added in the constructor so it is in place before any lifecycle
     * callback runs.
     */
    public GroupPictureUploadActivity() {
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", GroupPictureUploadActivity.class);
        setContentView(R.layout.group_image_activity);
        Intent intent = getIntent();
        // The intent extra is used only when it is present and non-empty; otherwise the saved
        // state is tried next.
        if (intent.hasExtra("picturePath")
                    &&  intent.getStringExtra("picturePath") != null
                    &&  !intent.getStringExtra("picturePath").isEmpty())
        	    mPicturePath = intent.getStringExtra("picturePath");

        // attempt to get the values from savedInstanceState
        if ((mPicturePath == null || TextUtils.isEmpty(mPicturePath)) && savedInstanceState != null && !savedInstanceState.isEmpty()) {
            // After the activity is recreated the saved value is the local path stored by
            // onSaveInstanceState, if the loader had already run.
            mPicturePath = savedInstanceState.getString("picturePath");
        }

        // The setup below runs only when the call returns false, i.e. when a picture path was
        // found.
        if (!Util.checkStateOrFinish(this, !TextUtils.isEmpty(mPicturePath), "GroupPictureUploadActivity invoked without picture path")) {

            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            mGroupImageToUpload = (ImageView) findViewById(R.id.group_image_upload_full_image);
            mGroupImageCaption = (EditText) findViewById(R.id.group_image_upload_caption);
            // Limits the caption to 256 characters.
            StringLimiterTextWatcher.addTextWatcher(mGroupImageCaption, 256);
            mGroupImageFrame = (FrameLayout) findViewById(R.id.group_image_upload_image_frame);
            inputMethodManager.showSoftInput(mGroupImageCaption, InputMethodManager.SHOW_IMPLICIT);
            mGroupImageCaption.requestFocus();

            mHeaderActionBar = new HeaderButtonActionBar(this, getString(R.string.group_message_button) ,  getString(R.string.cancel_narrowbutton), getString(R.string.share_linkbutton));
            // The button stays disabled until the text watcher sees a non-empty caption.
            mHeaderActionBar.setPositiveButtonEnabled(false);

            mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    uploadImage();
                }

            });

            mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel interrupts the uploader and drops it, so uploadImage can no longer
                    // start it.
                    mImageUploaderThread.interrupt();
                    mImageUploaderThread = null;
                    finish();
                }
            });

            ActionBar actionBar = getActionBar();
            actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // Tapping the picture or the frame around it hides the soft keyboard.
            mGroupImageToUpload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    inputMethodManager.hideSoftInputFromWindow(mGroupImageCaption.getWindowToken(), 0);
                }
            });

            mGroupImageFrame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    inputMethodManager.hideSoftInputFromWindow(mGroupImageCaption.getWindowToken(), 0);
                }
            });

            TextWatcher textWatcher = new TextWatcher(){
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                    // For example, deleting the last character makes length 0 and disables sharing
                    // again.
                    mHeaderActionBar.setPositiveButtonEnabled(mGroupImageCaption.length() > 0);
                    mCaption = mGroupImageCaption.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }
            };

            // The grabber is started from this listener rather than directly, because before
            // layout the view's width and height are zero.
            mGroupImageToUpload.getViewTreeObserver().addOnGlobalLayoutListener(mGroupImageToUploadLayoutListener);
            mGroupImageCaption.addTextChangedListener(textWatcher);

            // Created here but registered with the broker only once the uploader runs.
            mResizeListener = new ResizeListener();
        }
    }


    private class ResizeListener implements ProtocolMessageConsumer {
		@Override
		public void resync() {
		}

		@Override
		public void onMessage(ProtocolMessage message) {
			Ln.i("GroupPictureUploadActivity: Message: "+message.getJSON().toString());
            JSONObject resizeResponse = message.getData();
            try {
				String status = resizeResponse.getString("status");
				if ( status.equals("Succeeded") ) {
					String picturePath = resizeResponse.getString("picturePath");
					// A response for another picture returns early: nothing is finished and the
					// listener stays registered for its own response.
					if(mPicturePath.equals(picturePath)) {
						String thumbnailPath = resizeResponse.getString("picturePathThumbnail");
						mModel.getGroups().send(GroupsModel.Msg.groupPictureShare(mCaption, getGroupUri(), picturePath, thumbnailPath));
						// Unregistered right after the share request so later resize responses are
						// not handled.
						mModel.getGroups().getBroker().removeMessageConsumer(mResizeListener);
					} else {
						Ln.w("GroupPictureUploadActivity: Got a response for image "+picturePath+ " was waiting for "+mPicturePath);
						return;
					}
				} else {
					Ln.e("GroupPictureUploadActivity: Error resizing picture "+status);
				}
				// Reached on success and on failure alike.
				finish();
            } catch (JSONException e) {
                // A response missing a field leaves the activity open and the listener registered.
                Ln.e(e);
            }
		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty path is saved, so restoring never gets an empty string from here.
        if (mPicturePath != null && !mPicturePath.isEmpty()) {
            outState.putString("picturePath", mPicturePath);
        }
    }

    @Override
    public void finish() {
        // Interrupting and clearing the loader means the layout listener can no longer start it
        // after finishing.
        if (mImageGrabberThread != null) {
            mImageGrabberThread.interrupt();
            mImageGrabberThread = null;
        }
        // Also unregisters on cancel and on resize failure, since those exits never reach the
        // removal inside ResizeListener.
        mModel.getGroups().getBroker().removeMessageConsumer(mResizeListener);
        super.finish();
    }

    private void uploadImage() {
        // Starts the uploader at most once; later taps find it started or null and do nothing.
        if (mImageUploaderThread != null && mImageUploaderThread.getState() == Thread.State.NEW) {
            mImageUploaderThread.start();
        }
    }

    private String getGroupsPictureTempPath() {
        // Returns the app's files directory plus tmp/transfer with a trailing separator, such as
        // "<files>/tmp/transfer/", creating the folders first.
        final File dstPath = new File(getFilesDir().getAbsolutePath(), "tmp/transfer");
        dstPath.mkdirs();
        final String dstFilePath = dstPath.getAbsolutePath() + File.separator ;
        return dstFilePath;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupPictureUploadActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ln.lc("onPause", GroupPictureUploadActivity.class);
    }
}
