/*
 * Shows one group picture with its comment thread and lets the user comment, toggle the favorite
 * tag, save, share, copy a comment or delete the picture. onCreate wires the views and listeners
 * and reads the picture uri, index and group size from the intent. onResume activates monitors
 * that fill the picture header and check delete rights, and onPause disposes them. User actions
 * reach the groups model as messages built by GroupsModel.Msg, while CommentAdapter binds the list
 * to the model's observable comment list for this picture. One secondary slide menu fragment is
 * shared: it holds the picture menu, and after a long press on a comment it holds a one-item copy
 * menu until that menu closes.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupPicture;
import com.torrotia.groups.GroupPictureComment;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.ChatEditText;
import com.torrotia.ui.EmoticonPicker;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.FooterActionBar.FooterActionBarListener;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.dialogs.BBInfoAndCheckboxDialog;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.ui.fragments.SlideMenuFragment.SlideMenuItem;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.ImageResizer;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.slidingmenu.lib.app.SlidingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Picture detail screen inside a group; every group and picture lookup here uses getGroupUri from
 * GroupChildActivity.
 */
public class GroupPictureCommentsActivity extends GroupChildActivity {
    private final AppModel mModel = Alaska.getModel();

    /**
     * Set to this activity in onCreate and used when building the delete dialog and the delete
     * toast.
     */
    private Context mContext;
    private TextView mPictureRoll;
    private ImageView mPictureLinking;
    private TextView mPictureCaption;
    private TextView mPictureAddedBy;
    private RelativeLayout mPicRollOver;

    /**
     * Uri of the picture shown, taken from the "pictureUri" extra; a null or empty value goes to
     * the state check in onCreate before any view is set up.
     */
    private String mPictureUri;
    /**
     * Latest picture record stored by mMonitor; the menu builder, the touch listener and the
     * header helpers read whatever value it last stored.
     */
    private GroupPicture mGroupPicture;

    private FooterActionBar mFooterActionBar;
    /**
     * Stays null until checkIfDeleteIsAllowedMonitor finds the user may delete;
     * createSecondarySlideMenu adds a bottom delete entry only when it is set.
     */
    private SlideMenuFragment.SlideMenuItem mDeleteMenuItem = null;

    private ChatEditText mCommentBar;
    private ImageButton mKeyboardButton;
    private ListView picCommentList;
    private TextView mNoCommentView;

    // Copy and paste function
    private ClipboardManager mClipboard;
    /**
     * Message of the long-pressed comment, shown in the copy menu's top item and placed on the
     * clipboard by copyMessage.
     */
    private String mTextToCopy;
    private String mUserName;
    /**
     * Text view of the long-pressed comment, kept so its highlight can be undone after copying or
     * when the menu closes.
     */
    private TextView mCommentView;
    /**
     * True while the shared slide menu holds the copy menu; slidingMenuClosed restores the row and
     * the picture menu only while it is set.
     */
    private boolean mActionContextMenu;

    /**
     * Back presses, list taps, background taps and the keyboard button read this to choose between
     * collapsing the emoticon panel and hiding the soft keyboard.
     */
    private boolean mEmoticonPickerVisible = false;
    private EmoticonPicker mEmoticonPicker;
    /**
     * Created with the activity on the main thread, so runnables the timer thread posts here run
     * on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Drives the fade-out of the picture info overlay; onDestroy cancels and nulls it, and
     * scheduleHidingTimer creates a new one when it is null.
     */
    private Timer mTimer = new Timer();
    private TimerTask mTimerTask;

    private ImageView mPictureView;

    private int mPictureIndex;
    private int mPictureGroupSize;

    /**
     * Written by checkIfDeleteIsAllowedMonitor; the delete monitor acts only when it is true.
     */
    private boolean isAllowedToDelete = false;

    private ActionBar actionBar;

    private CommentAdapter commentAdapter;

