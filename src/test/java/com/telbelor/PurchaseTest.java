/*
 * Drives the purchase of one product through NeActivity's static entry points and GameBridge,
 * reading the billing client's log under the BillingStandIn tag and the engine's messages through
 * Game. Each test notes the size of the engine list first, so engineAfter returns only what the
 * action sent. Billing answers arrive as posted main-thread work, which is why most actions are
 * followed by Game.idle. The tests cover an unpaid flow, a payment with its acknowledgement and
 * analytics, the offline and not-ready failures, a purchase owned at setup and consumed by a
 * reset, the debug purchase screen, and the bridge.
 */
package com.telbelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The one product these tests buy; its price of 4.99 USD is 4,990,000 in micros.
     */
    private static final String SKU = "com.zalsaren.detunitimelessvoyage.unlock_content";

    @Test
    public void buyingOpensTheStoreFlowAndLeavingItUnpaidHidesTheWait() {
        Game.launch();
        int told = Game.engine().size();
        // The billing client ends the flow without payment here, so the engine gets only two
        // fullHideWait messages and the game stays locked.
        NeActivity.buyPress();
        Game.idle();
        assertEquals(List.of("launchBillingFlow " + SKU), Game.log("BillingStandIn"));
        assertEquals(List.of("fullHideWait", "fullHideWait"), Game.engineAfter(told));
        assertFalse(NeActivity.isFullBought());
    }

    @Test
    public void aPaymentUnlocksTheGameTellsTheEngineAndLogsTheTransaction() {
        NeActivity activity = Game.launchWithConsent();
        int told = Game.engine().size();
        // The activity's client is connected by now, so recording the purchase delivers it to the
        // activity's listener as posted main-looper work, which Game.idle then runs.
        BillingClient.recordPurchase(activity, SKU);
        Game.idle();
        assertEquals(List.of("SetPortIapPur 1", "purchaseResult 1"), Game.engineAfter(told));
        assertTrue(NeActivity.isFullBought());
        // The first billing log entry is the acknowledgement, and its ending shows that the
        // purchase was found among those the store holds.
        assertTrue(Game.log("BillingStandIn").get(0).endsWith(" acknowledged"));
        String purchase = Game.log("FirebaseAnalytics").stream().filter(m -> m.startsWith("logEvent purchase")).findFirst().get();
        // The comma after 4.99 pins where the value ends, so a longer figure such as 4.995 would
        // not match.
        assertTrue(purchase, purchase.contains("currency=USD") && purchase.contains("value=4.99,") && purchase.contains("item_id=" + SKU));
        String buyGame = Game.event("BuyGame");
        assertTrue(buyGame, buyGame.contains("iap_id=" + SKU) && buyGame.contains("price=$4.99") && buyGame.contains("af_validated=false"));
    }

    @Test
    public void buyingOfflineOrBeforeTheStoreIsReadyShowsAFailureAndHidesTheWait() {
        NeActivity activity = Game.launch();
        int told = Game.engine().size();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NeActivity.internetConnection());
        NeActivity.buyPress();
        Game.idle();
        assertFailure("str_no_internet_connection");

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With billing setup marked as failed, the purchase fails before any store call, as the
        // empty billing log at the end confirms.
        PurchaseController.getInstance()._billing_initialize_succeeded = false;
        NeActivity.buyPress();
        Game.idle();
        assertFailure("str_purchase_failed");
        assertEquals(List.of("fullHideWait", "fullHideWait"), Game.engineAfter(told));
        assertTrue(Game.log("BillingStandIn").isEmpty());
    }

    /**
     * Both failures use the same dialog: it must be showing, with this title and cancel button,
     * and only the message passed in differs.
     */
    private static void assertFailure(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("str_inapp_purchase", shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
        assertEquals("common_cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void aPurchaseOwnedAtSetupUnlocksAndResetConsumesItOnce() {
        // Recorded before launch, when no client is connected, so the purchase is only held and
        // the activity must find it by itself while it sets up.
        BillingClient.recordPurchase(RuntimeEnvironment.getApplication(), SKU);
        Game.launch();
        assertTrue(NeActivity.isFullBought());
        assertTrue(Game.engine().containsAll(List.of("SetPortIapPur 1", "purchaseResult 1")));

        int told = Game.engine().size();
        NeActivity.ResetAndroidBuy();
        Game.idle();
        assertFalse(NeActivity.isFullBought());
        assertEquals(List.of("SetPortIapPur 0", "purchaseResult 0"), Game.engineAfter(told));
        // A second reset, with the purchase already consumed, must add no engine message, so the
        // size stays at told plus the two checked above.
        NeActivity.ResetAndroidBuy();
        assertEquals(told + 2, Game.engine().size());

        Game.launch();
        assertFalse(NeActivity.isFullBought());
    }

    @Test
    public void debugPurchaseAsksForTheProductButUnlocksNothing() throws Exception {
        NeActivity activity = Game.launch();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        NeActivity.testBuyPress();
        // The debug screen does not start at once, so this polls up to 100 times at 20 ms, about
        // two seconds, running the main looper on each turn.
        for (int wait = 0; wait < 100 && shadow.peekNextStartedActivity() == null; wait++) {
            Thread.sleep(20);
            Game.idle();
        }
        Intent ask = shadow.getNextStartedActivity();
        assertEquals(DebugPurchaseActivity.class.getName(), ask.getComponent().getClassName());

        ActivityController<DebugPurchaseActivity> debug = Robolectric.buildActivity(DebugPurchaseActivity.class, ask).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you buy \"" + SKU + "\"?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
        debug.pause().stop();
        // Even after the positive answer the game stays locked, so the debug flow records no
        // purchase.
        assertFalse(NeActivity.isFullBought());
    }

    @Test
    public void gameBridgeGivesTheGameActivityAndReachesTheStoreAndTheEngine() {
        NeActivity activity = Game.launch();
        assertSame(activity, GameBridge.getParentViewController());
        assertSame(activity.getBaseContext(), GameBridge.getBaseContext());
        GameBridge.buy();
        Game.idle();
        assertEquals(List.of("launchBillingFlow " + SKU), Game.log("BillingStandIn"));
        // Checked without Game.idle, so the bridge's result reaches the engine list at once.
        GameBridge.purchaseResult(true, SKU);
        assertEquals("purchaseResult 1", Game.engine().get(Game.engine().size() - 1));
    }
}
