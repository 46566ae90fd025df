/*
 * Drives the player app headlessly under Robolectric from system properties. It configures the
 * update-check answers, writes each track's bytes to the local HTTP server's folders and
 * optionally to storage, then replays named steps against buttons, list rows, menus, dialogs,
 * notification actions and connectivity. After each step it runs the main looper and background
 * work until the screen's text description stops changing, then prints that description and
 * renders a 480x800 PNG. All helpers share the one Host; describe serves both change detection
 * (without time and without side effects) and the printed report.
 */
package com.prirovio.murattal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;

/**
 * The app's start in its host: not a test. Run it with the README's start command. It launches
 * the launcher screen with storage granted, against the stand-in server on this machine, runs the
 * steps given in -Dsteps (comma separated, see README), and after each prints what the screen
 * shows and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Set once in start and read by every helper; lastToast is the last toast already printed, so
     * a toast is reported once and not again after every later step.
     */
    private Host host;
    private String lastToast;

    @Test
    public void start() throws Exception {
        host = new Host(true);
        // The version answer defaults to 39 unless -Dversion is given; the two server keys point
        // at the same local paths Host already wrote into the preferences.
        host.config.put("com.prirovio.murattal.mtj", Integer.getInteger("version", 39));
        host.config.put("server_satu_mtj", host.server.url() + "/one");
        host.config.put("server_dua_mtj", host.server.url() + "/two");
        host.launch();
        for (int i = 0; i < App.getFileNames().size(); i++) {
            // Track i gets 40000 + 1000 * i bytes, for example 42000 for track 2. Server two
            // always has it, and server one has it unless -DserverOne=down. Bytes come from a
            // Random seeded with i, so both copies are identical.
            byte[] track = host.serve("two", i, 40000 + 1000 * i);
            if (!"down".equals(System.getProperty("serverOne"))) host.serve("one", i, 40000 + 1000 * i);
            // Wrapping the list in commas makes only whole numbers match: with -Dlocal=1,12 the
            // text is ",1,12,", which contains ",1," but not ",2,", so track 2 is not put on
            // storage.
            if (("," + System.getProperty("local", "") + ",").contains("," + i + ",")) host.putTrack(i, track);
        }
        System.out.println("stand-in server: " + host.server.url() + " serving " + host.served);
        // screen-0.png is the state right after launch.
        show(0, "start");
        String steps = System.getProperty("steps", "");
        int n = 0;
        // Blank entries from an empty property or doubled commas are skipped, and n counts only
        // real steps, so the PNG numbers stay consecutive.
        for (String step : steps.split(",")) {
            if (step.isBlank()) continue;
            run(step.trim());
            show(++n, step.trim());
        }
        host.close();
    }

    private void run(String step) throws Exception {
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        PlayerActivity screen = host.activity();
        switch (parts[0]) {
            case "play": host.click(R.id.playButton); break;
            case "prev": host.click(R.id.prevButton); break;
            case "next": host.click(R.id.nextButton); break;
            case "stop": host.click(R.id.stopButton); break;
            case "repeat": host.click(R.id.repeatButton); break;
            case "seek": {
                View bar = screen.findViewById(R.id.songProgress);
                // The argument is a fraction of the bar's width, so seek:0.5 on a 400 px bar
                // touches x = 200; only a down event is sent.
                float x = Float.parseFloat(arg) * bar.getWidth();
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
                break;
            }
            case "item": {
                int position = Integer.parseInt(arg);
                // Goes through the list's item-click listener, while "row" clicks the row view and
                // "rowbutton" its action button. Each row() call builds a fresh view from the
                // adapter.
                host.list().performItemClick(host.row(position), position, position);
                break;
            }
            case "row": host.row(Integer.parseInt(arg)).performClick(); break;
            case "rowbutton": host.row(Integer.parseInt(arg)).findViewById(R.id.btn_aksi_list).performClick(); break;
            // The argument is the menu item's resource entry name, such as menu:keluar;
            // getIdentifier returns 0 for an unknown name.
            case "menu": shadowOf(screen).clickMenuItem(screen.getResources().getIdentifier(arg, "id", screen.getPackageName())); break;
            case "dialog": {
                // Any argument other than positive or negative, including an empty one, picks the
                // neutral button.
                int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                Button button = Objects.requireNonNull(Host.dialog(), "no dialog").findViewById(buttonId(which));
                button.performClick();
                break;
            }
            case "link": {
                WebView page = Objects.requireNonNull(page(Host.dialog()), "no page");
                // Mirrors a WebView: when the client does not take the URL itself, the page loads
                // it.
                if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, arg)) page.loadUrl(arg);
                break;
            }
            // Cancelling acts like the back key on the showing dialog.
            case "back": Objects.requireNonNull(Host.dialog(), "no dialog").cancel(); break;
            // Moves the main looper clock by a full track length, so the shadow player reaches the
            // end of its 47 s track.
            case "complete": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS)); break;
            case "notify": {
                // Maps the name to action index 0 to 3; an unknown name gives -1 and the array
                // access throws.
                int index = java.util.Arrays.asList("previous", "playpause", "next", "stop").indexOf(arg);
                host.notification().actions[index].actionIntent.send();
                break;
            }
            case "offline":
            case "online": {
                ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
                // online installs a connected Wi-Fi network; offline clears it, so there is no
                // active network.
                shadowOf(manager).setActiveNetworkInfo(parts[0].equals("online")
                        ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
                break;
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        // Each step ends by settling, so the next step and the report see its effects.
        settleQuietly();
    }

    /** The web page a dialog shows, if any. */
    private static WebView page(Dialog dialog) {
        // An AlertDialog with a custom view holds it in the custom panel; the web page is taken to
        // be that panel's first child.
        View custom = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.custom);
        View child = custom instanceof ViewGroup ? ((ViewGroup) custom).getChildAt(0) : null;
        return child instanceof WebView ? (WebView) child : null;
    }

    private static int buttonId(int which) {
        // Positive, negative and neutral map to the framework's button1, button2 and button3
        // views.
        return which == AlertDialog.BUTTON_POSITIVE ? android.R.id.button1
                : which == AlertDialog.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
    }

    /** Lets time pass for the screen, the service and their tasks until the screen stays the same for 1 s. */
    private void settleQuietly() throws InterruptedException {
        // Runs on wall-clock time, at most 20 s, and returns without error even if the screen
        // never stops changing. It returns once the description has been unchanged for over 1 s.
        String before = null;
        long start = System.currentTimeMillis();
        long still = start;
        while (System.currentTimeMillis() - start < 20000) {
            host.settle();
            // Without time, so a ticking elapsed-time label does not count as a change.
            // describe(false) neither consumes started activities nor updates lastToast.
            String now = describe(false);
            if (!now.equals(before)) {
                before = now;
                still = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - still > 1000) {
                return;
            }
            // Real sleep lets background threads progress, and the looper step moves the app's
            // clock by the same 50 ms.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void show(int n, String step) throws IOException {
        System.out.println("== after " + step);
        System.out.print(describe(true));
        // n is 0 for the start and then the step number.
        File png = new File("target/screen-" + n + ".png");
        screenshot(png);
        System.out.println("screenshot: " + png.getPath());
    }

    private String describe(boolean withTime) {
        StringBuilder out = new StringBuilder();
        PlayerActivity screen = host.activity();
        // Checked first, so a closed screen's views are never read.
        if (screen.isFinishing() || screen.isDestroyed()) {
            out.append("screen: closed\n");
        } else if (screen.findViewById(R.id.playerControls).getVisibility() != View.VISIBLE) {
            out.append("screen: controls hidden\n");
        } else {
            out.append("title: ").append(host.text(R.id.judulMP3)).append('\n');
            if (withTime) {
                out.append("time: ").append(host.text(R.id.startTimeTextView)).append(" / ")
                        .append(host.text(R.id.endTimeTextView)).append('\n');
            }
            out.append("buttons: ").append(host.image(screen.findViewById(R.id.playButton))).append(", ")
                    .append(host.image(screen.findViewById(R.id.repeatButton))).append('\n');
            for (int i = 0; i < host.list().getCount(); i++) {
                View row = host.row(i);
                // " > " marks the row whose title has the highlight (orange) colour.
                out.append(host.highlighted(row) ? " > " : "   ").append(i).append(' ')
                        .append(host.text(row, R.id.titleSurah)).append(" | ").append(host.text(row, R.id.surah))
                        .append(" | ").append(host.text(row, R.id.durasi)).append(" | ")
                        .append(host.image(row.findViewById(R.id.btn_aksi_list))).append('\n');
            }
        }
        out.append("player: ").append(MurattalService.playerStatus).append(host.service == null ? ", service stopped" : ", service running")
                .append(", serverSelected ").append(host.prefs.getString("serverSelected", "-")).append('\n');
        Dialog dialog = Host.dialog();
        if (dialog != null) {
            out.append("dialog:");
            // Title, message and the three buttons; only visible text views are printed, so unused
            // buttons are left out.
            for (int id : new int[]{androidx.appcompat.R.id.alertTitle, android.R.id.message, android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
                View view = dialog.findViewById(id);
                if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                    out.append(" [").append(((TextView) view).getText()).append(']');
                }
            }
            out.append('\n');
            WebView page = page(dialog);
            if (page != null) out.append("page: ").append(shadowOf(page).getLastLoadedUrl()).append('\n');
        }
        String toast = Host.toast();
        // A toast is printed only when it differs from the last printed one. lastToast changes
        // only in the printed report, so during settling a new toast still counts as a change.
        if (toast != null && !toast.equals(lastToast)) {
            out.append("toast: ").append(toast).append('\n');
            if (withTime) lastToast = toast;
        }
        Notification notification = host.notification();
        if (notification != null) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(", ")
                    .append(notification.actions.length).append(" actions\n");
        }
        // getNextStartedActivity consumes the intent, so only the printed report reads it and each
        // opened activity appears once.
        Intent opened = withTime ? shadowOf(screen).getNextStartedActivity() : null;
        if (opened != null) {
            out.append("opened: ").append(opened.getAction()).append(' ').append(opened.getDataString() == null ? "" : opened.getDataString());
            Intent inner = opened.getParcelableExtra(Intent.EXTRA_INTENT);
            // A chooser carries the shared intent inside; its text is printed.
            if (inner != null) out.append(" (").append(inner.getStringExtra(Intent.EXTRA_TEXT)).append(')');
            out.append('\n');
        }
        return out.toString();
    }

    private void screenshot(File png) throws IOException {
        // A fixed white 480x800 canvas; a destroyed screen leaves it blank.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        PlayerActivity screen = host.activity();
        if (!screen.isDestroyed()) {
            View decor = screen.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            decor.draw(canvas);
        }
        Dialog dialog = Host.dialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            // The dialog is 440 px wide and at most 760 tall, drawn over a translucent dark layer
            // and centred. A 300 px tall dialog lands at x 20, y (800 - 300) / 2 = 250.
            decor.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, 440, decor.getMeasuredHeight());
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate(20, (800 - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // Creates target/ if it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
