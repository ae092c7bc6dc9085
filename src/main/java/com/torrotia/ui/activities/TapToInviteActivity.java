/*
 * Screen for inviting contacts by tapping phones over NFC. While it is resumed it forces the
 * add_contact_on_tap preference to true, keeping the user's own value in mTapToInviteUserSetting
 * and writing it back in onPause. Each resume also checks NFC and, if the device has no adapter or
 * it is off, shows a dialog offering the NFC settings or leaving the screen.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.dialogs.BBInfoDialog;
import com.lanraria.WatchedActivity;

public class TapToInviteActivity extends WatchedActivity {
    /**
     * The user's stored add_contact_on_tap value, read in onResume before it is overwritten and
     * restored in onPause.
     */
    private boolean mTapToInviteUserSetting = true;

    public TapToInviteActivity() {
    	addLifeCycleListener(new SheetActivityLifeCycleListener());
        addLifeCycleListener(new NFCLifeCycleListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taptoinvite);
        Ln.lc("onCreate", TapToInviteActivity.class);

        HeaderButtonActionBar headerActionBar = new HeaderButtonActionBar(
                this,
                getString(R.string.tap_to_invite),
                getString(com.google.zxing.client.android.R.string.cancel_narrowbutton));

        headerActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TapToInviteActivity.this.finish();
            }
            });

        ActionBar ab = getActionBar();
        // Setup the action bar
        ab.setCustomView(headerActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    protected void onResume() {
        // Must be read before the write below, or the forced true would be saved back in onPause
        // as the user's own choice.
        mTapToInviteUserSetting = Alaska.getSharePreferenceManager().getBoolean("add_contact_on_tap", true);
        // Always on while this screen is shown; the user's setting is restored in onPause
        Alaska.getSharePreferenceManager().edit().putBoolean("add_contact_on_tap", true).apply();
        // Runs on every resume, so returning from the NFC settings with NFC still off shows the
        // dialog again.
        checkNFCState();
        super.onResume();
        Ln.lc("onResume", TapToInviteActivity.class);
    }

    @Override
    protected void onPause() {
        Alaska.getSharePreferenceManager().edit()
                .putBoolean("add_contact_on_tap", mTapToInviteUserSetting).apply();
        Ln.lc("onPause", TapToInviteActivity.class);
        super.onPause();
    }

    private boolean checkNFCState() {
        NfcManager mNfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = mNfcManager.getDefaultAdapter();
        // A null adapter means the device has no NFC; that case and a disabled adapter show the
        // same dialog.
        if (adapter == null || !adapter.isEnabled()) {
            final BBInfoDialog dlg = new BBInfoDialog(this);
            dlg.setTitle(R.string.nfc_is_disabled);
            dlg.setFirstLineText(R.string.nfc_is_disabled_instruction);
            dlg.setLeftButtonText(R.string.nfc_keep_going_disabled);
            dlg.setRightButtonText(R.string.nfc_alert_settings_button);
            // The left button dismisses the dialog and closes this screen.
            dlg.setOnLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                    TapToInviteActivity.this.finish();
                }
            });
            dlg.setOnRightButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                }
            });

            dlg.show();
            // False when the dialog was shown, true when NFC is present and on.
            return false;
        }
        return true;
    }
}
