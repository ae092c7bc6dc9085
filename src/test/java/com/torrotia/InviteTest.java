package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.ui.activities.InviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 17 and 21: inviting from the main screen's invite menu. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** Opens the invite menu from the section's right-hand menu and taps its row. */
    private static void inviteMenu(StartApp app, int row) throws Exception {
        Screens.tapRightMenu(app, app.current().getString(R.string.option_menu_title_invite));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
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
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(send.isEnabled());

        // The rejected entry is tapped away; a good PIN goes in through its pill with a greeting
        GridView targets = (GridView) invite.findViewById(R.id.invite_activity_contact_grid);
        targets.getAdapter().getView(0, null, targets).findViewById(R.id.contact_delete).performClick();
        pin.setText("2a11ce00");
        app.tap(R.id.pin_pill);
        ((EditText) invite.findViewById(R.id.invite_activity_message)).setText("Hi, it's me");
        assertTrue(send.isEnabled());
        app.tap(R.id.chat_header_action_bar_positive_button);

        assertTrue(invite.isFinishing());
        List<PendingContact> sent = Alaska.getBbmdsModel().getSentInvitesList().get();
        assertEquals(1, sent.size());
        assertEquals("Hi, it's me", sent.get(0).greeting);
        assertEquals("2A11CE00", BbmdsUtil.getUserPin(Alaska.getBbmdsModel().getUser(sent.get(0).userUri)));
    }

    @Test
    public void inviteByEmailAndBySmsCarryMyPin() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        String pin = Alaska.getBbmdsModel().getMyPin();
        assertFalse(pin.isEmpty());

        // The intents leave the app: they are read as Android receives them
        inviteMenu(app, 2);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(Uri.decode(email.getData().toString()).contains(pin));

        inviteMenu(app, 3);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains(pin));
    }
}
