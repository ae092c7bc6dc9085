/*
 * Lists users and groups whose updates are blocked and lets the user unblock them. A computed list
 * builds the entries from the contact list and the group list. It keeps only users flagged
 * blockRecentUpdates and groups flagged ignoreUpdatesForThisGroup, and stores each one as a
 * BlockedUpdate holding a uri and a type. The base fragment looks each entry up again in the
 * matching model to draw it. Unblocking sends one change request per model, clearing those flags.
 */
package com.torrotia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Contact;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.StateAwareList;
import com.torrotia.util.Existence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUpdatesFragment extends BlockedContactsFragment<BlockedUpdatesFragment.BlockedUpdate> {

    /**
     * Set in the constructor and used for group lookups, the group list and group change requests.
     */
    GroupsModel mGroupsModel;

    public BlockedUpdatesFragment() {
        mGroupsModel = Alaska.getGroupsModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Ln.lc("onCreateView", BlockedUpdatesFragment.class);

        TextView subTitle = (TextView) v.findViewById(R.id.listDescription);
        subTitle.setText(R.string.blocked_updates);

        return v;
    }

    @Override
    ObservableList<BlockedUpdate> getObservableList() {
        ObservableList<BlockedUpdate> blockedUpdates = new ComputedList<BlockedUpdate>() {

            @Override
            protected List<BlockedUpdate> compute() {

                // Set when the contact list, any contact's user, or the group list is still
                // pending.
                boolean hasAnyMissing = false;
                ArrayList<BlockedUpdate> outputList = new ArrayList<BlockedUpdate>();

                if (mModel.getContactList().isPending()){
                    hasAnyMissing = true;
                } else {
                    ObservableList<Contact> contactList = mModel.getContactList();
                    for (int i = 0; i < contactList.size(); i++) {
                        // Users whose existence is NO are skipped.
                        User user = mModel.getUser(contactList.get(i).uri);
                        if (user.exists == Existence.MAYBE){
                            hasAnyMissing = true;
                        } else if (user.exists == Existence.YES && user.blockRecentUpdates) {
                            outputList.add(new BlockedUpdate(user));
                        }
                    }
                }

                // Groups come straight from the groups model's list, with no per-entry existence
                // check.
                StateAwareList<com.torrotia.groups.Group> groupList = mGroupsModel.getGroupList();
                if (groupList.isPending()){
                    hasAnyMissing = true;
                } else {
                    for (int i = 0; i < groupList.size(); i++) {
                        com.torrotia.groups.Group group = groupList.get(i);

                        if (group.ignoreUpdatesForThisGroup) {
                            outputList.add(new BlockedUpdate(group));
                        }
                    }
                }

                if (hasAnyMissing) {
                    // something is still loading, so the list can't be treated as up-to-date
                    outputList = new ArrayList<BlockedUpdate>();
                }

                // For example, with two blocked users and a third contact whose user is still
                // MAYBE, the result is an empty list, not the two users.
                return outputList;
            }

        };

        return blockedUpdates;
    }

    @Override
    JsonConstructable getBlockedItem(BlockedUpdate item) {
        // Any type other than USER is looked up as a group.
        if (item.type == BlockedUpdate.BlockedUpdateType.USER) {
            return mModel.getUser(item.uri);
        }
        else // item.type == BlockedUpdateType.GROUP
        {
            return mGroupsModel.getGroup(item.uri);
        }
    }

    @Override
    void unblockItems(List<BlockedUpdate> selection) {
        try {
            // unblock recent updates
            ArrayList<JSONObject> users = new ArrayList<JSONObject>();
            ArrayList<JSONObject> groups = new ArrayList<JSONObject>();

            // Entries are split by type so that each model receives only its own uris.
            for (BlockedUpdate item: selection) {
                if (item.type == BlockedUpdate.BlockedUpdateType.USER) {
                    JSONObject json = new JSONObject();
                    json.put("uri", item.uri);
                    json.put("blockRecentUpdates", false);
                    users.add(json);
                }
                else if (item.type == BlockedUpdate.BlockedUpdateType.GROUP) {
                    JSONObject json = new JSONObject();
                    json.put("uri", item.uri);
                    json.put("ignoreUpdatesForThisGroup", false);
                    groups.add(json);
                }
            }

            // Each request goes out only when its batch is non-empty, so unblocking only users
            // sends nothing to the groups model.
            if (!users.isEmpty())
                mModel.send(BbmdsModel.Msg.requestListChange(users, "user"));
            if (!groups.isEmpty())
                mGroupsModel.send(GroupsModel.Msg.requestListChange(groups, "group"));

        } catch (JSONException e) {
            // A JSON failure is logged and nothing is sent, because both sends come after the
            // loop.
            Ln.e(e);
        }
    }

    /**
     * Holds only the uri and type, so the row and the menu always read the current User or Group
     * from the model rather than a stored copy.
     */
    static class BlockedUpdate {
        final String uri;
        final BlockedUpdateType type;

        public enum BlockedUpdateType {
            USER, GROUP
        }

        public BlockedUpdate(User user) {
            this.type = BlockedUpdateType.USER;
            this.uri = user.uri;
        }
        public BlockedUpdate(com.torrotia.groups.Group group) {
            this.type = BlockedUpdateType.GROUP;
            this.uri = group.uri;
        }
    }

}
