/*
 * Holds the playlist in four static lists that line up by index, filled from a pipe-separated text
 * file in the mp3 directory. It also works out where that directory lives and offers helpers for
 * store links, toasts, asset copying, network checks and server base URLs. onCreate creates the
 * lists, so it must run before loadPlaylist or any getter is used. loadPlaylist reads the file
 * only while the lists are empty. The playback service reads the lists by the saved track index.
 */
package com.prirovio.murattal;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class App extends Application {
    /**
     * Index i in each of these four lists comes from the same playlist line. loadPlaylist appends
     * to all four together, so their sizes stay equal. They are null until onCreate assigns them.
     */
    private static ArrayList<String> fileNames;
    private static ArrayList<String> titles;
    private static ArrayList<String> durations;
    private static ArrayList<String> remoteFileNames;

    /**
     * Opens a market: search URI. If no activity can handle it, startActivity throws
     * ActivityNotFoundException and a short toast is shown instead.
     */
    public static void openDeveloperPage(Context ctx) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://search?q=pub:Example Developer"));
            ctx.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            App.showToast(ctx, "Google Play Store not found.");
        }
    }

    /**
     * Same as openDeveloperPage, but the URI is built from BuildConfig.APPLICATION_ID and points
     * at this package's details page.
     */
    public static void openAppPage(Context ctx) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
            ctx.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            App.showToast(ctx, "Google Play Store not found.");
        }
    }

    public static void showToast(Context ctx, String content) {
        Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies a bundled asset into the mp3 directory under the same name. IOExceptions are only
     * printed, so the caller gets no failure signal. Both streams are closed either way.
     */
    public static void copyAssetToStorage(Context ctx, String fileName) {
        AssetManager assetManager = ctx.getAssets();
        String newFileName = App.getMp3Directory(ctx) + fileName;

        try (InputStream in = assetManager.open(fileName);
             OutputStream out = new FileOutputStream(newFileName)) {
            // read returns -1 at the end of the stream, and only the bytes actually read in each
            // pass are written.
            byte[] buffer = new byte[2048];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the data folder and creates its mp3 subfolder as a side effect. With external
     * storage mounted, the folder is a fixed path under the external storage root; otherwise it is
     * the package's internal dataDir. mkdirs returning false, for example when the folder already
     * exists, is ignored.
     */
    private static String getDataDirectory(Context ctx) {
        String dataDir;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dataDir = Environment.getExternalStorageDirectory() + "/data/" + "com.prirovio.murattal.mtj";
            File mp3Folder = new File(dataDir + "/mp3");
            mp3Folder.mkdirs();
        } else {
            PackageManager m = ctx.getPackageManager();

            // This is the fallback if the package lookup fails: the bare package name, used as a
            // relative path.
            dataDir = "com.prirovio.murattal.mtj";
            try {
                PackageInfo p = m.getPackageInfo("com.prirovio.murattal.mtj", 0);
                dataDir = p.applicationInfo.dataDir;
                File mp3Folder = new File(dataDir, "mp3");
                mp3Folder.mkdirs();
            } catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
        }

        return dataDir;
    }

    /**
     * Returns the preference value, or the built-in default, with "/MTJ/" appended. A stored base
     * B therefore becomes B + "/MTJ/", so B should not end in a slash.
     */
    public static String getServerOne(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_satu_mtj",
                "https://data1.murattal-audio.example/murattal") + "/MTJ/";
    }

    public static String getServerTwo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_dua_mtj",
                "https://data2.murattal-audio.example/murattal") + "/MTJ/";
    }

    /**
     * Checks only for a file with that name in the mp3 directory. Each call also goes through
     * getDataDirectory and its mkdirs.
     */
    public static Boolean fileExists(Context ctx, String fName) {
        String fNamePath = App.getMp3Directory(ctx) + fName;
        File file = new File(fNamePath);

        return file.exists();
    }

    /**
     * The result ends in a slash, so callers append a bare file name.
     */
    public static String getMp3Directory(Context ctx) {
        return App.getDataDirectory(ctx) + "/mp3/";
    }

    public static ArrayList<String> getDurations() {
        return durations;
    }

    public static ArrayList<String> getFileNames() {
        return fileNames;
    }

    public static ArrayList<String> getTitles() {
        return titles;
    }

    public static ArrayList<String> getRemoteFileNames() { return remoteFileNames; }

    /**
     * Needs onCreate to have created the lists; otherwise fileNames.size() throws
     * NullPointerException. If the file is missing, the IOException is only printed and the lists
     * stay empty, so the next call tries again.
     */
    public static void loadPlaylist(Context ctx) {
        if (fileNames.size() <= 0) {
            String playlistFile = App.getMp3Directory(ctx) + "daftar_mp3_versi2.txt";

            BufferedReader br = null;
            String line;

            try {
                // Both branches decode UTF-8. StandardCharsets needs API 19, so older releases
                // pass the charset name instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(playlistFile),
                            StandardCharsets.UTF_8));
                } else {
                    br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(playlistFile),
                            "UTF-8"));
                }

                // Each line: fileName|title|duration|remoteFileName
                line = br.readLine();
                while (line != null) {
                    // A line with fewer than four fields, such as a blank one, is skipped.
                    String[] cols = line.split("\\|");
                    if (cols.length < 4) { line = br.readLine(); continue; }
                    String fileName = cols[0];
                    String title = cols[1];
                    String duration = cols[2];
                    String remoteFileName = cols[3];

                    fileNames.add(fileName);
                    titles.add(title);
                    durations.add(duration);
                    remoteFileNames.add(remoteFileName);

                    line = br.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader is closed even after a read failure. br stays null if opening the
                // file threw.
                try { if (br != null) br.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Returns true only when a ConnectivityManager exists and its active network is connected or
     * connecting. With no active network the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The lists are created here, before any activity or service runs, because loadPlaylist
        // and the getters depend on them.
        fileNames = new ArrayList<>();
        titles = new ArrayList<>();
        durations = new ArrayList<>();
        remoteFileNames = new ArrayList<>();

        // The tracker has exception reporting and advertising-ID collection off and automatic
        // activity tracking on. It is held only in a local variable.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

        Tracker tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(false);
        tracker.enableAdvertisingIdCollection(false);
        tracker.enableAutoActivityTracking(true);
    }
}
