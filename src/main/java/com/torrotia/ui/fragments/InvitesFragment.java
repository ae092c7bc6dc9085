/*
 * Shows the user's pending invitations in two switchable lists, one for invites received and one
 * for invites sent, each mixing contact invites with group invites. Two ComputedList fields build
 * these lists from the contact model and the groups model, and each list feeds its own
 * InvitesAdapter, which binds each row according to the invite's type and supplies section numbers
 * and headers. A segmented control picks which list is visible and which empty-state text appears.
 * A long press opens a context menu whose single action deletes the contact invite remembered in
 * inviteIdToCancel, so onCreateContextMenu must run before onContextItemSelected for the right id
 * to be sent.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.PinToUser;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupInvitation;
import com.torrotia.groups.GroupInvitationSent;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.GroupedObservableListAdapter;
import com.torrotia.ui.ListHeaderView;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.SegmentedControl;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.ReceivedPendingGroupInviteActivity;
import com.torrotia.ui.activities.ReceivedPendingInviteActivity;
import com.torrotia.ui.activities.SentPendingInviteActivity;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InvitesFragment extends Fragment {
    private InvitesAdapter mAdapterReceived;
    private InvitesAdapter mAdapterSent;
    private Context mContext;
    /**
     * Obtained once when the fragment is constructed; the adapters, the context menu and both
     * computed lists read contact and group data through it.
     */
    private final AppModel mModel = Alaska.getModel();
    private SegmentedControl mListSelector;
    private ListView mReceivedList;
    private ListView mSentList;
    /**
     * Id of the contact invite under the most recently opened context menu; null when that row was
     * not a contact invite.
     */
    private String inviteIdToCancel;
    /**
     * One empty view shared by both lists; updateListViewsVisibility attaches it to whichever list
     * is currently visible.
     */
    private View mNoInviteView;
    private TextView mNoInviteText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mContext = inflater.getContext();
        View v = inflater.inflate(R.layout.fragment_invites_main, container, false);
        Ln.lc("onCreateView", InvitesFragment.class);
        // The computed list fields are initialized with the fragment instance, so they already
        // exist when the adapters wrap them here.
        mAdapterReceived = new InvitesAdapter(mReceivedInvitesList);
        mAdapterSent = new InvitesAdapter(mSentInvitesList);
        mReceivedList = ((ListView) v.findViewById(R.id.invites_received_list));
        mSentList = ((ListView) v.findViewById(R.id.invites_sent_list));
        mNoInviteView = v.findViewById(R.id.invites_no_invites);
        mNoInviteText = ((TextView) v.findViewById(R.id.invites_no_invites_text));
        mListSelector = (SegmentedControl) v.findViewById(R.id.invites_list_selector);
        // Option 0 is the received list and option 1 the sent list; every selection re-applies
        // visibility after logging.
        mListSelector.setOnOptionSelectedListener(new SegmentedControl.OnSelectorListener() {
            @Override
            public void onSelectOption(int selectedOption) {
                switch (selectedOption) {
                    case 0:
                        Ln.gesture("Received Invites onSelectOption", InvitesFragment.class);
                        break;
                    case 1:
                        Ln.gesture("Sent Invites onSelectOption", InvitesFragment.class);
                        break;
                    default:
                        break;
                }
                updateListViewsVisibility();
            }
        });
        // Starts on the received list; row binding in updateView also re-applies visibility, so
        // the view state follows the selector either way.
        mListSelector.selectOption(0);

        mReceivedList.setAdapter(mAdapterReceived);
        // Registering both lists routes a long press on any row through onCreateContextMenu.
        registerForContextMenu(mReceivedList);

        mSentList.setAdapter(mAdapterSent);
        registerForContextMenu(mSentList);

        Button inviteButton = (Button) v.findViewById(R.id.sendNewInvite);
        // The click handler casts the host activity to MainActivity, so this fragment has to be
        // hosted by MainActivity for the invite menu to open.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ln.gesture("invite button onClick", InvitesFragment.class);
                ((MainActivity) getActivity()).displayInviteMenu();
            }
        });

        return v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Ln.gesture("onContextItemSelected", InvitesFragment.class);
        // Matches the title given to the single item added in onCreateContextMenu; the delete uses
        // the id captured when that menu was built.
        if (item.getTitle() == "Cancel Invite") {
            mModel.getBbmds().send(BbmdsModel.Msg.contactInvitationDelete(inviteIdToCancel, false, false));
            return true;
        }

        // Returning false leaves any other menu item to default handling.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The instanceof test keeps inviteIdToCancel null for any list item that is not an Invite,
        // and group invites also yield null because only the CONTACT branch reads an id.
        Object selected = ((ListView) v).getItemAtPosition(info.position);
        inviteIdToCancel = (selected instanceof Invite && ((Invite) selected).type == Invite.InviteType.CONTACT)
                ? ((PendingContact) ((Invite) selected).data).id : null;
        // The cancel item is added for every row, whatever its invite type.
        menu.add("Cancel Invite");
    }

    @Override
    public void onResume() {
        Ln.lc("onResume", InvitesFragment.class);
        // Clears the "hasNewInvite" global each time the fragment comes back to the foreground, so
        // opening this screen counts as seeing new invites.
        mModel.getBbmds().setGlobal("hasNewInvite", false);
        super.onResume();
    }

    /**
     * Shows exactly one list, hides the other with GONE and moves the shared empty view and its
     * text to the visible one; any option other than 0 or 1 leaves the views as they are.
     */
    private void updateListViewsVisibility() {
        switch (mListSelector.getSelectedOption()) {
            case 0: // received
                mReceivedList.setVisibility(View.VISIBLE);
                mReceivedList.setEmptyView(mNoInviteView);
                mSentList.setVisibility(View.GONE);
                mNoInviteText.setText(R.string.empty_list_no_received_invites);
                break;
            case 1: // sent
                mReceivedList.setVisibility(View.GONE);
                mSentList.setVisibility(View.VISIBLE);
                mSentList.setEmptyView(mNoInviteView);
                mNoInviteText.setText(R.string.empty_list_no_sent_invites);
                break;
            default:
                break;
        }
    }

    /**
     * Supplies the hooks GroupedObservableListAdapter needs: creating and binding rows, a section
     * number for each invite, and creating and labelling section headers.
     */
    private class InvitesAdapter extends GroupedObservableListAdapter<Invite> {
        public InvitesAdapter(ObservableList<Invite> list) {
            super(list);
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // Only a new row is inflated and given a ViewHolder; a recycled row already carries
            // its holder in its tag, which the updateViewImpl overloads read back.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.invite_summary, parent, false);

                ViewHolder vh = new ViewHolder();
                vh.userPhoto = (ObservingImageView) convertView.findViewById(R.id.invite_conversation_avatar);
                vh.userName = (TextView) convertView.findViewById(R.id.invite_summary_name);
                vh.date = (TextView) convertView.findViewById(R.id.invite_summary_date);
                vh.greeting = (TextView) convertView.findViewById(R.id.invite_summary_greeting);
                convertView.setTag(vh);
            }

            return convertView;
        }

        @Override
        protected void updateView(int position, View convertView, Invite model) {
            // Binding uses getString, getResources and getActivity, which need an attached
            // fragment, so binding stops while the fragment is detached, not added or hidden.
            if (!isAdded() || isHidden() || isDetached()) {
                return;
            }
            updateListViewsVisibility();

            // The cast in each branch matches the data class stored by the Invite constructor that
            // set this type.
            switch (model.type) {
            case CONTACT:
                updateViewImpl(position, convertView, (PendingContact) model.data);
                break;
            case GROUP:
                updateViewImpl(position, convertView, (GroupInvitation) model.data);
                break;
            case GROUP_SENT:
                updateViewImpl(position, convertView, (GroupInvitationSent) model.data);
                break;
            default:
                assert (false);
                Ln.e("Unknown Object type");
                break;
            }
        }

        /**
         * Binds a contact invite: the user found by userUri supplies the avatar and name, unread
         * invites are shown in bold, and the greeting is replaced by a bad-password message when
         * the status says so.
         */
        protected void updateViewImpl(int position, View convertView, final PendingContact invite) {
            final ViewHolder vh = (ViewHolder) convertView.getTag();
            final User user = mModel.getBbmds().getUser(invite.userUri);

            vh.userPhoto.setObservableImage(mModel.getBbmds().getAvatar(user.uri, user.avatarHash));
            vh.userName.setText(BbmdsUtil.getUserName(user));

            if (invite.read) {
                vh.userName.setTypeface(null, Typeface.NORMAL);
                vh.greeting.setTypeface(null, Typeface.NORMAL);
            } else {
                vh.userName.setTypeface(null, Typeface.BOLD);
                vh.greeting.setTypeface(null, Typeface.BOLD);
            }

            vh.date.setText(DateUtil.observableShortTimestamp(mContext, invite.timestamp));
            // The status is compared ignoring case, so "badpassword" is also treated as a bad
            // password.
            if (invite.status.equalsIgnoreCase("BadPassword")) {
                vh.greeting.setText(getString(R.string.invite_summary_badPassword));
            } else {
                vh.greeting.setText(invite.greeting);
            }

            // Setup the onClick listener
            if (invite.incoming) {
                // The listener is set again on every bind because row views are recycled between
                // invites; for an incoming invite with a bad password, a click deletes the
                // invitation and shows a toast instead of opening its details.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (invite.status.equalsIgnoreCase("BadPassword")) {
                            mModel.getBbmds().send(BbmdsModel.Msg.contactInvitationDelete(invite.id, false, false));
                            Util.showDefaultToast(getActivity(), getString(R.string.invite_badPassword));
                        } else {
                            Intent intent = new Intent(getActivity(), ReceivedPendingInviteActivity.class);
                            // Both contact branches pass the invite only by its id, under the same
                            // "pending_contact_id" key.
                            intent.putExtra("pending_contact_id", invite.id);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_from_right_full, R.anim.fade_out);
                        }
                    }
                });
            } else {
                // Outgoing contact invites always open the sent-invite screen, whatever their
                // status.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Start the sent invite view
                        Intent intent = new Intent(getActivity(), SentPendingInviteActivity.class);
                        intent.putExtra("pending_contact_id", invite.id);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_from_right_full, R.anim.fade_out);
                    }
                });
            }
        }

        /**
         * Binds a received group invite: the inviter's PIN is mapped to a user through
         * getPinToUser for the avatar, while the shown name comes from the invite's own
         * inviterDisplayName; bold marks isUnread, the opposite sense of the contact invite's read
         * flag.
         */
        protected void updateViewImpl(int position, View convertView,
                final GroupInvitation groupInvite) {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            PinToUser inviterToPin = mModel.getBbmds()
                .getPinToUser(groupInvite.inviterPin);
            User user = mModel.getBbmds().getUser(inviterToPin.userUri);
            vh.userPhoto
                .setObservableImage(mModel.getBbmds().getAvatar(user));

            vh.userName.setText(groupInvite.inviterDisplayName);
            
            if (groupInvite.isUnread) {
                vh.userName.setTypeface(null, Typeface.BOLD);
                vh.greeting.setTypeface(null, Typeface.BOLD);
            } else {
                vh.userName.setTypeface(null, Typeface.NORMAL);
                vh.greeting.setTypeface(null, Typeface.NORMAL);
            }
            vh.date.setText(DateUtil.observableShortTimestamp(mContext,
                    groupInvite.timestamp));
            // The the_group_invite resource is a format string that receives the group name.
            vh.greeting.setText(String.format(getResources().getString(
                                    R.string.the_group_invite),
                                groupInvite.groupName));

            // Setup the onClick listener
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start the received invite view
                    Intent intent = new Intent(getActivity(), ReceivedPendingGroupInviteActivity.class);
                    // Received group invites are passed by invitationId under the "invite_id" key.
                    intent.putExtra("invite_id", groupInvite.invitationId);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_from_right_full, R.anim.fade_out);
                }
            });
        }

        /**
         * Binds a sent group invite: a fixed drawable replaces the avatar, the name is the invitee
         * text after its last slash, and the greeting names the group found by groupUri.
         */
        protected void updateViewImpl(int position, View convertView,
                final GroupInvitationSent groupInvite) {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            final Group group = mModel.getGroups().getGroup(groupInvite.groupUri);
            vh.userPhoto.setImageResource(R.drawable.com_bbm_ui_chat_1on1);
            // For invitee "a/b/Alex", lastIndex is 3 and the name is "Alex"; with no slash,
            // lastIndexOf returns -1 and the whole string is kept.
            int lastIndex = groupInvite.invitee.lastIndexOf("/");
            String name = groupInvite.invitee.substring(lastIndex + 1,
                    groupInvite.invitee.length());
            vh.userName.setText(name);
            vh.date.setText(DateUtil.observableShortTimestamp(mContext,
                    groupInvite.timestamp));
            vh.greeting.setText(getString(R.string.the_group_invite, group.name));

            // Setup the onClick listener
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start the sent invite view
                    Intent intent = new Intent(getActivity(), SentPendingInviteActivity.class);
                    intent.putExtra("inviteId", groupInvite.invitationId);
                    intent.putExtra("invitee", groupInvite.invitee);
                    intent.putExtra("isGroup", true);
                    intent.putExtra("group_timestamp", groupInvite.timestamp);
                    intent.putExtra("group_name", group.name);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_from_right_full, R.anim.fade_out);
                }
            });
        }

        /**
         * Contact invites form section 1, received group invites section 2 and sent group invites
         * section 3, so the received list holds sections 1 and 2 and the sent list holds sections
         * 1 and 3; an unknown type gets 0.
         */
        @Override
        protected int getSectionOrder(Invite model) {
            switch (model.type) {
            case CONTACT:
                return 1;
            case GROUP:
                return 2;
            case GROUP_SENT:
                return 3;
            default:
                break;
            }
            return 0;
        }

        @Override
        protected ListHeaderView createHeaderView(ListHeaderView convertView, ViewGroup parent, int sectionOrder, List<Invite> sectionList) {
            // A recycled header is reused as is; updateHeaderView sets its label and count
            // afterwards.
            if (convertView == null) {
                convertView = new ListHeaderView(mContext);
            }
            return convertView;
        }

        @Override
        protected void updateHeaderView(ListHeaderView view, int sectionOrder, List<Invite> sectionList) {
            // The label comes from the first invite's type, so each section passed here needs at
            // least one invite; both group sections share one label.
            switch (sectionList.get(0).type) {
            case CONTACT:
                view.setLabel(getResources().getString(R.string.invites_received));
                break;
            case GROUP:
            case GROUP_SENT:
                view.setLabel(getResources().getString(R.string.group_invites));
                break;
            default:
                break;
            }
            view.setCount(sectionList.size());
        }

        /**
         * Caches a row's child views so each rebind avoids repeated findViewById lookups.
         */
        private class ViewHolder {
            ObservingImageView userPhoto;
            TextView userName;
            TextView date;
            TextView greeting;
        }
    }

    /**
     * Wraps one contact or group invitation with a type tag and a copy of its timestamp, so the
     * two kinds can share one list and be sorted together.
     */
    private static class Invite {
        public enum InviteType {
            CONTACT,
            GROUP,
            GROUP_SENT
        }

        final InviteType type;
        final long timestamp;
        final JsonConstructable data;

        public Invite(PendingContact pendingContact) {
            this.type = InviteType.CONTACT;
            this.timestamp = pendingContact.timestamp;
            this.data = pendingContact;
        }

        public Invite(GroupInvitation groupInvitation) {
            this.type = InviteType.GROUP;
            this.timestamp = groupInvitation.timestamp;
            this.data = groupInvitation;
        }

        public Invite(GroupInvitationSent groupInvitationSent) {
            this.type = InviteType.GROUP_SENT;
            this.timestamp = groupInvitationSent.timestamp;
            this.data = groupInvitationSent;
        }
    }

    /**
     * Merges received contact invites with received group invitations, newest first; if either
     * source is still pending, the result is an empty list, so a partly loaded mix is never shown.
     */
    final ObservableList<Invite> mReceivedInvitesList = new ComputedList<Invite>() {
        @Override
        protected List<Invite> compute() {
            boolean pending = false;
            List<Invite> list = new ArrayList<Invite>();
            StateAwareList<PendingContact> received =
                mModel.getBbmds().getReceivedInvitesList();

            if (received.isPending()) {
                pending = true;
            } else {
                for (int i = 0; i < received.size(); i++) {
                    Invite invite = new Invite(received.get(i));
                    list.add(invite);
                }
            }

            StateAwareList<GroupInvitation> groupReceived =
                mModel.getGroups().getGroupInvitationList();
            if (groupReceived.isPending()) {
                pending = true;
            } else {
                for (int i = 0; i < groupReceived.size(); i++) {
                    Invite invite = new Invite(groupReceived.get(i));
                    list.add(invite);
                }
            }

            // Discards whatever was collected from the source that had finished loading.
            if (pending) {
                list = new ArrayList<Invite>();
            } else {
                // Returning 1 when the left timestamp is smaller places larger timestamps first,
                // so 5, 9, 7 becomes 9, 7, 5; Collections.sort is stable, so equal timestamps keep
                // contact invites ahead of group invites.
                Collections.sort(list, new Comparator<Invite>() {
                    @Override
                    public int compare(Invite lhs, Invite rhs) {
                        if (lhs.timestamp < rhs.timestamp) {
                            return 1;
                        }
                        if (lhs.timestamp > rhs.timestamp) {
                            return -1;
                        }
                        return 0;
                    }
                });
            }

            return list;
        }
    };

    /**
     * Builds the sent list the same way from sent contact invites and sent group invitations:
     * empty while either source is pending, otherwise sorted newest first.
     */
    final ObservableList<Invite> mSentInvitesList = new ComputedList<Invite>() {
        @Override
        protected List<Invite> compute() {
            boolean pending = false;
            List<Invite> list = new ArrayList<Invite>();
            StateAwareList<PendingContact> sent = mModel.getBbmds().getSentInvitesList();
            if (sent.isPending()) {
                pending = true;
            } else {
                for (int i = 0; i < sent.size(); i++) {
                    Invite invite = new Invite(sent.get(i));
                    list.add(invite);
                }
            }

            StateAwareList<GroupInvitationSent> groupSent =
                mModel.getGroups().getGroupInvitationSentList();
            if (groupSent.isPending()) {
                pending = true;
            } else {
                for (int i = 0; i < groupSent.size(); i++) {
                    Invite invite = new Invite(groupSent.get(i));
                    list.add(invite);
                }
            }

            if (pending) {
                list = new ArrayList<Invite>();
            } else {
                // Same newest-first ordering as the received list; stability keeps contact invites
                // ahead of group invites that have the same timestamp.
                Collections.sort(list, new Comparator<Invite>() {
                    @Override
                    public int compare(Invite lhs, Invite rhs) {
                        if (lhs.timestamp < rhs.timestamp) {
                            return 1;
                        }
                        if (lhs.timestamp > rhs.timestamp) {
                            return -1;
                        }
                        return 0;
                    }
                });
            }

            return list;
        }
    };
}
