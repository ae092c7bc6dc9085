/*
 * Handles calendar group updates. isType accepts either the new-event or the changed-event
 * identifier, ignoring case, instead of the getType value. onClick opens the event details screen
 * with the group URI and the update's appointment URI.
 */
package com.torrotia.ui.messages;

import android.app.Activity;
import android.content.Intent;

import com.torrotia.groups.GroupUpdates;
import com.torrotia.ui.activities.GroupEventDetailsActivity;

public class GroupCalendarUpdate extends GroupUpdateTypeAdapter {

    @Override
    public String getType() {
        return "Calendar";
    }

    @Override
    public boolean isType(final String id) {
        return "CalendarEventNew".equalsIgnoreCase(id)
            || "CalendarEventChange".equalsIgnoreCase(id);
    }


    public void onClick(final Activity activity, final String groupUri, final GroupUpdates update) {
        Intent intent = new Intent(activity, GroupEventDetailsActivity.class);
        intent.putExtra("groupUri", groupUri);
        intent.putExtra("eventUri", update.calendarAppointmentUri);
        activity.startActivity(intent);
    }

}
