/*
 * Lets the user edit or delete one upcoming group event, reusing the event form inherited from
 * GroupEventsAddActivity. onCreate reads the event URI from the intent, stops early when it is
 * missing, adds a delete action to the footer bar and sends a groupClearSplatEventUpcoming message
 * for the event. While the activity is resumed, mDetailsMonitor fills the form from the model
 * through updateDetails. The header's save button runs editEvent, which checks the form and sends
 * a list-change request, and the footer action runs deleteEvent, which sends a list-remove
 * request; both close the activity after sending.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torrotia.Ln;
import com.torrotia.groups.GroupEventsUpcoming;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.util.Util;
import com.google.zxing.client.android.R;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupEventDetailsActivity extends GroupEventsAddActivity {
    private FooterActionBar mFooterActionBar;
    /**
     * Taken from the "eventUri" intent extra; it is the key for every model lookup here and the
     * "uri" value in the change and remove requests.
     */
    private String mEventUri;
    /**
     * Activated in onResume and disposed in onPause, so the form is only filled from the model
     * while the activity is in the foreground.
     */
    private final ObservableMonitor mDetailsMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            updateDetails();
        }
    };

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onOverflowAction() {
        }

        @Override
        public void onBackAction() {
            finish();
        }

        @Override
        public void onAction(int id) {
            // Id 0 is the only action, registered with addAction in onCreate, so this is the only
            // case that does anything.
            switch (id) {
            case 0:
                Ln.gesture("footer delete item", GroupEventDetailsActivity.class);
                deleteEvent();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Ln.lc("onCreate", GroupEventDetailsActivity.class);
        mEventUri = getIntent().getStringExtra("eventUri");

        // Check for missing Event ID
        if (Util.checkStateOrFinish(this, mEventUri != null && !mEventUri.isEmpty(), "No Event ID specified in Intent")) {
            // The platform requires the call even from an activity that finishes here.
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
        mFooterActionBar.setVisibility(View.VISIBLE);
        // The action id 0 given here is the id that mFooterActionBarListener.onAction maps to
        // deleteEvent.
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_create_event, R.string.remove_event), 0);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);
        mGroupsModel.send(GroupsModel.Msg.groupClearSplatEventUpcoming(mEventUri, getGroupUri()));
    }

    @Override
    protected void setupActionBar() {
        // activity title bar
        final HeaderButtonActionBar headerActionBar = new HeaderButtonActionBar(this,
            getResources().getString(R.string.edit_event),
            getResources().getString(R.string.cancel_narrowbutton),
            getResources().getString(R.string.save_controlbar_item)
        );
        headerActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEvent();
            }
        });
        final ActionBar actionBar = getActionBar();
        actionBar.setCustomView(headerActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupEventDetailsActivity.class);
        mDetailsMonitor.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ln.lc("onPause", GroupEventDetailsActivity.class);
        mDetailsMonitor.dispose();
    }

    private void editEvent() {
        // When the event is no longer in the model, the method does nothing and the activity stays
        // open.
        final GroupEventsUpcoming groupEvent = mGroupsModel.getGroupEventsUpcoming(mEventUri, getGroupUri());
        if (groupEvent != null) {
            final String newSubject = mSubjectField.getText().toString();
            final String newLocation = mLocationField.getText().toString();
            final String newNotes = mNotesField.getText().toString();
            final boolean newAllDayEvent = mAllDaySwitch.isChecked();
            final Date startTime = mStartField.getDate();
            final Date endTime = mEndField.getDate();
            final long newStartTime = startTime.getTime();
            final long newEndTime = endTime.getTime();
            final JSONObject groupEventToEdit = new JSONObject();
            final List<JSONObject> eventList = new LinkedList<JSONObject>();

            // An empty subject is rejected first; equal start and end times pass, while an end of
            // 09:30 against a start of 10:00 shows the wrong-time dialog.
            if (TextUtils.isEmpty(newSubject)) {
                showErrorDialog(R.string.group_event_missing_subject_title, R.string.group_event_missing_subject_text);
            } else if (endTime.before(startTime)) {
                showErrorDialog(R.string.group_event_wrong_time_title, R.string.group_event_wrong_time_text);
            } else {
                try {
                    groupEventToEdit.put("uri", mEventUri);
                    groupEventToEdit.put("subject", newSubject);
                    groupEventToEdit.put("location", newLocation);
                    groupEventToEdit.put("notes", newNotes);
                    groupEventToEdit.put("allDayEvent", newAllDayEvent);
                    // Times go out through getSeconds because the model keeps seconds, as the
                    // multiplication by 1000 in updateDetails shows.
                    groupEventToEdit.put("start", getSeconds(newStartTime));
                    groupEventToEdit.put("end", getSeconds(newEndTime));
                    eventList.add(groupEventToEdit);
                    // The request carries a one-element list of the edited fields, typed as a
                    // "groupCalendarAppointment" and addressed to the group URI.
                    mGroupsModel.send(GroupsModel.Msg.requestListChange(eventList, "groupCalendarAppointment").id(getGroupUri()));
                } catch (final JSONException e) {
                    Ln.i(e);
                }
                // Runs even when building the JSON failed, so the activity closes even if no
                // request was sent.
                finish();
            }
        }
    }

    private void updateDetails() {
        final GroupEventsUpcoming groupEvent = mGroupsModel.getGroupEventsUpcoming(mEventUri, getGroupUri());
        if (groupEvent != null) {
            mSubjectField.setText(groupEvent.subject);
            mLocationField.setText(groupEvent.location);
            // Notes are read from the parent calendar appointment (parentUri), not from the
            // upcoming-event record itself.
            mNotesField.setText(mGroupsModel.getGroupCalendarAppointment(groupEvent.parentUri, getGroupUri()).notes);
            mAllDaySwitch.setChecked(groupEvent.allDayEvent);
            // Model seconds become milliseconds for Date; a start of 1,000 s becomes 1,000,000 ms.
            final Date startDate = new Date(groupEvent.start * 1000L);
            mStartField.setDate(startDate);
            final Date endDate = new Date(groupEvent.end * 1000L);
            mEndField.setDate(endDate);
        }
    }

    /**
     * Sends a remove request holding only the event URI, with no confirmation step, then closes
     * the activity whether or not the JSON was built.
     */
    private void deleteEvent() {
        final JSONObject groupEventToEdit = new JSONObject();
        final List<JSONObject> eventList = new LinkedList<JSONObject>();
        try {
            groupEventToEdit.put("uri", mEventUri);
            eventList.add(groupEventToEdit);
            mGroupsModel.send(GroupsModel.Msg.requestListRemove(eventList, "groupCalendarAppointment").id(getGroupUri()));
        } catch (final JSONException e) {
            Ln.e(e);
        }
        finish();
    }
}
