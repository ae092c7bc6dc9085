/*
 * Handles list item group updates. isType accepts four item identifiers (new, changed, deleted and
 * completed), ignoring case, rather than the getType value "List". onClick opens the list items
 * screen with the group URI and the update's list URI, the same extras the list-comment handler
 * sends.
 */
package com.torrotia.ui.messages;

import android.app.Activity;
import android.content.Intent;

import com.torrotia.groups.GroupUpdates;
import com.torrotia.ui.activities.GroupListItemsActivity;

public class GroupListUpdate extends GroupUpdateTypeAdapter {

    @Override
    public String getType() {
        return "List";
    }

    @Override
    public boolean isType(final String id) {
        return "ListItemNew".equalsIgnoreCase(id) ||
            "ListItemChange".equalsIgnoreCase(id) ||
            "ListItemDeleted".equalsIgnoreCase(id) ||
            "ListItemCompleted".equalsIgnoreCase(id);
    }

    public void onClick(final Activity activity, final String groupUri, final GroupUpdates update) {
        Intent intent = new Intent(activity, GroupListItemsActivity.class);
        intent.putExtra("groupUri", groupUri);
        intent.putExtra("listUri", update.groupListUri);
        activity.startActivity(intent);
    }
}