    /**
     * Only the finger lift opens the full-size viewer with the picture's full-size path; returning
     * true consumes every touch event on the image.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                final Intent intent = new Intent(GroupPictureCommentsActivity.this,
                        ImageViewerActivity.class);
                intent.putExtra("extra_image_path", mGroupPicture.picturePathFullsize);
                startActivity(intent);
            }

            return true;
        }
    };

    /**
     * Fills the info overlay, the picture, the favorite badge and the empty-comments state from
     * the model, then rebuilds the secondary menu so its favorite label matches the record just
     * read. It is activated in onResume and disposed in onPause.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            mModel.getGroups().getGroupPictureList(getGroupUri());
            mGroupPicture = mModel.getGroups().getGroupPicture(mPictureUri, getGroupUri());

            // Nothing is updated until the model reports that the picture exists.
            if (mGroupPicture.exists == Existence.YES) {
                // The overlay shows the one-based position and the group size through the
                // picture_info format string.
                mPictureRoll.setText(String.format(getResources().getString(R.string.picture_info), mPictureIndex, mPictureGroupSize));
                mPictureCaption.setText(mGroupPicture.caption);
                mPictureAddedBy.setText(getAddedByString());

                // Clear any splatter that was on the picture, picture comments
                clearPictureSplat();

                // The bitmap is decoded sampled toward the screen width and the fixed picture
                // height to limit memory use; with an empty path the view keeps its previous image
                // and the favorite badge is left as it was.
                if (!mGroupPicture.picturePathFullsize.isEmpty()) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int reqWidth = displaymetrics.widthPixels;
                    int reqHeight = getResources().getDimensionPixelSize(R.dimen.activity_group_picture_height);
                    Bitmap groupBitmap = ImageResizer.decodeSampledBitmapFromFile(mGroupPicture.picturePathFullsize,
                        reqWidth, reqHeight, null);
                    mPictureView.setImageBitmap(groupBitmap);
                    mPictureLinking.setVisibility(mGroupPicture.favorite ? View.VISIBLE : View.GONE);
                }

                // Swaps the list for the placeholder text when the picture has no comments, and
                // back again once it has any.
                if (mModel.getGroups().getGroupPictureCommentList(mPictureUri).size() == 0) {
                    mNoCommentView.setVisibility(View.VISIBLE);
                    picCommentList.setVisibility(View.GONE);
                } else {
                    mNoCommentView.setVisibility(View.GONE);
                    picCommentList.setVisibility(View.VISIBLE);
                }

                createSecondarySlideMenu(getSecondarySlideMenuFragment());
            }
        }
    };

    private final FooterActionBarListener mFooterActionBarListener = new FooterActionBarListener() {
        @Override
        public void onBackAction() {
            finish();
        }

        @Override
        public void onAction(int action) {
            // Action id 0 is the send button registered in onCreate; any other id is ignored.
            switch (action) {
                case 0:
                    sendPictureComment();
                    break;
            }
        }

        @Override
        public void onOverflowAction() {
            final SlideMenuFragment menu = getSecondarySlideMenuFragment();
            createSecondarySlideMenu(menu);
            menu.notifyDataSetChanged();
            showSecondaryMenu();
        }
    };

    private final OnItemClickListener mOnSecondaryItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Positions follow the order createSecondarySlideMenu adds items: send, favorite
            // toggle, save, share. Reordering the items there needs the same change here.
            switch (position) {

                case 0:
                    sendPictureComment();
                    showContent();
                    break;

                case 1:
                    // Sends the opposite of the current favorite flag; the label shown comes from
                    // mGroupPicture the next time createSecondarySlideMenu runs.
                    if (mGroupPicture.favorite) {
                        mModel.getGroups().send(GroupsModel.Msg.groupPictureFavoriteTagRemove(mPictureUri));
                    } else {
                        mModel.getGroups().send(GroupsModel.Msg.groupPictureFavoriteTagAdd(mPictureUri));
                    }
                    showContent();
                    break;

                case 2:
                    // Saving is skipped without notice when external storage is not mounted, yet
                    // the menu still closes.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        ImageUtil.saveImageToGallery(mGroupPicture.picturePathFullsize, GroupPictureCommentsActivity.this);
                    }
                    showContent();
                    break;

                case 3:
                    // Unlike the other cases no showContent call follows; pictureShare starts a
                    // system chooser or returns when no copy could be made.
                    pictureShare();
                    break;
            }
        }
    };

    /**
     * Decides delete rights: the user may delete when they are a group admin or their own pin
     * equals the pin of the contact that shared the picture, compared ignoring case. It returns
     * true only once the group, the picture and that contact all exist, so a result is recorded
     * only from complete data.
     */
    private final SingleshotMonitor checkIfDeleteIsAllowedMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            boolean found = false;
            Group group = mModel.getGroups().getGroup(GroupPictureCommentsActivity.this.getGroupUri());
            if (group.exists == Existence.YES) {
                GroupPicture picture = mModel.getGroups().getGroupPicture(mPictureUri, GroupPictureCommentsActivity.this.getGroupUri());
                if (picture.exists == Existence.YES) {
                    GroupContact groupContact = mModel.getGroups().getGroupContact(picture.groupContactUri);
                    if (groupContact.exists == Existence.YES) {
                        String myPin = mModel.getBbmds().getMyPin();
                        String sharerPin = groupContact.pin;
                        if (group.isAdmin || myPin.equalsIgnoreCase(sharerPin)) {
                            isAllowedToDelete = true;
                            // Only creates the delete item; it reaches the menu the next time
                            // createSecondarySlideMenu runs.
                            addDeleteToSecondarySlideMenu(getSecondarySlideMenuFragment());
                        } else {
                            isAllowedToDelete = false;
                        }
                        found = true;
                    }
                }
            }

