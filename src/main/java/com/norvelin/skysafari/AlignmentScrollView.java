/*
 * Lets the user drag and pinch-zoom one child FrameLayout, found by id once inflation finishes.
 * Drags are clamped to half the frame's scaled size on either side of the origin, and zoom to 0.1
 * through 5. When hosted by an Activity, the frame's offset, divided by the zoom and, with a
 * CameraController set, converted to camera preview pixels, is shown in a coordinates TextView;
 * setOffset runs that conversion backwards.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * AlignmentScrollView provides the ability to pan/zoom a framelayout, to help align phone with telescope.
 */

public class AlignmentScrollView extends ScrollView {

    private ScaleGestureDetector scaleDetector;
    private FrameLayout frameLayout;
    private float scaleFactor = 1.f;
    /**
     * Set while extra fingers are down; only lifting every finger clears it, so a drag never
     * resumes during a pinch.
     */
    private boolean stayPut = false;
    private boolean canMove = true;
    private CameraController cameraController;
    /**
     * Distance from the touch point to the frame's position at ACTION_DOWN, so a drag keeps the
     * grabbed point under the finger.
     */
    float dX, dY;
    /**
     * Last offsets shown: in preview pixels with a CameraController, otherwise in screen pixels at
     * zoom 1.
     */
    float xOffset, yOffset;
    private static final String TAG = "AlignmentScrollView";


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(canMove) {
                // The detector's factor is relative to the last handled event, so it multiplies
                // in; e.g. 4 times 1.5 gives 6, which the clamp cuts to 5.
                scaleFactor *= detector.getScaleFactor();

                // keep scaleFactor within desired bounds
                scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));

                // apply scale factor to framelayout
                if(frameLayout != null)
                    frameLayout.animate().scaleX(scaleFactor).scaleY(scaleFactor).setDuration(0).start();
                else
                    Log.e(TAG, "Error: No FrameLayout child to zoom/pan");
            }
            // Returning true even when movement is off marks the event handled, so the detector's
            // factor restarts from the current span.
            return true;
        }
    }

    public AlignmentScrollView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public AlignmentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public AlignmentScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public AlignmentScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frameLayout = getFrameLayout();
    }

    /**
     * Returns the first direct child with the camera frame id that is a FrameLayout, or null,
     * which the touch handlers then log.
     */
    private FrameLayout getFrameLayout() {
        if (this.getChildCount() == 0) return null;
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v.getId() == R.id.skyBoxCamera_cameraFrameLayout && v instanceof FrameLayout)
                return (FrameLayout) v;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super is never called, so the ScrollView's own scrolling does not react to touches
        // handled here.
        switch ( event.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN:
                // save original frame layout location to help us calculate origin delta
                if(frameLayout != null) {
                    // Example: frame at x 100 and finger at raw x 300 give dX -200; moving the
                    // finger to 350 then places the frame at 150 before clamping.
                    dX = frameLayout.getX() - event.getRawX();
                    dY = frameLayout.getY() - event.getRawY();
                } else {
                    Log.e(TAG, "Error: No FrameLayout child to zoom/pan");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(frameLayout != null) {
                    // drag frame layout if dragging primary pointer only
                    if( !stayPut && canMove ) {
                        float xPos = constrainFrameX(event.getRawX() + dX);
                        float yPos = constrainFrameY(event.getRawY() + dY);
                        frameLayout.animate()
                                .x(xPos)
                                .y(yPos)
                                .setDuration(0)
                                .start();

                        // update coordinates for alignment text window when hosted by an activity
                        if (getContext() instanceof Activity) {
                            // reverse the frame layout position by the scale factor
                            xOffset = frameLayout.getX()  / scaleFactor;
                            yOffset = frameLayout.getY() / scaleFactor;

                            // convert to camera frame offsets when a camera is in use
                            if (cameraController != null) {
                                // The offset first drops the zoom (x 300 at zoom 2 gives 150);
                                // with frame width 1080 and preview height 720 the multiplier is
                                // 1.5, so 150 becomes 100 preview pixels.
                                xOffset *= (1 / cameraToFrameXMultiplier());
                                yOffset *= (1 / cameraToFrameYMultiplier());
                            }

                            updateCoordinatesDisplay();
                        }
                    }
                } else {
                    Log.e(TAG, "Error: No FrameLayout child to zoom/pan");
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // a finger was added, or lifted while others remain ... stop dragging
                stayPut = true;
                break;
            case MotionEvent.ACTION_UP:
                // when we release all fingers, we can start to drag again
                stayPut = false;
                break;
            // Other actions, such as a cancel, are declined and not passed to the scale detector.
            default:
                return false;
        }

        // Let the ScaleGestureDetector inspect the event
        scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Returns the frame to the origin with no zoom; frameLayout must have been found.
     */
    public void reset() {
        frameLayout.setX(0);
        frameLayout.setY(0);
        frameLayout.setScaleX(1);
        frameLayout.setScaleY(1);
        scaleFactor = 1.f;
    }

    // used to convert frame layout offsets to camera frame offsets
    public void setCameraController(CameraController cameraController) { this.cameraController = cameraController; }


    /**
     * When false, drags and pinches are ignored, though touches are still consumed.
     */
    public void canMove(boolean canMove) { this.canMove = canMove; }

    // restores the frame layout's location from the given offsets
    public void setOffset(int xOffset, int yOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        // Without a CameraController only the text is updated and the frame stays put. The offset
        // is multiplied but not scaled by zoom, so 200 with a 1.5 multiplier places the frame at
        // 300.
        if(cameraController != null) {
            // convert camera frame offsets to screen coordinates for framelayout display
            float frameLayoutX = constrainFrameX(xOffset * cameraToFrameXMultiplier());
            float frameLayoutY = constrainFrameY(yOffset * cameraToFrameYMultiplier());
            frameLayout.setX(frameLayoutX);
            frameLayout.setY(frameLayoutY);
        }
        updateCoordinatesDisplay();
    }

    /**
     * Clamps to plus or minus half the frame's scaled width; e.g. width 1000 at zoom 2 allows
     * -1000 to 1000, so 1200 becomes 1000.
     */
    public float constrainFrameX(float x) {
        float maxX = ((frameLayout.getWidth() * scaleFactor) / 2.f);
        float minX = -((frameLayout.getWidth() * scaleFactor) / 2.f);
        float retVal = (x > maxX ? maxX : x);
        retVal = (retVal < minX ? minX : retVal);
        return retVal;
    }

    /**
     * Same clamp vertically using the scaled height; the parameter is a y position.
     */
    public float constrainFrameY(float x) {
        float maxY = ((frameLayout.getHeight() * scaleFactor) / 2.f);
        float minY = -((frameLayout.getHeight() * scaleFactor) / 2.f);
        float retVal = (x > maxY ? maxY : x);
        retVal = (retVal < minY ? minY : retVal);
        return retVal;
    }

    /**
     * Frame pixels per preview pixel, or 1 without a camera; the preview's height pairs with the
     * frame's width here, and its width with the frame's height below.
     */
    public float cameraToFrameXMultiplier() {
        if(cameraController != null) {
            float frameLayoutWidth = frameLayout.getWidth();
            float cameraWidth = cameraController.getPreviewSize().height;
            return frameLayoutWidth / cameraWidth;
        }
        return 1.f;
    }

    public float cameraToFrameYMultiplier() {
        if(cameraController != null) {
            float frameLayoutHeight = frameLayout.getHeight();
            float cameraHeight = cameraController.getPreviewSize().width;
            return frameLayoutHeight / cameraHeight;
        }
        return 1.f;
    }

    public void updateCoordinatesDisplay() {
        // only update coordinates when hosted by an activity
        if (getContext() instanceof Activity) {
            // find coordinates display text view
            TextView coordinatesTextView = ((Activity)getContext()).findViewById(R.id.skyBoxCamera_coordinatesTextView);
            // Offsets are rounded to whole numbers, e.g. "(200, -35)".
            String coordinateString = String.format("(%.0f, %.0f)", xOffset, yOffset);
            coordinatesTextView.setText(coordinateString);
        }
    }

    /**
     * Blanks the coordinates text, doing nothing when that view is not in the layout.
     */
    public void clearCoordinatesTextView() {
        TextView textView = (TextView)((Activity)getContext()).findViewById(R.id.skyBoxCamera_coordinatesTextView);
        if (textView == null)
            return;
        textView.setText("");
    }
}
