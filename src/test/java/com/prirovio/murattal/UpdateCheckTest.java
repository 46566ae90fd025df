package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Host host;

    @Before
    public void standInAnswers() throws Exception {
        host = new Host(true);
        // 40 is the version that leads to the update dialog; thisVersionShowsNothing lowers it to
        // 39.
        host.config.put("com.prirovio.murattal.mtj", 40);
        // These URLs are only compared as stored strings.
        host.config.put("server_satu_mtj", "http://127.0.0.1:1/a");
        host.config.put("server_dua_mtj", "http://127.0.0.1:1/b");
    }

    @After
    public void close() {
        host.close();
    }

    /** Launches the screen and waits for its update check to end. */
    private void launchAndCheck() throws Exception {
        host.launch();
        // Reflection reads the screen's private updateCheckThread so the test can join it, for up
        // to 20 seconds. settle then runs the work it posted, such as showing the dialog.
        Field thread = PlayerActivity.class.getDeclaredField("updateCheckThread");
        thread.setAccessible(true);
        ((Thread) thread.get(host.activity())).join(20000);
        host.settle();
    }

    @Test
    public void aNewerVersionStoresTheServersAndOffersTheStorePage() throws Exception {
        launchAndCheck();

        assertEquals("http://127.0.0.1:1/a", host.prefs.getString("server_satu_mtj", null));
        assertEquals("http://127.0.0.1:1/b", host.prefs.getString("server_dua_mtj", null));
        assertTrue(host.prefs.getLong("lastUpdateTime", 0) > 0);
        AlertDialog update = (AlertDialog) Host.dialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent store = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.prirovio.murattal.mtj", store.getDataString());
    }

    @Test
    public void laterClosesTheUpdateDialog() throws Exception {
        launchAndCheck();
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();

        assertNull(Host.dialog());
    }

    @Test
    public void thisVersionShowsNothing() throws Exception {
        host.config.put("com.prirovio.murattal.mtj", 39);
        launchAndCheck();

        assertEquals("http://127.0.0.1:1/a", host.prefs.getString("server_satu_mtj", null));
        assertNull(Host.dialog());
    }

    @Test
    public void aReplyMissingAKeyStoresNothing() throws Exception {
        host.config.remove("server_dua_mtj");
        launchAndCheck();

        assertEquals(0, host.prefs.getLong("lastUpdateTime", 0));
        assertEquals(host.server.url() + "/one", host.prefs.getString("server_satu_mtj", null));
        assertNull(Host.dialog());
    }

    @Test
    public void aCheckWithinTwoDaysIsNotRepeated() throws Exception {
        // One hour ago is inside the two-day window.
        host.prefs.edit().putLong("lastUpdateTime", System.currentTimeMillis() - 3600000).apply();
        launchAndCheck();

        // Each entry in requests begins with the method and the path, so this checks that the
        // config path was never fetched.
        assertFalse(host.server.requests.contains("GET " + StandInServer.CONFIG_PATH));
    }
}
