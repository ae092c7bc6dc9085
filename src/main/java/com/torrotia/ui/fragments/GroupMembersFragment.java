/*
 * Shows the members of one group as a list sorted by display name, with admin, offline, pending
 * and invite markers on each row, and turns a tap or long press on a row into a screen launch or a
 * side menu. onCreateView reads the group uri and wraps MemberListAdapter in an
 * IncrementalListAdapter, which onResume starts and onPause stops. The click listeners store the
 * row position and a long-click flag in fields, then activate mClickMembersMonitor. The monitor
 * reads those fields and returns false while any fact it needs is still MAYBE. Once it has acted,
 * or there is nothing left to do, it returns true.
 */
package com.torrotia.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.GroupMemberToBBMCoreAvatarLookup;
import com.torrotia.bbmds.Image;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.PinToUser;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupMember;
import com.torrotia.groups.GroupsModel;
import com.torrotia.invite.InviteUtil;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.IncrementalListAdapter;
import com.torrotia.ui.ListHeaderView;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.activities.ChildActivity;
import com.torrotia.ui.activities.ConversationActivity;
import com.torrotia.ui.activities.OwnProfileActivity;
import com.torrotia.ui.activities.SentPendingInviteActivity;
import com.torrotia.ui.fragments.SlideMenuFragment.SlideMenuItem;
import com.torrotia.util.Existence;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMembersFragment extends Fragment {

    /**
     * Taken from the global model when the fragment is constructed; every group, contact and pin
     * lookup below goes through it.
     */
    protected final AppModel mModel = Alaska.getModel();

    /**
     * Set in onCreateView and read by the member list, the monitor, the slide menu and the
     * member-removal message.
     */
    protected String mGroupUri;
    private ListHeaderView mMembersListHeader;
    /**
     * Written by both click listeners and read later by the monitor, so a second click before the
     * monitor finishes replaces the first target.
     */
    private int mPositionClicked;
    private IncrementalListAdapter mMemberListAdapter;
    private boolean mLongClick = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_group_members, container, false);
        Ln.lc("onCreateView", GroupMembersFragment.class);

        // Missing arguments become an empty string, and both that and a null "groupUri" value make
        // the next line throw, so the fragment cannot be shown without a group.
        mGroupUri = getArguments()!= null ? getArguments().getString("groupUri"): "";
        if (mGroupUri == null || mGroupUri.isEmpty()) throw new IllegalStateException("GroupMembersFragment invoked without group uri");

        mMembersListHeader = (ListHeaderView) v.findViewById(R.id.group_members_header);

        ListView membersList = (ListView) v.findViewById(R.id.list);

        // Rows come from MemberListAdapter, but the wrapper is not started until onResume.
        mMemberListAdapter = new IncrementalListAdapter(getActivity(), new MemberListAdapter());
        membersList.setAdapter(mMemberListAdapter);

        membersList.setOnItemClickListener(mOnItemClickListener);

        membersList.setOnItemLongClickListener(mOnItemLongClickListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupMembersFragment.class);
        mMemberListAdapter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        Ln.lc("onPause", GroupMembersFragment.class);

        // Disposing the monitor here stops a click that is still waiting on model data from
        // launching anything after the fragment leaves the foreground.
        mClickMembersMonitor.dispose();
        mMemberListAdapter.stop();
    }

    /**
     * Binds each GroupMember from getMemberList to a row. It looks up contact, pin and
     * pending-invite state on every bind to decide which markers to show.
     */
    private class MemberListAdapter extends ObservableListAdapter<GroupMember> {

        /**
         * Starts at -1, which no real count can equal, so the first bound row always pushes the
         * count to the header.
         */
        private int mCount = -1;

        /**
         * Fetched once, when the adapter is built, and reused on every bind.
         */
        StateAwareList<PendingContact> mPendingContacts = mModel.getBbmds().getPendingContactList();

        public MemberListAdapter() {
            super(getMemberList());
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            return convertView == null ? LayoutInflater.from(getActivity()).inflate(R.layout.list_group_contact, parent, false) : convertView;
        }

        @Override
        protected void updateView(final int position, final View convertView, GroupMember groupMember) {
            // The header count is refreshed only from here, so it changes only when a row is
            // bound.
            if (mCount != getCount()) {
                mCount = getCount();
                mMembersListHeader.setCount(mCount); }
            // The list only holds members once no group contact is MAYBE, so a contact is expected
            // to be available here.
            GroupContact groupContact = mModel.getGroups().getGroupContact(groupMember.uri);

            ObservingImageView memberPhoto = (ObservingImageView) convertView.findViewById(R.id.contact_photo);
            // Members with no avatar fall back to the default contact drawable. That drawable must
            // be set explicitly because recycled rows may still show another member's photo.
            Optional<ObservableValue<Image>> image = GroupMemberToBBMCoreAvatarLookup.groupMemberToBBMCoreAvatarLookup(groupMember);
            if(image.isPresent()) {
                memberPhoto.setObservableImage(image.get());
            } else {
                memberPhoto.setImageResource(R.drawable.ic_avatar_default_contact);
            }
            convertView.findViewById(R.id.group_mngr_icon).setVisibility(groupMember.isAdmin ? View.VISIBLE : View.GONE);
            ((TextView) convertView.findViewById(R.id.contact_name)).setText(groupContact.displayName);
            convertView.findViewById(R.id.offline_btn).setVisibility(groupContact.outOfCoverage ? View.VISIBLE : View.GONE);
            // Both markers start hidden, and both facts start as MAYBE, so any fact still unknown
            // keeps both markers off.
            boolean showPending = false;
            boolean showInvite = false;
            Existence isPendingContact = Existence.MAYBE;
            Existence isContact = Existence.MAYBE;

            // An empty pin leaves both facts MAYBE, so neither marker appears.
            if (!groupContact.pin.isEmpty()) {
                Existence isPinToUser = mModel.getBbmds().hasPinToUser(groupContact.pin);
                // A pin with no user mapping counts as a non-contact, which later shows the invite
                // marker.
                if (isPinToUser == Existence.NO) {
                    isPendingContact = Existence.NO;
                    isContact = Existence.NO;
                } else if (isPinToUser == Existence.YES) {
                    PinToUser mPinToUser = mModel.getBbmds().getPinToUser(groupContact.pin);

                    String myBbmUri = mModel.getBbmds().getMyUri();

                    // Both uris must be known. Otherwise both facts stay MAYBE and the row shows
                    // no marker.
                    if (!mPinToUser.userUri.isEmpty() && !myBbmUri.isEmpty()) {
                        // The local user's own row counts as a contact, so it never gets an invite
                        // marker.
                        if (myBbmUri.equals(mPinToUser.userUri)) {
                            isPendingContact = Existence.NO;
                            isContact = Existence.YES;
                        } else {
                            // While the pending-contact list is still loading, the pending fact
                            // stays MAYBE, but the contact lookup below still runs.
                            if (!mPendingContacts.isPending()) {
                                isPendingContact = Existence.NO;
                                for (int posPendingContact = 0; posPendingContact < mPendingContacts.size(); posPendingContact++) {
                                    PendingContact pContact = mPendingContacts.get(posPendingContact);
                                    if (pContact.userUri.equals(mPinToUser.userUri)) {
                                        isPendingContact = Existence.YES;
                                        break;
                                    }
                                }
                            }
                            isContact = mModel.getBbmds().hasContact(mPinToUser.userUri);
                        }

                    }
                }
            }
            // Pending YES shows the pending marker, and only a definite NO on both facts shows
            // invite. For example, a pin mapped to another user who is neither pending nor a
            // contact gets the invite marker; a MAYBE anywhere hides both.
            if (isPendingContact == Existence.YES) {
                showPending = true;
            } else if (isContact == Existence.NO && isPendingContact == Existence.NO) {
                showInvite = true;
            }

            convertView.findViewById(R.id.pending_btn).setVisibility(showPending ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.invite_btn).setVisibility(showInvite ?  View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds a ComputedList whose compute() reads the group's members from the groups model each
     * time it runs.
     */
    private ObservableList<GroupMember> getMemberList() {
        ObservableList<GroupMember> contacts = new ComputedList<GroupMember>() {
            @Override
            protected List<GroupMember> compute() {

/*
Returns an empty list while the group contact of any member is still MAYBE,
otherwise the members sorted by GroupContact displayName.
*/
                ObservableList<GroupMember> listGroupMembers = mModel.getGroups().getGroupMemberList(mGroupUri);
                boolean membersMissing = false;
                int i = 0;

                // Every member is checked, without stopping early, and a single MAYBE is enough to
                // hold back the whole list.
                while (i < listGroupMembers.size()) {
                    if (mModel.getGroups().hasGroupContact(listGroupMembers.get(i).uri) == Existence.MAYBE) membersMissing = true;
                    i++;
                }

                List<GroupMember> groupMembers = null;

                if (!membersMissing) {
                    // Sorting is done on the contacts because the display name lives on
                    // GroupContact. Each contact is then mapped back to its GroupMember through
                    // the contact uri and the group uri.
                    ArrayList<GroupContact> listGroupContact = new ArrayList<>(listGroupMembers.size());

                    i = 0;
                    while (i < listGroupMembers.size()) {
                        listGroupContact.add(mModel.getGroups().getGroupContact(listGroupMembers.get(i).uri));
                        i++;
                    }
                    Collections.sort(listGroupContact, new Comparator<GroupContact>() {
                        @Override
                        public int compare(GroupContact lhs, GroupContact rhs) {
                            // Case is ignored. For example, "bob", "Alice", "carl" sort to Alice,
                            // bob, carl, and Collections.sort is stable, so equal names keep their
                            // member-list order.
                            return lhs.displayName.compareToIgnoreCase(rhs.displayName);
                        }});

                    groupMembers = new ArrayList<>(listGroupContact.size());
                    i = 0;
                    while (i < listGroupContact.size()) {
                        groupMembers.add(mModel.getGroups().getGroupMember(listGroupContact.get(i).uri, mGroupUri));
                        i++;
                    }
                } else {
                    // Until every contact is resolved the list is empty, so no rows are shown
                    // instead of a partial list.
                    groupMembers = new ArrayList<>() ;
                }

                return groupMembers;
            }
        };

        return contacts;
    }

    /**
     * Resolves the clicked row to a destination and acts on it. Returning false means a needed
     * fact is still MAYBE; returning true means it has acted or gave up.
     */
    private final SingleshotMonitor mClickMembersMonitor = new SingleshotMonitor() {

        @Override
        protected boolean runUntilTrue() {

            // If the list shrank after the click, the stored position no longer points to a row,
            // so the monitor finishes without acting.
            if (mPositionClicked >= mMemberListAdapter.getCount()) {
                return true;
            }
            final GroupContact groupContact =
                    mModel.getGroups().getGroupContact(
                            ((GroupMember) mMemberListAdapter.getItem(mPositionClicked)).uri);
            boolean hasRun = false;

            // Each fact starts as MAYBE and must become YES or NO before any action is taken.
            Existence hasSentInvite = Existence.MAYBE;
            Existence isContact = Existence.MAYBE;
            Existence isMyPin = Existence.MAYBE;

            StateAwareList<PendingContact> mPendingContacts = mModel.getBbmds().getPendingContactList();

            /**
             *  Can open: Profile, SentPendingInviteActivity, ConversationActivity or InviteActivity
             */
            if (groupContact.exists == Existence.YES) {

                /**
                 *  Determine destination activity
                 */
                Existence hasPinToUser = mModel.getBbmds().hasPinToUser(groupContact.pin);
                // A pin with no user mapping counts as a non-contact, so a tap opens the invite
                // flow and a long press shows a type 3 menu.
                if (hasPinToUser == Existence.NO) {
                    hasSentInvite = Existence.NO;
                    isContact = Existence.NO;
                    isMyPin = Existence.NO;
                } else if (hasPinToUser == Existence.YES) {
                    PinToUser mPinToUser = mModel.getBbmds().getPinToUser(groupContact.pin);

                    String myBbmUri = mModel.getBbmds().getMyUri();

                    if (!mPinToUser.userUri.isEmpty() && !myBbmUri.isEmpty()) {

                        // The user's own row is marked so that a tap opens the own-profile screen.
                        if (myBbmUri.equals(mPinToUser.userUri)) {
                            isMyPin = Existence.YES;
                            hasSentInvite = Existence.NO;
                            isContact = Existence.NO;
                        } else if (!mPendingContacts.isPending()) {
                            // This branch runs only after the pending list has loaded, so NO here
                            // means no match was found.
                            isMyPin = Existence.NO;
                            /*
                            Is Pending?
                            */
                            hasSentInvite = Existence.NO;
                            for (int posPendingContact = 0; posPendingContact < mPendingContacts.size(); posPendingContact++) {
                                PendingContact pContact = mPendingContacts.get(posPendingContact);
                                if (pContact.userUri.equals(mPinToUser.userUri)) {
                                    hasSentInvite = Existence.YES;
                                    break;
                                }
                            }
                            /*
                            Is contact?
                            */
                            if (hasSentInvite != Existence.YES) {
                                // The contact check is skipped when a pending invite exists,
                                // because pending takes priority below.
                                isContact = mModel.getBbmds().hasContact(mPinToUser.userUri);
                                // Requests the contact list, discards the result, and returns
                                // false so the lookup can be retried later.
                                if (isContact == Existence.MAYBE) {
                                    mModel.getBbmds().getContactList();
                                    return false;
                                }
                            }
                        } else {
                            /**
                             * Still initializing, load again
                             */
                            return false;
                        }
                    } else {
                        // One of the uris is still empty, so the destination cannot be decided
                        // yet.
                        return false;
                    }
                } else {
                    // The pin mapping itself is still MAYBE.
                    return false;
                }

                // Priority order is own pin, then pending invite, then contact, then invite. A
                // long press on the user's own row does nothing but still ends the monitor.
                if (isMyPin == Existence.YES) {
                    /**
                     * launch Profile
                     */
                    if (!mLongClick) {
                        Intent intent = new Intent(getActivity(), OwnProfileActivity.class);
                        getActivity().startActivity(intent);
                    }
                    hasRun = true;
                } else if (hasSentInvite == Existence.YES) {
                    /**
                     * launch SentPendingInviteActivity
                     */
                    if (!mLongClick) {
                        launchSentPendingInviteActivity(groupContact);
                        hasRun = true;
                    } else {
                        // Menu types are 1 for contact, 2 for pending and 3 for non-contact. The
                        // menu call returns false while the group itself is still loading, which
                        // keeps the monitor running.
                        hasRun = createMemberContextSlideMenu(groupContact, 2);
                    }
                } else if (isContact == Existence.YES) {
                    /**
                     * launch ConversationActivity
                     */
                    if (!mLongClick) {
                        launchConversationActivity(groupContact);
                        hasRun = true;
                    } else {
                        hasRun = createMemberContextSlideMenu(groupContact, 1);
                    }
                } else {
                    if (!mLongClick) {
                        launchInviteActivity(groupContact);
                        hasRun = true;
                    } else {
                        hasRun = createMemberContextSlideMenu(groupContact, 3);
                    }
                }
            }

            // Stays false when the group contact does not exist as YES, so the monitor has not
            // finished.
            return hasRun;
        }

    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Ln.gesture("mOnItemClickListener onItemClick", GroupMembersFragment.class);

            // Each tap overwrites the shared position and flag before the monitor is reactivated.
            mPositionClicked = position;
            mLongClick = false;
            mClickMembersMonitor.activate();
            return;
        }
    };

    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {


        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Ln.gesture("mOnItemLongClickListener onItemLongClick", GroupMembersFragment.class);
            mPositionClicked = position;
            mLongClick = true;
            mClickMembersMonitor.activate();
            // Returning true consumes the long press, so the regular item click does not also
            // fire.
            return true;
        }
    };

    /**
     * Builds and opens the secondary slide menu for one member. True means done, including every
     * case where it gives up; false means the group is still MAYBE and the caller should retry.
     */
    private boolean createMemberContextSlideMenu(final GroupContact groupContact, int position) {
        final int type = position;
        // Type 0 counts as already done and returns before any menu is built.
        boolean hasRun = type == 0;

        if (!isAdded() || hasRun) {
            return true;
        }

        if (mGroupUri == null || mGroupUri.isEmpty()) {
            return true;
        }

        Group groupModel = mModel.getGroups().getGroup(mGroupUri);
        // A group that does not exist ends the attempt, while a group that is still loading asks
        // for a retry.
        if (groupModel.exists == Existence.NO) {
            return true;
        } else if (groupModel.exists == Existence.MAYBE) {
            return false;
        }
        final Group group = groupModel;

        // The cast assumes the host is a ChildActivity. A null activity passes the cast and is
        // caught on the next line.
        ChildActivity activity = (ChildActivity)getActivity();
        if (activity == null) {
            return true;
        }
        final ChildActivity childActivity = activity;

        SlideMenuFragment menu = childActivity.getSecondarySlideMenuFragment();
        if (menu == null) {
            return true;
        }
        final SlideMenuFragment menuFrag = menu;

        SlideMenuItem mainItem = new SlideMenuItem(
                null/*iconResId*/,
                groupContact.displayName,
                null,
                false);

        // The member-removal entry is offered only to group admins.
        SlideMenuItem bottomItem = null;

        if (group.isAdmin) {
            bottomItem = new SlideMenuItem(
                    R.drawable.ic_dialog_remove_member,
                    getString(R.string.edit_members_title),
                    null,
                    false);
        }

        // A type other than 1, 2 or 3 leaves the item list null when it is passed to setItems.
        List<SlideMenuItem> menuItems = null;
        switch (type) {
            case 1: // Contact
                menuItems = new ArrayList<SlideMenuItem>();
                menuItems.add(new SlideMenuItem(
                        1, R.drawable.ic_overflow_bbm,
                        getString(R.string.user_bbm_chat),
                        null,
                        false));
                break;
            case 2: // Pending Contact
                menuItems = new ArrayList<SlideMenuItem>();
                menuItems.add(new SlideMenuItem(
                        2, R.drawable.ic_overflow_invite,
                        getString(R.string.pending_invite),
                        null,
                        false));
                break;
            case 3: // Non-contact
                menuItems = new ArrayList<SlideMenuItem>();
                menuItems.add(new SlideMenuItem(
                        3,
                        R.drawable.ic_overflow_invite,
                        getString(R.string.invite),
                        null,
                        false));
                break;
        }

        menuFrag.setItems(menuItems, mainItem, bottomItem);

        if (group.isAdmin) {
                // Closes the menu first, if the activity is still alive, and then sends the
                // removal message.
                menuFrag.setOnBottomItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Ln.gesture("menu onClick", GroupMembersFragment.class);

                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            if (activity instanceof ChildActivity) {
                                ChildActivity childActivity = (ChildActivity)activity;
                                childActivity.showContent();
                            }
                        }

                        /**
                         * Hide slide menu before removing member from group
                         */
                        Handler handler = new Handler();
                        // The Handler is bound to the looper of the thread running onClick. The
                        // removal message is sent there 300 ms later.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mModel.getGroups().send(GroupsModel.Msg.groupMemberRemove(groupContact.uri, mGroupUri));
                            }

                        }, 300L);
                    }
                });
            }

        menuFrag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The action depends on the type captured when the menu was built, not on the
                // clicked position, since each menu holds one item.
                switch (type) {
                case 1: Ln.gesture("contact onItemClick", GroupMembersFragment.class);
                    launchConversationActivity(groupContact);
                    break;
                case 2: Ln.gesture("pending invite onItemClick", GroupMembersFragment.class);
                    launchSentPendingInviteActivity(groupContact);
                    break;
                case 3: Ln.gesture("non-contact onItemClick", GroupMembersFragment.class);
                    launchInviteActivity(groupContact);
                    break;
                }
                // The menu is closed after every item click, including the launch paths.
                childActivity.showContent();
            }
        });
        // The adapter is refreshed so the new items are drawn before the menu slides in.
        menuFrag.notifyDataSetChanged();
        childActivity.showSecondaryMenu();

        hasRun = true;

        return hasRun;
    }


    private void launchInviteActivity(GroupContact groupContact) {
        // The invite goes through the member's pin, so it works even when the pin has no user
        // mapping.
        InviteUtil.startContactPinInvite(getActivity(), groupContact.pin);
    }

    private void launchConversationActivity(GroupContact groupContact) {
        // Assumes the pin already maps to a user, which the monitor checked before calling this.
        // startChat returns the conversation uri as a future.
        final ListenableFuture<String> convUri = mModel.getBbmds().startChat(mModel.getBbmds().getPinToUser(groupContact.pin).userUri);
        // The direct executor runs the listener on whichever thread completes the future. A failed
        // future is logged and no screen opens.
        convUri.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener runs only after the future completes, so get() returns at once
                    // or throws.
                    String conversationUri = convUri.get();
                    Intent conversationIntent = new Intent(getActivity(), ConversationActivity.class);
                    conversationIntent.putExtra("conversation_uri", conversationUri);
                    startActivity(conversationIntent);
                    Ln.pm("open", "Conversation");
                } catch (Exception e) {
                    Ln.e(e);
                }
            }
        }, MoreExecutors.directExecutor());
    }

    private void launchSentPendingInviteActivity(GroupContact groupContact) {
        PinToUser mPinToUser = mModel.getBbmds().getPinToUser(groupContact.pin);

        String pendingContactId = null;
        StateAwareList<PendingContact> mPendingContacts = mModel.getBbmds().getPendingContactList();
        // The scan does not stop at the first match, so the last pending contact with the same
        // user uri wins.
        for (int posPendingContact = 0; posPendingContact < mPendingContacts.size(); posPendingContact++) {
            PendingContact pContact = mPendingContacts.get(posPendingContact);
            if (pContact.userUri.equals(mPinToUser.userUri)) {
                pendingContactId = pContact.id;
            }
        }
        // If no pending contact matches, nothing opens.
        if (pendingContactId != null) {
            Intent sentPendingInviteIntent = new Intent(getActivity(), SentPendingInviteActivity.class);
            sentPendingInviteIntent.putExtra("pending_contact_id", pendingContactId);
            startActivity(sentPendingInviteIntent);
        }
    }


}
