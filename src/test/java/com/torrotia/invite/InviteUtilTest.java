package com.torrotia.invite;

import android.content.Intent;
import android.provider.CalendarContract;

import com.google.common.base.Optional;
import com.torrotia.Alaska;
import com.torrotia.BbmService;
import com.torrotia.R;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.core.BackendHelper;
import com.torrotia.core.DelegatingBroker;
import com.torrotia.observers.StateAwareList;

import device.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Alaska.class)
public class InviteUtilTest {

    @Test
    public void scannedBarcodeSendsAnInviteToThePinItCarries() throws Exception {
        // The device's calendar provider, which the service's group calendars write to.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // The app's broker joined to the service's, as Alaska does when the service connects.
        BbmService service = Robolectric.buildService(BbmService.class).create().startCommand(0, 1).get();
        ((DelegatingBroker) Alaska.getBbmdsBroker()).delegateTo(
                Optional.of(((BbmService.ShuntBinder) service.onBind(null)).getBbmdsBroker()));

        // Built as ShowBarCodeActivity.constructQRCode does: prefix, PIN, 8 random hex, PIN.
        String barcode = "bbm:" + "1A2B3C4D" + "3F10A7C2" + "1A2B3C4D";
        final String greeting = "bbm:" + "3F10A7C2" + "1A2B3C4D"
                + RuntimeEnvironment.getApplication().getString(R.string.sms_body_when_invite_is_received);

        InviteUtil.getInstance(RuntimeEnvironment.getApplication())
                .handleContactScanInviteResponse(new Intent().putExtra("SCAN_RESULT", barcode));

        final StateAwareList<PendingContact> sent = Alaska.getBbmdsModel().getSentInvitesList();
        BackendHelper.await(() -> {
            for (PendingContact invite : sent.get()) {
                if (greeting.equals(invite.greeting)) {
                    return true;
                }
            }
            return false;
        });
    }
}
