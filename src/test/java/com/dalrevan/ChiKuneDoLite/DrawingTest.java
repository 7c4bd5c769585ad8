package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.engine.BitmapImage;
import app.engine.FontTextRenderer;
import app.engine.SpriteRenderer;
import app.texture.GlTexture;

import gpu.GL10StandIn;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    private GameHost host;

    private static Object read(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** True when the texture went to the GPU: it holds a name the stand-in handed out and still keeps. */
    private boolean uploaded(GlTexture texture) throws Exception {
        return texture != null && host.driver.textures.contains((Integer) read(texture, GlTexture.class, "textureId"));
    }

    private void assertUploaded(int imageId) throws Exception {
        BitmapImage image = SpriteCache.imageCache[imageId];
        assertNotNull("image " + imageId, image);
        assertTrue("image " + imageId, uploaded(image.texture));
    }

    /** A field of the index'th entry of FontTextRenderer's glyph cache. */
    private static Object glyph(FontTextRenderer font, int index, String field) throws Exception {
        Object glyph = Array.get(read(font, FontTextRenderer.class, "glyphs"), index);
        return read(glyph, glyph.getClass(), field);
    }

    /** Glyph textures of the text drawn so far (FontTextRenderer's cache), uploaded ones only. */
    private int uploadedGlyphs() throws Exception {
        FontTextRenderer font = host.renderer.drawer;
        int count = (Integer) read(font, FontTextRenderer.class, "glyphCount");
        int uploaded = 0;
        for (int i = 0; i < count; i++) {
            if (uploaded((GlTexture) glyph(font, i, "texture"))) {
                uploaded++;
            }
        }
        return uploaded;
    }

    /** The texture of the glyph drawn last. */
    private static GlTexture drawn(FontTextRenderer font) throws Exception {
        return ((BitmapImage) read(font, FontTextRenderer.class, "glyphImage")).texture;
    }

    /** The last quad's top-left corner and the zoom pivot are the ones given. */
    private static void assertPlaced(SpriteRenderer canvas, float x, float y, float pivotX, float pivotY) throws Exception {
        FloatBuffer quad = (FloatBuffer) read(canvas, SpriteRenderer.class, "vertexBuffer");
        assertArrayEquals(new float[] {x, y, pivotX, pivotY}, new float[] {quad.get(0), quad.get(1),
                (Float) read(canvas, SpriteRenderer.class, "pivotX"), (Float) read(canvas, SpriteRenderer.class, "pivotY")}, 0f);
    }

    private int calls(String name) {
        return host.driver.calls.getOrDefault(name, 0);
    }

    @Test
    public void storyAndSelectScreensUploadAndDrawTheirTexturesThroughGl() throws Exception {
        host = new GameHost().start();
        host.closeInterstitials = true;
        assertTrue(host.runTo(10, 600));
        host.frames(5);
        host.tap(420, 73); // Tournament: the panels close, then the story
        assertTrue(host.runTo(400, 200));
        host.frames(20);
        // The story's text goes out glyph by glyph, each a texture of its own.
        assertTrue(uploadedGlyphs() > 0);
        // Counter's panels come from one strip image of big_image.bin (2123 + gfx 1); the
        // story's title and tiles from the same pack.
        assertUploaded(2124);
        assertUploaded(2131);

        assertTrue(host.runTo(30, 300));
        for (int i = 0; i < 300 && host.field("characterSelectStep") != 10; i++) {
            host.frame();
        }
        // The select screen: an icon of the language's image pack (en/image2.bin) and a fighter
        // drawn from a .chr sprite set, whose sheet is a texture too.
        assertUploaded(180);
        StageData set = null;
        for (int i = 0; i < 256 && set == null; i++) {
            set = SpriteCache.spriteSets[i];
        }
        assertNotNull(set);
        assertTrue(set.frameCount > 0);
        assertTrue(uploaded(set.sheet.texture));

        // A frame of the same screen binds and draws them again through GL10 but uploads nothing
        // new: a texture goes up once.
        int made = calls("glGenTextures");
        int draws = calls("glDrawArrays");
        int binds = calls("glBindTexture");
        host.frame();
        assertEquals(made, calls("glGenTextures"));
        assertTrue(calls("glDrawArrays") > draws);
        assertTrue(calls("glBindTexture") > binds);
        assertTrue(host.uncaught.isEmpty());
    }

    /**
     * Text straight through FontTextRenderer: text drawn after another's prepare looks its own
     * glyphs up; text longer than the 255 prepared indices draws; a full cache (1023 glyphs) starts
     * over with the new glyph first. A text texture is as wide as its text.
     */
    @Test
    public void glyphCacheAndTextTexturesFollowTheirText() throws Exception {
        FontTextRenderer font = new FontTextRenderer(new SpriteRenderer());
        font.prepare("AB");
        font.drawString("BA", 0, 0, 0);
        assertSame(glyph(font, 0, "texture"), drawn(font)); // A, the last drawn
        String line = "C".repeat(300);
        font.prepare(line);
        font.drawString(line, 0, 0, 0);
        assertSame(glyph(font, 2, "texture"), drawn(font));
        for (char c = '\u4e00'; (Integer) read(font, FontTextRenderer.class, "glyphCount") < 1023; c++) {
            font.prepare(String.valueOf(c));
        }
        font.prepare("\u9fa0");
        assertEquals("\u9fa0", glyph(font, 0, "text"));

        Paint paint = new Paint();
        paint.setTextSize(20);
        assertEquals((int) Math.ceil(paint.measureText("ROUND 1")), new GlTexture("ROUND 1", 20).getWidth());
    }

    /**
     * The zoomed draws under a global offset: the quad is moved by the offset once, and the zoom
     * pivot sits where it does on the quad with no offset.
     */
    @Test
    public void zoomedDrawsMoveQuadAndPivotByTheOffsetOnce() throws Exception {
        SpriteRenderer canvas = new SpriteRenderer();
        canvas.init(GL10StandIn.create(new GL10StandIn()), null, 480, 320);
        BitmapImage image = new BitmapImage();
        image.texture = new GlTexture(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        SpriteRenderer.offsetX = 10;
        SpriteRenderer.offsetY = 5;
        canvas.drawWithPivot(2f, 2f, 100, 50, image);
        assertPlaced(canvas, 110, 55, 142, 71);
        canvas.drawScaledImage(2f, 2f, 100, 50, image); // left 36, top 18
        assertPlaced(canvas, 46, 23, 46, 23);
        canvas.drawImageAt(2f, 2f, 100, 50, image);
        assertPlaced(canvas, 110, 55, 110, 55);
        canvas.drawCentered(image, 0, 64, 32, 100, 50);
        assertPlaced(canvas, 110, 55, 110, 55);
        SpriteRenderer.offsetX = 0;
        SpriteRenderer.offsetY = 0;
    }
}
