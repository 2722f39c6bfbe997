package com.telbelor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @After
    public void removeTheExpansionFile() {
        new File(NeActivity.getObbFilePath()).delete();
    }

    private static final int MEGABYTE = 1024 * 1024;

    @Test
    public void downloadStartsTheServiceAndItsStateAndProgressReachTheDialogAndTheEngine() {
        NeActivity activity = Game.launch();
        // A launch without the expansion file leaves the download progress dialog as the latest
        // dialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        int told = Game.engine().size();

        NeActivity.startObbDownload();
        Game.idle();
        Intent service = shadowOf(activity).getAllStartedServices().get(0);
        assertEquals(NotDownloaderService.class.getName(), service.getComponent().getClassName());
        // Once the service starts, the first new engine message is state 15.
        assertEquals(List.of("onObbDownloadStateChanged 15"), Game.engineAfter(told));

        // 20 MB in all with 5 MB done gives 5.00MB / 20.00MB, and 5 of 20 gives 25%. The engine
        // gets the raw byte counts 20971520 and 5242880, the remaining time, and the speed with
        // six decimals.
        activity.onDownloadProgress(new DownloadProgressInfo(20 * MEGABYTE, 5 * MEGABYTE, 30, 1.5f));
        Game.idle();
        assertEquals("5.00MB / 20.00MB (25%)", ((ShadowProgressDialog) shadowOf(dialog)).getMessage());
        assertEquals("onObbDownloadProgress 20971520 5242880 30 1.500000", Game.engineAfter(told).get(1));

        assertTrue(dialog.isShowing());
        // State 5 makes the engine hear the state and then completion, and the dialog closes.
        activity.onDownloadStateChanged(5);
        Game.idle();
        assertEquals(List.of("onObbDownloadStateChanged 5", "onObbDownloadCompleted"), Game.engineAfter(told + 2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noDownloadStartsWhileTheExpansionFileIsThere() throws Exception {
        Game.launch();
        assertTrue(new File(NeActivity.getObbFilePath()).createNewFile());
        NeActivity.startObbDownload();
        Game.idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());
        assertFalse(Game.engine().contains("onObbDownloadStateChanged 15"));
    }

    @Test
    public void downloaderStatesReadAsTheirTextsAndUnknownOnesAsStarting() {
        assertEquals("Download failed because you may not have purchased this app", NeActivity.getDownloaderStringFromState(15));
        assertEquals("Download paused because wifi is disabled", NeActivity.getDownloaderStringFromState(10));
        assertEquals("Starting...", NeActivity.getDownloaderStringFromState(0));
        // Codes without a text, here 0 and 19, read as Starting...
        assertEquals("Starting...", NeActivity.getDownloaderStringFromState(19));
    }
}