            return found;
        }
    };

    /**
     * Activated when the bottom delete entry is tapped. It returns false only while the group
     * record does not exist; otherwise it acts once, using the rights already stored in
     * isAllowedToDelete.
     */
    private final SingleshotMonitor mDeletePictureMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            boolean done = true;
            Group group = mModel.getGroups().getGroup(GroupPictureCommentsActivity.this.getGroupUri());
            if (group.exists != Existence.YES) {
                done = false;
            } else {
                BBInfoAndCheckboxDialog dialog;
                // An admin with delete rights gets a dialog with a delete-for-group checkbox; a
                // sharer who is not admin deletes locally with no prompt; without rights nothing
                // is deleted.
                if (group.isAdmin && isAllowedToDelete ) {
                    dialog = new BBInfoAndCheckboxDialog(mContext);
                    dialog.setTitle(R.string.dialog_delete_group_item_title);
                    dialog.setFirstCheckboxLabel(R.string.delete_for_group);
                    dialog.setFirstLineText(R.string.dialog_picture_info);
                    dialog.setOnRightButtonClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Inverting the checkbox gives localOnly: checked deletes for the
                            // group, unchecked only for this user.
                            deleteGroupPicture(!dialog.isFirstCheckboxChecked());
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if (isAllowedToDelete) {
                    deleteGroupPicture(true);
                }

                // The menu closes whichever branch ran, including when the dialog is still open.
                showContent();
            }

            return done;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_picture_comments);

        disableBackSwipe();

        Ln.lc("onCreate", GroupPictureCommentsActivity.class);

        final View rootView = findViewById(R.id.activity_group_picture_comments_root_container);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Display display = getWindowManager().getDefaultDisplay();

                final Point size = new Point();
                display.getSize(size);
                int screenHeight = size.y;

                // When the root view is much shorter than the screen (keyboard or emoticon panel shown),
                // hide the footer action bar
                int heightDifference = screenHeight - rootView.getHeight();

                // Example: on a 1920 px tall screen with the root at 1200 px the difference is
                // 720, above the 100 px threshold, so the footer hides; with the root at 1850 px
                // the difference is 70 and it shows.
                if (heightDifference > 100) {
                    mFooterActionBar.setVisibility(View.GONE);
                } else {
                    mFooterActionBar.setVisibility(View.VISIBLE);
                }
            }
        });

        mContext = this;

        // Hide the action bar
        actionBar = getActionBar();
        actionBar.hide();
        mPictureUri = getIntent().getStringExtra("pictureUri");
        // The condition is true only for a non-null, non-empty uri; when the helper returns true
        // onCreate returns at once, leaving every view field unset.
        if (Util.checkStateOrFinish(
                this,
                (mPictureUri != null)
                        && !mPictureUri.isEmpty(),
                "GroupPictureCommentsActivity invoked without group picture uri"
        )) {
            return;
        }

        // The extra is zero-based; adding 1 gives the number shown in the overlay, so index 0
        // appears as 1.
        mPictureIndex = getIntent().getExtras().getInt("pictureIndex") + 1;
        mPictureGroupSize = getIntent().getExtras().getInt("pictureGroupSize");

        mPictureView = (ImageView) findViewById(R.id.activity_group_picture_comments_image);
        mPictureView.setOnTouchListener(mOnTouchListener);

        mPictureLinking = (ImageView) findViewById(R.id.activity_group_picture_comments_image_linking);

        // Set up the footer action bar
        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
        // Registered with id 0, the same id the footer listener and the setActionEnabled calls use
        // for sending.
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_action_comment_send, R.string.send_message), 0);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        mCommentBar = (ChatEditText) findViewById(R.id.act_chat_edittext);
        mKeyboardButton = (ImageButton) findViewById(R.id.act_chat_keyboard);

        // The adapter wraps the model's comment list for this picture; transcript mode keeps the
        // view scrolled to new comments, and the initial selection jumps to the last row, or -1
        // when the list is empty.
        commentAdapter = new CommentAdapter(mModel.getGroups().getGroupPictureCommentList(mPictureUri));
        picCommentList = (ListView) findViewById(R.id.activity_group_picture_comments_list);
        picCommentList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        picCommentList.setAdapter(commentAdapter);
        picCommentList.setSelection(commentAdapter.getCount() - 1);

        picCommentList.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parentView,
                                           View view, final int position, long id) {
                // Highlights the pressed comment's text, records the sender name shown in the row,
                // and takes the message to copy from the adapter item at that position.
                mCommentView = (TextView) view.findViewById(R.id.group_picture_comment_user_streak);
                mCommentView.setBackgroundColor(Color.parseColor("#7fd2ee"));
                mCommentView.setTextColor(getResources().getColor(R.color.blackberryWhite));
                mTextToCopy = mCommentView.getText().toString();

                final TextView senderName = (TextView) view.findViewById(R.id.group_picture_comment_user_name);
                mUserName = senderName.getText().toString();
                mTextToCopy = commentAdapter.getItem(position).message;
                mActionContextMenu = true;

                // Puts the copy menu into the shared secondary fragment; the copy action or
                // slidingMenuClosed puts the picture menu back.
                createContextSlideMenu(getSecondarySlideMenuFragment());
                showSecondaryMenu();
                return false;
            }
        });

        picCommentList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a comment dismisses whichever input is open: the emoticon panel if
                // visible, otherwise the soft keyboard.
                if (mEmoticonPickerVisible) {
                    hideEmoticonPicker();
                } else {
                    Util.hideKeyboard(GroupPictureCommentsActivity.this);
                }
            }
        });

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background taps follow the same rule as comment taps.
                if (mEmoticonPickerVisible) {
                    hideEmoticonPicker();
                } else {
                    Util.hideKeyboard(GroupPictureCommentsActivity.this);
                }
            }
        });

        // Copy and paste context menu
        mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Max height for the comment compose section: top padding twice plus room for about four lines
        mCommentBar.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.chat_input_padding_top) * 2
                + (int) (4.3f * mCommentBar.getLineHeight()));

        // Setup send comments section
        mCommentBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Adds enter key (for sending message)
                if (isSendCommentEnabled()
                    && event.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendPictureComment();
                    final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mCommentBar.getWindowToken(), 0);

                    return true;
                } else {
                    return false;
                }
            }
        });


        // Disable/Enable sending picture comments action bar button
        mCommentBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the send button in step with the text after every edit, including the
                // clear done by sendPictureComment.
                mFooterActionBar.setActionEnabled(0, isSendCommentEnabled());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Attaches the shared limiter watcher with 256 as its bound.
        StringLimiterTextWatcher.addTextWatcher(mCommentBar, 256);

        mKeyboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the emoticon panel and the soft keyboard.
                if (mEmoticonPickerVisible) {
                    switchKeyboards(false);
                } else {
                    switchKeyboards(true);
                }
            }
        });

        mEmoticonPicker = (EmoticonPicker) findViewById(R.id.activity_group_picture_comments_emoticon_picker);
        mEmoticonPicker.setEmotcionPickerListener(new EmoticonPicker.EmoticonPickListener() {
            @Override
            public void onEmoticonPicked(final String emoticon) {
                // Inserts the chosen emoticon at the cursor and brings the soft keyboard back.
                EmoticonPicker.appendAtCursor(mCommentBar, emoticon);
                switchKeyboards(false);
            }
        });

        // Picture roll-over info: position, added by and caption
        mPictureRoll = (TextView) findViewById(R.id.activity_group_picture_comments_image_roll);
        mPictureAddedBy = (TextView) findViewById(R.id.activity_group_picture_comments_image_added_by);
        mPictureCaption = (TextView) findViewById(R.id.activity_group_picture_comments_image_caption);
        mPicRollOver = (RelativeLayout) findViewById(R.id.activity_group_picture_comments_image_roll_container);
        // The overlay fades in over 1.5 s and keeps its final alpha because of fill-after;
        // scheduleHidingTimer then starts the fade-out 4 s after this call.
        AlphaAnimation rollOverAnimation = new AlphaAnimation(0.0f, 1.0f);
        rollOverAnimation.setDuration(1500);
        rollOverAnimation.setFillAfter(true);
        mPicRollOver.startAnimation(rollOverAnimation);
        scheduleHidingTimer();

        mNoCommentView = (TextView) findViewById(R.id.activity_group_picture_comments_no_comments);

        // The hardware menu key rebuilds the picture menu, hides the keyboard and opens the menu.
        this.setOnHardwareMenuButtonClickListerner(new SlidingActivity.OnHardwareMenuButtonClickListener() {

            @Override
            public void onHardwareMenuButtonClicked() {
                createSecondarySlideMenu(getSecondarySlideMenuFragment());
                Util.hideKeyboard(GroupPictureCommentsActivity.this);
                showSecondaryMenu();
            }
        });
    }

    /**
     * Any non-empty text enables sending, whitespace alone included.
     */
    private boolean isSendCommentEnabled() {
        return mCommentBar.length() > 0;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer drops a fade-out that has not run; nulling both fields lets
        // scheduleHidingTimer start with a new timer.
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = null;
        mTimerTask = null;
    }

    @Override
    public void onBackPressed() {
        // While the emoticon panel is open, back only collapses it; a further press leaves the
        // activity.
        if (mEmoticonPickerVisible) {
            hideEmoticonPicker();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One input is hidden right away and the other shown 50 ms later, so the keyboard and the
     * panel are not both opening at once.
     */
    private void switchKeyboards(final boolean openEmoticonPicker) {
        if (openEmoticonPicker) {
            Util.hideKeyboard(this);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEmoticonPicker();
                }
            }, 50);
        } else {
            hideEmoticonPicker();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Util.showKeyboard(GroupPictureCommentsActivity.this);
                }
            }, 50);
        }
    }

    /**
     * The panel is shown by giving it the panel height and requesting layout; the flag guard makes
     * repeated calls do nothing, and the button icon switches to offer the keyboard.
     */
    private void showEmoticonPicker() {
        if (!mEmoticonPickerVisible) {
            mEmoticonPickerVisible = true;

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mEmoticonPicker.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.emoticon_panel_height);

            mEmoticonPicker.requestLayout();
            mKeyboardButton.setImageResource(R.drawable.ic_action_chat_keyboard);
            // Focus stays on the comment field so picked emoticons are appended there.
            mCommentBar.requestFocus();
        }
    }

    /**
     * Collapses the panel by setting its height to 0, and the button icon switches back to offer
     * emoticons; calls while hidden do nothing.
     */
    public void hideEmoticonPicker() {
        if (mEmoticonPickerVisible) {
            mEmoticonPickerVisible = false;

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mEmoticonPicker.getLayoutParams();
            params.height = 0;

            mEmoticonPicker.requestLayout();
            mKeyboardButton.setImageResource(R.drawable.ic_action_chat_emoticon);
        }
    }

    /**
     * Builds the added-by line from the sharer's display name and the picture timestamp, which is
     * in seconds and scaled by 1000. Up to 24 h ago it uses a same-day time or date, up to 48 h
     * the yesterday string, beyond that a rounded-up day count.
     */
    private final String getAddedByString(){
        GroupContact groupContact = mModel.getGroups().getGroupContact(mGroupPicture.groupContactUri);
        long currentTime = System.currentTimeMillis();
        long difference   = currentTime - ( mGroupPicture.timestamp * 1000L );
        String result = null;

        if( difference <= 24 * 60 * 60 * 1000 ) { // within the last day
            result = String.format(getResources().getString(R.string.picture_added_by_time),
                DateUtils.formatSameDayTime(mGroupPicture.timestamp * 1000L, System.currentTimeMillis(),
                DateFormat.SHORT, DateFormat.SHORT),
                groupContact.displayName);
        } else if (difference <= 2 * 24 * 60 * 60 * 1000) {
            // Example: 30 hours ago gives 108,000,000 ms, past the 86,400,000 ms first bound but
            // within 172,800,000 ms, so the yesterday string is used.
            result = String.format(getResources().getString(R.string.picture_added_by_yesterday),
                groupContact.displayName);
        } else {
            // Example: 2.5 days gives 216,000,000 ms, divided by 86,400,000 that is 2.5, rounded
            // up to 3; exactly 3 days stays 3.
            result = String.format(getResources().getString(R.string.picture_added_by_elapsed),
                (long)Math.ceil((double)difference / (24 * 60 * 60 * 1000)),
                groupContact.displayName);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Ln.lc("onResume", GroupPictureCommentsActivity.class);
        // Both monitors started here are paired with dispose calls in onPause.
        mMonitor.activate();

        checkIfDeleteIsAllowedMonitor.activate();

        // Restores the send button state for any text still in the field.
        mFooterActionBar.setActionEnabled(0, isSendCommentEnabled());
    }

    @Override
    protected void onPause() {
        mMonitor.dispose();

        Ln.lc("onPause", GroupPictureCommentsActivity.class);

        checkIfDeleteIsAllowedMonitor.dispose();
        // The delete monitor, activated only from the menu, is disposed here as well.
        mDeletePictureMonitor.dispose();
        // Collapses the emoticon panel and hides the keyboard before pausing.
        hideEmoticonPicker();
        Util.hideKeyboard(this);
        super.onPause();
    }

    private void sendPictureComment() {
        // Sends the field's full text as a comment on this picture, then clears the field, which
        // through the text watcher disables the send button.
        mModel.getGroups().send(GroupsModel.Msg.groupPictureCommentAdd(mCommentBar.getText().toString(), mPictureUri));
        mCommentBar.setText("");
    }

    /**
     * Rebuilds the picture menu in the order the item click listener expects; it reads
     * mGroupPicture.favorite, so it needs a picture record to be loaded.
     */
    private void createSecondarySlideMenu(final SlideMenuFragment menu) {
        final List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();
        final SlideMenuItem sendCommentItem = new SlideMenuItem(R.drawable.ic_action_comment_send, getString(R.string.send_message), null, false);

        sendCommentItem.setEnabled(isSendCommentEnabled());
        items.add(sendCommentItem);

        final String label = getString(mGroupPicture.favorite ? R.string.photo_favorite_linked : R.string.photo_favorite_not_linked);
        final int iconRes = mGroupPicture.favorite ? R.drawable.ic_action_picture_linked : R.drawable.ic_action_picture_unlinked;
        items.add(new SlideMenuItem(iconRes, label, null, false));

        items.add(new SlideMenuItem(R.drawable.ic_action_save_picture, getString(R.string.menu_picture_save_to_device), null, false));
        items.add(new SlideMenuItem(R.drawable.ic_action_share, getString(R.string.menu_picture_share), null, false));
        menu.setItems(items);

        // Add only if the pic was uploaded by the current user or current user is the group admin
        if (mDeleteMenuItem != null) {
            menu.setBottomItem(mDeleteMenuItem);
            menu.setOnBottomItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The delete monitor does the rights-dependent work: a dialog for admins, a
                    // direct local delete for the sharer.
                    mDeletePictureMonitor.activate();
                }
            });
        }
        menu.setOnItemClickListener(mOnSecondaryItemClickListener);
        menu.notifyDataSetChanged();
    }

    /**
     * Creates the delete item that createSecondarySlideMenu places as the bottom entry.
     */
    private void addDeleteToSecondarySlideMenu(final SlideMenuFragment menu) {
        mDeleteMenuItem = new SlideMenuItem(R.drawable.ic_action_delete_picture,
                getString(R.string.menu_picture_delete), null, false);
    }

    /**
     * localOnly true removes the picture only for this user, false removes it for the group;
     * either way a toast is shown and the screen finishes.
     */
    public void deleteGroupPicture(boolean localOnly) {
        mModel.getGroups().send(GroupsModel.Msg.groupPictureDelete(localOnly, mPictureUri));
        Util.showDefaultToast(mContext, getString(R.string.delete_group_picture));
        finish();
    }

    /**
     * Replaces any pending fade-out so only the latest schedule fires; the timer thread posts the
     * animation to mHandler because views are changed on the UI thread.
     */
    private void scheduleHidingTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        // Fades from opaque to transparent over 1.5 s and holds transparency.
                        AlphaAnimation rollOverAnimation = new AlphaAnimation(1.0f, 0.0f);
                        rollOverAnimation.setDuration(1500);
                        rollOverAnimation.setFillAfter(true);
                        mPicRollOver.startAnimation(rollOverAnimation);
                    }
                });
            }
        };
        mTimer.schedule(mTimerTask, 4000);
    }

    /**
     * Sends both clear messages whenever either update flag is set, and nothing otherwise.
     */
    private void clearPictureSplat() {
        // Clear any splatter that was on the picture, picture comments
        if (mGroupPicture.isPictureCommentsUpdated || mGroupPicture.isPictureUpdated) {
            mModel.getGroups().send(GroupsModel.Msg.groupClearSplatPicture(mPictureUri));
            mModel.getGroups().send(GroupsModel.Msg.groupClearSplatPictureComments(mPictureUri));
        }
    }

    /**
     * Shares the copy made by fileCopy as image/jpeg through a system chooser; besides the
     * standard stream it adds the copy's uri string and the group and picture uris as extras.
     */
    public void pictureShare () {
        String picPath = mModel.getGroups().getGroupPicture(mPictureUri, getGroupUri()).picturePathFullsize;
        Intent picShareIntent = new Intent();
        // The picture is copied to a shared external file before sending; a null result means
        // external storage was not mounted or the copy failed.
        File target = fileCopy(picPath);
        // No copy could be made (external storage not mounted or the copy failed)
        if (target == null) {
            return;
        }
        picShareIntent.setAction(Intent.ACTION_SEND);
        picShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(target));
        picShareIntent.putExtra("picturePath", Uri.fromFile(target).toString());
        picShareIntent.putExtra("groupUri", getGroupUri());
        picShareIntent.putExtra("pictureUri", mPictureUri);
        picShareIntent.setType("image/jpeg");

        startActivity(Intent.createChooser(picShareIntent, getResources().getText(R.string.menu_picture_share)));
    }

    /**
     * Copies the picture to share.jpg at the root of external storage, overwriting any earlier
     * copy, and returns that file, or null when storage is not mounted or opening or copying
     * fails. A failure while closing is printed but the file is still returned.
     */
    private File fileCopy(String picPath) {
        File source = new File(picPath);
        File target = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            target = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/share.jpg");
        }
        if (target == null) {
            return null;
        }
        FileChannel origin = null;
        FileChannel destination = null;
        try {
            origin = new FileInputStream(source).getChannel();
            destination = new FileOutputStream(target).getChannel();
            // transferTo copies from position 0 for the source's full size in a single call.
            origin.transferTo(0, origin.size(), destination);
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
            target = null;
        } catch (IOException exc) {
            exc.printStackTrace();
            target = null;
        } finally {
            try {
                if (origin != null) {
                    origin.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        return target;
    }

    /**
     * Builds the one-item copy menu with a top entry showing the sender name and message. Choosing
     * the item copies the text, restores the row's normal colors, leaves context mode, rebuilds
     * the picture menu and shows a toast before closing.
     */
    protected void  createContextSlideMenu(SlideMenuFragment menu){
        SlideMenuItem topItem = new SlideMenuFragment.SlideMenuItem(null, mUserName, mTextToCopy, false);
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();
        items.add(new SlideMenuItem(R.drawable.copy_paste, getString(R.string.copy_menu_item), null, false));

        menu.setItems(items);
        menu.setTopItem(topItem);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                  case 0:
                      copyMessage();
                      mCommentView.setBackgroundColor(getResources().getColor(R.color.blackberryWhite));
                      mCommentView.setTextColor(Color.parseColor("#7D7D7D"));
                      mActionContextMenu = false;
                      createSecondarySlideMenu(getSecondarySlideMenuFragment());
                      Util.showDefaultToast(GroupPictureCommentsActivity.this, getString(R.string.message_copy_toast));
                      break;
              }
              showContent();
            }
        });
      menu.notifyDataSetChanged();
    }

    @Override
    protected void  slidingMenuClosed() {
        super.slidingMenuClosed();
        // Restores the highlighted row and the picture menu only when the copy menu was open, so
        // closing the picture menu leaves things as they are.
        if (mCommentView != null && mActionContextMenu){
            mCommentView.setBackgroundColor(getResources().getColor(R.color.blackberryWhite));
            mCommentView.setTextColor(Color.parseColor("#7D7D7D"));
            mActionContextMenu = false;
            createSecondarySlideMenu(getSecondarySlideMenuFragment());
        }
    }

    private void copyMessage() {
        // Puts the message on the clipboard as plain text under a fixed label.
        ClipData clip = ClipData.newPlainText("simple text", mTextToCopy);
        mClipboard.setPrimaryClip(clip);
    }

    /**
     * Binds each comment to a row: createView inflates a row and stores its ViewHolder in the tag
     * only when no recycled view is given, and updateView fills it from that holder.
     */
    public class CommentAdapter extends ObservableListAdapter<GroupPictureComment>
    {
        public CommentAdapter(ObservableList<GroupPictureComment> list) {
            super(list);
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

                view = inflater.inflate(R.layout.group_pc_items, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.userAvatar = (ObservingImageView) view
                        .findViewById(R.id.group_picture_comment_user_img);
                holder.userName = (InlineImageTextView) view
                        .findViewById(R.id.group_picture_comment_user_name);
                holder.userMessage = (InlineImageTextView) view
                        .findViewById(R.id.group_picture_comment_user_streak);
                holder.userDate = (TextView) view
                        .findViewById(R.id.group_picture_comment_date);
                view.setTag(holder);
            }

            return view;
        }

        @Override
        protected void updateView(int position, View view, GroupPictureComment content) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            // Falls back to the default group avatar when the sender's avatar path cannot be
            // decoded into a drawable.
            Drawable avatar = Drawable.createFromPath((mModel.getGroups().getGroupContact(content.senderUri)).avatar);
            if (avatar == null) {
                viewHolder.userAvatar.setImageDrawable(GroupPictureCommentsActivity.this.getResources().getDrawable(R.drawable.avatar_default_group));
            } else {
                viewHolder.userAvatar.setImageDrawable(avatar);
            }

            viewHolder.userName.setText((mModel.getGroups().getGroupContact(content.senderUri)).displayName);
            viewHolder.userMessage.setText(content.message);
            viewHolder.userDate.setText(String.valueOf(DateUtil.observableShortTimestamp(getApplicationContext(), content.timestamp)));
        }

        protected class ViewHolder {
            ObservingImageView userAvatar;
            InlineImageTextView userName;
            InlineImageTextView userMessage;
            TextView userDate;
        }
    }
}
