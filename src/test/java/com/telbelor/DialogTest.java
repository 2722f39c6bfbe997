/*
 * Checks both AlertDialogBuilder classes, the one in this package and the one in the game's
 * package. Each must show the given title, message and button text and report the failure reason
 * on click. shown checks the dialog built most recently, clicks its button and confirms that it
 * closed.
 */
package com.telbelor;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /**
     * Collects the reasons passed to the click callback. JUnit makes a fresh test object for each
     * test, so each test starts with the list empty.
     */
    private final List<Integer> reasons = new ArrayList<>();

    private static AlertDialog shown(String title, String message, int button, String buttonTitle) {
        // Idling first lets any queued work run, so a dialog shown through the main looper is
        // there before the lookup.
        Game.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
        assertEquals(buttonTitle, dialog.getButton(button).getText());
        dialog.getButton(button).performClick();
        Game.idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void gameDialogsShowTheirTextsAndPassTheirReasonOnClick() {
        NeActivity activity = Game.launch();
        AlertDialogBuilder.showFailedDialog(activity, "Failed", "Try again", "OK", reasons::add, 7);
        shown("Failed", "Try again", AlertDialog.BUTTON_NEGATIVE, "OK");
        AlertDialogBuilder.showFailedDialog(activity, "Failed", "No reason", "OK", reasons::add);
        shown("Failed", "No reason", AlertDialog.BUTTON_NEGATIVE, "OK");
        // A failed dialog given a reason passes it on click; without a reason it passes -1.
        assertEquals(List.of(7, -1), reasons);

        // Success dialogs put their button in the positive slot, and failed ones put theirs in the
        // negative slot.
        AlertDialogBuilder.showSuccessDialog(activity, "Done", "Saved", "Fine");
        shown("Done", "Saved", AlertDialog.BUTTON_POSITIVE, "Fine");
        AlertDialogBuilder.showFailedDialog(activity, "Failed", "Plain", "Close");
        shown("Failed", "Plain", AlertDialog.BUTTON_NEGATIVE, "Close");
    }

    @Test
    public void packageDialogsShowTheirTextsAndPassTheirReasonOnClick() {
        NeActivity activity = Game.launch();
        com.zalsaren.detunitimelessvoyage.AlertDialogBuilder.showFailedDialog(activity, "Failed", "Try again", "OK", reasons::add, 3);
        shown("Failed", "Try again", AlertDialog.BUTTON_NEGATIVE, "OK");
        com.zalsaren.detunitimelessvoyage.AlertDialogBuilder.showFailedDialog(activity, "Failed", "No reason", "OK", reasons::add);
        shown("Failed", "No reason", AlertDialog.BUTTON_NEGATIVE, "OK");
        assertEquals(List.of(3, -1), reasons);

        com.zalsaren.detunitimelessvoyage.AlertDialogBuilder.showSuccessDialog(activity, "Done", "Saved", "Fine");
        shown("Done", "Saved", AlertDialog.BUTTON_POSITIVE, "Fine");
        com.zalsaren.detunitimelessvoyage.AlertDialogBuilder.showFailedDialog(activity, "Failed", "Plain", "Close");
        shown("Failed", "Plain", AlertDialog.BUTTON_NEGATIVE, "Close");
    }
}
