/*
 * Checks the static calls the engine makes into NeActivity for device facts, links, leaving the
 * game and saving media, with Robolectric as the device. Started activities are read from the
 * activity's shadow and broadcasts from the application's shadow.
 */
package com.telbelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static ShadowActivity started(NeActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Clears earlier starts so getNextStartedActivity returns only intents started after this
        // point.
        shadow.clearNextStartedActivities();
        return shadow;
    }

    @Test
    public void linksOpenInAViewer() {
        ShadowActivity shadow = started(Game.launch());
        NeActivity.openURL("https://example.org/news");
        NeActivity.showPrivacy();
        NeActivity.showTerms();
        NeActivity.showSupport();
        // showSupport was called last, so its link comes out first and the openURL link comes out
        // last.
        for (String url : new String[]{"http://studio.example/game-support/", "http://studio.example/terms-of-use",
                "http://studio.example/privacy-policy/", "https://example.org/news"}) { // the latest first
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
    }

    @Test
    public void theEngineReadsTheDeviceFacts() {
        NeActivity activity = Game.launch();
        // The data directory reports 100000 blocks, 50000 free and 40000 available. hasFreeSpace
        // is expected to use the available count times a 4096 byte block.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 40000);
        assertEquals(35, NeActivity.getAndroidVersion());
        assertEquals(1, NeActivity.getBuildVersion());
        assertEquals("1", NeActivity.GetBuildVersion());
        assertEquals("en", NeActivity.getLang());
        assertEquals(4096L * 40000, NeActivity.hasFreeSpace());
        assertTrue(NeActivity.internetConnection());
        // GDPRLoadData must give the same non-empty value on every call, because events send it as
        // the user ID.
        assertEquals(NeActivity.GDPRLoadData(), NeActivity.GDPRLoadData());
        assertFalse(NeActivity.GDPRLoadData().isEmpty());
        assertFalse(NeActivity.IsGameCanStart());
        // With the default test screen the paradigm is normal and the device is not a tablet.
        // Orientation is checked against whatever the configuration reports.
        assertEquals("normal", NeActivity.getParadigm());
        assertFalse(NeActivity.isTablet());
        assertEquals(activity.getResources().getConfiguration().orientation == 2 ? "landscape" : "portrait", NeActivity.getOrientation());
    }

    @Test
    public void screenSizeGivesTheParadigmOrientationAndTablet() {
        // Qualifiers are set before launch so the activity reads the new screen: an xlarge
        // landscape screen gives a tablet, and a small portrait one does not.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
        Game.launch();
        assertEquals("xlarge", NeActivity.getParadigm());
        assertEquals("landscape", NeActivity.getOrientation());
        assertTrue(NeActivity.isTablet());

        RuntimeEnvironment.setQualifiers("w320dp-h426dp-small-port");
        Game.launch();
        assertEquals("small", NeActivity.getParadigm());
        assertEquals("portrait", NeActivity.getOrientation());
        assertFalse(NeActivity.isTablet());
    }

    @Test
    public void deviceNameCapitalisesTheMakerAndNamesItOnce() {
        // The maker's words are capitalised and the model is kept as given. When the model already
        // starts with the maker's name, as with samsung, only the model appears, capitalised. htc
        // is expected in full capitals.
        ShadowBuild.setManufacturer("lg electronics");
        ShadowBuild.setModel("LM-G710");
        assertEquals("Lg Electronics LM-G710", NeActivity.getDeviceName());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung sm-g960");
        assertEquals("Samsung Sm-g960", NeActivity.getDeviceName());
        ShadowBuild.setManufacturer("htc");
        ShadowBuild.setModel("one m8");
        assertEquals("HTC one m8", NeActivity.getDeviceName());
    }

    @Test
    public void homeExitAndTheMenuKeyLeaveForTheHomeScreen() {
        NeActivity activity = Game.launch();
        ShadowActivity shadow = started(activity);
        // goHome and the menu key each start a home screen intent with only the new task flag, and
        // the key event must report itself handled.
        NeActivity.goHome();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        for (int i = 0; i < 2; i++) {
            Intent home = shadow.getNextStartedActivity();
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        }
        // exit also starts the home screen, marked with the isExitAction extra, and finishes the
        // activity.
        NeActivity.exit();
        Intent exit = shadow.getNextStartedActivity();
        assertTrue(exit.hasCategory(Intent.CATEGORY_HOME) && exit.getBooleanExtra("isExitAction", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedPicturesAndMusicGoToThePublicFoldersAndTheMediaScanner() throws Exception {
        Game.launch();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The public folders are created before the saves write into them.
        pictures.mkdirs();
        music.mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Only the last part of the given path is kept, prefixed with the game title. The PNG
        // bytes come back as a JPEG file, whose first two bytes must be the JPEG start marker
        // FFD8.
        NeActivity.AndroidSaveToPhotos("shots/photo1", png.toByteArray());
        byte[] song = {1, 2, 3};
        // Music bytes are written unchanged to an .mp3 file named the same way.
        NeActivity.AndroidSaveToMusics("tracks/theme", song);

        File photo = new File(pictures, "Detuni Timeless Voyage_photo1.jpg");
        File track = new File(music, "Detuni Timeless Voyage_theme.mp3");
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        assertArrayEquals(song, Files.readAllBytes(track.toPath()));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last two broadcasts name the photo and then the track, and the last one is a media
        // scanner scan request.
        assertEquals(Uri.fromFile(photo), broadcasts.get(broadcasts.size() - 2).getData());
        assertEquals(Uri.fromFile(track), broadcasts.get(broadcasts.size() - 1).getData());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
