/*
 * Draws textured quads, filled and outlined rectangles, and text with OpenGL ES 1.x, in a 480x320
 * space with a top-left origin. Much of the state is static and shared: draw offsets, scroll and
 * viewport sizes, and the blend and outline switches. Each quad draw fills the 8-float vertex
 * buffer (and, for textures, the texture-coordinate buffer), pushes a matrix, and lets
 * applyDrawState turn flags into colour, blending, scale and rotation. It then draws, pops the
 * matrix and resets the colour to white. The zoomed image helpers clear flags afterwards, while
 * the other draws leave them set.
 */
package app.engine;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import app.texture.GlTexture;

public final class SpriteRenderer
{
    /**
     * When false, bit 0x20 no longer switches blending to GL_ONE, GL_ONE; the 0x100 alpha path
     * still treats the quad as additive.
     */
    public static boolean additiveBlend = true;
    public static boolean outlineText = true;
    
    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;
    /**
     * Alpha bits ORed into every packColor result.
     */
    public static int fillColor = 0xFF000000;
    public static boolean ready = false;
    /**
     * Added to destination coordinates by drawRegion and by the rectangle and zoom helpers, but
     * not by fillRect itself or by the text helpers.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int scrollPos = 0;
    public static int designWidth;
    public static int designHeight;
    public static int physicalWidth;
    public static int physicalHeight;
    public static int logicalWidth;
    
    public static int logicalHeight;
    public static int viewportHeight;

    /**
     * The viewport covers width x height pixels, while the projection spans displayWidth x
     * displayHeight units. Top and bottom are swapped so y grows downward from a top-left origin.
     */
    public static void setViewport(GL10 gl, int width, int height, int displayWidth, int displayHeight) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0.0F, displayWidth, displayHeight, 0.0F, -1.0F, 1.0F);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }
    
    public GL10 gl;
    /**
     * Ranges 0 to 1 and is set by setAlpha; applyDrawState reads it only while bit 0x100 is set.
     */
    float alpha;
    float zoomX;
    float zoomY;
    float pivotX;
    float pivotY;
    int scrollStep;
    public int color;
    /**
     * Bits ORed with each call's transformFlags in drawRegion: 1 or 4 mirror, 0x10/0x40/0x80
     * colour modes, 0x20 additive, 0x100 alpha, 0x1000 zoom, 0x2000 and 0x4000 pivot for zoom and
     * rotation, and 0x200000/0x400000/0x800000 rotate 90/180/270.
     */
    public int flags;
    FloatBuffer vertexBuffer;
    FloatBuffer texCoordBuffer;
    ByteBuffer byteBuffer;
    float[] vertices;
    float[] texCoords;
    /**
     * Same buffer objects as vertexBuffer and texCoordBuffer; these are the ones passed to the GL
     * pointer calls.
     */
    private FloatBuffer vertexView;
    private FloatBuffer texCoordView;
    private FontTextRenderer font;
    
    public SpriteRenderer() {
        vertices = new float[8];
        texCoords = new float[8];
        scrollStep = 0;
    }

    /**
     * Each component must fit in 0 to 255 or it spills into the next byte; for example 0x12, 0x34,
     * 0x56 with the default fillColor gives 0xFF123456.
     */
    public static int packColor(int r, int g, int b) {
        return (r << 16) | fillColor | (g << 8) | b;
    }
    
    public final void setZoomPivot(float zoomX, float zoomY, float pivotX, float pivotY) {
        this.zoomX = zoomX;
        this.zoomY = zoomY;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        // 0x1000 turns zoom on, and 0x2000 makes it scale about the pivot instead of the quad's
        // centre.
        flags |= 0x3000;
    }
    
    public final void init(
        GL10 gl,
        FontTextRenderer fontTextRenderer,
        int width,
        int height)
    {
        this.gl = gl;
        font = fontTextRenderer;
        fillColor = 0xff000000;
        offsetX = 0;
        offsetY = 0;
        scrollPos = 0;
        ready = false;
        // These sizes from the arguments are replaced by 480x320 further down, so the first
        // viewport is always 480x320.
        SpriteRenderer.logicalWidth = width;
        SpriteRenderer.logicalHeight = height;
        SpriteRenderer.viewportHeight = height;
        designWidth = 480;
        designHeight = 320;
        SpriteRenderer.additiveBlend = true;
        SpriteRenderer.outlineText = true;

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glGetString(GL10.GL_VERSION);
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        if(extensions.contains("GL_OES_vertex_buffer_object")) {
            Log.d("", "SupportVBO");
        }

        // GL client arrays need direct buffers in native byte order; each buffer holds four 2-D
        // points, which is 8 floats.
        byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer.asFloatBuffer();
        vertexView = vertexBuffer;
        texCoordView = texCoordBuffer;
        SpriteRenderer.logicalWidth = 480;
        viewportHeight = 320;
        logicalHeight = 320;
        setViewport(gl, 480, 320, 480, 320);
    }
    
    /**
     * flags is a local copy, so the rotation marker set here does not reach the fields. Colour and
     * blend choices run in order, and later ones win: standard blending first, then additive if
     * 0x20 and additiveBlend are set, then the color field for 0x10, 0x40 or 0x80. Finally 0x100
     * replaces alpha, and in additive mode also r, g and b, so the whole quad fades.
     */
    final void applyDrawState(GL10 gl, int width, int height, int x, int y, int flags) {
        float angle = 0.0F;
        float sx = 1.0F;
        float sy = 1.0F;
        float r = 1.0F;
        float g = 1.0F;
        float b = 1.0F;
        float a = 1.0F;

        // rotation request bits; 0x100000 marks that a rotation is applied
        if ((flags & 0x100000) == 0) {
            if ((flags & 0x200000) != 0) {
                angle = 90.0f;
                flags |= 0x100000;
            } else if ((flags & 0x400000) != 0) {
                angle = 180.0f;
                flags |= 0x100000;
            } else if ((flags & 0x800000) != 0) {
                angle = 270.0f;
                flags |= 0x100000;
            }
        }
        
        boolean zoom = (flags & 0x1000) != 0;
        if (zoom) {
            sx = zoomX;
            sy = zoomY;
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);  // standard alpha blending
        
        boolean additive = (flags & 0x20) != 0;
        if (additive && additiveBlend) {
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        }
        
        if ((flags & 0x10) != 0) {
            // Each channel comes from the matching byte of the ARGB color field, scaled to 0..1;
            // for example 0x80FF0000 gives a 0.502, r 1, g 0, b 0.
            a = (color >> 24 & 0xFF) / 255.0F;
            r = (color >> 16 & 0xFF) / 255.0F;
            g = (color >> 8 & 0xFF) / 255.0F;
            b = (color & 0xFF) / 255.0F;
        } else {
            if ((flags & 0x40) != 0) {
                gl.glBlendFunc(GL10.GL_SRC_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA);
                a = (color >> 24 & 0xFF) / 255.0F;
                r = (color >> 16 & 0xFF) / 255.0F;
                g = (color >> 8 & 0xFF) / 255.0F;
                b = (color & 0xFF) / 255.0F;
            } else if ((flags & 0x80) != 0) {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                a = (color >> 24 & 0xFF) / 255.0F;
                r = (color >> 16 & 0xFF) / 255.0F;
                g = (color >> 8 & 0xFF) / 255.0F;
                b = (color & 0xFF) / 255.0F;
            }
        }
        
        if ((flags & 0x100) != 0) {
            a = alpha;
            if (additive) {
                b = a;
                g = a;
                r = a;
            } else {
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        
        gl.glColor4f(r, g, b, a);

        // Centre of the destination rectangle; a 64x32 quad at (100, 50) is centred at (132, 66).
        int centerX = width / 2 + x;
        int centerY = height / 2 + y;

        // Translating, scaling and translating back makes the scale happen about the chosen point
        // instead of the origin. The rotation block below is applied to the vertices before this
        // scale.
        if (zoom) {
            boolean zoomAtPivot = (flags & 0x2000) != 0;
            if (zoomAtPivot) {
                gl.glTranslatef(pivotX, pivotY, 0.0f);
            } else {
                gl.glTranslatef(centerX, centerY, 0.0f);
            }
            gl.glScalef(sx, sy, 0.0f);
            if (zoomAtPivot) {
                gl.glTranslatef(-pivotX, -pivotY, 0.0f);
            } else {
                gl.glTranslatef(-centerX, -centerY, 0.0f);
            }
        }

        if ((flags & 0x100000) != 0) {
            boolean rotateAtPivot = (flags & 0x4000) != 0;
            if (rotateAtPivot) {
                gl.glTranslatef(pivotX, pivotY, 0.0f);
            } else {
                gl.glTranslatef(centerX, centerY, 0.0f);
            }
            gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
            if (rotateAtPivot) {
                gl.glTranslatef(-pivotX, -pivotY, 0.0f);
            } else {
                gl.glTranslatef(-centerX, -centerY, 0.0f);
            }
        }
    }
    
    /**
     * Frames sit side by side in one row starting at the texture's left edge; frame 3 with width
     * 32 starts at srcX 96.
     */
    public final void drawFrame(BitmapImage image, int frameIndex, int frameWidth, int frameHeight, int x, int y, int transformFlags) {
        if (image == null) {
            return;
        }
        drawRegion(image, frameIndex * frameWidth, 0, frameWidth, frameHeight, x, y, transformFlags);
    }
    
    /**
     * Texture coordinates are source pixels divided by the texture's own size; srcX 32 with w 32
     * in a 128-wide texture gives u from 0.25 to 0.5.
     */
    public final void drawRegion(BitmapImage bitmapImage, int srcX, int srcY, int w, int h, int dstX, int dstY, int transformFlags) {
        if (bitmapImage == null || gl == null) {
            return;
        }
        dstX += offsetX;
        dstY += offsetY;

        GlTexture texture = bitmapImage.texture;
        if(texture == null) {
            return;
        }
        texture.bind(gl);
        float texWidth = texture.getTextureWidth();
        float texHeight = texture.getTextureHeight();

        float u0 = srcX / texWidth;
        float u1 = (srcX + w) / texWidth;
        float v0 = srcY / texHeight;
        float v1 = (srcY + h) / texHeight;

        // Per-call flags only add to the instance flags, so they cannot clear bits set by setAlpha
        // or setZoom.
        int combinedFlags = transformFlags | this.flags;
        
        // flags 1 and 4 both mirror the texture horizontally
        if((combinedFlags & 1) != 0) {
            setTexCoords(u1, v0, u0, v0, u1, v1, u0, v1);
        } else if ((combinedFlags & 4) != 0) {
            setTexCoords(u1, v0, u0, v0, u1, v1, u0, v1);
        } else {
            setTexCoords(u0, v0, u1, v0, u0, v1, u1, v1);
        }
        // Corner order top-left, top-right, bottom-left, bottom-right forms the two triangles of
        // GL_TRIANGLE_STRIP.
        setVertices(dstX, dstY, (dstX + w), dstY, dstX, (dstY + h), (dstX + w), (dstY + h));
        if(gl != null) {
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexView);
        }
        if(gl != null) {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordView);
        }

        gl.glPushMatrix();
        applyDrawState(gl, w, h, dstX, dstY, combinedFlags);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if(gl != null) {
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        }
        gl.glPopMatrix();
        // Opaque white is restored so the tint does not carry into the next GL draw.
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    /**
     * Draws a one-pixel shadow below and below-right, then white text on top. With outlineText off,
     * only the white text is drawn.
     */
    public final void drawOutlinedText(String text, int x, int y, int shadowColor) {
        if(!outlineText) {
            font.prepare(text);
            font.drawString(text, x, y, 0xFFFFFF);
            return;
        }

        font.prepare(text);
        font.drawString(text, x, y + 1.0F, shadowColor);
        font.drawString(text, x + 1.0F, y + 1.0F, shadowColor);
        font.drawString(text, x, y, 0xFFFFFF);
        font.pendingCount = 0;
    }
    
    /**
     * Draws the outline colour at five one-pixel offsets (up, left, down-left, down, down-right)
     * and then the text on top.
     */
    public final void drawTextWithShadow(String text, int x, int y, int textColor, int outlineColor) {
        if(!outlineText) {
            font.prepare(text);
            font.drawString(text, x, y, textColor);
            return;
        }

        font.prepare(text);
        font.drawString(text, x, y - 1.0F, outlineColor);
        font.drawString(text, x - 1.0F, y, outlineColor);
        font.drawString(text, x - 1.0F, y + 1.0F, outlineColor);
        font.drawString(text, x, y + 1.0F, outlineColor);
        font.drawString(text, x + 1.0F, y + 1.0F, outlineColor);
        font.drawString(text, x, y, textColor);
    }
    
    /**
     * Takes two corners in either order and sorts them; despite the names, left ends up as the
     * smaller x and right as the larger. Both x1 30, x2 10 and x1 10, x2 30 give left 10, right
     * 30.
     */
    public final void fillRectWithAlpha(int x1, int y1, int x2, int y2, int rgb)
    {
        int right = x1 + offsetX;
        int left = x2 + offsetX;
        int bottom = y1 + offsetY;
        int top = y2 + offsetY;
      
        if(left >= right) {
             left = right;
             right = x2 + offsetX;
        }

        if(top >= bottom) {
            top = bottom;
            bottom = y2 + offsetY;
        }

        int alphaByte = 255;
        // The cast applies to alpha before the multiply, so any alpha below 1 gives 0 here and the
        // rectangle is drawn opaque; alpha 1 gives 255.
        int scaledAlpha = (int)alpha * 255;
        if(scaledAlpha != 0) {
            alphaByte = scaledAlpha;
        }

        int savedColor = color;
        color = (rgb & 0xffffff) | alphaByte << 24;
        fillRect(left, top, right - left, bottom - top);
        color = savedColor;
    }
    
    /**
     * Zooms the whole image about its own centre, so it grows or shrinks in place; a 64x64 image
     * at (100, 100) with zoom 2 covers 68 to 196 on each axis.
     */
    public final void drawWithPivot(float zoomX, float zoomY, int x, int y, BitmapImage image)
    {
        if(image == null) {
            return;
        }

        x += offsetX;
        y += offsetY;
        int width = image.getWidth();
        int height = image.getHeight();
        setZoomPivot(zoomX, zoomY, (width >> 1) + x, (height >> 1) + y);
        // drawRegion adds the offset itself.
        drawRegion(image, 0, 0, width, height, x - offsetX, y - offsetY, 0);
        // Clearing flags also drops any alpha bit set by setAlpha.
        flags = 0;
    }
    
    public final void drawImage(BitmapImage image, int x, int y) {
        if(image == null) {
            return;
        }
        drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), x, y, 0);
    }
    
    public final void drawFrameAt(BitmapImage image, int frameIndex, int frameWidth, int frameHeight, int x, int y) {
        if(image == null) {
            return;
        }
        drawRegion(image, frameIndex * frameWidth, 0, frameWidth, frameHeight, x, y, 0);
    }
    
    public final void drawRegionAt(BitmapImage image, int srcX, int srcY, int width, int height, int x, int y) {
        if(image == null) {
            return;
        }
        drawRegion(image, srcX, srcY, width, height, x, y, 0);
    }
    
    /**
     * Shrinks a region from the texture's top row to half size toward (x, y), with offsets
     * applied; drawRegion ignores a null image.
     */
    public final void drawCentered(BitmapImage image, int srcX, int width, int height, int x, int y) {
        setZoomPivot(0.5F, 0.5F, x + offsetX, y + offsetY);
        drawRegion(image, srcX, 0, width, height, x, y, 0);
        flags = 0;
    }
    
    /**
     * Outlines the rectangle as GL_LINE_LOOP, with corners in the order top-left,
     * bottom-left, bottom-right, top-right. Corners are sorted as in fillRectWithAlpha.
     */
    public final void drawRectFrame(int x1, int y1, int x2, int y2, int argb)
    {
        int right = x1 + offsetX;
        int left = x2 + offsetX;
        int bottom = y1 + offsetY;
        int top = y2 + offsetY;
      
        if(left >= right) {
            left = right;
            right = x2 + offsetX;
        }

        if(top >= bottom) {
            top = bottom;
            bottom = y2 + offsetY;
        }

        int alphaByte = 255;
        // The arithmetic shift makes argbAlpha negative for alpha bytes of 0x80 and up, but
        // shifting back by 24 restores the same top byte; an alpha byte of 0 becomes 255.
        int argbAlpha = (argb & 0xff000000) >> 24;
        if(argbAlpha != 0) {
            alphaByte = argbAlpha;
        }

        int savedColor = color;
        color = (argb & 0xffffff) | alphaByte << 24;
        int height = bottom - top;
        int width = right - left;

        setVertices(left, top, left, top + height, left + width, top + height, left + width, top);
        if(gl != null) {
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexView);
        }  
        gl.glPushMatrix();
        applyDrawState(gl, width, height, left, top, flags | 16);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
        gl.glPopMatrix();
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        color = savedColor;
    }
    
    /**
     * Keeps the scaled image centred on (x, y): a 100-wide image at x 240 with zoomX 2 gets left
     * 140, and scaling about (left, top) makes it span 140 to 340.
     */
    public final void drawScaledImage(float zoomX, float zoomY, int x, int y, BitmapImage image)
    {
        if(image == null) {
            return;
        }

        x += offsetX;
        y += offsetY;

        int width = image.getWidth();
        int height = image.getHeight();
        int left = x - (int)((width * zoomX) / 2.0F);
        int top = y - (int)((height * zoomY) / 2.0F);
        setZoomPivot(zoomX, zoomY, left, top);
        // drawRegion adds the offset itself.
        drawRegion(image, 0, 0, width, height, left - offsetX, top - offsetY, 0);
        flags = 0;
    }
    
    /**
     * Offsets are applied before the size check; a zero or negative width or height draws nothing.
     * Alpha is derived as in fillRectWithAlpha.
     */
    public final void fillRectIfVisible(int x, int y, int width, int height, int rgb)
    {
        x += offsetX;
        y += offsetY;

        if(width <= 0 || height <= 0) {
            return;
        }

        int alphaByte = 255;
        int scaledAlpha = (int)alpha * 255;
        if(scaledAlpha != 0) {
            alphaByte = scaledAlpha;
        }

        int savedColor = color;
        color = (rgb & 0xffffff) | alphaByte << 24;
        fillRect(x, y, width, height);
        color = savedColor;
    }
    
    /**
     * Zooms about the image's top-left corner, so it grows right and down from (x, y).
     */
    public final void drawImageAt(float zoomX, float zoomY, int x, int y, BitmapImage image)
    {
        if(image == null) {
            return;
        }

        x += offsetX;
        y += offsetY;

        int width = image.getWidth();
        int height = image.getHeight();
        setZoomPivot(zoomX, zoomY, x, y);
        // drawRegion adds the offset itself.
        drawRegion(image, 0, 0, width, height, x - offsetX, y - offsetY, 0);
        flags = 0;
    }
    
    public final void drawPlainText(String text, int x, int y) {
        font.prepare(text);
        font.drawString(text, x, y, 0xFFFFFF);
    }
    
    /**
     * Uses the coordinates as given, without offsets, and draws in the current color field as ARGB
     * (bit 0x10) with texturing off; callers that want offsets add them first.
     */
    public final void fillRect(int x, int y, int width, int height)
    {
        if(gl == null) {
            return;
        }

        int right = x + width;
        int bottom = y + height;
        setVertices(x, y, right, y, x, bottom, right, bottom);
        if(gl != null) {
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexView);
        }
        gl.glPushMatrix();
        applyDrawState(gl, width, height, x, y, flags | 16);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    /**
     * Widths come from the font's Paint and are truncated toward zero.
     */
    public final int measureChar(char c) {
        return (int) font.paint.measureText("" + c);
    }
    
    public final int measureText(String text) {
        return (int) font.paint.measureText(text);
    }
    
    /**
     * Absolute puts leave the buffer position at 0, so the GL pointer reads all 8 floats from the
     * start on every draw.
     */
    public final void setTexCoords(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        texCoordBuffer.put(0, x0);
        texCoordBuffer.put(1, y0);
        texCoordBuffer.put(2, x1);
        texCoordBuffer.put(3, y1);
        texCoordBuffer.put(4, x2);
        texCoordBuffer.put(5, y2);
        texCoordBuffer.put(6, x3);
        texCoordBuffer.put(7, y3);
    }
    
    public final void setVertices(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        vertexBuffer.put(0, x0);
        vertexBuffer.put(1, y0);
        vertexBuffer.put(2, x1);
        vertexBuffer.put(3, y1);
        vertexBuffer.put(4, x2);
        vertexBuffer.put(5, y2);
        vertexBuffer.put(6, x3);
        vertexBuffer.put(7, y3);
    }

    /**
     * Recomputes only when steps changes; scrollStep starts at 0, so a first call with 0 does
     * nothing. gl must already be set by init. With logicalHeight 320 and steps 40, the viewport
     * becomes logicalWidth x 280 and scaleY becomes physicalHeight / 280.
     */
    public final void setScroll(int steps) {
        if(scrollStep != steps) {
            scrollStep = steps;
            scrollPos = ((int)(steps * 1.0F));
            steps = logicalHeight - scrollPos;
            viewportHeight = steps;
            scaleX = physicalWidth / (float)logicalWidth;
            scaleY = physicalHeight / (float)steps;
            setViewport(gl, logicalWidth, steps, physicalWidth, physicalHeight);
        }
    }
    
    /**
     * Takes 0 to 255; 128 gives about 0.502. The bit stays set until a zoom helper clears flags.
     */
    public final void setAlpha(int alphaValue) {
        flags |= 0x100;
        alpha = alphaValue / 255.0F;
    }

    /**
     * Scales about each quad's centre unless 0x2000 is already set from an earlier setZoomPivot.
     */
    public final void setZoom(float zoomX, float zoomY) {
        this.zoomX = zoomX;
        this.zoomY = zoomY;
        flags |= 0x1000;
    }
}
