/*
 * Checks the player screen's options menu under Robolectric: the reciter info dialog with its web
 * page and links, the other-app link with and without a store, the share chooser, and exiting
 * while playing or idle. Each test gets a new Host with storage granted and a launched screen, and
 * closes it afterwards. The menu and press helpers click, then settle, so the dialogs, started
 * intents and service changes they cause are visible to the assertions that follow.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Host host;
    private PlayerActivity screen;

    @Before
    public void launch() throws Exception {
        host = new Host(true);
        screen = host.launch();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Clicks the item by its menu id, then lets the system finish the resulting work.
     */
    private void menu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        host.settle();
    }

    /**
     * Needs a showing androidx AlertDialog; with none, Host.dialog() is null and the cast call
     * fails.
     */
    private void press(int which) {
        ((AlertDialog) Host.dialog()).getButton(which).performClick();
        host.settle();
    }

    private void assertOpened(String uri) {
        // getNextStartedActivity consumes the intent, so successive calls check started activities
        // in order.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(uri, opened.getDataString());
    }

    @Test
    public void reciterInfoShowsThePageOpensWebLinksOutsideAndRatesThisApp() {
        menu(R.id.info_reciter);
        WebView page = (WebView) ((ViewGroup) Host.dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/reciter.html", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();

        // true means the app handles the web link itself by starting a VIEW intent. The local
        // asset page returns false and starts nothing, which the null check below confirms.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.org/murattal"));
        assertOpened("https://example.org/murattal");
        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/reciter.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        press(DialogInterface.BUTTON_POSITIVE);
        assertOpened("market://details?id=com.prirovio.murattal.mtj");
    }

    @Test
    public void closeDismissesTheReciterInfo() {
        menu(R.id.info_reciter);
        press(DialogInterface.BUTTON_NEGATIVE);

        assertNull(Host.dialog());
    }

    @Test
    public void otherAppOpensTheDevelopersPageOrToastsWithoutAStore() {
        menu(R.id.other_app);
        assertOpened("market://search?q=pub:Example Developer");

        // From here startActivity fails when no activity resolves the intent, so the second click
        // must take the toast path.
        shadowOf(host.app).checkActivities(true);
        menu(R.id.other_app);
        assertEquals("Google Play Store not found.", Host.toast());
    }

    @Test
    public void shareOffersAChooserWithTheStoreAddress() {
        menu(R.id.share_app);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(screen.getString(R.string.share_with), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.body_share,
                "https://play.google.com/store/apps/details?id=com.prirovio.murattal.mtj"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void exitWhilePlaying(int button) throws Exception {
        // A 16-byte file for track 0 is put on storage before play, and the exit dialog's button
        // decides what happens to playback.
        host.putTrack(0, new byte[16]);
        host.click(R.id.playButton);
        menu(R.id.keluar);
        press(button);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exitWhilePlayingCanRunInTheBackground() throws Exception {
        exitWhilePlaying(DialogInterface.BUTTON_POSITIVE);

        // The positive choice leaves the player playing.
        assertEquals("PLAYING", MurattalService.playerStatus);
    }

    @Test
    public void exitWhilePlayingCanStopThePlayerAndTheService() throws Exception {
        exitWhilePlaying(DialogInterface.BUTTON_NEUTRAL);

        // The neutral choice resets the status, and after settling Host has destroyed the stopped
        // service.
        assertEquals("INIT", MurattalService.playerStatus);
        assertNull(host.service);
    }

    @Test
    public void exitWhenNotPlayingJustClosesTheScreen() {
        // With nothing played, exit finishes the screen without asking.
        menu(R.id.keluar);

        assertTrue(screen.isFinishing());
        assertNull(Host.dialog());
    }
}
