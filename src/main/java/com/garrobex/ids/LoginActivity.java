/*
 * Runs a login challenge in a WebView for one request. startChallenge packs the request data into
 * Intent extras, and onCreate unpacks them and POSTs a form to baseUri/authorize. It then watches
 * every navigated or requested URL for the redirect URI. On that redirect, the code query
 * parameter is split into server entropy and a request token and sent to
 * ChallengeListener.challengeSucceeded with this instance's nonce. Error parameters, page or SSL
 * errors, back presses and cancel broadcasts go to challengeFailed. The static cancelChallenge and
 * callbackCompleted send broadcasts that the running activity turns into a failure or a finish,
 * and callbackCalled lets a final onDestroy report 49999 if no result was sent.
 */
package com.garrobex.ids;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity that handles the login postUrl and callback redirect from the login postUrl flow.
 */

public class LoginActivity extends WebActivity {
    /**
     * These extra keys are shared by startChallenge, which writes them, and onCreate, which reads
     * them back, so both must use the same names.
     */
    private static final String EXTRA_REQUEST_ID = "com.garrobex.ids.REQUEST_ID";
    private static final String EXTRA_BASE_URI = "com.garrobex.ids.BASE_URI";
    private static final String EXTRA_CLIENT_ID = "com.garrobex.ids.CLIENT_ID";
    private static final String EXTRA_APP_GUID = "com.garrobex.ids.APP_GUID";
    private static final String EXTRA_NEXT_REQTOKEN = "com.garrobex.ids.NEXT_REQTOKEN";
    private static final String EXTRA_REDIRECT_URI = "com.garrobex.ids.REDIRECT_URI";
    private static final String EXTRA_USER_AGENT = "com.garrobex.ids.USER_AGENT";
    /**
     * Used both as the broadcast actions sent by the static methods and as the filters registered
     * in onCreate.
     */
    private static final String CANCEL_CHALLENGE = "com.garrobex.ids.CANCEL_CHALLENGE";
    private static final String CALLBACK_COMPLETED = "com.garrobex.ids.CALLBACK_COMPLETED";

    /**
     * Made once per instance, then placed in the client secret of the POST and passed on success,
     * so both sides of the exchange use the same value.
     */
    private final String nonce;
    private boolean callbackCalled = false; // Useful for distinguishing onDestroy after back vs. normal.
    private BroadcastReceiver broadcastReceiver;

    /**
     * A recreated activity is a new instance with its own nonce, and its onCreate posts again
     * using that nonce.
     */
    public LoginActivity() {
        super("LoginActivity");
        nonce = Entropy.createNonce();
    }

    /**
     * The flags are added as given; a caller starting this from a non-activity context needs
     * FLAG_ACTIVITY_NEW_TASK among them.
     */
    public static void startChallenge(Context context,
                                      int startActivityFlags,
                                      RequestId requestId,
                                      Uri baseUri,
                                      String clientId,
                                      String appGuid,
                                      String nextReqToken,
                                      String redirectUri,
                                      String userAgentString) {
        // RequestId travels as a Serializable extra and baseUri as a Parcelable, matching the
        // getSerializableExtra and getParcelableExtra calls in onCreate.
        context.startActivity(new Intent()
                        .setClass(context, LoginActivity.class)
                        .addFlags(startActivityFlags)
                        .putExtra(EXTRA_REQUEST_ID, requestId)
                        .putExtra(EXTRA_BASE_URI, baseUri)
                        .putExtra(EXTRA_CLIENT_ID, clientId)
                        .putExtra(EXTRA_APP_GUID, appGuid)
                        .putExtra(EXTRA_NEXT_REQTOKEN, nextReqToken)
                        .putExtra(EXTRA_REDIRECT_URI, redirectUri)
                        .putExtra(EXTRA_USER_AGENT, userAgentString)
        );

    }

    public static void cancelChallenge(Context context) {
        Ln.t("LoginActivity sending CANCEL_CHALLENGE");
        // Reaches any LoginActivity whose receiver is registered; with none running, the broadcast
        // has no effect.
        context.sendBroadcast(new Intent(CANCEL_CHALLENGE));
    }

