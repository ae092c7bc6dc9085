/*
 * Robolectric tests of the identity client's persistent storage, its temporary token cache and its
 * form body encoding. Before each test, setUp initialises IDS with the application context and
 * sets a client id and app guid.
 */
package com.garrobex.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IdsTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        IDS.init(mContext);
        IDS.getBbidStorage().setClientId("client");
        IDS.getBbidStorage().setAppGuid("guid");
    }

    @Test
    public void storageKeepsPropertyAndTokenThroughNewInstance() {
        // Each write uses a separate BBIDStorage and the reads use a third, so the test passes
        // only if the values are kept outside any one instance.
        new BBIDStorage(mContext).setUserProperties(new Property[] {new Property("urn:bbid:email", "a@b.c")});
        new BBIDStorage(mContext).setRpTokenInfo("BBM_TOKEN", "tok", "sec", "123");

        BBIDStorage storage = new BBIDStorage(mContext);
        assertEquals("a@b.c", storage.getUserProperties(new String[] {"urn:bbid:email"})[0].value);
        assertEquals("tok", storage.getRpToken("BBM_TOKEN"));
        assertEquals("sec", storage.getRpTokenSecret("BBM_TOKEN"));
    }

    @Test
    public void tokenCacheGivesTokenUntilExpiry() {
        TokenTempCache cache = new TokenTempCache();
        cache.saveToken("urn:bbid:v1:bbmalaska", "tok", "sec", "100"); // kept for 75 s
        assertEquals("tok", cache.retrieveRpToken("urn:bbid:v1:bbmalaska"));
        assertNotNull(cache.retrieveTokenParams("urn:bbid:v1:bbmalaska"));

        // Eighty seconds is past the lifetime noted at the save, so the params lookup must now
        // return null.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(80));
        assertNull(cache.retrieveTokenParams("urn:bbid:v1:bbmalaska"));
    }

    @Test
    public void postBodyEncodesFormFields() {
        // Spaces become plus signs, the URI's reserved characters are percent-encoded, and the
        // pairs are joined with an ampersand in the order they were added.
        String body = new PostBody().add("client_id", "a b").add("redirect_uri", "x://y?z=1").getString();
        assertEquals("client_id=a+b&redirect_uri=x%3A%2F%2Fy%3Fz%3D1", body);
    }
}
