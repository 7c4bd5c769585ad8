/*
 * Wraps a bitmap, or one line of white text, as an OpenGL ES 1.0 texture. The image is drawn into
 * the top-left corner of a power-of-two bitmap. The GL handle is still null during construction,
 * so the upload made by each constructor returns early. The real upload happens on the first bind,
 * which recycles the padded bitmap. Width and height keep the content size, while the texture
 * sizes give the padded size, so width over texture width gives the used texture coordinate range.
 */
package app.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public final class GlTexture {
    /**
     * Bit 0 selects linear filtering; it is read only when the texture is uploaded.
     */
    private int flags = 0;
    private int height;
    /**
     * Context from the most recent bind; release needs it to delete the texture.
     */
    GL10 gl = null;
    private Bitmap bitmap = null;
    private int textureId = 0;
    private int textureWidth, textureHeight, width;

    public GlTexture(Bitmap source) {
        width = source.getWidth();
        height = source.getHeight();
        textureWidth = nextPowerOfTwo(width);
        textureHeight = nextPowerOfTwo(height);

        Bitmap padded = Bitmap.createBitmap(textureWidth, textureHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);

        canvas.drawBitmap(source, 0f, 0f, null);
        bitmap = padded;
        uploadTexture();
    }

    // Smallest power of two that is not less than i
    public static int nextPowerOfTwo(int i) {
        // For i = 5, log2 is about 2.32, so exponent is 2 and power is 4, which is below 5, so the
        // method returns 8.
        int exponent = (int) (Math.log(i) / Math.log(2.0));
        int power = 1 << exponent;
        if (power >= i) {
            return power;
        }
        // Shift binds more loosely than addition, so this is 1 << (exponent + 1).
        return 1 << exponent + 1;
    }

    public final void bind(GL10 gl) {
        this.gl = gl;
        // Uploads before binding so the id exists; on later binds the upload returns at once
        // because the id is nonzero.
        uploadTexture();
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }

    // Deletes the GL texture and drops any bitmap not yet uploaded
    public final void release() {
        try {
            if (textureId != 0) {
                if (gl != null) {
                    // A texture is deleted only if a context was ever supplied through bind.
                    gl.glDeleteTextures(1, new int[] { textureId }, 0);
                }
                textureId = 0;
            }
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
                bitmap = null;
            }
        } catch (Exception e) {
        }
    }

    final void uploadTexture() {
        // A nonzero id marks the texture as already uploaded, so repeated binds never generate new
        // textures.
        if (textureId != 0)
            return;
        if (gl == null)
            return;

        int[] textureIds = new int[1];
        gl.glGenTextures(1, textureIds, 0);
        textureId = textureIds[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        // Filtering is fixed at upload time, so calling setLinearFilter afterwards does not change
        // an existing texture.
        if ((flags & 1) != 0) {
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        } else {
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }

        // Clamping stops sampling at one border from wrapping around to the opposite side of the
        // padded image.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        if (this.bitmap != null) {
            try {
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.bitmap, 0);
                // Once the pixels are in GL the bitmap is no longer needed; an exception here is
                // ignored and the id stays set, so the upload is not retried.
                this.bitmap.recycle();
                bitmap = null;
                System.gc();
            } catch (Exception ex) {
            }
        }
    }

    public final int getHeight() {
        return this.height;
    }

    public final float getTextureHeight() {
        return textureHeight;
    }

    public final float getTextureWidth() {
        return textureWidth;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setLinearFilter(boolean linear) {
        if (linear) {
            flags |= 1;
        } else {
            // -2 has every bit set except bit 0, so only the linear flag is cleared.
            flags &= -2;
        }
    }

    public GlTexture(String text, int textSize) {
        Paint textPaint = new Paint();
        setLinearFilter(true);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        float textWidth = textPaint.measureText(text);

        // the width is the measured text width, rounded up to whole pixels
        this.width = (int) Math.ceil(textWidth);
        // Leaves five pixel rows below the baseline drawn at y = textSize.
        this.height = textSize + 5;

        textureWidth = nextPowerOfTwo(width);
        textureHeight = nextPowerOfTwo(height);
        Bitmap texBmp = Bitmap.createBitmap(textureWidth, textureHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(texBmp);
        // Text baseline sits at y = textSize. For size 32 and text 50 wide this gives width 50,
        // height 37 and a 64x64 texture.
        canvas.drawText(text, 0f, textSize, textPaint);
        bitmap = texBmp;
        uploadTexture();
    }
}
