/*
 * Robolectric tests of the player screen's first launch with storage granted. Launching copies the
 * bundled playlist into the mp3 directory and lists its five tracks, highlights the selected row
 * and shows each row's action icon. A copy already in the directory that holds a blank line still
 * gives five rows, and a row shows play once its file is on storage. Each test builds its own
 * Host, and the @After method closes it.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void launcherShowsTheBundledPlaylistWithTheSelectedRowHighlighted() throws Exception {
        host = new Host(true);
        // The static playlist is empty before launch, so the rows counted below come from this
        // launch.
        assertTrue(App.getFileNames().isEmpty());

        host.launch();

        assertTrue(new File(App.getMp3Directory(host.app) + "daftar_mp3_versi2.txt").exists());
        assertEquals(5, host.list().getCount());
        View first = host.row(0);
        assertEquals("Al-Fatihah.mp3", host.text(first, R.id.titleSurah));
        assertEquals("Pembukaan", host.text(first, R.id.surah));
        assertEquals("0:47", host.text(first, R.id.durasi));
        // The download icon shows because no track file is on storage yet.
        assertEquals("ic_download", host.image(first.findViewById(R.id.btn_aksi_list)));
        assertTrue(host.highlighted(first));
        assertFalse(host.highlighted(host.row(1)));
        assertEquals("Al-Fatihah.mp3", host.text(R.id.judulMP3));
        assertEquals("ic_player_play", host.image(host.activity().findViewById(R.id.playButton)));
        assertNotNull(host.service);
    }

    @Test
    public void aBlankLineInThePlaylistFileIsSkipped() throws Exception {
        host = new Host(true);
        byte[] bundled = host.app.getAssets().open("daftar_mp3_versi2.txt").readAllBytes();
        // Doubling the first newline puts an empty line between the first and second entries.
        String withBlank = new String(bundled, StandardCharsets.UTF_8).replaceFirst("\n", "\n\n");
        // Writing it before launch means the screen reads this copy; the assertions below expect
        // it to.
        Files.write(new File(App.getMp3Directory(host.app) + "daftar_mp3_versi2.txt").toPath(),
                withBlank.getBytes(StandardCharsets.UTF_8));

        host.launch();

        assertEquals(5, host.list().getCount());
        // The second entry is still row 1, so the blank line became no row.
        assertEquals("An-Nasr.mp3", host.text(host.row(1), R.id.titleSurah));
    }

    @Test
    public void rowShowsPlayWhenItsFileIsOnStorage() throws Exception {
        host = new Host(true);
        host.launch();
        // The track is written after launch; the row fetched next shows its state.
        host.putTrack(2, new byte[16]);

        assertEquals("ic_player_play", host.image(host.row(2).findViewById(R.id.btn_aksi_list)));
    }
}
