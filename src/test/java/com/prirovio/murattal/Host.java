package com.prirovio.murattal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The host's part of a run, as Android does it on a device: it launches the screen, creates and
 * destroys MurattalService when the app starts and stops it, relaunches the screen when it
 * restarts itself, gives MediaPlayer media info and delivers broadcasts and task results.
 */
final class Host {
    /**
     * Every track reports 47 s and takes 100 ms to prepare, whatever its source; the "complete"
     * step moves the clock by TRACK_MS.
     */
    static final int TRACK_MS = 47000;
    static final int PREPARE_MS = 100;

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /** What the update check answers; the stand-in reads it at each request. */
    final Map<String, Object> config = new LinkedHashMap<>();
    final File served;
    final StandInServer server;
    ActivityController<PlayerActivity> screen;
    ServiceController<MurattalService> service;

    /**
     * The app's three addresses point at a stand-in on this machine: server one at /one, server
     * two at /two below the served folder.
     */
    Host(boolean grantStorage) throws IOException {
        // Each Host gets its own temp folder and a server on a free port, so runs share no files
        // or addresses.
        served = Files.createTempDirectory("served").toFile();
        server = StandInServer.start(0, served, config);
        // Written before launch, so the first screen already uses these addresses.
        prefs.edit().putString("server_satu_mtj", server.url() + "/one")
                .putString("server_dua_mtj", server.url() + "/two")
                .putString("update_url_mtj", server.url() + StandInServer.CONFIG_PATH).apply();
        // A new process on a device: the service's static player state starts empty.
        MurattalService.mediaPlayer = null;
        MurattalService.isActive = false;
        MurattalService.playerStatus = "INIT";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
        if (grantStorage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    PlayerActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(PlayerActivity.class, launcher).setup();
        settle();
        return screen.get();
    }

    PlayerActivity activity() {
        return screen.get();
    }

    /** Lets the system do its part until nothing is left to do now. */
    void settle() {
        // At most 50 rounds, so work that keeps posting more work cannot hang settle. It then
        // returns without reporting anything.
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            Intent started;
            // Only onCreate runs, and no start command is delivered. Starts made while the service
            // exists are only drained.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(MurattalService.class, started).create();
                busy = true;
            }
            // Either stopService or stopSelf destroys the service and clears it.
            if (shadowOf(app).getNextStoppedService() != null || (service != null && shadowOf(service.get()).isStoppedBySelf())) {
                if (service != null) service.destroy();
                service = null;
                busy = true;
            }
            // A finishing screen is taken down. If it had started PlayerActivity, that intent
            // becomes the new screen, so callers holding the old activity keep a destroyed one.
            if (screen != null && screen.get().isFinishing() && !screen.get().isDestroyed()) {
                Intent next = shadowOf(screen.get()).peekNextStartedActivity();
                boolean restart = next != null && next.getComponent() != null
                        && next.getComponent().getClassName().equals(PlayerActivity.class.getName());
                screen.pause().stop().destroy();
                if (restart) {
                    // Consumes the relaunch intent so later getNextStartedActivity calls do not
                    // see it.
                    shadowOf(screen.get()).getNextStartedActivity();
                    screen = Robolectric.buildActivity(PlayerActivity.class, next).setup();
                }
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // Returns only after a round in which nothing happened.
            if (!busy) return;
        }
    }

    /**
     * Settles until the condition holds, for work that runs on other threads, at most 20 s; the
     * screen's clock moves on with the time waited.
     */
    boolean waitFor(BooleanSupplier condition) {
        // This is 20 s of real time. Each pass sleeps 20 ms and moves the main clock by the same
        // 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Ends the run as the system ends the process: the screen and the service go away. */
    void close() {
        // The player is released after the service is destroyed, and the static state is cleared
        // for the next Host.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        if (MurattalService.mediaPlayer != null) MurattalService.mediaPlayer.release();
        MurattalService.isActive = false;
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    void click(int viewId) {
        activity().findViewById(viewId).performClick();
        settle();
    }

    ListView list() {
        return activity().findViewById(android.R.id.list);
    }

    /** Row position's view, laid out by the list as it is on screen. */
    View row(int position) {
        ListView list = list();
        // Lays the list out at 480x800 so the row gets the screen's size. Each call makes a fresh
        // view, not the one on screen, so state set on it is not kept.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getAdapter().getView(position, null, list);
    }

    /** Puts the bundled track's file on storage, as a finished download leaves it. */
    File putTrack(int position, byte[] content) throws IOException {
        // The directory string and the name are joined with no separator, so the directory must
        // end with one.
        File file = new File(App.getMp3Directory(app) + App.getFileNames().get(position));
        Files.write(file.toPath(), content);
        return file;
    }

    /** Puts the track's remote file on stand-in server "one" or "two"; returns its bytes. */
    byte[] serve(String serverName, int position, int size) throws IOException {
        byte[] content = new byte[size];
        // Seeded by position, so one index always gives the same bytes for the same size. This is
        // how serve and putTrack match.
        new Random(position).nextBytes(content);
        File file = new File(served, serverName + "/MTJ/" + App.getRemoteFileNames().get(position));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return content;
    }

    int selected() {
        return prefs.getInt("mp3Selected", 0);
    }

    String text(int viewId) {
        return ((TextView) activity().findViewById(viewId)).getText().toString();
    }

    String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    /** The drawable's resource name that an image view shows, such as ic_player_play. */
    String image(View view) {
        int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
        // -1 means the drawable was not made from a resource.
        return id == -1 ? "none" : app.getResources().getResourceEntryName(id);
    }

    boolean highlighted(View row) {
        // A row counts as current when its title has the orange color.
        return ((TextView) row.findViewById(R.id.titleSurah)).getCurrentTextColor()
                == ContextCompat.getColor(app, R.color.warna_orange);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts. A dismissed latest dialog gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Notification notification() {
        // Null whenever the service is not running.
        return service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
    }
}
