/*
 * Exercises the player's network paths against the local HTTP server and hand-made socket servers:
 * streaming from server one with a buffering dialog, falling back to server two, offline toasts,
 * downloading into a _tmp file then renaming it, and resuming a partial download. Each test
 * launches with no track on storage; track and partial are the first track's final file and its
 * _tmp companion. Downloads and preparation run on other threads, so assertions wait through
 * host.waitFor, which also runs the main looper.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Host host;
    private File track;
    private File partial;

    @Before
    public void launchWithNoTrackOnStorage() throws Exception {
        host = new Host(true);
        host.launch();
        track = new File(App.getMp3Directory(host.app) + "Al-Fatihah.mp3");
        // The partial file is the final path with "_tmp" appended.
        partial = new File(track.getPath() + "_tmp");
    }

    @After
    public void close() {
        host.close();
    }

    private boolean streaming(String serverName) {
        // True only when the player is PLAYING and its data source is that server's URL for
        // 001.mp3, which tells which server was used.
        return "PLAYING".equals(MurattalService.playerStatus)
                && DataSource.toDataSource(host.server.url() + "/" + serverName + "/MTJ/001.mp3")
                .equals(shadowOf(MurattalService.mediaPlayer).getDataSource());
    }

    private boolean buffering() {
        Dialog dialog = Host.dialog();
        // The latest showing dialog must be a ProgressDialog whose message is the buffering text.
        return dialog instanceof ProgressDialog && host.app.getString(R.string.buffering_loading)
                .equals(shadowOf((ProgressDialog) dialog).getMessage().toString());
    }

    private void choose(int which) {
        ((AlertDialog) Host.dialog()).getButton(which).performClick();
        host.settle();
    }

    @Test
    public void playStreamsFromServerOneWithTheBufferingDialogWhilePreparing() throws Exception {
        // Only server one has the 1000-byte track.
        host.serve("one", 0, 1000);
        host.click(R.id.playButton);

        // The first wait catches the dialog during the 100 ms prepare; once streaming, the dialog
        // is gone.
        assertTrue(host.waitFor(this::buffering));
        assertTrue(host.waitFor(() -> streaming("one")));
        assertFalse(buffering());
        // The chosen server's base, ending in /MTJ/, is stored.
        assertEquals(host.server.url() + "/one/MTJ/", host.prefs.getString("serverSelected", null));
    }

    @Test
    public void serverOneWithoutTheTrackFallsBackToServerTwo() throws Exception {
        // Only server two has the file; the negative choice on the row's dialog streams instead of
        // downloading.
        host.serve("two", 0, 1000);
        host.row(0).performClick();
        host.settle();
        choose(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(host.waitFor(() -> streaming("two")));
        assertEquals(host.server.url() + "/two/MTJ/", host.prefs.getString("serverSelected", null));
    }

    @Test
    public void offlineEachNetworkJobOnlyToasts() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info means no active network.
        shadowOf(manager).setActiveNetworkInfo(null);

        host.click(R.id.playButton);
        assertEquals(host.app.getString(R.string.not_online_buffering), Host.toast());
        host.row(0).performClick();
        host.settle();
        choose(DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.app.getString(R.string.not_online_download), Host.toast());
        // No request for any track path reached the server while offline.
        assertFalse(host.server.requests.stream().anyMatch(request -> request.contains("/MTJ/")));
    }

    @Test
    public void downloadWritesTheTmpFileRenamesItAndPlays() throws Exception {
        // 40000 bytes is 39.1 KB in the final progress line (40000 / 1024 = 39.06).
        byte[] served = host.serve("one", 0, 40000);
        host.row(0).findViewById(R.id.btn_aksi_list).performClick();
        host.settle();
        choose(DialogInterface.BUTTON_POSITIVE);

        assertTrue(host.waitFor(() -> "PLAYING".equals(MurattalService.playerStatus)));
        assertArrayEquals(served, Files.readAllBytes(track.toPath()));
        assertFalse(partial.exists());
        // Once the file exists, the row's action button shows the play icon.
        assertEquals("ic_player_play", host.image(host.row(0).findViewById(R.id.btn_aksi_list)));
        // getLatestDialog returns the last dialog even after dismissal, so its final message can
        // be read.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading Al-Fatihah.mp3\n100% of 39.1 KB", shadowOf(progress).getMessage().toString());
    }

    @Test
    public void aCancelledDownloadKeepsItsTmpFileAndTheNextOneResumesWithARange() throws Exception {
        byte[] served = host.serve("one", 0, 40000);
        CountDownLatch release = new CountDownLatch(1);
        // This server sends the full length in its header and then only the first 20000 bytes
        // until released.
        ServerSocket stalling = stallingServer(served, release);
        host.prefs.edit().putString("server_satu_mtj", "http://127.0.0.1:" + stalling.getLocalPort()).apply();
        host.row(0).performClick();
        host.settle();
        choose(DialogInterface.BUTTON_POSITIVE);
        // Waits until the tmp file holds exactly the first half, 20000 bytes.
        assertTrue(host.waitFor(() -> partial.length() == served.length / 2));

        Host.dialog().cancel();
        host.settle();
        // Releasing and closing lets the download thread finish; the 300 ms real sleep gives it
        // time before the checks that no final file was made and the tmp file kept 20000 bytes.
        release.countDown();
        stalling.close();
        Thread.sleep(300);
        host.settle();
        assertFalse(track.exists());
        assertEquals(served.length / 2, partial.length());

        host.prefs.edit().putString("server_satu_mtj", host.server.url() + "/one").apply();
        host.row(0).performClick();
        host.settle();
        choose(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(track::exists));
        assertArrayEquals(served, Files.readAllBytes(track.toPath()));
        // The resume asks from the tmp file's length: 40000 / 2 = 20000 gives the range
        // "bytes=20000-".
        assertTrue(host.server.requests.contains("GET /one/MTJ/001.mp3 bytes=20000-"));
    }

    @Test
    public void aResumeThatTheServerAnswersWithTheWholeFileStartsTheFileAgain() throws Exception {
        byte[] served = host.serve("one", 0, 40000);
        // A 12345-byte tmp file exists, but this server never waits (latch count 0) and answers
        // 200 with all 40000 bytes. The result must equal the served bytes, so nothing was
        // appended to the old part.
        Files.write(partial.toPath(), new byte[12345]);
        ServerSocket whole = stallingServer(served, new CountDownLatch(0));
        host.prefs.edit().putString("server_satu_mtj", "http://127.0.0.1:" + whole.getLocalPort()).apply();
        host.row(0).performClick();
        host.settle();
        choose(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(track::exists));
        whole.close();
        assertArrayEquals(served, Files.readAllBytes(track.toPath()));
    }

    /** Answers every request with content, holding back its second half until released. */
    private static ServerSocket stallingServer(byte[] content, CountDownLatch release) throws Exception {
        // Binds a free port on the loopback address only.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Accepts until the socket is closed, when accept throws and the loop ends.
            while (true) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> {
                        try (client) {
                            byte[] request = new byte[8192];
                            // Reads the request once and ignores its contents, including any Range
                            // header.
                            client.getInputStream().read(request);
                            OutputStream out = client.getOutputStream();
                            // The header announces the full length, so the client keeps waiting
                            // for the withheld half.
                            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            out.write(content, 0, content.length / 2);
                            out.flush();
                            // Waits at most 20 s, then sends the rest anyway.
                            release.await(20, TimeUnit.SECONDS);
                            out.write(content, content.length / 2, content.length - content.length / 2);
                        } catch (Exception e) {
                            // the app went away
                        }
                    }).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return socket;
    }
}
