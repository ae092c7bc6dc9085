/*
 * Picks a group's display name: the localized general discussion label when the flag is set,
 * otherwise the group's own name.
 */
package com.torrotia.util;

import android.content.Context;

import com.torrotia.R;
import com.torrotia.groups.GroupConversation;

/**
 * A set of utility functions for groups 
 */
public class GroupsUtil {

    public static String getGroupConversationName(Context context, GroupConversation group) {
        return group.generalDiscussion ? context.getString(R.string.general_discussion) : group.name;
    }

}
