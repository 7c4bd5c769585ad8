/*
 * Decodes an encoded image from a byte range into an Android Bitmap and hands it to a GlTexture
 * with linear filtering turned off. It then recycles the Bitmap, so only the texture keeps the
 * pixels. When decoding fails, or the no-argument constructor is used, texture stays null and both
 * size getters report 0.
 */
package app.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.texture.GlTexture;

public final class BitmapImage {
    public GlTexture texture;
    static {
        new BitmapFactory.Options();
    }
    
    public BitmapImage() {}
    
    public BitmapImage(byte[] buffer, int offset, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, offset, length);
        if(bitmap != null) {
            texture = new GlTexture(bitmap);
            texture.setLinearFilter(false);
            try {
                if(!bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
            } catch(Exception exception) {
            }
        }
    }

    public final int getWidth() {
        return texture == null ? 0 : texture.getWidth();
    }

    public final int getHeight() {
        return texture == null ? 0 : texture.getHeight();
    }
}
