/*
 * Foreground service that plays one playlist track at a time through a single static MediaPlayer,
 * using either a local file from the mp3 directory or a stream from the chosen server. The current
 * track index is stored in the default SharedPreferences under "mp3Selected" and indexes App's
 * parallel lists. The static playerStatus and isActive values are shared by the static playback
 * methods, the receivers and the notification. Notification buttons send broadcasts whose actions
 * are a prefix plus the application id, and onCreate registers a receiver for each one. The
 * playback methods send status, repeat mode, buffering and playlist changes out with the same
 * naming. A finished track goes through handleRepeat.
 */
package com.prirovio.murattal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import java.io.File;

public class MurattalService extends Service {
    /**
     * startPlayback replaces this player, stopPlayback resets it, and the static getters read it.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * True while playing or paused; stopPlayback clears it.
     */
    public static boolean isActive;
    /**
     * Holds "INIT", "PLAYING" or "PAUSE". startPlayback builds a new player only from INIT and
     * resumes only from PAUSE.
     */
    public static String playerStatus = "INIT";

    // Called when a track finishes; acts on the saved repeat mode
    public static void handleRepeat(Context context) {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String repeatStatus = mainPrefs.getString("repeatStatus", "semua");
        int fileSelected = mainPrefs.getInt("mp3Selected", 0);
        SharedPreferences.Editor prefsEditor;

        // "mati" stops playback and leaves the state at INIT. "satu" stops and starts again;
        // because stopPlayback resets the state to INIT, startPlayback builds a fresh player for
        // the same index. "semua" moves to the next index and wraps around. Any other stored value
        // does nothing.
        switch (repeatStatus) {
            case "mati":
                stopPlayback(context);
                broadcastRepeatStatus(context, "mati");
                playerStatus = "INIT";
                broadcastPlaylistChanged(context);
                break;
            case "satu":
                stopPlayback(context);
                startPlayback(context);
                broadcastRepeatStatus(context, "satu");
                broadcastPlaylistChanged(context);
                break;
            case "semua":
                stopPlayback(context);
                prefsEditor = mainPrefs.edit();
                fileSelected++;
                // With 5 tracks at index 4, the index becomes 5, which equals the size, so it
                // wraps to 0. The new index is saved before startPlayback, which reads it back
                // from preferences.
                if (fileSelected == App.getFileNames().size()) {
                    fileSelected = 0;
                }
                prefsEditor.putInt("mp3Selected", fileSelected);
                prefsEditor.apply();

                startPlayback(context);
                broadcastRepeatStatus(context, "semua");
                broadcastPlaylistChanged(context);
                break;
        }
    }

