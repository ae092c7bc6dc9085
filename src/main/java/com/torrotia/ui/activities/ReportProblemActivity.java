/*
 * Runs a three-step screen that gathers device logs and either uploads them with an email address
 * and incident number to a support gateway, or attaches them to an email the user sends. Each
 * button tap goes through nextStep(), which moves mCurrentStep forward and shows the matching step
 * view. Step two starts GenerateReportTask to capture logs off the UI thread; its result either
 * starts SendReportTask, which posts a form and reports success, or opens an email chooser.
 * mIsUpload is the shared flag that picks which path the report takes, and mMonitor fills the PIN
 * and email fields while the screen is resumed.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.core.ServiceLayer;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.torrotia.util.LogCapture;
import com.torrotia.util.Util;
import com.lanraria.WatchedActivity;
import com.google.zxing.client.android.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ReportProblemActivity extends WatchedActivity {

    /**
     * Read once when the activity object is built; it supplies the PIN both for the step one label
     * and for the upload form.
     */
    protected BbmdsModel mModel = Alaska.getBbmdsModel();
    /**
     * Starts true and is only ever cleared, by the email button, so a report goes by upload unless
     * the user chose email.
     */
    private boolean mIsUpload = true;

    /* Enum */
    private enum Step {
        /**
         * DONE is never shown as a view; reaching it finishes the activity.
         */
        STEP01, STEP02, STEP03, DONE
    }

    /* UI */
    private TextView mDevicePinTextView;
    private Button mUploadButton;
    private Button mEmailButton;
    private EditText mEmailEditText;
    private EditText mIncidentEditText;
    private View mRoot;
    private View mStep01View;
    private View mStep02View;
    private View mStep03View;
    private ProgressBar mProgressBar;
    private TextView mReportStatusTextView;
    private TextView mReportSentLabelTextView;
    private TextView mIncidentLabelTextView;
    private HeaderButtonActionBar mHeaderActionBar;
    /**
     * @see #nextStep()
     */
    private Step mCurrentStep = Step.STEP01;

    /**
     * Hides the soft keyboard when a touch goes down anywhere on the root view, so tapping outside
     * a field dismisses it.
     */
    private final View.OnTouchListener mOnRootTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            Ln.gesture("mOnRootTouchListener onTouch", ReportProblemActivity.class);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Util.hideKeyboard(ReportProblemActivity.this, true);
            }
            // Returning false leaves the touch unconsumed, so views under the touch still receive
            // it.
            return false;
        }
    };

    /**
     * Watches the email EditText
     */
    private final TextWatcher mEmailTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Do nothing
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Do nothing
        }

        // Rechecks both fields after each edit, because either one changing can make the pair
        // valid or invalid.
        @Override
        public void afterTextChanged(final Editable s) {
            Ln.gesture("afterTextChanged", ReportProblemActivity.class);
            updateUploadButtonVisibility();
        }
    };

    /**
     * Watches the Incident EditText
     */
    private final TextWatcher mIncidentTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Do nothing
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(final Editable s) {
            Ln.gesture("afterTextChanged", ReportProblemActivity.class);
            updateUploadButtonVisibility();
        }
    };

    /**
     * True once the Activity has populated the email field with BBID data;
     * this prevents us from overwriting any user changes with BBID values from Alaska.
     */
    private boolean mIsBbidCredentialsKnown = false;

    /**
     * Registered in the constructor so the listener is in place before any lifecycle callback
     * runs.
     */
    public ReportProblemActivity() {
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    /**
     * run() fills in the PIN label each time it runs and fills the email field from the BBID
     * credentials at most once.
     */
    public ObservableMonitor mMonitor = new ObservableMonitor() {

        @Override
        protected void run() {
            // Pin
            mDevicePinTextView.setText(getString(R.string.my_contacts_my_pin, mModel.getMyPin()));
            // Once a BBID has been copied in, later runs skip this block so an address the user
            // typed is not replaced.
            if (!mIsBbidCredentialsKnown) {
                ServiceLayer.BbidCredentials bbidCredentials = Alaska.getInstance().getBbidCredentials();
                // Both checks are needed: credentials marked known but with an empty BBID leave
                // the field as it is and allow a later run to try again.
                if (bbidCredentials.isKnown && !TextUtils.isEmpty(bbidCredentials.bbid)) {
                    mIsBbidCredentialsKnown = true;
                    mEmailEditText.setText(bbidCredentials.bbid);
                }
            }
        }
    };

    /* Activity Lifecycle */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_problem);
        Ln.lc("onCreate", ReportProblemActivity.class);

        mHeaderActionBar = new HeaderButtonActionBar(this, getString(R.string.bbmds_settings_report_problem), getString(R.string.cancel_narrowbutton),
                getString(R.string.menuDone));
        // Done stays disabled until step three, where nextStep(Step) enables it.
        mHeaderActionBar.setPositiveButtonEnabled(false);
        mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // Replaces the action bar's title area with the header bar so Cancel and Done sit at the
        // top of the screen.
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mRoot = this.findViewById(R.id.report_problem_root);
        mRoot.setOnTouchListener(mOnRootTouchListener);
        mStep01View = this.findViewById(R.id.step_01);
        mDevicePinTextView = (TextView) this.findViewById(R.id.report_problem_pin);
        mEmailEditText = (EditText) this.findViewById(R.id.report_problem_email);
        mEmailEditText.addTextChangedListener(mEmailTextWatcher);
        mIncidentEditText = (EditText) this.findViewById(R.id.report_problem_ticket_number);
        mIncidentEditText.addTextChangedListener(mIncidentTextWatcher);
        mUploadButton = (Button) this.findViewById(R.id.report_problem_upload_button);
        mUploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                nextStep();
            }
        });
        mEmailButton = (Button) this.findViewById(R.id.report_problem_email_button);
        mEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Cleared before advancing so that GenerateReportTask, which reads the flag when
                // it finishes, takes the email path instead of uploading.
                mIsUpload = false;
                nextStep();
            }
        });
        mStep02View = findViewById(R.id.step_02);
        mProgressBar = (ProgressBar) findViewById(R.id.report_problem_progress);
        mReportStatusTextView = (TextView) this.findViewById(R.id.report_problem_status);
        mStep03View = findViewById(R.id.step_03);
        mReportSentLabelTextView = (TextView) this.findViewById(R.id.report_problem_sent_label);
        mIncidentLabelTextView = (TextView) this.findViewById(R.id.report_problem_incident_label);

        // An incident id passed by the caller pre-fills the field; its watcher then re-evaluates
        // the upload button.
        String incidentId = getIntent().getStringExtra("incidentId");
        if (!TextUtils.isEmpty(incidentId)) {
            mIncidentEditText.setText(incidentId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", ReportProblemActivity.class);
        // The monitor is active only between onResume and onPause, so the views are updated only
        // while the screen is in the foreground.
        mMonitor.activate();
    }

    @Override
    protected void onPause() {
        mMonitor.dispose();
        Ln.lc("onPause", ReportProblemActivity.class);
        super.onPause();
    }

    /* Logic */

    /**
     * Update the (enable state of) the upload button depending on whether the values of the edittexts are valid.
     */
    private void updateUploadButtonVisibility() {
        // The upload button needs both a well-formed email and a valid incident id; the email
        // button has no such check.
        mUploadButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getText()).matches() && isIncidentIdValid());
    }

    /**
     * Validates the incident ticket number
     *
     * @return true if the incident ticket number is valid
     */
    private boolean isIncidentIdValid() {
        // matches() needs the whole text to fit: "INC" followed by exactly twelve digits, so
        // "INC123456789012" passes while "INC12345" or "inc123456789012" fail.
        return (mIncidentEditText.getText().toString().matches("INC[0-9]{12}"));
    }

    /**
     * Moves to the next step, performing any requested work.
     */
    private void nextStep() {
        // Each call advances one step: STEP01 to STEP02, STEP02 to STEP03, STEP03 to DONE. DONE
        // has no case, so a call there does nothing.
        switch (mCurrentStep) {
        case STEP01:
            nextStep(Step.STEP02);
            break;
        case STEP02:
            nextStep(Step.STEP03);
            break;
        case STEP03:
            nextStep(Step.DONE);
            break;
        }
    }

    /**
     * Hides the current step and shows the next step
     * 
     * @param newStep
     *            the step to show
     */
    private void nextStep(final Step newStep) {
        // Hides the keyboard first so it does not cover the step being shown.
        Util.hideKeyboard(this, true);
        mCurrentStep = newStep;
        if (mCurrentStep == Step.DONE) {
            finish();
        } else {
            // Exactly one of the three step views is visible for STEP01 to STEP03.
            mStep01View.setVisibility(mCurrentStep == Step.STEP01 ? View.VISIBLE : View.GONE);
            mStep02View.setVisibility(mCurrentStep == Step.STEP02 ? View.VISIBLE : View.GONE);
            mStep03View.setVisibility(mCurrentStep == Step.STEP03 ? View.VISIBLE : View.GONE);
            // At step three Cancel is disabled and Done enabled, so the only way out of the
            // finished report is Done, which finishes the activity.
            mHeaderActionBar.setNegativeButtonEnabled(mCurrentStep != Step.STEP03);
            mHeaderActionBar.setPositiveButtonEnabled(mCurrentStep == Step.STEP03);

            switch (mCurrentStep) {
            case STEP02:
                // Entering step two starts log capture at once; the step only advances when one of
                // the tasks calls nextStep() again.
                mReportStatusTextView.setText(R.string.report_problem_generating);
                new GenerateReportTask().execute();
                break;
            case STEP03:
                // The "report sent" label appears only on the upload path, since on the email path
                // nothing has been sent yet when step three shows.
                mReportSentLabelTextView.setVisibility(mIsUpload ? View.VISIBLE : View.GONE);
                if (isIncidentIdValid()) {
                    mIncidentLabelTextView.setText(getString(R.string.report_problem_incident_ticket_number, mIncidentEditText.getText()));
                    mIncidentLabelTextView.setVisibility(View.VISIBLE);
                } else {
                    mIncidentLabelTextView.setVisibility(View.GONE);
                }
                break;
            case DONE:
                finish();
                break;
            }
        }
    }

    /**
     * URL-encode the given string as UTF-8.
     * 
     * @param value
     *            the string to URL-encode
     * @return the URL-encoded string, or an empty string if encoding failed.
     */
    private static String urlEncode(final String value) {
        // On UnsupportedEncodingException the error is logged and "" is returned, so that form
        // field goes out empty instead of failing the upload; Java requires UTF-8 to be supported.
        String encoded = "";
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Ln.e(e);
        }
        return encoded;
    }

    /* Internal Classes */

    /**
     * A background task that collects logs for a user report.
     */
    private class GenerateReportTask extends AsyncTask<Void, Integer, File> {

        /**
         * Runs LogCapture off the UI thread; a null return means no file and is handled in
         * onPostExecute.
         */
        @Override
        protected File doInBackground(final Void... params) {
            return LogCapture.captureLogs(ReportProblemActivity.this);
        }

        @Override
        protected void onPostExecute(final File logFile) {
            // With a null file neither path runs, so the screen stays on step two showing the
            // generating status.
            if (logFile != null) {
                if (mIsUpload) {
                    mReportStatusTextView.setText(R.string.report_problem_uploading);

                    ReportDetails details = new ReportDetails();
                    details.pin = mModel.getMyPin();

                    // An empty PIN from the model is swapped for a fixed eight-digit PIN so the
                    // form's DevicePIN field is never blank.
                    if (TextUtils.isEmpty(details.pin)) {
                        details.pin = "00000000";
                    }

                    // The field values are copied into ReportDetails on the UI thread because
                    // SendReportTask reads them on a background thread and on retry.
                    details.incidentId = mIncidentEditText.getText().toString();
                    details.email = mEmailEditText.getText().toString();
                    details.logFile = logFile;

                    // Kick off the upload in the background and let the UI
                    // continue to respond while we do this.
                    new SendReportTask().execute(details);

                } else {
                    /* Prompt an email */
                    nextStep();
                    // The screen moves to step three first, then a chooser with a multipart intent
                    // carrying the log file as the single stream is opened; the subject names the
                    // incident only when the id is valid.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setType("multipart/mixed");

                    if (isIncidentIdValid()) {
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.report_problem_bb_support_subject, mIncidentEditText.getText()));
                    } else {
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.report_problem_bb_support_no_incident_subject));
                    }
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(Uri.fromFile(logFile));
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    ReportProblemActivity.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.report_problem_email_reason)));

                }
            }
        }
    }

    /**
     * Posts the report as a URL-encoded form and returns true only when the server answers 202;
     * every failure returns false, which shows a retry dialog.
     */
    private class SendReportTask extends AsyncTask<ReportDetails, Integer, Boolean> {

        /** Submission details for this request */
        private ReportDetails mReportDetails;

        @Override
        protected Boolean doInBackground(final ReportDetails... reports) {

            // Exactly one ReportDetails is expected; it is kept in a field so the retry button can
            // resend the same details.
            if (reports.length != 1) {
                return false;
            }
            mReportDetails = reports[0];

            // The package info supplies the app version; without it the upload is abandoned.
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = Alaska.getInstance().getPackageInfo();
            } catch (PackageManager.NameNotFoundException e1) {
                Ln.e(e1);
                return false;
            }

            // The gateway address comes from the system property support.gateway.url, with a
            // built-in default when it is unset.
            URL url = null;
            try {
                // The gateway's address is a setting (system property support.gateway.url); the
                // given address is its default.
                url = new URL(System.getProperty("support.gateway.url", "https://support-gateway.example/gateway-ws/GatewayServlet"));
            } catch (MalformedURLException e1) {
                Ln.e(e1);
                return false;
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e1) {
                Ln.e(e1);
                return false;
            }

            // Output must be enabled before the body is written; input is needed to read the
            // response code.
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e1) {
                Ln.e(e1);
                return false;
            }
            // The body is a single form-urlencoded string, so each value below is URL-encoded and
            // the fields are joined with "&".
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

            int BUFFER_SIZE;

            // The buffer size is the file length capped at 3 MB, for example 3,145,728 bytes for a
            // 5 MB file or 200,000 bytes for a 200,000-byte file; the whole file is still sent, in
            // chunks of this size.
            long maxFileSizeBytes = 3 * 1024 * 1024; // 3MB
            long bufferSizeLong = Math.min(mReportDetails.logFile.length(), maxFileSizeBytes);

            OutputStreamWriter outStream;
            try {
                BUFFER_SIZE = (int) bufferSizeLong;
                outStream = new OutputStreamWriter(new BufferedOutputStream(urlConnection.getOutputStream(), BUFFER_SIZE), "UTF-8");

                // Fields are written in a fixed order and FileContents comes last, so the encoded
                // file data can be streamed to the end of the body.
                outStream.write("Ticket=" + urlEncode(mReportDetails.incidentId));
                outStream.write("&ClientAppID=" + urlEncode("BBM on Android"));

                String version = "Unknown";
                if (pkgInfo.versionName != null) {
                    version = pkgInfo.versionName;
                }
                outStream.write("&ClientAppVer=" + urlEncode(version));
                String deviceId = String.format("Android-%s-%s-%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
                outStream.write("&DeviceID=" + urlEncode(deviceId));
                outStream.write("&DevicePIN=" + urlEncode(mReportDetails.pin));
                outStream.write("&Email=" + urlEncode(mReportDetails.email));
                outStream.write("&FileName=" + urlEncode(mReportDetails.logFile.getName()));
                String language = Locale.getDefault().toString().toLowerCase(Locale.US);
                outStream.write("&LanguageISOCode=" + urlEncode(language));
                // A fresh UUID in braces is made on each call, so a retry sends a new MessageID
                // for the same report.
                outStream.write("&MessageID=" + urlEncode("{" + UUID.randomUUID().toString() + "}"));
                outStream.write("&MessageTypeID=" + urlEncode("PlayBookHelpLog"));
                outStream.write("&MessageTypeVer=" + urlEncode("1.0"));
                // Formats the current time in US English as weekday, month abbreviation, day
                // without padding, 24-hour time and four-digit year.
                String dateFormat = "EEE MMM d HH:mm:ss yyyy";
                String timestamp = new SimpleDateFormat(dateFormat, Locale.US).format(new Date());
                outStream.write("&TimeStamp=" + urlEncode(timestamp));

                // FileSize is the raw file length in bytes, not the length of the Base64 text; a
                // number needs no URL encoding.
                outStream.write("&FileSize=" + mReportDetails.logFile.length());

                BufferedInputStream inStream;
                try {
                    inStream = new BufferedInputStream(new FileInputStream(mReportDetails.logFile), BUFFER_SIZE);
                } catch (FileNotFoundException e) {
                    Ln.e(e);
                    urlConnection.disconnect();
                    return false;
                }
                // The value of this field is written chunk by chunk in the loop below rather than
                // built as one string.
                outStream.write("&FileContents=");

                int bytesRead;

                // Each chunk is Base64-encoded alone with NO_WRAP so no line breaks enter the form
                // value.
                byte[] buf = new byte[BUFFER_SIZE];
                try {
                while ((bytesRead = inStream.read(buf)) != -1) {
                    String b64Str = Base64.encodeToString(buf, 0, bytesRead, Base64.NO_WRAP);
                    // "+" and "/" are percent-encoded by hand because a form decoder would read a
                    // raw "+" as a space and damage the Base64 text.
                    b64Str = b64Str.replace("+", "%2B");
                    b64Str = b64Str.replace("/", "%2F");
                    outStream.write(b64Str);
                }
                } finally {
                    inStream.close();
                }
                // Flushing pushes the buffered body out before getResponseCode() is called, which
                // completes the request.
                outStream.flush();
            } catch (IOException e) {
                Ln.e(e);
                urlConnection.disconnect();
                return false;
            }

            boolean uploaded = false;

            int responseCode;
            try {
                // getResponseCode() waits for the server's reply; any IO error here counts as a
                // failed upload.
                responseCode = urlConnection.getResponseCode();
                switch (responseCode) {
                // Only 202 Accepted counts as success; any other code, even 200, is logged with
                // the response headers and returns false.
                case 202:
                    // Accepted
                    uploaded = true;
                    break;
                default:
                    Ln.e("ReportProblem: upload not accepted: " + responseCode + ". Headers: " + urlConnection.getHeaderFields().toString());
                    break;
                }

            } catch (IOException e) {
                // The error stream, if any, is closed before disconnecting so the connection's
                // resources are released on this path too.
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (IOException e2) {
                        Ln.e(e2);
                    }
                }
                urlConnection.disconnect();
                return false;
            }
            urlConnection.disconnect();

            return uploaded;
        }

        @Override
        protected void onPostExecute(final Boolean uploaded) {
            // On failure the progress bar is hidden and a dialog offers to leave the screen or
            // resend.
            if (!uploaded) {
                mProgressBar.setVisibility(View.INVISIBLE);
                final BBInfoDialog errorDialog = new BBInfoDialog(ReportProblemActivity.this);
                errorDialog.setTitle(R.string.report_problem_error_title);
                errorDialog.setFirstLineText(R.string.report_problem_error);
                errorDialog.setRightButtonText(R.string.report_problem_error_retry);

                // The left button dismisses the dialog and finishes the activity, abandoning the
                // report.
                errorDialog.setOnLeftButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        errorDialog.dismiss();
                        ReportProblemActivity.this.finish();
                    }
                });
                // Retry reuses the stored ReportDetails, so the same log file, email and incident
                // id are sent again without recapturing logs.
                errorDialog.setOnRightButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        new SendReportTask().execute(mReportDetails);
                        errorDialog.dismiss();
                    }
                });

                errorDialog.show();
            } else {
                nextStep();
            }
        }

    }

    /**
     * Data transfer object for report submission details.
     */
    public class ReportDetails {

        /**
         * The address the user entered, sent as the Email field of the form.
         */
        public String email;

        /** Customer support incident ID */
        public String incidentId;

        /** File for this submission. */
        public File logFile;

        /** Sender's PIN. */
        public String pin;
    }
}
