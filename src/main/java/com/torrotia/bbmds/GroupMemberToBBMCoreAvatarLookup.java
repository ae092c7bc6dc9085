package com.torrotia.bbmds;

import com.google.common.base.Optional;
import com.torrotia.Alaska;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupMember;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Existence;

/**
 * Finds the bbmds avatar of a group member: group contact, then its pin, then the user the pin
 * maps to.
 */
public final class GroupMemberToBBMCoreAvatarLookup {

    private GroupMemberToBBMCoreAvatarLookup() {
    }

    /**
     * @return the member's avatar, or absent while the pin has no known user
     */
    public static Optional<ObservableValue<Image>> groupMemberToBBMCoreAvatarLookup(GroupMember member) {
        GroupContact contact = Alaska.getGroupsModel().getGroupContact(member.uri);
        BbmdsModel bbmds = Alaska.getBbmdsModel();
        if (contact.pin.isEmpty() || bbmds.hasPinToUser(contact.pin) != Existence.YES) {
            return Optional.absent();
        }
        PinToUser pinToUser = bbmds.getPinToUser(contact.pin);
        return Optional.of(bbmds.getAvatar(bbmds.getUser(pinToUser.userUri)));
    }
}
