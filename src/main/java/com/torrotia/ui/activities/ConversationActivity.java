/*
 * Runs the chat screen for the one conversation named by the intent's "conversation_uri" extra.
 * onCreate wires up the views, the adapters and the listeners. Each onResume rebuilds the
 * conversation observable and activates mConversationMonitor, which picks the header and sets the
 * message range; it also restores the draft and takes any shared file or text. onPause saves the
 * draft and tears these down again. Footer actions, slide-menu items, long presses and the Enter
 * key all end in mModel.send requests. Single-shot monitors wait for model data to stop being
 * MAYBE before they copy, email, save or build a context menu, and mLastSelectedMessage is the
 * state that long presses share with those handlers.
 */
package com.torrotia.ui.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.FileTransfer;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.Picture;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.invite.InviteUtil;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.ChatHeaderView;
import com.torrotia.ui.ConferenceHeaderView;
import com.torrotia.ui.ConversationLayout;
import com.torrotia.ui.EmoticonPicker;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.FooterActionBar.FooterActionBarListener;
import com.torrotia.ui.HeaderView;
import com.torrotia.ui.IncrementalListAdapter;
import com.torrotia.ui.IncrementalListAdapter.WrapperView;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.VoiceNoteRecorder;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.ui.fragments.SlideMenuFragment.SlideMenuItem;
import com.torrotia.ui.messages.MessagesDelegateAdapter;
import com.torrotia.ui.messages.MessagesDelegateAdapter.MessageType;
import com.torrotia.ui.messages.MessagesDelegateAdapter.OnPictureLongClickListener;
import com.torrotia.ui.messages.PictureHolder;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.FileTransferUtil;
import com.torrotia.util.ImageCache;
import com.torrotia.util.ImageFetcher;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.slidingmenu.lib.app.SlidingActivity.OnHardwareMenuButtonClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity represents the conversation screen of an ongoing conversation.
 *
 */
public class ConversationActivity extends ChildActivity implements ConversationLayout.IConversation {

    /**
     * Last input text the watcher saw. A change counts as typing only when the new text differs
     * from it, and updateDraft seeds it with the draft so that restoring a draft does not send a
     * typing notification.
     */
    private String mPrevString;

    private ConversationLayout mRoot;
    /**
     * This wrapper around mMessagesAdapter is the adapter the list view actually holds. It is
     * started in onResume and stopped in onPause, matching the monitor lifecycle.
     */
    private IncrementalListAdapter mIncrementalAdapter;
    /**
     * Holds the visible window of messages. mConversationMonitor sets its range from the
     * conversation's lastMessage and numMessages. The email and long-press code read messages from
     * it by list position.
     */
    private MessagesDelegateAdapter mMessagesAdapter;

    /**
     * Stays absent until mConversationMonitor runs with a non-null participant list. It then holds
     * a ChatHeaderView or ConferenceHeaderView subclass bound to this conversation's URI.
     */
    private Optional<? extends HeaderView> mConversationHeaderView = Optional.absent();

    /*
     * Emoticon picker
     */
    private EmoticonPicker mEmoticonPicker;

    /**
     * Go up from this activity in the parent hierarchy.
     */
    private void doBack() {
        // Shared by the back action of both footer bars, the messaging one and the voice note one.
        goUp();
    }

    /*
     * Contains the BBM model
     */
    private BbmdsModel mModel;
    /**
     * Its mDraftConversations map keeps unsent text per conversation URI beyond this activity
     * instance. onPause writes or removes the entry and updateDraft reads it back on resume.
     */
    private Alaska mAlaska;

    /*
     * View for editing the message.
     */
    private EditText mMessageInput;
    /**
     * Parent of the text input. showVoiceNoteRecorder hides it and inserts the recorder directly
     * after it in the same ViewGroup; hideVoiceNoteRecorder shows it again.
     */
    private View mMessageInputArea;

    /*
     * List of messages
     */
    private ListView mListMessages;

    /*
     * Footer action bar to attach a file or send message
     */
    private FooterActionBar mFooterActionBar;

    /*
     * Footer drop shadow
     */
    private ImageView mFooterBarDropShadow;

    /*
     * Shared preferences
     */
    private SharedPreferences mSharedPrefs;

    /*
     * Identifies the conversation being displayed
     */
    private String mConversationUri;
    /**
     * Rebuilt from mConversationUri by getConversationObservable in both onCreate and every
     * onResume. mIsConference, the menus and the draft code all read the current conversation
     * through it.
     */
    private ObservableValue<Conversation> mConversation;

    /*
     * Is this a conversation with multiple participants.
     */
    protected ComputedValue<Boolean> mIsConference;

    /*
     * Set to "" if there is no attachment to send.
     * Otherwise filename to attachment to send with the message.
     */
    private String mAttachFileTransferFilePath;

    /*
     * The file to display as attachment.
     */
    private String mAttachFilePath;

    /*
     * View containing the attach file transfer display. Only shown if user has selected
     * a file to send.
     */
    private LinearLayout mMessageAttach;

    /*
     * Image Fetcher to read images asynchronously from the file system
     */
    private ImageFetcher mImageFetcher;

    /*
     * View Holders used in the attach File Transfer section of the view
     * (mMessageAttach).
     */
    private ProgressBar mMessageAttachProgressBar;
    private ImageView mMessageAttachImage;
    private TextView mMessageAttachFilename;
    private TextView mMessageAttachFilesize;
    private ImageButton mMessageAttachCancel;

    /*
     * Sends typing notifications for the local user
     */
    private TypingNotificationHelper mTypingNotificationHelper;

    /**
     * The activity is constructed on the UI thread, so this handler's runnables (the ping
     * re-enabler and the delayed relayout in hideEmoticonPicker) run on that thread.
     */
    private final Handler mHandler = new Handler();

    /*
     * Button switching between the on-screen keyboard and the emoticon picker
     */
    private ImageButton mKeyboardButton;

    /*
     * Static, so it is shared by all conversation windows.
     */
    private static volatile Boolean mEmoticonPickerVisible = false;
    
    /*
     * Handle of selected text view when long click is triggered
     */
    private TextView mMessageView;
    /**
     * Sender name shown as the top item of the long-press menu. It comes from the bubble's sender
     * view for wrapped rows, or from the model's user record when the row is a bare TextView.
     */
    private String mUserName = "";
    /**
     * Text of the long-pressed message; copyMessage puts exactly this string on the clipboard.
     */
    private String mTextToCopy;
    //indicates if last message in context sliding menu is active at the moment
    private boolean mActionContextMenu;
    /**
     * Message the latest long press targeted. The picture, voice-note, display-picture and resend
     * actions and the save monitors all read it, so they depend on a long press having set it
     * first.
     */
    private Message mLastSelectedMessage;
    /**
     * Becomes true the first time the model reports the conversation as existing. isActivityValid
     * can only report the screen invalid after that, so a conversation that is still loading is
     * not mistaken for a deleted one.
     */
    private boolean mHasExisted = false;
    //indicates if original selected message failed to send
    private boolean mNeedsResend = false;
    
    /**
     * Obtained once in onCreate. copyMessage and copyChatMonitor both write their text into it.
     */
    private ClipboardManager mClipboard;

    /*
     * Track ping timings. We allow 3 pings in a 60 second window.
     */
    private int mNumberOfPingsSent = 0;
    /**
     * SystemClock uptime in milliseconds of the latest ping, reset to 0 together with the counter.
     * Uptime keeps wall-clock changes from shifting the 60-second window.
     */
    private long mLastPingSentMillis = 0;

    /*
     * Re-enables the Ping menu item once the ping window has passed
     */
    private final Runnable mPingButtonReenabler = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending copy of this runnable so that it does not fire a second
            // time.
            getHandler().removeCallbacks(this);

