/*
 * Robolectric tests of the player controls, with storage granted and all five track files written
 * before each test. They press play, pause, previous, next, stop and repeat, touch the seek bar,
 * and tap list rows and row buttons. The assertions read the static MurattalService.playerStatus
 * and mediaPlayer, the list selection, the stored preferences and the icon names Host reports. So
 * a test sees the player that earlier clicks left behind, and every click is followed by a check
 * of the state it should leave.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;

    @Before
    public void launchWithTheTracksOnStorage() throws Exception {
        host = new Host(true);
        host.launch();
        // Each file holds 16 zero bytes; the tests only need it to exist, since track length is
        // checked against Host.TRACK_MS.
        for (int i = 0; i < 5; i++) host.putTrack(i, new byte[16]);
    }

    @After
    public void close() {
        host.close();
    }

    private String icon(int viewId) {
        // host.image gives the drawable's resource name, such as "ic_player_pause".
        return host.image(host.activity().findViewById(viewId));
    }

    /**
     * Checks that the list selection, the title label, the service status, the real player and the
     * play button's pause icon all agree on one track.
     */
    private void assertPlaying(int track, String title) {
        assertEquals(track, host.selected());
        assertEquals(title, host.text(R.id.judulMP3));
        assertEquals("PLAYING", MurattalService.playerStatus);
        assertTrue(MurattalService.mediaPlayer.isPlaying());
        assertEquals("ic_player_pause", icon(R.id.playButton));
    }

    @Test
    public void playPausesAndResumesTheTrackOnStorage() {
        host.click(R.id.playButton);
        assertPlaying(0, "Al-Fatihah.mp3");
        assertEquals(Host.TRACK_MS, ((SeekBar) host.activity().findViewById(R.id.songProgress)).getMax());
        // The end label shows the track length as minutes and seconds.
        assertEquals("0:47", host.text(R.id.endTimeTextView));

        host.click(R.id.playButton);
        assertEquals("PAUSE", MurattalService.playerStatus);
        assertEquals("ic_player_play", icon(R.id.playButton));

        host.click(R.id.playButton);
        assertPlaying(0, "Al-Fatihah.mp3");
    }

    @Test
    public void previousAndNextWrapAroundAndRestartPlayback() {
        // Previous from track 0 wraps to the last of five, index 4, and the list scrolls to it.
        host.click(R.id.prevButton);
        assertPlaying(4, "An-Nas.mp3");
        assertEquals(4, shadowOf(host.list()).getSmoothScrolledPosition());
        MediaPlayer last = MurattalService.mediaPlayer;

        host.click(R.id.nextButton);
        assertPlaying(0, "Al-Fatihah.mp3");
        assertEquals(0, shadowOf(host.list()).getSmoothScrolledPosition());
        // Next builds a new MediaPlayer, not a reused one.
        assertNotSame(last, MurattalService.mediaPlayer);
    }

    @Test
    public void stopEndsPlaybackAndTheServiceAndResetsTheTime() {
        host.click(R.id.playButton);
        host.click(R.id.stopButton);

        assertEquals("INIT", MurattalService.playerStatus);
        // host.service is null once the service is gone.
        assertEquals(null, host.service);
        assertEquals("0:00", host.text(R.id.startTimeTextView));
        assertEquals("0:47", host.text(R.id.endTimeTextView));
        assertEquals("ic_player_play", icon(R.id.playButton));
    }

    @Test
    public void repeatCyclesAllOneOffWithAToastAndIconEach() {
        // Each row is the stored value, the toast text and the icon. The clicks move through satu,
        // mati and semua, in that order, and land back on semua.
        String[][] cycle = {{"satu", "Repeat one", "ic_player_repeatone"},
                {"mati", "Repeat off", "ic_player_repeatoff"}, {"semua", "Repeat all", "ic_player_repeatall"}};
        for (String[] mode : cycle) {
            host.click(R.id.repeatButton);
            assertEquals(mode[0], host.prefs.getString("repeatStatus", null));
            assertEquals(mode[1], ShadowToast.getTextOfLatestToast());
            assertEquals(mode[2], icon(R.id.repeatButton));
        }
    }

    @Test
    public void anUnknownStoredRepeatModeChangesNothing() {
        // "kadang" is none of the three modes, so the click must leave it in place and show no
        // toast.
        host.prefs.edit().putString("repeatStatus", "kadang").apply();
        host.click(R.id.repeatButton);

        assertEquals("kadang", host.prefs.getString("repeatStatus", null));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("ic_player_repeatall", icon(R.id.repeatButton));
    }

    /**
     * Counts live threads whose stack is inside RefreshSongTimeAsyncTask.doInBackground, found by
     * scanning every thread's stack trace.
     */
    private static long pollingTasks() {
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace).anyMatch(frame ->
                frame.getClassName().endsWith("RefreshSongTimeAsyncTask") && frame.getMethodName().equals("doInBackground"))).count();
    }

    @Test
    public void oneTaskPollsTheTimeWhileTheScreenIsResumedAndNoneWhilePaused() {
        host.click(R.id.playButton);
        // Two restarts by next must not leave extra polling tasks running.
        host.click(R.id.nextButton);
        host.click(R.id.nextButton);
        // waitFor polls, because the task threads start and stop on their own schedule.
        assertTrue(host.waitFor(() -> pollingTasks() == 1));

        host.screen.pause();
        assertTrue(host.waitFor(() -> pollingTasks() == 0));

        host.screen.resume();
        assertTrue(host.waitFor(() -> pollingTasks() == 1));
    }

    @Test
    public void aTouchOnTheSeekBarSeeksTheTrackToThatFraction() {
        host.click(R.id.playButton);
        SeekBar bar = host.activity().findViewById(R.id.songProgress);
        // Laying the bar out 400 pixels wide makes a touch at x=100 a quarter of it, so the player
        // seeks to TRACK_MS / 4.
        bar.layout(0, 0, 400, 40);

        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));

        host.settle();
        assertEquals(Host.TRACK_MS / 4, MurattalService.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void aListItemTapPlaysItAndTappingTheSelectedOneOnlyRefreshes() {
        // The arguments are the row view, its position and its id.
        host.list().performItemClick(host.row(2), 2, 2);
        host.settle();
        assertPlaying(2, "Al-Ikhlas.mp3");
        MediaPlayer player = MurattalService.mediaPlayer;

        host.list().performItemClick(host.row(2), 2, 2);
        host.settle();
        assertPlaying(2, "Al-Ikhlas.mp3");
        // The same player instance shows that a second tap on the selected row does not restart
        // playback.
        assertSame(player, MurattalService.mediaPlayer);
    }

    @Test
    public void aRowAndItsButtonPlayTheirTrackFromStorage() {
        host.row(3).performClick();
        host.settle();
        assertEquals(3, host.selected());
        assertTrue(MurattalService.mediaPlayer.isPlaying());

        // Row 1's action button plays its track because the file is on storage.
        host.row(1).findViewById(R.id.btn_aksi_list).performClick();
        host.settle();
        assertEquals(1, host.selected());
        assertTrue(MurattalService.mediaPlayer.isPlaying());
    }
}
