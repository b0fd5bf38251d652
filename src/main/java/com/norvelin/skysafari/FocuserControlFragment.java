/*
 * Drives a motorized focuser through the Telescope class. A rotary dial, a typed target and the
 * plus/minus buttons all choose a position. That position is clamped to the motor's stored range
 * and is sent only when a focus motor is present, calibrated and not calibrating. reloadData reads
 * the same Telescope state to set the status text, the calibration button label and which controls
 * are enabled, and refresh lets other code trigger it. The dial only edits the target text while
 * dragging and sends the move on release.
 */
package com.norvelin.skysafari;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.WarwickWestonWright.HGDialV2.HGDialInfo;
import com.WarwickWestonWright.HGDialV2.HGDialV2;

import java.text.NumberFormat;

public class FocuserControlFragment extends CustomTitleFragment implements OnClickListener {
    /**
     * Starting value of focusKnobStartPosition until onDown records the angle where a drag begins.
     */
    static public final int DEFAULT_FOCUS_KNOB_POSITION = -9999;
    // HGDial has 1000 ticks per 360 degrees.
    static public final int FOCUS_KNOB_TICKS_PER_CIRCLE = 1000;


    private TextView focuserStatusValue;
    private TextView focuserAbsolutePositionValue;
    private Button reCalibrateFocusMotorBtn;
    private HGDialV2 focuserKnob;
    private EditText moveToPositionText;
    private Button moveToPositionBtn;
    private Button plusOneFineAdjustBtn;
    private Button plusTenFineAdjustBtn;
    private Button minusOneFineAdjustBtn;
    private Button minusTenFineAdjustBtn;
    /**
     * Taken from the current activity in onCreateView; it supplies the motor position and the
     * clamp limits.
     */
    private Settings settings;
    private double focusKnobStartPosition = DEFAULT_FOCUS_KNOB_POSITION;
    private Drawable focusKnobDrawable;
    private Drawable focusKnobDrawableBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = SkySafariActivity.currentInstance.settings;
        mainView = inflater.inflate(R.layout.fragment_focuser_control, container, false);
        installCustomTitle(getString(R.string.focuser_control_view));

        focuserStatusValue = (TextView) mainView.findViewById(R.id.focuserControl_focuserStatusValue);
        focuserAbsolutePositionValue = (TextView) mainView.findViewById(R.id.focuserControl_focuserAbsolutionPositionValue);
        reCalibrateFocusMotorBtn = (Button) mainView.findViewById(R.id.focuserControl_reCalibrateFocusMotorBtn);
        reCalibrateFocusMotorBtn.setOnClickListener(this);

        focuserKnob = (HGDialV2) mainView.findViewById(R.id.focuserControl_knob);
        focusKnobDrawable = getResources().getDrawable(R.drawable.knob_celestron_highlighted);
        focusKnobDrawableBackground = getResources().getDrawable(R.drawable.knob_celestron_background);
        focuserKnob.setDrawable(focusKnobDrawable);
        // The background is applied only when its drawable was loaded.
        if (focusKnobDrawableBackground != null) {
            focuserKnob.setBackground(focusKnobDrawableBackground);
        }

        focuserKnob.registerCallback(getDialEventHandlers());

        moveToPositionText = (EditText) mainView.findViewById(R.id.focuserControl_moveToAbsolutePositionText);
        int motorPosition = settings.getScopeFocusMotorPosition();
        // The target text is seeded with the motor position only here; reloadData never rewrites
        // it, so a typed value survives refreshes.
        moveToPositionText.setText(String.format("%d", motorPosition));
        moveToPositionBtn = (Button) mainView.findViewById(R.id.focuserControl_moveBtn);
        moveToPositionBtn.setOnClickListener(this);

        plusOneFineAdjustBtn = (Button) mainView.findViewById(R.id.focuserControl_plusOneBtn);
        plusTenFineAdjustBtn = (Button) mainView.findViewById(R.id.focuserControl_plusTenBtn);
        minusOneFineAdjustBtn = (Button) mainView.findViewById(R.id.focuserControl_minusOneBtn);
        minusTenFineAdjustBtn = (Button) mainView.findViewById(R.id.focuserControl_minusTenBtn);
        plusOneFineAdjustBtn.setOnClickListener(this);
        plusTenFineAdjustBtn.setOnClickListener(this);
        minusOneFineAdjustBtn.setOnClickListener(this);
        minusTenFineAdjustBtn.setOnClickListener(this);

        Utility.colorize(mainView, true, false);
        reloadData();

