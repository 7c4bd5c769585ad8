/*
 * Covers the license screens' outcomes. VerifyLicense with default settings starts the game and
 * finishes. With the bypass off, a refused check replaces the progress dialog with a not-licensed
 * dialog whose OK opens the store page and finishes. An application error reported to the callback
 * gives a dialog whose OK only finishes. CheckLicense, when the license app it needs is absent,
 * offers Continue, which opens a store page and keeps the screen, and Exit, which finishes.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * Idling after the click lets work the button posted, such as starting an activity or
     * finishing, run before the assertions.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bypassStartsGameAndFinishes() {
        VerifyLicense screen = Robolectric.buildActivity(VerifyLicense.class).setup().get();
        assertEquals(ChiKuneDo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedCheckShowsNotLicensedAndOkOpensStore() throws Exception {
        // Only create runs here, so bypassLicenseCheck can be turned off before start and resume
        // run.
        ActivityController<VerifyLicense> controller = Robolectric.buildActivity(VerifyLicense.class).create();
        VerifyLicense screen = controller.get();
        screen.bypassLicenseCheck = false;
        controller.start().resume();
        // Waits up to 200 times 10 ms, running the main looper, until the latest alert dialog is
        // no longer the progress dialog.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == screen.progressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(screen.progressDialog, dialog);
        assertFalse(screen.progressDialog.isShowing());
        assertFalse(screen.licensed);
        assertEquals("This copy of the game is not licensed.", shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dalrevan.ChiKuneDoLite", store.getDataString());
        // The store intent must be the only activity started, so the game itself is not launched.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void applicationErrorShowsErrorDialogAndOkFinishes() {
        VerifyLicense screen = Robolectric.buildActivity(VerifyLicense.class).create().get();
        // Calls the callback directly with code 3 on a screen that was only created. The message
        // then carries that code.
        new LicenseResultCallback(screen).applicationError(3);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error Result :Application error 3\nPlease make sure your internet is connected",
                shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK after an error starts nothing and only finishes the screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checkLicenseWithoutHamiAppsShowsNotFoundDialog() {
        CheckLicense screen = Robolectric.buildActivity(CheckLicense.class).setup().get();
        assertEquals(ChiKuneDo.class, screen.getMainActivityClass());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hami Apps not found", shadowOf(dialog).getTitle());
        assertEquals("This app needs Hami Apps to check its license. Install Hami Apps to continue.",
                shadowOf(dialog).getMessage());
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Continue opens the store page but leaves the screen running, so the same dialog's Exit
        // can still be clicked. Exit then finishes without starting anything.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=net.renvifen.hamiapps", shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(screen.isFinishing());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
