package jp.live2d.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Live2D renderer's texture loader: it decodes the image and hands out a new
 * texture number; nothing is uploaded to a GPU.
 */
public class UtOpenGL {
    private static int lastTexture = 0;

    public static synchronized int loadTexture(GL10 gl, InputStream in, boolean mipmap) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        bitmap.recycle();
        return ++lastTexture;
    }
}
