package com.torrotia.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rim.bbm.BbmShuntServer;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/** Test helper for the backend stand-in: its shunt server on loopback, and waiting on the main looper. */
public final class BackendHelper {

    /** Serves the store in home and returns a started broker on its bbmds (0) or groups (1) port. */
    public static ShuntBroker connectShunt(File home, int channel) throws Exception {
        int[] ports = BbmShuntServer.start(home, 0, 0);
        ShuntBroker broker = new ShuntBroker(InetAddress.getLoopbackAddress().getHostAddress(), ports[channel]);
        broker.start();
        return broker;
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds (a cold sandbox is slow). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
