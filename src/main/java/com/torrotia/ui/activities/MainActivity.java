/*
 * Runs the app's main screen, which shows one of five sections (0 Chats, 1 Contacts, 2 Groups, 3
 * Updates, 4 Invites) in a fragment container and has two slide menus. The left menu lists the
 * sections with counts and new-item marks, and the right menu holds actions for the active section
 * or for a long-pressed chat. Tab-bar clicks and left-menu clicks both lead to setActiveSection,
 * which swaps the fragment, moves the selection mark in the left menu and rebuilds the right menu.
 * Two observable monitors run only between onResume and onPause: one recomputes the left menu's
 * counts, marks and tab badges, the other fills the action-bar profile header. Incoming intents
 * (NFC invite, section change, chat creation) and activity results (QR scans, contact pickers)
 * feed into the same flows.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.CrittercismWrapper;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.RecentUpdate;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupConversation;
import com.torrotia.groups.GroupsModel;
import com.torrotia.invite.InviteUtil;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.MainTabBarView;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.torrotia.ui.dialogs.ListDialogBuilder;
import com.torrotia.ui.dialogs.ListDialogBuilder.Item;
import com.torrotia.ui.fragments.ChatsFragment;
import com.torrotia.ui.fragments.ContactsFragment;
import com.torrotia.ui.fragments.GroupsFragment;
import com.torrotia.ui.fragments.InvitesFragment;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.ui.fragments.SlideMenuFragment.SlideMenuItem;
import com.torrotia.ui.fragments.UpdatesFragment;
import com.torrotia.util.Mutable;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity.OnHardwareMenuButtonClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Section ids 0 to 4 are used the same way by the tab bar, the left menu's item positions, the
 * fragment factory and the selection marks. Tab ids 5 and 6 open the left and the right menu
 * instead of a section.
 */
public class MainActivity extends ChildActivity {

    /**
     * Stays null until createSlideMenu builds it in onCreate. setActiveSection, onResume and
     * onPause all dereference it, so the left menu must be created before any section is selected.
     */
    private SplatAndTotalsMonitor mSplatAndTotalsMonitor = null;
    /**
     * The value -1 means no fragment is installed yet. Because of it, the first selection, even of
     * section 0, never counts as a repeat and always installs a fragment. The monitor reads this
     * value to decide whether to clear new-item flags for the visible section.
     */
    private final Mutable<Integer> mActiveSection = new Mutable<Integer>(-1);
    private MainTabBarView mMainTabBarView;
    private AppModel mModel;
    private ImageButton mQuickChatButton;

    private ObservingImageView mAvatarView;
    private ImageView mBusyIcon;
    private TextView mName;
    private TextView mStatusMessage;

    private ImageView mActionBarOverlay;
    /**
     * Tracks the overlay by flipping a flag rather than by asking the sliding menu. It is set when
     * tab 5 opens the left menu and cleared through slidingMenuClose.
     */
    private boolean mLeftSideMenuOpen = false;

    private ImageView mContentOverlay;

    /**
     * The last invite and update totals seen by the monitor. Badge 5 is lit only when one of them
     * grows. Both are saved with the instance state, so recreating the activity does not count old
     * items as new.
     */
    private int previousNumInvites = 0;
    private int previousNumUpdates = 0;

