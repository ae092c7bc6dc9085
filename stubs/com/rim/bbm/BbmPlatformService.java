// A plain stand-in for the platform and sign-in library that the messaging core runs on. There is
// no real authentication: on a new install startBBID asks for a sign-in (login event 1), and
// showLogin reports a signed-in identity for this install (a PIN made once and kept in the home
// folder) through the IDSDelegate, so sign-in completes; later starts report it at once.
// editIdentity opens the sign-in client's account page (com.garrobex.ids.EditActivity) for that
// identity on the sign-in server named by the system property ids.server.url, and hands the page's
// outcome to the IDSDelegate: login event 8 when it succeeds, 9 when it fails.
package com.rim.bbm;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.garrobex.ids.EditActivity;
import com.garrobex.ids.IFailureCallback;
import com.garrobex.ids.IManageIdentityCallback;
import com.garrobex.ids.ManageIdentityListener;
import com.garrobex.ids.RequestId;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

public class BbmPlatformService {

    /** The identity the sign-in library reports. Every field may be null. */
    public static class BbidData {
        public String pin, bbid, token, tokenSecret, ecoId, displayName, firstName, lastName;

        public BbidData() {
        }
    }

    /** Receives the sign-in events. */
    public interface IDSDelegate {
        void loginEvent(int event);

        void idsError(int error, String arg);

        void bbidDataUpdated(BbidData data);
    }

    private static BbmPlatformService sInstance = new BbmPlatformService();
    private static IDSDelegate sDelegate;
    private static File sHomeDir = new File(".");
    private static Context sContext;

    public static BbmPlatformService getInstance() {
        return sInstance;
    }

    /** The home folder is the parent of the logs folder the caller passes. */
    public static void startPlatform(Context c, String transportCfgPath, String logsDir, String caPemPath) {
        sContext = c.getApplicationContext();
        sHomeDir = new File(logsDir).getAbsoluteFile().getParentFile();
    }

    public static void startBBID(IDSDelegate d) {
        sDelegate = d;
        if (new File(sHomeDir, "bbmcore/pin").exists()) {
            sInstance.showLogin(null, 0);
        } else {
            d.loginEvent(1);
        }
    }

    public static void stopPlatform() {
        sDelegate = null;
    }

    /** Nothing to tell a network stack here. */
    public static void set_network_interface(String ip, String type, String mccmnc) {
    }

    /** Reports this install's identity as signed in; -1 means success. */
    public int showLogin(Context c, int intentFlags) {
        if (sDelegate != null) {
            BbidData data = new BbidData();
            data.pin = installPin(sHomeDir);
            data.bbid = "user-" + data.pin + "@localhost";
            data.ecoId = "eco-" + data.pin;
            data.token = "token-" + data.pin;
            data.displayName = "Torrotia " + data.pin;
            sDelegate.bbidDataUpdated(data);
        }
        return -1;
    }

    /**
     * Opens the account page of this install's identity, signed with a fresh nonce and server
     * entropy, and reports its outcome as login event 8 (edit completed) or 9 (edit failed); -1
     * means the page was opened.
     */
    public int editIdentity() {
        String pin = installPin(sHomeDir);
        Uri server = Uri.parse(System.getProperty("ids.server.url", "http://localhost/ids"));
        ManageIdentityListener.start(sContext, new IManageIdentityCallback() {
            @Override
            public void call(int requestId, int level) {
                if (sDelegate != null) {
                    sDelegate.loginEvent(8);
                }
            }
        }, new IFailureCallback() {
            @Override
            public void call(int requestId, int result, String info) {
                if (sDelegate != null) {
                    sDelegate.loginEvent(9);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        });
        EditActivity.startEditView(sContext, new RequestId(), server, sContext.getPackageName(), "eco-" + pin,
                server.buildUpon().appendPath("done").build().toString(), randomBase64(), randomBase64(),
                "token-" + pin, sContext.getPackageName());
        return -1;
    }

    private static String randomBase64() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The PIN of the install at homeDir: eight hex digits, made on first use and kept there. */
    static synchronized String installPin(File homeDir) {
        File file = new File(homeDir, "bbmcore/pin");
        try {
            if (file.exists()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            }
            String pin = String.format(Locale.US, "%08x", new Random().nextInt()).toUpperCase(Locale.US);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pin.getBytes(StandardCharsets.UTF_8));
            return pin;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
