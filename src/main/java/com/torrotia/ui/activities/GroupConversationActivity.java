/*
 * Shows one group conversation whose URI comes from the launching Intent or, failing that, from
 * saved instance state, and lets the user read, compose and send messages in it. onCreate wires
 * the action-bar header, message list adapter, compose field, emoticon picker, footer send action
 * and slide menus, and creates the typing helper last. While the activity is resumed, mMonitor
 * refreshes the header from GroupsModel and reschedules the typing-notification timer; onPause
 * disposes it and cancels that timer. Unsent text is kept per conversation in
 * mAlaska.mDraftConversations: saved in onPause, restored in onCreate and onResume. Copying and
 * emailing the chat run as single-shot monitors that retry until every sender's contact data is
 * known.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.analytics.EventTracker;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupMessage;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.ConversationLayout;
import com.torrotia.ui.EmoticonPicker;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.adapters.GroupMessageListAdapter;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.util.Existence;
import com.torrotia.util.GroupsUtil;
import com.torrotia.util.Util;
import com.google.common.base.Optional;
import com.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing IConversation lets ConversationLayout query this activity for emoticon-picker
 * visibility, the picker, footer bar, preferences, display and input method manager when it lays
 * itself out.
 */
public class GroupConversationActivity extends GroupChildActivity implements ConversationLayout.IConversation {
    /**
     * Latch used by isActivityValid: false until the model first reports the conversation as YES,
     * then true for the rest of the activity's life.
     */
    private boolean mHasExisted = false;
    private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
    private InlineImageTextView mBarGroupName, mBarGroupDescription;
    private ObservingImageView mBarGroupIcon;
    private RelativeLayout mBarGroupHeaderContainer;
    private ConversationLayout mRoot;
    private EmoticonPicker mEmoticonPicker;
    private ImageView mFooterDropShadow;
    private EditText mMessageInput;
    private FooterActionBar mFooterActionBar;
    private final Handler mHandler = new Handler();
    private String mConversationUri;
    private GroupMessageListAdapter mListAdapter = null;
    private ImageButton mKeyboardButton;
    private ListView mListMessages;
    private ClipboardManager mClipboard;
    /**
     * mTextToCopy, mMessageView, mUserName and mActionContextMenu are all set together by the
     * long-click handler and hold the context menu's state until a copy or menu close resets the
     * flag and colours.
     */
    private String mTextToCopy;
    private TextView mMessageView;
    private boolean mActionContextMenu;
    private String mUserName;
    private TypingNotificationHelper mTypingNotificationHelper;
    /**
     * Created lazily by scheduleTypingNotificationTimer and cancelled and reset to absent in
     * onPause, because a cancelled java.util.Timer cannot take new tasks.
     */
    private Optional<Timer> typingReceivedTimer =Optional.absent();
    private TimerTask typingReceivedTask;
    /**
     * TimerTask callbacks run on the Timer's own thread, so they post through this Handler, bound
     * to the looper of the thread that constructed the activity, before touching views.
     */
    private final Handler notificationHandler = new Handler();
    private TextView memberCount;
    private SharedPreferences mSharedPrefs;
    private Alaska mAlaska;

    /**
     * Static, so every instance of this activity shares one visibility flag; showEmoticonPicker
     * and hideEmoticonPicker are the only writers.
     */
    private static volatile Boolean mEmoticonPickerVisible = false;

    public GroupConversationActivity() {
        super(MainActivity.class);
    }

