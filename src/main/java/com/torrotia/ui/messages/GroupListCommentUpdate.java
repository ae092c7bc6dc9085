/*
 * Handles list-comment group updates. It keeps the inherited exact, case-sensitive isType match on
 * "ListCommentPost". onClick opens the list comments screen with the group URI and the update's
 * list URI.
 */
package com.torrotia.ui.messages;

import android.app.Activity;
import android.content.Intent;

import com.torrotia.groups.GroupUpdates;
import com.torrotia.ui.activities.GroupListsCommentActivity;

public class GroupListCommentUpdate extends GroupUpdateTypeAdapter {

    @Override
    public String getType() {
        return "ListCommentPost";
    }

    public void onClick(final Activity activity, final String groupUri, final GroupUpdates update) {
        Intent intent = new Intent(activity, GroupListsCommentActivity.class);
        intent.putExtra("groupUri", groupUri);
        intent.putExtra("listUri", update.groupListUri);
        activity.startActivity(intent);
    }

}
