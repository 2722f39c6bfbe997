package com.telbelor;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game as the launcher does, and reads what it and the engine stand-in logged. The
 * engine's state lives in native memory for the whole run: each launch starts from a player who
 * has not bought the game nor given consent.
 */
final class Game {

    /**
     * The controller of the latest launch, for tests that drive the activity's lifecycle.
     */
    static ActivityController<NeActivity> controller;

    static {
        NeActivity.getInstance(); // loads the engine library, as the class does on Android
    }

    static NeActivity launch() {
        // Gives the activity an external storage directory before it starts.
        ShadowEnvironment.addExternalDir("sdcard");
        // Native state survives between launches, so purchase and consent are reset before each
        // one.
        Callback.SetPortIapPur(0);
        EngineStandIn.acceptGDPR(false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start and resume. The idle then runs whatever those posted.
        controller = Robolectric.buildActivity(NeActivity.class, launcher).setup();
        idle();
        return controller.get();
    }

    static NeActivity launchWithConsent() {
        NeActivity activity = launch();
        giveConsent();
        return activity;
    }

    static void giveConsent() {
        EngineStandIn.acceptGDPR(true); // the player accepts on the engine's consent screen,
        NeActivity.SetGDPRAccept(true); // and the engine tells the Java side
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Messages logged under the tag, oldest first. */
    static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static List<String> engine() {
        return log("notgame");
    }

    /** What the engine was told after it had been told count things. */
    static List<String> engineAfter(int count) {
        List<String> told = engine();
        // count must not exceed the number of entries logged, or subList throws. The result is a
        // view of a list built for this call.
        return told.subList(count, told.size());
    }

    /** The names of the events the attribution SDK was given. */
    static List<String> events() {
        List<String> names = new ArrayList<>();
        for (String message : log("AppsFlyer")) {
            if (message.startsWith("logEvent ")) {
                // Messages read "logEvent <name> ...", so the second word is the name.
                names.add(message.split(" ")[1]);
            }
        }
        return names;
    }

    static String event(String name) {
        for (String message : log("AppsFlyer")) {
            // The trailing space keeps a name from matching a longer one that starts with it.
            // Returns null when no such event was logged.
            if (message.startsWith("logEvent " + name + " ")) {
                return message;
            }
        }
        return null;
    }
}
