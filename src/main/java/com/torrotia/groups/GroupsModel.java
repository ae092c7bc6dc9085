/*
 * Extends the group protocol with two helpers: access to the parser's broker, and a per-contact
 * view of group pictures sorted by timestamp. The constructor hands the broker and reference cache
 * to the superclass.
 */
package com.torrotia.groups;

import android.content.Context;

import com.torrotia.bbmds.internal.ReferenceCache;
import com.torrotia.bbmds.util.SortedList;
import com.torrotia.core.Broker;
import com.torrotia.observers.ObservableList;
import com.torrotia.util.Util;

public class GroupsModel extends GroupsProtocol {

    public static final class Msg extends GroupsProtocol.Msg {
    }

    public GroupsModel(Broker shunt, Context context, ReferenceCache refs) {
        super(shunt, refs);
    }

    public Broker getBroker() {
        return getParser().getBroker();
    }

    /**
     * Builds a new SortedList on each call over the picture list for the given contact URI. The
     * comparator passes rhs minus lhs to Util.compareLong, so lhs 100 and rhs 250 give 150.
     */
    public ObservableList<GroupPicture> getSortedGroupPictures(String groupContactUri) {
        ObservableList<GroupPicture> list =
                new SortedList<GroupPicture>(getGroupPictureList(groupContactUri)) {
                    // Newest pictures first
                    @Override
                    public int compare(GroupPicture lhs, GroupPicture rhs) {
                        long comp = rhs.timestamp - lhs.timestamp;
                        return Util.compareLong(comp);
                    }
                };
        return list;
    }

}
