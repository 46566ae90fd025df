/*
 * Robolectric tests of the player screen when the app lacks write access to external storage.
 * Before each test a Host built with false launches the screen, and the tests then act on the
 * dialogs it shows and call its permission callback by hand. They check that the controls stay
 * hidden, that the ask dialog requests code 112 or finishes the screen, that a grant recreates the
 * screen with the playlist, and that a refusal opens the app's system settings page.
 */
package com.prirovio.murattal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Host host;
    private PlayerActivity screen;

    @Before
    public void launchWithoutStorage() throws Exception {
        host = new Host(false);
        screen = host.launch();
    }

    @After
    public void close() {
        host.close();
    }

    private AlertDialog dialog() {
        // The cast fails the test if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) Host.dialog();
    }

    private String message(AlertDialog dialog) {
        // android.R.id.message is the framework's id for an AlertDialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutItTheControlsAreHiddenAndOkAsksForIt() {
        assertEquals(View.GONE, screen.findViewById(R.id.playerControls).getVisibility());
        assertEquals(screen.getString(R.string.permission_sdcard_ask), message(dialog()));

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posts, so the permission request exists before it is read.
        host.settle();

        // 112 is the request code the screen asks with; the callback tests below pass the same
        // code back.
        assertEquals(112, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void exitOnTheAskDialogCloses() {
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void aGrantRestartsTheScreenWithThePlaylist() {
        // Granting through the shadow first makes the recreated screen find the permission held;
        // the callback alone changes no permission state.
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(112, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();

        // The activity Host now reports is a new instance, so a grant recreates the screen rather
        // than updating it.
        assertNotSame(screen, host.activity());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.playerControls).getVisibility());
        // The bundled playlist has five entries.
        assertEquals(5, host.list().getCount());
    }

    @Test
    public void aRefusalOffersTheAppSettingsOrExit() {
        screen.onRequestPermissionsResult(112, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = dialog();
        assertEquals(screen.getString(R.string.permission_sdcard_desc), message(refused));

        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings intent points at the app's own package, so the user lands on its detail
        // page.
        assertEquals("package:com.prirovio.murattal.mtj", settings.getDataString());
        assertTrue(screen.isFinishing());
    }
}
