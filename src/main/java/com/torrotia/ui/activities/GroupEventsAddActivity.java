/*
 * Screen for composing a group calendar appointment. onCreate wires length-limited subject,
 * location and notes fields, an all-day switch, and start and end pickers seeded with rounded
 * default times. Moving the start picker shifts the end picker by the same amount, so the duration
 * is kept. The header's save button runs createEvent, which checks the subject and the time order.
 * It then sends one JSON appointment, with times in seconds, to the groups model as a
 * "groupCalendarAppointment" list-add for the current group and closes the screen; cancel only
 * finishes.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.DateTimePickerView;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.google.zxing.client.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupEventsAddActivity extends GroupChildActivity {

    protected GroupsModel mGroupsModel;

    protected EditText mSubjectField;

    protected EditText mLocationField;

    protected EditText mNotesField;

    protected Switch mAllDaySwitch;

    protected DateTimePickerView mStartField;

    protected DateTimePickerView mEndField;

    private LinearLayout mLayoutRoot;

    private FooterActionBar mFooterActionBar;

    /**
     * The listener is added in the constructor, so it is registered before onCreate or any other
     * lifecycle callback runs.
     */
    public GroupEventsAddActivity() {
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", GroupEventsAddActivity.class);
        setContentView(getLayoutRes());
        mGroupsModel = Alaska.getGroupsModel();

        mLayoutRoot = (LinearLayout) findViewById(R.id.layout_root);

        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
        mFooterActionBar.setVisibility(View.GONE);

        mSubjectField = (EditText) findViewById(R.id.group_create_appointment_subject);
        StringLimiterTextWatcher.addTextWatcher(mSubjectField, 1024);

        mLocationField = (EditText) findViewById(R.id.group_create_appointment_location);
        StringLimiterTextWatcher.addTextWatcher(mLocationField, 1024);

        mNotesField = (EditText) findViewById(R.id.group_create_appointment_notes);
        StringLimiterTextWatcher.addTextWatcher(mNotesField, 8500);

        mAllDaySwitch = (Switch) findViewById(R.id.group_create_appointment_allday);
        mStartField = (DateTimePickerView) findViewById(R.id.group_create_appointment_start);
        mEndField = (DateTimePickerView) findViewById(R.id.group_create_appointment_end);

        // Only the start picker is observed, so editing the end picker never moves the start.
        mStartField.setOnDateTimePickerViewChangeListener(mStartsDateChangeListener);

        // The end default is derived from the start, so these two calls must stay in this order.
        Date startTime = getDefaultStartTime();
        Date endTime = getDefaultEndTime(startTime);
        mStartField.setDate(startTime);
        mEndField.setDate(endTime);

        // Tapping bare background, outside any field, hides the soft keyboard for that window.
        mLayoutRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        mAllDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                // mode 1: date only, mode 0: date and time
                if (checked) {
                    mStartField.setMode(1);
                    mEndField.setMode(1);
                } else {
                    mStartField.setMode(0);
                    mEndField.setMode(0);
                }

            }
        });

        setupActionBar();
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", GroupEventsAddActivity.class);
        super.onPause();
    }

    /**
     * Protected so a subclass can supply another layout; it must still hold every id looked up in
     * onCreate, or the casts and later calls fail.
     */
    protected int getLayoutRes() {
        return R.layout.activity_group_events_add;
    }

    protected void setupActionBar() {
        HeaderButtonActionBar headerActionBar = new HeaderButtonActionBar(this, getResources()
                .getString(R.string.group_events_new_button_title), getResources().getString(
                        R.string.cancel_narrowbutton), getResources().getString(R.string.save_narrowbutton));
        headerActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createEvent();
            }
        });
        // Replaces the standard title with the custom header, stretched to fill the bar.
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(headerActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    private void createEvent() {
        JSONObject groupEventToAdd = new JSONObject();
        List<JSONObject> eventList = new LinkedList<JSONObject>();
        Date startTime = mStartField.getDate();
        Date endTime = mEndField.getDate();

        // The missing subject is checked first, so only one dialog shows even when the times are
        // also wrong. before() is strict, so an end equal to the start is accepted.
        if (mSubjectField.length() == 0) {
            showErrorDialog(R.string.group_events_subject_missing_title,
                    R.string.group_events_subject_missing_subtitle);
        } else if (endTime.before(startTime)) {
            showErrorDialog(R.string.group_events_invalid_time_title, R.string.group_events_invalid_time_subtitle);
        } else {

            try {
                // Millisecond timestamps become whole seconds, e.g. 90,500 ms is sent as 90.
                eventList.add(groupEventToAdd.put("allDayEvent", mAllDaySwitch.isChecked()).put("subject",
                        mSubjectField.getText().toString()).put("location", mLocationField.getText().toString()).put(
                        "notes", mNotesField.getText().toString()).put("start", getSeconds(startTime.getTime()))
                        .put("end", getSeconds(endTime.getTime())));
            } catch (JSONException e) {
                Ln.i(e);
            }
            mGroupsModel.send(GroupsModel.Msg.requestListAdd(eventList, "groupCalendarAppointment").id(
                    getGroupUri()));
            // The screen closes right after sending and does not wait for the model to answer.
            finish();
        }
    }

    /**
     * Rounds up to the next whole hour and clamps the result into a 9 to 17 window. At 14:25,
     * adding an hour gives 15:25, and zeroing the minutes gives 15:00. At 16:10 the result is
     * 17:00, which is at least 17, so it becomes 09:00 the next day. At 03:40 it becomes 04:00 and
     * is raised to 09:00. At 23:30 it rolls to 00:00 the next day and is then raised to 09:00.
     */
    private Date getDefaultStartTime() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (cal.get(Calendar.HOUR_OF_DAY) >= 17) {
            cal.set(Calendar.HOUR_OF_DAY, 9);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } else if (cal.get(Calendar.HOUR_OF_DAY) < 9) {
            cal.set(Calendar.HOUR_OF_DAY, 9);
        }

        return cal.getTime();
    }

    /**
     * One hour after the given start, so a 15:00 start gives 16:00 by default.
     */
    private Date getDefaultEndTime(Date start) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        cal.add(Calendar.HOUR, 1);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Integer division truncates rather than rounds, so 1999 gives 1.
     */
    protected long getSeconds(long time) {
        return time / 1000;
    }

    /**
     * Shows a single-button notice: the right button is hidden and the left one reads OK and
     * dismisses it.
     */
    protected void showErrorDialog(int titleRes, int noticeRes) {
        BBInfoDialog dlg = new BBInfoDialog(this);
        dlg.setTitle(titleRes);
        dlg.setFirstLineText(noticeRes);
        dlg.setRightButtonVisible(false);
        dlg.setLeftButtonText(R.string.common_ok);
        dlg.show();
    }

    /**
     * Adds the start's change to the end. Moving the start from 10:00 to 11:30 gives a diff of +90
     * minutes, so an 11:00 end becomes 12:30. A negative diff moves the end earlier by the same
     * amount.
     */
    private final DateTimePickerView.DateTimePickerViewChangeListener mStartsDateChangeListener = new DateTimePickerView.DateTimePickerViewChangeListener() {

        @Override
        public void dateTimeChanged(Date oldDate, Date newDate) {
            long diff = newDate.getTime() - oldDate.getTime();
            mEndField.setDate(new Date(mEndField.getDate().getTime() + diff));
        }
    };
}
