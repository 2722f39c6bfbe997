/*
 * Checks the window-level behavior of NeActivity: the loading dialog and its progress bar, keeping
 * the screen on, replacing the content view when multitouch is set, holding landscape, restoring
 * immersive flags on focus, and asking the engine to free resources under memory pressure. Several
 * engine calls take effect through posted work, so the tests run Game.idle before checking them.
 */
package com.telbelor;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalsaren.detunitimelessvoyage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Searches the shown dialogs from the newest backwards, so it returns the most recent
     * CustomProgressDialog, or null when none was shown.
     */
    private static CustomProgressDialog loading() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof CustomProgressDialog) {
                return (CustomProgressDialog) shown.get(i);
            }
        }
        return null;
    }

    @Test
    public void loadingShowsTheBarInAShownWindowAndHidingFreesTheScreen() {
        NeActivity activity = Game.launch();
        NeActivity.showLoading();
        CustomProgressDialog dialog = loading();
        // showLoading acts at once, with no idle needed, and sets both the activity's flag and the
        // dialog's showing state.
        assertTrue(NeActivity.isDialogShow() && dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());

        NeActivity.hideLoading();
        assertFalse(NeActivity.isDialogShow() || dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());

        // showLoading2 is deferred: the flag stays false until idle runs the posted work, which
        // shows the same dialog instance again.
        NeActivity.showLoading2();
        assertFalse(NeActivity.isDialogShow());
        Game.idle();
        assertTrue(NeActivity.isDialogShow() && dialog.isShowing());

        // These two callbacks clear and then set the same flag that showLoading and hideLoading
        // drive.
        activity.onPlacementContentClosed();
        assertFalse(NeActivity.isDialogShow());
        activity.onPlacementContentLoaded();
        assertTrue(NeActivity.isDialogShow());
    }

    @Test
    public void theEngineKeepsTheScreenOnAndSetsMultiTouch() {
        NeActivity activity = Game.launch();
        NeActivity.AndroidNoSleep(1);
        Game.idle();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof FrameLayout && content.getKeepScreenOn());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        NeActivity.AndroidNoSleep(0);
        Game.idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        NeActivity.EnableMultiTouchAndroid(true);
        Game.idle();
        // Enabling multitouch replaces the content's first child, so the view kept from before is
        // no longer in that place.
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) != content);
    }

    @Test
    public void landscapeIsKeptAndFocusBringsImmersiveModeBack() {
        NeActivity activity = Game.launch();
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The activity rewrites the Configuration it is passed, which is why the same object reads
        // landscape afterwards.
        activity.onConfigurationChanged(portrait);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, portrait.orientation);

        View decor = activity.getWindow().getDecorView();
        // Clearing every flag first proves that gaining focus alone sets all six.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
                decor.getSystemUiVisibility());
    }

    @Test
    public void lowMemoryFromRunningLowAsksTheEngineToCleanResources() {
        NeActivity activity = Game.launch();
        // TRIM_MEMORY_RUNNING_MODERATE is level 5 and TRIM_MEMORY_RUNNING_LOW is level 10, so
        // cleaning starts at some level above 5 and no higher than 10.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(Game.engine().contains("cleanResource"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(Game.engine().contains("cleanResource"));
    }
}
