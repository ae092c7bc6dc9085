/*
 * Handles the update for a new member joining a group. onClick looks up the member's group
 * contact, resolves its pin to a user, and asks the model whether that user is a contact. For a
 * contact it starts a chat and opens the conversation screen; for a non-contact it starts a pin
 * invite; for an undecided answer it does nothing. isType is the inherited exact match on the
 * getType value.
 */
package com.torrotia.ui.messages;

import android.app.Activity;
import android.content.Intent;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.PinToUser;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupUpdates;
import com.torrotia.invite.InviteUtil;
import com.torrotia.ui.activities.ConversationActivity;

public class GroupNewUserJoinUpdate extends GroupUpdateTypeAdapter {
    // Group history item types
    // New user joins
    private static String UPDATE_NEW_USER_JOIN = "SomebodyNewJoinsTheGroup";

    @Override
    public String getType() {
        return UPDATE_NEW_USER_JOIN;
    }

    public void onClick(Activity activity, final String groupUri, final GroupUpdates update) {
        BbmdsModel bbmdsModel = Alaska.getBbmdsModel();
        GroupContact groupContactUri = Alaska.getGroupsModel().getGroupContact(update.contactUri);
        PinToUser user = bbmdsModel.getPinToUser(groupContactUri.pin);
        String hasContact = bbmdsModel.hasContact(user.userUri).name();
        Intent intent = null;
        String performanceTag = null;
        // The contact check's enum name is compared as text, and only the YES branch creates an
        // intent, so only that branch can reach the startActivity below.
        if ("YES".equals(hasContact)) {
            intent = new Intent(activity, ConversationActivity.class);
            performanceTag = "Conversation";
            try {
                // If this throws, the error is logged and the conversation screen is not
                // opened.
                intent.putExtra("conversation_uri", bbmdsModel.startChat(user.userUri).get());
            } catch (Exception e) {
                Ln.e(e);
                intent = null;
            }
        } else if ("NO".equals(hasContact)) {
            performanceTag = "Invite";
            // The invite flow starts here and leaves intent null, so the open event below is not
            // logged for it even though a performance tag is set.
            InviteUtil.startContactPinInvite(activity, groupContactUri.pin);
        } else if ("MAYBE".equals(hasContact)) {
            // nothing to do yet
        }
        if (intent != null) {
            activity.startActivity(intent);
            Ln.pm("open", performanceTag);
        }
    }

   

}
