/*
 * Checks how the game activity handles the pair of storage permissions under Robolectric,
 * delivering each answer by calling onRequestPermissionsResult directly with request code 198.
 * When both are granted before launch, the game may start at once, nothing is requested and the
 * engine gets no acceptance message. When they are granted only through the result, starting
 * becomes allowed and the engine hears acceptPermisionNextStep exactly once, even across a later
 * pause and resume. A denial shows a dialog whose negative button either asks again or, with no
 * rationale to show, opens this app's settings page.
 */
package com.telbelor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * Both permissions sit in one array, so each result array below carries one entry per element,
     * in the same order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void storageGrantedBeforeOrOnRequestLetsTheGameStartAndTheGrantTellsTheEngineOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        NeActivity activity = Game.launch();
        assertTrue(NeActivity.IsGameCanStart());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(Game.engine().contains("acceptPermisionNextStep"));

        // IsGameCanStart is static, so this fresh launch with the pair denied has to set it back
        // to false, as the next assertion checks.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        activity = Game.launch();
        assertFalse(NeActivity.IsGameCanStart());
        // The result arrives while the activity is paused and it resumes afterwards, the order in
        // which the system's permission screen leaves it.
        Game.controller.pause(); // the system's permission screen comes up
        activity.onRequestPermissionsResult(198, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Game.controller.resume();
        Game.idle();
        assertTrue(NeActivity.IsGameCanStart());
        // A second pause and resume checks that the acceptance is not sent again, so its count in
        // the engine list stays at 1.
        Game.controller.pause().resume();
        assertEquals(1, Collections.frequency(Game.engine(), "acceptPermisionNextStep"));
    }

    @Test
    public void deniedWithRationaleAsksAgainAndWithoutOneOpensTheAppSettings() {
        NeActivity activity = Game.launch();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // Only the first permission is given a rationale, and that is enough for the activity to
        // show the dialog that asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        activity.onRequestPermissionsResult(198, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Game.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage permission denied", shadowOf(dialog).getTitle());
        assertEquals("The game needs access to storage to load its resources.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.idle();
        assertFalse(dialog.isShowing());
        // A new request object with the same code 198 shows that the negative button asked again
        // rather than leaving the first request in place.
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertEquals(198, shadow.getLastRequestedPermission().requestCode);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        activity.onRequestPermissionsResult(198, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Game.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" Go to the Application Manager and allow the permission for this game"));
        // Cleared so that the next started activity read below can only be the one that the button
        // opens.
        shadow.clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.idle();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
        assertFalse(NeActivity.IsGameCanStart());
    }
}
