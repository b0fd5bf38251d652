/*
 * Builds and shows a borderless popup dialog of sky-chart controls: four direction buttons, four
 * coordinate-system buttons, and plus/minus buttons for the star and deep-sky magnitude limits.
 * The constructor prepares a repeating task. showLeftPopupPanel inflates the layout, stores the
 * buttons and labels in fields, and wires the listeners. The listeners, the task and both update
 * helpers read those fields, so showLeftPopupPanel must run before any of them. Each change is
 * written to SkyChart's static state, then the labels are refreshed and the chart view is asked to
 * redraw.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LeftPopupController implements Constants {

    private SkySafariActivity skySafari;
    private ChartView chartView;
	private Settings settings;
	private Dialog dialog;

    private TextView starMagLabel;
    private TextView dsoMagLabel;
    /**
     * Format patterns read from the two labels' layout text; updateMagLimits fills them with the
     * current limits.
     */
    private String starMagStr;
    private String dsoMagStr;

	private Button horizonCoordsBtn;
	private Button equatorialCoordsBtn;
	private Button eclipticCoordsBtn;
	private Button galacticCoordsBtn;
	private Button northBtn;
	private Button eastBtn;
	private Button southBtn;
	private Button westBtn;
	private Button starMagMinusBtn;
	private Button starMagPlusBtn;
	private Button dsoMagMinusBtn;
	private Button dsoMagPlusBtn;

    /**
     * Button currently held down, or null; repeatTask reads it to pick which limit to step.
     */
    private View viewPressed;
    private Handler repeatHandler;
    private Runnable repeatTask;

    public LeftPopupController(SkySafariActivity skySafari) {
        this.skySafari = skySafari;
        this.chartView = skySafari.chartView;
        this.settings = skySafari.settings;

        repeatHandler = new Handler();
        // Each run steps the matching limit by 0.1 and reposts itself 300 ms later, so the chain
        // only stops when removeCallbacks is called. Holding a button for one second gives runs at
        // 0, 300, 600 and 900 ms, a change of 0.4.
        repeatTask = new Runnable() {
            @Override
            public void run() {
                if(viewPressed == starMagMinusBtn) {
                    SkyChart.setStarMagnitudeLimit(SkyChart.getStarMagnitudeLimit() - 0.1f);
                }else if(viewPressed == starMagPlusBtn) {
                    SkyChart.setStarMagnitudeLimit(SkyChart.getStarMagnitudeLimit() + 0.1f);
                }

                if(viewPressed == dsoMagMinusBtn) {
                    SkyChart.setDeepSkyMagnitudeLimit(SkyChart.getDeepSkyMagnitudeLimit() - 0.1f);
                }else if(viewPressed == dsoMagPlusBtn) {
                    SkyChart.setDeepSkyMagnitudeLimit(SkyChart.getDeepSkyMagnitudeLimit() + 0.1f);
                }

                updateMagLimits();
                chartView.setNeedsDisplay();
                // This repost runs even when viewPressed is null; the chain ends only through the
                // touch listener's removeCallbacks.
                repeatHandler.postDelayed(this, 300);
            }
        };
    }

	public void showLeftPopupPanel() {
		dialog = new Dialog(skySafari);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

		View.OnTouchListener magTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                int pressedAction = event.getAction();
                if(pressedAction == MotionEvent.ACTION_DOWN) {
                    viewPressed = v;
                    // Any pending run is cancelled before the immediate run, so two presses never
                    // leave two chains of repeats stepping the limit twice as fast.
                    repeatHandler.removeCallbacks(repeatTask);
                    repeatTask.run();
                }else if(pressedAction == MotionEvent.ACTION_UP || pressedAction == MotionEvent.ACTION_CANCEL) {
                    repeatHandler.removeCallbacks(repeatTask);
                    viewPressed = null;
                }

                // Returning false leaves the touch to the button's own handling as well.
                return false;
			}
		};

		View.OnClickListener directionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float direction = 0;
				
				// Direction buttons only make sense in the system numbered kHorizon, so the chart
				// switches to it first and the coordinate buttons are re-highlighted.
				if(SkyChart.getCoordinates() != kHorizon) {
					SkyChart.setCoordinates(kHorizon);
					updateCoordsBtns();
				}
				
				SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(90));
				
				if(v == northBtn) {
					direction = 0;					
				}else if(v == eastBtn) {
					direction = 90;					
				}else if(v == southBtn) {
					direction = 180;					
				}else if(v == westBtn) {
					direction = 270;					
				}
			
				SkyChart.setSelectedObjectLocked(false);
				// The center is given in radians: the chosen direction in degrees as the first
				// value and a fixed 25 degrees as the second. For example, the east button gives
				// DEG_TO_RAD(90) and DEG_TO_RAD(25).
				SkyChart.setChartCenter(AstroLib.DEG_TO_RAD(direction), AstroLib.DEG_TO_RAD(25));				
				skySafari.centerCoordsChanged();
				skySafari.fovChanged();
				updateMagLimits();
				chartView.setNeedsDisplay();
			}
		};

		//handler for coordinate button clicks
		View.OnClickListener coordsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default of 2 also applies to a view that matches none of the four buttons.
				// These numbers must stay in step with those used in updateCoordsBtns.
				int coordSystem = 2;
				
				if(v == horizonCoordsBtn) {
					coordSystem = 2;
				}else if(v == equatorialCoordsBtn) {
					coordSystem = 1;
				}else if(v == eclipticCoordsBtn) {
					coordSystem = 3;
				}else if(v == galacticCoordsBtn) {
					coordSystem = 4;
				}

				SkyChart.setCoordinates(coordSystem);
				skySafari.updateHUD();
				updateCoordsBtns();
				chartView.setNeedsDisplay();
			}
		};
		
		LayoutInflater inflater = skySafari.getLayoutInflater();
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.left_popup_panel, null, false);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);

		northBtn = dialog.findViewById(R.id.leftPopupNorthBtn);
		eastBtn = dialog.findViewById(R.id.leftPopupEastBtn);
		southBtn = dialog.findViewById(R.id.leftPopupSouthBtn);
		westBtn = dialog.findViewById(R.id.leftPopupWestBtn);
		northBtn.setOnClickListener(directionClickListener);
		eastBtn.setOnClickListener(directionClickListener);
		southBtn.setOnClickListener(directionClickListener);
		westBtn.setOnClickListener(directionClickListener);		

        starMagLabel = dialog.findViewById(R.id.leftPopupStarMagLabel);
        dsoMagLabel = dialog.findViewById(R.id.leftPopupDSOMagLabel);

        // The raw layout text must be captured before the first updateMagLimits call overwrites
        // it; otherwise the format pattern would be lost.
        starMagStr = starMagLabel.getText().toString();
        dsoMagStr = dsoMagLabel.getText().toString();

		starMagMinusBtn = dialog.findViewById(R.id.leftPopupStarMagMinus);
		starMagPlusBtn = dialog.findViewById(R.id.leftPopupStarMagPlus);
		dsoMagMinusBtn = dialog.findViewById(R.id.leftPopupDSOMagMinus);
		dsoMagPlusBtn = dialog.findViewById(R.id.leftPopupDSOMagPlus);
        starMagMinusBtn.setOnTouchListener(magTouchListener);
        starMagPlusBtn.setOnTouchListener(magTouchListener);
        dsoMagMinusBtn.setOnTouchListener(magTouchListener);
        dsoMagPlusBtn.setOnTouchListener(magTouchListener);

        updateMagLimits();

		horizonCoordsBtn = dialog.findViewById(R.id.leftPopupHorizonBtn);
		equatorialCoordsBtn = dialog.findViewById(R.id.leftPopupEquatorialBtn);
		eclipticCoordsBtn = dialog.findViewById(R.id.leftPopupEclipticBtn);
		galacticCoordsBtn = dialog.findViewById(R.id.leftPopupGalacticBtn);
		horizonCoordsBtn.setOnClickListener(coordsClickListener);
		equatorialCoordsBtn.setOnClickListener(coordsClickListener);
		eclipticCoordsBtn.setOnClickListener(coordsClickListener);
		galacticCoordsBtn.setOnClickListener(coordsClickListener);
		// In orbit mode, both the coordinate-system and direction buttons are disabled; the
		// magnitude buttons stay active.
		if(SkyChart.inOrbitMode()) {
			horizonCoordsBtn.setEnabled(false);
			equatorialCoordsBtn.setEnabled(false);
			eclipticCoordsBtn.setEnabled(false);
			galacticCoordsBtn.setEnabled(false);
			northBtn.setEnabled(false);
			eastBtn.setEnabled(false);
			southBtn.setEnabled(false);
			westBtn.setEnabled(false);
		}
		if(CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS){
			galacticCoordsBtn.setVisibility(View.GONE);
		}
		updateCoordsBtns();			
				
		float deviceScale = skySafari.getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams t = dialog.getWindow().getAttributes();
		// Offset downward by 20 dp plus the status view's height. For example, density 2 and a 100
		// px status view give y = 140.
		t.y = (int) (deviceScale * 20 + skySafari.getStatusView().getHeight());

		// When the chart is narrower than 500 px, the dialog is centered horizontally at the top;
		// otherwise it is pinned to the top-left corner.
		if(chartView.getWidth() < 500) {
			t.gravity = Gravity.TOP;
		}else {
			t.gravity = Gravity.TOP | Gravity.LEFT;
			t.x = 0;
		}
		
		// A dim amount of zero leaves the chart behind the dialog undimmed.
		t.dimAmount = 0;		
		dialog.getWindow().setAttributes(t);
		dialog.show();
		
		Utility.colorize(view.getRootView(), true, true);		
	}

	//highlight the selected coordinate system button
	private void updateCoordsBtns() {

		// Only the button whose number matches the current system is marked selected.
		int coordSystem = SkyChart.getCoordinates();

		horizonCoordsBtn.setSelected(coordSystem == 2);
		equatorialCoordsBtn.setSelected(coordSystem == 1);
		eclipticCoordsBtn.setSelected(coordSystem == 3);
		galacticCoordsBtn.setSelected(coordSystem == 4);		
	}

    private void updateMagLimits() {
        // Uses the patterns captured in showLeftPopupPanel, so calling this before that method
        // runs would hit null labels.
        starMagLabel.setText(String.format(starMagStr, SkyChart.getStarMagnitudeLimit()));
        dsoMagLabel.setText(String.format(dsoMagStr, SkyChart.getDeepSkyMagnitudeLimit()));
    }
}
