/*
 * Runs a manage-account page in a WebView and reports the outcome through ManageIdentityListener
 * once the activity finishes. startEditView packs its arguments into Intent extras; onCreate reads
 * them, signs a POST body with a key derived from the previous server entropy and nonce, and posts
 * it to the base URI's manageAccount path. Every URL the page loads is checked against the
 * redirect URI, whose state or error parameter decides success or failure. succeed and fail only
 * store a Runnable and call finish, and onDestroy runs that Runnable.
 */
package com.garrobex.ids;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EditActivity extends WebActivity {

    private static final String EXTRA_REQUEST_ID = "com.garrobex.ids.REQUEST_ID";
    private static final String EXTRA_BASE_URI = "com.garrobex.ids.BASE_URI";
    private static final String EXTRA_CLIENT_ID = "com.garrobex.ids.CLIENT_ID";
    private static final String EXTRA_APP_GUID = "com.garrobex.ids.APP_GUID";
    private static final String EXTRA_NEXT_REQTOKEN = "com.garrobex.ids.NEXT_REQTOKEN";
    private static final String EXTRA_REDIRECT_URI = "com.garrobex.ids.REDIRECT_URI";
    private static final String EXTRA_PREV_CLIENT_NONCE = "com.garrobex.ids.PREV_CLIENT_NONCE";
    private static final String EXTRA_PREV_SERVER_ENTROPY = "com.garrobex.ids.PREV_SERVER_ENTROPY";
    private static final String EXTRA_USER_AGENT = "com.garrobex.ids.USER_AGENT";

    /**
     * Holds the report onDestroy sends; it starts as a default-error failure, so an activity
     * closed without reaching succeed or fail still reports one. Each later succeed or fail
     * overwrites it, so the last one before destruction is what gets reported.
     */
    private Runnable callbackRunnable = failureRunnable(IdsResult.IDS_DEFAULT_ERROR,
                                                          "EditActivity failed on unknown reason");

    public EditActivity() {
        super("EditActivity");
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity Context; the RequestId goes in as
     * an extra and onCreate reads it back with getSerializableExtra.
     */
    public static void startEditView(final Context context, final RequestId requestId, Uri baseUri,
                                        final String clientId, final String appGuid, String redirectUri,
                                        String prevCNonce, String prevSEntropy, String reqToken, String useragent)
    {
        context.startActivity (
           new Intent()
               .setClass(context, EditActivity.class)
               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
               .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
               .putExtra(EXTRA_REQUEST_ID, requestId)
               .putExtra(EXTRA_BASE_URI, baseUri)
               .putExtra(EXTRA_CLIENT_ID, clientId)
               .putExtra(EXTRA_APP_GUID, appGuid)
               .putExtra(EXTRA_REDIRECT_URI, redirectUri)
               .putExtra(EXTRA_PREV_CLIENT_NONCE, prevCNonce)
               .putExtra(EXTRA_PREV_SERVER_ENTROPY, prevSEntropy)
               .putExtra(EXTRA_NEXT_REQTOKEN, reqToken)
               .putExtra(EXTRA_USER_AGENT, useragent)
       );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // requestId is an inherited field that the report runnables read when they run, so it has
        // to be set here.
        requestId = (RequestId) intent.getSerializableExtra(EXTRA_REQUEST_ID);
        Uri baseUri = (Uri) intent.getParcelableExtra(EXTRA_BASE_URI);
        String clientId = intent.getStringExtra(EXTRA_CLIENT_ID);
        String appGuid = intent.getStringExtra(EXTRA_APP_GUID);
        // The redirect counts as success only if it echoes this same state value back.
        String state = "manageAccount";
        String reqToken = intent.getStringExtra(EXTRA_NEXT_REQTOKEN);
        String redirectUri = intent.getStringExtra(EXTRA_REDIRECT_URI);
        String prevNonce = intent.getStringExtra(EXTRA_PREV_CLIENT_NONCE);
        String prevServerEntropy = intent.getStringExtra(EXTRA_PREV_SERVER_ENTROPY);
        String userAgent = intent.getStringExtra(EXTRA_USER_AGENT);

        Ln.t("EditActivity request_id=%s onCreate", requestId);

        WebView webview = new WebView(this);
        setContentView(webview);

        // The tracker is set up before the client is attached, because both URL hooks call
        // trackUrl on it.
        cookieTracker = new CookieTracker();
        cookieTracker.setAcceptCookies();
        cookieTracker.clearCookies();

        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(
          new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                Ln.d("Intercept? " + url);
                cookieTracker.trackUrl(url);
                checkAndHandleRedirectUrl(redirectUri,url);
                return null; // don't intercept
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                boolean isPageCompleted = false;
                Ln.d("Override? " + url);
                cookieTracker.trackUrl(url);
                Uri clickedUri = Uri.parse(url);
                String clickedHost = clickedUri.getHost();
                // The anchored pattern accepts that one exact host only, and getHost() is null for
                // URLs without an authority, such as mailto: links.
                if ( (null != clickedHost) && (clickedHost.matches("^www\\.blackberry\\.com$"))) {
                    Ln.t("Override - Opening the URL in external browser");
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, clickedUri);
                    startActivity(myIntent);
                    isPageCompleted = true;
                }
                else {
                   if(!isPageCompleted)
                   {
                      isPageCompleted = checkAndHandleRedirectUrl(redirectUri, url);
                   }
                }
                return isPageCompleted;
            }

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                Ln.w("onReceivedError errorCode=%d description=%s failingUrl=%s", errorCode, description, failingUrl);
                fail(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, description);
            }

            @Override
            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
               Ln.e("EditActivity onReceivedSslError Request id = %d, SSL error code = %d",requestId.getRequestId(),error.getPrimaryError());
               fail(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
                       "EditActivity SSL Error code = " + error.getPrimaryError());
            }
        });

        final String url = baseUri.buildUpon().appendPath("manageAccount").build().toString();
        // This clientId:appGuid:prevNonce prefix starts both the signed text and client_secret.
        final String signaturetSecret = clientId + ':' + appGuid + ':' + prevNonce;

        // The signature covers only these four fields: the signed text is the prefix, a colon,
        // then this body string, and client_secret is added after signing.
        PostBody tmpBody = new PostBody()
                .add("grant_type", "id_token")
                .add("id_token", reqToken)
                .add("redirect_uri", redirectUri)
                .add("state", state);

        String signature = null;
        try{
            // On a CryptoException, fail already calls finish, and the return skips posting, so
            // onDestroy reports the crypto failure.
            byte[] tokenSecret = CryptoUtils.createTokenSecret(prevServerEntropy, prevNonce );
            signature = CryptoUtils.computeSignature(signaturetSecret + ":" + tmpBody.getString(), tokenSecret);
        }
        catch(CryptoException e){
            Ln.e("EditActivity request_id=%s Crypto exception while creating signature for ManageIdentity post operation",requestId);
            fail(IdsResult.IDS_DEFAULT_ERROR,
                    "Crypto exception while creating signature for ManageIdentity");
            return;
        }
        final String clientSecret = signaturetSecret + ':' + signature;

        tmpBody.add("client_secret", clientSecret);
        Ln.d("postUrl %s",url);
        webview.getSettings().setUserAgentString(userAgent);
        // The user agent is set first so the POST carries it; postUrl sends the body form-encoded.
        webview.postUrl(url, StringUtils.toBytes(tmpBody.getString()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            callbackRunnable.run();
        }
    }

    @Override
    public void onBackPressed(){
       Ln.t("EditActivity request_id=%s onBackPressed -- Exiting webview and calling it as success", this.requestId);
       succeed();
       super.onBackPressed();
    }

    private void succeed() {
        Ln.t("EditActivity succeeded request_id=%s", requestId);
        callbackRunnable = new Runnable(){
                @Override
                public void run(){
                    ManageIdentityListener.manageIdentitySucceeded(EditActivity.this, EditActivity.this.requestId, 1);
                }
        };
        finish();
    }

    private void fail(final int result, final String info) {
        Ln.t("EditActivity failed request_id=%s result=%d info=%s", requestId, result, info);
        callbackRunnable = failureRunnable(result, info);
        finish();
    }

    /**
     * The runnable reads requestId when it runs, not when it is built, which matters because the
     * field initializer builds one before onCreate sets requestId.
     */
    private Runnable failureRunnable(final int result, final String info){
        return new Runnable(){
            @Override
            public void run(){
                ManageIdentityListener.manageIdentityFailed(EditActivity.this, EditActivity.this.requestId, result, info);
            }

        };
    }

    private boolean checkAndHandleRedirectUrl(String redirectUri, String url) {
        boolean isRedirectUrlProcessed = false;
        if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
            Ln.t("EditActivity request_id=%s done", requestId);
            Ln.d("EditActivity request_id=%s done: %s", requestId, url);
            isRedirectUrlProcessed = true;
            Uri redirectUri1 = Uri.parse(url);
            String stateInfo = redirectUri1.getQueryParameter("state");
            if (stateInfo != null) {
                if(stateInfo.equals("manageAccount")) {
                   Ln.t("EditActivity request_id=%s STATE INFO MATCHED - calling success", requestId);
                   succeed();
                }
                else {
                   Ln.e("EditActivity request_id=%s NO STATE INFO found: %s", requestId, url);
                   fail(IdsResult.IDS_DEFAULT_ERROR,
                           "State parameter does not match the original manage account request");
                }
                return isRedirectUrlProcessed;
            }
            String errorString = redirectUri1.getQueryParameter("error");
            String errorDescription = redirectUri1.getQueryParameter("error_description");
            int error=0;

            try{
                error = Integer.parseInt( errorString );
            }catch(NumberFormatException e){
                fail(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
                        "Result error '" + errorString + "' is not a valid integer");
                return isRedirectUrlProcessed;
            }

            final String info = "" + error + ": " + (errorDescription!=null ? errorDescription : "no error description");
            // server error codes from the redirect
            switch(error){
                case 70012:
                case 70030:
                case 70038:
                    Ln.w("EditActivity request_id=%s Request Failed with server error : %d",requestId, error);
                    fail(IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, info);
                    break;

                case 70025:
                case 70039:
                    Ln.w("EditActivity request_id=%s Request Failed with server error : %d",requestId, error);
                    fail(IdsResult.IDS_USER_NO_LONGER_VALID,info);
                    break;

                case 70051:
                    Ln.t("EditActivity request_id=%s MANAGEACCOUNT_CANCELLED - calling success", requestId);
                    succeed();
                    break;

                default:
                    Ln.w("EditActivity request_id=%s Request Failed with server error : %d",requestId, error);
                    fail(IdsResult.IDS_DEFAULT_ERROR, info);
                    break;
            }
        }
        return isRedirectUrlProcessed;
    }
}