            // Each ping reschedules this runnable, so it runs 60 s after the latest ping. Example:
            // pings at 0, 20 and 40 s make it run at 100 s with a count of 3. It then re-enables
            // MENU_PING and resets the counters. With fewer than three pings it leaves everything
            // as it is.
            if (mNumberOfPingsSent >= 3) {
                SlideMenuFragment menu = getSecondarySlideMenuFragment();
                List<SlideMenuItem> items = menu.getItems();
                // The item is found by its id rather than its position, because the secondary
                // menu's items are replaced whenever a different menu is built.
                for (SlideMenuItem item : items) {
                    if (item.getId() == MENU_PING) {
                        item.setEnabled(true);
                        break;
                    }
                }

                menu.notifyDataSetChanged();
                mNumberOfPingsSent = 0;
                mLastPingSentMillis = 0;
            }
        }
    };

    public ConversationActivity() {
        // The activity class passed to ChildActivity's constructor.
        super(MainActivity.class);
    }

    /**
     * An Observable value of the conversation being displayed.
     */
    ObservableValue<Conversation> getConversationObservable() {
        // Each call returns a new ComputedValue whose compute asks mModel for the conversation by
        // mConversationUri. The URI is therefore read at compute time, not captured when the value
        // is created.
        return new ComputedValue<Conversation>() {
            @Override
            protected Conversation compute() {
                return mModel.getConversation(mConversationUri);
            }
        };
    }

    /**
     * Checks the conversation URI for null or empty.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mConversationUri = getIntent().getStringExtra("conversation_uri");
        // The body runs only when checkStateOrFinish returns false for a non-empty URI. onCreate's
        // identical check guards the creation of every view and adapter that is used here.
        if (!Util.checkStateOrFinish(this, mConversationUri != null && !mConversationUri.isEmpty(), "No conversation URI specified in Intent")) {

            mConversation = getConversationObservable();
            // Activated here and disposed in onPause, so the header and the message range follow
            // model changes only while the screen is in front.
            mConversationMonitor.activate();

            mModel.userInConversation(mConversationUri);
            // The cap is two input-container heights plus 4.3 text lines. Example: a 48 px
            // container and 20 px lines give 96 + 86 = 182 px.
            mMessageInput.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.conversation_input_container_heigth) * 2 + (int) (4.3F * mMessageInput.getLineHeight()));
            mMessageInput.requestFocus();
            mMessageInput.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ln.gesture("mMessageInput onClick", ConversationActivity.class);
                    hideEmoticonPicker();
                    // Scroll to the newest message
                    mListMessages.setSelection(mListMessages.getCount()-1);
                    // A tap on the input scrolls to the newest message, so every message counts as
                    // seen and is marked read.
                    mModel.markMessagesAsRead(mConversationUri);
                }
            });

            // Display saved draft only if it isn't already in the input area.
            updateDraft();

            // What another app shared is taken once, so a later resume does not put it back.
            if (getIntent().getStringExtra("picturePath") != null && !getIntent().getStringExtra("picturePath").isEmpty()) {
                // sharedFileTransfert applies the size limit before anything is attached; removing
                // the extra right after keeps a later resume from attaching the file again.
                sharedFileTransfert(getIntent().getStringExtra("picturePath"));
                getIntent().removeExtra("picturePath");
            } else if (getIntent().getStringExtra("sharedText") != null && !getIntent().getStringExtra("sharedText").isEmpty()) {
                // Clears any draft restored by updateDraft just before, so that the shared text
                // replaces the draft instead of being appended to it.
                mMessageInput.setText("");
                mMessageInput.append(getIntent().getStringExtra("sharedText"));
                getIntent().removeExtra("sharedText");
            }
            // Starts the wrapped list adapter only after the monitor has been activated and the
            // conversation observable exists.
            mIncrementalAdapter.start();
            Ln.pm("close", "Conversation");
        }
    }

    private void onAttach() {
        // AttachActivity's result comes back to onActivityResult under request code 2, either as a
        // file path and URI or as a request to record a voice note.
        Intent selectAttach = new Intent(this, AttachActivity.class);
        // Tells the picker whether this is a multi-person chat. mConversation must therefore
        // already be set, which onCreate and onResume both do.
        selectAttach.putExtra("extra_is_conference", mConversation.get().isConference);
        startActivityForResult(selectAttach, 2);
    }
    
    protected void onSendClicked() {
        // Proceeds when there is an attachment, or text that is not just whitespace. Example: "
        // " alone sends nothing, while "  hi " is sent exactly as typed, spaces included.
        if (!TextUtils.isEmpty(mAttachFileTransferFilePath) || (!mMessageInput.getText().toString().trim().isEmpty())) {
            if (!TextUtils.isEmpty(mAttachFileTransferFilePath)) {
                // With an attachment, the typed text goes along as the transfer's caption in the
                // same request and is not sent as a separate text message.
                mModel.sendFileTransfert(mMessageInput.getText().toString(), mAttachFileTransferFilePath, Lists.newArrayList(mConversationUri));
                mAttachFileTransferFilePath = null;
            } else {
                // Only reached when trimmed text is non-empty, so the text is never empty here.
                if (mMessageInput.getText().length() != 0) {
                    mModel.send(BbmdsModel.Msg.textMessage(mMessageInput.getText().toString(), Lists.newArrayList(mConversationUri)));
                }
            }
            // Clearing the input fires the text watcher. The send state is then refreshed,
            // cancelAttachFileTransfer resets the attachment path to "" and hides its panel, and
            // the typing helper is reset.
            mMessageInput.setText("");
            updateActionBarSendButtonEnabledState();
            cancelAttachFileTransfer();
            if (mTypingNotificationHelper != null) {
                mTypingNotificationHelper.resetHelper();
            }
        }
    }

    /*
     * On SubMenu item click
     */
    private final OnItemClickListener mOnSecondaryItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are dispatched by their id, because the voice-note and picture context menus
            // reuse this same listener with different item lists.
            SlideMenuItem item = (SlideMenuItem) parent.getAdapter().getItem(position);
            switch (item.getId()) {
                case MENU_INVITE_MORE:
                    Ln.gesture("invite more onItemClick", ConversationActivity.class);
                    showContent();
                    Intent selectContacts = new Intent(ConversationActivity.this, SelectContactActivity.class);
                    // Current participants are excluded from the contact picker. The selection
                    // comes back under request code 1, where the invite is sent.
                    selectContacts.putStringArrayListExtra("com.torrotia.excludedcontacts", Lists.newArrayList(mConversation.get().participants));
                    startActivityForResult(selectContacts, 1);
                    break;
                case MENU_ATTACH:
                    Ln.gesture("attach onItemClick", ConversationActivity.class);
                    showContent();
                    onAttach();
                    break;
                case MENU_SEND:
                    Ln.gesture("send onItemClick", ConversationActivity.class);
                    showContent();
                    onSendClicked();
                    break;
                case MENU_PING:
                    Ln.gesture("ping onItemClick", ConversationActivity.class);
                    showContent();
                    // The MENU_PING item's enabled state is fixed when the menu is built, so the
                    // limit is checked again here at click time.
                    if (isPingEnabled()) {
                        mModel.send(BbmdsModel.Msg.pingMessage(Lists.newArrayList(mConversationUri)));
                        mNumberOfPingsSent++;
                        mLastPingSentMillis = SystemClock.uptimeMillis();
                        getHandler().removeCallbacks(mPingButtonReenabler);
                        // Restarts the 60-second timer on every ping. Example: a ping at uptime 30
                        // 000 ms schedules the re-enabler for 90 000 ms and drops the one queued
                        // by any earlier ping.
                        getHandler().postDelayed(mPingButtonReenabler, 60 * 1000);
                    }
                    break;
                case MENU_COPY_CHAT:
                    Ln.gesture("copy chat onItemClick", ConversationActivity.class);
                    showContent();
                    // Activation starts the copy; copyChatMonitor finishes only once every message
                    // and sender is loaded.
                    copyChatMonitor.activate();
                    break;
                case MENU_EMAIL_CHAT:
                    Ln.gesture("email chat onItemClick", ConversationActivity.class);
                    mEmailChatMonitor.activate();
                    break;
                case MENU_SAVE_PICTURE:
                    showContent();
                    Ln.gesture("save onItemClick", ConversationActivity.class);
                    mSavePictureMonitor.activate();
                    break;
                case MENU_SET_AS_BBM_DISPLAY:
                    Ln.gesture("set as bbm display onItemClick", ConversationActivity.class);
                    showContent();
                    // Needs mLastSelectedMessage from the picture long press. The smallest stored
                    // version is handed on with request code 3, the code onActivityResult treats
                    // as an avatar bitmap.
                    Picture picToSetAsBBMDisplay = mModel.getPicture(mLastSelectedMessage.pictureTransferId);
                    ProfileIconSourceActivity.setProfileIcon(ConversationActivity.this, 3,
                            Uri.fromFile(new File(picToSetAsBBMDisplay.smallestPicturePath)), picToSetAsBBMDisplay.contentType);
                    break;
                case MENU_REQUEST_HIGH_QUALITY:
                    Ln.gesture("request high quality onItemClick", ConversationActivity.class);
                    showContent();
                    // Asks the sender for a better copy of the long-pressed picture; this item is
                    // only listed when that picture is incoming and reports a higher quality as
                    // available.
                    mModel.send(BbmdsModel.Msg.pictureRequestHigherQuality(mLastSelectedMessage.pictureTransferId));
                    break;
                case MENU_SHARE:
                    Ln.gesture("share onItemClick", ConversationActivity.class);
                    showContent();
                    Picture picToShare = mModel.getPicture(mLastSelectedMessage.pictureTransferId);
                    // Shares the largest stored version of the picture, whereas the
                    // display-picture item above uses the smallest.
                    ImageViewerActivity.pictureShare(ConversationActivity.this, picToShare.largestPicturePath);
                    break;
                case MENU_SAVE_VOICE_NOTE:
                    Ln.gesture("save onItemClick", ConversationActivity.class);
                    mSaveVoiceNoteMonitor.activate();
                    showContent();
                    break;
                case MENU_REPLY_BY_VOICE_NOTE:
                    Ln.gesture("reply by voice note onItemClick", ConversationActivity.class);
                    showContent();
                    showVoiceNoteRecorder();
                    break;
            }
        }
    };

    private final SingleshotMonitor mEmailChatMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            // The result is true in every branch, so one activation produces at most one email. If
            // the adapter holds no messages, nothing is sent and the monitor still finishes.
            int messageCount = mMessagesAdapter.getCount();
            if (messageCount > 0) {

                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("message/rfc822");

                String subject = "";
                int nbrParticipants = mConversation.get().participants.size();
                String date = DateUtil.todaysMonthYearDate(ConversationActivity.this);
                // Reads participants.get(0) before looking at the count, so the conversation is
                // expected to list at least one participant.
                String firstParticipantName = BbmdsUtil.getUserName(mModel.getUser(mConversation.get().participants.get(0)));
                String secondParticipantName = "";
                if (nbrParticipants >= 2) {
                    secondParticipantName = BbmdsUtil.getUserName(mModel.getUser(mConversation.get().participants.get(1)));
                }

                // The subject format depends on the participant count. Example: one participant
                // gives chat_with(first, date); two give two_way_chat(first, second, date); five
                // give bbm_chat with only the first two names and the date.
                if (nbrParticipants == 1) {
                    subject = String.format(getResources().getString(R.string.chat_with), firstParticipantName, date);
                } else if (nbrParticipants == 2) {
                    subject = String.format(getResources().getString(R.string.two_way_chat), firstParticipantName, secondParticipantName, date);
                } else {
                    subject = String.format(getResources().getString(R.string.bbm_chat), firstParticipantName, secondParticipantName, date);
                }

                mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                StringBuilder sb = new StringBuilder();
                
                // The body covers only the messages the adapter currently holds, one line each as
                // sender name and text, with every line ending in "\n".
                for (int i = 0; i < messageCount; i++) {
                    Message message = mMessagesAdapter.getItem(i);
                    User sender = mModel.getUser(message.senderUri);
                    String senderName = BbmdsUtil.getUserName(sender);
                    sb.append(String.format((getResources().getString(R.string.send_to_number)), senderName, message.message) + "\n");
                }

                mailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.send_mail)));
            }
            return true;
        }
    };

    private final MessagesDelegateAdapter.OnMessageActionListener mOnMessageActionListener = new MessagesDelegateAdapter.OnMessageActionListener() {

        @Override
        public void onAccept(Message message) {
            // Accepting checks the message's file-transfer id first and its picture-transfer id
            // second; a message with neither is ignored.
            if (!message.fileTransferId.isEmpty()) {

                FileTransfer ft = mModel.getFileTransfer(message.fileTransferId);
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // getName keeps only the last path segment, so a suggested name such as
                // "a/b/notes.txt" is saved as Downloads/notes.txt.
                String path = downloadFolder.getAbsolutePath() + File.separator + new File(PictureHolder.getFilenameText(ft)).getName();
                mModel.send(BbmdsModel.Msg.fileTransferAccept(message.fileTransferId, path));

            } else if (!message.pictureTransferId.isEmpty()) {
                // If full quality picture is requested, send pictureAcceptHigherQuality else pictureAcceptSend
                Picture picture = mModel.getPicture(message.pictureTransferId);

                // A pending higher-quality request must be answered with its own accept message;
                // otherwise the first picture send is accepted.
                if (picture.higherQualityRequestReceived) {
                    mModel.send(BbmdsModel.Msg.pictureAcceptHigherQuality(message.pictureTransferId));
                } else {
                    mModel.send(BbmdsModel.Msg.pictureAcceptSend(message.pictureTransferId));
                }
            }

        }

        @Override
        public void onDecline(Message message) {
            // Declining sends the same cancel requests as cancelling.
            onCancel(message);
        }

        @Override
        public void onCancel(Message message) {
            // Both ids are checked separately, so a message carrying both kinds of transfer has
            // both cancelled.
            if (!message.fileTransferId.isEmpty()) {
                mModel.send(BbmdsModel.Msg.fileTransferCancel(message.fileTransferId));
            }
            if (!message.pictureTransferId.isEmpty()) {
                mModel.send(BbmdsModel.Msg.pictureCancel(message.pictureTransferId));
            }
        }
    };

    private final SingleshotMonitor mSavePictureMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {

            // Returns false until the message and then its picture exist, and true once saved. A
            // message without a picture id finishes at once without saving anything.
            if (mLastSelectedMessage.exists == Existence.YES) {
                if (!TextUtils.isEmpty(mLastSelectedMessage.pictureTransferId)) {
                    Picture picture = mModel.getPicture(mLastSelectedMessage.pictureTransferId);
                    if (picture.exists == Existence.YES) {
                        // Prefers the sender's suggested filename. Example: an empty suggestion
                        // with largestPicturePath ".../img_42.jpg" saves the picture under the
                        // title "img_42.jpg".
                        String s = (!TextUtils.isEmpty(picture.suggestedFilename)) ? picture.suggestedFilename : new File(picture.largestPicturePath).getName();
                        savePicture(picture.largestPicturePath, s);
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            }

            // Wait for the models to be sufficiently informed
            return false;
        }
    };

    private final SingleshotMonitor mSaveVoiceNoteMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {

            // Same waiting pattern as the picture save, keyed on fileTransferId. A message without
            // a file transfer finishes without saving.
            if (mLastSelectedMessage.exists == Existence.YES) {
                if (!TextUtils.isEmpty(mLastSelectedMessage.fileTransferId)) {
                    FileTransfer ft = mModel.getFileTransfer(mLastSelectedMessage.fileTransferId);
                    if (ft.exists == Existence.YES) {
                        saveVoiceNote(ft);
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            }

            // Wait for the models to be sufficiently informed
            return false;
        }
    };

    private final SingleshotMonitor mLongClickMonitor = new SingleshotMonitor() {

        @Override
        protected boolean runUntilTrue() {

            // The context menu is built only for incoming messages. Outgoing ones finish the
            // monitor with no menu shown.
            if (mLastSelectedMessage.exists == Existence.YES) {

                if (mLastSelectedMessage.incoming) {

                    MessageType transferType = MessageType.parseMessageType(mLastSelectedMessage.type);
                    SlideMenuFragment menu = getSecondarySlideMenuFragment();

                    switch (transferType) {
                        case FILE_TRANSFER:
                            if (!TextUtils.isEmpty(mLastSelectedMessage.fileTransferId)) {
                                FileTransfer ft = mModel.getFileTransfer(mLastSelectedMessage.fileTransferId);
                                if (ft.exists == Existence.YES) {
                                    // The extension comes from the suggested filename, or from the
                                    // stored path when the suggestion is empty. Example:
                                    // "note.amr" yields "amr" and gets the voice-note menu, while
                                    // "photo.png" finishes with no menu.
                                    String fileExtension = Files.getFileExtension(ft.suggestedFilename.isEmpty() ? new File(ft.path).getName() : ft.suggestedFilename);
                                    if (TextUtils.equals("amr", fileExtension)) {
                                        createContextSlideMenuForVoiceNote(menu);
                                    } else {
                                        return true;
                                    }
                                } else {
                                    // The transfer record is not loaded yet, so the monitor keeps
                                    // waiting.
                                    return false;
                                }
                            } else {
                            	return true;
                            }
                            break;
                        case PICTURE_TRANSFER:
                            if (!TextUtils.isEmpty(mLastSelectedMessage.pictureTransferId)) {
                                Picture picture = mModel.getPicture(mLastSelectedMessage.pictureTransferId);
                                if (picture.exists == Existence.YES) {
                                    // Request-high-quality appears only when the picture is
                                    // incoming and the model reports a higher quality as
                                    // available.
                                    createContextSlideMenuForPictureTransfer(menu, picture.incoming && picture.higherQualityAvailable);
                                } else {
                                    return false;
                                } 
                            } else {
                            	return true;
                            }
                            break;
                        default :
                            // Other incoming message types add no items here, so the menu is
                            // refreshed and shown with whatever items it already holds.
                            break;
                    }
                    
                    menu.notifyDataSetChanged();
                    showSecondaryMenu();
                }
            } else {
            	return false;
            }

            return true;
        }
    };

    private final OnPictureLongClickListener mOnPictureLongClickListener = new OnPictureLongClickListener() {

        @Override
        public void onLongClick(Message message) {
            Ln.gesture("picture onLongClick", ConversationActivity.class);

            // Stored before activation because the monitor reads mLastSelectedMessage when it
            // runs.
            mLastSelectedMessage = message;
            mLongClickMonitor.activate();

        }
    };

    /*
     * Observes for changes to the current conversation. Will monitor and
     * configure the view.
     */
    private final ObservableMonitor mConversationMonitor = new ObservableMonitor() {
        @Override
        protected void run() {

            // Runs while the monitor is active and rebuilds state from the current conversation:
            // first the header, then the adapter's message range.
            Conversation data = mConversation.get();
            List<String> participants = data.participants;
            if (participants != null) {
                // Do we need a new group/conference/1:1 chat header?
                if (participants.size() == 1 && !mIsConference.get()) {
                    if (!mConversationHeaderView.isPresent() || mConversationHeaderView.get().getClass() != ChatHeaderView.class) {
                        mConversationHeaderView = Optional.of(new ChatHeaderView(getApplicationContext(), getActionBar(), mConversationUri) {
                            @Override
                            public void setTitle(String title) {
                                ConversationActivity.this.setTitle(title);
                            }

                            @Override
                            public void startProfileActivity(String userUri) {
                                // Opening a profile counts as reading only when the newest message
                                // is on screen.
                                if (isLastItemVisible()) {
                                    mModel.markMessagesAsRead(mConversationUri);
                                }
                                Intent intent = new Intent(ConversationActivity.this, ProfileActivity.class);
                                intent.putExtra("user_uri", userUri);
                                // Only the one-to-one header adds this flag to the profile intent;
                                // the conference header's profile launch leaves it out.
                                intent.putExtra("from_conv", true);
                                startActivity(intent);
                            }
                        });
                    }
                } else if (mIsConference.get()) {
                    if (!mConversationHeaderView.isPresent() || mConversationHeaderView.get().getClass() != ConferenceHeaderView.class) {
                        mConversationHeaderView = Optional.of(new ConferenceHeaderView(getApplicationContext(), getActionBar(), mConversationUri) {
                            @Override
                            public void startProfileActivity(String userUri) {
                                if (isLastItemVisible()) {
                                    mModel.markMessagesAsRead(mConversationUri);
                                }
                                Intent intent = new Intent(ConversationActivity.this, ProfileActivity.class);
                                intent.putExtra("user_uri", userUri);
                                startActivity(intent);
                            }

                            @Override
                            public void startInviteActivity(String userPin) {
                                if (isLastItemVisible()) {
                                    mModel.markMessagesAsRead(mConversationUri);
                                }
                                // Invitations from the conference header go through InviteUtil
                                // with the participant's PIN.
                                InviteUtil.startContactPinInvite(ConversationActivity.this, userPin);
                            }
                        });
                    }
                }
            } else {
                Ln.e("NULL participants");
            }

            long lastMessage = data.lastMessage;
            long numMessages = data.numMessages;
            // The range covers the last numMessages ids, inclusive. Example: lastMessage 50 and
            // numMessages 10 give 41..50; with numMessages 0 the range is 51..50.
            mMessagesAdapter.setRange(lastMessage - numMessages + 1, lastMessage);
        }

    };

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    /*
     * Copies the whole chat to the clipboard once all messages and senders are loaded
     */
    private final SingleshotMonitor copyChatMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {

            // First pass: fetch every message in the same window mConversationMonitor uses.
            // Example: lastMessage 50 and numMessages 3 fetch ids 48, 49 and 50.
            Conversation conv = mModel.getConversation(mConversationUri);
            String convId = BbmdsModel.conversationUriToId(mConversationUri);
            boolean foundUnfetched = false;

            ArrayList<Message> messages = new ArrayList<>();

            // Create an array list of messages
            for (long i = 0; i < conv.numMessages; i++) {
                Message m = mModel.getMessage(convId, (conv.lastMessage + i - conv.numMessages) + 1);
                messages.add(m);
                // Any message still MAYBE stops the copy for now; the monitor returns false and
                // tries again later.
                if (m.exists == Existence.MAYBE) {
                    foundUnfetched = true;
                }
            }

            // Second pass: every sender must be loaded too, because each line needs the sender's
            // display name.
            if (!foundUnfetched) {
                for (Message m : messages) {
                    User sender = mModel.getUser(m.senderUri);
                    if (sender.exists == Existence.MAYBE) {
                        foundUnfetched = true;
                        break;
                    }
                }

                // Copy
                if (!foundUnfetched) {
                    boolean isFirst = true;
                    StringBuilder buf = new StringBuilder();
                    for (Message m : messages) {
                        // The newline goes before each line except the first, so the text has no
                        // trailing newline.
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            buf.append("\n");
                        }
                        User sender = mModel.getUser(m.senderUri);
                        buf.append(String.format(getString(R.string.copy_chat_line), sender.displayName, m.message));
                    }

                    String theText = buf.toString();

                    ClipData clip = ClipData.newPlainText("simple text", theText);
                    mClipboard.setPrimaryClip(clip);

                    // notice for user
                    Util.showDefaultToast(ConversationActivity.this, getString(R.string.copy_chat_copied_title));
                    // True only after copying, so the monitor finishes; every waiting path falls
                    // through to false.
                    return true;
                }
            }

            // Check for maybes, if true don't copy yet and wait for models to be sufficiently informed
            return false;
        }
    };

    /*
     * Saves the picture to the gallery
     */
    public void savePicture(String imagePath, String imageName) {
        try {
            // Adds the file to the system image store under imageName with an empty description.
            // Only a missing file is caught here; it shows the failure toast instead.
            MediaStore.Images.Media.insertImage(getContentResolver(), imagePath, imageName, "");
            Util.showDefaultToast(ConversationActivity.this, getString(R.string.save_picture_saved_title));
        } catch (FileNotFoundException e) {
            Ln.e("Unable to save picture to camera", e);
            Util.showDefaultToast(ConversationActivity.this, getString(R.string.save_picture_failed_title));
        }

    }

    /*
     * Saves Voice Note
     */
    public void saveVoiceNote(FileTransfer ft) {
        File theFile = new File(ft.path);
        if (theFile.exists()) {

            // getName drops any directory part of the suggestion. An empty name, "." or ".." falls
            // back to the stored file's own name, so the copy always targets a plain file name.
            String fileName = new File(ft.suggestedFilename).getName();
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                fileName = theFile.getName();
            }
            // The copy is written to the top of external storage, replacing any file that already
            // has that name.
            File outputFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + fileName);

            InputStream in = null;
            OutputStream out = null;
            try {
                //Copy the file
                in = new FileInputStream(theFile);
                out = new FileOutputStream(outputFile);

                byte[] buf = new byte[2048];
                int len;
                // Copies in 2048-byte chunks until read returns -1 at end of file. Any failure
                // shows the failure toast, and the finally block closes both streams.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();

                // Makes the copy readable for every user, not just its owner, so other apps can
                // open it.
                outputFile.setReadable(true, false);

                Util.showDefaultToast(ConversationActivity.this, getString(R.string.save_audio_saved_title));
            } catch (Exception e) {
                Util.showDefaultToast(ConversationActivity.this, getString(R.string.save_audio_failed_title));
                Ln.e(e);
            } finally {
                Util.closeQuietly(in);
                Util.closeQuietly(out);
            }
        }
    }
    
    /**
     * Initializes the ConversationActivity class by retrieving UI handles, setting listeners,
     * activating monitors for operations such as editing messages.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model and the shared Alaska instance are fetched before anything else, since the
        // rest of onCreate and every listener use them.
        mModel = Alaska.getBbmdsModel();
        mAlaska = Alaska.getInstance();

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Ln.lc("onCreate", ConversationActivity.class);

        setContentView(R.layout.conversations);

        mRoot = (ConversationLayout) findViewById(R.id.root_conversation_list);
        // Gives the layout this activity, typed as IConversation, so it can call the emoticon,
        // footer and keyboard accessors at the end of the class.
        mRoot.setConversationActivity(this);
        mRoot.setOnTouchListener(mOnRootTouchListener);
        mRoot.setOnClickListener(mOnRootClickListener);

        mMessageInput = (EditText) findViewById(R.id.message_input_text);
        mFooterBarDropShadow = (ImageView) findViewById(R.id.conversation_footer_drop_shadow);
        mFooterActionBar = (FooterActionBar) findViewById(R.id.conversation_footer_action_bar);
        // Built before the URI check, so the footer bar exists even if the activity finishes
        // early.
        initMessagingFooterActionBar();

        /*
         * Hide the window background.
         */
        getWindow().setBackgroundDrawable(null);

        mConversationUri = getIntent().getStringExtra("conversation_uri");
        // Everything below depends on a valid URI; with none, checkStateOrFinish's result skips it
        // all.
        if (!Util.checkStateOrFinish(this, mConversationUri != null && !mConversationUri.isEmpty(), "No conversation URI specified in Intent")) {
            mConversation = getConversationObservable();
            mIsConference = new ComputedValue<Boolean>() {

                @Override
                protected Boolean compute() {
                    // Reads through mConversation, so it follows whichever conversation observable
                    // is current.
                    return mConversation.get().isConference;
                }

            };

            mTypingNotificationHelper = new TypingNotificationHelper(mConversationUri, 0);

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
            // The memory cache may take a quarter of the app's memory.
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

            // The ImageFetcher takes care of loading images into our ImageView children asynchronously
            mImageFetcher = new ImageFetcher(this, 200);
            mImageFetcher.setLoadingImage(R.drawable.dev_action_item);
            mImageFetcher.addImageCache(getFragmentManager(), cacheParams);

            mMessagesAdapter = new MessagesDelegateAdapter(ConversationActivity.this, mModel, mConversationUri);
            mMessagesAdapter.setOnItemTouchListener(mOnRootTouchListener);
            mMessagesAdapter.setOnMessageActionListener(mOnMessageActionListener);
            mMessagesAdapter.setOnPictureLongClickListener(mOnPictureLongClickListener);
            // Gives the message adapter the touch, transfer-action, picture-long-press and
            // image-loading handlers defined in this class.
            mMessagesAdapter.setImageWorker(mImageFetcher);

            // Layout hasn't yet been performed, and we need it done before we create the
            // slide menu.
            mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removing itself first means the secondary menu is built just once, after the
                    // first layout pass.
                    mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    createSecondarySlideMenu(getSecondarySlideMenuFragment());
                }
            });

            mKeyboardButton = (ImageButton) findViewById(R.id.message_emoticon_button);
            mKeyboardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button toggles on the shared picker flag: from the picker it returns to
                    // the soft keyboard, otherwise it opens the picker.
                    if (mEmoticonPickerVisible) {
                        switchKeyboards(false);
                    } else {
                        switchKeyboards(true);
                    }
                }
            });

            mEmoticonPicker = (EmoticonPicker) findViewById(R.id.emoticon_picker);
            mEmoticonPicker.setEmotcionPickerListener(new EmoticonPicker.EmoticonPickListener() {
                @Override
                public void onEmoticonPicked(String emoticonText) {
                    EmoticonPicker.appendAtCursor(mMessageInput, emoticonText);
                    // Picking an emoticon inserts it at the cursor and then returns to the soft
                    // keyboard.
                    switchKeyboards(false);
                }
            });

            // The watcher drives the send-button state, read-marking and typing notifications. The
            // key listener sends on Enter.
            mMessageInput.addTextChangedListener(mOnMessageInputChange);
            mMessageInput.setOnKeyListener(mOnKeyListener);

            //Cap user edit text messages
            StringLimiterTextWatcher.addTextWatcher(mMessageInput, 2000);

            mMessageInputArea = findViewById(R.id.message_input_container);

            mListMessages = (ListView) findViewById(R.id.message_list);
            // Shares the root's touch listener, so touching the list also marks messages read and
            // can dismiss the keyboard.
            mListMessages.setOnTouchListener(mOnRootTouchListener);
            mListMessages.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (isLastItemVisible()) {
                        // Messages are marked read only when the user drags or flings while the
                        // newest message is in view; the idle state after a scroll does not count.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            mModel.markMessagesAsRead(mConversationUri);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            mIncrementalAdapter = new IncrementalListAdapter(this, mMessagesAdapter);
            mIncrementalAdapter.setFadeDuration(100);
            mIncrementalAdapter.setCellsPerAllocation(3);
            mIncrementalAdapter.enableFadeIn(false);
            // The list holds the incremental wrapper, not mMessagesAdapter directly, so this
            // wrapper decides what the list displays.
            mListMessages.setAdapter(mIncrementalAdapter);

			mListMessages.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					
                    Ln.gesture("on message item long press", ConversationActivity.class);

                    // Restores the colours of the previously highlighted bubble before a new one
                    // is highlighted.
                    if (mMessageView != null) {
                    	// clears previously set color
						setColors(mMessageView, R.color.transparent, R.color.text_primary);
                    }

					Message msg = mMessagesAdapter.getItem(position);

	            	// The resend item is offered only for messages whose status is "Failed",
	            	// compared ignoring case.
	            	if (msg.status.equalsIgnoreCase("Failed")) {
	            		mNeedsResend = true;
	            	} else {
	            		mNeedsResend = false;
	            	}

					MessageType messageType = MessageType.parseMessageType(msg.type);
					// Rows can come wrapped in a WrapperView or as a bare TextView. Only text
					// messages inside a wrapper, or any bare TextView, open the copy/resend menu.
					if (view instanceof WrapperView) {
						WrapperView targetView = (WrapperView) view;
						Optional<View> myView = targetView.getView();
						
						switch (messageType) {
						case TEXT:
							// Calls get on the Optional, so a wrapped text row is expected to
							// contain its inner view.
							mMessageView = (TextView) myView.get().findViewById(R.id.message_bubble_text);
	                        setColors(mMessageView, R.color.text_selected_color, R.color.holo_primary);
	                        
	    					TextView senderName = (TextView) view.findViewById(R.id.message_bubble_sender);
	    					// The wrapped row shows the sender's name, so it is taken from the
	    					// view instead of from the model.
	    					mUserName = senderName.getText().toString();
	    					
	                        mLastSelectedMessage = msg;
	                        mTextToCopy = msg.message;
	                        mActionContextMenu = true;
	                        
	                        // mActionContextMenu is set first, so the root touch listener leaves
	                        // the keyboard alone and slidingMenuClosed knows to clear the
	                        // highlight.
	                        createContextSlideMenu(getSecondarySlideMenuFragment());
	                        showSecondaryMenu();
	                        break;
	                    default:
	                        break;
	                    }

					} else if (view instanceof TextView) {
						mMessageView = (TextView) view;
                        setColors(mMessageView, R.color.text_selected_color, R.color.holo_primary);
                        
                        // Bare TextView rows carry no sender view, so the name comes from the
                        // model's user record.
                        User sender = mModel.getUser(msg.senderUri);
                        mUserName = sender.displayName;

                        mLastSelectedMessage = msg;
                        mTextToCopy = msg.message;
                        mActionContextMenu = true;
                        
                        createContextSlideMenu(getSecondarySlideMenuFragment());
                        showSecondaryMenu();
						
					} else {
						Ln.i("ConversationActivity", "Got and unexpected class type =>" + view.getClass().getCanonicalName());
					}

					// Returning true consumes the long press, so the list does not also treat it
					// as a click.
					return true;
				}
			});

            mClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

            // Attach message section
            mMessageAttach = (LinearLayout) findViewById(R.id.message_attach);
            mMessageAttachProgressBar = (ProgressBar) findViewById(R.id.attached_image_progress_bar);
            mMessageAttachImage = (ImageView) findViewById(R.id.attached_image);
            mMessageAttachFilename = (TextView) findViewById(R.id.attached_filename);
            mMessageAttachFilesize = (TextView) findViewById(R.id.attached_filesize);

            mMessageAttachCancel = (ImageButton) findViewById(R.id.attach_cancel_button);
            mMessageAttachCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same reset as after a send: hides the panel, clears both paths and
                    // re-enables attach and send state.
                    cancelAttachFileTransfer();
                }
            });

            // Sets the send action once at start-up, before any text is typed.
            updateActionBarSendButtonEnabledState();
            mModel.markMessagesAsRead(mConversationUri);

            if (savedInstanceState != null) {
                // Restores only the path that was shown as a preview; the URI is not saved, so
                // null is passed.
                mAttachFilePath = savedInstanceState.getString("attachment_path");
                if (mAttachFilePath != null) {
                    attachFileTransfer(mAttachFilePath, null);
                }
            }

            setOnHardwareMenuButtonClickListerner(new OnHardwareMenuButtonClickListener() {

                @Override
                public void onHardwareMenuButtonClicked() {
                    // Show the menu with the options for the now opened conversation
                    createSecondarySlideMenu(getSecondarySlideMenuFragment());
                    Util.hideKeyboard(ConversationActivity.this);
                    showSecondaryMenu();
                }
            });

        }
    }
    
    /**
     * Retrieve Message Draft set on conversation before it was accessed
     */
    public void updateDraft() {
        // The draft is keyed by the conversation's own URI as the model reports it, the same key
        // onPause writes under.
        if (mAlaska.mDraftConversations.containsKey(mConversation.get().conversationUri)) {
            String draftMessage = mAlaska.mDraftConversations.get(mConversation.get().conversationUri);
            // Appends only a non-empty draft that differs from the input. Example: a draft of
            // "hello" with an empty input is appended; a draft "hi" with input "hi" changes
            // nothing.
            if (draftMessage != null && !draftMessage.isEmpty() && !TextUtils.equals(draftMessage, mMessageInput.getText())) {
                // Set before the append, so the watcher sees unchanged text and sends no typing
                // notification for the restored draft.
                mPrevString = draftMessage;
                mMessageInput.append(draftMessage);
                updateActionBarSendButtonEnabledState();
            }
        }
    }

    private void sharedFileTransfert(String path){
        File f = new File(path);
        // Files up to 6 291 456 bytes (6 × 1024 × 1024), inclusive, are attached with an empty
        // URI. Larger ones get a one-button dialog naming the file.
        if(f.length() <= 6291456L) {
            attachFileTransfer(path, "");
        }else {
            BBInfoDialog dialog = new BBInfoDialog(this);
            dialog.setTitle(R.string.attach_file_too_large_title);
            dialog.setFirstLineText(String.format(getString(R.string.attach_file_too_large_text), f.getName()));
            dialog.setLeftButtonText(R.string.dialog_ok);
            dialog.setRightButtonVisible(false);
            dialog.show();
        }

    }

    @Override
    public void onPause() {
        // Stops the adapter and the conversation and email monitors; onResume re-activates the
        // conversation monitor with a fresh observable.
        mIncrementalAdapter.stop();
        mConversationMonitor.dispose();
        mEmailChatMonitor.dispose();

        Ln.lc("onPause", ConversationActivity.class);

        hideEmoticonPicker();
        Util.hideKeyboard(this);

        // An empty input removes the saved draft and any other text replaces it, so the map holds
        // only non-empty drafts.
        String msg = mMessageInput.getText().toString();
        if(msg.equals("")) {
        	if (mAlaska.mDraftConversations.containsKey(mConversation.get().conversationUri)) {
        		mAlaska.mDraftConversations.remove(mConversation.get().conversationUri);
        	}
        } else {
        	mAlaska.mDraftConversations.put(mConversation.get().conversationUri,msg);
        }

        // Stops the typing notifier and tells the model the user has left the conversation before
        // the superclass pause runs.
        mTypingNotificationHelper.stopNotifier();
        mModel.userLeavesConversation();
        super.onPause();

        // Cancels the pending ping re-enabler. Until a later ping schedules it again,
        // isPingEnabled's own 60-second check is what lifts the limit.
        getHandler().removeCallbacks(mPingButtonReenabler);
    }

    /**
     * Mark all current conversation messages as read.
     */
    @Override
    protected void onDestroy() {
        // Disposed only here, unlike the conversation and email monitors, which are disposed in
        // onPause.
        copyChatMonitor.dispose();
        super.onDestroy();
        mModel.markMessagesAsRead(mConversationUri);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Ln.lc("onActivityResult", ConversationActivity.class);

        // Cancelled or failed results are ignored for all request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 3 is the value passed to setProfileIcon from the set-as-display menu item;
                // the result carries a bitmap under "data".
                case 3:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        String dstFilePath = null;
                        FileOutputStream out = null;
                        try {
                            File dstPath = new File(getFilesDir().getAbsolutePath(), "tmp/transfer");
                            dstPath.mkdirs();
                            // The file is named after the user's own PIN in a private tmp/transfer
                            // directory, so a previous file with that name is deleted first.
                            dstFilePath = dstPath.getAbsolutePath() + File.separator + mModel.getMyPin() + ".jpg";

                            File f = new File(dstFilePath);

                            if (f.exists()) {
                                f.delete();
                            }

                            f.createNewFile();
                            int jpegQuality = 100; // 100 is maximum quality
                            out = new FileOutputStream(f);
                            // The photo is cropped to a square before compression starts.
                            photo = ImageUtil.cropSquare(photo);
                            // Lower the quality until the avatar is small enough
                            while (photo.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
                                File f1 = new File(dstFilePath);
                                // Each pass compresses the whole photo. Example: at quality 100
                                // the file is 90 KB, not under 32 768 bytes, so it is reopened
                                // empty and retried at 90, then 80, and so on. The first file
                                // under the limit is sent as the avatar.
                                if (f1.length() < 32768L) {
                                    mModel.send(BbmdsModel.Msg.requestChangeAvatar(dstFilePath, "image/jpeg"));
                                    Util.showDefaultToast(this, getString(R.string.change_avatar_cap));
                                    break;
                                } else {
                                    // The stream is closed and the file recreated, so the next
                                    // attempt writes into an empty file and is not appended to the
                                    // previous one.
                                    out.close();
                                    if (f1.exists()) {
                                        f1.delete();
                                    }
                                    f1.createNewFile();
                                    out = new FileOutputStream(f1);
                                    jpegQuality = jpegQuality - 10;
                                }
                            }
                        } catch (Exception e) {
                            Ln.e(e);
                        } finally {
                            Util.closeQuietly(out);
                        }
                    }
                    break;
                case 1:
                    ArrayList<String> selectedUris = data.getStringArrayListExtra("com.torrotia.selectedcontacts");

                    // Only a non-empty selection sends an invite.
                    if ((selectedUris != null) && (selectedUris.size() > 0)) {
                        mModel.send(BbmdsModel.Msg.inviteToConference(mConversationUri, selectedUris));
                        int previousParticipants = 1;
                        if (mIsConference.get()) {
                            previousParticipants = mConversation.get().participants.size();
                        }
                        // The tracked size counts the new invitees plus the prior members.
                        // Example: inviting 2 into a one-to-one chat reports 3; inviting 2 into a
                        // 4-person conference reports 6.
                        Alaska.getInstance().getEventTracker().multiChatCreated(mConversationUri, selectedUris.size() + previousParticipants);
                    }
                    break;
                case 2:
                    // AttachActivity can ask for a voice note instead of returning a file;
                    // otherwise its path and URI are attached.
                    if (data.getBooleanExtra("is_voicenote", false)) {
                        showVoiceNoteRecorder();
                    } else {
                        attachFileTransfer(data.getStringExtra("result_extra_file_path"), data.getStringExtra("result_extra_uri"));
                    }
                   break;
            }
        }
    }

    private void initMessagingFooterActionBar() {
        // Clears the voice-note actions before adding invite, attach and send, so switching back
        // after a voice note leaves no stale items.
        mFooterActionBar.removeAllActions();
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.a_in_conversation_invite, R.string.conversation_menu_invite_more), ACTION_INVITE_MORE);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.a_in_conversation_attachment, R.string.conversation_menu_attach), ACTION_ATTACH);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.a_in_conversation_send, R.string.conversation_menu_send), ACTION_SEND);
        mFooterActionBar.setOverflowEnabled(true);
        // Hands this bar's action ids to the messaging listener, which dispatches on
        // ACTION_INVITE_MORE, ACTION_ATTACH and ACTION_SEND.
        mFooterActionBar.setFooterActionBarListener(mMessagingFooterActionBarListener);

        // make sure to pick up an existing draft, if any
        updateActionBarSendButtonEnabledState();
    }

    private void initVoiceNoteFooterActionBar() {
        // Swaps in cancel, start and send actions without an overflow, and routes them to the
        // voice-note listener; mRecorderUpdator then sets their enabled state.
        mFooterActionBar.removeAllActions();
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.a_in_conversation_vn_cancel, R.string.voice_note_cancel), ACTION_VN_CANCEL);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.a_in_conversation_vn_start, R.string.voice_note_start), ACTION_VN_START);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.a_in_conversation_vn_send, R.string.conversation_menu_send), ACTION_VN_SEND);

        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mVoiceNoteFooterActionBarListener);
    }

    /**
     * Returns true if there is a message or an attachment to send.
     */
    private boolean isSendEnabled() {
        //Prevent the empty message
        return mMessageInput.getText().length() > 0 || !TextUtils.isEmpty(mAttachFileTransferFilePath);
    }

    private boolean isPingEnabled() {
        boolean rv = false;
        // Example: after three pings, the last at uptime 100 000 ms, a check at 150 000 gives 50
        // 000 ms, so pinging stays blocked. At 161 000 the gap is 61 000 ms, pinging is allowed
        // again and the counters reset.
        long timePassedSiceLastPing = SystemClock.uptimeMillis() - mLastPingSentMillis;

        if (mNumberOfPingsSent < 3) {
            rv = true;
        } else if (timePassedSiceLastPing > 60 * 1000) {
            rv = true;
            mNumberOfPingsSent = 0;
            mLastPingSentMillis = 0;
        }

        return rv;
    }

    /**
     * Update the enabled state of the Send action item.
     */
    private void updateActionBarSendButtonEnabledState() {
        // Called after every input, attachment or send change, so the footer's send action matches
        // isSendEnabled.
        mFooterActionBar.setActionEnabled(ACTION_SEND, isSendEnabled());
    }

    /*
     * Creates a conversation menu.
     */
    private void createSecondarySlideMenu(SlideMenuFragment menu) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuFragment.SlideMenuItem>();
        // The items are added in a fixed order; clicks go through mOnSecondaryItemClickListener,
        // which dispatches on item id rather than position.
        items.add(new SlideMenuItem(MENU_INVITE_MORE, R.drawable.a_in_conversation_invite, getString(R.string.slide_menu_item_invite_more), null, false));
        items.add(new SlideMenuItem(MENU_ATTACH, R.drawable.a_in_conversation_attachment, getString(R.string.conversation_menu_attach), null, false));
        
        SlideMenuItem sendMenuItem = new SlideMenuItem(MENU_SEND, R.drawable.a_in_conversation_send, getString(R.string.slide_menu_item_send), null, false);
        // make sure to pick up an existing draft, if any
        sendMenuItem.setEnabled(isSendEnabled());
        items.add(sendMenuItem);
        
        SlideMenuItem pingMenuItem = new SlideMenuItem(MENU_PING, R.drawable.a_in_conversation_ping, getString(R.string.conversation_menu_ping), null, false);
        // The ping item's state is fixed when the menu is built; a click re-checks it in the item
        // listener.
        pingMenuItem.setEnabled(isPingEnabled());
        items.add(pingMenuItem);
        
        items.add(new SlideMenuItem(MENU_COPY_CHAT, R.drawable.a_in_conversation_copy_chat, getString(R.string.conversation_menu_copy_chat), null, false));
        
        SlideMenuItem bottomItem = null;
        // The delete item's label says whether the user also leaves a conference.
        if (mConversation.get().isConference) {
            bottomItem = new SlideMenuItem(MENU_DELETE, R.drawable.a_in_conversation_deletechat, getString(R.string.conversation_menu_delete_chat_and_leave), null, false);
        } else {
            bottomItem = new SlideMenuItem(MENU_DELETE, R.drawable.a_in_conversation_deletechat, getString(R.string.conversation_menu_delete_chat), null, false);
        }
        menu.setItems(items, null, bottomItem);

        menu.setOnItemClickListener(mOnSecondaryItemClickListener);
        menu.setOnBottomItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
                // With chat history kept, the conversation is removed at once without
                // confirmation; otherwise a dialog asks first. Both paths close the screen
                // afterwards.
                if (mModel.getKeepChatHistory()) {
                	removeConversation();
                	Util.showDefaultToast(ConversationActivity.this, getString(mIsConference.get() ? R.string.delete_chat_leave_success_plural : R.string.delete_chat_leave_success_single));
                    finish();
                } else {
                    BBInfoDialog dlg = new BBInfoDialog(ConversationActivity.this);
                    dlg.setTitle(R.string.conversation_delete_confirm_title);
                    dlg.setFirstLineText(R.string.conversation_delete_confirm_text);
                    dlg.setRightButtonText(R.string.conversation_menu_delete_chat);

                    dlg.setOnRightButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeConversation();
                            Util.showDefaultToast(ConversationActivity.this, getString(mIsConference.get() ? R.string.delete_success_plural : R.string.delete_success_single));
                            finish();
                        }
                    });
                    dlg.show();
                }
            }
        });
    }
    
    private void removeConversation() {
    	try {
    		// Builds a one-element removal list holding the conversation URI under
    		// "conversationUri". A JSON error only reaches the error branch and no request is
    		// sent.
    		List<JSONObject> elements = Lists.newArrayList(new JSONObject().put("conversationUri", mConversationUri));
            mModel.send(BbmdsModel.Msg.requestListRemove(elements, "conversation"));
    	} catch (JSONException e) {
    		Ln.e(e);
    	}
    }
    
    private void createContextSlideMenuForVoiceNote(SlideMenuFragment menu) {
        
        List<SlideMenuItem> items = new ArrayList<SlideMenuFragment.SlideMenuItem>();
       
        // Voice-note menu: save and reply by voice note, dispatched by id through the shared
        // secondary listener.
        items.add(new SlideMenuItem(MENU_SAVE_VOICE_NOTE, R.drawable.a_in_conversation_save, getString(R.string.slide_menu_item_save_voice_note), null, false));
        items.add(new SlideMenuItem(MENU_REPLY_BY_VOICE_NOTE, R.drawable.a_in_conversation_voicenote, getString(R.string.slide_menu_item_reply_by_voice_note), null, false));
        
        menu.setItems(items);
        
        menu.setOnItemClickListener(mOnSecondaryItemClickListener);
    }
    
    private void createContextSlideMenuForPictureTransfer(SlideMenuFragment menu, boolean showRequestHighQuality) {
        
        List<SlideMenuItem> items = new ArrayList<SlideMenuFragment.SlideMenuItem>();
       
        items.add(new SlideMenuItem(MENU_SAVE_PICTURE, R.drawable.a_in_conversation_picture_save, getString(R.string.slide_menu_item_save), null, false));
        items.add(new SlideMenuItem(MENU_SET_AS_BBM_DISPLAY, R.drawable.a_in_conversation_bbmdisplay, getString(R.string.slide_menu_item_set_as_bbm_display), null, false));
        
        // The high-quality request is offered only when the caller found the picture incoming with
        // a higher quality available.
        if (showRequestHighQuality) {
            items.add(new SlideMenuItem(MENU_REQUEST_HIGH_QUALITY, R.drawable.a_in_conversation_highquality, getString(R.string.slide_menu_item_request_high_quality), null, false));
        }
        items.add(new SlideMenuItem(MENU_SHARE, R.drawable.a_in_conversation_share, getString(R.string.slide_menu_item_share), null, false));

        menu.setItems(items);
        
        menu.setOnItemClickListener(mOnSecondaryItemClickListener);
    }
    
    /*
     * Callback when key is pressed
     */
    private final OnKeyListener mOnKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Ln.gesture("mOnKeyListener onKey", ConversationActivity.class);

            // Acts on key release only, so a single Enter press sends once and not also on
            // key-down.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    mModel.markMessagesAsRead(mConversationUri);
                    onSendClicked();
                }
            }

            // Returning false lets the EditText still handle the key itself.
            return false;
        }
    };

    private void showVoiceNoteRecorder() {
        // The recorder is created lazily and placed directly after the input area. sendVoiceNote
        // removes it, so the next voice note gets a fresh one.
        if (!mVoiceNoteRecorder.isPresent()) {
            VoiceNoteRecorder recorder = new VoiceNoteRecorder(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            recorder.setLayoutParams(params);
            ViewGroup vg = (ViewGroup) mMessageInputArea.getParent();
            int inputAreaIndex = vg.indexOfChild(mMessageInputArea);
            vg.addView(recorder, inputAreaIndex + 1);
            mVoiceNoteRecorder = Optional.of(recorder);
        }
        initVoiceNoteFooterActionBar();
        mMessageInputArea.setVisibility(View.GONE);
        mVoiceNoteRecorder.get().setVisibility(View.VISIBLE);
        // Starts keeping the voice-note actions' enabled state in step with the recorder's
        // readiness.
        mRecorderUpdator.activate();
    }

    private void hideVoiceNoteRecorder() {
        mMessageInputArea.setVisibility(View.VISIBLE);
        if (mVoiceNoteRecorder.isPresent()) {
            mVoiceNoteRecorder.get().setVisibility(View.GONE);
            // Resets the recorder after hiding it, so a reused recorder starts clean the next time
            // it is shown.
            mVoiceNoteRecorder.get().reset();
        }
        initMessagingFooterActionBar();
    }

    protected void sendVoiceNote() {
        if (mVoiceNoteRecorder.isPresent()) {
            VoiceNoteRecorder rec = mVoiceNoteRecorder.get();
            // Does nothing until the recorder has an output file.
            if (rec.getOutputFile().isPresent()) {
                File outputFile = rec.getOutputFile().get();
                if (!outputFile.exists()) {
                    Ln.e("Voice note file doesn't exist!");
                }
                String absPath = outputFile.getAbsolutePath();
                // Sent with an empty caption; hideVoiceNoteRecorder runs before the recorder is
                // detached so that the messaging footer is back in place.
                mModel.sendFileTransfert("", absPath, Lists.newArrayList(mConversationUri));
                hideVoiceNoteRecorder();
                // The sent file now belongs to the transfer: the next voice note gets a recorder of
                // its own, whose cancel or new take can't delete it.
                ((ViewGroup) rec.getParent()).removeView(rec);
                mVoiceNoteRecorder = Optional.absent();
            }
        }
    }

    /**
     * Shows the emoticon panel.
     */
    private void showEmoticonPicker() {
        if (!mEmoticonPickerVisible) {
            // The flag is static, so this state is shared with every conversation screen, and the
            // relayout lets the layout make room for the picker.
            mEmoticonPickerVisible = true;
            // force resize it the LinearLayout
            mRoot.requestLayout();
            mKeyboardButton.setImageResource(R.drawable.a_in_conversation_keyboard_keyboard_active);
            mMessageInput.requestFocus();
        }
    }

    /**
     * Hides the emoticon panel.
     */
    @Override
    public void hideEmoticonPicker() {
        if (mEmoticonPickerVisible) {
            mEmoticonPickerVisible = false;
            // Relayout after a short delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRoot.requestLayout();
                }
            }, 300);
            mKeyboardButton.setImageResource(R.drawable.a_in_conversation_keyboard_emoticon_button);
        }
    }

    /**
     * Switches the on-screen keyboard to/from the emoticon keyboard
     */
    private void switchKeyboards(boolean showEmoticonButton) {
        if (showEmoticonButton) {
            // The order matters: the soft keyboard goes away before the picker opens, and the
            // picker closes before the keyboard opens again.
            Util.hideKeyboard(this);
            showEmoticonPicker();
        } else {
            hideEmoticonPicker();
            Util.showKeyboard(this);
        }
        mModel.markMessagesAsRead(mConversationUri);
    }

    /**
     * Show or hide the Footer Actionbar
     */
    private void setFooterActionbarVisible(boolean visible) {
        // The drop shadow and the bar are shown and hidden together.
        mFooterBarDropShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFooterActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /*
     * Changes the background and text color
     */
	private void setColors(TextView textView, int bgColor, int textColor) {
		// The arguments are colour resource ids, resolved here into colours.
		textView.setBackgroundColor(getResources().getColor(bgColor));
		textView.setTextColor(getResources().getColor(textColor));
	}	
	
	
    protected void createContextSlideMenu(SlideMenuFragment menu) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuFragment.SlideMenuItem>();
        // The top item shows the sender name and the message text set by the long press.
        SlideMenuItem topItem = new SlideMenuItem(null, mUserName, mTextToCopy, false);
                
        // These items carry no ids, so the click listener below dispatches on position: 0 is copy,
        // 1 is resend, and 1 exists only when mNeedsResend is set.
        items.add(new SlideMenuItem(R.drawable.a_in_conversation_copy_chat, getString(R.string.menu_text_copy), null, false));
        
        if (mNeedsResend) {
        	items.add(new SlideMenuItem(R.drawable.a_in_conversation_resend, getString(R.string.menu_text_resend), null, false));
        }
        
        menu.setItems(items);

		menu.setTopItem(topItem);
        
        // Captured now, so a later long press that replaces mLastSelectedMessage does not change
        // which message this menu resends.
        final Message message = mLastSelectedMessage;
        menu.setOnItemClickListener(new OnItemClickListener() {
        	
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Ln.gesture("on copy message selected", ConversationActivity.class);
                        copyMessage();
                        mActionContextMenu = false;
						setColors(mMessageView, R.color.transparent, R.color.text_primary);
                        break;
                        
                    case 1:
                        Ln.gesture("on copy resend message selected", ConversationActivity.class);
                        resendMessage(message);
                        
                        mActionContextMenu = false;
						setColors(mMessageView, R.color.transparent, R.color.text_primary);
                        break;
                    default:
                        break;
                }
                // Every click closes the menu, including clicks on positions with no action.
                showContent();
            }
        });
        menu.notifyDataSetChanged();
    }

    /*
     * Copies the message to the clipboard.
     */
    private void copyMessage() {
    	// Copies only the long-pressed message's text, not its sender.
    	ClipData clip = ClipData.newPlainText("simple text", mTextToCopy);
    	mClipboard.setPrimaryClip(clip);
	}
    
    /*
     * Resends failed text message to the conversation.
     */
	public void resendMessage(Message message) {
		long id = message.id;
		// Resends by message id within this conversation.
		mModel.send(BbmdsModel.Msg.resendTextMessage(mConversationUri, id));
	}
	
	@Override
	protected void slidingMenuClosed() {
		super.slidingMenuClosed();
		// Closing the menu without choosing clears the highlight and lets the root touch listener
		// hide the keyboard again.
		if (mMessageView != null && mActionContextMenu) {
			setColors(mMessageView, R.color.transparent, R.color.text_primary);
			mActionContextMenu = false;
		}
	}

    @Override
    protected boolean isActivityValid() {

        if (!mHasExisted) {
            // Example: while the model still answers MAYBE, the flag stays false and the screen
            // stays valid. Once it has answered YES, a later NO reports the screen invalid.
            mHasExisted = mModel.hasConversation(mConversationUri) == Existence.YES;
        } else {
            if (mHasExisted && mModel.hasConversation(mConversationUri) == Existence.NO) {
                return false;
            }
        }
        return true;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean isEmoticonPickerVisible() {
        // Reads the static flag, so it reflects the last change made by any conversation screen.
        return mEmoticonPickerVisible;
    }

    @Override
    public EmoticonPicker getEmoticonPicker() {
        return mEmoticonPicker;
    }

    @Override
    public SharedPreferences getSharedPrefs() {
        return mSharedPrefs;
    }

    @Override
    public FooterActionBar getFooterActionBar() {
        return mFooterActionBar;
    }

    @Override
    public Display getDisplay() {
        return getWindowManager().getDefaultDisplay();
    }

    @Override
    public void setFooterActionBarVisible(boolean visible) {
        setFooterActionbarVisible(visible);
    }

    @Override
    public InputMethodManager getInputhMethodManager() {
        return (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }
	
    
    /**
     * Ids of the secondary menu items
     */
    private static final int MENU_INVITE_MORE = 0;
    /**
     * Secondary-menu ids matched in mOnSecondaryItemClickListener; MENU_DELETE is used only for
     * the bottom item, which has its own click listener.
     */
    private static final int MENU_ATTACH = 1;
    private static final int MENU_SEND = 2;
    private static final int MENU_PING = 3;
    private static final int MENU_COPY_CHAT = 4;
    private static final int MENU_EMAIL_CHAT = 5;
    private static final int MENU_DELETE = 6;
    private static final int MENU_SAVE_PICTURE = 7;
    private static final int MENU_SET_AS_BBM_DISPLAY = 8;
    private static final int MENU_REQUEST_HIGH_QUALITY = 9;
    private static final int MENU_SHARE = 10;
    private static final int MENU_SAVE_VOICE_NOTE = 11;
    private static final int MENU_REPLY_BY_VOICE_NOTE = 12;
    
    /*
     * Footer actionbar actions
     */
    public static final int ACTION_INVITE_MORE = 0;
    /**
     * Footer action ids; 0–2 belong to the messaging bar and 3–5 to the voice-note bar.
     */
    public static final int ACTION_ATTACH = 1;
    public static final int ACTION_SEND = 2;
    public static final int ACTION_VN_CANCEL = 3;
    public static final int ACTION_VN_START = 4;
    public static final int ACTION_VN_SEND = 5;

    /**
     * Absent until showVoiceNoteRecorder first runs, and absent again after a voice note is sent.
     */
    private Optional<VoiceNoteRecorder> mVoiceNoteRecorder = Optional.absent();

    private final ObservableMonitor mRecorderUpdator = new ObservableMonitor() {

        @Override
        protected void run() {
            if (mVoiceNoteRecorder.isPresent()) {
                VoiceNoteRecorder rec = mVoiceNoteRecorder.get();
                // Send and start are both enabled exactly when the recorder reports itself ready
                // to send.
                mFooterActionBar.setActionEnabled(ACTION_VN_SEND, rec.readyToSend());
                mFooterActionBar.setActionEnabled(ACTION_VN_START, rec.readyToSend());
            }
        }
    };

    private final FooterActionBarListener mMessagingFooterActionBarListener = new FooterActionBarListener() {

        @Override
        public void onOverflowAction() {
            // Opening the overflow marks messages read, rebuilds the menu and hides the keyboard
            // before showing the menu.
            mModel.markMessagesAsRead(mConversationUri);
            SlideMenuFragment menu = getSecondarySlideMenuFragment();
            createSecondarySlideMenu(menu);
            menu.notifyDataSetChanged();
            Util.hideKeyboard(ConversationActivity.this);
            showSecondaryMenu();
        }

        @Override
        public void onBackAction() {
            doBack();
        }

        @Override
        public void onAction(int id) {
            switch (id) {
                case ACTION_INVITE_MORE:
                    // Each messaging action marks messages read before it runs.
                    mModel.markMessagesAsRead(mConversationUri);
                    showContent();
                    Intent selectContacts = new Intent(ConversationActivity.this, SelectContactActivity.class);
                    selectContacts.putStringArrayListExtra("com.torrotia.excludedcontacts", Lists.newArrayList(mConversation.get().participants));
                    startActivityForResult(selectContacts, 1);
                    break;
                case ACTION_ATTACH:
                    mModel.markMessagesAsRead(mConversationUri);
                    onAttach();
                    break;
                case ACTION_SEND:
                    mModel.markMessagesAsRead(mConversationUri);
                    onSendClicked();
                    break;
                default:
                    break;
            }
        }

    };

    private final FooterActionBarListener mVoiceNoteFooterActionBarListener = new FooterActionBarListener() {

        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
            doBack();
        }

        @Override
        public void onAction(int id) {
            // Calls get without a check: this listener is installed only by showVoiceNoteRecorder,
            // after the recorder exists, and is replaced before sendVoiceNote clears the field.
            VoiceNoteRecorder rec = mVoiceNoteRecorder.get();
            switch (id) {
                case ACTION_VN_CANCEL:
                    rec.cancel();
                    // Cancelling hides the recorder, which also resets it and restores the
                    // messaging footer.
                    hideVoiceNoteRecorder();
                    break;
                case ACTION_VN_START:
                    rec.startRecording();
                    break;
                case ACTION_VN_SEND:
                    sendVoiceNote();
                    break;
            }
        }
    };

    private final OnTouchListener mOnRootTouchListener = new OnTouchListener() {
        private float downX, downY, upX, upY;

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            // The down position is kept so that the up event can tell a tap from a vertical drag.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                //Mark messages as read on touch
                mModel.markMessagesAsRead(mConversationUri);
            } else if (ev.getAction() == MotionEvent.ACTION_UP && !mActionContextMenu) {
                upX = ev.getX();
                upY = ev.getY();
                // Only with no context menu open: a vertical movement under 30 px counts as a tap
                // and hides the keyboard and picker. Example: down at y=100 and up at y=120
                // dismisses them; up at y=160 is a scroll and leaves them alone.
                if ((getWindow().getCurrentFocus() != null) && ((Math.abs(upY - downY) < 30))) {
                    Util.hideKeyboard(ConversationActivity.this);
                    hideEmoticonPicker();
                    getWindow().getCurrentFocus().clearFocus();
                }
            }
            // Returning false lets the list and root continue handling the touch.
            return false;
        }

    };

    private final OnClickListener mOnRootClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the keyboard with the extra true flag and then closes the emoticon picker.
            Util.hideKeyboard(ConversationActivity.this, true);
            hideEmoticonPicker();
        }
    };

    /**
     * Returns true if the visible view item matches the last item.
     */
    private boolean isLastItemVisible() {
        if (mListMessages != null) {
            int lastVisible = mListMessages.getLastVisiblePosition();
            // Example: with 20 rows and position 19 visible this returns true. The count check
            // matters because an empty list can report -1, which would otherwise pass the
            // comparison.
            if (mListMessages.getCount() > 0 && (lastVisible >= mListMessages.getCount() -1 ) ) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the local user is currently typing
     */
    public boolean isLocalUserTyping() {
        // True while the latest typing notification is under 30 s old. Example: 10 s ago gives
        // true; 31 s ago, or -1 when none has been sent, gives false.
        return (mTypingNotificationHelper != null 
            && mTypingNotificationHelper.getLastTimeTypingNotification() != -1 
            && (mTypingNotificationHelper.getLastTimeTypingNotification() + 30 * 1000) > System.currentTimeMillis());
    }

    protected void attachFileTransfer(String filePath, String fileUri) {
        // The panel is shown and attach disabled even when the file is missing; the preview and
        // the send state are updated only for an existing file.
        mMessageAttach.setVisibility(View.VISIBLE);
        mFooterActionBar.setActionEnabled(ACTION_ATTACH, false);
        // Stored before the existence check, so it is also set for a path whose file does not
        // exist.
        mAttachFileTransferFilePath = filePath;
        File file = null;
        if (filePath != null) {
            /*
             * Show the attached file
             */
            file = new File(filePath);
        }
        if (file != null && file.exists()) {
            // Only a path whose file exists is kept for onSaveInstanceState.
            mAttachFilePath = filePath;

            int width = mMessageAttachImage.getWidth();
            // Before layout the image view measures 0, so the bubble maximum width stands in for
            // both the width and the height.
            if (width == 0) {
                width = getResources().getDimensionPixelSize(R.dimen.bubble_max_image_width);
            }
            int height = mMessageAttachImage.getHeight();
            if (height == 0) {
                height = getResources().getDimensionPixelSize(R.dimen.bubble_max_image_width);
            }

            // The loading placeholder is chosen by file type, then the preview loads
            // asynchronously into the image view.
            mImageFetcher.setLoadingImage(FileTransferUtil.getFileTransferResourceForFileType(filePath));
            mImageFetcher.loadImage(file.getPath(), mMessageAttachImage);

            mMessageAttachFilename.setText(file.getName());
            mMessageAttachFilesize.setText(FileTransferUtil.getConvertedFilesize(this, file.length()));
            updateActionBarSendButtonEnabledState();
        }
    }

    protected void cancelAttachFileTransfer() {
        mMessageAttach.setVisibility(View.GONE);
        mAttachFilePath = null;
        mFooterActionBar.setActionEnabled(ACTION_ATTACH, true);
        // Reset to "" rather than null; TextUtils.isEmpty treats both as no attachment.
        mAttachFileTransferFilePath = "";
        updateActionBarSendButtonEnabledState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Ln.lc("onSaveInstanceState", ConversationActivity.class);
        super.onSaveInstanceState(savedInstanceState);
        // Saves only an existing attached file's path; onCreate re-attaches from it.
        if (mAttachFilePath != null) {
            savedInstanceState.putString("attachment_path", mAttachFilePath);
        }
    }

    private final TextWatcher mOnMessageInputChange = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to implement
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Ln.gesture("onTextChanged", ConversationActivity.class);

            // Every edit refreshes the send action, and counts as reading when the newest message
            // is visible.
            updateActionBarSendButtonEnabledState();
            if (isLastItemVisible()) {
                mModel.markMessagesAsRead(mConversationUri);
            }
            // notify that the local user is typing when the text really changed
            if (!TextUtils.equals(mPrevString, s.toString()) && !TextUtils.isEmpty(s.toString())) {
                if (!isLocalUserTyping()) {
                    if (mTypingNotificationHelper != null) {
                        mTypingNotificationHelper.notifyUserTyping();
                    }
                }
            }

            // Updated on every change, including clears, so that the next comparison uses the
            // latest text.
            mPrevString = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // nothing to implement here
        }
    };
}
