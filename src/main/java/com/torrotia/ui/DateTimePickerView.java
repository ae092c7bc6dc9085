package com.torrotia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torrotia.R;
import com.torrotia.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Event date and time picker view showing a label and the selected date-time.
 * Clicking it opens a DateTimePickerDialog. A DateTimePickerViewChangeListener
 * is notified whenever a new date is set.
 *
 */
public class DateTimePickerView extends CustomView {
    /**
     * Defaults to the time this view was created.
     */
    private Date mDate = new java.util.Date();
    private TextView mLabel, mDateTime;
    //Flag to prevent re-entry
    private volatile boolean mPickerVisible = false;
    private DateTimePickerViewChangeListener mListener = null;
    /**
     * 0 is date-time, 1 is date only and 2 is time only. Any other value behaves as date-time.
     */
    private int mMode = 0; // default mode is date-time


    /**
     * Displays the picker dialog
     */
    public class DateTimePickerDialog extends Dialog implements View.OnClickListener {
        private Button cancelButton;
        private Button okButton;
        private TimePicker timePicker = null;
        private DatePicker datePicker = null;
        /**
         * This mode is fixed when the dialog is built and shadows the outer view's mMode.
         */
        private int mMode = 0; // default mode is date-time
        private String mLabel;


        /**
         * @param context
         *            context to display date-time picker view in
         * @param mode
         *            sets the mode to either time, date or date-time
         * @param label
         *            the dialog title, or null for the default one
         */
        public DateTimePickerDialog(Context context, int mode, String label) {
            super(context);
            mMode = mode;
            if (label != null) {
                mLabel = label;
            } else {
                // A null label falls back to the default title resource.
                mLabel = getResources().getString(2131427783);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window feature must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(2130903102);
            timePicker = (TimePicker) findViewById(R.id.datetimepickerTimePicker);
            datePicker = (DatePicker) findViewById(R.id.datetimepickerDatePicker);
            cancelButton = (Button) findViewById(R.id.datetimepickerCancelButton);
            okButton = (Button) findViewById(R.id.datetimepickerOkButton);
            TextView title = (TextView) findViewById(R.id.datetimepickerLabel);
            title.setText(mLabel);
            // Views are looked up first because both initMode and setDateTime use the pickers.
            // Both pickers are loaded even when one of them is hidden.
            initMode();
            setDateTime(getDate());
            cancelButton.setOnClickListener(this);
            okButton.setOnClickListener(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            // the dialog may also be closed with the back key or an outside touch
            mPickerVisible = false;
        }

        /**
         * Initialize picker based on current mode: date-time, time-only or date-only
         */
        public void initMode() {
            switch (mMode) {
                case 0:
                    datePicker.setVisibility(View.VISIBLE);
                    timePicker.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    datePicker.setVisibility(View.VISIBLE);
                    timePicker.setVisibility(View.GONE);
                    break;
                case 2:
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                    break;
                default:
                    datePicker.setVisibility(View.VISIBLE);
                    timePicker.setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * Sets the date and time for the pickers when initialized. This will
         * contain the current date and time stored in the mDate variable, or
         * current date and time if none is set
         *
         * @param date
         *            the current event date and time
         */
        private void setDateTime(Date date) {
            if (datePicker == null || timePicker == null)
                return;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);

            // Calendar.MONTH is zero-based, as is the month in updateDate, so it is passed through
            // unchanged.
            datePicker.updateDate(year, month, day);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(min);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == cancelButton.getId()) {
                cancel();
            } else if (v.getId() == okButton.getId()) {
                Calendar cal = Calendar.getInstance();
                // Seconds are set to 0, but milliseconds keep the value from getInstance().
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker
                        .getCurrentMinute(), 0);
                Date newDate = cal.getTime();
                Date oldDate = getDate();
                // setDate notifies the listener and refreshes the text before the dialog closes.
                setDate(cal.getTime());
                dismiss();
            }

            // Any click clears the flag so the picker can be opened again.
            mPickerVisible = false;
        }
    }

    public interface DateTimePickerViewChangeListener {
        void dateTimeChanged(Date oldDate, Date newDate);
    }

