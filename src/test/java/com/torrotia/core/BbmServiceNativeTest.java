package com.torrotia.core;

import android.provider.CalendarContract;

import com.torrotia.Alaska;
import com.torrotia.BbmService;

import device.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** BbmService started without shunt properties runs the native layer on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Alaska.class)
public class BbmServiceNativeTest {
    @Test
    public void nativeLayerReachesAConnectedBroker() throws Exception {
        // The device's calendar provider, which the service's group calendars write to.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ServiceController<BbmService> service = Robolectric.buildService(BbmService.class).create().startCommand(0, 1);
        final BbmService.ShuntBinder binder = (BbmService.ShuntBinder) service.get().onBind(null);
        BackendHelper.await(() -> binder.getBbmdsBroker().getStatus() == BrokerStatus.CONNECTED
                && binder.getGroupsBroker().getStatus() == BrokerStatus.CONNECTED);
        service.destroy();
    }
}
