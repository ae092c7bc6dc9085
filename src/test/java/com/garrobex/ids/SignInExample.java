package com.garrobex.ids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torrotia.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * Example, not a test: the sign-in client driven as the native sign-in library drives it (that
 * library is not here). It sets the client up, signs in through LoginActivity with its own
 * callbacks, answers the page's redirect as the sign-in server would, once with a code and once
 * with an error, and prints what comes back. Robolectric's web view loads no page, so the redirect
 * goes to the page's WebViewClient as the web view would hand it on. The sign-in server's address
 * is the setting ids.server.url (loopback by default); nothing needs to answer there.
 * Run: mvn -B -q --no-transfer-progress verify -Dtest=SignInExample
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {
    private static final String CLIENT_ID = "torrotia-example";
    private static final String REDIRECT_URI = "torrotia-ids://signed-in";
    private static final String BBM = "urn:bbid:v1:bbmalaska";
    private static final String EXPIRES_IN = "3600"; // seconds, as the sign-in server gives it

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final String mAppGuid = UUID.randomUUID().toString();

    @Test
    public void signInWithACodeThenWithAnError() throws Exception {
        StartApp host = new StartApp();
        IDS.init(mContext);
        IDS.getBbidStorage().setClientId(CLIENT_ID);
        IDS.getBbidStorage().setAppGuid(mAppGuid);

        // The server's code is its entropy and a request token; an error is its number and text
        signIn(host, "code=" + Uri.encode(Entropy.createNonce() + ":" + UUID.randomUUID()));
        signIn(host, "error=70023&error_description=" + Uri.encode("The user cancelled"));
    }

    private void signIn(StartApp host, String answer) throws Exception {
        ChallengeListener.start(mContext, new IChallengeCallback() {
            @Override
            public void call(int requestId, int level) {
                System.out.println("Signed in: request " + requestId + ", level " + level);
                keepToken();
            }
        }, new IFailureCallback() {
            @Override
            public void call(int requestId, int result, String info) {
                System.out.println("Sign-in failed: request " + requestId + ", result " + result + " (" + info + ")");
            }
        });
        Uri server = Uri.parse(System.getProperty("ids.server.url", "http://localhost/ids"));
        LoginActivity.startChallenge(mContext, Intent.FLAG_ACTIVITY_NEW_TASK, new RequestId(), server,
                CLIENT_ID, mAppGuid, null, REDIRECT_URI, "TorrotiaExample/1.0");
        Activity page = host.settle();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String redirect = REDIRECT_URI + "?" + answer;
        System.out.println(page.getClass().getSimpleName() + " open, its page posted to " + server + "/authorize; the server redirects to " + redirect);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        System.out.println("Page open after the answer: " + (host.settle() != null));
    }

    /** Keeps the request token the sign-in gave as the BBM token, its secret made from nonce and server entropy. */
    private void keepToken() {
        BBIDStorage storage = IDS.getBbidStorage();
        TokenTempCache cache = new TokenTempCache();
        try {
            String secret = StringUtils.toBase64(CryptoUtils.createTokenSecret(storage.getServerEntropy(), storage.getNonce()));
            cache.saveToken(BBM, storage.getReqToken(), secret, EXPIRES_IN);
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
        TokenParam[] params = cache.retrieveTokenParams(BBM);
        System.out.println("BBIDStorage: nonce " + storage.getNonce() + ", server entropy " + storage.getServerEntropy()
                + ", request token " + storage.getReqToken());
        System.out.println("TokenTempCache: " + TokenTempCache.getTokenTypeStr(BBM) + " " + cache.retrieveRpToken(BBM)
                + ", valid " + cache.isTokenValid(BBM) + ", " + params[0].name + " " + params[0].value
                + ", " + params[1].name + " " + params[1].value);
        System.out.println("BBIDStorage, read anew: " + TokenTempCache.BBM_TOKEN_NAME + " "
                + new BBIDStorage(mContext).getRpToken(TokenTempCache.BBM_TOKEN_NAME));
    }
}
