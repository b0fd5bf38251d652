/*
 * Builds and shows a small popup dialog with three groups of buttons: fixed and user-defined
 * field-of-view presets that set the chart's field angle, three ring toggles that switch the first
 * three FOV indicators of the current user data on or off, and four mirror-flip choices.
 * showRightPopupPanel must run before any click handler or update helper, because it creates the
 * dialog and assigns every button field they compare against. Each handler changes shared chart or
 * settings state, then redraws the chart view. The ring and flip handlers also rebuild their
 * button labels or selection from that state through updateRingBtns and updateFlipBtns.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.UserData;

import java.util.ArrayList;

public class RightPopupController
{
    /**
     * Recreated on every showRightPopupPanel call, which also rebinds all button fields below to
     * the new dialog's views.
     */
    private Dialog dialog;
    private SkySafariActivity skySafari;
    private ChartView chartView;
    private Settings settings;
    private Button fovBtn1, fovBtn2, fovBtn3, fovBtn4, fovBtn5;
    private Button fovBtn6, fovBtn7, fovBtn8;
    private Button wideRingBtn, mediumRingBtn, narrowRingBtn;
    private Button noneBtn, horzBtn, vertBtn, bothBtn;

    /**
     * Keeps the activity's chart view and settings as they are at construction, so if the activity
     * later replaces those fields, this controller keeps using the old objects.
     */
    public RightPopupController(SkySafariActivity _skySafari)
    {
        skySafari = _skySafari;
        chartView = skySafari.chartView;
        settings = skySafari.settings;
    }

    public void showRightPopupPanel()
    {
        dialog = new Dialog(skySafari);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Zero means no change, because the update below runs only for a positive angle. A
                // view that matches no button, or a user FOV that can't be read, leaves the chart
                // as it was.
                float fieldAngle = 0;
                if (v == fovBtn1)
                    fieldAngle = 180;
                else if (v == fovBtn2)
                    fieldAngle = 90;
                else if (v == fovBtn3)
                    fieldAngle = 45;
                else if (v == fovBtn4)
                    fieldAngle = 20;
                else if (v == fovBtn5)
                    fieldAngle = 10;
                else if (v == fovBtn6) {
                    // Any failure reading the first user FOV indicator, such as get(0) throwing on
                    // an empty list, is swallowed and leaves fieldAngle at 0.
                    try {
                        fieldAngle = (float) UserData.currentUserData().getFOVIndicators().get(0).getFOV();
                    } catch (Exception e) {
                    }
                } else if (v == fovBtn7) {
                    // Same as above for the second indicator.
                    try {
                        fieldAngle = (float) UserData.currentUserData().getFOVIndicators().get(1).getFOV();
                    } catch (Exception e) {
                    }
                } else if (v == fovBtn8) {
                    // Same as above for the third indicator.
                    try {
                        fieldAngle = (float) UserData.currentUserData().getFOVIndicators().get(2).getFOV();
                    } catch (Exception e) {
                    }
                }

                if (fieldAngle > 0)
                {
                    // Presets are in degrees and the chart takes radians, so the 90 preset becomes
                    // about 1.5708.
                    SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(fieldAngle));
                    skySafari.fovChanged();
                    chartView.setNeedsDisplay();
                }
            }
        };

        View.OnClickListener onClickListener2 = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ArrayList<FOVIndicator> fovs = UserData.currentUserData().getFOVIndicators();

                boolean isScopeOpen = skySafari.isTelescopeOpen();
                String onString = MyApplication.retrieveString(R.string.generic_app_on_lowercase);
                // A ring counts as on only while its label shows the localized on string that
                // updateRingBtns writes. Any other label, such as "-", counts as off.
                boolean wasOn = false;
                if (v == wideRingBtn)
                    wasOn = wideRingBtn.getText().equals(onString);
                else if (v == mediumRingBtn)
                    wasOn = mediumRingBtn.getText().equals(onString);
                else if (v == narrowRingBtn)
                    wasOn = narrowRingBtn.getText().equals(onString);

                // With no telescope open and disconnected drawing off, indicators flagged on are
                // not visible, so the first three are all cleared first. Turning a ring on then
                // leaves only that ring on. The reset is skipped when the clicked ring was showing
                // on.
                if (!isScopeOpen && !settings.isScopeDrawWhenDisconnected() && !wasOn)
                {
                    if (fovs != null)
                    {
                        int count = Math.min(fovs.size(), 3);
                        for (int i = 0; i < count; i++)
                        {
                            FOVIndicator fov = fovs.get(i);
                            if (fov != null)
                                fov.setFOVOn(false);
                        }
                    }
                    settings.applyFOVs();
                }

                // Toggles the clicked ring: a ring showing on is turned off, and any other ring is
                // turned on.
                boolean isOn = wasOn ? false : true;
                if (v == wideRingBtn)
                {
                    // The size checks mean a ring button with no matching indicator changes
                    // nothing beyond the shared refresh below.
                    if (fovs != null && fovs.size() > 0)
                    {
                        fovs.get(0).setFOVOn(isOn);
                        settings.applyFOVs();
                    }
                }
                else if (v == mediumRingBtn)
                {
                    if (fovs != null && fovs.size() > 1)
                    {
                        fovs.get(1).setFOVOn(isOn);
                        settings.applyFOVs();
                    }
                }
                else if (v == narrowRingBtn)
                {
                    if (fovs != null && fovs.size() > 2)
                    {
                        fovs.get(2).setFOVOn(isOn);
                        settings.applyFOVs();
                    }
                }

                // Without a telescope, disconnected drawing is enabled exactly when any indicator
                // in the whole list is on or the Telrad option is set. Turning off the last ring
                // therefore also turns disconnected drawing off.
                if (!isScopeOpen) {
                    boolean turnOnScopeDraw = false;
                    for (int i = 0; i < fovs.size(); i++) {
                        FOVIndicator fov = fovs.get(i);
                        if (fov.getFOVOn())
                            turnOnScopeDraw = true;
                    }
                    turnOnScopeDraw = turnOnScopeDraw || settings.isScopeDrawTelrad();
                    settings.setScopeDrawWhenDisconnected(turnOnScopeDraw);
                }

                // Labels are rebuilt after the settings change, so the next click reads the new
                // on/off state.
                updateRingBtns();
                chartView.setNeedsDisplay();
            }
        };

        View.OnClickListener onClickListener3 = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Each button sets both flip axes together, so the result does not depend on the
                // previous flips. A view that matches none of them changes nothing but still
                // triggers the redraw.
                if (v == noneBtn)
                {
                    SkyChart.setHorizontalFlip(false);
                    SkyChart.setVerticalFlip(false);
                }
                else if (v == horzBtn)
                {
                    SkyChart.setHorizontalFlip(true);
                    SkyChart.setVerticalFlip(false);
                }
                else if (v == vertBtn)
                {
                    SkyChart.setHorizontalFlip(false);
                    SkyChart.setVerticalFlip(true);
                }
                else if (v == bothBtn)
                {
                    SkyChart.setHorizontalFlip(true);
                    SkyChart.setVerticalFlip(true);
                }

                chartView.setNeedsDisplay();

                // Selection is re-read from settings rather than taken from the clicked button.
                updateFlipBtns();
            }
        };

        LayoutInflater inflater = skySafari.getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.right_popup_panel, null, false);
        dialog.setContentView(layout);
        // Tapping outside the popup dismisses it.
        dialog.setCanceledOnTouchOutside(true);

        fovBtn1 = (Button) dialog.findViewById(R.id.rightPopupBtn1);
        fovBtn2 = (Button) dialog.findViewById(R.id.rightPopupBtn2);
        fovBtn3 = (Button) dialog.findViewById(R.id.rightPopupBtn3);
        fovBtn4 = (Button) dialog.findViewById(R.id.rightPopupBtn4);
        fovBtn5 = (Button) dialog.findViewById(R.id.rightPopupBtn5);

        fovBtn6 = (Button) dialog.findViewById(R.id.rightPopupBtn6);
        fovBtn7 = (Button) dialog.findViewById(R.id.rightPopupBtn7);
        fovBtn8 = (Button) dialog.findViewById(R.id.rightPopupBtn8);

        fovBtn1.setOnClickListener(onClickListener);
        fovBtn2.setOnClickListener(onClickListener);
        fovBtn3.setOnClickListener(onClickListener);
        fovBtn4.setOnClickListener(onClickListener);
        fovBtn5.setOnClickListener(onClickListener);
        fovBtn6.setOnClickListener(onClickListener);
        fovBtn7.setOnClickListener(onClickListener);
        fovBtn8.setOnClickListener(onClickListener);

        ArrayList<FOVIndicator> fovs = UserData.currentUserData().getFOVIndicators();
        if (fovs.size() > 0)
            fovBtn6.setText(String.format("%.2f\u00BA", fovs.get(0).getFOV()));
        else
            fovBtn6.setText("");
        if (fovs.size() > 1)
            fovBtn7.setText(String.format("%.2f\u00BA", fovs.get(1).getFOV()));
        else
            fovBtn7.setText("");
        if (fovs.size() > 2)
            fovBtn8.setText(String.format("%.2f\u00BA", fovs.get(2).getFOV()));
        else
            fovBtn8.setText("");

        // The 180 degree preset is disabled in orbit mode.
        if (SkyChart.inOrbitMode())
            fovBtn1.setEnabled(false);

        wideRingBtn = (Button) layout.findViewById(R.id.rightPopupWideRingBtn);
        mediumRingBtn = (Button) layout.findViewById(R.id.rightPopupMediumRingBtn);
        narrowRingBtn = (Button) layout.findViewById(R.id.rightPopupNarrowRingBtn);

        wideRingBtn.setOnClickListener(onClickListener2);
        mediumRingBtn.setOnClickListener(onClickListener2);
        narrowRingBtn.setOnClickListener(onClickListener2);

        // Must come after the ring lookups, since it writes their labels.
        updateRingBtns();

        noneBtn = (Button) layout.findViewById(R.id.rightPopupFlipNoneBtn);
        horzBtn = (Button) layout.findViewById(R.id.rightPopupFlipHorzBtn);
        vertBtn = (Button) layout.findViewById(R.id.rightPopupFlipVertBtn);
        bothBtn = (Button) layout.findViewById(R.id.rightPopupFlipBothBtn);

        noneBtn.setOnClickListener(onClickListener3);
        horzBtn.setOnClickListener(onClickListener3);
        vertBtn.setOnClickListener(onClickListener3);
        bothBtn.setOnClickListener(onClickListener3);

        updateFlipBtns();

        float density = skySafari.getResources().getDisplayMetrics().density;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Places the popup 20 dp below the status view. At density 2 with a 100 px tall status
        // view, y = 100 + 2 * 20 = 140 px.
        params.y = (int) (skySafari.getStatusView().getHeight() + density * 20.0f);
        // Charts narrower than 500 px use top gravity only; wider charts pin the popup to the
        // top-right corner with no horizontal offset.
        if (chartView.getWidth() < 500)
            params.gravity = Gravity.TOP;
        else
        {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            params.x = 0;
        }
        // Leaves the chart behind the popup undimmed.
        params.dimAmount = 0;
        dialog.getWindow().setAttributes(params);

        dialog.show();

        // Colorizes the whole window tree, reached through the layout's root view.
        Utility.colorize(layout.getRootView(), true, true);
    }

    /**
     * Exactly one button is selected, the one matching the current combination of the two flip
     * settings.
     */
    private void updateFlipBtns()
    {
        noneBtn.setSelected(!settings.isDisplayFlippedHorizontally() && !settings.isDisplayFlippedVertically());
        horzBtn.setSelected(settings.isDisplayFlippedHorizontally() && !settings.isDisplayFlippedVertically());
        vertBtn.setSelected(!settings.isDisplayFlippedHorizontally() && settings.isDisplayFlippedVertically());
        bothBtn.setSelected(settings.isDisplayFlippedHorizontally() && settings.isDisplayFlippedVertically());
    }

    /**
     * A ring shows the localized on string only when its indicator is flagged on and can actually
     * be drawn, meaning a telescope is open or disconnected drawing is enabled. Otherwise, or when
     * no indicator exists at that index, the ring shows "-".
     */
    private void updateRingBtns()
    {
        boolean isScopeOpen = skySafari.isTelescopeOpen();
        ArrayList<FOVIndicator> fovs = UserData.currentUserData().getFOVIndicators();

        if (fovs.size() > 0) {
            boolean isOn = fovs.get(0).getFOVOn()
                    && (settings.isScopeDrawWhenDisconnected() || isScopeOpen);
            wideRingBtn.setText(isOn ? MyApplication.retrieveString(R.string.generic_app_on_lowercase) : "-");
        }
        else
            wideRingBtn.setText("-");

        if (fovs.size() > 1) {
            boolean isOn = fovs.get(1).getFOVOn()
                    && (settings.isScopeDrawWhenDisconnected() || isScopeOpen);
            mediumRingBtn.setText(isOn ? MyApplication.retrieveString(R.string.generic_app_on_lowercase) : "-");
        }
        else
            mediumRingBtn.setText("-");

        if (fovs.size() > 2) {
            boolean isOn = fovs.get(2).getFOVOn()
                    && (settings.isScopeDrawWhenDisconnected() || isScopeOpen);
            narrowRingBtn.setText(isOn ? MyApplication.retrieveString(R.string.generic_app_on_lowercase) : "-");
        }
        else
            narrowRingBtn.setText("-");
    }
}