        return mainView;
    }

    private HGDialV2.IHGDial getDialEventHandlers() {
        return new HGDialV2.IHGDial() {
            @Override
            public void onDown(HGDialInfo hgDialInfo) {
                // While calibrating, all three dial handlers return early, so a drag neither edits
                // the target nor moves the motor.
                if (Telescope.celestronAuxFocuserIsCalibrating()) {
                    return;
                }

                focusKnobStartPosition = hgDialInfo.getGestureAngle();
            }

            @Override
            public void onMove(HGDialInfo hgDialInfo) {
                if (Telescope.celestronAuxFocuserIsCalibrating()) {
                    return;
                }

                // HGDial has 1000 ticks per 360 degrees
                int positionDelta = (int) Math.floor((focusKnobStartPosition - hgDialInfo.getGestureAngle()) * FOCUS_KNOB_TICKS_PER_CIRCLE);
                // The delta is the floored angle difference since onDown times the ticks per
                // circle, added to the motor's reported position rather than to the text. A
                // difference of 0.0125 gives floor(12.5) = 12, and -0.0015 gives floor(-1.5) = -2.
                // An angle that grows past the start gives a negative delta.
                int currentMotorPosition = settings.getScopeFocusMotorPosition();
                int moveToPosition = currentMotorPosition + positionDelta;
                // A drag only updates the clamped text; nothing is sent until onUp.
                setMoveToPositionTextConstrained(moveToPosition);
            }

            @Override
            public void onUp(HGDialInfo hgDialInfo) {
                if (Telescope.celestronAuxFocuserIsCalibrating()) {
                    return;
                }

                // On release the clamped text value is sent; if the text does not parse, the
                // current position is used.
                int moveToPosition = getConstrainedMoveToPositionFromText();
                moveToPosition(moveToPosition);
            }

            @Override
            public void onPointerUp(HGDialInfo hgDialInfo) {
            }

            @Override
            public void onPointerDown(HGDialInfo hgDialInfo) {
            }
        };
    }

    @Override
    public void onClick(View view) {
        // The fine-adjust buttons step from the motor's reported position, not from the number in
        // the text field.
        int currentPosition = settings.getScopeFocusMotorPosition();
        int newPosition;

        if (view == reCalibrateFocusMotorBtn) {
            // While calibrating, this button cancels; otherwise it starts calibration whether or
            // not the motor is already calibrated.
            if (Telescope.celestronAuxFocuserIsCalibrating()) {
                Telescope.celestronAuxFocuserStopCalibration();
            } else {
                if (Telescope.celestronAuxFocuserIsCalibrated()) {
                    Telescope.celestronAuxFocuserStartCalibration();
                } else {
                    Telescope.celestronAuxFocuserStartCalibration();
                }
            }
        } else if (view == moveToPositionBtn) {
            NumberFormat nf = NumberFormat.getInstance();
            String motorPositionRequestedStr = moveToPositionText.getText().toString().trim();

            try {
                // Unparseable text falls back to the current position, so the move asks the motor
                // to stay where it is.
                newPosition = (nf.parse(motorPositionRequestedStr)).intValue();
            } catch (Exception e) {
                newPosition = currentPosition;
            }

            moveToPosition(newPosition);
        } else if (view == plusOneFineAdjustBtn) {
            newPosition = currentPosition + 1;
            moveToPosition(newPosition);
        } else if (view == plusTenFineAdjustBtn) {
            newPosition = currentPosition + 10;
            moveToPosition(newPosition);
        } else if (view == minusOneFineAdjustBtn) {
            newPosition = currentPosition - 1;
            moveToPosition(newPosition);
        } else if (view == minusTenFineAdjustBtn) {
            newPosition = currentPosition - 10;
            moveToPosition(newPosition);
        }
    }

    /**
     * Clamps to the stored limits. With a range of 0 to 1000, 1005 becomes 1000 and -3 becomes 0;
     * values inside the range pass through.
     */
    private int constrainMoveToPosition(int newPosition) {
        int currentMaxPosition = settings.getScopeFocusMotorPositionMax();
        int currentMinPosition = settings.getScopeFocusMotorPositionMin();

        if (newPosition > currentMaxPosition) {
            newPosition = currentMaxPosition;
        } else if (newPosition < currentMinPosition) {
            newPosition = currentMinPosition;
        }

        return newPosition;
    }

    /**
     * Shared by dial drags and moveToPosition, so the text always shows a value inside the range.
     */
    private void setMoveToPositionTextConstrained(int newPosition) {
        newPosition = constrainMoveToPosition(newPosition);
        moveToPositionText.setText(String.format("%d", newPosition));
    }

    /**
     * Reads the target text for onUp, uses the current motor position when the text cannot be
     * parsed, and clamps the result.
     */
    private int getConstrainedMoveToPositionFromText() {
        NumberFormat nf = NumberFormat.getInstance();
        String motorPositionRequestedStr = moveToPositionText.getText().toString().trim();
        int currentPosition = settings.getScopeFocusMotorPosition();
        int newPosition;

        try {
            newPosition = nf.parse(motorPositionRequestedStr).intValue();
        } catch (Exception e) {
            newPosition = settings.getScopeFocusMotorPosition();
        }

        return constrainMoveToPosition(newPosition);
    }

    private void moveToPosition(int newPosition) {
        // This is the same condition that enables the controls in reloadData; when it fails, the
        // request is dropped and the text is left unchanged.
        boolean settingsOkay = Telescope.doesFocusMotor() &&
                               Telescope.celestronAuxFocuserIsCalibrated() &&
                               !Telescope.celestronAuxFocuserIsCalibrating();

        if (!settingsOkay) {
            return;
        }

        newPosition = constrainMoveToPosition(newPosition);
        // The text is updated to show the value actually sent.
        setMoveToPositionTextConstrained(newPosition);
        Telescope.celestronAuxFocuserMoveToPosition(newPosition);
    }

    /**
     * Public entry point for other code to redraw the status and the enabled state.
     */
    public void refresh() {
        reloadData();
    }

    private void reloadData() {
        int motorPosition = settings.getScopeFocusMotorPosition();
        String status = getString(R.string.focuser_no_connection);
        // Without a focus motor, the status and the button both keep the no-connection text, and
        // the button is disabled below.
        String calibrate = getString(R.string.focuser_no_connection);

        if (Telescope.doesFocusMotor()) {
            // Update calibration button text
            calibrate = getString(R.string.focuser_calibrate_motor);

            // The button label checks calibrating before calibrated, as does the status below.
            if (Telescope.celestronAuxFocuserIsCalibrating()) {
                calibrate = getString(R.string.focuser_cancel_calibration);
            } else if (Telescope.celestronAuxFocuserIsCalibrated()) {
                calibrate = getString(R.string.focuser_recalibrate_motor);
            }

            // Update status view
            MutableInt moveToPositionMutableInt = new MutableInt(motorPosition);

            if (Telescope.celestronAuxFocuserIsCalibrating()) {
                // Progress is read into the MutableInt passed to the Telescope call, which starts
                // at 0.
                MutableInt calibrationPercentage = new MutableInt(0);
                Telescope.celestronAuxFocuserGetCalibrationPercentage(calibrationPercentage);
                status = String.format(getString(R.string.focuser_calibration_completeness), calibrationPercentage.value);
            } else {
                if (!Telescope.celestronAuxFocuserIsCalibrated()) {
                    status = getString(R.string.focuser_calibration_required);
                } else {
                    // The target shown is whatever the MutableInt holds after the call; it starts
                    // out as the current position.
                    if (Telescope.celestronAuxFocuserIsMoving(moveToPositionMutableInt)) {
                        status = String.format(getString(R.string.focuser_moving_to), moveToPositionMutableInt.value);
                    } else {
                        status = getString(R.string.focuser_ready);
                    }
                }
            }
        }

        focuserStatusValue.setText(status);
        reCalibrateFocusMotorBtn.setText(calibrate);
        reCalibrateFocusMotorBtn.setEnabled(Telescope.doesFocusMotor());

        // Update positional information
        focuserAbsolutePositionValue.setText(String.format("%d", motorPosition));

        // Moves are allowed only with a motor that is calibrated and not calibrating; the dial and
        // all move buttons follow this flag.
        boolean motorAvailable = Telescope.doesFocusMotor() &&
                                 Telescope.celestronAuxFocuserIsCalibrated() &&
                                 !Telescope.celestronAuxFocuserIsCalibrating();
        moveToPositionBtn.setEnabled(motorAvailable);
        plusOneFineAdjustBtn.setEnabled(motorAvailable);
        plusTenFineAdjustBtn.setEnabled(motorAvailable);
        minusOneFineAdjustBtn.setEnabled(motorAvailable);
        minusTenFineAdjustBtn.setEnabled(motorAvailable);

        focuserKnob.setEnabled(motorAvailable);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's static reference so it no longer points at this destroyed
        // fragment.
        SkySafariActivity.focuserControlFragment = null;
    }
}
