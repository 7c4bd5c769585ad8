/*
 * Launches WGOnLineShopHelper with a product id and an op_type in its intent and reads the result
 * it saves under the key success in the activity_data preferences.
 */
package com.CalleNia.sendscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static WGOnLineShopHelper start(String opType) {
        Intent intent = new Intent().putExtra("product_id", "item1").putExtra("op_type", opType);
        return Robolectric.buildActivity(WGOnLineShopHelper.class, intent).setup().get();
    }

    private static String saved(Activity screen) {
        return screen.getSharedPreferences("activity_data", 0).getString("success", null);
    }

    @Test
    public void twmUnpaidSavesFailureAndFinishes() {
        WGOnLineShopHelper screen = start("TWM");
        // The TWM answer arrives through the main looper, so the looper is idled before the saved
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failure", saved(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chtWithoutHamiAppsShowsToast() {
        WGOnLineShopHelper screen = start("CHT");
        assertEquals("請先安裝 Hami Apps.", ShadowToast.getTextOfLatestToast());
        // Without Hami Apps only a toast appears: nothing is started for a result and the screen
        // stays open.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void chtResultWithoutTransactionSavesFailure() {
        WGOnLineShopHelper screen = start("CHT");
        // An OK result whose intent carries no transaction data still saves failure and closes the
        // screen.
        screen.onActivityResult(2, Activity.RESULT_OK, new Intent());
        assertEquals("failure", saved(screen));
        assertTrue(screen.isFinishing());
    }
}
