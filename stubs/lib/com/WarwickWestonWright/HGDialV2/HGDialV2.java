package com.WarwickWestonWright.HGDialV2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the HGDialV2 rotary dial library (not served here). A View that draws its drawable
 * turned by the dial's angle; a finger dragged around the centre turns it, and each touch event is
 * reported to the registered callback with the angle in turns (see HGDialInfo).
 */
public class HGDialV2 extends View {

    /** Receives the dial's touch events. */
    public interface IHGDial {
        void onDown(HGDialInfo hgDialInfo);

        void onPointerDown(HGDialInfo hgDialInfo);

        void onMove(HGDialInfo hgDialInfo);

        void onPointerUp(HGDialInfo hgDialInfo);

        void onUp(HGDialInfo hgDialInfo);
    }

    private Drawable drawable;
    private IHGDial callback;
    /** The dial's angle in turns, clockwise positive, summed over all gestures. */
    private double gestureAngle;
    /** The tracked finger's direction from the centre at the last event, in turns. */
    private double lastTouchAngle;
    private int trackedPointerId = -1;

    public HGDialV2(Context context) {
        super(context);
    }

    public HGDialV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }

    public void registerCallback(IHGDial callback) {
        this.callback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null) {
            return;
        }

        // The drawable fills the largest centred square and turns about its centre.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int side = Math.min(width, height);
        int left = getPaddingLeft() + (width - side) / 2;
        int top = getPaddingTop() + (height - side) / 2;
        drawable.setBounds(left, top, left + side, top + side);

        canvas.save();
        canvas.rotate((float) ((gestureAngle % 1.0) * 360.0), left + side / 2f, top + side / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * The finger's direction from the view's centre in turns: 0 straight up, growing clockwise
     * (screen y points down).
     */
    private double touchAngle(MotionEvent event, int pointerIndex) {
        double dx = event.getX(pointerIndex) - getWidth() / 2.0;
        double dy = event.getY(pointerIndex) - getHeight() / 2.0;
        return Math.atan2(dx, -dy) / (2 * Math.PI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackedPointerId = event.getPointerId(0);
                lastTouchAngle = touchAngle(event, 0);
                if (callback != null) callback.onDown(new HGDialInfo(gestureAngle));
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (callback != null) callback.onPointerDown(new HGDialInfo(gestureAngle));
                break;

            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(trackedPointerId);
                if (index >= 0) {
                    double angle = touchAngle(event, index);
                    // The shortest way round, so crossing straight up does not jump a whole turn.
                    double delta = angle - lastTouchAngle;
                    delta -= Math.rint(delta);
                    gestureAngle += delta;
                    lastTouchAngle = angle;
                    invalidate();
                }
                if (callback != null) callback.onMove(new HGDialInfo(gestureAngle));
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                // The tracked finger lifted: the dial stops turning until the next down.
                if (event.getPointerId(event.getActionIndex()) == trackedPointerId) {
                    trackedPointerId = -1;
                }
                if (callback != null) callback.onPointerUp(new HGDialInfo(gestureAngle));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackedPointerId = -1;
                if (callback != null) callback.onUp(new HGDialInfo(gestureAngle));
                break;

            default:
                break;
        }
        return true;
    }
}
