/*
 * Checks AssetFileStore under Robolectric: touch zones turned into per-key press, hold and release
 * state, stick directions, little-endian packing, UTF-8 decoding and save files written and read
 * back. Each test starts from a store freshly initialised with the application context.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.UTFDataFormatException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetFileStoreTest {
    private AssetFileStore store;

    @Before
    public void setUp() {
        store = new AssetFileStore();
        store.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers a button at top-left x,y; its flags hold only the top bit, while the stick test
     * adds the bit that switches to centre and half sizes.
     */
    private Rect button(int x, int y, int w, int h, int key) {
        Rect r = new Rect();
        r.flags = Integer.MIN_VALUE;
        r.x = x;
        r.y = y;
        r.width = w;
        r.height = h;
        r.keyCode = key;
        store.addTouchZone(r);
        return r;
    }

    /**
     * One frame of a single finger: flags 1 puts it down, 2 lifts it, and update turns the touch
     * into key state.
     */
    private void touch(float x, float y, int flags) {
        store.touchCount = 1;
        store.setTouch(0, x, y, flags);
        store.update();
    }

    @Test
    public void buttonPressHoldAndRelease() {
        button(100, 100, 50, 50, 40);
        touch(120, 120, 1);
        assertTrue(store.isJustPressed(40));
        touch(120, 120, 1);
        assertTrue(store.isDown(40));
        assertFalse(store.isJustPressed(40));
        touch(120, 120, 2);
        assertFalse(store.isDown(40));
        assertTrue(store.hasReleaseFlag(40));
        // The release flag clears on the following update even with no change of touch.
        store.update();
        assertFalse(store.hasReleaseFlag(40));
    }

    @Test
    public void touchOutsideButtonPressesNothing() {
        button(100, 100, 50, 50, 40);
        // x 151 lies past the zone's right edge at 100 + 50.
        touch(151, 120, 1);
        assertFalse(store.isDown(40));
    }

    @Test
    public void stickGivesDirections() {
        // a stick: centre 200,200, half size 80
        Rect stick = new Rect();
        // With the stick bit set, addTouchZone reads x,y as the centre and width,height as half
        // sizes, storing corner 120 and full size 160.
        stick.flags = Integer.MIN_VALUE | 0x1000000;
        stick.x = 200;
        stick.y = 200;
        stick.width = 80;
        stick.height = 80;
        store.addTouchZone(stick);
        assertEquals(120, stick.x);
        assertEquals(160, stick.width);
        // Rows: touch x, touch y, direction, key held (19 up, 20 down, 21 left, 22 right); a
        // diagonal such as 245,155 (direction 2) holds its vertical key.
        int[][] cases = {
                {200, 140, 1, 19}, {250, 200, 3, 22}, {200, 260, 5, 20}, {150, 200, 7, 21},
                {245, 155, 2, 19}, {155, 245, 6, 20},
        };
        for (int[] c : cases) {
            touch(c[0], c[1], 1);
            assertEquals("direction at " + c[0] + "," + c[1], c[2], store.touchZones[0].direction);
            assertTrue(store.isDown(c[3]));
        }
        // close to the centre only left and right count
        touch(200, 185, 1);
        assertEquals(0, store.touchZones[0].direction);
        assertFalse(store.isDown(19));
    }

    @Test
    public void littleEndianPacking() {
        byte[] data = new byte[8];
        // Least significant byte goes first at offset 2; bytes outside those four are left
        // untouched.
        AssetFileStore.writeInt(0x12345678, 2, data);
        assertArrayEquals(new byte[] {0, 0, 0x78, 0x56, 0x34, 0x12, 0, 0}, data);
        assertEquals(0x12345678, AssetFileStore.readInt(2, data));
        AssetFileStore.writeInt(-2, 0, data);
        assertEquals(-2, AssetFileStore.readInt(0, data));
        // readShort sign-extends the low two bytes, so -2 reads back as -2.
        assertEquals(-2, AssetFileStore.readShort(0, data));
        assertEquals(0x3456, AssetFileStore.readShort(3, new byte[] {0, 0, 0, 0x56, 0x34}));
    }

    @Test
    public void decodeUtf8() throws Exception {
        byte[] text = "A\u00e9\u4e2d\n\u0042".getBytes("UTF-8");
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'x', '\t'};
        // The newline is dropped and each multi-byte character becomes one char.
        assertEquals("A\u00e9\u4e2dB", AssetFileStore.decodeUtf8(text));
        // A leading byte order mark is skipped and the tab is dropped.
        assertEquals("x", AssetFileStore.decodeUtf8(bom));
        // A stray continuation byte, a cut-off three-byte sequence and a lead byte followed by
        // ASCII must each throw UTFDataFormatException.
        for (byte[] bad : new byte[][] {{(byte) 0x80}, {(byte) 0xE4, (byte) 0xB8}, {(byte) 0xC3, 0x41}}) {
            try {
                AssetFileStore.decodeUtf8(bad);
                fail("accepted malformed bytes");
            } catch (Exception e) {
                assertTrue(e instanceof UTFDataFormatException);
            }
        }
    }

    @Test
    public void saveFileRoundTrip() {
        byte[] cfg = {1, 0, 1, 3, 2, 5, 0, 0};
        // readFile returns false while no file of that name exists.
        assertFalse(store.readFile("cfg", new byte[8], 8));
        store.writeFile("cfg", cfg, 8);
        byte[] back = new byte[8];
        assertTrue(store.readFile("cfg", back, 8));
        assertArrayEquals(cfg, back);
    }
}
