package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * The start, as the README runs it: from the launcher through setup to the main screen. It prints
 * the screen reached, saves a screenshot of it as target/start-screen.png and keeps the store it set up
 * in target/start-home.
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
        // The store it set up stays in target/start-home, where the shunt server can serve it (README)
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bbmcore/store.json");
        if (store.exists()) {
            new File("target/start-home/bbmcore").mkdirs();
            Files.copy(store.toPath(), new File("target/start-home/bbmcore/store.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        assertEquals(MainActivity.class, screen.getClass());
        User me = Alaska.getBbmdsModel().getMyUser();
        assertFalse(me.pins.isEmpty());

        // A second start on the same data goes straight to the main screen
        assertEquals(MainActivity.class, app.launch().getClass());
    }

    @Test
    public void mainScreenSectionsShowTheContactAndChatTheStoreHolds() throws Exception {
        StartApp app = new StartApp();
        MainActivity main = (MainActivity) app.launchToMainScreen();
        String uri = "bbmpim://user/ada";
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(
                new JSONObject().put("uri", uri).put("displayName", "Ada").put("pin", "2100ADA0")), "user"));
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.requestListAdd(Collections.singletonList(
                new JSONObject().put("uri", uri)), "contact"));
        String conversationUri = Alaska.getBbmdsModel().startChat(uri).get();
        Alaska.getBbmdsModel().send(BbmdsModel.Msg.textMessage("Hello", Collections.singletonList(conversationUri)));
        app.settle();

        main.setActiveSection(1);
        assertTrue(StartApp.texts(app.settle()).contains("Ada"));
        main.setActiveSection(0);
        assertTrue(StartApp.texts(app.settle()).contains("Ada"));
    }
}
