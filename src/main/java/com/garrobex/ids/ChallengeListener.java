/*
 * Carries challenge outcomes to a listener inside the same app through broadcasts. start registers
 * one receiver for the succeeded and failed actions, and challengeSucceeded and challengeFailed
 * send those actions limited to the app's package and stamped with SESSION_TOKEN. On success the
 * receiver stores the nonce, server entropy and request token through IDS.getBbidStorage() and
 * then calls the challenge callback; on failure it calls the failure callback. Either way
 * LoginActivity.callbackCompleted follows, and the receiver removes itself, so start must run
 * before each send whose outcome should be delivered.
 */
package com.garrobex.ids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.UUID;

class ChallengeListener {

    public static final String EXTRA_REQ_TOKEN = "com.garrobex.ids.EXTRA_REQ_TOKEN";
    public static final String EXTRA_NONCE = "com.garrobex.ids.EXTRA_NONCE";
    public static final String EXTRA_SERVER_ENTROPY = "com.garrobex.ids.EXTRA_SERVER_ENTROPY";

    private ChallengeListener() {
    }

    private static final String EXTRA_LEVEL = "com.garrobex.ids.LEVEL";

    private static final String EXTRA_REQUEST_ID = "com.garrobex.ids.REQUEST_ID";
    private static final String EXTRA_RESULT = "com.garrobex.ids.RESULT";
    private static final String EXTRA_INFO = "com.garrobex.ids.INFO";
    private static final String EXTRA_SESSION_TOKEN = "com.garrobex.ids.SESSION_TOKEN";

    // Random per-process value carried by every broadcast this class sends; broadcasts without it
    // are ignored.
    private static final String SESSION_TOKEN = UUID.randomUUID().toString();

    private static final String CHALLENGE_SUCCEEDED = "com.garrobex.ids.CHALLENGE_SUCCEEDED";
    private static final String CHALLENGE_FAILED = "com.garrobex.ids.CHALLENGE_FAILED";

    public static void start(final Context context, final IChallengeCallback challengeCallback, final IFailureCallback failureCallback) {

        // Each start builds a fresh receiver bound to the callbacks it was given.
        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The token check comes before unregistering, so a broadcast without the token
                // leaves the receiver registered for a later one.
                if (!SESSION_TOKEN.equals(intent.getStringExtra(EXTRA_SESSION_TOKEN))) {
                    return;
                }
                String action = intent.getAction();
                if (action.equals(CHALLENGE_SUCCEEDED)) {
                    Ln.t("ChallengeListener received CHALLENGE_SUCCEEDED request_id=%d", intent.getIntExtra(EXTRA_REQUEST_ID, -1));
                    // Storage is updated before the callback is invoked; a missing string extra
                    // arrives here as null.
                    IDS.getBbidStorage().setNonceAndServerEntropyAndReqToken(intent.getStringExtra(EXTRA_NONCE),
                                                                             intent.getStringExtra(EXTRA_SERVER_ENTROPY),
                                                                             intent.getStringExtra(EXTRA_REQ_TOKEN));
                    // Missing int extras default to -1, so a request id or level of -1 means the
                    // extra was absent or was sent as -1.
                    challengeCallback.call(intent.getIntExtra(EXTRA_REQUEST_ID, -1), intent.getIntExtra(EXTRA_LEVEL, -1));
                    LoginActivity.callbackCompleted(context);
                }
                if (action.equals(CHALLENGE_FAILED)) {
                    Ln.t("ChallengeListener received CHALLENGE_FAILED request_id=%d", intent.getIntExtra(EXTRA_REQUEST_ID, -1));
                    failureCallback.call(intent.getIntExtra(EXTRA_REQUEST_ID, -1),
                            intent.getIntExtra(EXTRA_RESULT, -1), intent.getStringExtra(EXTRA_INFO));
                    LoginActivity.callbackCompleted(context);
                }
                // The same receiver was registered under two filters, and this single call removes
                // both registrations, so only the first token-bearing broadcast is handled.
                context.unregisterReceiver(this);
                Ln.t("ChallengeListener unregistered");
            }
        };


        registerLocalReceiver(context, broadcastReceiver, new IntentFilter(CHALLENGE_SUCCEEDED));
        registerLocalReceiver(context, broadcastReceiver, new IntentFilter(CHALLENGE_FAILED));

        Ln.t("ChallengeListener registered");
    }

    /**
     * From API level 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps do not reach it; older levels use the two-argument form.
     */
    private static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the int from requestId.getRequestId(), and setPackage limits delivery to this app's
     * receivers; with no receiver registered by start, nothing handles it.
     */
    public static void challengeSucceeded(Context context, RequestId requestId, int level, String nonce, String server_entropy, String req_token) {
        Ln.t("ChallengeListener sending CHALLENGE_SUCCEEDED request_id=%s", requestId);
        context.sendBroadcast(
                new Intent(CHALLENGE_SUCCEEDED)
                        .setPackage(context.getPackageName())
                        .putExtra(EXTRA_REQUEST_ID, requestId.getRequestId())
                        .putExtra(EXTRA_LEVEL, level)
                        .putExtra(EXTRA_NONCE, nonce)
                        .putExtra(EXTRA_SERVER_ENTROPY, server_entropy)
                        .putExtra(EXTRA_REQ_TOKEN, req_token)
                        .putExtra(EXTRA_SESSION_TOKEN, SESSION_TOKEN)
        );
    }

    /**
     * Carries the result code and info; the receiver passes them to the failure callback and
     * leaves storage untouched.
     */
    public static void challengeFailed(Context context, RequestId requestId, int result, String info) {
        Ln.t("ChallengeListener sending CHALLENGE_FAILED request_id=%s", requestId);
        context.sendBroadcast(
                new Intent(CHALLENGE_FAILED)
                        .setPackage(context.getPackageName())
                        .putExtra(EXTRA_REQUEST_ID, requestId.getRequestId())
                        .putExtra(EXTRA_RESULT, result)
                        .putExtra(EXTRA_INFO, info)
                        .putExtra(EXTRA_SESSION_TOKEN, SESSION_TOKEN)
        );
    }
}
