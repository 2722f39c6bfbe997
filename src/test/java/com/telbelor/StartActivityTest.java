/*
 * Builds StartActivity through create, start and resume. It checks that the activity shows a
 * splash dialog and then a loading dialog, requests storage with code 198, opens this app's
 * settings page from execute(0), and dismisses both dialogs once paused and stopped.
 */
package com.telbelor;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startShowsSplashAndLoadingAsksForStorageAndStopHidesThem() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)).setup();
        StartActivity activity = controller.get();
        // The first dialog shown in this test is the splash and the latest one is the loading
        // dialog, so the order in which they are shown matters.
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomProgressDialog);
        assertTrue(splash.isShowing() && loading.isShowing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(198, shadow.getLastRequestedPermission().requestCode);

        // Cleared so that the intent read next can only come from execute(0).
        shadow.clearNextStartedActivities();
        activity.execute(0);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());

        controller.pause().stop();
        assertFalse(splash.isShowing() || loading.isShowing());
    }
}
