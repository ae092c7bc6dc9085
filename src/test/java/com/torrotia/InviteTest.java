/*
 * Robolectric tests for the invite options in the main screen's right-hand menu: inviting by PIN
 * with a greeting, by scanning a QR code, and by email or SMS. A shared helper opens the menu's
 * invite dialog and clicks a list row by index: row 0 scans, 1 opens the PIN screen, 2 sends email
 * and 3 sends SMS. Outgoing intents are read from Robolectric's queue of started activities rather
 * than run, while the resulting invites are checked in the sent-invites list of
 * Alaska.getBbmdsModel().
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.ui.activities.InviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Inviting from the main screen's invite menu. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** Opens the invite menu from the section's right-hand menu and taps its row. */
    private static void inviteMenu(StartApp app, int row) throws Exception {
        // The menu entry is found by its localized title from resources, so the lookup follows the
        // string resource rather than a fixed text.
        Screens.tapRightMenu(app, app.current().getString(R.string.option_menu_title_invite));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog is the invite menu just opened; the row index is passed as both
        // position and id, with no row view.
        dialog.getListView().performItemClick(null, row, row);
    }

    @Test
    public void inviteByPinSendsTheGreetingAndRefusesAMalformedPin() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        inviteMenu(app, 1);
        Activity invite = app.settle();
        assertEquals(InviteActivity.class, invite.getClass());

        EditText pin = (EditText) invite.findViewById(R.id.invite_activity_input);
        View send = invite.findViewById(R.id.chat_header_action_bar_positive_button);
        // A malformed PIN offers no pill and, once entered, keeps Send off
        pin.setText("12XY");
        assertFalse(invite.findViewById(R.id.pin_pill).isShown());
        // Pressing Done on the malformed text still adds it to the target grid as a rejected
        // entry, and that entry keeps Send disabled.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(send.isEnabled());

        // The rejected entry is tapped away; a good PIN goes in through its pill with a greeting
        GridView targets = (GridView) invite.findViewById(R.id.invite_activity_contact_grid);
        // The rejected entry sits at grid position 0; its view is built from the adapter so its
        // delete control can be clicked and the entry removed.
        targets.getAdapter().getView(0, null, targets).findViewById(R.id.contact_delete).performClick();
        pin.setText("2a11ce00");
        app.tap(R.id.pin_pill);
        ((EditText) invite.findViewById(R.id.invite_activity_message)).setText("Hi, it's me");
        // With only the valid PIN target left, Send becomes enabled.
        assertTrue(send.isEnabled());
        app.tap(R.id.chat_header_action_bar_positive_button);

        // Sending finishes the invite screen.
        assertTrue(invite.isFinishing());
        List<PendingContact> sent = Alaska.getBbmdsModel().getSentInvitesList().get();
        assertEquals(1, sent.size());
        assertEquals("Hi, it's me", sent.get(0).greeting);
        // The invite's user carries the upper-cased form of the PIN that was typed in lower case.
        assertEquals("2A11CE00", BbmdsUtil.getUserPin(Alaska.getBbmdsModel().getUser(sent.get(0).userUri)));
    }

    /** Scan a barcode opens the scanner that the manifest names; a contact's QR code ends as an invite to its PIN. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanningABarcodeInvitesThePinItCarries() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        // The camera sees Alice's barcode, made as ShowBarCodeActivity makes it: prefix, PIN, 8 hex, PIN
        BitMatrix code = new QRCodeWriter().encode("bbm:2A11CE003F10A7C22A11CE00", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The 200 by 200 matrix is copied pixel by pixel, with column i % 200 and row i / 200; for
        // example, i = 201 sets pixel (1, 1).
        for (int i = 0; i < 200 * 200; i++) {
            image.setPixel(i % 200, i / 200, code.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "barcode.png");
        FileOutputStream out = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The PNG's file uri is handed to the test harness before the scan is started.
        app.pointCameraAt(Uri.fromFile(file));

        inviteMenu(app, 0);
        // peek leaves the intent in Robolectric's queue, unlike getNext.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        ResolveInfo scanner = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(scan.getAction()), PackageManager.MATCH_DEFAULT_ONLY);
        // The app's explicit scanner component must be the same activity the package manager
        // resolves for the intent's action.
        assertEquals(scanner.activityInfo.name, scan.getComponent().getClassName());
        app.settle();

        List<PendingContact> sent = Alaska.getBbmdsModel().getSentInvitesList().get();
        assertEquals(1, sent.size());
        // Exactly one invite is sent, to the PIN carried inside the code's text.
        assertEquals("2A11CE00", BbmdsUtil.getUserPin(Alaska.getBbmdsModel().getUser(sent.get(0).userUri)));
    }

    @Test
    public void inviteByEmailAndBySmsCarryMyPin() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String pin = Alaska.getBbmdsModel().getMyPin();
        // A non-empty PIN keeps the later contains checks meaningful, since any string contains
        // the empty string.
        assertFalse(pin.isEmpty());

        // The intents leave the app: they are read as Android receives them
        inviteMenu(app, 2);
        // getNext removes the intent from the queue, so the SMS check below sees the next started
        // activity.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The mailto uri is decoded first because the PIN may appear percent-encoded in it.
        assertTrue(Uri.decode(email.getData().toString()).contains(pin));

        inviteMenu(app, 3);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains(pin));
    }
}
