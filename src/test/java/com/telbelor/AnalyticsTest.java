/*
 * Drives the analytics path through the Game helper. The SDKs start only once the engine reports
 * consent, and after that each engine event code becomes a named event in the attribution SDK's
 * log. Events are read back from the log messages that Game collects.
 */
package com.telbelor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void withoutConsentTheGamePollsEachSecondAndStartsTheSdksOnceItIsGiven() {
        NeActivity activity = Game.launch();
        // Three seconds of app time pass with no consent. The declined answer below must leave the
        // SDKs unstarted and nothing logged by the social SDK.
        Game.idleFor(3000);
        NeActivity.SetGDPRAccept(false); // the player declined on the engine's consent screen
        Game.idle();
        assertFalse(activity.getSDKInit());
        assertTrue(Game.events().isEmpty());
        assertTrue(Game.log("FacebookSdk").isEmpty());

        EngineStandIn.acceptGDPR(true);
        // One second of app time after the engine records consent is enough for the SDKs to start,
        // with no further call from the engine.
        Game.idleFor(1000);
        assertTrue(activity.getSDKInit());
        assertEquals(List.of("StartGame", "FirstOpen"), Game.events());
        assertTrue(Game.event("StartGame").contains("platform=google"));
        assertTrue(Game.log("FirebaseAnalytics").get(0).startsWith("setUserId "));

        NeActivity.SetGDPRAccept(true);
        // A later consent message, sent after the SDKs are running, starts nothing new: the count
        // stays at the two events sent on the first start.
        Game.idleFor(3000);
        assertEquals(2, Game.events().size());
    }

    @Test
    public void consentFromTheEngineTurnsOnTheSocialSdkAndStartsTheSdks() {
        NeActivity activity = Game.launchWithConsent();
        assertTrue(activity.getSDKInit());
        assertTrue(Game.log("FacebookSdk").contains("fullyInitialize autoLogAppEvents = true; autoInit = true"));
        assertTrue(Game.events().contains("StartGame"));
    }

    @Test
    public void firstOpenIsSentOnceWhenInstallDataCameBeforeOrAfterTheSdksStarted() {
        Game.launchWithConsent();
        // The second launch repeats StartGame, but across both launches FirstOpen reaches the
        // attribution SDK and Firebase only once.
        Game.launchWithConsent();
        assertEquals(2, Collections.frequency(Game.events(), "StartGame"));
        assertEquals(1, Collections.frequency(Game.events(), "FirstOpen"));
        assertEquals(1, Game.log("FirebaseAnalytics").stream().filter(m -> m.startsWith("logEvent FirstOpen")).count());
    }

    private static void sendOneEventOfEachForm() {
        // Each form maps its code to an event: 2 gives StartIntro, 3 with one parameter gives
        // EndIntro with skip, 12 with two gives EndCutScene with name and skip, and 28 with three
        // gives ExpRoom with the collectible counts.
        NeActivity.logEvents(2);
        NeActivity.logEventsWithOneParam(3, "yes");
        NeActivity.logEventsWithTwoParam(12, "intro", "no");
        NeActivity.logEventsWithThreeParam(28, "hall", "2", "5");
    }

    @Test
    public void engineEventsCarryTheCommonParametersAndTheirOwn() {
        Game.launchWithConsent();
        sendOneEventOfEachForm();
        assertEquals(List.of("StartGame", "FirstOpen", "StartIntro", "EndIntro", "EndCutScene", "ExpRoom"), Game.events());
        String endIntro = Game.event("EndIntro");
        // Every event also carries the user ID from GDPRLoadData, the session count, the game time
        // (zero hours and minutes just after launch), a timestamp and a profile name.
        for (String common : new String[]{"user_id=" + NeActivity.GDPRLoadData(), "session=" + Callback.GetCountSession(), "game_time=0h:0m:", "timestamp=", "profile_name="}) {
            assertTrue(common, endIntro.contains(common));
        }
        assertTrue(endIntro.contains("skip=yes"));
        assertTrue(Game.event("EndCutScene").contains("name=intro") && Game.event("EndCutScene").contains("skip=no"));
        assertTrue(Game.event("ExpRoom").contains("find_collectible=2") && Game.event("ExpRoom").contains("all_collectible=5"));
    }

    @Test
    public void eventsBeforeTheSdksStartAndUnknownCodesAreDropped() {
        Game.launch();
        sendOneEventOfEachForm();
        assertTrue(Game.events().isEmpty());

        Game.giveConsent();
        int sent = Game.events().size();
        // Each code here is unknown in the form it is sent in, though 3 and 12 are known in other
        // forms, so the event count stays as it was.
        NeActivity.logEvents(10);
        NeActivity.logEventsWithOneParam(1, "x");
        NeActivity.logEventsWithTwoParam(3, "x", "y");
        NeActivity.logEventsWithThreeParam(12, "x", "y", "z");
        assertEquals(sent, Game.events().size());
    }

    @Test
    public void closingPlacementContentReplaysAQueuedEvent() throws Exception {
        NeActivity activity = Game.launchWithConsent();
        ExternalTools tools = activity.getExternalTools();
        // The queued event type and its queue are private, so reflection builds one event naming
        // logEvents with code 22 and adds it straight to the queue.
        Class<?> eventClass = Class.forName(ExternalTools.class.getName() + "$PlacementEvent");
        Constructor<?> event = eventClass.getDeclaredConstructor(ExternalTools.class, String.class, Object.class);
        event.setAccessible(true);
        Field queue = ExternalTools.class.getDeclaredField("placementEvents");
        queue.setAccessible(true);
        @SuppressWarnings("unchecked")
        Vector<Object> placementEvents = (Vector<Object>) queue.get(tools);
        placementEvents.add(event.newInstance(tools, "logEvents", 22));

        activity.onPlacementContentClosed();
        // Closing replays the queued call, which gives EndGame, and leaves the queue empty.
        Game.idle();
        assertTrue(Game.events().contains("EndGame"));
        assertTrue(placementEvents.isEmpty());
    }
}
