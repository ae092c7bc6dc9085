package com.torrotia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torrotia.Ln;
import com.torrotia.invite.InviteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An activity that routes PIN links and support report links to the matching screen.<br>
 * Links it cannot handle open the main activity. It finishes itself once the link is handled.
 */
public class OpenInBbmActivity extends Activity {

    /**
     * Holds the listener responsible for processing a link that requires a PIN be resolved.
     */
    private InviteUtil.PinToIsContactSingleshot mHandlePinMonitor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", OpenInBbmActivity.class);
        // Only VIEW intents carry a link to route; any other action finishes at once without
        // opening a screen.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // handleUri returns false only for a web link without a host or a link no handler
            // matches, and those open the main activity instead.
            if (!handleUri()) {
                final Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

        } else {
            Ln.i("Action '" + getIntent().getAction() + "' not recognized");
            finish();
        }
    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", OpenInBbmActivity.class);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", OpenInBbmActivity.class);
    }

    @Override
    protected void onDestroy() {
        if (mHandlePinMonitor != null) {
            mHandlePinMonitor.dispose();
            mHandlePinMonitor = null;
        }
        super.onDestroy();
    }

    /**
     * Returns true if the given URI scheme string is a web scheme (HTTP or HTTPS).
     * @param scheme the upper case scheme string
     * @return true if the given URI scheme string is HTTP or HTTPS
     */
    private boolean isWebScheme(String scheme) {
        // Expects the scheme already upper-cased, so "http" returns false.
        return "HTTP".equals(scheme) || "HTTPS".equals(scheme);
    }

    /**
     * Returns true when the link was consumed: a link with an explicit port, a PIN link or a
     * support report link. Expects the intent to carry data with a scheme.
     */
    private boolean handleUri() {
        final Uri uri = getIntent().getData();
        Ln.i("URI: " + uri.toString());

        boolean ok = false;

        // Locale.US keeps upper-casing independent of the device locale, so comparisons with the
        // fixed upper-case names hold.
        String scheme = uri.getScheme().toUpperCase(Locale.US);
        final boolean webScheme = isWebScheme(scheme);
        String host = uri.getHost();
        if (host == null ) host = ""; // Treat a missing host as empty.
        host = host.toUpperCase(Locale.US);

        // a web scheme link is expected to carry a host
        if( (webScheme) && ("".equals(host)) ) {
                Ln.d("Is web scheme, but host is empty. Need to fix intent filter");
        }
        else if (uri.getPort() != -1){
            // links with an explicit port are not handled
            Ln.d("Port exists. Finishing activity.");
            finish();
            ok = true;
        }
        else {
            final List<String> originalSegments = uri.getPathSegments();
            final ArrayList<String> workingSegments = new ArrayList<String>(originalSegments);

            if( ! webScheme && ! host.isEmpty() ) {
                // for app schemes the first part after '//' is parsed as host; treat it as the first path segment
                workingSegments.add(0, host);
                host = "";
            }

            // handlePin runs first, so a link whose first segment passes the PIN check never
            // reaches the support report check.
            if (handlePin(uri, scheme, host, workingSegments)) {
                ok = true;
            } else if (handleSupportReport(uri, scheme, host, workingSegments)) {
                ok = true;
            }
        }
        return ok;
    }

    private boolean handlePin(final Uri uri, final String scheme, final String host, final List<String> workingSegments) {
        // Verify the scheme or host.
        final boolean webScheme = isWebScheme(scheme);

        if (webScheme) {
            if (!("WWW.PIN.BBM.COM".equals(host) || "PIN.BBM.COM".equals(host))) {
                return false;
            }
        } else if (!("PIN".equals(scheme) || "BBM".equals(scheme))) {
            return false;
        }

        if (workingSegments.size() == 0) {
            return false;
        }

        final String maybePin = workingSegments.get(0).toUpperCase(Locale.US);
        if (!InviteUtil.isValidPin(maybePin)) {
            return false;
        }

        // The answer arrives later in onDetermined, and the activity stays open until then. The
        // monitor is kept in a field while it waits.
        mHandlePinMonitor = new InviteUtil.PinToIsContactSingleshot(maybePin) {
            @Override
            protected void onDetermined(IsContactType type, String pendingContactId) {
                final Activity activity = OpenInBbmActivity.this;
                switch (type) {
                case IS_CONTACT:
                    MainActivity.startChatWith(activity, pendingContactId);
                    break;
                case NOT_CONTACT:
                    InviteUtil.startContactPinInvite(activity, getPin());
                    break;
                case PENDING_INVITE:
                    final Intent intent = new Intent(OpenInBbmActivity.this, SentPendingInviteActivity.class);
                    intent.putExtra("pending_contact_id", pendingContactId);
                    OpenInBbmActivity.this.startActivity(intent);
                    break;
                case CURRENT_USER:
                    startActivity(new Intent(OpenInBbmActivity.this, OwnProfileActivity.class));
                    break;
                }
                // Runs for every result type, including any the switch does not list.
                finish();
            }
        };
        mHandlePinMonitor.activate();
        return true;
    }

    private boolean handleSupportReport(final Uri uri, final String scheme, final String host, final List<String> workingSegments) {
        final boolean webScheme = isWebScheme(scheme);

        if (webScheme) {
            if (!("WWW.PIN.BBM.COM".equals(host) || "PIN.BBM.COM".equals(host))) {
                return false;
            }
        } else if (!("PIN".equals(scheme) || "BBM".equals(scheme))) {
            return false;
        }

        // Only the exact path "/support/report" matches, in any letter case; extra segments reject
        // the link.
        if (workingSegments.size() != 2) {
            return false;
        }

        if (!"SUPPORT".equals(workingSegments.get(0).toUpperCase(Locale.US))) {
            return false;
        }

        if ("REPORT".equals(workingSegments.get(1).toUpperCase(Locale.US))) {
            final Intent intent = new Intent(this, ReportProblemActivity.class);
            // The "wc" query parameter is forwarded as incidentId only when it is present and
            // non-empty.
            final String incidentId = uri.getQueryParameter("wc");
            if (!TextUtils.isEmpty(incidentId)) {
                intent.putExtra("incidentId", incidentId);
            }
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }
}
