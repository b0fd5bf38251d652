/*
 * Drives the telescope control panel: it binds the activity's buttons, slider and labels, turns
 * clicks into connect, disconnect, GoTo, lock and manual-move commands on Telescope, and redraws
 * the panel from telescope state in updateScopeController. For CELESTRON_AUX mounts it also runs a
 * step-by-step star alignment, kept in cevoAlignState, ceNeedsAlignment and slewingToAlignmentStar
 * and shown through the connect, align and main subviews that setViewVisibility switches between.
 * ceActionTouched and doFineAlign advance the alignment. updateScopeController moves it on once a
 * slew the alignment started has ended. The alignment paths read telescopeConfig, which is only
 * assigned in connectionChanged, so that call has to come before any of them. A saved alignment is
 * read from and written to one Celestron.dat file, so a later connection can reuse it.
 */
package com.lorratia.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorratia.skysafari.scope.ScopeType;
import com.lorratia.skysafari.scope.TelescopeConfig;
import com.lorratia.skysafari.scope.UserSettings;

import java.io.File;

/**
 * Acts as the single listener for every button and the rate slider; onClick tells the sources
 * apart by object identity, so each view it handles must be one of the fields below.
 */
public class ScopeController
			implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, Constants {

	/**
	 * Values of cevoAlignState. EQ mounts start in kCEVOMoveToInitialEQState and then alternate
	 * between GoToNextObject, CourseAligning and FineAligning. Other mounts start in
	 * CourseAligning; auto alignment loops Course to Fine and back, while manual alignment goes
	 * Fine to GoToNextObject to Course.
	 */
	private static final int kCEVOCourseAligning = 0;
	private static final int kCEVOFineAligning = 1;
	private static final int kCEVOGoToNextObject = 2;
	private static final int kCEVOMoveToInitialEQState = 3;

	/**
	 * Owning activity; supplies the views, the shared settings object and the scope connect, slew
	 * and timer calls.
	 */
	private SkySafariActivity skySafari;

	private View controlView;
	private View controlMainView;
	private View controlCEConnectView;
	private View controlCEAlignView;
	private View slewPadHolder;
	private View statusView;
	/**
	 * Layout width of the align view as first inflated; setViewVisibility never narrows it beyond
	 * this, so it must be captured before any narrowing.
	 */
	private int initialAlignWidth;

	private TextView raAzTitleLabel;
	private TextView raAzLabel;
	private TextView decAltTitleLabel;
	private TextView decAltLabel;
	private TextView currentObjectLabel;
	private SeekBar slewRateSlider;
	private View slewRatePanel;

	private Button connectButton;
	private Button goToButton;
	private Button alignButton;
	private Button lockButton;
	private Button ceConnectWithLastButton;
	private Button ceConnectAndAlignButton;
	private Button ceAlignEnterButton;
	private Button ceAlignCancelButton;
	private TextView ceAlignStatusLabel;
	private TextView ceAlignMessageLabel;
	private Button settingsButton;

	/**
	 * True when the next connection should go straight into alignment. Set by Connect and Align
	 * while disconnected and by a failed final alignment; updateScopeController uses it to choose
	 * the align view over the main view.
	 */
	private boolean ceNeedsAlignment;
	private int cevoAlignState;
	/**
	 * True only while a slew started by the alignment flow is running; updateScopeController
	 * watches for its end to advance the state, and moveButton uses it to turn a pad press into a
	 * stop.
	 */
	private boolean slewingToAlignmentStar;
	/**
	 * Chart meridian setting saved when the align view opens for an EQ mount, restored when that
	 * view closes.
	 */
	private boolean oldDrawMeridian;
	/**
	 * Both stay null until connectionChanged runs for an open CELESTRON_AUX connection;
	 * connectionChangedB refills them in place and needs them to exist.
	 */
	private UserSettings userSettings;
	private TelescopeConfig telescopeConfig;


    /**
     * Looks up every view before any listener is attached, then loads the saved alignment and runs
     * the refresh methods once so the panel matches the current connection state right away.
     */
    public ScopeController(SkySafariActivity skySafari) {

        this.skySafari = skySafari;

        controlView = skySafari.scopeControlView;
        controlMainView = skySafari.scopeControlMainView;
        controlCEConnectView = skySafari.scopeControlCEConnectView;
        controlCEAlignView = skySafari.scopeControlCEAlignView;
        slewPadHolder = skySafari.scopeSlewPadHolder;
        statusView = skySafari.scopeStatusView;
        
        // Read before setViewVisibility can overwrite the layout width, so it records the
        // unmodified value.
        initialAlignWidth = controlCEAlignView.getLayoutParams().width;
        
        // Tablet and phone layouts hold separate copies of the status labels; only the set for the
        // current device is bound and used afterwards.
        if (SkySafariActivity.isRunningOnTablet(skySafari)) {
            raAzTitleLabel = (TextView) skySafari.findViewById(R.id.scopeControl_raAzTitleLabelTablet);
            raAzLabel = (TextView) skySafari.findViewById(R.id.scopeControl_raAzLabelTablet);
            decAltTitleLabel = (TextView) skySafari.findViewById(R.id.scopeControl_decAltTitleLabelTablet);
            decAltLabel = (TextView) skySafari.findViewById(R.id.scopeControl_decAltLabelTablet);
            currentObjectLabel = (TextView) skySafari.findViewById(R.id.scopeControl_currentObjectLabelTablet);
        } else {
            raAzTitleLabel = (TextView) skySafari.findViewById(R.id.scopeControl_raAzTitleLabelPhone);
            raAzLabel = (TextView) skySafari.findViewById(R.id.scopeControl_raAzLabelPhone);
            decAltTitleLabel = (TextView) skySafari.findViewById(R.id.scopeControl_decAltTitleLabelPhone);
            decAltLabel = (TextView) skySafari.findViewById(R.id.scopeControl_decAltLabelPhone);
            currentObjectLabel = (TextView) skySafari.findViewById(R.id.scopeControl_currentObjectLabelPhone);
        }

        slewRateSlider = (SeekBar) skySafari.findViewById(R.id.scopeControl_rateSeekBar);
        slewRatePanel = skySafari.findViewById(R.id.scopeControl_ratePanel);
        // Hidden at start; updateScopeController and showSlewButtons reveal it only when a
        // connected mount can move.
        slewRatePanel.setVisibility(View.GONE);

        connectButton = (Button) skySafari.findViewById(R.id.scopeControl_connect);
        goToButton = (Button) skySafari.findViewById(R.id.scopeControl_goTo);
        alignButton = (Button) skySafari.findViewById(R.id.scopeControl_align);
        lockButton = (Button) skySafari.findViewById(R.id.scopeControl_lock);
        ceConnectWithLastButton = (Button) skySafari.findViewById(R.id.scopeControl_ceConnect);
        ceConnectAndAlignButton = (Button) skySafari.findViewById(R.id.scopeControl_ceConnectAndAlign);
        ceAlignEnterButton = (Button) skySafari.findViewById(R.id.scopeControl_ceAlignEnter);
        ceAlignCancelButton = (Button) skySafari.findViewById(R.id.scopeControl_ceAlignCancel);
        ceAlignStatusLabel = (TextView) skySafari.findViewById(R.id.scopeControl_ceAlignStatusLabel);
        ceAlignMessageLabel = (TextView) skySafari.findViewById(R.id.scopeControl_ceAlignMessageLabel);
        settingsButton = (Button) skySafari.findViewById(R.id.scopeControl_settingsBtn);
        
        // getTextSize reports pixels, so the new size is set in pixel units as well; a 20 px label
        // becomes 21 px on tablets.
        if (SkySafariActivity.isRunningOnTablet(skySafari)) {
            raAzTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, raAzTitleLabel.getTextSize() + 1);
            raAzLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, raAzLabel.getTextSize() + 1);
            decAltTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, decAltTitleLabel.getTextSize() + 1);
            decAltLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, decAltLabel.getTextSize() + 1);
            currentObjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentObjectLabel.getTextSize() + 1);
        }

		connectButton.setOnClickListener(this);
		goToButton.setOnClickListener(this);
		alignButton.setOnClickListener(this);
		lockButton.setOnClickListener(this);
		ceConnectWithLastButton.setOnClickListener(this);
		ceConnectAndAlignButton.setOnClickListener(this);
		ceAlignEnterButton.setOnClickListener(this);
		ceAlignCancelButton.setOnClickListener(this);

        slewRateSlider.setOnSeekBarChangeListener(this);
        settingsButton.setOnClickListener(this);

		// Loads any alignment saved by an earlier session so Connect can reuse it without
		// realigning.
		readCelestronAuxAlignmentFile();
		ceConnectWithLastButton.setEnabled(true);

		// Brings buttons, object name, status and coordinate titles in line with the current state
		// before the panel is first shown.
		enableButtons();
		updateSelectedObject();
		updateScopeController();
		scopeCoordSystemChanged();
	}

	/**
	 * Applies the current colour scheme to all panels. Outside night vision, text goes white and
	 * the settings icon is tinted, then views are invalidated and both slew pads recolour
	 * themselves.
	 */
	public void adjustScopeControlColor() {

		Utility.colorize(controlView, true, false);
		Utility.colorize(slewRatePanel, true, false);
		Utility.colorize(statusView, true, false);
		Utility.colorize(slewPadHolder, true, false);

		if (! SkySafariActivity.isNightVision()) {
			Utility.setTextColor(controlView, Utility.whiteText);
			Utility.setTextColor(slewRatePanel, Utility.whiteText);
			Utility.setTextColor(statusView, Utility.whiteText);
			connectButton.setTextColor(Utility.whiteText);
			goToButton.setTextColor(Utility.whiteText);
			alignButton.setTextColor(Utility.whiteText);
			lockButton.setTextColor(Utility.whiteText);
			ceConnectWithLastButton.setTextColor(Utility.whiteText);
			ceConnectAndAlignButton.setTextColor(Utility.whiteText);
			Utility.colorize(controlView, true, true);

			// Colour style 0 tints each compound drawable of the settings button with a fixed
			// multiply filter; any other style uses the shared colorize routine instead.
			if (skySafari.settings.getColorStyle() == 0) {
				Drawable[] drawables = settingsButton.getCompoundDrawables();
				// Compound drawables come back as an array with a slot per side, and sides without
				// an icon are null, so those slots are skipped.
				for (int i = 0; i < drawables.length; i++) {
					if (drawables[i] != null) {
						drawables[i].setColorFilter(0xfff78f1e, PorterDuff.Mode.MULTIPLY);
					}
				}
			} else {
				Utility.colorize(settingsButton, true, true);
			}
		}
		controlCEConnectView.invalidate();
		controlMainView.invalidate();
		slewPadHolder.invalidate();
		skySafari.scopeLeftSlewPad.adjustScopeControlColor();
		skySafari.scopeRightSlewPad.adjustScopeControlColor();

	}

	/**
	 * Delegates to the activity, which asks for confirmation before syncing the scope.
	 */
	private void alignTouched() {
        skySafari.alignScopeWithConfirm();
    }

	/**
	 * Handles the align panel's main button, whose label (Enter, Align, Go To, OK or Stop) follows
	 * the state. A running slew is always stopped first, so the same button doubles as Stop during
	 * an alignment GoTo.
	 */
	private void ceActionTouched() {
		// Star count read before this step's action; the last-star checks compare against one less
		// than the total needed.
		int alignmentCount = Telescope.getEncoderAlignmentStarCount();
		if (Telescope.isTelescopeSlewing()) {
			Telescope.stopTelescope();
			slewingToAlignmentStar = false;
			updateAlignStatus();
		} else if (cevoAlignState == kCEVOFineAligning) {
			boolean lastAlignment;

			// the last star of an automatic alignment takes a moment, so show a wait message first
			if (telescopeConfig.telIsEqAlignB)
				lastAlignment = (alignmentCount == 3);
			else
				lastAlignment = (alignmentCount == 2);

			// Manual alignment aligns at once. For auto alignment, lastAlignment means this press
			// adds the final star: count 3 on an EQ mount (4th star) or count 2 otherwise (3rd
			// star). That last press disables both buttons and runs doFineAlign 100 ms later.
			if (isManualAlignment()) {
				doFineAlign();
			} else if (lastAlignment) {
				ceAlignMessageLabel.setText("Aligning, please wait...");
				ceAlignEnterButton.setEnabled(false);
				ceAlignCancelButton.setEnabled(false);
				Runnable r = new Runnable() {
					public void run() {
						doFineAlign();
					}
				};

				Utility.runAfterDelay(r, 100);
			} else {
				doFineAlign();
			}
		} else if (cevoAlignState == kCEVOCourseAligning) {
			// Reaching the required count (4 for EQ, 3 otherwise) in the course state means
			// alignment is done, so the main view returns and the scope timer restarts; otherwise
			// the user moves on to fine centring.
			if (alignmentCount == (telescopeConfig.telIsEqAlignB ? 4 : 3)) {
				// alignment is complete
				setViewVisibility(true, false, false);
				skySafari.startScopeTimer();
			} else {
				//  start fine alignment
				cevoAlignState = kCEVOFineAligning;
				// Rate is set on the mount, stored in settings and mirrored on the slider
				// together, so all three agree for the fine-centring step.
				Telescope.setMotionRate(2);
				skySafari.settings.setScopeMotionRate(2);
				slewRateSlider.setProgress(2);
				updateAlignStatus();
			}
		} else if (cevoAlignState == kCEVOGoToNextObject) {

			if (telescopeConfig.telIsEqAlignB) {
				// make sure the selected object is on the required side of the meridian
				MutableDouble x = new MutableDouble();
				MutableDouble y = new MutableDouble();
				MutableDouble z = new MutableDouble();
				MutableDouble horX = new MutableDouble();
				MutableDouble horY = new MutableDouble();
				MutableDouble horZ = new MutableDouble();
				MutableDouble azm = new MutableDouble();
				MutableDouble alt = new MutableDouble();

				// EQ alignment checks the selected object's horizon azimuth. Azimuth up to π
				// counts as east and is needed for the first two stars; from the third star on it
				// must be at least π. Example: azimuth 1.5 rad passes with count 0 but is rejected
				// with count 2.
				SkyObject skyObj = SkyChart.getSelectedObject();
				skyObj.getDirection(skyObj.cSkyObjectPtr, x, y, z);
				SkyChart.fundamental2Horizon(x.value, y.value, z.value, horX, horY, horZ);
				AstroLib.AAXYZToSpherical(horX.value, horY.value, horZ.value, azm, alt, null);
				if (alignmentCount < 2 && azm.value > Math.PI) {
					Utility.showAlert(skySafari, "Alignment",
							"You must select an object in the EASTERN part of the sky.", null);
					return;
				} else if (alignmentCount >= 2 && azm.value < Math.PI) {
					Utility.showAlert(skySafari, "Alignment",
							"You must select an object in the WESTERN part of the sky.", null);
					return;
				}
			}
			// A result of 0 counts as a started slew. The flag lets updateScopeController move to
			// the course state when the slew ends, and the Stop label matches the stop branch at
			// the top.
			int err = skySafari.slewScope();
			if (err == 0) {
				slewingToAlignmentStar = true;
				Telescope.setMotionRate(4);
				skySafari.settings.setScopeMotionRate(4);
				slewRateSlider.setProgress(4);
				ceAlignEnterButton.setText("Stop");
			}
		} else if (cevoAlignState == kCEVOMoveToInitialEQState) {
			// Mounts with switches slew there first, and updateScopeController finishes the
			// start-position setup once the slew ends; mounts without switches set it up
			// immediately and go straight to choosing an object.
			if (telescopeConfig.telHasSwitchesB) {
				// move the mount to its switch positions
				slewingToAlignmentStar = true;
				Telescope.setMotionRate(4);
				ceAlignEnterButton.setText("Stop");
				Telescope.celestronAuxMoveToSwitches();
			} else {
				Telescope.celestronAuxEqInitStartPosition();
				skySafari.updateScope();
				cevoAlignState = kCEVOGoToNextObject;
				updateAlignStatus();
			}
		}
	}

	/**
	 * Handles the align panel's Cancel/Done button. Manual and EQ alignment leave alignment mode
	 * either way: an incomplete count only warns, and because ceNeedsAlignment is now false, the
	 * next updateScopeController switches to the main view anyway.
	 */
	private void ceCancelTouched() {
		int numStarsAligned = Telescope.getEncoderAlignmentStarCount();
		int numStarsNeeded;

		if (isManualAlignment() || telescopeConfig.telIsEqAlignB) {
			if (telescopeConfig.telIsEqAlignB) {
				numStarsNeeded = 4;
			} else {
				numStarsNeeded = 3;
			}
			ceNeedsAlignment = false;
			ceConnectWithLastButton.setEnabled(true);

			if (numStarsAligned < numStarsNeeded) {
				String msg = String.format(
						"You haven't completed aligning on %d stars.  GoTo commands may not be accurate.", numStarsNeeded);
				Utility.showAlert(skySafari, "Alignment incomplete", msg, null);
			} else {
				setViewVisibility(true, false, false);
				skySafari.startScopeTimer();
			}
		} else {
			// Auto alignment on a non-EQ mount with fewer than 3 stars returns to the connect view
			// and, if still connected, runs the disconnect path of connectTouched.
			if (numStarsAligned < 3) {
				setViewVisibility(false, true, false);
				if (Telescope.isTelescopeOpen())
					connectTouched();
			} else {
				ceNeedsAlignment = false;
				setViewVisibility(true, false, false);
			}
		}
	}

	/**
	 * Opens the settings screen for the CELESTRON_AUX mount.
	 */
	public void cevoSettingsTouched() {
		Intent intent = new Intent(skySafari, SettingsCEScopeSetupAndControlActivity.class);
		skySafari.startActivity(intent);
	}

	/**
	 * On an open CELESTRON_AUX connection, creates fresh settings and configuration objects, fills
	 * them from the mount, adjusts app settings to match and picks the first alignment state by
	 * mount type. Other connections leave all of these untouched.
	 */
	public void connectionChanged() {
		if (Telescope.isTelescopeOpen() && Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX) {
			userSettings = new UserSettings();
			telescopeConfig = new TelescopeConfig();
			Telescope.loadCelestronUserSettings(userSettings);
			Telescope.getTelescopeConfiguration(telescopeConfig);
			skySafari.settings.adjustSettingsForCelestronAuxConfig(telescopeConfig, userSettings);
			cevoAlignState = (telescopeConfig.telIsEqAlignB ? kCEVOMoveToInitialEQState : kCEVOCourseAligning);
		}
	}

	/**
	 * Re-reads the configuration into the existing objects and reuses the stored user settings, so
	 * connectionChanged must have run earlier in the connection.
	 */
	public void connectionChangedB() {
		if (Telescope.isTelescopeOpen() && Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX) {
			Telescope.getTelescopeConfiguration(telescopeConfig);
			cevoAlignState = (telescopeConfig.telIsEqAlignB ? kCEVOMoveToInitialEQState : kCEVOCourseAligning);
			skySafari.settings.adjustSettingsForCelestronAuxConfig(telescopeConfig, userSettings);
		}
	}

    /**
     * Toggles the connection. While open it disconnects, with a park or hibernate prompt where the
     * mount supports it; while closed it connects, first setting up alignment or a hibernation
     * wake-up for CELESTRON_AUX.
     */
    private void connectTouched() {
        if (Telescope.isTelescopeOpen()) {

            if (Telescope.getTelescopeType() == ScopeType.SITECH_CONTROLLER) {

                // SITECH disconnect prompt. Disconnect just disconnects; Park stops tracking and
                // records the current position as the park position; Cancel, or any other button
                // value through the default label, does nothing.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                skySafari.disconnectScope();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                MutableDouble ra = new MutableDouble();
                                MutableDouble dec = new MutableDouble();
                                MutableDouble azm = new MutableDouble();
                                MutableDouble alt = new MutableDouble();

                                Telescope.setTracking(false);
                                Telescope.readTelescope(ra, dec);
                                Telescope.fundamental2Horizon(ra.value, dec.value, azm, alt);

                                // fundamental2Horizon yields radians and settings store degrees,
                                // so π/2 rad is saved as 90.
                                skySafari.settings.setScopeParked(true);
                                skySafari.settings.setScopeParkAzm(AstroLib.RAD_TO_DEG(azm.value));
                                skySafari.settings.setScopeParkAlt(AstroLib.RAD_TO_DEG(alt.value));

                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
                builder.setTitle("Disconnect Telescope");
                builder.setMessage("Do you want to stop tracking and park the telescope after disconnecting?");

                builder.setPositiveButton("Park", listener);
                builder.setNeutralButton("Disconnect", listener);
                builder.setNegativeButton("Cancel", listener);

                AlertDialog dialog = builder.create();
                dialog.show();
                Utility.colorizeDialog(dialog);

            } else {
                if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                    // Hibernation is offered only for an aligned mount with hibernation enabled.
                    // Hibernate and Disconnect both prepare hibernation (true only for Hibernate),
                    // save the alignment and disconnect; Cancel keeps the connection.
                    if (Telescope.celestronAuxIsAligned() && skySafari.settings.isScopeCEHibernateEnabled()) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which != DialogInterface.BUTTON_NEGATIVE) {
                                    Telescope.hibernatePrepare(which == DialogInterface.BUTTON_POSITIVE);
                                    saveCelestronAuxAlignmentFile();
                                    skySafari.disconnectScope();
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
                        builder.setTitle("Disconnect Telescope");
                        builder.setMessage("Do you want to stop tracking and hibernate at your current position?");

                        builder.setPositiveButton("Hibernate", listener);
                        builder.setNeutralButton("Disconnect", listener);
                        builder.setNegativeButton("Cancel", listener);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        Utility.colorizeDialog(dialog);

                    } else {

                        skySafari.disconnectScope();
                    }

                } else {
                    skySafari.disconnectScope();
                }
            }

        } else {
			// Connecting switches the chart to real time before anything else.
			Settings settings = skySafari.settings;
			
            settings.setRealTime(true);

            if (settings.getScopeType() == ScopeType.CELESTRON_AUX) {
                // Fresh alignment: resets the mount's alignment and sets state 0, the same value
                // as kCEVOCourseAligning, before connecting.
                if (ceNeedsAlignment) {
                	Telescope.celestronAuxAlignInit();
                    cevoAlignState = 0;
                    skySafari.connectScope();
                } else {
                    // Reloads the saved alignment so the wake-up check sees the latest file.
                    readCelestronAuxAlignmentFile();
					if (Telescope.hibernateCheckWakeUp() && settings.isScopeCEHibernateEnabled()) {

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both answers connect; only Cancel first cancels the pending
								// wake-up.
								if (which == DialogInterface.BUTTON_NEGATIVE) {

									Telescope.hibernateCancelWakeUp();
								}
								skySafari.connectScope();
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
						builder.setTitle("Wake Up Telescope");
						builder.setMessage("Do you want to wake up the telescope at your current position?");
						
						builder.setPositiveButton("Wake Up", listener);
						builder.setNegativeButton("Cancel", listener);
		
						AlertDialog dialog = builder.create();
						dialog.show();
                        Utility.colorizeDialog(dialog);
						
					} else {
                    	skySafari.connectScope();
                    }
                }
            } else {
                skySafari.connectScope();
            }
        }
    }

	/**
	 * Aligns the mount on the selected object: computes its current ephemeris, converts its
	 * direction vector to spherical coordinates and passes them to alignTelescope. It then sets
	 * rate 4, picks the next state and, after the final star, shows success or failure.
	 */
	private void doFineAlign() {
		MutableDouble x = new MutableDouble();
		MutableDouble y = new MutableDouble();
		MutableDouble z = new MutableDouble();
		MutableDouble ra = new MutableDouble();
		MutableDouble dec = new MutableDouble();
		boolean lastAlignment;
		
		SkyObject skyObj = SkyChart.getSelectedObject();
		SkyChart.computeObjectEphemeris(skyObj.cSkyObjectPtr);			// compute ephemeris of object
		skyObj.getDirection(skyObj.cSkyObjectPtr, x, y, z);
		AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);

		Telescope.getEncoderAlignmentStarCount();
		int err = Telescope.alignTelescope(ra.value, dec.value);

		// Rate 4 is restored on the mount, in settings and on the slider after each aligned star.
		Telescope.setMotionRate(4);
		skySafari.settings.setScopeMotionRate(4);
		slewRateSlider.setProgress(4);

		int alignmentCount = Telescope.getEncoderAlignmentStarCount();
		int alignmentIndexFinal = 3;
		if(telescopeConfig.telIsEqAlignB)
			alignmentIndexFinal = 4;

		// Example: with an EQ mount the final index is 4, so a count of 4 after this alignment
		// marks the last star, while 3 means another object is needed.
		lastAlignment = (alignmentCount == alignmentIndexFinal);

		// Auto alignment on non-EQ mounts always returns to the course state for the next bright
		// star; manual and EQ alignment go to choosing and slewing to another object until the
		// last star, then back to the course state.
		if ((!isManualAlignment() && !telescopeConfig.telIsEqAlignB) || lastAlignment) {
			cevoAlignState = kCEVOCourseAligning;
		} else {
			cevoAlignState = kCEVOGoToNextObject;
		}
		updateAlignStatus();

		// if alignment is complete, display results
		if (lastAlignment) {
			// Re-enables the buttons that ceActionTouched disabled for the last auto star and
			// restores the Enter label before the result text is set.
			ceAlignEnterButton.setEnabled(true);
			ceAlignCancelButton.setEnabled(true);
			ceAlignEnterButton.setText("Enter");
			// Success stops the scope timer, saves the alignment for later connections and leaves
			// only Done active, since Enter is disabled in each message branch.
			if (err == 0) {
				skySafari.stopScopeTimer();
				saveCelestronAuxAlignmentFile();
				ceNeedsAlignment = false;
				ceAlignStatusLabel.setText("Alignment Succeeded");
                if (isManualAlignment()) {
                    ceAlignMessageLabel.setText("Three star alignment is complete.\nTap Done to begin using your telescope.");
                    ceAlignEnterButton.setEnabled(false);
                } else {  // auto alignment
					if(telescopeConfig.telIsEqAlignB) {
                        ceAlignMessageLabel.setText("Four star alignment is complete.\nTap Done to begin using your telescope.");
                        ceAlignEnterButton.setEnabled(false);
                    }
					else {
						ceAlignMessageLabel.setText("Matched: " + Telescope.getCelestronAuxMatchedStarNames() +
								".\nTap Done to begin using your telescope.");
						ceAlignEnterButton.setEnabled(false);
					}
                }
				ceAlignCancelButton.setText("Done");
				ceNeedsAlignment = false;
			} else {
				ceAlignStatusLabel.setText("Alignment Failed");
                if (isManualAlignment()) {
                    ceAlignMessageLabel.setText("Please start over. Select an object.  Then use the on-screen buttons to move the scope's finder to the object in the sky and tap Enter.");
                } else {  // auto alignment
					ceAlignMessageLabel.setText("Matched: " + Telescope.getCelestronAuxMatchedStarNames() +
							".\n Please start over. Use the on-screen buttons to move the finder to a bright star and tap Enter.");

				}
				// Failure keeps the panel in alignment mode and resets the mount's alignment, so
				// the star count starts again from zero.
				ceNeedsAlignment = true;
				Telescope.celestronAuxAlignInit();
			}
		}
	}

    /**
     * Enables controls from the connection and the mount's reported abilities; in CE builds the
     * generic align button stays disabled because alignment runs through the CE panel.
     */
    public void enableButtons() {
        boolean connected = Telescope.isTelescopeOpen();
        boolean canMove = Telescope.doesMove();
		boolean canSlew = Telescope.doesSlew();
		boolean canAlign = Telescope.doesAlign();

		goToButton.setEnabled(connected && canSlew);

		if (CommonActivity.SKY_SAFARI_CE) {
			alignButton.setEnabled(false);
		} else {
			alignButton.setEnabled(connected && canAlign);
		}

        lockButton.setEnabled(connected);
        slewRateSlider.setEnabled(connected && canMove);
    }

	public boolean getCENeedsAlignment() { return ceNeedsAlignment; }

	public View getSlewRatePanel() { return slewRatePanel; }

	/**
	 * Toggles between stopping a slew and slewing to the target; the Stop label itself is set by
	 * updateScopeController while a slew runs.
	 */
	private void goToTouched() {
		if (Telescope.isTelescopeSlewing()) {
			Telescope.stopTelescope();
			goToButton.setText("GoTo");
		} else {
			skySafari.slewScope();
		}
	}

	/**
	 * Any nonzero motion direction counts as moving.
	 */
	public boolean isMoving() {
		int moveDirection = Telescope.getMotionDirection(); 
		return (moveDirection != 0);
	}

    /**
     * Unlocking clears the chart's lock; locking turns the compass off and starts panning the
     * chart to the telescope. The chart is redrawn in both cases.
     */
    private void lockTouched() {
        if (SkyChart.getTelescopeLocked()) {

            lockButton.setText("Lock");
            SkyChart.setTelescopeLocked(false);

        } else {

            lockButton.setText("Unlock");

            skySafari.turnCompassOff();

            skySafari.chartView.startPanToTelescope();
        }
        skySafari.chartView.setNeedsDisplay();
    }

	/**
	 * Alignment type 1 is manual; any other value is treated as automatic.
	 */
	private boolean isManualAlignment() {
		return skySafari.settings.getScopeCEAlignmentType() == 1;
	}

	/**
	 * Press or release of a slew-pad direction. During an alignment slew, any press just stops
	 * that slew and refreshes the align text. Otherwise the move runs 50 ms later; direction and
	 * down are final so the Runnable can capture them.
	 */
	public void moveButton(final int direction, final boolean down) {
		if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX &&
				Telescope.isTelescopeSlewing() &&
				slewingToAlignmentStar) {
			Telescope.stopTelescope();
			slewingToAlignmentStar = false;
			updateAlignStatus();
		} else {
			Runnable r = new Runnable() { public void run() {
				int err = 0;
				String errMsg = null;

				// A press first stops any running slew and moves only if that stop returned 0.
				// Only error -18 gets an alert and sound; other nonzero results pass silently. A
				// release stops motion in that direction.
				if (down) {
					if (Telescope.isTelescopeSlewing()) {
						err = Telescope.stopTelescope();
					}
					if (err == 0) {
						err = Telescope.moveTelescope(direction, true);
					}

					if (err == -18) {
						errMsg = "Your scope doesn't support this command.  Use the scope's hand controller to move the scope instead.";
					}
					if (errMsg != null) {
						Utility.showAlert(skySafari, "Command Failure", errMsg, null);
						Utility.playSound(skySafari, SkySafariActivity.SCOPE_ERROR_SND, 1, skySafari.settings);
					}
				} else {
					Telescope.moveTelescope(direction, false);
				}
			}};

			Utility.runAfterDelay(r, 50);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}
	
	@Override
	public void onClick(View view) {

		// The main and CE connect buttons both clear ceNeedsAlignment, so a connection they start
		// reuses any saved alignment.
		if      (view == connectButton) {
			ceNeedsAlignment = false;
			connectTouched();
		}
		else if (view == goToButton)
			goToTouched();
		else if (view == alignButton)
			alignTouched();
		else if (view == lockButton)
			lockTouched();
		else if (view == ceConnectWithLastButton) {
			ceNeedsAlignment = false;
			connectTouched();
		}
		else if (view == ceConnectAndAlignButton) {
			// The flag is set only while disconnected; pressing this while connected runs the
			// disconnect path and keeps the current flag.
			if (!Telescope.isTelescopeOpen()) ceNeedsAlignment = true;
			connectTouched();
		}
		else if (view == ceAlignEnterButton)
			ceActionTouched();
		else if (view == ceAlignCancelButton)
			ceCancelTouched();
		else if (view == settingsButton)
            cevoSettingsTouched();
	}
	

    /**
     * Only user drags change the rate; slider changes made in code report fromUser false and are
     * ignored here. Progress is zero-based, so progress 3 stores rate 4, which is sent to an open
     * telescope; a -18 result shows an alert.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {

			Settings settings = skySafari.settings;
			settings.setScopeMotionRate(progress + 1);

			if( Telescope.isTelescopeOpen()) {
				int err = Telescope.setMotionRate(settings.getScopeMotionRate());
				String errMsg = null;

				if (err == -18) {
					errMsg = "Your scope doesn't support this command.  Use the scope's hand controller to set the motion rate.";
				}
				if (errMsg != null) {
					Utility.showAlert(skySafari, "Command Error", errMsg, null);
				}
			}
		}
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

	/**
	 * Shows the CE settings button only for CELESTRON_AUX mounts, and relabels Cancel/Done by
	 * alignment type while the align view is hidden, in case settings changed.
	 */
	public void onResume() {
		if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX)
			settingsButton.setVisibility(View.VISIBLE);
		else
			settingsButton.setVisibility(View.GONE);

		if (controlCEAlignView.getVisibility() != View.VISIBLE) ceAlignCancelButton.setText(isManualAlignment() ? "Done"
				: "Cancel");
	}
	
	/**
	 * Builds the same app storage path that the save method uses, so a saved alignment is found on
	 * the next read; the telescope library's status code is returned.
	 */
	private int readCelestronAuxAlignmentFile() {

		File directory = new File(Environment.getExternalStorageDirectory(), SkySafariActivity.appExternalStorageName());
		File celestronFile = new File(directory, "Celestron.dat");

		return Telescope.readCelestronAuxAlignment(celestronFile.getAbsolutePath());
	}

	

	/**
	 * Writes the mount's alignment to the shared Celestron.dat path; any nonzero status shows an
	 * alert but does not stop the caller.
	 */
	public void saveCelestronAuxAlignmentFile() {
        
        File directory = new File(Environment.getExternalStorageDirectory(), SkySafariActivity.appExternalStorageName());
        File celestronFile = new File(directory, "Celestron.dat");

        int error = Telescope.writeCelestronAuxAlignment(celestronFile.getAbsolutePath());
        if (error != 0) {
            Utility.showAlert(skySafari, "Failed to save Celestron AUX alignment file. Not critical, but you'll need to realign every time you reconnect to the scope.", null);
        }

	}

	
	/**
	 * System 1 shows RA/Dec titles and 2 shows Azm/Alt; any other value leaves the titles
	 * unchanged.
	 */
	public void scopeCoordSystemChanged() {
		Settings settings = skySafari.settings;
		
		if (settings.getScopeCoordSystem() == 1) {
			this.raAzTitleLabel.setText("RA:");
			this.decAltTitleLabel.setText("Dec:");

		} else if (settings.getScopeCoordSystem() == 2) {
			this.raAzTitleLabel.setText("Azm:");
			this.decAltTitleLabel.setText("Alt:");
		}
	}
	
	public void setLocked(boolean locked) {
		String title = (locked ? "Unlock" : "Lock");
		lockButton.setText(title);
	}

    /**
     * Hides or shows the control, slew pad and rate panels together and repositions chart buttons
     * for the new layout; if no mount is connected, the next updateScopeController hides the pads
     * again.
     */
    public void setUIHidden(boolean hidden) {
        int val = hidden ? View.GONE : View.VISIBLE;
        controlView.setVisibility(val);
        slewPadHolder.setVisibility(val);
        slewRatePanel.setVisibility(val);

        skySafari.positionChartButtons();
    }

	/**
	 * Shows the selection (main), connect and align subviews as requested. On a portrait phone the
	 * align view is narrowed to fit between the two slew pads: a chart 720 wide with 200-wide pads
	 * gives 720 - 400 - 10 = 310, capped at initialAlignWidth.
	 */
	private void setViewVisibility(boolean showSelectionView, boolean showConnectView, boolean showAlignView) {

		int w, h;

		// on portrait phones, narrow the align view so it fits between the slew pads
		if(showAlignView && !SkySafariActivity.isRunningOnTablet(skySafari)) {
			w = skySafari.chartView.getWidth();
			h = skySafari.chartView.getHeight();
			if(w < h) {
				int slewPadWidth = skySafari.scopeLeftSlewPad.getLayoutParams().width;
				int newWidth = w-slewPadWidth*2-10;
				if(newWidth > initialAlignWidth)
					newWidth = initialAlignWidth;

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) controlCEAlignView.getLayoutParams();
				layoutParams.width = newWidth;
				controlCEAlignView.setLayoutParams(layoutParams);
			}
		}

		if (showAlignView) {
			ceAlignEnterButton.setEnabled(true);
			ceAlignCancelButton.setText(isManualAlignment() ? "Done" : "Cancel");
			// These checks run before the visibilities change, so they see the previous state: the
			// meridian setting is saved only when the align view is opening for an EQ mount and
			// restored only when a visible align view closes.
			if (controlCEAlignView.getVisibility() != View.VISIBLE && telescopeConfig.telIsEqAlignB) {
				oldDrawMeridian = SkyChart.getDrawMeridianLine();
				SkyChart.setDrawMeridianLine(true);
			}
		} else if (controlCEAlignView.getVisibility() == View.VISIBLE && telescopeConfig.telIsEqAlignB) {
			SkyChart.setDrawMeridianLine(oldDrawMeridian);
		}

		controlMainView.setVisibility(showSelectionView ? View.VISIBLE : View.GONE);
		controlCEConnectView.setVisibility(showConnectView ? View.VISIBLE : View.GONE);
		controlCEAlignView.setVisibility(showAlignView ? View.VISIBLE : View.GONE);

		// Showing the connect view re-enables both align buttons, which a pending last-star step
		// may have disabled.
		if (showConnectView) {
			ceAlignEnterButton.setEnabled(true);
			ceAlignCancelButton.setEnabled(true);
		}

		if (CommonActivity.SKY_SAFARI_CE || CommonActivity.SKY_PORTAL) {
			skySafari.setupAllowRotation();
		}
	}
	
    /**
     * Reveals the slew pad and rate panel only if they are hidden and a connected mount can move.
     */
    public void showSlewButtons() {
        if (slewPadHolder.getVisibility() != View.VISIBLE) {

            boolean connected = Telescope.isTelescopeOpen();
            boolean canMove = Telescope.doesMove();

            if (connected && canMove) {
                slewPadHolder.setVisibility(View.VISIBLE);
                slewRatePanel.setVisibility(View.VISIBLE);

                skySafari.positionChartButtons();
            }
        }
    }

    /**
     * Toggles whether GoTo targets the chart centre. When the flag is true it is about to become
     * false, so the selected object's name is shown again; otherwise the label reads Chart Center.
     */
    public void targetTapped() {
        if (skySafari.slewToChartCenter) {
            //  slew to selected object
            updateSelectedObject();

        } else {
            currentObjectLabel.setText("Chart Center");
        }
        skySafari.slewToChartCenter = !skySafari.slewToChartCenter;
    }

	/**
	 * Fills the align panel's status line, message and button label from the star count, alignment
	 * type and state. Example: an EQ auto alignment with 2 stars reads "2 of 4 Stars Aligned" and,
	 * in the GoToNextObject state, asks for a western object.
	 */
	public void updateAlignStatus() {
		String statusMsg;
		int objectsNeeded;
		if (telescopeConfig.telIsEqAlignB)
			objectsNeeded = 4;
		else
			objectsNeeded = 3;

		int alignmentCount = Telescope.getEncoderAlignmentStarCount();
		if (isManualAlignment()) {
			statusMsg = "Objects Aligned: %d";
			ceAlignStatusLabel.setText(String.format(statusMsg, alignmentCount));
		} else {
			statusMsg = "%d of %d Stars Aligned";
			ceAlignStatusLabel.setText(String.format(statusMsg, alignmentCount, objectsNeeded));
		}

		String alignMsg = "";
        String alignBtnLabel = "";
		if (cevoAlignState == kCEVOFineAligning) {
            if (isManualAlignment()) {
                alignMsg = "Use the on-screen buttons to center the object in the eyepiece and tap Align.";
                alignBtnLabel = "Align";
            } else {
                alignMsg = "Use the on-screen buttons to center the bright star in the eyepiece and tap Align.";
                alignBtnLabel = "Align";
			}
		} else if (cevoAlignState == kCEVOCourseAligning) {
            if (isManualAlignment()) {
                if (alignmentCount == 0) {
                    alignMsg = "Tap an object in the chart to select it.  Then use the on-screen buttons to move the scope's finder to the object in the sky and tap Enter.";
                } else {
                    alignMsg = "Use the on-screen buttons to move the scope's finder to the object in the sky and tap Enter.";
                }
			} else {
                alignMsg = "Use the on-screen buttons to move the scope's finder to a bright star and tap Enter.";
			}
            alignBtnLabel = "Enter";
		} else if (cevoAlignState == kCEVOGoToNextObject) {

			if (telescopeConfig.telIsEqAlignB) {

				if (alignmentCount < 2)
					alignMsg = "Tap an object in the EASTERN half of the chart to select it.  Then tap Go To to move the scope close to the object.";
				else
					alignMsg = "Tap an object in the WESTERN half of the chart to select it.  Then tap Go To to move the scope close to the object.";
			} else
				alignMsg = "Tap another object in the chart to select it.  Then tap Go To to move the scope close to the object.";
            alignBtnLabel = "Go To";
        } else if (cevoAlignState == kCEVOMoveToInitialEQState) {
			if (telescopeConfig.telHasSwitchesB) {
				alignMsg = "Tap OK to move to mount to its initial postion.";
			} else {
				// A latitude of zero or more is treated as the northern hemisphere for the
				// start-position instructions.
				if (SkyChart.getLatitude() >= 0) {
					if (skySafari.settings.getScopeCEWedgeAlignment())
						alignMsg = "Set telescope to the index marks. Optical tube should be level to the base, pointing towards the SOUTH.  Tap OK when done.";
					else
						alignMsg = "Manually move the scope so it is pointing North with the counterweight down.  Tap OK when done.";
				} else {
					if (skySafari.settings.getScopeCEWedgeAlignment())
						alignMsg = "Set telescope to the index marks. Optical tube should be level to the base, pointing towards the NORTH.  Tap OK when done.";
					else
						alignMsg = "Manually move the scope so it is pointing South with the counterweight down.  Tap OK when done.";
				}
			}
			alignBtnLabel = "OK";
        }
        ceAlignMessageLabel.setText(alignMsg);
        ceAlignEnterButton.setText(alignBtnLabel);
	}
	
	/**
	 * Refreshes the panel from telescope state. If an alignment slew has just ended, it only
	 * advances the alignment state and refreshes the align text for that call; otherwise it
	 * updates views, coordinates, button labels and the slider.
	 */
	public void updateScopeController() {
		Settings settings = skySafari.settings;
		
		// A flag still set while the mount has stopped means the alignment slew is done: a switch
		// move finishes the EQ start position and moves on to choosing an object, and any other
		// slew goes to the course state.
		if (slewingToAlignmentStar && !Telescope.isTelescopeSlewing()) {
			slewingToAlignmentStar = false;
			if (cevoAlignState == kCEVOMoveToInitialEQState) {
				// putting EQ mount in initial position
				Telescope.celestronAuxEqInitStartPosition();
				cevoAlignState = kCEVOGoToNextObject;
			} else {
				cevoAlignState = kCEVOCourseAligning;
			}
			updateAlignStatus();
		} else {
			
			if (Telescope.isTelescopeOpen()) {
                if (statusView.getVisibility() != View.VISIBLE) {
                    statusView.setVisibility(View.VISIBLE);
                }
                
                // Slew pads follow the control view's visibility, and only for mounts that can
                // move.
                int visibility = (controlView.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE;
                if (Telescope.doesMove() && (slewPadHolder.getVisibility() != visibility)) {
                    slewPadHolder.setVisibility(visibility);
                    slewRatePanel.setVisibility(visibility);

                    skySafari.positionChartButtons();
				}

				// For CELESTRON_AUX, ceNeedsAlignment chooses between the align view and the main
				// view; updateAlignStatus runs first so the align view opens with current text.
				if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX) {
					if (ceNeedsAlignment) {
						if (controlCEAlignView.getVisibility() != View.VISIBLE) {
							updateAlignStatus();
							setViewVisibility(false, false, true);
						}
					} else {
						if (controlMainView.getVisibility() != View.VISIBLE) {
							setViewVisibility(true, false, false);
						}
					}
				}

				double ra = Telescope.getTelescopeRA();
				double dec = Telescope.getTelescopeDec();

				// Converts the telescope's position for display: RA/Dec via
				// fundamental2Equatorial, or azimuth/altitude with refraction added when the chart
				// applies it.
				if (settings.getScopeCoordSystem() == 1) {

					MutableDouble raObj = new MutableDouble();
					MutableDouble decObj = new MutableDouble();
					SkyChart.fundamental2Equatorial(ra, dec, raObj, decObj);
					
					String raStr = SkyChart.formatRightAscension(raObj.value);
					raAzLabel.setText(raStr);
					raAzTitleLabel.setText("RA:");

					String decStr = SkyChart.formatDeclination(decObj.value);
					decAltLabel.setText(decStr);
					decAltTitleLabel.setText("Dec:");

				} else if (settings.getScopeCoordSystem() == 2) {
					
					MutableDouble altObj = new MutableDouble();
					MutableDouble azmObj = new MutableDouble();
					SkyChart.convertCoordinates(0, 2,
								ra, dec, azmObj, altObj);

					double alt = altObj.value;
					double azm = azmObj.value;

					if (SkyChart.getRefraction()) {
						alt += AstroLib.AARefractionAngle(alt, 1010.0, 10.0, true);
					}

					String azmStr = SkyChart.formatAzimuth(azm);
					raAzLabel.setText(azmStr);
					raAzTitleLabel.setText("Azm:");

					String altStr = SkyChart.formatAltitude(alt);
					decAltLabel.setText(altStr);
					decAltTitleLabel.setText("Alt:");
				}

				// While a connection is in progress, the connect buttons are disabled and the one
				// matching ceNeedsAlignment shows Connecting...; otherwise they are re-enabled
				// with their normal labels.
				if (skySafari.connectingScope) {
					if (connectButton.isEnabled()) 
						connectButton.setEnabled(false);
					connectButton.setText("Connecting...");
					if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX) {
						ceConnectAndAlignButton.setEnabled(false);
						ceConnectWithLastButton.setEnabled(false);
						if (ceNeedsAlignment)
							ceConnectAndAlignButton.setText("Connecting...");
						else
							ceConnectWithLastButton.setText("Connecting...");
					}
				} else {
					if (!connectButton.isEnabled()) 
						connectButton.setEnabled(true);
					connectButton.setText("Disconnect");
					if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX) {
						ceConnectAndAlignButton.setEnabled(true);
						ceConnectWithLastButton.setEnabled(true);
						if (ceNeedsAlignment)
							ceConnectAndAlignButton.setText("Connect and Align");
						else
							ceConnectWithLastButton.setText("Connect");
					}
				}
				
				if (Telescope.isTelescopeSlewing()) {
					goToButton.setText("Stop");
				} else {
					goToButton.setText("GoTo");
				}
				
				setLocked(SkyChart.getTelescopeLocked());
				
			} else {
                // Disconnected: hides status and slew panels, shows the CE connect view for
                // CELESTRON_AUX and blanks the coordinate readouts.
                if (statusView.getVisibility() == View.VISIBLE) {
                    statusView.setVisibility(View.GONE);
                }

                if (slewPadHolder.getVisibility() == View.VISIBLE) {
                    slewPadHolder.setVisibility(View.GONE);
                    slewRatePanel.setVisibility(View.GONE);

                    skySafari.positionChartButtons();
                }
				if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX) {
					if (controlCEConnectView.getVisibility() != View.VISIBLE) {
						setViewVisibility(false, true, false);
					}
				}
				
				raAzLabel.setText("");
				decAltLabel.setText("");
	
				if (skySafari.connectingScope) {
					connectButton.setText("Connecting...");
					if (connectButton.isEnabled()) 
						connectButton.setEnabled(false);
					if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX) {
						ceConnectAndAlignButton.setEnabled(false);
						ceConnectWithLastButton.setEnabled(false);
						if (ceNeedsAlignment)
							ceConnectAndAlignButton.setText("Connecting...");
						else
							ceConnectWithLastButton.setText("Connecting...");
					}
				} else {
					if (!connectButton.isEnabled()) 
						connectButton.setEnabled(true);
					connectButton.setText("Connect");
					if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX) {
						ceConnectAndAlignButton.setText("Connect and Align");
						ceConnectWithLastButton.setText("Connect");
						ceConnectAndAlignButton.setEnabled(true);
						ceConnectWithLastButton.setEnabled(true);
					}
				}
				
				goToButton.setText("GoTo");

				lockButton.setText("Lock");
			}
	
			// Keeps the slider at rate - 1 and calls setProgress only when they differ. Progress
			// is an int, so adding 0.49 and casting returns it unchanged: progress 3 gives 3,
			// which matches a stored rate of 4.
			int value = settings.getScopeMotionRate() - 1;
			if (value != (int) (slewRateSlider.getProgress() + 0.49))
				slewRateSlider.setProgress(value);
		}
	}

	/**
	 * Shows the selected object's name and first description; with no selection, the label keeps
	 * its previous text. The one-element array receives the description from
	 * getSkyObjectDescription.
	 */
	public void updateSelectedObject() {
		  String[] descriptions = new String[1];
	
		  // display the name of the selected object

		  SkyObjectID skyObjectID = SkyChart.getSelectedObjectID();
		  if (skyObjectID != null) {

			SkyChart.getSkyObjectDescription(skyObjectID, descriptions, true, true);

			String selectedObjectName = SkyChart.getSkyObjectName(skyObjectID, false);
			currentObjectLabel.setText(selectedObjectName + " " + descriptions[0]);
		   }

	}
}
