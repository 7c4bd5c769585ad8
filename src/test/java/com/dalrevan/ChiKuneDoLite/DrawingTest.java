package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.engine.BitmapImage;
import app.engine.FontTextRenderer;
import app.texture.GlTexture;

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

    /** Glyph textures of the text drawn so far (FontTextRenderer's cache), uploaded ones only. */
    private int uploadedGlyphs() throws Exception {
        FontTextRenderer font = host.renderer.drawer;
        Object glyphs = read(font, FontTextRenderer.class, "glyphs");
        int count = (Integer) read(font, FontTextRenderer.class, "glyphCount");
        int uploaded = 0;
        for (int i = 0; i < count; i++) {
            Object glyph = Array.get(glyphs, i);
            if (uploaded((GlTexture) read(glyph, glyph.getClass(), "texture"))) {
                uploaded++;
            }
        }
        return uploaded;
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
        for (int i = 0; i < 300 && host.field("pauseTimer") != 10; i++) {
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
        assertTrue(set.count > 0);
        assertTrue(uploaded(set.owner.texture));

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
}
