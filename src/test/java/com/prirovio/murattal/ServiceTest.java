/*
 * Robolectric tests of MurattalService, run after the first track has started playing from
 * storage. They cover the foreground notification's text and its four actions, what a finished
 * track does in each repeat mode, streamed tracks that fail or are replaced while preparing, and
 * the broadcasts the screen reacts to. Time on the main looper is moved forward with idleFor so
 * that tracks finish and streams end preparing. stream deletes a track file so the next move to it
 * streams, and strict makes a call the player's state does not allow fail the test.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Host host;

    @Before
    public void playTheFirstTrackFromStorage() throws Exception {
        host = new Host(true);
        host.launch();
        for (int i = 0; i < 5; i++) host.putTrack(i, new byte[16]);
        host.click(R.id.playButton);
    }

    @After
    public void close() {
        host.close();
    }

    private void send(int action) throws Exception {
        // Fires the PendingIntent at that index; the tests use 0 as previous, 1 as play or pause,
        // 2 as next and 3 as stop.
        host.notification().actions[action].actionIntent.send();
        host.settle();
    }

    private void assertNotification(String title, String text) {
        Notification notification = host.notification();
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, notification.actions.length);
    }

    private void complete() {
        // Moving the main looper forward by the track length lets the shadow player reach the end
        // and report completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS));
        host.settle();
    }

    private void prepared(int prepareMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(prepareMs));
        host.settle();
    }

    /** Takes the track off storage, so it streams. */
    private void stream(int position) {
        // The path is the directory string joined straight to the file name, with no separator
        // added.
        new File(App.getMp3Directory(host.app) + App.getFileNames().get(position)).delete();
    }

    /** A call that the player's state does not allow fails, as it does on a device. */
    private static void strict(MediaPlayer player) {
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
    }

    @Test
    public void playingPutsTheTrackInAForegroundMediaNotification() {
        // The text is the file name, then " | " and the surah's name.
        assertNotification("Playing", "Al-Fatihah.mp3 | Pembukaan");
    }

    @Test
    public void eachNotificationActionDoesItsJobAndRebuildsTheNotification() throws Exception {
        // Previous from track 0 wraps to 4, and the notification is rebuilt for it.
        send(0);
        assertEquals(4, host.selected());
        assertNotification("Playing", "An-Nas.mp3 | Manusia");

        send(1);
        assertEquals("PAUSE", MurattalService.playerStatus);
        assertNotification("Paused", "An-Nas.mp3 | Manusia");

        // Next from 4 wraps to 0 and plays again from the paused state.
        send(2);
        assertEquals(0, host.selected());
        assertEquals("PLAYING", MurattalService.playerStatus);
        assertNotification("Playing", "Al-Fatihah.mp3 | Pembukaan");

        send(3);
        assertEquals("INIT", MurattalService.playerStatus);
        // Stop ends the service as well as playback.
        assertNull(host.service);
    }

    @Test
    public void aCompletedTrackFollowsTheRepeatMode() {
        // "satu" replays the same track with a new player.
        host.prefs.edit().putString("repeatStatus", "satu").apply();
        MediaPlayer first = MurattalService.mediaPlayer;
        complete();
        assertEquals(0, host.selected());
        assertEquals("PLAYING", MurattalService.playerStatus);
        assertNotSame(first, MurattalService.mediaPlayer);

        // Setting mp3Selected to 4 makes the finished track count as the last one, so "semua"
        // wraps to 0.
        host.prefs.edit().putString("repeatStatus", "semua").putInt("mp3Selected", 4).apply();
        complete();
        assertEquals(0, host.selected());
        assertEquals("PLAYING", MurattalService.playerStatus);
        assertEquals("Al-Fatihah.mp3", host.text(R.id.judulMP3));

        // "mati" stops at the end of the track, so the status is INIT and the play icon shows.
        host.prefs.edit().putString("repeatStatus", "mati").apply();
        complete();
        assertEquals("INIT", MurattalService.playerStatus);
        assertEquals("ic_player_play", host.image(host.activity().findViewById(R.id.playButton)));
    }

    @Test
    public void aStreamThatBreaksIsStoppedAndTheRepeatMovesOn() throws Exception {
        stream(1);
        // Next moves to track 1, whose file was deleted, so it streams.
        send(2);
        prepared(Host.PREPARE_MS);
        strict(MurattalService.mediaPlayer);
        // strict is set before the error so that any call the service makes on the broken player
        // in a state that forbids it fails the test.
        shadowOf(MurattalService.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.settle();
        // The repeat mode moves on to track 2, which is still on storage and plays.
        assertEquals(2, host.selected());
        assertEquals("PLAYING", MurattalService.playerStatus);
    }

    @Test
    public void aStreamStillPreparingIsReleasedWhenNextReplacesIt() throws Exception {
        stream(1);
        stream(2);
        send(2);
        // Holds the first stream's player while it is still preparing, before the second next
        // replaces it.
        MediaPlayer preparing = MurattalService.mediaPlayer;
        send(2);
        prepared(Host.PREPARE_MS);
        // END means the replaced player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());
        assertEquals(2, host.selected());
        assertEquals("PLAYING", MurattalService.playerStatus);
    }

    @Test
    public void aStreamThatRepeatMovesToIsNotPlayingUntilItIsPrepared() throws Exception {
        stream(1);
        // A stream that takes a second to prepare, so it is still preparing when the screen has
        // scrolled to it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 1000));
        complete();
        assertEquals(1, host.selected());
        // Completion moved the selection to track 1, but its stream is still preparing, so the
        // status stays INIT.
        assertEquals("INIT", MurattalService.playerStatus);
        strict(MurattalService.mediaPlayer);
        // A play or pause press while preparing must make no call the player's state forbids;
        // strict turns any such call into a failure.
        send(1);
        prepared(1000);
        // Once preparation ends after 1000 ms the stream plays.
        assertEquals("PLAYING", MurattalService.playerStatus);
    }

    @Test
    public void theServiceBroadcastsReachTheScreen() {
        // These static helpers send the broadcasts the screen listens for.
        MurattalService.pausePlayback(host.app);
        host.settle();
        assertEquals("ic_player_play", host.image(host.activity().findViewById(R.id.playButton)));

        host.prefs.edit().putInt("mp3Selected", 2).apply();
        // The repeat broadcast makes the screen re-read mp3Selected, so the title and the list
        // scroll follow index 2.
        MurattalService.broadcastRepeatStatus(host.app, "semua");
        host.settle();
        assertEquals("Al-Ikhlas.mp3", host.text(R.id.judulMP3));
        assertEquals(2, shadowOf(host.list()).getSmoothScrolledPosition());

        // Loading true shows a dialog and loading false dismisses it.
        MurattalService.broadcastLoading(host.app, true);
        host.settle();
        assertTrue(Host.dialog() != null);
        MurattalService.broadcastLoading(host.app, false);
        host.settle();
        assertNull(Host.dialog());
    }
}
