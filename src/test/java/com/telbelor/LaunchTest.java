/*
 * Checks what a launch sets up on a fresh install, and how the expansion file at getObbFilePath
 * decides whether the loading indicator or the download dialog appears. The file is removed after
 * each test so each launch starts without it.
 */
package com.telbelor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.zalsaren.detunitimelessvoyage.R;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void removeTheExpansionFile() {
        new File(NeActivity.getObbFilePath()).delete();
    }

    @Test
    public void freshInstallShowsTheDownloadDialogAsksForStorageAndStartsTheStore() {
        Game.launch();
        // The session count is read between two launches, so the second launch must raise it by
        // exactly one.
        int sessions = Callback.GetCountSession();
        NeActivity activity = Game.launch();

        assertEquals(sessions + 1, Callback.GetCountSession());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        assertEquals("Downloading game resources", shadowOf(dialog).getTitle());
        // With no expansion file the download dialog shows and the loading indicator does not.
        assertFalse(NeActivity.isDialogShow());
        assertEquals(198, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(NeActivity.IsGameCanStart());
        assertTrue(NeActivity.checkEnableInAppPurchase());
        assertTrue(Game.log("PurchaseController").contains("Call: Notification billing init succeeded."));
        assertTrue(Game.log("AppsFlyer").contains("init devKey = YOUR_APPSFLYER_DEV_KEY"));
        // Billing and the attribution SDK start on launch, but the analytics SDKs wait for
        // consent.
        assertFalse(activity.getSDKInit());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());

        Dialog splash = null;
        // The splash is a dialog of the plain Dialog class; the last such dialog shown is the one
        // taken.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.getClass() == Dialog.class) {
                splash = shown;
            }
        }
        assertTrue(splash.isShowing());
        View content = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        View mainLayout = LayoutInflater.from(activity).inflate(R.layout.main_layout, null);
        // The splash content's background colour must match the colour of main_layout.
        assertEquals(((ColorDrawable) mainLayout.getBackground()).getColor(), ((ColorDrawable) content.getBackground()).getColor());
        NeActivity.splashHide();
        assertFalse(splash.isShowing());
    }

    @Test
    public void expansionFileCountsOnlyUnderItsVersionNameAndAtFullSize() throws Exception {
        NeActivity activity = Game.launch();
        String path = NeActivity.getObbFilePath();
        // The file lives in the app's OBB folder, named from main, 1 and the package name, with
        // the obb extension.
        assertEquals(new File(activity.getObbDir(), "main.1.com.zalsaren.detunitimelessvoyage.obb").getPath(), path);

        try (RandomAccessFile obb = new RandomAccessFile(path, "rw")) {
            // One byte short of 250000000 the file does not count, so the launch does not show the
            // loading indicator. At that exact length the file counts and the indicator shows.
            obb.setLength(250000000 - 1);
        }
        Game.launch();
        assertFalse(NeActivity.isDialogShow());

        try (RandomAccessFile obb = new RandomAccessFile(path, "rw")) {
            obb.setLength(250000000);
        }
        Game.launch();
        assertTrue(NeActivity.isDialogShow());
    }
}
