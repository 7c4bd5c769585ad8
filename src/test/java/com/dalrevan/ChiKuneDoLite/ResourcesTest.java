/*
 * Checks that the main layout inflates with its RelativeLayout game container, and that raw sounds
 * m00 to m32 have consecutive ids, so R.raw.m00 + id names a file with data.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void layoutAndSoundsResolve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(context).inflate(R.layout.main, null);
        assertTrue(root.findViewById(R.id.game_layout) instanceof RelativeLayout);
        // SoundTest and the game reach sounds by adding to R.raw.m00, which only works while the
        // ids stay consecutive.
        assertEquals(R.raw.m00 + 32, R.raw.m32);
        try (AssetFileDescriptor fd = context.getResources().openRawResourceFd(R.raw.m00 + 16)) {
            assertTrue(fd.getLength() > 0);
        }
    }
}
