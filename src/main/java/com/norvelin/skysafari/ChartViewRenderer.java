/*
 * Renders the sky chart through the native SkyChart calls on the GL thread. Each frame it measures
 * frames per second, draws, places the lite info button, and takes a screenshot when one was
 * requested. It then posts queued Runnables to the view and reposts the compass or SkyBox updater.
 * Drawing and the runnable queue share the renderer's monitor with addRunnable.
 */
package com.norvelin.skysafari;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ChartViewRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "ChartViewRenderer";

    private SkySafariActivity skySafari;

    private ChartView chartView;

    private static final int INFO_BTN_SIZE = 18;
    Button infoButton;

    /**
     * Stays false until onSurfaceChanged has resized the native chart; no drawing happens before
     * then.
     */
    public boolean readyToDraw;


    /**
     * 0 means the shaders are not built yet; the first drawn frame builds them.
     */
    public int shadersID;

    /**
     * Start time of the current FPS measuring window.
     */
    private long lastTime = System.currentTimeMillis();
    private long thisTime;
    private int drawCnt;

    private FPSUpdater fpsUpdater;

    /**
     * Starts at 1, so a screenshot taken before onSurfaceChanged reads a 1x1 area rather than an
     * empty one.
     */
    private int widthCache = 1;
    private int heightCache = 1;

    private Runnable compassUpdater;
    private Runnable skyBoxUpdater;

    /**
     * Allocated only in lite builds, the only builds in which onDrawFrame reads them.
     */
    private MutableFloat cachedLabelX;
    private MutableFloat cachedLabelY;
    private MutableFloat cachedLabelWidth;
    private MutableFloat cachedLabelHeight;

    public ChartViewRenderer(SkySafariActivity skySafari, ChartView chartView) {
        this.skySafari = skySafari;
        this.chartView = chartView;
        this.fpsUpdater = new FPSUpdater();
        this.compassUpdater = new Runnable() {
            public void run() {
                ChartViewRenderer.this.skySafari.updateForCompass();
            }
        };
        this.skyBoxUpdater = new Runnable() {
            public void run() {
                ChartViewRenderer.this.skySafari.updateForGyros();
            }
        };

        if (CommonActivity.SKY_SAFARI_LITE) {
            this.cachedLabelX = new MutableFloat();
            this.cachedLabelY = new MutableFloat();
            this.cachedLabelWidth = new MutableFloat();
            this.cachedLabelHeight = new MutableFloat();
        }
   }


    /**
     * Guarded by the renderer's monitor; each entry is posted once, after the next frame, and then
     * removed.
     */
    private ArrayList<Runnable> runnables = new ArrayList<Runnable>();

    public synchronized void addRunnable(Runnable runnable)
    {
        runnables.add(runnable);
    }

    public void onDrawFrame(GL10 gl) {
        synchronized (ChartViewRenderer.this) {
            // Drawing needs a sized surface, a view and, when an activity is attached, a valid
            // location.
            if (readyToDraw && chartView != null && (skySafari == null || skySafari.validLocation)) {
                if(skySafari!=null && skySafari.settings.isShowFPS() ) {
                    drawCnt++;
                    thisTime = System.currentTimeMillis();
                    float dt = (float) (thisTime - lastTime) / 1000.0f;
                    // Once more than 2 seconds have passed, the rate is reported and the window
                    // restarts; for example, 130 frames in 2.6 s reports 50 fps.
                    if( dt > 2.0f ) {
                        fpsUpdater.updateFPS((float) drawCnt / dt);
                        drawCnt = 0;
                        lastTime = thisTime;
                    }
                }
                if (shadersID == 0)
                    shadersID = SkyChart.initShaders();
                SkyChart.setChartBounds(0, 0, chartView.getWidth(), chartView.getHeight());
                SkyChart.drawSkyChart();
                if (skySafari != null) {
                    if (CommonActivity.SKY_SAFARI_LITE) {
                        SkyChart.getCachedLabelRect(cachedLabelX, cachedLabelY, cachedLabelWidth, cachedLabelHeight);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) skySafari.onScreenInfoBtn.getLayoutParams();
                        // -1 coordinates mean no label, so the button is moved off-screen to
                        // -1000.
                        if (cachedLabelX.value != -1 && cachedLabelY.value != -1) {
                            // Example: a label at x 100, y 200, 60 wide and 20 high, with a
                            // 30-high button, gives leftMargin 174 and topMargin 200+10+2-15 =
                            // 197.
                            params.leftMargin = (int) (cachedLabelX.value + cachedLabelWidth.value) + 14;
                            params.topMargin = (int) (cachedLabelY.value + cachedLabelHeight.value / 2) + 2 - params.height / 2;
                        } else {
                            params.leftMargin = -1000;
                            params.topMargin = -1000;
                        }
                    }
                    // The HUD is updated once, after the first chart has been drawn.
                    if (!skySafari.haveDrawnChart) {
                        skySafari.updateHUDAfterDraw();
                        skySafari.haveDrawnChart = true;
                    }
                }
            }
        }
        // Runs on the GL thread after drawing, outside the lock. Any failure, including
        // OutOfMemoryError, is printed, and the flag is cleared either way, so each request gets
        // one attempt.
        if (requestBitmap) {
            try {
                bmpCache = createBitmapFromGLSurface(gl);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            requestBitmap = false;
        }

        synchronized (ChartViewRenderer.this) {
            int cnt = runnables.size();
            for(int i=0; i<cnt; i++) {
                // Runnables run on the view's thread after this frame, so they see a frame that
                // has already been drawn.
                chartView.post(runnables.get(i));
            }
            runnables.clear();
        }

        // Reposting on every frame keeps the compass or gyro updates running for as long as
        // rendering continues; the compass takes precedence.
        if (skySafari != null && skySafari.compassOn) {
            chartView.postDelayed(compassUpdater, 1);  // repost to monitor compass
        } else if (skySafari != null && skySafari.skyBox != null && skySafari.skyBox.isTrackingActive()) {
            chartView.postDelayed(skyBoxUpdater, 1);  // repost to monitor skybox
        }
    }

    private boolean requestBitmap = false;
    private Bitmap bmpCache;

    public void buildBitmapCache() {
        // Only sets a flag; the capture happens during the next onDrawFrame.
        requestBitmap = true;
    }

    public Bitmap getBitmapCache() {
        // Null until a capture has run, and null again after a capture that hit a GLException.
        return bmpCache;
    }


    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "onSurfaceChanged: width = " + width + ", height = " + height );
        // important - widthCache and heightCache can not be zero for createBitmapFromGLSurface!
        widthCache = width;
        heightCache = height;
        // The native chart is resized before its scale is set from the display's scaledDensity.
        SkyChart.nativeResize(width, height);
        if(skySafari!=null) {
            DisplayMetrics dm = new DisplayMetrics();
            skySafari.getWindowManager().getDefaultDisplay().getMetrics(dm);
            SkyChart.setScale(dm.scaledDensity);
        }
        // Set last, so the first draw sees the resized native state.
        readyToDraw = true;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        Log.i(TAG, "onSurfaceCreated");
        SkyChart.setReloadTextures(false);
    }

    /**
     * Reads the GL surface into a screenshot Bitmap, flipping rows and swapping
     * red and blue. Must be called from the GL thread.
     */
    private Bitmap createBitmapFromGLSurface(GL10 gl) throws OutOfMemoryError {
        // Two full-frame arrays are needed; at 1080x1920 each holds 2,073,600 ints, which is about
        // 8.3 MB.
        int bitmapBuffer[] = new int[widthCache * heightCache];
        int bitmapSource[] = new int[widthCache * heightCache];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        try {
            gl.glReadPixels(0, 0, widthCache, heightCache, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;
            for (int i = 0; i < heightCache; i++) {
                offset1 = i * widthCache;
                // GL rows start at the bottom, so row i is written to row height-1-i; with a
                // height of 4, row 0 becomes row 3.
                offset2 = (heightCache - i - 1) * widthCache;
                for (int j = 0; j < widthCache; j++) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    // Alpha and green are kept, and red and blue swap places: for example,
                    // 0xFF332211 becomes 0xFF112233.
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            // onDrawFrame stores this null in bmpCache.
            return null;
        }

        return Bitmap.createBitmap(bitmapSource, widthCache, heightCache, Bitmap.Config.ARGB_8888);
    }


    /**
     * Carries the latest rate from the GL thread to the UI thread.
     */
    private class FPSUpdater implements Runnable {
        private float lastFPS;

        public void run()
        {
            if(skySafari!=null) {
                skySafari.updateFPS(lastFPS);
            }
        }

        public void updateFPS(float f)
        {
            // The value is stored before the runnable is queued, so run reports the newest rate.
            lastFPS = f;
            if(skySafari!=null) {
                skySafari.runOnUiThread(this);
            }
        }

    }
}
