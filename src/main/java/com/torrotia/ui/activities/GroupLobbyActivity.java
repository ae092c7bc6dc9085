/*
 * Shows the lobby of one group: an action bar with the group's icon, name, description and member
 * count, and four panes for chats, pictures, lists and events that each open their own activity
 * when tapped. Two ObservableMonitor instances do the data work; onResume activates them, onPause
 * disposes them, and their run methods read GroupsModel for the group from getGroupUri and push
 * the results into the views. obMonitor also stores the member limit, the member count and the
 * invite permission that sendGroupInvite and the slide menu read later, so those values keep their
 * defaults until it has run once. The footer invite action, the hardware menu key and the
 * secondary slide menu all lead into shared helpers for inviting, adding content, opening settings
 * and leaving, and leaving goes through the nested DialogDeleteGroup.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.bbmds.util.IterableList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupEventsUpcoming;
import com.torrotia.groups.GroupList;
import com.torrotia.groups.GroupListItem;
import com.torrotia.groups.GroupMember;
import com.torrotia.groups.GroupMessage;
import com.torrotia.groups.GroupsModel;
import com.torrotia.invite.InviteUtil;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.dialogs.BBInfoAndCheckboxDialog;
import com.torrotia.ui.dialogs.BBInfoAndInputDialog;
import com.torrotia.ui.dialogs.ListDialogBuilder;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.Global;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.slidingmenu.lib.app.SlidingActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class GroupLobbyActivity extends GroupChildActivity {
    /**
     * Most reads of group data and messages sent from the lobby go through this instance, which is
     * taken when the activity object is built.
     */
    private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
    private InlineImageTextView barGroupName;
    private InlineImageTextView barGroupDescription;
    private ObservingImageView barGroupIcon;
    private TextView memberCount;

    private ImageView mGroupChatSplat;
    private ImageView mGroupPictureSplat;
    private ImageView mGroupListSplat;
    private ImageView mGroupEventSplat;
    private ActionBar actionBar;

    private TextView groupChatCaption;
    private TextView groupPictureCaption;
    private TextView groupListCaption;
    private TextView groupEventsCaption;

    private ImageButton rGroupChatButton, rGroupPictureButton, rGroupListButton, rGroupEventsButton;

    /**
     * obMonitor writes this field and currentMemberCount on every run. Until then both stay 0, so
     * sendGroupInvite tests 0 < 0 and shows the limit toast instead of the invite menu.
     */
    private int maxGroupMembersPerGroup;
    private int currentMemberCount;
    /**
     * Starts true, so a menu built before the first permission check still gets the row at
     * position 6. checkMemberInviteAbility keeps it in step with the group, and the slide menu
     * reads it both when adding rows and when handling a click at position 6.
     */
    private boolean userCanInvite = true;

    /**
     * Holds the invite action under ACTION_INVITE, so checkMemberInviteAbility can hide or show it
     * by that id.
     */
    private FooterActionBar mFooterActionBar;

    public GroupLobbyActivity() {
        super(MainActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouplobby);

        Ln.lc("onCreate", GroupLobbyActivity.class);

        rGroupChatButton = (ImageButton) findViewById(R.id.grouplobbychatpic);
        rGroupPictureButton = (ImageButton) findViewById(R.id.grouplobbypicturepic);
        rGroupListButton = (ImageButton) findViewById(R.id.grouplobbylistpic);
        rGroupEventsButton = (ImageButton) findViewById(R.id.grouplobbyeventspicpic);

        mGroupChatSplat = (ImageView) findViewById(R.id.chatsplat);
        mGroupPictureSplat = (ImageView) findViewById(R.id.picturesplat);
        mGroupListSplat = (ImageView) findViewById(R.id.listsplat);
        mGroupEventSplat = (ImageView) findViewById(R.id.eventsplat);

        actionBar = getActionBar();

        // Passing only DISPLAY_SHOW_CUSTOM replaces every other display option, so the bar shows
        // just the group header inflated from group_custom_actionbar. The four header views below
        // are looked up in that custom view, not in the content layout.
        actionBar.setCustomView(R.layout.group_custom_actionbar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        barGroupIcon = (ObservingImageView) actionBar.getCustomView().findViewById(
                R.id.group_custom_actionbar_icon);
        barGroupName = (InlineImageTextView) actionBar.getCustomView().findViewById(
                R.id.group_custom_actionbar_title);
        barGroupDescription = (InlineImageTextView) actionBar.getCustomView().findViewById(
                R.id.group_custom_actionbar_subtitle);
        memberCount = (TextView) actionBar.getCustomView().findViewById(
                R.id.group_custom_actionbar_member);

        // Unlike the other three panes, the chat button doesn't start an activity directly:
        // openChatList first waits for the conversation list to load, then picks a target.
        rGroupChatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                openChatList();
            }
        });

        rGroupPictureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Each pane activity gets the group through the "groupUri" extra, the same key
                // that headerLaunch and the menu actions use.
                final Intent i = new Intent(GroupLobbyActivity.this, GroupPictureActivity.class);
                i.putExtra("groupUri", getGroupUri());
                startActivity(i);

            }
        });

        rGroupListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                final Intent intent = new Intent(GroupLobbyActivity.this, GroupListsActivity.class);
                intent.putExtra("groupUri", getGroupUri());
                startActivity(intent);
            }
        });

        rGroupEventsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(GroupLobbyActivity.this, GroupEventsActivity.class);
                intent.putExtra("groupUri", getGroupUri());
                startActivity(intent);
            }
        });

        // Tapping the icon, the name or the description all lead to the group profile through
        // headerLaunch.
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

        mFooterActionBar = (FooterActionBar) findViewById(R.id.grouplobbyfooter);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.menu_mediashare_addpeople,
                R.string.menu_text_invite), ACTION_INVITE);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        // The slide menu is rebuilt on every press, so its rows match the current userCanInvite
        // before it opens.
        setOnHardwareMenuButtonClickListerner(new SlidingActivity.OnHardwareMenuButtonClickListener() {

            @Override
            public void onHardwareMenuButtonClicked() {
                createSecondarySlideMenu(getSecondarySlideMenuFragment());
                showSecondaryMenu();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. Request code 0 goes to InviteUtil's scan-invite
        // handler, and any other code is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 0:
                InviteUtil.getInstance(getApplicationContext()).handleGroupScanInviteResponse(data);
                break;
            default:
                break;
            }
        }
    }

    public void headerLaunch() {

        final Intent i = new Intent(this, GroupProfileActivity.class);
        i.putExtra("groupUri", getGroupUri());
        startActivity(i);

    }

    /**
     * Fills the chat pane with the newest message from the group's most recently active
     * conversation. obMonitor calls it only when the group has at least one conversation, and it
     * relies on obMonitor having assigned groupChatCaption first.
     */
    private void setConvoPane(final int convoListSize) {

        final String groupChatCaptionText = getString(R.string.MainActivityGroupsChatCaption);

        final ImageView groupChatPic = (ImageView) findViewById(R.id.grouplobbyconversationpic1);

        final TextView groupChatLastSenderName = (TextView) findViewById(R.id.grouplobbysendername1);
        final TextView groupChatLastMessage = (TextView) findViewById(R.id.grouplobbychattext1);

        // The count goes after the caption text in parentheses; for example, a count of 3 appends
        // " (3)".
        groupChatCaption.setText(groupChatCaptionText + " (" + convoListSize + ")");

        final ArrayList<Long> convoTimestamps = new ArrayList<Long>();

        final HashMap<Long, String> convoList = new HashMap<Long, String>();

        long ts;

        // Skips conversations of other groups and those whose latestTimestamp isn't above 0.
        // Timestamps are the map keys, so if two conversations share one, the later one in the
        // list replaces the earlier.
        for (int convo = 0; convo < mGroupsModel.getGroupConversationList().size(); convo++) {

            ts = mGroupsModel.getGroupConversationList().get(convo).latestTimestamp;

            if (mGroupsModel.getGroupConversationList().get(convo).groupUri.equals(getGroupUri())
                    && (ts > 0)) {

                convoTimestamps.add(ts);
                convoList.put(ts, mGroupsModel.getGroupConversationList().get(convo).uri);

            }
        }
        // Sorting ascending puts the newest timestamp last. For example, 120, 450, 300 sorts to
        // 120, 300, 450, and the conversation stored under 450 is chosen.
        Collections.sort(convoTimestamps);
        if (convoTimestamps.size() > 0) {
            final String msgUri = convoList.get(convoTimestamps.get(convoTimestamps.size() - 1));
            StateAwareList<GroupMessage> messageList = mGroupsModel.getGroupMessageList(msgUri);
            // The last element of the message list counts as the latest message. With an empty
            // list, the pane keeps whatever it showed before.
            if (messageList.size() > 0) {
                final GroupMessage latestMessage = messageList.get(messageList.size() - 1);
                groupChatLastMessage.setText(latestMessage.message);

                final GroupContact lastSender = mGroupsModel.getGroupContact(latestMessage.senderUri);

                // When the sender isn't found as a contact, the name and picture views are left as
                // they were.
                if (lastSender != null) {
                    groupChatLastSenderName.setVisibility(View.VISIBLE);
                    groupChatLastSenderName.setText(lastSender.displayName);

                    // decodeFile returns null when the avatar file can't be decoded, and the
                    // bundled default avatar is shown instead.
                    final Bitmap bitmap = BitmapFactory.decodeFile(lastSender.avatar);
                    if (bitmap != null) {
                        final Drawable avatar = new BitmapDrawable(getResources(), bitmap);
                        groupChatPic.setImageDrawable(avatar);
                    } else {
                        groupChatPic.setImageResource(R.drawable.avatar);
                    }
                }
            }
        }

    }

    /**
     * Shows the add-picture prompt only when the group has no pictures. Otherwise the caption
     * carries the count and the button shows the last entry of the group's picture list.
     */
    private void setPicturePane(final int pictureListSize) {

        final ImageView groupPictureAdd = (ImageView) findViewById(R.id.grouplobbyaddpicpic);
        final TextView groupPictureText = (TextView) findViewById(R.id.grouplobbyaddpictext);

        groupPictureAdd.setVisibility(pictureListSize > 0 ? View.GONE : View.VISIBLE);
        groupPictureText.setVisibility(pictureListSize > 0 ? View.GONE : View.VISIBLE);

        groupPictureCaption
                .setText(pictureListSize > 0 ? String.format(
                        getResources().getString(R.string.grouplobbypicturepanetext2),
                        pictureListSize) : getResources().getString(
                        R.string.grouplobbypicturepanetext1));
        if (pictureListSize > 0) {
            final String lastPic = mGroupsModel.getGroupPictureList(getGroupUri())
                    .get(pictureListSize - 1).picturePathFullsize;
            // A width of 0 means the button hasn't been laid out yet, and the bitmap is sized from
            // the button's width and height, so loading waits for the next global layout. The
            // listener removes itself first, so the picture loads once rather than on every later
            // layout pass.
            if (rGroupPictureButton.getWidth() == 0) {
                rGroupPictureButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rGroupPictureButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        setGroupLobbyPicture(lastPic);
                    }
                });
            } else {
                setGroupLobbyPicture(lastPic);
            }
        } else {
            // Clearing the image when the count is 0 removes a picture left over from an earlier
            // run.
            rGroupPictureButton.setImageBitmap(null);
        }
    }

    /**
     * getOrientedBitmap gets the button's current size as a Point. If reading the file throws, the
     * error is logged and the button is left blank.
     */
    private void setGroupLobbyPicture(final String lastPic) {
        try {
            rGroupPictureButton.setImageBitmap(ImageUtil.getOrientedBitmap(lastPic, new Point(
                    rGroupPictureButton.getWidth(), rGroupPictureButton.getHeight()), null));
        } catch (IOException e) {
            Ln.w(e);
            rGroupPictureButton.setImageBitmap(null);
        }
    }

    /**
     * Shows the list with the highest latestItemTimestamp, with that item's name, check state and
     * due date. A list qualifies only with a timestamp above 0. Because the comparison is strict,
     * a tie keeps the earlier list: timestamps 0, 70, 70 select the second list.
     */
    private void setListPane(final int listListSize) {

        final ImageView groupListAdd = (ImageView) findViewById(R.id.grouplobbyaddlistpic);
        final TextView groupListText = (TextView) findViewById(R.id.grouplobbyaddlisttext);
        final InlineImageTextView groupListHeader = (InlineImageTextView) findViewById(R.id.grouplobbylistheader);
        final CheckBox groupListItemCheck = (CheckBox) findViewById(R.id.grouplobbylistitembox);
        final InlineImageTextView groupListItemText = (InlineImageTextView) findViewById(R.id.grouplobbylistitemname);
        final TextView groupListItemDueDate = (TextView) findViewById(R.id.grouplobbylistitemduedate);
        final View groupListDetailsContainer = findViewById(R.id.grouplobbylistdetailscontainer);

        GroupList currentList = null;
        long latestItemTimestamp = 0;

        final StateAwareList<GroupList> groupList = mGroupsModel.getGroupListList(getGroupUri());

        // The caption is formatted with the total number of lists, including lists that have no
        // items.
        groupListCaption.setText(String.format(getString(R.string.grouplobbylistcaption), groupList
                .size()));

        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).latestItemTimestamp > latestItemTimestamp) {
                currentList = groupList.get(i);

                latestItemTimestamp = currentList.latestItemTimestamp;
            }
        }

        if (currentList != null) { // null when no list has a latest item

            mGroupsModel.getGroupListItemList(currentList.uri);
            // The item is looked up by the chosen list's latestItemId within that list's URI.
            final GroupListItem listItem = mGroupsModel.getGroupListItem(currentList.latestItemId,
                    currentList.uri);
            // The click listener below needs a final reference to the chosen list.
            final GroupList finalCurrentList = currentList;
            groupListItemText.setText(listItem.itemName);
            // Fit the max lines to the height the view gets from the layout
            groupListItemText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Integer division truncates. For example, a 100 px view with 32 px lines gets
                    // 3 lines. Once only: setMaxLines lays out again.
                    groupListItemText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final int maxLines = groupListItemText.getHeight() / groupListItemText.getLineHeight();
                    groupListItemText.setMaxLines(maxLines);
                }
            });
            groupListHeader.setText(currentList.name);
            // The box is checked only when the status is exactly "Completed". Any other status
            // leaves it clear.
            groupListItemCheck.setChecked(listItem.status
                    .equals("Completed"));
            groupListItemCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // isChecked already shows the new state when onClick runs. A tap that checks
                    // the box sends Completed, plus the completer: lastEditorUri, or
                    // lastEditorString when the URI is empty. A tap that clears the box sends
                    // Pending with both completed-by fields set to empty strings.
                    if (groupListItemCheck.isChecked()) {
                        mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(finalCurrentList.uri,
                                listItem.itemId).status(
                                "Completed"));
                        String completedBy = listItem.lastEditorUri;
                        if (TextUtils.isEmpty(completedBy)) {
                            completedBy = listItem.lastEditorString;
                            mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(finalCurrentList.uri,
                                    listItem.itemId).completedByString(completedBy));
                        } else {
                            mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(finalCurrentList.uri,
                                    listItem.itemId).completedByUri(completedBy));
                        }
                    } else {
                        mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(finalCurrentList.uri,
                                listItem.itemId)
                                .status("Pending")
                                .completedByString("").completedByUri(""));
                    }
                }
            });
            // A due date of 0 shows the "none" label. Any other value is multiplied by 1000 before
            // formatting, the same scaling applied to event start and end times below.
            if (listItem.dueDate == 0L) {
                groupListItemDueDate.setText(getString(R.string.grouplistgroupname_none));
            } else {
                groupListItemDueDate.setText(String.format(getString(R.string.groupdetailslistsitemdue,
                        DateUtil.absoluteGroupListItemDueDate(listItem.dueDate * 1000L))));
            }

            // The details and the add prompt are shown in turn: exactly one of the two is visible
            // after this method.
            groupListDetailsContainer.setVisibility(View.VISIBLE);
            groupListAdd.setVisibility(View.GONE);
            groupListText.setVisibility(View.GONE);

        } else {
            groupListDetailsContainer.setVisibility(View.GONE);
            groupListAdd.setVisibility(View.VISIBLE);
            groupListText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With events present, shows the soonest upcoming one and hides the add prompt. With none, it
     * does the reverse and switches to the empty caption.
     */
    private void setEventsPane(final int eventListSize) {
        final ImageView groupEventsAdd = (ImageView) findViewById(R.id.grouplobbyaddeventpic);
        final TextView groupEventsText = (TextView) findViewById(R.id.grouplobbyaddeventtext);
        final TextView groupEventsDateHeader = (TextView) findViewById(R.id.grouplobbyeventsdateheader);
        final TextView groupEventsSubject = (TextView) findViewById(R.id.grouplobbyeventssubject);
        final TextView groupEventsDateStartFinish = (TextView) findViewById(R.id.grouplobbyeventsstartfinish);
        final TextView groupEventsLocation = (TextView) findViewById(R.id.grouplobbyeventslocation);

        if (eventListSize > 0) {

            groupEventsAdd.setVisibility(View.GONE);

            groupEventsText.setVisibility(View.GONE);

            groupEventsCaption.setText(String
                    .format(getString(R.string.grouplobbyeventscaption), eventListSize));

            groupEventsDateHeader.setVisibility(View.VISIBLE);

            groupEventsSubject.setVisibility(View.VISIBLE);

            groupEventsDateStartFinish.setVisibility(View.VISIBLE);

            groupEventsLocation.setVisibility(View.VISIBLE);

            final IterableList<GroupEventsUpcoming> groupEventsUpcomingList = new IterableList<GroupEventsUpcoming>(
                    mGroupsModel.getGroupEventsUpcomingList(getGroupUri()));

            long closetStartTime = Long.MAX_VALUE;
            GroupEventsUpcoming groupEventsUpcoming = null;

            // The event with the smallest start wins. Starting from Long.MAX_VALUE makes any real
            // start smaller; for example, starts 500, 200 and 900 select the event at 200. On
            // equal starts, the first one seen stays.
            for (final GroupEventsUpcoming eventUpcoming : groupEventsUpcomingList) {
                if (eventUpcoming.start < closetStartTime) {
                    groupEventsUpcoming = eventUpcoming;
                    closetStartTime = eventUpcoming.start;
                }
            }

            final String dateStart = DateUtil.absoluteGroupEventDate(null,
                    groupEventsUpcoming.start * 1000L, groupEventsUpcoming.allDayEvent);
            groupEventsDateHeader.setText(dateStart);

            groupEventsSubject.setText(groupEventsUpcoming.subject);
            // All-day events show a fixed label in place of a start–end range.
            if (groupEventsUpcoming.allDayEvent) {
                groupEventsDateStartFinish.setText(R.string.commonall_daytitle);
            } else {
                final String range = DateUtil.absoluteGroupEventDateRange(this,
                        groupEventsUpcoming.start * 1000L, groupEventsUpcoming.end * 1000L);
                groupEventsDateStartFinish.setText(range);
            }
            groupEventsLocation.setText(groupEventsUpcoming.location);

        } else {
            groupEventsAdd.setVisibility(View.VISIBLE);

            groupEventsText.setVisibility(View.VISIBLE);

            groupEventsCaption.setText(getString(R.string.grouplobbyeventscaption2));

            groupEventsDateHeader.setVisibility(View.GONE);

            groupEventsSubject.setVisibility(View.GONE);

            groupEventsDateStartFinish.setVisibility(View.GONE);

            groupEventsLocation.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupLobbyActivity.class);

        // Paired with the dispose calls in onPause, so both monitors are active only between
        // onResume and onPause.
        mMonitor.activate();

        obMonitor.activate();
    }

    @Override
    protected void onPause() {

        Ln.lc("onPause", GroupLobbyActivity.class);

        // releases any resources when the activity is paused
        mMonitor.dispose();

        obMonitor.dispose();

        Alaska.getInstance().getEventTracker().stopTimer(EventTracker.Property.TimeInGroupLobby);

        super.onPause();
    }

    /**
     * Overflow opens the slide menu, back finishes the activity, and the invite action closes the
     * menu before sendGroupInvite checks the member limit.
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
        public void onAction(final int actionType) {
            switch (actionType) {
            case ACTION_INVITE:
                showContent();
                sendGroupInvite();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Id of the footer invite action, shared by addAction, setActionHidden and onAction.
     */
    static final int ACTION_INVITE = 0;

    /**
     * Positions of the slide menu rows, which must match the order in which
     * createSecondarySlideMenu adds them. When userCanInvite is false, the row for position 6 is
     * left out and the leave row moves up to position 6, which onItemClick handles.
     */
    private static final int SECONDARYACTION_GROUP_CHAT_NEW = 0;
    private static final int SECONDARYACTION_GROUP_PICTURE_ADD = 1;
    private static final int SECONDARYACTION_GROUP_LIST_ADD = 2;
    private static final int SECONDARYACTION_GROUP_EVENT_ADD = 3;
    private static final int SECONDARYACTION_GROUP_PROFILE = 4;
    private static final int SECONDARYACTION_GROUP_SETTINGS = 5;
    private static final int SECONDARYACTION_GROUP_INVITE = 6;
    private static final int SECONDARYACTION_GROUP_LEAVE_DELETE = 7;

    /**
     * Set listener attached to the secondary menu slide menu.
     */
    private final AdapterView.OnItemClickListener mOnSecondaryItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                final long id) {
            // Every branch calls showContent first, so the sliding menu closes before any dialog
            // or activity appears.
            switch (position) {
            case SECONDARYACTION_GROUP_CHAT_NEW:
                showContent();
                // The dialog caps the text at 256 characters. Its right button records the
                // creation, sends groupConversationStart with the typed text, and then starts
                // GroupChatListActivity's StartGroupConversationMonitor with the same group and
                // text.
                final BBInfoAndInputDialog dlg = new BBInfoAndInputDialog(GroupLobbyActivity.this);

                dlg.setTitle(R.string.grouplobbystartaconvo);
                dlg.setInputHint(R.string.grouplobbystartaconvomessage);
                dlg.setInputMaxLength(256);
                dlg.setOnRightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final String name = dlg.getEditBoxValue();
                        Alaska.getInstance().getEventTracker().groupChatCreated();
                        Alaska.getGroupsModel().send(
                                GroupsModel.Msg.groupConversationStart(getGroupUri(), name));
                        dlg.dismiss();
                        GroupChatListActivity.StartGroupConversationMonitor monitor = new GroupChatListActivity.StartGroupConversationMonitor(
                                GroupLobbyActivity.this, getGroupUri(), name);
                        monitor.activate();
                    }
                });
                dlg.show();
                break;
            case SECONDARYACTION_GROUP_PICTURE_ADD:
                showContent();
                final Intent i = new Intent(GroupLobbyActivity.this, GroupPictureActivity.class);
                i.putExtra("groupUri", getGroupUri());
                // start the group picture activity so the user can choose to show the add-a-picture
                // dialog
                i.putExtra("addpic", true);
                startActivity(i);
                break;
            case SECONDARYACTION_GROUP_LIST_ADD:
                showContent();
                GroupListsActivity.addList(GroupLobbyActivity.this, getGroupUri());
                break;
            case SECONDARYACTION_GROUP_EVENT_ADD:
                showContent();
                addEvent();
                break;
            case SECONDARYACTION_GROUP_PROFILE:
                showContent();
                headerLaunch();
                break;
            case SECONDARYACTION_GROUP_SETTINGS:
                showContent();
                groupSettings();
                break;
            case SECONDARYACTION_GROUP_INVITE:
                // Position 6 is the row added under userCanInvite only when the flag is true.
                // Otherwise position 6 is the leave row, so the click goes to leaveGroup.
                if (userCanInvite) {
                    showContent();
                    sendGroupInvite();
                } else {
                    showContent();
                    leaveGroup();
                }
                break;
            case SECONDARYACTION_GROUP_LEAVE_DELETE:
                showContent();
                leaveGroup();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Refreshes the action bar header and the four update badges from the group record. Nothing is
     * drawn until the group's exists field is Existence.YES.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {

        @Override
        protected void run() {

            final Group group = mGroupsModel.getGroup(getGroupUri());

            if (group.exists == Existence.YES) {

                Drawable avatar = null;
                // The custom icon path is tried first. When it is empty, or createFromPath returns
                // null, the built-in drawable at index group.icon of group_icons is used, and the
                // TypedArray is recycled after the read.
                if (!group.customIcon.isEmpty())
                    avatar = Drawable.createFromPath(group.customIcon);
                if (avatar == null) {
                    final TypedArray icons = getResources().obtainTypedArray(R.array.group_icons);
                    avatar = icons.getDrawable((int) group.icon);
                    icons.recycle();
                }

                barGroupIcon.setImageDrawable(avatar);

                barGroupName.setText(group.name);

                barGroupDescription.setText(group.description);

                if (group.isGroupUpdated) {
                    // clear the update flags
                    mGroupsModel.send(GroupsModel.Msg.groupClearSplatGroupList(getGroupUri()));

                }

                // Each badge follows its own flag: VISIBLE when the flag is set, GONE otherwise.
                mGroupChatSplat.setVisibility(group.isChatsUpdated ? View.VISIBLE : View.GONE);
                mGroupPictureSplat.setVisibility(group.isPicturesUpdated ? View.VISIBLE : View.GONE);
                mGroupListSplat.setVisibility(group.isListsUpdated ? View.VISIBLE : View.GONE);
                mGroupEventSplat.setVisibility(group.isCalendarUpdated ? View.VISIBLE : View.GONE);
            }

        }
    };

    /**
     * Rebuilds the member count and the four panes. The order matters: the caption fields are
     * looked up before the pane setters that write to them, and checkMemberInviteAbility runs
     * before createSecondarySlideMenu, so the menu reflects the current invite permission.
     */
    final ObservableMonitor obMonitor = new ObservableMonitor() {

        @Override
        protected void run() {

            maxGroupMembersPerGroup = getMaxGroupMembersPerGroup();
            currentMemberCount = mGroupsModel.getGroupMemberList(getGroupUri()).size();

            groupChatCaption = (TextView) findViewById(R.id.grouplobbychattextV);
            groupPictureCaption = (TextView) findViewById(R.id.grouplobbypicturenametext);
            groupListCaption = (TextView) findViewById(R.id.grouplobbylisttext);
            groupEventsCaption = (TextView) findViewById(R.id.grouplobbyeventstext);

            // Counts this group's conversations, comparing the group URI without regard to case.
            final FilteredList<GroupConversation> list = new FilteredList<GroupConversation>(
                    mGroupsModel.getGroupConversationList()) {
                @Override
                protected boolean matches(final GroupConversation item) {
                    return item.groupUri.equalsIgnoreCase(getGroupUri());
                }
            };

            memberCount.setText(String.valueOf(mGroupsModel.getGroupMemberList(getGroupUri()).size()));

            final int convoListSize = list.size();

            final int pictureListSize = mGroupsModel.getGroupPictureList(getGroupUri()).size();

            final int listListSize = mGroupsModel.getGroupListList(getGroupUri()).size();

            final int eventListSize = mGroupsModel.getGroupEventsUpcomingList(getGroupUri()).size();

            // With no conversations, the chat pane and its caption aren't touched at all.
            if (convoListSize > 0) {
                setConvoPane(convoListSize);
            }

            setPicturePane(pictureListSize);

            setListPane(listListSize);

            setEventsPane(eventListSize);

            checkMemberInviteAbility();

            createSecondarySlideMenu(getSecondarySlideMenuFragment());

        }

    };

    /**
     * Adds the rows in the fixed order the SECONDARYACTION constants expect: new conversation, add
     * picture, add list, new event, profile and settings, then one row only when userCanInvite is
     * true, and the leave row last.
     */
    private void createSecondarySlideMenu(final SlideMenuFragment menu) {
        final List<SlideMenuFragment.SlideMenuItem> items = new ArrayList<SlideMenuFragment.SlideMenuItem>();
        items.add(new SlideMenuFragment.SlideMenuItem(Integer.valueOf(R.drawable.menu_compose),
                getString(R.string.action_new_conversation), null, false));
        items.add(new SlideMenuFragment.SlideMenuItem(
                Integer.valueOf(R.drawable.slidemenu_picture),
                getString(R.string.action_add_picture), null, false));
        items.add(new SlideMenuFragment.SlideMenuItem(
                Integer.valueOf(R.drawable.menu_create_group_list),
                getString(R.string.action_add_list), null, false));
        items.add(new SlideMenuFragment.SlideMenuItem(
                Integer.valueOf(R.drawable.menu_add_group_event),
                getString(R.string.action_new_event), null, false));
        items.add(new SlideMenuFragment.SlideMenuItem(
                Integer.valueOf(R.drawable.menu_group_profile_white),
                getString(R.string.action_group_profile), null, false));
        items.add(new SlideMenuFragment.SlideMenuItem(Integer.valueOf(R.drawable.menu_settings),
                getString(R.string.soft_key_settings), null, false));
        if (userCanInvite) {
            items.add(new SlideMenuFragment.SlideMenuItem(
                    Integer.valueOf(2130838019),
                    getString(2131427923), null, false));
        }
        items.add(new SlideMenuFragment.SlideMenuItem(
                Integer.valueOf(R.drawable.menu_disarmskull_group_unclaimed),
                getString(R.string.group_details_unclaimed_group_leave), null, false));

        menu.setItems(items);

        // set listeners
        menu.setOnItemClickListener(mOnSecondaryItemClickListener);
    }

    /**
     * Dialog variant used to delete and leave group
     * 
     */
    public static class DialogDeleteGroup extends BBInfoAndCheckboxDialog {
        private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
        private final Activity mActivity;
        private final boolean mFromLobby;
        private final Group mGroup;
        /**
         * Assigned by mDeleteGroupUIMonitor once the dialog is created. The button handler and
         * both helper methods read it, so they need that monitor to have run.
         */
        private ObservableList<GroupMember> mGroupMemberList;

        /**
         * Wires the right button, and makes dismissal dispose the UI monitor that onCreate
         * activates, so the monitor stops when the dialog goes away.
         */
        public DialogDeleteGroup(Activity activity, Group group, boolean fromLobby) {
            super(activity);
            mActivity = activity;
            mGroup = group;
            mFromLobby = fromLobby;
            setOnRightButtonClickListener(mOnRightButtonClickListener);
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDeleteGroupUIMonitor.dispose();
                }
            });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mDeleteGroupUIMonitor.activate();
        }

        /**
         * Helper to return the first group user in the list of group member that is not an admin
         * 
         * @return the first group member that is not an admin
         */
        private GroupMember getNonAdminGroupMember() {
            // Returns null when the list is empty or every member is an admin.
            GroupMember member = null;
            for (int i = 0; i < mGroupMemberList.size(); i++) {
                if (mGroupMemberList.get(i).isAdmin == false) {
                    member = mGroupMemberList.get(i);
                    return member;
                }
            }
            return member;
        }

        /**
         * Counts members whose isAdmin flag is set; for example, flags admin, member, admin give
         * 2.
         */
        private int getGroupAdminCount() {
            int counter = 0;

            for (int i = 0; i < mGroupMemberList.size(); i++) {
                if (mGroupMemberList.get(i).isAdmin) {
                    counter++;
                }
            }
            return counter;
        }

        private final View.OnClickListener mOnRightButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With more than one member, the choice goes through handleGroupDelete's admin
                // rules; a lone member just sends groupLeave. The dialog is then dismissed, and
                // one opened with fromLobby true also finishes the calling activity.
                if (mGroupMemberList.size() > 1) {
                    handleGroupDelete();
                } else {
                    mGroupsModel.send(GroupsModel.Msg.groupLeave(mGroup.uri));
                }
                dismiss();
                if (mFromLobby) {
                    mActivity.finish();
                }
            }

        };

        /**
         * Decides how to leave. A non-admin leaves. An admin who checked the box deletes the
         * group. Otherwise, with another admin present the admin leaves; with exactly two members
         * and a non-admin among them, that member is promoted first; in any other case the admin
         * picks a successor in GroupSelectNewAdminActivity. For example, three members with one
         * admin and the box unchecked open the selection screen.
         */
        private void handleGroupDelete() {
            if (mGroup.isAdmin) {
                if (isFirstCheckboxChecked()) {
                    mGroupsModel.send(GroupsModel.Msg.groupDelete(mGroup.uri));
                } else {
                    // Check if there is another group admin
                    if (getGroupAdminCount() > 1) {
                        // send leave request
                        mGroupsModel.send(GroupsModel.Msg.groupLeave(mGroup.uri));
                    } else if (mGroupMemberList.size() == 2
                            && (mLastMember = getNonAdminGroupMember()) != null) {
                        // there is another group member
                        // activate monitor to make sure we have loaded all member info
                        // when we try to make him admin
                        mDeleteAndAssignAdminMonitor.activate();
                    } else {
                        // no other group admins and more than 2 people in group, direct
                        // admin to screen to select next admin
                        final Intent intent = new Intent(getContext(), GroupSelectNewAdminActivity.class);
                        intent.putExtra("groupUri", mGroup.uri);
                        mActivity.startActivity(intent);
                    }
                }
            } else {
                mGroupsModel.send(GroupsModel.Msg.groupLeave(mGroup.uri));
            }
        }

        private GroupMember mLastMember;

        /**
         * Keeps returning false until the contact for mLastMember exists, then sends
         * groupMemberAdminAdd for that contact before groupLeave and reports completion.
         * mLastMember must be set before activation, as handleGroupDelete does.
         */
        private final SingleshotMonitor mDeleteAndAssignAdminMonitor = new SingleshotMonitor() {
            @Override
            protected boolean runUntilTrue() {
                boolean isComplete = false;
                final GroupContact lastContact = mGroupsModel.getGroupContact(mLastMember.uri);
                if (lastContact.exists == Existence.YES) {
                    mGroupsModel.send(GroupsModel.Msg.groupMemberAdminAdd(lastContact.uri,
                            mGroup.uri));
                    mGroupsModel.send(GroupsModel.Msg.groupLeave(mGroup.uri));
                    isComplete = true;
                }
                return isComplete;
            }
        };

        /**
         * Picks the dialog text from the member count and the admin flag. An admin of a
         * multi-member group gets a checkbox label, and checking that box makes handleGroupDelete
         * send groupDelete. A non-admin gets an empty label, and a sole member sees the
         * delete-group wording.
         */
        private final ObservableMonitor mDeleteGroupUIMonitor = new ObservableMonitor() {
            @Override
            protected void run() {
                mGroupMemberList = mGroupsModel.getGroupMemberList(mGroup.uri);
                if (mGroupMemberList.size() > 1) { // is a multi member group
                    if (mGroup.isAdmin) {
                        setTitle(mGroup.name);
                        setFirstLineText(R.string.group_details_uinfoandcheck_message2);
                        setFirstCheckboxLabel(R.string.group_details_uinfoandcheck_checkboxlabel2);
                        setRightButtonText(R.string.group_details_admin_delete_and_leave);
                    } else {
                        setTitle(String.format(getContext().getString(
                                R.string.group_details_uinfo_message2title), mGroup.name));
                        setFirstLineText(R.string.group_details_uinfo_message2);
                        setFirstCheckboxLabel("");
                        setRightButtonText(R.string.group_details_admin_delete_and_leave);
                    }
                } else { // only member in group
                    setTitle(String.format(getContext().getString(
                            R.string.group_details_uinfo_message2title), mGroup.name));
                    setRightButtonText(R.string.delete_group_title);
                    setFirstCheckboxLabel("");
                    setFirstLineText(R.string.dialog_text_delete_group);
                }
            }
        };
    }

    private void openChatList() {
        mOpenChatListSingleshotMonitor.activate();
    }

    private final SingleshotMonitor mOpenChatListSingleshotMonitor = new SingleshotMonitor() {

        @Override
        protected boolean runUntilTrue() {
            StateAwareList<GroupConversation> groupConversationList =
                    mGroupsModel.getGroupConversationList();
            // Returns false, so the monitor keeps waiting, while the list is still pending. Once
            // loaded, it counts this group's conversations and stops counting at 2: two or more
            // open the chooser, exactly one opens that conversation, and none opens nothing but
            // still ends the monitor by returning true.
            if (!groupConversationList.isPending()) {
                int chat_count = 0;
                String default_chat = null;
                for (int i = 0; i < groupConversationList.size(); i++) {
                    if(groupConversationList.get(i).groupUri.equals(getGroupUri())) {
                        chat_count++;
                        default_chat = groupConversationList.get(i).uri;
                        if(chat_count > 1) {
                            break;
                        }
                    }
                }
                if (chat_count > 1) {
                    // Multiple conversations exist.
                    // Show the conversation selector
                    final Intent i = new Intent(GroupLobbyActivity.this, GroupChatListActivity.class);
                    i.putExtra("groupUri", getGroupUri());
                    startActivity(i);
                } else if (default_chat != null && !default_chat.isEmpty()) {
                    // Go to the first conversation.
                    final Intent i = new Intent(GroupLobbyActivity.this, GroupConversationActivity.class);
                    i.putExtra("groupConversationUri", default_chat);
                    i.putExtra("groupUri", getGroupUri());
                    startActivity(i);
                }
                return true;
            }
            else {
                return false;
            }
        }
    };

    private void addEvent() {
        final Intent i = new Intent(this, GroupEventsAddActivity.class);
        i.putExtra("groupUri", getGroupUri());
        i.putExtra("newOrEdit", "new");
        startActivity(i);

    }

    private void groupSettings() {
        final Intent intent = new Intent(this, GroupSettingsActivity.class);
        intent.putExtra("groupUri", getGroupUri());
        startActivity(intent);
    }

    /**
     * Passes true for fromLobby, so confirming the dialog also finishes the lobby.
     */
    private void leaveGroup() {
        final DialogDeleteGroup dialog = new DialogDeleteGroup(this,
                mGroupsModel.getGroup(getGroupUri()), true);
        dialog.show();
    }

    public void checkMemberInviteAbility() {

        // Inviting is allowed when the group lets non-admins invite or the user is an admin. The
        // footer action is shown or hidden to match.
        if (mGroupsModel.getGroup(getGroupUri()).allowNonAdminToInvite
                || mGroupsModel.getGroup(getGroupUri()).isAdmin) {
            userCanInvite = true;
            mFooterActionBar.setActionHidden(ACTION_INVITE, false);
        } else {
            userCanInvite = false;
            // This hides the footer invite action. The branch above shows it again if the
            // permission comes back.
            mFooterActionBar.setActionHidden(ACTION_INVITE, true);
        }
    }

    /**
     * Reads value.memberCount from the global record named maxGroupMembersPerGroup. On a JSON
     * error it logs and returns 0, and every invite attempt then shows the limit toast.
     */
    private int getMaxGroupMembersPerGroup() {
        int maxNum = 0;
        final Global global = mGroupsModel.getGlobal("maxGroupMembersPerGroup");
        try {
            maxNum = Integer.valueOf(global.getData().getJSONObject("value").getInt("memberCount"));
            return maxNum;
        } catch (JSONException e) {
            Ln.i(e);
            return maxNum;
        }

    }

    private void sendGroupInvite() {
        // Compares the values obMonitor stored last. With a limit of 50, 49 members open the menu,
        // while 50 show the toast.
        if (currentMemberCount < maxGroupMembersPerGroup) {
            displayInviteMenu();
        } else {
            Util.showDefaultToast(this, getString(R.string.groupinvitesmax));
        }
    }

    private void displayInviteMenu() {
        final ListDialogBuilder builder = new ListDialogBuilder(this);

        builder.setTitle(getResources().getString(R.string.group_catalog_invite));

        // Click positions follow the order in which items are added: 0 starts the scan invite, 1
        // the PIN invite and 2 the contact invite.
        final List<ListDialogBuilder.Item> items = new ArrayList<ListDialogBuilder.Item>();
        items.add(new ListDialogBuilder.Item(R.string.group_catalog_invite_QR,
                R.drawable.menu_add_qrv3));
        items.add(new ListDialogBuilder.Item(R.string.group_catalog_invite_pin,
                R.drawable.menu_add_pin2));
        items.add(new ListDialogBuilder.Item(R.string.group_catalog_invite_addcontacts,
                R.drawable.menu_add_pin2));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                // The group is read at click time, so the name and URI passed on are the current
                // ones.
                final Group group = mGroupsModel.getGroup(getGroupUri());
                switch (item) {
                case 0:
                    // The trailing 0 is the same value onActivityResult routes to
                    // handleGroupScanInviteResponse.
                    InviteUtil.getInstance(getApplicationContext()).startGroupScanInvite(
                            GroupLobbyActivity.this, group.name, group.uri, 0);
                    break;
                case 1:
                    InviteUtil.startGroupPinInvite(GroupLobbyActivity.this, getGroupUri(), group.name);
                    break;
                case 2:
                    InviteUtil.startGroupContactInvite(GroupLobbyActivity.this, getGroupUri(), group.name);
                    break;
                default:
                    break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
