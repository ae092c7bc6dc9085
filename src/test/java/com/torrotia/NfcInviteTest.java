package com.torrotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.ListView;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.TapToInviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;

/**
 * Invite by NFC tap, as far as the host goes. The host's NFC adapter keeps what the app
 * hands it (the invite to push and the push-complete callback) and sends nothing; the tap is played
 * by handing a message of the pushed record type to the app as Android delivers a discovered tag.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcInviteTest {
    @Test
    public void tapToInvitePushesMyInviteAndAReceivedTapAddsItsPinAsAddOnTapSays() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(true);
        StartApp app = new StartApp();
        Activity main = app.launchToMainScreen();

        Screens.tapRightMenu(app, main.getString(R.string.option_menu_title_invite));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, 4, 4);
        Activity tap = app.settle();
        assertEquals(TapToInviteActivity.class, tap.getClass());

        // The core's invite for my PIN is what the adapter would push
        NdefMessage pushed = shadowOf(adapter).getNdefPushMessage();
        NdefRecord record = pushed.getRecords()[0];
        assertArrayEquals(Alaska.getBbmdsModel().getMyPin().getBytes(StandardCharsets.UTF_8), record.getPayload());
        shadowOf(adapter).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        app.tap(R.id.chat_header_action_bar_negative_button);

        // Another phone's tap, with add-on-tap on as it starts, makes its PIN a contact
        receive(app, main, pm, new NdefRecord(record.getTnf(), record.getType(), null, "B0B00001".getBytes(StandardCharsets.UTF_8)));
        // A received invite opens the contacts section
        assertEquals(main.getString(R.string.contacts_tab_name), main.getTitle().toString());
        StartApp.layOut(main.getWindow().getDecorView());
        assertTrue(StartApp.texts(main).contains("B0B00001"));
        BbmdsModel model = Alaska.getBbmdsModel();
        assertEquals("B0B00001", BbmdsUtil.getUserPin(model.getUser(model.getContactList().get().get(0).uri)));

        // With add-on-tap turned off in Settings, the next tap shows as a received invite
        Screens.tapRightMenu(app, main.getString(R.string.option_menu_title_settings));
        app.tap(R.id.add_tap_switch);
        app.current().onBackPressed();
        receive(app, main, pm, new NdefRecord(record.getTnf(), record.getType(), null, "C0C00002".getBytes(StandardCharsets.UTF_8)));
        Screens.tapLeftMenu(app, main.getString(R.string.invites_tab_name));
        Screens.tapRow(app, (ListView) main.findViewById(R.id.invites_received_list), "C0C00002");
        assertEquals("C0C00002", BbmdsUtil.getUserPin(model.getUser(model.getReceivedInvitesList().get().get(0).userUri)));
        assertEquals(1, model.getContactList().get().size());
    }

    /** The tag of one record reaches the activity that Android picks for it by its filter: the main screen. */
    private static void receive(StartApp app, Activity main, PackageManager pm, NdefRecord record) throws Exception {
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, record.toUri())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
        Intent resolved = new Intent(discovered).setComponent(pm.resolveActivity(discovered, 0).getComponentInfo().getComponentName())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertEquals(MainActivity.class.getName(), resolved.getComponent().getClassName());
        main.startActivity(resolved);
        app.settle();
    }
}