    /**
     * Rebuilds the notification whenever a playlist-changed broadcast arrives.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNotification();
        }
    };

    /**
     * Any state other than PLAYING goes to startPlayback. That call resumes from PAUSE or starts
     * the saved track from INIT.
     */
    public BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playerStatus.equals("PLAYING")) {
                pausePlayback(context);
                showNotification();
            } else {
                startPlayback(context);
                showNotification();
            }
        }
    };

    /**
     * Resets the player if it is playing or paused, then stops the service; onDestroy then
     * unregisters the receivers.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActive) {
                stopPlayback(context);
            }

            stopSelf();
        }
    };

    public BroadcastReceiver previousReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            int fileSelected = mainPrefs.getInt("mp3Selected", 0);
            SharedPreferences.Editor prefsEditor = mainPrefs.edit();
            // Wraps backwards: at 0 the index is first set to the list size, so with 5 tracks,
            // index 0 becomes 4.
            if (fileSelected == 0) {
                fileSelected = App.getFileNames().size();
            }
            fileSelected--;
            prefsEditor.putInt("mp3Selected", fileSelected);
            prefsEditor.apply();

            if (isActive) {
                // stopPlayback sets the state to INIT, so startPlayback builds a player for the
                // new track instead of resuming the old one.
                stopPlayback(context);
            }

            startPlayback(context);
            // Skipping always reports repeat mode "semua", whatever mode is stored.
            broadcastRepeatStatus(context, "semua");
            showNotification();
        }
    };

    public BroadcastReceiver nextReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            int fileSelected = mainPrefs.getInt("mp3Selected", 0);
            SharedPreferences.Editor prefsEditor = mainPrefs.edit();
            fileSelected++;
            // Wraps forwards, the same way as handleRepeat's "semua" case.
            if (fileSelected == App.getFileNames().size()) {
                fileSelected = 0;
            }
            prefsEditor.putInt("mp3Selected", fileSelected);
            prefsEditor.apply();

            if (isActive) {
                stopPlayback(context);
            }

            startPlayback(context);
            broadcastRepeatStatus(context, "semua");
            showNotification();
        }
    };

    /**
     * Builds the foreground notification for the saved index, showing the track's file name and
     * title, with a label and icon chosen from playerStatus. Calling startForeground again with id
     * 99 replaces the earlier notification.
     */
    private void showNotification() {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int fileSelected = mainPrefs.getInt("mp3Selected", 0);
        String surahName = App.getFileNames().get(fileSelected);
        String title = App.getTitles().get(fileSelected);

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP together with SINGLE_TOP brings an existing PlayerActivity to the front
        // instead of stacking a new one.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder;
        final String channelId = "murattalOK";

        // API 26 and later need a channel. Creating one that already exists only updates it, so
        // doing it on every call is allowed. Vibration and sound are turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            final String channelName = getResources().getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }

            builder = new NotificationCompat.Builder(this, channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        String text;

        // Every state except PAUSE, INIT included, gets the play text and icon.
        switch (playerStatus) {
            default:
                text = getString(R.string.notif_play);
                builder.setSmallIcon(R.drawable.stat_notify_musicplayer);
                break;
            case "PAUSE":
                text = getString(R.string.notif_pause);
                builder.setSmallIcon(R.drawable.stat_notify_musicplayer_pause);
                break;
        }

        builder.setContentIntent(pendingIntent)
                .setContentTitle(text)
                .setContentText(surahName + " | " + title)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.album))
                .setShowWhen(false)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        Intent actionIntent;
        PendingIntent actionPendingIntent;

        // Each button's action must match, case included, the action string that one receiver in
        // onCreate registers for.
        actionIntent = new Intent("aBRP" + BuildConfig.APPLICATION_ID);
        actionPendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, 0);
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_player_previous,
                        "",
                        actionPendingIntent).build());

        actionIntent = new Intent("aBRPoP" + BuildConfig.APPLICATION_ID);
        actionPendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, 0);
        // Shows the pause icon while playing and the play icon otherwise.
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        (playerStatus.equals("PLAYING"))?
                                R.drawable.ic_player_pause:R.drawable.ic_player_play,
                        "",
                        actionPendingIntent).build());

        actionIntent = new Intent("ABRN" + BuildConfig.APPLICATION_ID);
        actionPendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, 0);
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_player_next,
                        "",
                        actionPendingIntent).build());

        actionIntent = new Intent("sTo" + BuildConfig.APPLICATION_ID);
        actionPendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, 0);
        builder.addAction(
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_player_stop,
                        "",
                        actionPendingIntent).build());

        builder.setStyle(new MediaStyle().setShowActionsInCompactView(1, 2, 3, 4));

        startForeground(99, builder.build());
    }

    /**
     * Returns 0 unless a player exists and playback is active, that is, playing or paused.
     */
    public static int getCurrentPosition () {
        if ((isActive) && (mediaPlayer != null)) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Returns the duration in milliseconds while active, otherwise 0.
     */
    public static int getDuration () {
        if (isActive) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * isActive stays true so that position and duration are still reported while paused.
     */
    public static void pausePlayback(Context context) {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        isActive = true;
        playerStatus = "PAUSE";
        broadcastPlayerStatus(context);
    }

    /**
     * Loads the playlist if needed, then acts on playerStatus. From INIT it releases any old
     * player and plays the saved track; from PAUSE it resumes; while PLAYING it does nothing.
     */
    public static void startPlayback(Context context) {
        App.loadPlaylist(context);

        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int fileSelected = mainPrefs.getInt("mp3Selected", 0);

        String server = "https://data1.murattal-audio.example/murattal";
        // If the stored value is empty, the built-in server is used further down.
        String serverSelected = mainPrefs.getString("serverSelected", server);

        if (playerStatus.equals("INIT")) {
            if (mediaPlayer != null) mediaPlayer.release();
            String fName = App.getFileNames().get(fileSelected);
            // A local copy is used before streaming. MediaPlayer.create prepares synchronously and
            // returns null on failure; in that case playback is reset and the service stopped.
            if (App.fileExists(context, fName)) {
                final String filePath = App.getMp3Directory(context) + fName;
                mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(filePath)));
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(mp -> handleRepeat(context));
                    mediaPlayer.start();
                    isActive = true;
                    playerStatus = "PLAYING";
                    broadcastPlayerStatus(context);
                } else {
                    stopPlayback(context);
                    Intent intent = new Intent(context, MurattalService.class);
                    context.stopService(intent);
                }
            } else {
                // The loading flag is raised before the asynchronous prepare. The state changes to
                // PLAYING only in the prepared callback, so playerStatus stays INIT until then.
                // The server and remote file name are joined with no separator: base "S/" and
                // "001.mp3" give "S/001.mp3".
                broadcastLoading(context, true);
                try {
                    mediaPlayer = new MediaPlayer();
                    String fileNameRemote = App.getRemoteFileNames().get(fileSelected);
                    String urlServer = (!serverSelected.equals(""))? serverSelected:server;
                    String remotePath =  urlServer + fileNameRemote;
                    mediaPlayer.setDataSource(remotePath);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(mp -> {
                        mediaPlayer.start();
                        isActive = true;
                        playerStatus = "PLAYING";
                        broadcastLoading(context, false);
                        broadcastPlayerStatus(context);
                        broadcastPlaylistChanged(context);
                    });
                    // Clears loading and resets the player to INIT. Returning false means
                    // MediaPlayer also calls the completion listener, and so handleRepeat.
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        broadcastLoading(context, false);
                        stopPlayback(context);
                        return false;
                    });
                    // Buffering start and end info events drive the loading indicator; returning
                    // false leaves the events marked as unhandled.
                    mediaPlayer.setOnInfoListener((mp, what, extra) -> {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            broadcastLoading(context, true);
                        }
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            broadcastLoading(context, false);
                        }
                        return false;
                    });
                    mediaPlayer.setOnCompletionListener(mp -> handleRepeat(context));
                } catch (Exception ex) {
                    broadcastLoading(context, false);
                }
            }
        } else if (playerStatus.equals("PAUSE")) {
            mediaPlayer.start();
            isActive = true;
            playerStatus = "PLAYING";
            broadcastPlayerStatus(context);
        }
    }

    /**
     * Seeks only when the current track has a local file; for streamed tracks the call does
     * nothing.
     */
    public static void seekTo(Context context, int timeInMs) {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int fileSelected = mainPrefs.getInt("mp3Selected", 0);
        String fName = App.getFileNames().get(fileSelected);
        if (App.fileExists(context, fName)) {
            mediaPlayer.seekTo(timeInMs);
        }
    }

    /**
     * Each broadcast action is a prefix plus the application id. This one carries the current
     * playerStatus string.
     */
    public static void broadcastPlayerStatus(Context context) {
        Intent intent = new Intent();
        intent.setAction("aBP" + BuildConfig.APPLICATION_ID);
        final Bundle bundle = new Bundle();
        bundle.putString("playerStatus", playerStatus);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    public static void broadcastRepeatStatus(Context context, String repeatStatus) {
        Intent intent = new Intent();
        intent.setAction("aBR" + BuildConfig.APPLICATION_ID);
        final Bundle bundle = new Bundle();
        bundle.putString("repeatStatus", repeatStatus);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * The extra "what" is true while buffering or preparing and false once it ends.
     */
    public static void broadcastLoading(Context context, boolean isBuffering) {
        Intent intent = new Intent();
        intent.setAction("aBD" + BuildConfig.APPLICATION_ID);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("what", isBuffering);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Carries no extras; receivers rely only on the action. This service's refreshReceiver listens
     * for it.
     */
    public static void broadcastPlaylistChanged(Context context) {
        Intent intent = new Intent();
        intent.setAction("aBN" + BuildConfig.APPLICATION_ID);
        final Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * reset stops the player from any state, the error state too, and keeps the MediaPlayer
     * object. startPlayback releases it and creates a new one each time.
     */
    public static void stopPlayback(Context context) {
        // isActive is cleared before the reset so the getters return 0 from this point on.
        isActive = false;

        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }

        playerStatus = "INIT";

        broadcastPlayerStatus(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter;

        // Each receiver registers for the action its notification button or broadcast uses;
        // refreshReceiver follows broadcastPlaylistChanged.
        if (refreshReceiver != null) {
            intentFilter = new IntentFilter("aBN" + BuildConfig.APPLICATION_ID);
            registerReceiver(refreshReceiver, intentFilter);
        }

        if (playPauseReceiver != null) {
            intentFilter = new IntentFilter("aBRPoP" + BuildConfig.APPLICATION_ID);
            registerReceiver(playPauseReceiver, intentFilter);
        }

        if (previousReceiver != null) {
            intentFilter = new IntentFilter("aBRP" + BuildConfig.APPLICATION_ID);
            registerReceiver(previousReceiver, intentFilter);
        }

        if (nextReceiver != null) {
            intentFilter = new IntentFilter("ABRN" + BuildConfig.APPLICATION_ID);
            registerReceiver(nextReceiver, intentFilter);
        }

        if (stopReceiver != null) {
            intentFilter = new IntentFilter("sTo" + BuildConfig.APPLICATION_ID);
            registerReceiver(stopReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // All five were registered in onCreate. Unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(playPauseReceiver);
        unregisterReceiver(previousReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(stopReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
