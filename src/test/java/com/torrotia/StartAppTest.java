package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.torrotia.bbmds.User;
import com.torrotia.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start, as the README runs it: from the launcher through setup to the main screen. It prints
 * the screen reached and saves a screenshot of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void newInstallGoesThroughSetupToTheMainScreen() throws Exception {
        StartApp app = new StartApp();
        Activity screen = app.launchToMainScreen();
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.println("Texts: " + StartApp.texts(screen));
        StartApp.screenshot(screen, new File("target/start-screen.png"));

        assertEquals(MainActivity.class, screen.getClass());
        User me = Alaska.getBbmdsModel().getMyUser();
        assertFalse(me.pins.isEmpty());
    }
}
