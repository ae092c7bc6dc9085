/*
 * Keeps one shared NFC invite for whichever activity is current and pushes its bytes as a single
 * external-type NDEF record. Invites are requested with nfcInviteCreate, and the reply arrives
 * through onMessage, which stores the decoded bytes and id and then republishes through
 * setOrRemoveNfcNDefPushMessage. That method also runs on every preference change and every
 * getInstance call, and it withdraws the invite with nfcInviteCancelled once add_contact_on_tap is
 * off. A completed push reports nfcInviteSent and requests a fresh invite, and a change of display
 * name cancels and recreates the one held.
 */
package com.torrotia.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.util.Base64;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.core.ProtocolMessageConsumer;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.util.Equal;
import com.torrotia.util.StringUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * NFC Invitation handler class
 */

public class NFCInviteRequest implements NfcAdapter.OnNdefPushCompleteCallback, ProtocolMessageConsumer {
    /**
     * Created lazily and only once, so the constructor's consumer, monitor and listener
     * registrations happen once per process.
     */
    private static NFCInviteRequest _instance;
    /**
     * Decoded invite payload, used as the body of the NDEF record; null whenever no invite is
     * held.
     */
    private byte[] mNFCInviteString = null;
    private String mDisplayName;
    /**
     * Id of the held invite. It is cleared to an empty string after a cancel or a send, so the
     * next setOrRemove call with auto-accept on requests a new one.
     */
    private String mNfcId = null;
    /**
     * Weak, so the singleton never keeps a finished activity alive. It starts empty, so an invite
     * that arrives before getInstance finds no activity and setOrRemove returns early.
     */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Fires on a change to any key, not only add_contact_on_tap. Once the activity has
            // been collected, the listener unregisters itself, and the next getInstance registers
            // it again.
            Activity activity = mActivity.get();
            if (activity == null) {
                Alaska.getSharePreferenceManager().unregisterOnSharedPreferenceChangeListener(this);
            } else {
                setOrRemoveNfcNDefPushMessage(activity);
            }
        }
    };

    private NFCInviteRequest() {
        Alaska.getBbmdsBroker().addMessageConsumer(this);
        // Field initializers run before the constructor body, so mNameMonitor is already built
        // here even though it is declared further down.
        mNameMonitor.activate();
        Alaska.getSharePreferenceManager().registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    private NdefMessage createNdefMessage() {
        NdefRecord mimeRec = new NdefRecord(
                NdefRecord.TNF_EXTERNAL_TYPE,
                "rim.com:bbm.52cb44481874219d".getBytes(),
                "BBMInvitation".getBytes(),
                mNFCInviteString);
        return new NdefMessage(new NdefRecord[] {
                mimeRec
        });
    }

    @Override
    public void resync() {
        // no-op
    }

    @Override
    public void onMessage(ProtocolMessage message) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(Alaska.getInstance());

        if (adapter != null) {
            // The type match ignores case. Nothing is handled on a device without an NFC adapter.
            if (message.getType().compareToIgnoreCase("nfcInvite") == 0) {
                Ln.d("NFC: nfcInvite message recieved");
                JSONObject nfcMessage = message.getData();
                try {
                    // A bad Base64 string or a missing key lands in the catch and skips
                    // republishing; if "invite" decodes but "id" is missing, the new bytes stay
                    // stored with the old id.
                    mNFCInviteString = Base64.decode(nfcMessage.getString("invite"), Base64.NO_WRAP);
                    mNfcId = nfcMessage.getString("id");
                    setOrRemoveNfcNDefPushMessage(mActivity.get());
                } catch (Exception e) {
                    Ln.e(e, "NFC: Exception decoding the invite string");
                }
            }
        }
    }

    private boolean isAutoAcceptOn() {
        return Alaska.getSharePreferenceManager().getBoolean("add_contact_on_tap", true);
    }

    public void setOrRemoveNfcNDefPushMessage(Activity activity) {
        Ln.d("NFC: setOrRemoveNfcNDefPushMessage");
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(Alaska.getInstance());

        if (adapter == null) {
            Ln.w("NFC: no nfc adapter found");
            return;
        }
        if (activity == null || activity.isFinishing()) {
            Ln.w("NFC: activity finishing or null");
            return;
        }
        try {
            // With auto-accept on and both id and bytes held, the record is published; with it on
            // but no id, an invite is requested and publishing waits for onMessage; with it off
            // and an id held, the invite is cancelled, state cleared and the push message removed.
            // Off with no id does nothing.
            if (isAutoAcceptOn() && !StringUtil.isEmpty(mNfcId) && mNFCInviteString != null) {
                adapter.setNdefPushMessage(createNdefMessage(), activity);
                Ln.d("NFC: ndef message set");
            } else if (isAutoAcceptOn()) {
                if (StringUtil.isEmpty(mNfcId)) {
                    Alaska.getBbmdsModel().send(BbmdsModel.Msg.nfcInviteCreate());
                } else {
                    adapter.setNdefPushMessage(createNdefMessage(), activity);
                    Ln.d("NFC: ndef message set");
                }
            } else if (!StringUtil.isEmpty(mNfcId)) {
                Alaska.getBbmdsModel().send(BbmdsModel.Msg.nfcInviteCancelled(mNfcId));
                mNfcId = "";
                mNFCInviteString = null;
                adapter.setNdefPushMessage(null, activity);
                Ln.d("NFC: ndef message removed");
            }
        } catch (Exception e) {
            Ln.e(e, "Exception caught trying to set or remove an NFC Message");
        }
    }

    @Override
    public void onNdefPushComplete(NfcEvent event) {
        Ln.d("NFC:  onNdefPushComplete");
        // Reports the id just pushed before clearing it; the reply to the create request comes
        // back through onMessage.
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.nfcInviteSent(mNfcId));
        mNfcId = "";
        mNFCInviteString = null;
        if (isAutoAcceptOn()) {
            Alaska.getBbmdsModel().send(BbmdsModel.Msg.nfcInviteCreate());
        }
    }

    private void removeNfcNDefPushMessage(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(Alaska.getInstance());
        // Errors are ignored because this only removes the message from an activity that is being
        // replaced.
        if (adapter == null || activity == null || activity.isFinishing()) {
            return;
        }
        try {
            adapter.setNdefPushMessage(null, activity);
            Ln.d("NFC: ndef message removed");
        } catch (Exception e) {
        }
    }

    private final ObservableMonitor mNameMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            // The first run records the current name as the baseline that later runs compare
            // against.
            if (StringUtil.isEmpty(mDisplayName)) {
                mDisplayName = Alaska.getModel().getBbmds().getMyUser().displayName;
            }
            // Only a held invite is renewed on a name change; without one, the baseline name is
            // left unchanged.
            if (!StringUtil.isEmpty(mNfcId)) {
                if (!Equal.isEqual(mDisplayName, Alaska.getModel().getBbmds().getMyUser().displayName)) {
                    BbmdsModel bbmdsModel = Alaska.getBbmdsModel();
                    bbmdsModel.send(BbmdsModel.Msg.nfcInviteCancelled(mNfcId));
                    mNfcId = "";
                    mNFCInviteString = null;
                    mDisplayName = Alaska.getModel().getBbmds().getMyUser().displayName;
                    bbmdsModel.send(BbmdsModel.Msg.nfcInviteCreate());
                }
            }
        }
    };

    public static NFCInviteRequest getInstance(Activity activity) {
        if (_instance == null) {
            _instance = new NFCInviteRequest();
        }
        // Switching activities first strips the push message from the previous one. On the first
        // call the previous activity is null and the removal returns at once.
        if (_instance.mActivity.get() != activity) {
            _instance.removeNfcNDefPushMessage(_instance.mActivity.get());
        }
        _instance.mActivity = new WeakReference<Activity>(activity);
        Alaska.getSharePreferenceManager().registerOnSharedPreferenceChangeListener(_instance.mOnSharedPreferenceChangeListener);
        // Publishes the held invite, or requests one, for the new activity right away.
        _instance.setOrRemoveNfcNDefPushMessage(activity);
        return _instance;
    }
}