    /**
     * Each call flips the flag and shows both overlay images only while it is true. Calls must
     * pair with the menu opening and closing, or the overlays stay visible over a closed menu.
     */
    private void toggleScreenOverlay() {
        mLeftSideMenuOpen = !mLeftSideMenuOpen;
        mActionBarOverlay.setVisibility(mLeftSideMenuOpen ? View.VISIBLE: View.GONE);
        mContentOverlay.setVisibility(mLeftSideMenuOpen ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is registered in the constructor, so it is in place before the first lifecycle
     * callback.
     */
    public MainActivity() {
        super(null);
        addLifeCycleListener(new NFCLifeCycleListener());
    }

    /**
     * If the section is already active, the method only closes the menus and rebuilds the right
     * menu, so that a context menu is replaced. Otherwise it moves the left-menu selection,
     * rebuilds the right menu and replaces the fragment. For example, tapping Contacts (1) while
     * on Chats (0) marks Contacts, installs a new ContactsFragment, records 1 as active and hides
     * the quick-chat button.
     */
    public void setActiveSection(int sectionId) {
        if (sectionId == mActiveSection.get()) {
            showContent();
            createSecondarySlideMenu(getSecondarySlideMenuFragment(), sectionId);
        } else {
            mSplatAndTotalsMonitor.setSelectedTab(sectionId);

            createSecondarySlideMenu(getSecondarySlideMenuFragment(), sectionId);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment fragment = getFragmentForSectionId(sectionId);
            // Only an unknown id yields no fragment. The empty transaction is committed, and the
            // active section, the quick-chat button and the title stay as they were.
            if (fragment == null) {
                ft.commitAllowingStateLoss();
            } else {
                ft.replace(R.id.framelayout_fragment, fragment);
                // The section is recorded before the commit, so the next monitor run already
                // treats the new section as visible when it decides which flags to clear.
                mActiveSection.set(sectionId);
                showContent();

                // commit only schedules the replacement. Right after this line, findFragmentById
                // can still return the previous fragment.
                ft.commit();
                // The quick-chat button is shown only while Chats (0) is active.
                mQuickChatButton.setVisibility(sectionId == 0 ? View.VISIBLE : View.GONE);

                if (mAvatarView != null && mAvatarView.isAnimationAllowed()) {
                    mAvatarView.restartAnimation();
                }
                // Asks the framework to rebuild the options menu for the new section.
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns a new fragment on every call and, as a side effect, sets the activity title to the
     * section name. An unknown id leaves the title unchanged and returns null.
     */
    private Fragment getFragmentForSectionId(int sectionId) {
        Fragment fragment = null;
        switch (sectionId) {
            case 0:
                Ln.gesture("Menu Chat getFragmentForSectionId", MainActivity.class);
                setTitle(R.string.home_tab_name);
                fragment = new ChatsFragment();
                break;
            case 1:
                Ln.gesture("Menu Contacts getFragmentForSectionId", MainActivity.class);
                setTitle(R.string.contacts_tab_name);
                fragment = new ContactsFragment();
                break;
            case 2:
                Ln.gesture("Menu Groups getFragmentForSectionId", MainActivity.class);
                setTitle(R.string.groups_tab_name);
                fragment = new GroupsFragment();
                break;
            case 3:
                Ln.gesture("Menu Updates getFragmentForSectionId", MainActivity.class);
                setTitle(R.string.updates_tab_name);
                fragment = new UpdatesFragment();
                break;
            case 4:
                Ln.gesture("Menu Invites getFragmentForSectionId", MainActivity.class);
                setTitle(R.string.invites_tab_name);
                fragment = new InvitesFragment();
                break;
            default:
                Ln.e("Unknow MainActivity section id %d", sectionId);
                break;
        }
        return fragment;
    }

    /**
     * Section changes are requested through the tab bar's selectTab, so the tab highlight changes
     * along with the section. Ids outside 0 to 4 are ignored.
     */
    private void setTabForSection(int sectionId) {
        switch (sectionId) {
            case 0:
                mMainTabBarView.selectTab(0);
                break;
            case 1:
                mMainTabBarView.selectTab(1);
                break;
            case 2:
                mMainTabBarView.selectTab(2);
                break;
            case 3:
                mMainTabBarView.selectTab(3);
                break;
            case 4:
                mMainTabBarView.selectTab(4);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        Ln.lc("onDestroy", MainActivity.class);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: the sliding menus, and with them mSplatAndTotalsMonitor,
        // are created before the start section is chosen, and the overlay views are looked up
        // afterwards.
        super.onCreate(savedInstanceState);

        disableBackSwipe();
        disableOverrideFinishTransition();

        mModel = Alaska.getModel();
        Ln.lc("onCreate", MainActivity.class);

        setContentView(R.layout.activity_main);

        mMainTabBarView = (MainTabBarView) findViewById(R.id.tabbar_main);
        mMainTabBarView.setOnTabClickListener(mTabListener);

        // LEFT_RIGHT enables both menus: the primary left one with the sections and the secondary
        // right one with the actions.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        createSlideMenu(getSlideMenuFragment());
        // The right menu starts with the Chats actions. It is rebuilt whenever the section changes
        // or the menu closes.
        createSecondarySlideMenu(getSecondarySlideMenuFragment(), 0);

        // Clears the window background, so only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(null);

        final ActionBar ab = getActionBar();
        ab.setCustomView(R.layout.ab_activity_main);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // The avatar is looked up in the activity's content views. The name, status, busy icon,
        // quick-chat button and overlay are inside the action bar's custom view, which is inflated
        // just above.
        mAvatarView = (ObservingImageView)findViewById(R.id.badge_avatar);
        mName = (TextView)ab.getCustomView().findViewById(R.id.name);
        mStatusMessage = (TextView)ab.getCustomView().findViewById(R.id.display_status);
        mBusyIcon = (ImageView)ab.getCustomView().findViewById(R.id.busy);
        mQuickChatButton = (ImageButton)ab.getCustomView().findViewById(R.id.ac_chat);
        mQuickChatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartChatClicked(true);
            }
        });

        findViewById(R.id.me_full_profile).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, OwnProfileActivity.class));
            }
        });

        // Precedence is an NFC tag first, then an explicit "active_section" extra, then saved
        // state, then the one-time startup flag, and otherwise Chats. The NFC tag is handled only
        // on a fresh start, and saved state is consulted only when no earlier branch applies.
        if (savedInstanceState == null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            handleNFCInvite(getIntent());
            setTabForSection(1);
        } else if (getIntent().hasExtra("active_section")) {
            // Opening with an explicit section also counts as dismissing the message notification.
            Alaska.getInstance().getMessageNotificationMonitor().notificationDismissed();
            setTabForSection(getIntent().getIntExtra("active_section", 0));
        } else if (savedInstanceState != null) {
            setTabForSection(savedInstanceState.getInt("active_section"));
            // The previous totals are restored only in this branch. A fresh start leaves both at
            // 0, so the first monitor run may light badge 5 when there are invites or updates
            // flagged as new.
            previousNumInvites = savedInstanceState.getInt("previousNumInvites" , 0);
            previousNumUpdates = savedInstanceState.getInt("previousNumUpdates" , 0);
        } else if (Alaska.getInstance().getStartupTabContacts()) {
            setTabForSection(1);
            // The startup flag is cleared right after it is used, so only the next fresh start
            // opens on Contacts.
            Alaska.getInstance().setStartupTabContacts(false);
        } else {
            setTabForSection(0);
        }

        // These overlays are used only by toggleScreenOverlay, which runs after the user acts, so
        // looking them up after the tab selection is enough.
        mActionBarOverlay = (ImageView) ab.getCustomView().findViewById(R.id.main_overlay);
        mContentOverlay = (ImageView) findViewById(R.id.content_overlay);

        // The hardware menu key always opens the right menu with the active section's own actions,
        // replacing any context menu left from a long press, and hides the soft keyboard first.
        setOnHardwareMenuButtonClickListerner(new OnHardwareMenuButtonClickListener() {

            @Override
            public void onHardwareMenuButtonClicked() {
                createSecondarySlideMenu(getSecondarySlideMenuFragment(), mActiveSection.get());
                Util.hideKeyboard(MainActivity.this);
                showSecondaryMenu();
            }
        });

        // These actions are checked independently of the section choice above, so an intent can
        // both select a section and open the dialog or the contact picker.
        if ("showOngoingNotificationExplanation".equals(getIntent().getAction())) {
            handleShowOngoingNotificationExplanation();
        } else if ("com.torrotia.ui.activities.action.CREATE_CONVERSATION".equals(getIntent().getAction())) {
            onStartChatClicked(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            handleNFCInvite(intent);
            setTabForSection(1);
        } else if ("com.torrotia.ui.activities.action.SECTION_CHANGED".equals(intent.getAction())) {
            Alaska.getInstance().getMessageNotificationMonitor().notificationDismissed();
            setTabForSection(intent.getIntExtra("active_section", 0));
        } else if ("showOngoingNotificationExplanation".equals(intent.getAction())) {
            handleShowOngoingNotificationExplanation();
        } else if ("com.torrotia.ui.activities.action.CREATE_CONVERSATION".equals(intent.getAction())) {
            onStartChatClicked(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", MainActivity.class);

        // Restarts the avatar animation on every resume, as setActiveSection does on a section
        // change.
        if (mAvatarView != null && mAvatarView.isAnimationAllowed()) {
            mAvatarView.restartAnimation();
        }

        mSplatAndTotalsMonitor.activate();
        mMonitor.activate();

        Optional<ChatsFragment> chatsFragment = getChatsFragment();
        if (chatsFragment.isPresent()) {
            // Refreshes the chat list only when the Chats fragment is the one in the container.
            chatsFragment.get().refreshChatsList();
        }

        // The overlay is requested once: the setup manager is told right away that it is no longer
        // required. When the activity is finishing, it is neither shown nor cleared.
        if (!isFinishing() && Alaska.getInstance().getSetupManager().shouldShowFirstLaunchOverlay()) {
            startActivity(new Intent(this, FirstLaunchOverlayActivity.class));
            Alaska.getInstance().getSetupManager().requireFirstLaunchOverlay(false);
        }
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", MainActivity.class);
        mSplatAndTotalsMonitor.dispose();
        mMonitor.dispose();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 2) {
            InviteUtil.getInstance(getApplicationContext()).handleContactScanInviteResponse(data);
        } else if (resultCode == RESULT_OK && requestCode == 3) {
            InviteUtil.handleGroupScanJoinResponse(data);
        } else if (resultCode == RESULT_OK && requestCode == 0) {
            ArrayList<String> selectedUris = data.getStringArrayListExtra("com.torrotia.selectedcontacts");
            if (selectedUris != null && selectedUris.size() > 0) {
                // The conference URI is built locally from a newly generated id. The start message
                // is sent, the event is recorded with the number of participants, and the
                // conversation screen is opened with the same URI without waiting for a reply. For
                // example, three selected contacts give one startConference message carrying those
                // three URIs.
                String uri = "bbmpim://conversation/" + mModel.getBbmds().generateConversationId();
                mModel.getBbmds().send(BbmdsModel.Msg.startConference(uri, selectedUris));
                Alaska.getInstance().getEventTracker().multiChatCreated(uri, selectedUris.size());

                Intent intent = new Intent(this, ConversationActivity.class);
                intent.putExtra("conversation_uri", uri);
                startActivity(intent);
                Ln.pm("open", "Conversation");
            }
        } else if (resultCode == RESULT_OK && requestCode == 1) {
            ArrayList<String> selectedUris = data.getStringArrayListExtra("com.torrotia.selectedcontacts");
            if (selectedUris != null && selectedUris.size() > 0) {
                // The picker is opened with "com.torrotia.onlyone", so only the first URI is used.
                startChatWith(this, selectedUris.get(0));
            }
        }

    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("active_section", mActiveSection.get());
        outState.putInt("previousNumInvites" , previousNumInvites);
        outState.putInt("previousNumUpdates" , previousNumUpdates);
    }

    /**
     * Builds the left menu. Each item's list position equals its section id, so a click position
     * can be passed straight to setTabForSection. Subtitles start as the zero-count quantity
     * strings until the monitor fills in real totals.
     */
    private void createSlideMenu(SlideMenuFragment menu) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        SlideMenuItem chats = new SlideMenuItem(R.drawable.ic_menu_chats, getString(R.string.home_tab_name), getResources().getQuantityString(R.plurals.chats_total, 0, 0), false);
        items.add(0, chats);

        SlideMenuItem contacts = new SlideMenuItem(R.drawable.ic_menu_contacts, getString(R.string.contacts_tab_name), getResources().getQuantityString(R.plurals.contacts_total, 0, 0), false);
        items.add(1, contacts);

        SlideMenuItem groups = new SlideMenuItem(R.drawable.ic_menu_groups, getString(R.string.groups_tab_name), getResources().getQuantityString(R.plurals.groups_total, 0, 0), false);
        items.add(2, groups);

        SlideMenuItem updates = new SlideMenuItem(R.drawable.ic_menu_updates, getString(R.string.updates_tab_name), getResources().getQuantityString(R.plurals.updates_total, 0, 0), false);
        items.add(3, updates);

        SlideMenuItem invites = new SlideMenuItem(R.drawable.ic_menu_invites, getString(R.string.invites_tab_name), getResources().getQuantityString(R.plurals.invites_total, 0, 0), false);
        items.add(4, invites);

        menu.setItems(items);
        menu.setOnItemClickListener(mOnItemClickListener);

        // Chats starts selected to match the default section. The monitor keeps these five item
        // objects and updates them in place, so the left menu must not be rebuilt with new items
        // later.
        chats.setSelected(true);
        mSplatAndTotalsMonitor = new SplatAndTotalsMonitor(
                chats,
                contacts,
                groups,
                invites,
                updates);
    }

    /**
     * Shows the invite methods as a list dialog. Click positions 0 to 3 are fixed. Position 4
     * exists only on devices with NFC, and its handler checks the feature again before starting an
     * NFC invite. The dialog is dismissed after any choice.
     */
    public void displayInviteMenu() {
        final ListDialogBuilder builder = new ListDialogBuilder(this);
        builder.setTitle(getResources().getString(R.string.invite_dialog_title));

        List<Item> items = new ArrayList<Item>();
        items.add(new Item(R.string.invite_contact_scan_label, R.drawable.ic_menu_scan_qr_code));
        items.add(new Item(R.string.invite_contact_pin_label, R.drawable.ic_menu_pip));
        items.add(new Item(R.string.invite_email_label, R.drawable.ic_menu_mail));
        items.add(new Item(R.string.invite_sms_label, R.drawable.ic_menu_sms));
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            items.add(new Item(R.string.invite_nfc_label, R.drawable.ic_menu_nfc));
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // The contact scan returns through onActivityResult with request code 2.
                        InviteUtil.startContactScanInvite(MainActivity.this, 2);
                        break;
                    case 1:
                        InviteUtil.startContactPinInvite(MainActivity.this);
                        break;
                    case 2:
                        InviteUtil.getInstance(getApplicationContext()).startEmailInvite(MainActivity.this);
                        break;
                    case 3:
                        InviteUtil.getInstance(getApplicationContext()).startSmsInvite(MainActivity.this);
                        break;
                    case 4:
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                            InviteUtil.startNfcInvite(MainActivity.this);
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Only section 0 has a context menu. For any other section the right menu keeps its current
     * content. The position argument is not used here, because the chat is read from the
     * fragment's long-pressed item.
     */
    public void createContextSlideMenu(int sectionId, int position) {
        SlideMenuFragment menu = getSecondarySlideMenuFragment();
        switch (sectionId) {
            case 0:
                createChatsContextSlideMenu(menu, position);
                break;
        }
    }

    /**
     * Requires the matching fragment to be the one in the container, since Guava's Optional.get
     * throws IllegalStateException when it is absent. Sections other than 0 and 1 are ignored. The
     * option numbers are interpreted by the fragments.
     */
    public void onSlidingContextItemSelected(int section, int option) {
        switch (section) {
            case 0: {
                ChatsFragment chatsFragment = getChatsFragment().get();
                chatsFragment.onSlidingContextItemSelected(option);
                showContent();
                break;
            }
            case 1:
            {
                ContactsFragment contactsFragment = getContactsFragment().get();
                contactsFragment.onSlidingContextItemSelected(option);
                showContent();
                break;
            }
        }
    }

    /**
     * Left-menu positions equal section ids. For the first three sections the tab bar's left tab
     * is reset before the section is selected.
     */
    private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0 || position == 1 || position == 2) {
                mMainTabBarView.resetLeftTab();
            }
            setTabForSection(position);
        }
    };

    /**
     * Tabs 0 to 4 select sections. Tab 5 clears its own badge, opens the left menu and turns the
     * overlay on. Tab 6 opens the right menu. After any tab, including an unknown one, selection
     * mode in the Chats or Contacts list is ended.
     */
    private final MainTabBarView.OnTabListener mTabListener = new MainTabBarView.OnTabListener() {

        @Override
        public void onSelectTab(int tab) {
            switch (tab) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    setActiveSection(tab);
                    break;
                case 5:
                    mMainTabBarView.setBadgeEnabled(5, false);
                    showMenu();
                    toggleScreenOverlay();
                    break;
                case 6:
                    showSecondaryMenu();
                    break;
                default:
                    break;
            }
            clearItemTouchHandlerIfOn();
        }
    };

    /**
     * Builds a contact's context menu: a header row with the name and status, Start chat at 0,
     * Delete contact at 1, and a bottom row to view the profile. An empty status becomes null, the
     * same as no status.
     */
    public void createContactsContextSlideMenu(SlideMenuFragment menu, User u) {
        SlideMenuItem bottomItem = new SlideMenuItem(R.drawable.ic_menu_overflow, getString(R.string.slide_context_contact_view_profile, BbmdsUtil.getUserName(u)), null, false);

        String displayName = BbmdsUtil.getUserName(u);
        String subtitle = BbmdsUtil.getUserDisplayStatus(this,u);
        if (subtitle != null && subtitle.isEmpty()) {
            subtitle = null;
        }
        SlideMenuItem topItem = new SlideMenuItem(null, displayName, subtitle, false);

        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();
        items.add(new SlideMenuItem(R.drawable.considering_ic_menu_open_chat, getString(R.string.slide_context_offline_chats_start_chat), null, false));
        items.add(new SlideMenuItem(R.drawable.considering_ic_menu_delete, getString(R.string.slide_context_offline_chats_delete_contact), null, false));

        menu.setItems(items, topItem, bottomItem);
        // Start chat opens the chat with the contact; the contact actions are sent as section 1
        // with option 5 to delete the contact and 0 (bottom row) to view the profile.
        menu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        startChatWith(MainActivity.this, u.uri);
                        break;
                    case 1:
                        onSlidingContextItemSelected(1, 5);
                        break;
                }
                showContent();
            }
        });
        menu.setOnBottomItemClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onSlidingContextItemSelected(1, 0);
            }
        });
        menu.notifyDataSetChanged();
    }

    /**
     * Requires the Chats fragment in the container and a long-pressed item, since both are
     * dereferenced without a check. Rows are added in an order that depends on the kind of chat.
     * The header shows participant names or the group name, with the last message as subtitle.
     */
    protected void createChatsContextSlideMenu(SlideMenuFragment menu, int contextPosition) {
        final ChatListItem chatItem = getChatsFragment().get().getLongPressedItem();
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        SlideMenuItem topItem;
        SlideMenuItem bottomItem;
        if (!chatItem.getIsGroup()) {

            Conversation conversation = chatItem.getConv();

            if (conversation.isConference) {
                bottomItem = new SlideMenuItem(R.drawable.ic_menu_overflow,
                                               getString(R.string.slide_context_chast_multi_view_chat),
                                               null,
                                               false);
            } else {
                bottomItem = new SlideMenuItem(R.drawable.ic_menu_overflow, getString(R.string.slide_context_chat_view_contact), null, false);
            }

            StringBuilder participantNames = new StringBuilder();
            // A separator goes before every non-empty name after the first. For example, the names
            // "Ann", "" and "Cy" give "Ann, Cy".
            for (int i = 0; i < conversation.participants.size(); i++) {
                User user = mModel.getBbmds().getUser(conversation.participants.get(i));
                String displayName = BbmdsUtil.getUserName(user);
                if (i > 0 && !TextUtils.isEmpty(displayName)) {
                    participantNames.append(", ");
                }
                participantNames.append(displayName);
            }

            // The subtitle is rendered from the conversation's last message with its sender and
            // the conversation owner. A null result becomes an empty string.
            Message lastMessage = mModel.getBbmds().getMessage(BbmdsModel.conversationUriToId(conversation.conversationUri), conversation.lastMessage);
            User sender = mModel.getBbmds().getUser(lastMessage.senderUri);
            User owner = mModel.getBbmds().getUser(conversation.ownerUri);
            Spanned subtitle = BbmdsUtil.getMessageFromType(this, mModel.getBbmds(), lastMessage, conversation, sender, owner, null);
            topItem = new SlideMenuItem(null, participantNames.toString(), subtitle != null ? subtitle.toString() : "", false);

            // Delete chat is added only for one-to-one chats, so a conference's rows start with
            // Clear history.
            if (!conversation.isConference) {
                items.add(new SlideMenuItem(R.drawable.considering_ic_menu_open_chat,
                                            getString(R.string.slide_context_chat_delete_chat),
                                            null,
                                            false));
            }
        } else {
            final GroupConversation groupChat = chatItem.getGroupConv();
            String grpName = null;

            // The header title stays null when the group URI is null or empty, or when the groups
            // model does not know the group.
            if (groupChat.groupUri != null && !groupChat.groupUri.isEmpty()) {
                Group grp = Alaska.getGroupsModel().getGroup(groupChat.groupUri);
                if (grp != null) {
                    grpName = grp.name;
                }
            }

            topItem = new SlideMenuItem(null, grpName, groupChat.latestMessage, false);
            items.add(new SlideMenuItem(R.drawable.ic_menu_groups, getString(R.string.slide_slide_menu_open_group),null,false));
            bottomItem = new SlideMenuItem(R.drawable.ic_menu_overflow, getString(R.string.slide_context_chat_view_group), null, false);
        }
        // Clear history is appended last for every kind of chat, so its position is 0 for a
        // conference and 1 otherwise.
        items.add(new SlideMenuItem(R.drawable.considering_ic_menu_delete, getString(R.string.slide_context_chat_clear_history), null, false));

        menu.setItems(items, topItem, bottomItem);
        menu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions depend on the kind of chat. A conference has only Clear history at
                // 0, which sends option 2. A one-to-one chat has Delete chat at 0 (option 3) and
                // Clear history at 1 (option 2). A group has Open group at 0 (option 1) and Clear
                // history at 1 (option 2).
                if((!chatItem.getIsGroup() && chatItem.getConv().isConference) && !chatItem.getIsGroup()) {
                    switch (position) {
                        case 0:
                            onSlidingContextItemSelected(0, 2);
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            if(!chatItem.getIsGroup()) {
                                onSlidingContextItemSelected(0, 3);
                            } else {
                                onSlidingContextItemSelected(0, 1);
                            }
                            break;
                        case 1:
                            onSlidingContextItemSelected(0, 2);
                            break;
                    }
                }
                showContent();
            }
        });
        menu.setOnBottomItemClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The bottom row views the contact (option 0), or the group (option 1).
                onSlidingContextItemSelected(0, chatItem.getIsGroup() ? 1 : 0);
            }
        });
        menu.notifyDataSetChanged();
    }

    /**
     * Replaces the right menu's items and click handler with the actions for the section. Any
     * other id, such as -1 before the first selection, leaves the menu as it is.
     */
    protected void createSecondarySlideMenu(SlideMenuFragment menu, int sectionId) {

        switch (sectionId) {
            case 0:
                createChatsSlideMenu(menu);
                break;
            case 1:
                createContactsSlideMenu(menu);
                break;
            case 2:
                createGroupsSlideMenu(menu);
                break;
            case 3:
                createUpdatesSlideMenu(menu);
                break;
            case 4:
                createInvitesSlideMenu(menu);
                break;
        }
    }

    /**
     * Item ids are separate from list positions: Help has id 2 and Settings id 0. Each click
     * handler reads the id of the item at the clicked position and dispatches on it.
     */
    private void addCommonSlideMenuItems(List<SlideMenuItem> items) {
        items.add(new SlideMenuItem(2, R.drawable.ic_menu_help, getString(R.string.option_menu_title_help), null, false));
        items.add(new SlideMenuItem(0, R.drawable.ic_menu_settings, getString(R.string.option_menu_title_settings), null, false));
    }

    /**
     * Returns true when the id is known. For unknown ids it returns false and does nothing. Every
     * handled id closes the menus first, either directly or through onStartChatClicked for id 6.
     * Id 4 opens the contact picker without the single-contact limit, and its result comes back
     * with request code 0.
     */
    private boolean handleCommonSlideMenuItemClick(int identifier) {
        switch (identifier) {
            case 0:
                Ln.gesture("Settings handleCommonSlideMenuItemClick", MainActivity.class);
                showContent();
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case 2:
                Ln.gesture("Help handleCommonSlideMenuItemClick", MainActivity.class);
                showContent();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.help_url))));
                return true;
            case 3:
                Ln.gesture("Invite handleCommonSlideMenuItemClick", MainActivity.class);
                showContent();
                displayInviteMenu();
                return true;
            case 4:
                Ln.gesture("MultiChat handleCommonSlideMenuItemClick", MainActivity.class);
                showContent();
                startActivityForResult(new Intent(MainActivity.this,
                                                  SelectContactActivity.class),
                                       0);
                return true;
            case 5:
                Ln.gesture("Broadcast handleCommonSlideMenuItemClick", MainActivity.class);
                showContent();
                Intent i = new Intent(MainActivity.this, BroadcastActivity.class);
                startActivity(i);
                return true;
            case 6:
                Ln.gesture("Chat handleCommonSlideMenuItemClick", MainActivity.class);
                onStartChatClicked(false);
                return true;
        }
        return false;
    }

    /**
     * Invite, id 3, opens the invite method dialog.
     */
    private SlideMenuItem makeInviteSlideMenuItem() {
        return new SlideMenuItem(3, R.drawable.ic_menu_invite, getString(R.string.option_menu_title_invite), null, false);
    }

    /**
     * Multi-chat, id 4, opens the contact picker with request code 0.
     */
    private SlideMenuItem makeMultichatSlideMenuItem() {
        return new SlideMenuItem(4, R.drawable.ic_menu_multichat, getString(R.string.slide_slide_menu_create_multi_chat), null, false);
    }

    /**
     * Broadcast, id 5.
     */
    private SlideMenuItem makeBroadcastSlideMenuItem() {
        return new SlideMenuItem(5, R.drawable.ic_menu_broadcast, getString(R.string.ic_menu_broadcast), null, false);
    }

    /**
     * Start chat, id 6, opens the single-contact picker.
     */
    private SlideMenuItem makeOpenChatSlideMenuItem() {
        return new SlideMenuItem(6, R.drawable.ic_menu_create_chat, getString(R.string.contacts_tab_start_chat), null, false);
    }

    /**
     * The Chats actions, in this order: Help, Settings, Invite, Multi-chat, Broadcast, Start chat.
     * For example, a click at position 5 reads id 6 and opens the single-contact picker.
     */
    private void createChatsSlideMenu(SlideMenuFragment menu) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        addCommonSlideMenuItems(items);
        items.add(makeInviteSlideMenuItem());
        items.add(makeMultichatSlideMenuItem());
        items.add(makeBroadcastSlideMenuItem());
        items.add(makeOpenChatSlideMenuItem());

        menu.setItems(items);
        menu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The lambda reads from the same list passed to setItems, so the position and the
                // id always refer to the same row.
                int identifier = items.get(position).getId();
                handleCommonSlideMenuItemClick(identifier);
            }
        });
        menu.notifyDataSetChanged();
    }

    /**
     * Holds the same items as the Chats menu with Start chat moved up. Position 3 reads id 6 here.
     */
    private void createContactsSlideMenu(SlideMenuFragment menu) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        addCommonSlideMenuItems(items);
        items.add(makeInviteSlideMenuItem());
        items.add(makeOpenChatSlideMenuItem());
        items.add(makeMultichatSlideMenuItem());
        items.add(makeBroadcastSlideMenuItem());

        menu.setItems(items);
        menu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int identifier = items.get(position).getId();
                handleCommonSlideMenuItemClick(identifier);
            }
        });
        menu.notifyDataSetChanged();
    }

    /**
     * Adds New group (30) and Join group (31), which are handled locally. Any other id goes to the
     * shared handler.
     */
    private void createGroupsSlideMenu(SlideMenuFragment menu) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        addCommonSlideMenuItems(items);
        items.add(makeInviteSlideMenuItem());
        items.add(new SlideMenuItem(30,
                                    R.drawable.ic_menu_group_add,
                                    getString(R.string.option_menu_title_new_Group),
                                    null,
                                    false));
        items.add(new SlideMenuItem(31,
                                    R.drawable.ic_menu_qr_code_scan,
                                    getString(R.string.option_menu_title_join_group),
                                    null,
                                    false));

        menu.setItems(items);
        menu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int identifier = items.get(position).getId();

                switch(identifier) {
                    case 30:
                        showContent();
                        startActivity(new Intent(MainActivity.this, NewGroupActivity.class));
                        break;
                    case 31:
                        showContent();
                        joinGroup();
                        break;
                    default:
                        handleCommonSlideMenuItemClick(identifier);
                        break;
                }
            }
        });

        menu.notifyDataSetChanged();
    }

    /**
     * The scan result returns through onActivityResult with request code 3.
     */
    private void joinGroup() {
        InviteUtil.startGroupScanJoin(this, 3);
    }

    /**
     * Invites and Updates, below, have only the shared items and Invite.
     */
    private void createInvitesSlideMenu(SlideMenuFragment menu) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        addCommonSlideMenuItems(items);
        items.add(makeInviteSlideMenuItem());

        menu.setItems(items);
        menu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int identifier = items.get(position).getId();
                handleCommonSlideMenuItemClick(identifier);
            }
        });
        menu.notifyDataSetChanged();
    }

    private void createUpdatesSlideMenu(SlideMenuFragment menu) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        addCommonSlideMenuItems(items);
        items.add(makeInviteSlideMenuItem());

        menu.setItems(items);
        menu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int identifier = items.get(position).getId();
                handleCommonSlideMenuItemClick(identifier);
            }
        });
        menu.notifyDataSetChanged();
    }

    /**
     * Reads only the first record of the first NDEF message. A missing extra or an empty message
     * is ignored. The raw payload is Base64-encoded with NO_WRAP, so it is sent as one line. The
     * "add_contact_on_tap" preference defaults to true.
     */
    private void handleNFCInvite(Intent intent) {
        Ln.d("NFC: handling an nfc invite");

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null && rawMsgs.length > 0) {
            NdefMessage msg = (NdefMessage)rawMsgs[0];
            if (msg.getRecords().length > 0) {
                NdefRecord rec = msg.getRecords()[0];

                String payload = new String(Base64.encode(rec.getPayload(), Base64.NO_WRAP));
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                mModel.getBbmds().send(
                        BbmdsModel.Msg.nfcInviteReceived(sharedPrefs.getBoolean("add_contact_on_tap", true),
                                                         payload));
            }
        }
    }

    /**
     * Before the dialog is shown, the preference is set to false with apply, which writes it in
     * the background. The dialog has a single OK button.
     */
    private void handleShowOngoingNotificationExplanation() {
        if (Alaska.getSettings().showOngoingNotificationExplanation()) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Editor editor = sp.edit();
            editor.putBoolean("show_ongoing_notification_explanation", false);
            editor.apply();

            BBInfoDialog dlg = new BBInfoDialog(this);
            dlg.setTitle(R.string.ongoing_notification_explanation_title);
            dlg.setFirstLineText(R.string.ongoing_notification_explanation_text);
            dlg.setLeftButtonText(R.string.ongoing_notification_explanation_ok);
            dlg.setRightButtonVisible(false);
            dlg.show();
        }
    }

    /**
     * Closes the menus and opens the contact picker. The result comes back to onActivityResult
     * with request code 1.
     */
    private void onStartChatClicked(boolean quickChat) {
        showContent();
        Intent selectContact = new Intent(this, SelectContactActivity.class);
        // "com.torrotia.onlyone" limits the picker to one contact. The result returns with request
        // code 1.
        selectContact.putExtra("com.torrotia.onlyone", true);
        startActivityForResult(selectContact, 1);
    }

    /**
     * Each check needs its fragment in the container, a non-null touch handler and action mode
     * turned on, before selection mode is ended.
     */
    private void clearItemTouchHandlerIfOn() {
        Optional<ContactsFragment> contactsFragment = getContactsFragment();
        Optional<ChatsFragment> chatsFragment = getChatsFragment();

        if(contactsFragment.isPresent()
            && contactsFragment.get().getItemTouchHandler() != null
            && contactsFragment.get().getItemTouchHandler().getInActionMode()) {
            contactsFragment.get().getItemTouchHandler().exitSelectionMode();
        }

        if(chatsFragment.isPresent()
            && chatsFragment.get().getItemTouchHandler() != null
            && chatsFragment.get().getItemTouchHandler().getInActionMode()) {
            chatsFragment.get().getItemTouchHandler().exitSelectionMode();
        }
    }

    /**
     * Same as the full overload with no picture and no shared text.
     */
    public static void startChatWith(Context context, String userURI) {
        startChatWith(context, userURI, null);
    }

    public static void startChatWith(Context context, String userURI, Uri picturePath) {
        startChatWith(context, userURI, picturePath, null);
    }

    /**
     * Asks the model to start a chat and opens the conversation once the future gives its URI. A
     * picture URI is turned into a local file path and passed along with any shared text. An
     * exception from the future or from the launch is logged, and no screen opens.
     */
    public static void startChatWith(final Context context, final String userURI, final Uri picturePath, final String sharedText ) {
        Ln.i("Requesting chat with %s", userURI);
        final ListenableFuture<String> convUri = Alaska.getBbmdsModel().startChat(userURI);
        // directExecutor runs the listener on the thread that completes the future, or right
        // away on the calling thread if the future is already done.
        convUri.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    String uri = convUri.get();
                    Ln.i("Starting chat with %s -> %s", userURI, uri);
                    Intent intent = new Intent(context, ConversationActivity.class);
                    intent.putExtra("conversation_uri", uri);
                    if (picturePath != null) {
                        intent.putExtra("picturePath", ImageUtil.mediaImageUriToLocalFilePath(context, picturePath));
                    }
                    if (sharedText != null) {
                        intent.putExtra("sharedText", sharedText);
                    }
                    context.startActivity(intent);
                    Ln.pm("open", "Conversation");
                } catch (Exception e) {
                    Ln.e(e);
                }
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    protected void slidingMenuClosed() {
        createSecondarySlideMenu(getSecondarySlideMenuFragment(),
                                 mActiveSection.get());
    }

    @Override
    protected void slidingMenuClose() {
        if (mLeftSideMenuOpen) {
            toggleScreenOverlay();
        }
    }

    /**
     * Looks only at the container. isInstance is false for null, so the result is absent when the
     * container is empty or holds another fragment type.
     */
    private <T> Optional<T> getFragment(Class<T> fragmentType) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.framelayout_fragment);
        return fragmentType.isInstance(fragment) ? Optional.of(fragmentType.cast(fragment)) : Optional.<T> absent();
    }

    public Optional<ContactsFragment> getContactsFragment() {
    	return getFragment(ContactsFragment.class);
    }

    public Optional<ChatsFragment> getChatsFragment() {
		return getFragment(ChatsFragment.class);
    }

    /**
     * Holds the five left-menu items and updates their selection, subtitles and marks in place.
     * run recomputes everything each time it is called, and then redraws the left menu.
     */
    private class SplatAndTotalsMonitor extends ObservableMonitor {

        private final SlideMenuItem mChatsItem;
        private final SlideMenuItem mContactsItem;
        private final SlideMenuItem mInvitesItem;
        private final SlideMenuItem mUpdatesItem;
        private final SlideMenuItem mGroupsItem;

        public SplatAndTotalsMonitor(
                SlideMenuItem chatsItem,
                SlideMenuItem contactsItem,
                SlideMenuItem groupsItem,
                SlideMenuItem invitesItem,
                SlideMenuItem updatesItem)     {
            mChatsItem = chatsItem;
            mContactsItem = contactsItem;
            mInvitesItem = invitesItem;
            mUpdatesItem = updatesItem;
            mGroupsItem = groupsItem;
        }

        /**
         * Clears all five selections and then marks one. An unknown id leaves none selected. The
         * left menu is redrawn only if its fragment exists.
         */
        void setSelectedTab(int tab) {
            mChatsItem.setSelected(false);
            mContactsItem.setSelected(false);
            mInvitesItem.setSelected(false);
            mUpdatesItem.setSelected(false);
            mGroupsItem.setSelected(false);

            switch (tab) {
                case 0:
                    mChatsItem.setSelected(true);
                    break;
                case 1:
                    mContactsItem.setSelected(true);
                    break;
                case 2:
                    mGroupsItem.setSelected(true);
                    break;
                case 3:
                    mUpdatesItem.setSelected(true);
                    break;
                case 4:
                    mInvitesItem.setSelected(true);
                    break;
            }

            if (getSlideMenuFragment() != null) {
                getSlideMenuFragment().notifyDataSetChanged();
            }
        }

        @Override
        protected void run() {
            // Each global flag is read with a default of false, so a missing value counts as
            // nothing new.
            boolean hasNewInvite = mModel.getBbmds().getGlobal("hasNewInvite").getData().optBoolean("value", false);
            boolean hasNewMessage = mModel.getBbmds().getGlobal("hasNewMessage").getData().optBoolean("value", false);
            boolean hasNewUpdate = mModel.getBbmds().getGlobal("hasNewUpdate").getData().optBoolean("value", false);

            boolean hasNewGroupInvites = mModel.getGroups().getGlobal("unseenUpdates").getValueObject().optBoolean("invites", false);
            boolean hasNewGroupChats = mModel.getGroups().getGlobal("unseenUpdates").getValueObject().optBoolean("chats", false);
            boolean hasNewGroupEvents = mModel.getGroups().getGlobal("unseenUpdates").getValueObject().optBoolean("events", false);
            boolean hasNewGroupLists = mModel.getGroups().getGlobal("unseenUpdates").getValueObject().optBoolean("lists", false);
            boolean hasNewGroupPictures = mModel.getGroups().getGlobal("unseenUpdates").getValueObject().optBoolean("pictures", false);
            boolean hasNewGroupMembers = mModel.getGroups().getGlobal("unseenUpdates").getValueObject().optBoolean("members", false);

            // New Chat/Messages
            hasNewMessage = hasNewMessage || hasNewGroupChats;
            // While Chats is the active section, new-message flags are cleared in both models
            // instead of being shown. In any other section the mark and tab badge 0 follow the
            // combined flag.
            if (hasNewMessage && mActiveSection.get() == 0) {
                mModel.getBbmds().setGlobal("hasNewMessage", false);
                mModel.getGroups().send(GroupsModel.Msg.groupClearSplat().chats(true));
            } else {
                mChatsItem.setShowSplat(hasNewMessage);
                mMainTabBarView.setBadgeEnabled(0, hasNewMessage);
            }

            // Only group chats with a positive latest timestamp are counted. For example, 3
            // visible conversations plus two timestamped group chats and one with a timestamp of 0
            // give "5 chats".
            FilteredList<GroupConversation> filteredGroupsChats = new FilteredList<GroupConversation>(mModel.getGroups().getGroupConversationList()) {
                @Override protected boolean matches(GroupConversation item) {
                    return item.latestTimestamp > 0;
                };
            };
            int numChats = mModel.getBbmds().getVisibleConversationList().get().size() + filteredGroupsChats.get().size();
            mChatsItem.setSubTitle(getResources().getQuantityString(R.plurals.chats_total, numChats, numChats));

            // Contacts
            int numContacts = mModel.getBbmds().getContactList().get().size();
            mContactsItem.setSubTitle(getResources().getQuantityString(R.plurals.contacts_total, numContacts, numContacts));

            // Groups
            int numGroups = mModel.getGroups().getGroupList().get().size();
            mGroupsItem.setSubTitle(getResources().getQuantityString(R.plurals.groups_total, numGroups, numGroups));


            // Updates
            hasNewUpdate = hasNewUpdate || hasNewGroupEvents || hasNewGroupLists || hasNewGroupPictures || hasNewGroupMembers;
            // While Updates is active, the update flag and the group event, list, member and
            // picture marks are cleared. Otherwise the Updates mark follows the combined flag.
            if (hasNewUpdate && mActiveSection.get() == 3) {
                mModel.getBbmds().setGlobal("hasNewUpdate", false);
                mModel.getGroups().send(GroupsModel.Msg.groupClearSplat()
                    .events(true)
                    .lists(true)
                    .members(true)
                    .pictures(true));
                mModel.getGroups().send(GroupsModel.Msg.groupClearSplatUpdate());

            } else {
                mUpdatesItem.setShowSplat(hasNewUpdate);
            }

            ObservableList<RecentUpdate> recentUpdates = new FilteredList<RecentUpdate>(
                mModel.getBbmds().getRecentUpdateList()) {
            @Override
            protected boolean matches(RecentUpdate item) {
                // Counts recent updates that are not the user's own and not read. A
                // personal-message update counts only when its new text is not empty.
                return !mModel.getBbmds().getMyUri().equals(item.userUri)
                        && !item.read
                        && (!item.type.equalsIgnoreCase("PersonalMessage") || !TextUtils.isEmpty(item.newData));
            };
            };
            int groupUpdates = mModel.getGroups().getGlobal("unseenUpdates").getValueObject().optInt("updates", 0);

            int numUpdates = recentUpdates.get().size() + groupUpdates;
            // A total of zero forces the mark off and the flag to false, so the badge logic below
            // does not see a new update.
            if (numUpdates <= 0) {
                mUpdatesItem.setShowSplat(false);
                hasNewUpdate = false;
            }
            mUpdatesItem.setSubTitle(getResources().getQuantityString(R.plurals.updates_total, numUpdates, numUpdates));

            // Invites
            hasNewInvite = hasNewInvite || hasNewGroupInvites;
            // While Invites is active, only the contact invite flag is cleared here. Otherwise the
            // Invites mark follows the combined flag.
            if (hasNewInvite && mActiveSection.get() == 4) {
                mModel.getBbmds().setGlobal("hasNewInvite", false);
            } else {
                mInvitesItem.setShowSplat(hasNewInvite);
            }

            ObservableList<PendingContact> pendingContacts = new FilteredList<PendingContact>(
                mModel.getBbmds().getUnreadInvitesList()) {
            @Override
            protected boolean matches(PendingContact item) {
                return !"Accepted".equalsIgnoreCase(item.status);
            };
            };
            int newGroupInviteCount = mModel.getGroups().getGlobal("unseenUpdates").getValueObject().optInt("inviteCount", 0);
            // Invites not yet accepted (compared ignoring case) plus the group invite count. For
            // example, 2 pending contacts and 1 group invite give "3 invites".
            int numInvites = pendingContacts.get().size() + newGroupInviteCount;
            mInvitesItem.setSubTitle(getResources().getQuantityString(R.plurals.invites_total, numInvites, numInvites));

            // Badges
            if (hasNewInvite || hasNewUpdate) {
                // Badge 5 is lit only when something is flagged new and a total grew since the
                // last run. For example, invites going from 2 to 3 with a new-invite flag light
                // it. If the totals do not grow, the badge keeps its state. With nothing flagged
                // it is turned off.
                if (numInvites > previousNumInvites || numUpdates > previousNumUpdates) {
                    mMainTabBarView.setBadgeEnabled(5, true);
                }
            } else {
                mMainTabBarView.setBadgeEnabled(5, false);
            }

            // The totals are stored on every run, so the next run compares against the latest
            // values.
            previousNumInvites = numInvites;
            previousNumUpdates = numUpdates;

            getSlideMenuFragment().notifyDataSetChanged();
        }
    }

    /**
     * Fills the action-bar header with the user's avatar, name, busy icon and status, and reports
     * the user's PIN. When the user's own URI is empty, the header is left as it is.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            Alaska app = Alaska.getInstance();
            // The PIN is set as the wrapper's user name only when the app asks for it.
            if (app.wantCrittercism()) {
                CrittercismWrapper.getInstance().setUsername(mModel.getBbmds().getMyPin());
            }
            app.getEventTracker().identifyUser(mModel.getBbmds().getMyPin());
            String userUri = mModel.getBbmds().getMyUri();

            if (!userUri.equals("")) {
                User user = mModel.getBbmds().getUser(userUri);
                mAvatarView.setObservableImage(mModel.getBbmds().getAvatar(user));
                mBusyIcon.setVisibility(user.showBusy ? View.VISIBLE : View.GONE);
                mName.setText(BbmdsUtil.getUserName(user));
                ((RelativeLayout.LayoutParams)mName.getLayoutParams()).leftMargin =
                                user.showBusy ? getResources().getDimensionPixelSize(R.dimen.ab_name_leftmargin)
                                              : getResources().getDimensionPixelSize(R.dimen.ab_nobusy_name_leftmargin);
                mStatusMessage.setText(BbmdsUtil.getOwnDisplayStatus(MainActivity.this, mModel));
                // Quick chat is enabled only when there is at least one contact.
                mQuickChatButton.setEnabled(mModel.getBbmds().getContactList().size() > 0);
            }
        }
    };
}
