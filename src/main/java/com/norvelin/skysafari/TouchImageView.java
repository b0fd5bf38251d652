/*
 * Shows an image through a single Matrix that fit resets to the fitted, centred placement whenever
 * the image or the view size changes. A pinch multiplies zoom, clamped to 1..maxZoom, and scales
 * the matrix about the fingers. A one-finger drag translates it. After each change keepInView
 * pulls the image back so no gap shows beside a side larger than the view. Every change ends with
 * setImageMatrix so the view draws the new transform.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted to the view and can be zoomed with two fingers (from 1x up
 * to the maximum zoom) and moved with one. A new image starts fitted again.
 */
public class TouchImageView extends ImageView
{
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Upper bound for zoom; a smaller value set later takes effect at the next pinch step.
     */
    private float maxZoom = 3f;
    /** Zoom relative to the fitted image. */
    private float zoom = 1f;
    /**
     * Position of the moving finger at the previous event, used to turn ACTION_MOVE into a
     * translation.
     */
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The clamped zoom fixes the factor actually applied. With zoom 2.5, maxZoom 3 and
                // a pinch factor of 1.5, newZoom is 3, so the matrix scales by 1.2 only.
                float factor = detector.getScaleFactor();
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
                factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom)
    {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        // A new image must be re-fitted, since the old matrix was sized for the previous image.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // fit needs the view's size; before the first layout the width is 0 and fit leaves the
        // matrix reset.
        fit();
    }

    /** Scales the image to fit the view, centred, at zoom 1. */
    private void fit()
    {
        Drawable d = getDrawable();
        zoom = 1f;
        matrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0)
        {
            // For a view of 1000x500 and an image of 2000x2000, scale is min(0.5, 0.25) = 0.25.
            // The image becomes 500x500 and is shifted by (250, 0).
            float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2, (getHeight() - scale * d.getIntrinsicHeight()) / 2);
        }
        setImageMatrix(matrix);
    }

    /** Moves the image so that it covers the view where it can, or is centred where it cannot. */
    private void keepInView()
    {
        Drawable d = getDrawable();
        if (d == null)
            return;
        float[] v = new float[9];
        matrix.getValues(v);
        float w = v[Matrix.MSCALE_X] * d.getIntrinsicWidth(), h = v[Matrix.MSCALE_Y] * d.getIntrinsicHeight();
        float x = v[Matrix.MTRANS_X], y = v[Matrix.MTRANS_Y];
        // When wider than the view, x is held in [width - w, 0]. For width 1000, w 1500 and x 100,
        // dx is -100, which aligns the left edge.
        float dx = (w <= getWidth()) ? (getWidth() - w) / 2 - x : Math.min(0, Math.max(getWidth() - w, x)) - x;
        float dy = (h <= getHeight()) ? (getHeight() - h) / 2 - y : Math.min(0, Math.max(getHeight() - h, y)) - y;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees the event first, so isInProgress below already reflects it.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch, but lastX/lastY still update, so the image
                // does not jump when the pinch ends.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1)
                {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left standing becomes the one that moves the image.
                int remaining = (event.getActionIndex() == 0) ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // Consuming ACTION_DOWN is what makes the view receive the rest of the gesture.
        return true;
    }
}
