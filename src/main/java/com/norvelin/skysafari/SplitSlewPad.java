/*
 * A View that forms one half of a split slew pad and turns touches or device tilt into start and
 * stop calls on scopeController.moveButton, passing true when a direction begins and false when it
 * ends. In button mode, a touch in the upper or lower half picks one direction code: the left pad
 * uses 4 and 8, the right pad uses 1 and 2, and the pair swaps under the reverse EW or NS setting.
 * The single current code lives in currentMoveDirection and also drives which half onDraw
 * highlights. In tilt mode, a tap toggles tilt-to-slew, and gravityChanged then moves the scope on
 * two independent axes (currentMoveDirectionNS and currentMoveDirectionEW). It does so only after
 * a reading shows the device held within the threshold, and startTiltToSlew and stopTiltToSlew
 * bracket that phase.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

public class SplitSlewPad extends View {

    /**
     * Read but never assigned in this class. It selects which edge of the rounded frame runs
     * off-screen and which pair of direction codes the halves send.
     */
    boolean isLeftPad;
    /**
     * When true, the pad draws one centered icon, and a tap toggles tilt mode instead of sending
     * moves.
     */
    boolean isTiltToSlew;

    /**
     * Never assigned here, so it must be set before the first touch, draw or sensor callback,
     * because every one of those dereferences it.
     */
    ScopeController scopeController;
    private RectF rect, clipRect;
    // Move directions: 1 = up, 2 = down, 4 = left, 8 = right, 0 = none.
    private int currentMoveDirection, currentMoveDirectionEW, currentMoveDirectionNS;
    /**
     * oldAllowRotation keeps the rotation setting saved by startTiltToSlew for stopTiltToSlew to
     * restore. deviceLeveled stays false until one sensor reading falls within the threshold on
     * both axes.
     */
    private boolean oldAllowRotation, deviceLeveled;
    /**
     * While true, onTouchEvent swallows every event before handling it, so a move already in
     * progress gets no stop from a later lift.
     */
    private boolean ignoreTouch;
    private Paint tintPaint;
    private Drawable leftArrowDrawable, rightArrowDrawable, upArrowDrawable, downArrowDrawable, tiltToSlewDrawable;
    /**
     * The prompt asking the user to level the device. It is non-null only while that prompt is
     * showing.
     */
    private AlertDialog alertMessage;

    /**
     * Threshold in degrees, used both for the leveling check and for starting a slew. A tilt of
     * exactly 15 counts as level and starts no move.
     */
    private static float ANGLE_TO_START_SLEWING = 15f;

    public SplitSlewPad(Context context) {
        super(context);
        init(context);
    }

    public SplitSlewPad(Context context, AttributeSet as) {
        super(context, as);
        init(context);
    }

    public SplitSlewPad(Context context, AttributeSet as, int defStyle) {
        super(context, as, defStyle);
        init(context);
    }

    /**
     * MULTIPLY multiplies each drawable pixel by the tint color, so white arrow pixels take the
     * tint. The drawables must already be loaded, which init guarantees by calling this
     * afterwards.
     */
    public void adjustScopeControlColor() {
        int color = CommonActivity.getTintColor();
        leftArrowDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        rightArrowDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        upArrowDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        downArrowDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        tiltToSlewDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        invalidate();
    }

    /**
     * Leaving tilt mode through stopTiltToSlew also stops any NS or EW move that tilt started.
     */
    public void connectionChanged() {
        if (scopeController.isTiltToSlewOn()) {
            if (!Telescope.isTelescopeOpen())
                stopTiltToSlew();
        }
    }

    /**
     * The drawables are loaded before adjustScopeControlColor runs, because that method
     * dereferences all five of them.
     */
    private void init(Context context) {
        Resources r = context.getResources();
        leftArrowDrawable = r.getDrawable(R.drawable.arrow_left);
        rightArrowDrawable = r.getDrawable(R.drawable.arrow_right);
        upArrowDrawable = r.getDrawable(R.drawable.arrow_up);
        downArrowDrawable = r.getDrawable(R.drawable.arrow_down);
        tiltToSlewDrawable = r.getDrawable(R.drawable.tilt_to_slew);
        adjustScopeControlColor();
        rect = new RectF();
        clipRect = new RectF();
        tintPaint = new Paint();
        currentMoveDirection = 0;
    }

    /**
     * Takes pitch and roll (orientation indices 1 and 2, in radians) from the fused orientation
     * when the gyroscope and magnetometer are ready, and otherwise from the accelerometer. It maps
     * them onto screen axes, then either runs the leveling phase or starts and stops NS and EW
     * moves.
     */
    public void gravityChanged(SensorFusion sensorFusion) {
        SkySafariActivity a = SkySafariActivity.currentInstance;
        boolean orientationSensor = sensorFusion.gyroscopeInitialized && sensorFusion.magnetometerInitialized;
        float[] orientation = sensorFusion.fusedOrientation;
        float pitch = (float) AstroLib.RAD_TO_DEG(orientation[1]);
        float roll = (float) AstroLib.RAD_TO_DEG(orientation[2]);
        double tildeAngleX, tildeAngleY;
        double[] gn = new double[3];
        if (!orientationSensor) {
            // We don't have an orientation sensor. Fallback on gravity sensor.
            gn[0] = sensorFusion.accelerometer[0];
            gn[1] = sensorFusion.accelerometer[1];
            gn[2] = sensorFusion.accelerometer[2];
            // Normalizing makes the gravity components unit-length, so asin gets values in [-1,
            // 1]. For example, gn[1] = 0.5 after normalizing gives pitch = -30 degrees, while a
            // device lying flat, gn ≈ (0, 0, 1), gives pitch = roll = 0.
            double norm = Math.sqrt(gn[0] * gn[0] + gn[1] * gn[1] + gn[2] * gn[2]);
            gn[0] /= norm;
            gn[1] /= norm;
            gn[2] /= norm;
            pitch = (float) -AstroLib.RAD_TO_DEG(Math.asin(gn[1]));
            roll = (float) -AstroLib.RAD_TO_DEG(Math.asin(gn[0]));
        }
        WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        // Map the device tilt onto the screen's vertical (Y) and horizontal (X) axes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    tildeAngleY = pitch;
                    tildeAngleX = roll;
                    break;
                case Surface.ROTATION_180:
                    tildeAngleY = -pitch;
                    tildeAngleX = -roll;
                    break;
                default:
                    tildeAngleX = tildeAngleY = 0;
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_90:
                    tildeAngleY = roll;
                    tildeAngleX = -pitch;
                    break;
                case Surface.ROTATION_270:
                    tildeAngleY = -roll;
                    tildeAngleX = pitch;
                    break;
                default:
                    tildeAngleX = tildeAngleY = 0;
                    break;
            }
        }

        // Leveling phase: no move is sent until the device has been seen within the threshold on
        // both axes once since startTiltToSlew.
        if (!deviceLeveled) {
            if ((Math.abs(tildeAngleY) > ANGLE_TO_START_SLEWING) || (Math.abs(tildeAngleX) > ANGLE_TO_START_SLEWING)) {
                // Device not level yet. Set the alert message, if needed.
                if (alertMessage == null) {
                    // Show the alert.
                    alertMessage = Utility.showAlertWithoutButtons(a, null, a.getString(R.string.skysafari_levelDevice),
                            0);
                    // Dismissing the prompt by any other route (for example Back) cancels tilt
                    // mode altogether.
                    alertMessage.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            stopTiltToSlew();
                        }
                    });
                }
                return; // Skip setting any movement.
            }
            // The first level reading only marks the device as leveled and closes the prompt.
            // Movement begins with the next sensor callback.
            deviceLeveled = true;
            if (alertMessage != null) {
                // The listener is cleared before dismiss so that closing the prompt here does not
                // trigger stopTiltToSlew and end tilt mode.
                alertMessage.setOnDismissListener(null);
                alertMessage.dismiss();
                alertMessage = null;
            }
            return;
        }

        // Reverse angles, if requested.
        if (SkySafariActivity.currentInstance.settings.isScopeReverseNS())
            tildeAngleY = -tildeAngleY;
        if (SkySafariActivity.currentInstance.settings.isScopeReverseEW())
            tildeAngleX = -tildeAngleX;

        // Negative Y beyond the threshold means up (1), and positive Y means down (2). Switching
        // sides stops the old direction first. Example: tildeAngleY = -20 with current code 2
        // stops 2, then starts 1. Repeated readings on the same side send nothing, and a reading
        // inside the band stops the move.
        if (tildeAngleY < -ANGLE_TO_START_SLEWING) {
            if (currentMoveDirectionNS == 2) {
                scopeController.moveButton(currentMoveDirectionNS, false);
                currentMoveDirectionNS = 0;
            }
            if (currentMoveDirectionNS == 0) {
                currentMoveDirectionNS = 1;
                scopeController.moveButton(currentMoveDirectionNS, true);
            }
        } else if (tildeAngleY > +ANGLE_TO_START_SLEWING) {
            if (currentMoveDirectionNS == 1) {
                scopeController.moveButton(currentMoveDirectionNS, false);
                currentMoveDirectionNS = 0;
            }
            if (currentMoveDirectionNS == 0) {
                currentMoveDirectionNS = 2;
                scopeController.moveButton(currentMoveDirectionNS, true);
            }
        } else if (currentMoveDirectionNS != 0) {
            scopeController.moveButton(currentMoveDirectionNS, false);
            currentMoveDirectionNS = 0;
        }
        // Negative X beyond the threshold selects 8 and positive X selects 4, with the same
        // stop-before-start rule as the NS axis.
        if (tildeAngleX < -ANGLE_TO_START_SLEWING) {
            if (currentMoveDirectionEW == 4) {
                scopeController.moveButton(currentMoveDirectionEW, false);
                currentMoveDirectionEW = 0;
            }
            if (currentMoveDirectionEW == 0) {
                currentMoveDirectionEW = 8;
                scopeController.moveButton(currentMoveDirectionEW, true);
            }
        } else if (tildeAngleX > ANGLE_TO_START_SLEWING) {
            if (currentMoveDirectionEW == 8) {
                scopeController.moveButton(currentMoveDirectionEW, false);
                currentMoveDirectionEW = 0;
            }
            if (currentMoveDirectionEW == 0) {
                currentMoveDirectionEW = 4;
                scopeController.moveButton(currentMoveDirectionEW, true);
            }
        } else if (currentMoveDirectionEW != 0) {
            scopeController.moveButton(currentMoveDirectionEW, false);
            currentMoveDirectionEW = 0;
        }
    }

    /**
     * Draws three layers: an 80% opaque black fill (alpha 204), a 20% tint fill (alpha 51) and a
     * 70% tint outline (alpha 178). Then it draws the icons and highlights the active area.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        boolean topRightReverse = SkySafariActivity.currentInstance.settings.isScopeReverseNS();
        boolean botLeftReverse = SkySafariActivity.currentInstance.settings.isScopeReverseEW();
        // Extending the rectangle 10 px past one side pushes that side's rounded corners off the
        // view. The left pad is rounded only on its right edge, and the right pad only on its left
        // edge.
        if (isLeftPad)
            rect.set(-10, 0, getWidth(), getHeight());
        else
            rect.set(0, 0, getWidth() + 10, getHeight());
        int r, g, b;
        tintPaint.setAntiAlias(true);
        tintPaint.setStyle(Paint.Style.FILL);
        tintPaint.setARGB(204, 0, 0, 0);
        canvas.drawRoundRect(rect, 10, 10, tintPaint);

        r = Color.red(CommonActivity.getTintColor());
        g = Color.green(CommonActivity.getTintColor());
        b = Color.blue(CommonActivity.getTintColor());
        tintPaint.setARGB(51, r, g, b);
        canvas.drawRoundRect(rect, 10, 10, tintPaint);
        tintPaint.setStyle(Paint.Style.STROKE);
        tintPaint.setARGB(178, r, g, b);
        canvas.drawRoundRect(rect, 10, 10, tintPaint);
        // The tilt icon is centered at its intrinsic size. While tilt mode is on, the whole pad
        // gets an extra 20% tint.
        if (isTiltToSlew) {
            int w = tiltToSlewDrawable.getIntrinsicWidth();
            int h = tiltToSlewDrawable.getIntrinsicHeight();
            int x = (getWidth() - w) / 2;
            int y = (getHeight() - h) / 2;
            tiltToSlewDrawable.setBounds(x, y, x + w, y + h);
            tiltToSlewDrawable.draw(canvas);
            if (scopeController.isTiltToSlewOn()) {
                // Tilt to slew is on. Highlight the complete area.
                clipRect.set(0, 0, getWidth(), getHeight());
                // The clip is never restored, which works here because the highlight is the last
                // thing drawn in each branch.
                canvas.clipRect(clipRect);
                tintPaint.setStyle(Paint.Style.FILL);
                tintPaint.setARGB(51, r, g, b);
                canvas.drawRoundRect(rect, 10, 10, tintPaint);
            }
        } else {
            // The divider still uses the stroke style and 70% tint left from the outline.
            int h1 = getHeight() / 2;
            canvas.drawLine(0, h1, getWidth(), h1, tintPaint);
            if (isLeftPad) {
                // Each arrow is centered within its own half. Example: height 200 and icon height
                // 40 give h1 = 100, y1 = 30 and y2 = 130.
                int w1 = leftArrowDrawable.getIntrinsicWidth();
                int h11 = leftArrowDrawable.getIntrinsicHeight();
                int x1 = (getWidth() - w1) / 2;
                int y1 = (h1 - h11) / 2;
                leftArrowDrawable.setBounds(x1, y1, x1 + w1, y1 + h11);
                leftArrowDrawable.draw(canvas);
                int w2 = rightArrowDrawable.getIntrinsicWidth();
                int h2 = rightArrowDrawable.getIntrinsicHeight();
                int x2 = (getWidth() - w2) / 2;
                int y2 = h1 + (h1 - h2) / 2;
                rightArrowDrawable.setBounds(x2, y2, x2 + w2, y2 + h2);
                rightArrowDrawable.draw(canvas);
                // Uses the same code mapping as onTouchEvent, so the highlighted half is the one
                // being pressed. On the left pad the top half sends 4, or 8 when EW is reversed.
                if (currentMoveDirection == (botLeftReverse ? 8 : 4)) {
                    clipRect.set(0, 0, getWidth(), h1);
                    canvas.clipRect(clipRect);
                    tintPaint.setStyle(Paint.Style.FILL);
                    tintPaint.setARGB(51, r, g, b);
                    canvas.drawRoundRect(rect, 10, 10, tintPaint);
                } else if (currentMoveDirection == (botLeftReverse ? 4
                        : 8)) {
                    clipRect.set(0, h1, getWidth(), getHeight());
                    canvas.clipRect(clipRect);
                    tintPaint.setStyle(Paint.Style.FILL);
                    tintPaint.setARGB(51, r, g, b);
                    canvas.drawRoundRect(rect, 10, 10, tintPaint);
                }
            } else {
                int w1 = upArrowDrawable.getIntrinsicWidth();
                int h1prime = upArrowDrawable.getIntrinsicHeight();
                int x1 = (getWidth() - w1) / 2;
                int y1 = (h1 - h1prime) / 2;
                upArrowDrawable.setBounds(x1, y1, x1 + w1, y1 + h1prime);
                upArrowDrawable.draw(canvas);
                int w2 = downArrowDrawable.getIntrinsicWidth();
                int h2 = downArrowDrawable.getIntrinsicHeight();
                int x2 = (getWidth() - w2) / 2;
                int y2 = h1 + (h1 - h2) / 2;
                downArrowDrawable.setBounds(x2, y2, x2 + w2, y2 + h2);
                downArrowDrawable.draw(canvas);
                // On the right pad the top half sends 1, or 2 when NS is reversed. Only the half
                // matching currentMoveDirection is highlighted.
                if (currentMoveDirection == (topRightReverse ? 2 : 1)) {
                    clipRect.set(0, 0, getWidth(), h1);
                    canvas.clipRect(clipRect);
                    tintPaint.setStyle(Paint.Style.FILL);
                    tintPaint.setARGB(51, r, g, b);
                    canvas.drawRoundRect(rect, 10, 10, tintPaint);
                } else if (currentMoveDirection == (topRightReverse ? 1
                        : 2)) {
                    clipRect.set(0, h1, getWidth(), getHeight());
                    canvas.clipRect(clipRect);
                    tintPaint.setStyle(Paint.Style.FILL);
                    tintPaint.setARGB(51, r, g, b);
                    canvas.drawRoundRect(rect, 10, 10, tintPaint);
                }
            }
        }
    }

    /**
     * Always returns true, so the view keeps receiving every event of a gesture that started on
     * it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (ignoreTouch)
            return true;
        // The mask strips the pointer index, so multi-touch events compare equal to the plain
        // action constants.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean topRightReverse = SkySafariActivity.currentInstance.settings.isScopeReverseNS();
        boolean botLeftReverse = SkySafariActivity.currentInstance.settings.isScopeReverseEW();

        // Only the first pointer's y is used. Above the midline h it picks the positive code, and
        // at or below it the negative code.
        float y = event.getY(0);
        int h = getHeight() / 2;

        int move_positive_direction, move_negative_direction;

        if (isLeftPad) {
            move_positive_direction = botLeftReverse ? 8 : 4;
            move_negative_direction = botLeftReverse ? 4 : 8;
        } else {
            move_positive_direction = topRightReverse ? 2 : 1;
            move_negative_direction = topRightReverse ? 1 : 2;
        }

        // A press starts a move only when none is active, and it invalidates before the move so
        // the highlight follows the new code.
        if (action == MotionEvent.ACTION_DOWN) {
            if (isTiltToSlew)
                return true;
            if (currentMoveDirection == 0) {
                int newDirection;
                if (y < h) {
                    newDirection = move_positive_direction;
                    if (currentMoveDirection == newDirection)
                        return true;
                    if (currentMoveDirection != 0)
                        scopeController.moveButton(currentMoveDirection, false);
                    currentMoveDirection = newDirection;
                } else {
                    newDirection = move_negative_direction;
                    if (currentMoveDirection == newDirection)
                        return true;
                    if (currentMoveDirection != 0)
                        scopeController.moveButton(currentMoveDirection, false);
                    currentMoveDirection = newDirection;
                }
                invalidate();
                scopeController.moveButton(currentMoveDirection, true);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (isTiltToSlew)
                return true;
            int newDirection;
            if (y < h) {
                newDirection = move_positive_direction;
                if (currentMoveDirection == newDirection)
                    return true;
                if (currentMoveDirection != 0)
                    scopeController.moveButton(currentMoveDirection, false);
                currentMoveDirection = newDirection;
            } else {
                newDirection = move_negative_direction;
                if (currentMoveDirection == newDirection)
                    return true;
                if (currentMoveDirection != 0)
                    scopeController.moveButton(currentMoveDirection, false);
                currentMoveDirection = newDirection;
            }
            invalidate();
            scopeController.moveButton(currentMoveDirection, true);
        } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            // Only a real lift toggles tilt mode, so a cancelled gesture leaves it unchanged.
            if (isTiltToSlew && action != MotionEvent.ACTION_CANCEL) {
                if (scopeController.isTiltToSlewOn())
                    stopTiltToSlew();
                else
                    startTiltToSlew();
            }
            if (currentMoveDirection != 0) {
                scopeController.moveButton(currentMoveDirection, false);
                currentMoveDirection = 0;
                invalidate();
            }
        }
        return true;
    }

    /**
     * Package callers can toggle this flag at any time. See the ignoreTouch field for the effect
     * on a running move.
     */
    public void setIgnoreTouch(boolean ignore) {
        ignoreTouch = ignore;
    }

    /**
     * Has no effect when tilt mode is already on. Otherwise it saves and disables the rotation
     * setting, and it resets deviceLeveled so the device must be leveled again before any tilt
     * move.
     */
    void startTiltToSlew() {
        if (!scopeController.isTiltToSlewOn()) {
            oldAllowRotation = SkySafariActivity.currentInstance.settings.isAllowRotation();
            SkySafariActivity.currentInstance.settings.setAllowRotation(false);
            deviceLeveled = false;
            scopeController.setTiltToSlewOn(true);
            invalidate();
        }
    }

    /**
     * Stops both tilt axes and restores the saved rotation setting, but only when tilt mode was
     * on. The prompt is closed in every case, with its listener cleared first so dismissing it
     * does not call back into this method.
     */
    void stopTiltToSlew() {
        if (scopeController.isTiltToSlewOn()) {
            scopeController.setTiltToSlewOn(false);
            SkySafariActivity.currentInstance.settings.setAllowRotation(oldAllowRotation);
            invalidate();
            if (currentMoveDirectionNS != 0) {
                scopeController.moveButton(currentMoveDirectionNS, false);
                currentMoveDirectionNS = 0;
            }
            if (currentMoveDirectionEW != 0) {
                scopeController.moveButton(currentMoveDirectionEW, false);
                currentMoveDirectionEW = 0;
            }
        }
        if (alertMessage != null) {
            alertMessage.setOnDismissListener(null);
            alertMessage.dismiss();
            alertMessage = null;
        }
    }

}
