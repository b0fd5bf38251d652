package com.norvelin.skysafari.stubs;

import android.graphics.Bitmap;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

/**
 * Stand-in for the phone camera's picture: what a TextureView that shows the camera preview gives
 * back from getBitmap. Robolectric renders no preview, so the frame is the sky a test puts in
 * front of the camera, scaled to the size asked for; with none, it is black.
 */
@Implements(TextureView.class)
public class ShadowCameraPreview extends ShadowTextureView {

    /** What the camera sees, or null for a black frame. */
    public static Bitmap sky;

    @RealObject
    private TextureView view;

    @Implementation
    protected Bitmap getBitmap(int width, int height) {
        if (!view.isAvailable() || width <= 0 || height <= 0) return null;
        int[] frame = new int[width * height];
        java.util.Arrays.fill(frame, 0xff000000);
        Bitmap scene = sky;
        if (scene != null) {
            int w = scene.getWidth(), h = scene.getHeight();
            int[] seen = new int[w * h];
            scene.getPixels(seen, 0, w, 0, 0, w, h);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    frame[y * width + x] = seen[(y * h / height) * w + x * w / width];
        }
        return Bitmap.createBitmap(frame, width, height, Bitmap.Config.ARGB_8888);
    }
}
