/*
 * Starts the game as Android would, with Robolectric as the host (see README): the manifest's
 * launcher activity through create, start, resume and window focus, the engine stand-in loaded,
 * then a few seconds of app time on the main looper. Prints the app's log as it goes, then the
 * resumed activity, each dialog showing and the loading indicator's state. It is no test.
 *
 *     mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.telbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        // The app's log goes to stdout only for the launch and the idle period, and is switched
        // off before the summary.
        ShadowLog.stream = System.out;
        // Gives the app an external storage directory, so code writing there finds one.
        ShadowEnvironment.addExternalDir("sdcard");
        Application app = RuntimeEnvironment.getApplication();
        // The launcher comes from the manifest, so no activity class is named here; with no
        // launcher the intent is null and this throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().windowFocusChanged(true).get();
        // The main looper is paused, so this advances its clock 5 s and runs every post due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowLog.stream = null;

        System.out.println("\n== After 5 s of app time");
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            System.out.println("Resumed activity: " + resumed.getClass().getName());
        }
        // Only the last permission request is printed.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("Permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dismissed dialogs too, so only those still showing are
            // printed.
            if (dialog.isShowing()) {
                // Only an AlertDialog has a message to print; others print null.
                CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
                System.out.println("Dialog showing: " + dialog.getClass().getSimpleName() + " title \"" + shadowOf(dialog).getTitle()
                        + "\" message \"" + message + "\"");
            }
        }
        System.out.println("Loading indicator shown: " + NeActivity.isDialogShow());
    }
}
