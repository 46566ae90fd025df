/*
 * Runs a music-player screen with a track list, a title, a seek bar with elapsed and total time,
 * and controls that act on MurattalService through its static calls and status fields. The
 * selected track is the shared preference "mp3Selected", and every control reads or rewrites it
 * before asking the service to play; App's name, title and duration lists share that index.
 * RefreshSongTimeAsyncTask polls the service once a second, and receivers registered in onResume
 * restart polling, follow repeat changes and show or hide a buffering dialog. Unstored tracks go
 * through CheckConnectStreamingTask, which picks a streaming server.
 */
package com.prirovio.murattal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirovio.murattal.network.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the list's click listener, so tapping a row reaches onItemClick.
 */
public class PlayerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private RowAdapter rowAdapter;
    private AppCompatSeekBar seekBar;
    private ListView songList;
    private AppCompatTextView startTimeView;
    private AppCompatTextView endTimeView;
    private AppCompatTextView titleView;
    private AppCompatImageButton playButton;
    private AppCompatImageButton repeatButton;
    /**
     * Single buffering dialog, created on first use by showBufferingDialog and reused for every
     * later show.
     */
    private ProgressDialog progressDialog;
    /**
     * Several methods reload this when it is null before reading "mp3Selected", since they can run
     * from callbacks.
     */
    private SharedPreferences preferences;
    /**
     * True while the screen is resumed. onPause and onDestroy clear it, which ends the polling
     * loop and stops repeat broadcasts from scrolling the list.
     */
    private boolean isActive = true;
    /**
     * Latest polling task. Each new task cancels the one held here before taking its place, so
     * older loops end at their next check.
     */
    private RefreshSongTimeAsyncTask refreshTask;
    private Context context = this;
    /**
     * Set only in onCreate, on the main thread and before the update thread starts, because that
     * thread posts the prompt through it.
     */
    private Handler handler;
    /**
     * Posted from the update thread so that the dialog is built on the main thread.
     */
    private final Runnable updatePromptTask = () -> showUpdatePrompt();
    /**
     * Fetches remote settings off the main thread. A Thread can be started only once, and onCreate
     * starts this one at most once per activity instance.
     */
    private final Thread updateCheckThread = new Thread() {

        @Override
        public void run() {
            if (App.isNetworkAvailable(context)) {
                // The URL comes from the preference "update_url_mtj" when set, otherwise from the
                // built-in default. A null body skips all parsing and saving.
                String data = HttpHelper.get(preferences.getString("update_url_mtj", "https://api.quranforandroid.com/remoteconfig/remotecheckversion.php?success=true"));
                if (data != null) {
                    try {
                        SharedPreferences.Editor editor;
                        editor = preferences.edit();
                        JSONObject object = new JSONObject(data);
                        // All three reads happen before any put. A missing key or a malformed body
                        // therefore throws before lastUpdateTime is written, and the next onCreate
                        // checks again.
                        int version = object.getInt("com.prirovio.murattal.mtj");
                        String serverOne = object.getString("server_satu_mtj");
                        String serverTwo = object.getString("server_dua_mtj");
                        // Saves the time of this successful check, which onCreate compares
                        // against, along with both server strings.
                        editor.putLong("lastUpdateTime", System.currentTimeMillis());
                        editor.putString("server_satu_mtj", serverOne);
                        editor.putString("server_dua_mtj", serverTwo);
                        editor.apply();
                        // a newer version than this build is available
                        if (version > BuildConfig.VERSION_CODE && !isFinishing()) {
                            handler.post( updatePromptTask);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Registered in onResume for the action "aBP" plus the application id. A broadcast with no
     * extras is ignored.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Each refresh broadcast starts a new polling task, which ends the one before it.
                new RefreshSongTimeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                updatePlayButton();
                sendRefreshBroadcast();
            }
        }
    };
    /**
     * Registered for "aBR" plus the application id. The list scrolls to the selected row only for
     * the value "semua" and only while resumed. The title is re-read from "mp3Selected" for any
     * value.
     */
    public BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String extraValue = extras.getString("repeatStatus");
                if (extraValue != null && extraValue.equals("semua")) {
                    if (isActive) scrollToSelected();
                }
                updateTitle();
            }
        }
    };
    /**
     * Registered for "aBD" plus the application id. The boolean "what" chooses between showing and
     * hiding the dialog. A missing key reads as false, so the dialog hides.
     */
    public BroadcastReceiver bufferingReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean isBuffering = extras.getBoolean("what");
                if (isBuffering) {
                    showBufferingDialog();
                } else {
                    hideBufferingDialog();
                }
            }
        }
    };

    private void onPrevClick(View v) {
        playPreviousSong();
        // Runs after playPreviousSong has stored the new index, so the title shows the new track.
        updateTitle();
    }

    private void onPlayClick(View v) {
        togglePlayback();
    }

    private void onNextClick(View v) {
        playNextSong();
        updateTitle();
    }

    private void onStopClick(View v) {
        // Passing true also stops the service. The track-change paths pass false and keep it
        // running.
        stopPlayer(true);
    }

    /**
     * Opens the system app-details screen for the package named in the URI, so the user can grant
     * storage there, and then finishes this screen. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
     * settings screen out of the back stack and out of recents.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:com.prirovio.murattal.mtj"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the bundled reciter.html in a WebView inside a dialog, with a rate button and a close
     * button.
     */
    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setIcon(R.drawable.ic_info);
        WebView view = new WebView(this);
        builder.setTitle(getString(R.string.title_info_reciter));
        view.loadUrl("file:///android_asset/reciter.html");
        view.setWebViewClient(new WebViewClient() {
            // Web and market links are handed to whatever app handles ACTION_VIEW. Returning true
            // stops the WebView from loading them itself. Any other URL, such as a file link
            // inside the asset, loads in place. A missing handler is only logged.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try { startActivity(i); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
                    return true;
                } else {
                    return false;
                }
            }

            // The platform calls this request-based overload from API 24 on, and the String
            // overload above on older releases. Both apply the same rule.
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri != null) {
                    String url = uri.toString();
                    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        try { startActivity(i); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.button_give_rate), (dialog, which) -> rateApp(dialog, which));
        builder.setNegativeButton(getString(R.string.button_close), (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Cancel listener for the buffering dialog. It does nothing once finish has been called, or
     * when the dialog is absent or already hidden.
     */
    private void dismissBufferingDialog(DialogInterface dialog) {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Scrolls to the stored index, which is 0 when nothing has been stored yet.
     */
    private void scrollToSelected() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        int selected = preferences.getInt("mp3Selected", 0);
        songList.smoothScrollToPosition(selected);
    }

    private void stopPlayback() {
        // Pauses rather than stops, so the service keeps its position. The icon is then redrawn
        // from the new status.
        MurattalService.pausePlayback(context);
        updatePlayButton();
    }

    /**
     * Decides by the service's status string. Only "PLAYING" leads to a pause; any other status
     * starts playback.
     */
    private void togglePlayback() {
        if (MurattalService.playerStatus.equals("PLAYING")) {
            stopPlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Starts the service, then takes one of three routes for the stored index. A local file plays
     * at once and polling starts. Otherwise, when online, the first server is probed with the
     * remote file name appended, and CheckConnectStreamingTask starts playback afterwards. When
     * offline, only a toast is shown. The local and remote name lists share the index.
     */
    private void startPlayback() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        int selected = preferences.getInt("mp3Selected", 0);
        Intent murattalService = new Intent(PlayerActivity.this, MurattalService.class);
        startService(murattalService);
        String title = App.getFileNames().get(selected);
        boolean fileExists = App.fileExists(context, title);
        if (fileExists) {
            MurattalService.startPlayback(context);
            // The max is the service-reported duration, in the same unit the polling task
            // publishes as progress.
            seekBar.setMax(MurattalService.getDuration());
            new RefreshSongTimeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            updatePlayButton();
        } else if (App.isNetworkAvailable(context)) {
            new CheckConnectStreamingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, App.getServerOne(context) + App.getRemoteFileNames().get(selected));
        } else {
            App.showToast(context, context.getString(R.string.not_online_buffering));
        }
    }

    /**
     * Shows the pause icon only while the service reports "PLAYING", and the play icon in every
     * other state.
     */
    private void updatePlayButton() {
        if (MurattalService.playerStatus.equals("PLAYING")) {
            playButton.setImageResource(R.drawable.ic_player_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_player_play);
        }
    }

    /**
     * Maps the stored repeat mode to its icon, using "semua" when nothing is stored. An unknown
     * value leaves the current icon as it is.
     */
    private void updateRepeatIcon() {
        String repeatStatus = preferences.getString("repeatStatus", "semua");
        switch (repeatStatus) {
            case "mati":
                repeatButton.setImageResource(R.drawable.ic_player_repeatoff);
                break;
            case "satu":
                repeatButton.setImageResource(R.drawable.ic_player_repeatone);
                break;
            case "semua":
                repeatButton.setImageResource(R.drawable.ic_player_repeatall);
                break;
        }
    }

    private void updateTitle() {
        // Makes the list redraw its rows. The title text is then the file name at the stored
        // index.
        rowAdapter.notifyDataSetChanged();
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        int selected = preferences.getInt("mp3Selected", 0);
        String title = App.getFileNames().get(selected);
        titleView.setText(title);
    }

    /**
     * Relaunches this screen with its own intent, so onCreate runs again with storage granted and
     * finds the views. CLEAR_TOP, NO_ANIMATION and the repeated zero transitions keep the swap
     * from animating, and finish removes the old instance.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Advances the stored index with wraparound. It then stops the current track while keeping the
     * service, plays the new track and scrolls to it. With three files, index 2 gives 3, which
     * equals the size and becomes 0.
     */
    private void playNextSong() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        int selected = preferences.getInt("mp3Selected", 0);
        int next = selected + 1;
        if (next == App.getFileNames().size()) {
            next = 0;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mp3Selected", next);
        editor.apply();
        // The index is saved first because stopPlayer, through resetTimeDisplay, and startPlayback
        // both read "mp3Selected".
        stopPlayer(false);
        startPlayback();
        scrollToSelected();
    }

    /**
     * Mirrors playNextSong. Index 0 wraps to the last entry, so a size of 3 gives 2; any other
     * index steps back by one.
     */
    private void playPreviousSong() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        int selected = preferences.getInt("mp3Selected", 0);
        int previous;
        if (selected == 0) {
            previous = App.getFileNames().size() - 1;
        } else {
            previous = selected - 1;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mp3Selected", previous);
        editor.apply();
        stopPlayer(false);
        startPlayback();
        scrollToSelected();
    }

    /**
     * Broadcasts on "aBN" plus the application id with an empty Bundle as extras. No receiver on
     * this screen listens for that action, so the broadcast does not come back here.
     */
    private void sendRefreshBroadcast() {
        Intent murattalIntent = new Intent();
        Bundle extras = new Bundle();
        murattalIntent.setAction("aBN" + BuildConfig.APPLICATION_ID);
        murattalIntent.putExtras(extras);
        sendBroadcast(murattalIntent);
    }

    /**
     * Builds the dialog on first use and reuses it afterwards. Back cancels it but an outside
     * touch does not, and cancelling goes through dismissBufferingDialog. Each show also warns
     * with a toast when there is no network.
     */
    private void showBufferingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.buffering_loading));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(dialog -> dismissBufferingDialog(dialog));
            progressDialog.show();
            if (!App.isNetworkAvailable(context)) {
                App.showToast(context, getResources().getString(R.string.not_online_buffering));
            }
        } else {
            progressDialog.show();
            if (!App.isNetworkAvailable(context)) {
                App.showToast(context, getResources().getString(R.string.not_online_buffering));
            }
        }
    }

    /**
     * Stops the track when the service reports active, and stops the service itself when isClose
     * is true. It then zeroes the bar and starts a fresh polling task, which cancels any running
     * one, before redrawing the icon and times.
     */
    private void stopPlayer(boolean isClose) {
        if (MurattalService.isActive) MurattalService.stopPlayback(context);
        if (isClose) stopService(new Intent(PlayerActivity.this, MurattalService.class));
        seekBar.setProgress(0);
        new RefreshSongTimeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        updatePlayButton();
        resetTimeDisplay();
    }

    /**
     * While playing, asks the user to choose. Running in the background only finishes this screen;
     * exiting stops the player and the service first. In any other state it exits directly.
     */
    private void confirmExit() {
        if (MurattalService.playerStatus.equals("PLAYING")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.confirm_exit));
            builder.setIcon(R.drawable.ic_warning);
            builder.setMessage(getString(R.string.confirm_exit_desc));
            builder.setPositiveButton(getString(R.string.button_run_in_background),(dialog, id) -> exitPlayer(dialog, id));
            builder.setNeutralButton(getString(R.string.button_exit), (dialog, id) -> onExitConfirmed(dialog, id));
            builder.create().show();
        } else {
            stopAndFinish();
        }
    }

    /**
     * A dialog that cannot be cancelled explains the need. OK requests the permission with code
     * 112, which onRequestPermissionsResult matches, and Exit finishes the screen.
     */
    private void requestStoragePermission() {
        new AlertDialog.Builder(PlayerActivity.this)
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.permission_sdcard_ask))
                .setPositiveButton(getResources().getString(R.string.button_ok), (dialog, which) -> onStoragePermissionRequested(dialog, which))
                .setNegativeButton(getResources().getString(R.string.button_exit), (dialog, which) -> exitOnPermissionDenied(dialog, which))
                .show();
    }

    /**
     * Dismisses only when the dialog exists and is visible, so a hide broadcast that arrives
     * before any show does nothing.
     */
    private void hideBufferingDialog() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Stops the player and the service only when the service reports active, then finishes.
     */
    private void stopAndFinish() {
        if (MurattalService.isActive) stopPlayer(true);
        finish();
    }

    /**
     * The start time becomes 0:00 and the end time becomes the stored duration text for the
     * selected track. If the duration list is null, the NullPointerException is caught and 0:00 is
     * shown.
     */
    @SuppressLint("SetTextI18n")
    private void resetTimeDisplay() {
        int selected = preferences.getInt("mp3Selected", 0);
        startTimeView.setText("0:00");
        try {
            String mp3Length = App.getDurations().get(selected);
            endTimeView.setText(mp3Length);
        } catch (NullPointerException e) {
            endTimeView.setText("0:00");
        }
    }

    private void rateApp(DialogInterface dialog, int which) {
        App.openAppPage(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        context = PlayerActivity.this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Without storage access the controls are hidden
        // and no views are looked up, so fields like seekBar and songList stay null until the
        // activity restarts after the grant.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
            LinearLayout playerControls = findViewById(R.id.playerControls);
            playerControls.setVisibility(View.GONE);
        } else {
            // The playlist file is copied from the assets only when it is absent, so an existing
            // copy in the mp3 directory is kept. App then loads it.
            File playlistFile = new File(App.getMp3Directory(context) + "daftar_mp3_versi2.txt");
            if (!playlistFile.exists()) App.copyAssetToStorage(context, "daftar_mp3_versi2.txt");
            App.loadPlaylist(PlayerActivity.this);
            Intent murattalService = new Intent(PlayerActivity.this, MurattalService.class);
            startService(murattalService);
            repeatButton = findViewById(R.id.repeatButton);
            repeatButton.setOnClickListener(view -> cycleRepeatMode(view));
            titleView = findViewById(R.id.judulMP3);
            seekBar = findViewById(R.id.songProgress);
            seekBar.setProgress(0);
            // This listener takes over the bar's touches; see onSeekBarTouch.
            seekBar.setOnTouchListener((view, event) -> onSeekBarTouch(view, event));
            startTimeView = findViewById(R.id.startTimeTextView);
            endTimeView = findViewById(R.id.endTimeTextView);
            AppCompatImageButton prevButton = findViewById(R.id.prevButton);
            prevButton.setOnClickListener(view -> onPrevClick(view));
            playButton = findViewById(R.id.playButton);
            playButton.setOnClickListener(v -> onPlayClick(v));
            AppCompatImageButton nextButton = findViewById(R.id.nextButton);
            nextButton.setOnClickListener(v -> onNextClick(v));
            AppCompatImageButton stopButton = findViewById(R.id.stopButton);
            stopButton.setOnClickListener(v -> onStopClick(v));
            List<RowItem> rowItems = new ArrayList<>();
            // The three lists from App are indexed together and must have the same length. The
            // duration list holds the track length text shown as end time.
            for (int i = 0; i < App.getFileNames().size(); i++) {
                RowItem item = new RowItem(App.getFileNames().get(i), App.getTitles().get(i), App.getDurations().get(i));
                rowItems.add(item);
            }
            songList = findViewById(android.R.id.list);
            rowAdapter = new RowAdapter(this, R.layout.row_list, rowItems);
            songList.setAdapter(rowAdapter);
            songList.setOnItemClickListener(this);
            // These calls come after the adapter and views are set up, because they use the list,
            // the title view and the buttons found above.
            scrollToSelected();
            updateTitle();
            updatePlayButton();
            updateRepeatIcon();
            // check for a newer version at most every two days
            long lastCheck = preferences.getLong("lastUpdateTime", 0);
            // 172800000 ms is 2 × 24 × 3600 × 1000. lastUpdateTime defaults to 0, so the first
            // launch always checks.
            if (lastCheck + 172800000 < System.currentTimeMillis()) {
                // Created on the main thread before the thread starts, because the thread posts
                // the update prompt through it.
                handler = new Handler();
                updateCheckThread.start();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        unregisterReceiver(refreshReceiver);
        unregisterReceiver(repeatReceiver);
        unregisterReceiver(bufferingReceiver);
    }

    /**
     * Tapping a different row stops the current track, stores the new index and plays it. Tapping
     * the selected row changes nothing but still restarts polling and redraws the icon and title.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (preferences.getInt("mp3Selected", 0) != position) {
            if (MurattalService.isActive) MurattalService.stopPlayback(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("mp3Selected", position);
            editor.apply();
            startPlayback();
        }
        new RefreshSongTimeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        updatePlayButton();
        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.info_reciter) {
            showInfoDialog();
            return true;
        } else if (item.getItemId() == R.id.other_app) {
            App.openDeveloperPage(this);
            return true;
        } else if (item.getItemId() == R.id.share_app) {
            // Shares plain text built from body_share, with the store link filled in, through the
            // system chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                            R.string.body_share,
                            "https://play.google.com/store/apps/details?id=com.prirovio.murattal.mtj"
                    )
            );
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)
            ));
            return true;
        } else if (item.getItemId() == R.id.keluar) {
            confirmExit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restartActivity();
                } else {
                    new AlertDialog.Builder(PlayerActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setIcon(R.drawable.ic_info)
                            .setTitle(getString(R.string.permission_sdcard_title))
                            .setMessage(getString(R.string.permission_sdcard_desc))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.permission_sdcard_button), (dialog, which) -> openAppSettings(dialog, which))
                            .setNegativeButton(getString(R.string.button_exit), (dialog, which) -> exitApp(dialog, which))
                            .show();
                }
            }
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        if(preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (refreshReceiver != null) registerReceiver(refreshReceiver, new IntentFilter("aBP" + BuildConfig.APPLICATION_ID));
        if (repeatReceiver != null) registerReceiver(repeatReceiver, new IntentFilter("aBR" + BuildConfig.APPLICATION_ID));
        if (bufferingReceiver != null) registerReceiver(bufferingReceiver, new IntentFilter("aBD" + BuildConfig.APPLICATION_ID));
        // The refresh runs only when the playlist file is already
        // present.
        if (ContextCompat.checkSelfPermission(PlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File playlistFile = new File(App.getMp3Directory(context) + "daftar_mp3_versi2.txt");
            if (playlistFile.exists()) {
                new RefreshSongTimeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                scrollToSelected();
            }
        }
    }

    /**
     * Probes one URL while a spinner dialog is showing, then stores which server to use and starts
     * playback.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckConnectStreamingTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog checkDialog;

        protected Boolean doInBackground(String... urls) {
            HttpURLConnection urlc = null;
            try {
                // Only the first URL is used. Connect and read timeouts are 18 seconds each, and
                // redirects are not followed, so a 3xx answer counts as a failure, just like any
                // other non-200 code or exception.
                urlc = (HttpURLConnection) new URL(urls[0]).openConnection();
                urlc.setRequestMethod("GET");
                urlc.setReadTimeout(18000);
                urlc.setConnectTimeout(18000);
                urlc.setRequestProperty("User-Agent", "Mozilla/5.0");
                urlc.setUseCaches(true);
                urlc.setInstanceFollowRedirects(false);
                return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                return false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // The connection is closed on every path, including the early returns.
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        }

        /**
         * Does nothing when the screen is finishing, so no server is stored and playback does not
         * start in that case. Otherwise the chosen server is saved as "serverSelected" and
         * playback starts whatever the probe result was.
         */
        protected void onPostExecute(Boolean result) {
            if (!isFinishing()) {
                if (checkDialog != null && checkDialog.isShowing()) checkDialog.dismiss();
                // fall back to the second server when the first one is unreachable
                String serverSelected = (result) ? App.getServerOne(context) : App.getServerTwo(context);
                if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("serverSelected", serverSelected);
                editor.apply();
                MurattalService.startPlayback(context);
            }
        }

        @Override
        protected void onPreExecute() {
            checkDialog = new ProgressDialog(context);
            checkDialog.setMessage(getString(R.string.loading_checking_server));
            checkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            checkDialog.setCanceledOnTouchOutside(false);
            checkDialog.show();
        }
    }

    /**
     * Keeps the elapsed time and the seek bar in step with the service. onPreExecute takes over
     * from the previous task and draws the current state, doInBackground polls, and
     * onProgressUpdate redraws on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class RefreshSongTimeAsyncTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... unused) {
            // Polls once a second while the service reports an active player, this screen is
            // resumed and no newer task has taken over. Clearing isActive in onPause ends the loop;
            // onResume starts a new task.
            while (MurattalService.isActive && isActive && !isCancelled()) {
                publishProgress(MurattalService.getCurrentPosition());
                SystemClock.sleep(1000);
            }
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onProgressUpdate(Integer... item) {
            try {
                if (MurattalService.isActive) {
                    int millis = item[0];
                    int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
                    if (seconds > 9) {
                        startTimeView.setText(TimeUnit.MILLISECONDS.toMinutes(millis) + ":" + seconds);
                    } else {
                        startTimeView.setText(TimeUnit.MILLISECONDS.toMinutes(millis) + ":0" + seconds);
                    }
                    seekBar.setProgress(item[0]);
                } else {
                    // Divides by one percent of the max. With a max of 300000 the divisor is 3000,
                    // so 150000 shows 50%. A max below 100 makes the divisor 0; the
                    // ArithmeticException is caught, and the text and the bar stay unchanged.
                    int currentBuffer = item[0] / (seekBar.getMax() / 100);
                    startTimeView.setText(currentBuffer + "%");
                    seekBar.setProgress(item[0]);
                }
            } catch (ArithmeticException e) {
                e.printStackTrace();
            }
            // Re-read on every tick, so a change to "mp3Selected" made elsewhere shows within
            // about a second.
            updateTitle();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPreExecute() {
            // Cancels the previous task without interrupting it. Its loop sees isCancelled at its
            // next check, within about a second.
            if (refreshTask != null) refreshTask.cancel(false);
            refreshTask = this;
            // When active, the end time comes from the stored duration text, and the service's
            // duration only sets the bar's range. When not active, the display and the bar are
            // reset.
            if (MurattalService.isActive) {
                int position = MurattalService.getCurrentPosition();
                int duration = MurattalService.getDuration();
                int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(position) % 60);
                if (seconds > 9) {
                    startTimeView.setText(TimeUnit.MILLISECONDS.toMinutes(position) + ":" + seconds);
                } else {
                    startTimeView.setText(TimeUnit.MILLISECONDS.toMinutes(position) + ":0" + seconds);
                }
                if (preferences == null) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(context);
                }
                int selected = preferences.getInt("mp3Selected", 0);
                String mp3Length = App.getDurations().get(selected);
                endTimeView.setText(mp3Length);
                seekBar.setProgress(position);
                seekBar.setMax(duration);
            } else {
                resetTimeDisplay();
                seekBar.setProgress(0);
            }
        }
    }

    /**
     * The run-in-background choice. It only finishes this screen and does not stop the service.
     */
    private void exitPlayer(DialogInterface dialog, int which) {
        finish();
    }

    private void onExitConfirmed(DialogInterface dialog, int id) {
        stopAndFinish();
    }

    private void onStoragePermissionRequested(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(PlayerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
    }

    private void exitOnPermissionDenied(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * A dialog that cannot be cancelled offers the store page or "later". "Later" only dismisses
     * it, and since lastUpdateTime was already saved, the next check waits for the full interval.
     */
    private void showUpdatePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(getString(R.string.update_title));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.update_description));
        builder.setPositiveButton(getString(R.string.update_button_yes), (dialog, which) -> openPlayStore(dialog, which));
        builder.setNegativeButton(getString(R.string.update_button_later), (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Opens the store page through the market scheme. When no app handles that scheme, a toast is
     * shown instead.
     */
    private void openPlayStore(DialogInterface dialog, int which) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prirovio.murattal.mtj")));
        } catch (ActivityNotFoundException anfe) {
            App.showToast(PlayerActivity.this, "Google Play Store not found.");
        }
    }

    /**
     * Cycles the stored mode from "semua" to "satu", from "satu" to "mati", and from "mati" back
     * to "semua", with a toast for each step. An unknown stored value writes nothing and shows no
     * toast. The icon is refreshed either way.
     */
    private void cycleRepeatMode(View v) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        String repeatStatus = preferences.getString("repeatStatus", "semua");
        switch (repeatStatus) {
            case "satu":
                editor.putString("repeatStatus", "mati");
                editor.apply();
                App.showToast(context, getString(R.string.repeat_to_off));
                break;
            case "semua":
                editor.putString("repeatStatus", "satu");
                editor.apply();
                App.showToast(context, getString(R.string.repeat_to_one));
                break;
            case "mati":
                editor.putString("repeatStatus", "semua");
                editor.apply();
                App.showToast(context, getString(R.string.repeat_to_all));
                break;
        }
        updateRepeatIcon();
    }

    /**
     * Seeks only while playing or paused. The touch x divided by the bar's width scales its max,
     * so on a 1000-pixel bar with a max of 300000, x = 250 gives 75000. Returning true consumes
     * every touch, so the bar's own dragging never runs, and touches in any other state do
     * nothing.
     */
    private boolean onSeekBarTouch(View v, MotionEvent event) {
        if (MurattalService.playerStatus.equals("PLAYING") || MurattalService.playerStatus.equals("PAUSE")) {
            // map the touch position on the bar to a playback position
            seekBar.setProgress((int) ((double) event.getX() / v.getWidth() * ((SeekBar) v).getMax()));
            MurattalService.seekTo(context, seekBar.getProgress());
        }
        return true;
    }
}