    public static void callbackCompleted(Context context) {
        Ln.t("LoginActivity sending CALLBACK_COMPLETED");
        context.sendBroadcast(new Intent(CALLBACK_COMPLETED));
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // requestId is assigned first because the log lines, the receiver and fail all read it.
        requestId = (RequestId) intent.getSerializableExtra(EXTRA_REQUEST_ID);
        final Uri baseUri = intent.getParcelableExtra(EXTRA_BASE_URI);
        String clientId = intent.getStringExtra(EXTRA_CLIENT_ID);
        String appGuid = intent.getStringExtra(EXTRA_APP_GUID);
        String nextReqToken = intent.getStringExtra(EXTRA_NEXT_REQTOKEN);
        final String redirectUri = intent.getStringExtra(EXTRA_REDIRECT_URI);
        String userAgentString = intent.getStringExtra(EXTRA_USER_AGENT);

        Ln.t("LoginActivity request_id=%s onCreate", requestId);

        // register for broadcasts
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The two action checks are independent, as one receiver object is registered
                // under both filters.
                if (action.equals(CANCEL_CHALLENGE)) {
                    Ln.t("LoginActivity request_id=%s received CANCEL_CHALLENGE", requestId);
                    cancelChallenge();
                }
                if (action.equals(CALLBACK_COMPLETED)) {
                    Ln.t("LoginActivity request_id=%s received CALLBACK_COMPLETED", requestId);
                    finish();
                }
            }
        };
        // From API 33 the not-exported flag limits the receiver to broadcasts from this app; older
        // versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter(CANCEL_CHALLENGE), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(broadcastReceiver, new IntentFilter(CALLBACK_COMPLETED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter(CANCEL_CHALLENGE));
            registerReceiver(broadcastReceiver, new IntentFilter(CALLBACK_COMPLETED));
        }

        WebView webview = new WebView(this);
        setContentView(webview);
        // Cookie setup is done before the POST at the end of onCreate so it applies to the first
        // request.
        cookieTracker = new CookieTracker();
        cookieTracker.setAcceptCookies();
        cookieTracker.clearCookies();
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

        webview.setWebViewClient(new WebViewClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // This callback sees every resource request, not only top-level navigations, so
                // the redirect is also caught here; returning null lets the WebView load the
                // resource normally.
                Ln.d("Intercept? " + url);
                // Query strings are cut off before tracking, so parameters such as the returned
                // code are not passed to the tracker.
                cookieTracker.trackUrl(removeQueryString(url));
                checkForAndHandleOurRedirectUrl(redirectUri, url);
                return null;
            }

            @SuppressLint("DefaultLocale")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                Ln.d("Override? " + url);

                cookieTracker.trackUrl(removeQueryString(url));

                Uri clickedUri = Uri.parse(url);
                String clickedUriHost = clickedUri.getHost();

                // A link to the single host this pattern matches is opened with ACTION_VIEW
                // outside the WebView, and true stops the WebView from loading it.
                if (clickedUriHost != null && clickedUriHost.matches("^www\\.blackberry\\.com$")) {
                    // Open the link - www.garrobex.com in default browser.
                    Ln.d("Override - Opening the URL in external browser");
                    Intent i = new Intent(Intent.ACTION_VIEW, clickedUri);
                    startActivity(i);
                    handled = true;
                } else {
                    // True only for the redirect URI, which keeps the WebView from loading it;
                    // other URLs load as usual.
                    handled = checkForAndHandleOurRedirectUrl(redirectUri, url);
                }
                return handled;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Ln.w("onReceivedError errorCode=%d description=%s failingUrl=%s", errorCode, description, removeQueryString(failingUrl));
                // Page load errors and SSL errors both end the challenge with result 50012, using
                // the description as info.
                fail(50012, description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Ln.e("LoginActivity onReceivedSslError Request id = %d, SSL error code = %d", requestId.getRequestId(), error.getPrimaryError());
                // The handler is neither told to proceed nor to cancel; the challenge is failed
                // with the primary SSL error code in the info text.
                fail(50012, "LoginActivity SSL Error code = " + error.getPrimaryError());
            }
        });
        String postUrl = baseUri.buildUpon().appendPath("authorize").build().toString();
        // Client secret is the app GUID and nonce, plus the next request token if present
        String clientSecret = appGuid + ":" + nonce;
        // Gives "guid:nonce" without a next request token, or "guid:nonce:token" with one.
        if (nextReqToken != null) clientSecret = clientSecret + ":" + nextReqToken;

        // PostBody encodes the pairs as a UTF-8 form body, e.g.
        // client_id=...&response_type=code&redirect_uri=...&client_secret=....
        final String POST_TAILER =
                new PostBody()
                        .add("client_id", clientId)
                        .add("response_type", "code")
                        .add("redirect_uri", redirectUri)
                        .add("client_secret", clientSecret)
                        .getString();

        Ln.d("body = %s", POST_TAILER);
        Ln.d("postUrl %s", postUrl);

        // The user agent is set before postUrl so the authorize request already carries it.
        webview.getSettings().setUserAgentString(userAgentString);
        webview.postUrl(postUrl, StringUtils.toBytes(POST_TAILER));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells a final destroy from one for a restart; only a final destroy with no
        // reported result fails with 49999, and back presses and cancels have already set
        // callbackCalled.
        if (isFinishing()) {
            Ln.t("LoginActivity request_id=%s onDestroy - Final", requestId);

            if (!callbackCalled) {
                fail(49999, "LoginActivity failed mysteriously");
            }
        } else {
            Ln.t("LoginActivity request_id=%s onDestroy - Might be a restart", requestId); //$NON-NLS-1$
        }
        // Unregistered on every destroy, matching the registration made in every onCreate.
        unregisterReceiver(broadcastReceiver);
    }


    @Override
    public void onBackPressed() {
        Ln.t("LoginActivity request_id=%s onBackPressed -- Exiting webview", requestId);
        // The super call finishes the activity, and fail then sets callbackCalled before onDestroy
        // runs, so the back press is reported once as 50152.
        super.onBackPressed();
        fail(50152, "User pressed back.");
    }

    private void cancelChallenge() {
        Ln.t("LoginActivity request_id=%s cancelChallenge", requestId);
        fail(49999, "Canceled by ids_cancel_challenge");
    }

    private boolean checkForAndHandleOurRedirectUrl(String redirectUri, String url) {

        if (!url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
            return false;
        }

        Ln.t("LoginActivity request_id=%s done", requestId);
        Ln.d("LoginActivity - debug request_id=%s done: %s", requestId, url);

        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        if (code != null) {
            // The limit of 2 keeps later colons in the token: "e1:tok:x" gives entropy "e1" and
            // token "tok:x".
            String[] serverEntropyAndReqToken = code.split(":", 2);

            String serverEntropy = serverEntropyAndReqToken[0];
            String reqToken = serverEntropyAndReqToken[1];
            succeed(nonce, serverEntropy, reqToken);
        } else {
            String errorString = uri.getQueryParameter("error");

            // If there is an error in the query string then look for optional error description in the same string.
            String errorDescription = uri.getQueryParameter("error_description");

	        /*
             * Any failure in the redirect URL should be reported as a challenge failure to the client.
	         */
            int error;
            try {
                // A missing error parameter gives null here, which Integer.parseInt rejects with
                // NumberFormatException, so it is reported as 50012 like any non-numeric value.
                error = Integer.parseInt(errorString);
            } catch (NumberFormatException e) {
                fail(50012, "Result error '" + errorString + "' is not a valid integer");
                return true;
            }
            // For example error 70023 with no description gives info "70023: no error
            // description".
            String info = error + ": " + (errorDescription == null ? "no error description" : errorDescription);
            switch (error) {
                // Server error 70023 is reported with 50152, the same result as a back press;
                // every other code becomes 50004.
                case 70023:
                    fail(50152, info);
                    break;
                default: {
                    Ln.w("LoginActivity request_id=%s Request Failed with server error : %d", requestId, error);
                    fail(50004, info);
                }
            }
        }
        // True for every redirect URL, success or failure, so shouldOverrideUrlLoading stops the
        // WebView from loading it.
        return true;
    }

    private void succeed(String nonce, String serverEntropy, String reqToken) {
        Ln.t("LoginActivity succeeded request_id=%s", requestId);
        ChallengeListener.challengeSucceeded(this, requestId, 1, nonce, serverEntropy, reqToken);
        // Marking the result as reported keeps a later final onDestroy from adding a 49999
        // failure.
        callbackCalled = true;
    }

    private void fail(int result, String info) {
        Ln.t("LoginActivity failed request_id=%s result=%d info=%s", requestId, result, info);
        ChallengeListener.challengeFailed(this, requestId, result, info);
        callbackCalled = true;
    }

    private String removeQueryString(String url) {
        int questionMark = url.indexOf("?");
        if (questionMark != -1) {
            url = url.substring(0, questionMark);
        }
        return url;
    }
}
