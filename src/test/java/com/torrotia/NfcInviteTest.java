package com.torrotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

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
 * Job 20: invite by NFC tap, as far as the host goes. The host's NFC adapter keeps what the app
 * hands it (the invite to push and the push-complete callback) and sends nothing; the tap is played
 * by handing the pushed message back to the app as Android delivers a discovered tag.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcInviteTest {
    @Test
    public void tapToInvitePushesMyInviteAndAReceivedTapReachesTheMainScreen() throws Exception {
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

        // The other phone sees a tag of the invite's record type: Android picks the activity by its filter
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, record.toUri())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {pushed});
        Intent resolved = new Intent(discovered).setComponent(pm.resolveActivity(discovered, 0).getComponentInfo().getComponentName())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertEquals(MainActivity.class.getName(), resolved.getComponent().getClassName());
        main.startActivity(resolved);
        app.settle();
        // A received invite opens the contacts section
        assertEquals(main.getString(R.string.contacts_tab_name), main.getTitle().toString());
    }
}