    /**
     * Constructor to be used when inserted programmatically
     *
     * @param context
     */
    public DateTimePickerView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Constructor to be used when used in xml
     *
     * @param context
     * @param attrs
     */
    public DateTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Constructor to be used when used in xml with a default style
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public DateTimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Inflates this control on its context, gets all the references to
     * widgets
     *
     * @param attrs
     *            the xml attributes
     */
    private void init(AttributeSet attrs) {
        // Make sure this is clickable by all
        setClickable(true);

        //Inflate layout
        View v = LayoutInflater.from(getContext()).inflate(2130903199, this, true);

        mLabel = (TextView) findViewById(R.id.datetimepickerLabel);
        mDateTime = (TextView) findViewById(R.id.datetimepickerDateTime);

        if (attrs != null) {
            // Attribute index 0 is the label and index 1 is the mode, which defaults to date-time.
            // The array is recycled after use.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DateTimePickerView);
            String label = a.getString(0);
            if (label != null) {
                setLabel(label);
            }
            setMode(a.getInt(1, 0));
            a.recycle();
        }
        updateDateTimeUI();

        //Open the picker dialog when this view is clicked
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag stops a second dialog from opening on a quick repeat tap. It is cleared
                // by the dialog's onClick and onStop.
                if (!mPickerVisible) {
                    // Display the DateTimePicker dialog
                    DateTimePickerDialog datePickerDialog = new DateTimePickerDialog(getContext(), getMode(), getLabel());
                    datePickerDialog.show();
                    mPickerVisible = true;
                }
            }
        });
    }

    /**
     * Gets the current date, default is set to current date time. This is updated
     * when OK is pressed inside the dialog.
     *
     * @return the date
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * Sets the date property and updates the UI
     *
     * @param date the date to be set as new date for the control
     */
    public void setDate(Date date) {
        // The listener is called before mDate changes so that it receives both the old and the new
        // value.
        if (mListener != null) {
            mListener.dateTimeChanged(mDate, date);
        }
        mDate = date;
        updateDateTimeUI();
    }

    /**
     * Updates only the date time value in the date-time TextView
     */
    private void updateDateTimeUI() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The posted text reflects mMode and mDate as they are when the runnable runs.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                if (mDate != null) {
                    mDateTime.setText(timeConvert(mDate));
                } else {
                    mDateTime.setText("");
                }
                mDateTime.invalidate();
            }
        });
    }

    /**
     * Sets the label text ot the label textview
     *
     * @param text the text to be set on the label textview
     */
    public void setLabel(String text) {
        // A null label shows as empty text.
        if (text == null)
            text = "";
        mLabel.setText(text);
    }

    /**
     * Gets the label of the label textview
     *
     * @return the text on the label textview
     */
    public String getLabel() {
        return mLabel.getText().toString();
    }

    /**
     * Shows the date and time string according to the current mode
     * @param date
     *            takes date time to convert
     * @return the converted date-time string
     */
    private String timeConvert(Date date) {
        String ret;
        switch (mMode) {
            case 0:
                ret = DateUtil.absoluteDateTimePickerDateTimeNumerical(getContext(), date.getTime());
                break;
            case 1:
                ret = DateUtil.absoluteDateTimePickerDateNumerical(date.getTime());
                break;
            case 2:
                ret = DateUtil.absoluteDateTimePickerTime(getContext(), date.getTime());
                break;
            default:
                ret = DateUtil.absoluteDateTimePickerDateTimeNumerical(getContext(), date.getTime());
                break;
        }
        return ret;
    }

    /**
     * @return the mode
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Sets the mode. Mode values - DATETIME = 0; DATEONLY = 1; TIMEONLY = 2;
     *
     * @param mode
     *            the mode - datetime, date only or time only
     */
    public void setMode(int mode) {
        // The refresh is posted before mMode is assigned. Because it runs later, it formats with
        // the new mode.
        if (mode != mMode) {
            updateDateTimeUI();
        }
        mMode = mode;
    }

    public void setOnDateTimePickerViewChangeListener(DateTimePickerViewChangeListener listener) {
        mListener = listener;
    }
}