    private void doBack() {
        goUp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMonitor.activate();
        // Caps the input at twice the dimension plus 4.3 line heights, truncated to int; with a 20
        // px dimension and 40 px lines that is 40 + 172 = 212 px.
        mMessageInput.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.chat_input_max_col_height) * 2 + (int) (4.3F * mMessageInput.getLineHeight()));
        mMessageInput.requestFocus();
        // Registered on every resume, replacing the previous listener.
        mMessageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // return to normal keyboard in case it is being changed from emoticon keyboard
                hideEmoticonPicker();
                // go to bottom of list
                mListMessages.setSelection(mListMessages.getCount() - 1);
            }
        });

        // Restores a draft saved by onPause when the activity comes back without being recreated;
        // onCreate covers the recreated case.
        if (mAlaska.mDraftConversations.containsKey(mConversationUri)) {
            String msgFromMap = mAlaska.mDraftConversations.get(mConversationUri);
            if (msgFromMap != null && !msgFromMap.isEmpty()) {
                mMessageInput.setText(msgFromMap);
                updateSendButtonEnabledState();
            }
        }
        Ln.pm("close", "GroupConversation");
    }

    /**
     * Sends the current text through the model, then clears it. Clearing fires
     * mOnMessageInputChange, which disables the send action; resetHelper runs after that watcher
     * call.
     */
    protected void onSendClicked() {
        if (mMessageInput.getText().length() == 0) {
            return;
        }
        if (mMessageInput.getText().length() != 0) {
            mGroupsModel.send(GroupsModel.Msg.groupMessageSend(mConversationUri, mMessageInput.getText().toString()));
        }
        mMessageInput.setText("");
        updateSendButtonEnabledState();
        mTypingNotificationHelper.resetHelper();
    }

    /**
     * Called from the list's onScroll callback, which fires on every scroll step and layout, so
     * this message can be sent many times for one visit.
     */
    void markAsRead() {
        mGroupsModel.send(GroupsModel.Msg.groupClearSplatConversation(mConversationUri));
    }

    private final View.OnClickListener mOnRootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.hideKeyboard(GroupConversationActivity.this);
            hideEmoticonPicker();
            if(getWindow() != null && getWindow().getCurrentFocus() != null) {
                getWindow().getCurrentFocus().clearFocus();
            }
        }
    };

    /**
     * Shared by the root layout, the message list and each list item, so taps and swipes anywhere
     * in the conversation are seen here. It returns false, so the views still process the event
     * themselves (clicks, list scrolling).
     */
    private final View.OnTouchListener mOnRootTouchListener = new View.OnTouchListener() {
        private float downX, upX;
        private float downY, upY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // While a message's context menu is open, ACTION_UP is ignored so the highlighted
                // message and its menu are left alone.
                if(!mActionContextMenu) {
                    upX = event.getX();
                    upY = event.getY();
                    if (getWindow().getCurrentFocus() != null) {
                        // A vertical movement under 30 px counts as a tap: it dismisses the
                        // keyboard and picker and drops focus.
                        if (Math.abs(upY - downY) < 30) {
                            Util.hideKeyboard(GroupConversationActivity.this);
                            hideEmoticonPicker();
                            getWindow().getCurrentFocus().clearFocus();
                        }
                    }
                    // A rightward swipe of more than 200 px with vertical drift strictly inside
                    // ±50 px navigates up; for example, down at (10,100) and up at (250,120) gives
                    // dx 240 and dy 20, so goUp runs.
                    if ((upX - downX) > 200 && ((upY - downY) < 50 && (upY - downY) > -50)) {
                        goUp();
                    }
                }
            }
            return false;
        }
    };

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onOverflowAction() {
            // Rebuilds the items before showing them so the Send item's enabled state matches the
            // current input text.
            SlideMenuFragment menu = getSecondarySlideMenuFragment();
            createSecondarySlideMenu(menu);
            menu.notifyDataSetChanged();
            showSecondaryMenu();
        }

        @Override
        public void onBackAction() {
            doBack();
        }

        @Override
        public void onAction(int id) {
            switch (id) {
            // Id 0 is the send action registered on the footer bar in onCreate.
            case 0:
                onSendClicked();
                break;
            }
        }
    };

    /**
     * Opens the group's profile, passing the value of getGroupUri() under the "groupUri" extra.
     */
    public void headerLaunch() {
        Intent i = new Intent(this, GroupProfileActivity.class);
        i.putExtra("groupUri", getGroupUri());
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlaska = Alaska.getInstance();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Ln.lc("onCreate", GroupConversationActivity.class);

        mConversationUri = getIntent().getStringExtra("groupConversationUri");
        // Falls back to the key written by onSaveInstanceState when the Intent carries no usable
        // URI.
        if ((mConversationUri == null || mConversationUri.isEmpty()) && savedInstanceState != null && !savedInstanceState.isEmpty()) {
            mConversationUri = savedInstanceState.getString("groupConversationUri");
        }

        // All view setup runs only when checkStateOrFinish returns false for the non-empty-URI
        // condition.
        if (!Util.checkStateOrFinish(this, mConversationUri != null && !mConversationUri.isEmpty(), "No conversation URI specified in Intent")) {
            setContentView(R.layout.activity_conversation);

            mRoot = (ConversationLayout) findViewById(R.id.root);
            mRoot.setConversationActivity(this);
            mRoot.setOnTouchListener(mOnRootTouchListener);
            mRoot.setOnClickListener(mOnRootClickListener);
            mFooterDropShadow = (ImageView) findViewById(R.id.compose_message_footer_shadow);

            mFooterActionBar = (FooterActionBar) findViewById(R.id.conversation_footer_buttonbar);
            mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.actionbar_send_button, R.string.label_a11y_send_button), 0);
            mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

            getWindow().setBackgroundDrawable(null);

            ActionBar actionBar = getActionBar();
            actionBar.setCustomView(R.layout.actionbar_header_chat);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mBarGroupHeaderContainer = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.actionbar_group_profile_header_container);
            mBarGroupIcon = (ObservingImageView) actionBar.getCustomView().findViewById(R.id.header_group_image);
            mBarGroupName = (InlineImageTextView) actionBar.getCustomView().findViewById(R.id.header_group_name);
            mBarGroupDescription = (InlineImageTextView) actionBar.getCustomView().findViewById(R.id.header_group_participants);
            memberCount = (TextView) actionBar.getCustomView().findViewById(R.id.header_group_member_count);
            mBarGroupHeaderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headerLaunch();
                }
            });
            mListAdapter = new GroupMessageListAdapter(this, getFragmentManager(), mGroupsModel, mConversationUri);
            mListAdapter.setOnItemTouchListener(mOnRootTouchListener);
            // The listener removes itself first so it runs once, building the secondary menu only
            // after the first layout pass.
            mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    createSecondarySlideMenu(getSecondarySlideMenuFragment());
                }
            });

            mKeyboardButton = (ImageButton) findViewById(R.id.message_keyboard);
            mKeyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles on the shared static flag: picker visible switches to the soft
                    // keyboard, otherwise to the picker.
                    if (mEmoticonPickerVisible) {
                        switchKeyboards(false);
                    } else {
                        switchKeyboards(true);
                    }
                }
            });

            mEmoticonPicker = (EmoticonPicker) findViewById(R.id.emoticon_picker_view);
            mEmoticonPicker.setEmotcionPickerListener(new EmoticonPicker.EmoticonPickListener() {
                @Override
                public void onEmoticonPicked(String emoticon) {
                    // Inserts the emoticon at the cursor, then returns to the text keyboard.
                    EmoticonPicker.appendAtCursor(mMessageInput, emoticon);
                    switchKeyboards(false);
                }
            });

            mMessageInput = (EditText) findViewById(R.id.message_compose);
            // The watcher is attached before the draft is restored below, so that setText fires it
            // while mTypingNotificationHelper is still null; the watcher's null check covers this.
            mMessageInput.addTextChangedListener(mOnMessageInputChange);
            mMessageInput.setOnKeyListener(mOnKeyListener);
            // Attaches a StringLimiterTextWatcher with a limit of 2000.
            StringLimiterTextWatcher.addTextWatcher(mMessageInput, 2000);

            if (mAlaska.mDraftConversations.containsKey(mConversationUri)) {
                String msgFromMap = mAlaska.mDraftConversations.get(mConversationUri);
                if (msgFromMap != null && !msgFromMap.isEmpty()) {
                    mMessageInput.setText(msgFromMap);
                    updateSendButtonEnabledState();
                }
            }

            mListMessages = (ListView) findViewById(R.id.messages);
            mListMessages.setOnTouchListener(mOnRootTouchListener);
            mListMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    markAsRead();
                }
            });
            mListMessages.setAdapter(mListAdapter);

            // Long-pressing an existing message highlights it, records its sender name and text,
            // and opens the context slide menu. The event is consumed even when the message does
            // not exist yet.
            mListMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    GroupMessage msg = mListAdapter.getItem(position);
                    if(msg.exists == Existence.YES) {
                        mMessageView = (TextView) view.findViewById(R.id.message_text);
                        mMessageView.setBackgroundColor(Color.parseColor("#7fd2ee"));
                        mMessageView.setTextColor(getResources().getColor(R.color.bbm3_white));
                        // Takes displayName from whatever contact object the model returns for the
                        // sender, without checking its existence.
                        GroupContact groupContact = mGroupsModel.getGroupContact(msg.senderUri);
                        mUserName = groupContact.displayName;
                        mTextToCopy = msg.message;
                        mActionContextMenu = true;
                        createContextSlideMenu(getSecondarySlideMenuFragment());
                        showSecondaryMenu();
                    }
                    return true;
                }
            });
            mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            updateSendButtonEnabledState();
            // The hardware menu key opens the same secondary menu as the overflow action, rebuilt
            // first and with the keyboard hidden.
            setOnHardwareMenuButtonClickListerner(new SlidingActivity.OnHardwareMenuButtonClickListener() {
                @Override
                public void onHardwareMenuButtonClicked() {
                    createSecondarySlideMenu(getSecondarySlideMenuFragment());
                    Util.hideKeyboard(GroupConversationActivity.this);
                    showSecondaryMenu();
                }
            });
            // The number passed after the URI is used only by TypingNotificationHelper.
            mTypingNotificationHelper = new TypingNotificationHelper(mConversationUri, 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back when the Intent lacks it.
        outState.putString("groupConversationUri", mConversationUri);
    }

    @Override
    public void onPause() {
        // Only the observing and email monitors stop here; copyChatMonitor lives until onDestroy.
        mMonitor.dispose();
        mEmailChatSingleshotMonitor.dispose();
        Ln.lc("onPause", GroupConversationActivity.class);
        hideEmoticonPicker();
        Util.hideKeyboard(GroupConversationActivity.this);

        String msgFromEditText = mMessageInput.getText().toString();
        // An empty input removes any stored draft, so an old draft is not restored on the next
        // visit; non-empty text replaces it.
        if (msgFromEditText.equals("")) {
            if (mAlaska.mDraftConversations.containsKey(mConversationUri)) {
                mAlaska.mDraftConversations.remove(mConversationUri);
            }
        } else {
            mAlaska.mDraftConversations.put(mConversationUri, msgFromEditText);
        }

        {
            Alaska alaska = Alaska.getInstance();
            alaska.getEventTracker().stopTimer(EventTracker.Property.TimeInGroupDiscussion);
        }
        super.onPause();
        // The Optional is reset after cancelling, so the next scheduleTypingNotificationTimer
        // builds a fresh Timer.
        if(typingReceivedTimer.isPresent()) {
            typingReceivedTimer.get().cancel();
        }
        typingReceivedTimer = Optional.absent();
        mTypingNotificationHelper.stopNotifier();
    }

    @Override
    protected void onDestroy() {
        // A copy request started before a pause can still finish while the activity exists; it is
        // released only here.
        copyChatMonitor.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reruns whenever observed model data changes while active. It updates the header only when
     * both the conversation and its group report YES; otherwise it waits for a later run.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override protected void run() {
            GroupConversation thisConversation = mGroupsModel.getGroupConversation(mConversationUri);

            if (thisConversation.exists == Existence.YES) {
                Group group = mGroupsModel.getGroup(thisConversation.groupUri);

                if (group.exists == Existence.YES) {
                    //set the header icon
                    Drawable icon = null;
                    // A custom icon path is tried first; if it is empty or the file cannot be
                    // decoded (createFromPath returns null), the built-in icon at index group.icon
                    // in R.array.groups is used.
                    if (!group.customIcon.isEmpty()) {
                        icon = Drawable.createFromPath(group.customIcon);
                    }
                    if (icon == null) {
                        TypedArray icons = getResources().obtainTypedArray(R.array.groups);
                        icon = icons.getDrawable((int) group.icon);
                        // The TypedArray is recycled once the drawable has been read from it.
                        icons.recycle();
                    }
                    mBarGroupIcon.setImageDrawable(icon);

                    //set the header text
                    mBarGroupName.setText(group.name);
                    // Shows the member list size as a plain number.
                    memberCount.setText(String.valueOf(mGroupsModel.getGroupMemberList(group.uri).size()));
                    // Each run redraws the typing line and restarts its 30-second expiry.
                    scheduleTypingNotificationTimer();
                }
            }
        }
    };

    private void updateSendButtonEnabledState() {
        // Action 0 is the footer send button; it is enabled only when the input holds at least one
        // character.
        mFooterActionBar.setActionEnabled(0, mMessageInput.getText().length() > 0);
    }

    /**
     * Builds the normal overflow menu with items whose ids are 0, 1, 2 and 4.
     * mOnSecondaryItemClickListener dispatches on these ids, not on list positions, so reordering
     * items keeps their actions.
     */
    private void createSecondarySlideMenu(SlideMenuFragment menu) {
        List<SlideMenuFragment.SlideMenuItem> menuItems = new ArrayList<SlideMenuFragment.SlideMenuItem>();

        SlideMenuFragment.SlideMenuItem sendItem = new SlideMenuFragment.SlideMenuItem(0, R.drawable.actionbar_send_button, getString(R.string.chat_activity_slidemenu_option_send), null, false);
        sendItem.setEnabled(mMessageInput.getText().length() > 0);
        menuItems.add(sendItem);
        menuItems.add(new SlideMenuFragment.SlideMenuItem(1, R.drawable.menu_item_clear_chat, getString(R.string.clear_chat), null, false));
        menuItems.add(new SlideMenuFragment.SlideMenuItem(2, R.drawable.menu_item_copy_chat, getString(R.string.copy_chat), null, false));
        menuItems.add(new SlideMenuFragment.SlideMenuItem(4, R.drawable.menu_item_settings, getString(R.string.chat_settings), null, false));

        menu.setItems(menuItems);
        menu.setOnItemClickListener(mOnSecondaryItemClickListener);
    }

    private void showEmoticonPicker() {
        if (!mEmoticonPickerVisible) {
            mEmoticonPickerVisible = true;
            // requestLayout makes ConversationLayout re-measure, reading the new state through
            // isEmoticonPickerVisible.
            mRoot.requestLayout();
            mKeyboardButton.setImageResource(R.drawable.keyboard_button_closed);
            mMessageInput.requestFocus();
        }
    }

    @Override
    public void hideEmoticonPicker() {
        if (mEmoticonPickerVisible) {
            mEmoticonPickerVisible = false;
            // The re-layout after hiding is delayed by 300 ms on mHandler, while the flag and
            // button icon change at once.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRoot.requestLayout();
                }
            }, 300);
            mKeyboardButton.setImageResource(R.drawable.keyboard_button);
        }
    }

    private void switchKeyboards(boolean setEmtKeyboardVisible) {
        // The order matters: the soft keyboard is hidden before the picker shows, and the picker
        // is hidden before the keyboard is requested, so both are not shown at once.
        if (setEmtKeyboardVisible) {
            Util.hideKeyboard(GroupConversationActivity.this);
            showEmoticonPicker();
        } else {
            hideEmoticonPicker();
            Util.showKeyboard(GroupConversationActivity.this);
        }
    }

    private void setFooterActionbarVisible(boolean visible) {
        mFooterDropShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFooterActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private final AdapterView.OnItemClickListener mOnSecondaryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closes the slide menu before running the chosen action.
            showContent();
            SlideMenuFragment.SlideMenuItem item = (SlideMenuFragment.SlideMenuItem) parent.getAdapter().getItem(position);
            switch (item.getId()) {
            case 0:
                onSendClicked();
                break;
            case 1:
                // Id 1 asks the model to clear this conversation; id 2 starts the clipboard copy
                // and id 3 the email export, both as monitors that may finish later.
                mGroupsModel.send(GroupsModel.Msg.groupConversationClear(mConversationUri));
                break;
            case 2:
                copyChatMonitor.activate();
                break;
            case 3:
                mEmailChatSingleshotMonitor.activate();
                break;
            case 4:
                Intent i = new Intent(GroupConversationActivity.this, GroupChatHistorySettingsActivity.class);
                i.putExtra("groupConversationUri", mConversationUri);
                i.putExtra("groupUri", getGroupUri());
                startActivity(i);
                break;
            }
        }
    };

    /**
     * Draws the current typing state now, then replaces any pending task with a new one that
     * redraws after 30000 ms. This lets the line fall back to the conversation name if no update
     * arrives. If the monitor runs at 0 s and again at 10 s, the first task is cancelled and the
     * redraw happens at 40 s.
     */
    private void scheduleTypingNotificationTimer() {
        updateUITypingNotification();
        if(!typingReceivedTimer.isPresent()) {
            typingReceivedTimer = Optional.of(new Timer());
        }
        if(typingReceivedTask != null) {
            typingReceivedTask.cancel();
        }
        typingReceivedTask = new TimerTask() {
            @Override
            public void run() {
                // Hops from the Timer thread to the handler's thread before touching views.
                notificationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUITypingNotification();
                    }

                });
            }
        };
        typingReceivedTimer.get().schedule(typingReceivedTask, 30000);
    }

    private void updateUITypingNotification() {
        GroupConversation groupConversation = mGroupsModel.getGroupConversation(mConversationUri);
        if(groupConversation.exists == Existence.YES) {
            // A null or empty typing list shows the conversation name instead.
            if (groupConversation.groupConversationStartedTyping != null && !groupConversation.groupConversationStartedTyping.isEmpty()) {
                // One name is followed by the one-person suffix. Several are comma-joined before
                // the multi-person suffix; for ["A","B","C"] the text is "A, B, C" plus that
                // suffix.
                if (groupConversation.groupConversationStartedTyping.size() == 1) {
                    mBarGroupDescription.setText(groupConversation.groupConversationStartedTyping.get(0)
                            + getResources().getString(R.string.group_conversation_one_person_typing_notification));
                } else {
                    StringBuilder str = new StringBuilder();
                    str.append(groupConversation.groupConversationStartedTyping.get(0));
                    for (int i = 1; i < groupConversation.groupConversationStartedTyping.size(); i++) {
                        str.append(", ").append(groupConversation.groupConversationStartedTyping.get(i));
                    }
                    str.append(getResources().getString(R.string.group_conversation_multi_people_typing_notification));
                    mBarGroupDescription.setText(str.toString());
                }
            } else {
                mBarGroupDescription.setText(GroupsUtil.getGroupConversationName(this, groupConversation));
            }
        }
    }

    /**
     * runUntilTrue returns false to be run again when model data changes and true when finished.
     * An empty list finishes at once without sending anything.
     */
    private final SingleshotMonitor mEmailChatSingleshotMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            final int msgCount = mListAdapter.getCount();
            if (msgCount <= 0) {
                return true;
            }
            GroupConversation groupConversation = mGroupsModel.getGroupConversation(mConversationUri);
            if (groupConversation.exists != Existence.YES) {
                return false;
            }
            Group group = mGroupsModel.getGroup(groupConversation.groupUri);
            if(group.exists != Existence.YES) {
                return false;
            }
            // Every message is checked with no early exit; any sender whose contact existence is
            // still MAYBE makes the monitor wait so no name is missing from the email.
            boolean didWait = false;
            for (int i = 0; i < msgCount; ++i) {
                GroupMessage message = mListAdapter.getItem(i);
                didWait |= mGroupsModel.hasGroupContact(message.senderUri) == Existence.MAYBE;
            }
            if(didWait) {
                return  false;
            }
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // The "message/rfc822" type offers email apps in the chooser.
            intent.setType("message/rfc822");
            // The subject is formatted from the group name and conversation name; the body starts
            // with a header line, a blank line, then one formatted "sender, message" line per
            // message.
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getResources().getString(R.string.email_chat_subject), group.name, GroupsUtil.getGroupConversationName(GroupConversationActivity.this, groupConversation)));
            final StringBuilder sb = new StringBuilder(String.format(getResources().getString(R.string.email_chat_body), group.name));
            sb.append("\n\n");
            for (int i = 0; i < msgCount; ++i) {
                GroupMessage message = mListAdapter.getItem(i);
                GroupContact sender = mGroupsModel.getGroupContact(message.senderUri);
                sb.append(String.format(getResources().getString(R.string.email_chat_message_format), sender.displayName, message.message) + "\n");
            }
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));
            return true;
        }
    };

    /**
     * Waits until every sender's contact reports YES, then copies the whole chat as one plain-text
     * clip. Lines are separated by a newline with none after the last, so three messages give two
     * newlines. An empty list copies an empty string.
     */
    private final SingleshotMonitor copyChatMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            String copiedText = "";
            final int msgCount = mListAdapter.getCount();
            for (int i = 0; i < msgCount; ++i) {
                GroupMessage message = mListAdapter.getItem(i);
                GroupContact groupContact = mGroupsModel.getGroupContact(message.senderUri);
                if(groupContact.exists != Existence.YES) {
                    return false;
                }
                String sender = groupContact.displayName;
                copiedText = copiedText + String.format(getString(R.string.copy_chat_message_format), sender, message.message);
                if (i < msgCount - 1) {
                    copiedText = copiedText + "\n";
                }
            }
            ClipData clipData = ClipData.newPlainText("simple text", copiedText);
            mClipboard.setPrimaryClip(clipData);
            return true;
        }
    };

    private final View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Sends on the Enter key's release. Returning false lets the EditText handle the key
            // as well.
            if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER){
                onSendClicked();
            }

            return false;
        }
    };

    private final TextWatcher mOnMessageInputChange = new TextWatcher() {

        // Every edit re-evaluates the send button. A typing notification goes out only if none has
        // been sent (-1) or the last one is over 30000 ms old: last at 1000 ms, now 20000 ms sends
        // nothing; now 31001 ms sends again.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSendButtonEnabledState();
            // The helper is null while onCreate restores a draft, since it is created at the end
            // of onCreate.
            if (mTypingNotificationHelper != null) {
                if (mTypingNotificationHelper.getLastTimeTypingNotification() == -1
                        || (mTypingNotificationHelper.getLastTimeTypingNotification() + 30000L) < System.currentTimeMillis()) {
                    mTypingNotificationHelper.notifyUserTyping();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Copies only the long-pressed message's text, captured when the context menu opened.
     */
    private void copyMessage() {
        ClipData clipData = ClipData.newPlainText("simple text", mTextToCopy);
        mClipboard.setPrimaryClip(clipData);
    }

    /**
     * Both arguments are colour resource ids, resolved here.
     */
    private void setColors(TextView v, int colorBackground, int colorText) {
        v.setBackgroundColor(getResources().getColor(colorBackground));
        v.setTextColor(getResources().getColor(colorText));
    }

    /**
     * Builds the per-message menu: a top item showing the sender's name and text, and a single
     * Copy entry. Unlike the overflow menu, this listener dispatches on list position.
     */
    protected void createContextSlideMenu(SlideMenuFragment menu) {
        SlideMenuFragment.SlideMenuItem topItem = new SlideMenuFragment.SlideMenuItem(null, mUserName, mTextToCopy, false);
        List<SlideMenuFragment.SlideMenuItem> items = new ArrayList<SlideMenuFragment.SlideMenuItem>();
        items.add(new SlideMenuFragment.SlideMenuItem(R.drawable.menu_item_copy_chat, getString(R.string.copy_message), null, false));
        menu.setItems(items);
        menu.setTopItem(topItem);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0: //copy message;
                    copyMessage();
                    // After copying, the highlighted message gets its normal colours back, the
                    // context flag clears so touches are handled again, and the overflow menu is
                    // rebuilt for the next open.
                    setColors(mMessageView, R.color.bbm3_convo_msg_background_right, R.color.bbm3_black);
                    mActionContextMenu = false;
                    createSecondarySlideMenu(getSecondarySlideMenuFragment());
                    Util.showDefaultToast(GroupConversationActivity.this, getString(R.string.message_copied));
                    break;
                }
                // Closes the menu for any position, including ones with no action.
                showContent();
            }
        });
        menu.notifyDataSetChanged();
    }

    @Override
    protected void slidingMenuClosed(){
        super.slidingMenuClosed();
        // Closing the menu without copying undoes the long-press highlight and restores the normal
        // menu; the flag check keeps an ordinary menu close from recolouring a stale view.
        if(mMessageView != null && mActionContextMenu) {
            setColors(mMessageView, R.color.bbm3_convo_msg_background_right, R.color.bbm3_black);
            mActionContextMenu = false;
            createSecondarySlideMenu(getSecondarySlideMenuFragment());
        }
    }

    /**
     * Reports invalid only after the conversation has once existed and the model now says NO.
     * Before it first exists, even NO returns true. For example, MAYBE then YES then NO gives
     * true, true, false.
     */
    @Override
    protected boolean isActivityValid() {
        if(!mHasExisted) {
            mHasExisted = (mGroupsModel.hasGroupConversation(mConversationUri) == Existence.YES);
        } else if(mHasExisted && mGroupsModel.hasGroupConversation(mConversationUri) == Existence.NO) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isEmoticonPickerVisible() {
        // Reads the static flag, so it reflects the last show or hide in any instance.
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
        // Returns the window manager's default display.
        return getWindowManager().getDefaultDisplay();
    }

    @Override
    public void setFooterActionBarVisible(boolean visible) {
        // Delegates to setFooterActionbarVisible, which shows or hides the footer bar and its drop
        // shadow together.
        setFooterActionbarVisible(visible);
    }

    @Override
    public InputMethodManager getInputhMethodManager() {
        // Fetched from the system service on each call, not cached.
        return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }
}
