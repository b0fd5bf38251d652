/*
 * Drives the telescope control panel on the chart screen: it wires the panel's buttons, rate
 * slider and layout listener to this object, turns taps into Telescope and SkyChart calls, and
 * keeps labels, enablement and panel visibility in step with the connection. For the AUX scope
 * type it also runs a multi-step alignment state machine held in cevoAlignState. ceActionTouched
 * and ceCancelTouched advance or abandon it on taps, updateScopeController polls mount and camera
 * status and moves it on, and updateAlignStatus redraws the align panel from the current state.
 * Three panels share one area (main controls, connect choices, align steps), and setViewVisibility
 * switches between them. Progress reported by the mount reaches the panel only when
 * updateScopeController is called.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scope.UserSettings;

import java.io.File;

/**
 * A helper class for controlling the scope: the scope control panel, the
 * Celestron connect and align panels and the slew pads. The scope more popup
 * is handled by the
 * {@link com.norvelin.skysafari.ScopeMoreFragment} class.
 */
public class ScopeController implements ScopeMoreFragment.GoToListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        View.OnTouchListener, View.OnLayoutChangeListener, Constants {
    /**
     * Owning activity. It supplies the views, the settings and the connect, disconnect and slew
     * operations this class delegates to, and every handler dereferences it.
     */
    private SkySafariActivity skySafari;
    /**
     * Meridian-line setting captured when the align panel opens for an equatorially aligned mount
     * outside alignment type 3. It is restored when the panel closes, except under SKY_PORTAL,
     * where the line is switched off instead.
     */
    private boolean oldDrawMeridian;
    private ImageButton ssagTrackingButton;
    private Button connectButton;
    private Button goToButton;
    private Button alignButton;
    private Button lockButton;
    private Button moreButton;
    private Button settingsButton;

    /**
     * Outer control container. Its visibility decides whether updateScopeController shows the slew
     * pads, and changes to its bounds reposition the chart buttons through onLayoutChange.
     */
    private View controlView;
    /**
     * Every call to setViewVisibility in this class shows one of these three panels. Their
     * visibility is also read back as the current mode: doingCEAlignment, onResume and
     * updateScopeController test it.
     */
    private View controlMainView;
    private View controlCEConnectView;
    private View controlCEAlignView;
    /**
     * Holder for the slew pads. showSlewButtons returns early while it is visible, so callers that
     * want the pads re-chosen must hide it first, as tiltToSlewChanged does.
     */
    private View slewPadHolder;
    private View ssagTrackingView;
    private View ssagStatusView;
    private View slewRatePanel;
    /**
     * Align panel width taken from the layout at construction. It is the upper bound when
     * setViewVisibility narrows the panel to fit between the slew pads in portrait, so it has to
     * be read before any narrowing happens.
     */
    private int initialAlignWidth;

    // CE Alignment controls
    private Button ceConnectWithLastButton;
    private Button ceConnectAndAlignButton;
    /**
     * Multipurpose step button. Its label and effect follow cevoAlignState (Enter, Align, GoTo,
     * OK, Stop, Disconnect), and updateAlignStatus hides it whenever the chosen label is empty.
     */
    private Button ceAlignActionButton;
    /**
     * Labelled Cancel or Done by resetCancelButton and by the completion paths. Both labels lead
     * to ceCancelTouched, which works out what to do from the state and the alignment point count.
     */
    private Button ceAlignCancelOrDoneButton;
    private TextView ceAlignStatusLabel;
    private TextView ceAlignMessageLabel;

    private TextView ssagTrackingStatus;
    private TextView ssagStatusLabel;

    /**
     * Created and filled by connectionChanged for an open AUX connection and null before that.
     * connectionChangedB writes into this existing object, and the align methods read its fields
     * without a null check, so they depend on connectionChanged having run first.
     */
    private TelescopeConfig telescopeConfig;
    /**
     * Loaded from the mount in connectionChanged and passed again, unchanged, to the settings
     * adjustment in connectionChangedB.
     */
    private UserSettings userSettings;

    // Set when the user chose to connect and align rather than connect
    // with the last saved alignment
    private boolean ceNeedsAlignment = false;
    /**
     * Cleared once a camera alignment succeeds and is saved. Otherwise it is only changed through
     * setCENeedNewAlignment.
     */
    private boolean ceNeedNewAlignment = false;
    /**
     * Set when this class starts a slew or move that the align flow waits on.
     * updateScopeController clears it once the mount stops slewing and advances the state, and a
     * slew-pad press during such a slew only stops it.
     */
    private boolean slewingToAlignmentStar = false;
    /**
     * Records that the camera alignment start position was set up. While true, OK in
     * STARSENSESTART restarts the camera alignment instead of setting it up again. A new
     * connect-and-align resets it.
     */
    private boolean positionStarSenseInitialized = false;

    /**
     * Last camera and goto states seen by updateScopeController. The progress text is rewritten
     * only when one of these changes. Being static, they are shared by every instance of this
     * class.
     */
    static private int telAisCameraState = 0;
    static private int telAlignGotoState = 0;

    /**
     * Out-parameter holders that Telescope.getStarSenseAlignStatus fills on each poll. They are
     * public static objects, so other code sees the values from the most recent poll.
     */
    static public MutableInt curAlignStepObj = new MutableInt();
    static public MutableInt curAisCameraStateObj = new MutableInt();
    static public MutableInt curAlignGotoStateObj = new MutableInt();
    static public MutableInt curStarSenseAlignStateObj = new MutableInt();
    static public MutableInt lastPlateCountObj = new MutableInt();

    /**
     * Only stored and returned through its getter and setter here. The visibility code in this
     * class reads settings.isScopeTiltToSlew instead.
     */
    private boolean tiltToSlewOn;

    /**
     * Progress is zero-based while the motion rate is one-based: progress p stands for rate p + 1,
     * so rate 4 is shown as progress 3.
     */
    private SeekBar slewRateSlider;

    /**
     * Looks up the child views on the activity, registers this object as their listener, then
     * syncs enablement and labels once so the panel is correct before the first poll.
     */
    public ScopeController(SkySafariActivity skySafari) {
        this.skySafari = skySafari;
        controlView = skySafari.scopeControlView;
        controlMainView = skySafari.scopeControlMainView;
        controlCEConnectView = skySafari.scopeControlCEConnectView;
        controlCEAlignView = skySafari.scopeControlCEAlignView;
        slewPadHolder = skySafari.scopeSlewPadHolder;

        // Read here, before setViewVisibility can shrink the panel. A later read would return the
        // narrowed width instead of the layout's own.
        initialAlignWidth = controlCEAlignView.getLayoutParams().width;

        ssagTrackingView = skySafari
                .findViewById(R.id.scopeControl_ssagTrackingView);
        ssagTrackingButton = (ImageButton) skySafari
                .findViewById(R.id.scopeControl_ssagTrackingButton);
        ssagTrackingStatus = (TextView) skySafari
                .findViewById(R.id.scopeControl_ssagTrackingStatus);

        ssagStatusView = skySafari.findViewById(R.id.scopeControl_ssagStatusView);
        ssagStatusLabel = (TextView) skySafari.findViewById(R.id.scopeControl_ssagStatusLabel);

        slewRateSlider = (SeekBar) skySafari
                .findViewById(R.id.scopeControl_rateSeekBar);
        slewRatePanel = skySafari.findViewById(R.id.scopeControl_ratePanel);
        // Starts hidden. showSlewButtons and updateScopeController reveal it only when a connected
        // scope reports it can move.
        slewRatePanel.setVisibility(View.GONE);

        connectButton = (Button) skySafari
                .findViewById(R.id.scopeControl_connect);
        goToButton = (Button) skySafari.findViewById(R.id.scopeControl_goTo);
        alignButton = (Button) skySafari.findViewById(R.id.scopeControl_align);
        lockButton = (Button) skySafari.findViewById(R.id.scopeControl_lock);
        moreButton = (Button) skySafari.findViewById(R.id.scopeControl_more);
        // celestron control to align buttons
        ceConnectWithLastButton = (Button) skySafari
                .findViewById(R.id.scopeControl_ceConnect);
        ceConnectAndAlignButton = (Button) skySafari
                .findViewById(R.id.scopeControl_ceConnectAndAlign);
        ceAlignActionButton = (Button) skySafari
                .findViewById(R.id.scopeControl_ceAlignEnter);
        ceAlignCancelOrDoneButton = (Button) skySafari
                .findViewById(R.id.scopeControl_ceAlignCancel);
        ceAlignStatusLabel = (TextView) skySafari
                .findViewById(R.id.scopeControl_ceAlignStatusLabel);
        ceAlignMessageLabel = (TextView) skySafari
                .findViewById(R.id.scopeControl_ceAlignMessageLabel);

        settingsButton = (Button) skySafari
                .findViewById(R.id.scopeControl_settingsBtn);

        // Connect buttons
        connectButton.setOnClickListener(this);
        goToButton.setOnClickListener(this);
        alignButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // CE controls
        ceConnectWithLastButton.setOnClickListener(this);
        ceConnectAndAlignButton.setOnClickListener(this);
        ceAlignActionButton.setOnClickListener(this);
        ceAlignCancelOrDoneButton.setOnClickListener(this);
        slewRateSlider.setOnSeekBarChangeListener(this);
        settingsButton.setOnClickListener(this);
        ssagTrackingButton.setOnClickListener(this);

        // Lets chart buttons follow the control panel whenever its layout bounds change.
        controlView.addOnLayoutChangeListener(this);

        ceConnectWithLastButton.setEnabled(true);
        // enableButtons sets what is usable for the current connection, then updateScopeController
        // brings the labels and panels into line with it.
        enableButtons();
        updateSelectedObject();
        updateScopeController();
        scopeCoordSystemChanged();
    }

    /**
     * Dispatches by view identity. The main connect button and the connect-with-last button both
     * clear ceNeedsAlignment, so a new connection loads the saved alignment instead of starting a
     * fresh one.
     */
    @Override public void onClick(View view) {
        if (view == connectButton) {
            ceNeedsAlignment = false;
            connectTouched();
        } else if (view == ssagTrackingButton) {
            toggleSSAGTrackingTouched();
        } else if (view == goToButton) {
            goToTouched();
        } else if (view == alignButton) {
            alignTouched();
        } else if (view == lockButton) {
            lockTouched();
        } else if (view == moreButton) {
            showMorePanel();
        } else if (view == ceConnectWithLastButton) {
            ceNeedsAlignment = false;
            connectTouched();
        } else if (view == ceConnectAndAlignButton) {
            // The new-alignment flag is set only when no scope is open. When one is open,
            // connectTouched takes its disconnect path and the flag keeps its old value.
            if (!Telescope.isTelescopeOpen()) {
                ceNeedsAlignment = true;
            }
            connectTouched();
        } else if (view == ceAlignActionButton) {
            ceActionTouched();
        } else if (view == ceAlignCancelOrDoneButton) {
            ceCancelTouched();
        } else if (view == settingsButton) {
            cevoSettingsTouched();
        }
    }

    /**
     * Only drags by the user change the rate. The align flow's own setProgress calls arrive with
     * fromUser false and are not sent back to the mount. Example: dragging to progress 5 stores
     * rate 6 and, when connected, sends 6 to the mount.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (fromUser) {
            Settings settings = skySafari.settings;
            settings.setScopeMotionRate(progress + 1);
            if (Telescope.isTelescopeOpen()) {
                int ret = Telescope.setMotionRate(settings.getScopeMotionRate());
                String errMsg = null;
                // Only -18 is given a message, the hand-controller one. Other nonzero results from
                // setMotionRate are not reported.
                if (ret == -18) {
                    errMsg = skySafari
                            .getString(R.string.scope_notsupportingcomusehandcontr);
                }
                if (errMsg != null) {
                    Utility.showAlert(skySafari,
                            skySafari
                                    .getString(R.string.scope_commanderror),
                                    errMsg, null);
                }
            }
        }
    }

    @Override public void onLayoutChange(View view, int left, int top,
            int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Repositions the chart buttons when the control panel's bounds change, so they stay clear
        // of it.
        if ((skySafari != null && left != oldLeft) || right != oldRight ||
                top != oldTop || bottom != oldBottom) {
            skySafari.positionChartButtons();
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Returning false leaves the event unconsumed, so it carries on to the view's other handlers.
     */
    @Override public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * Called from the more panel with a chosen target. The target is converted to horizon
     * coordinates first. A negative altitude is refused without calling the slew, by reusing code
     * -19 so the below-horizon message path is taken. On any nonzero result, even one with no
     * message, the more panel is opened again.
     */
    @Override public void goToRADec(double ra, double dec) {
        MutableDouble az = new MutableDouble();
        MutableDouble alt = new MutableDouble();
        Telescope.fundamental2Horizon(ra, dec, az, alt);
        int ret;
        // Only the sign matters here, so the check holds whatever angle unit fundamental2Horizon
        // writes into alt.
        if (alt.value < 0) {
            ret = -19;
        } else {
            ret = SkyChart.slewTelescope(ra, dec);
        }
        // Codes map to messages: -18 unsupported command, -19 below horizon, -20 out of reach, -21
        // and -22 invalid coordinates. Any other nonzero code shows no alert and plays no sound.
        if (ret != 0) {
            String errMsg = null;
            if (ret == -18) {
                errMsg = skySafari
                        .getString(R.string.scope_notsupcommandusehandcontroller);
            } else if (ret == -19) {
                errMsg = skySafari.getString(R.string.scope_cantslewbelowhorizon);
            } else if (ret == -20) {
                errMsg = skySafari.getString(R.string.scope_cantslewoutofreach);
            } else if (ret == -21 || ret == -22) {
                errMsg = skySafari.getString(R.string.scope_cantslewinvalidcoord);
            }
            if (errMsg != null) {
                Utility.showAlert(skySafari,
                        skySafari.getString(R.string.scope_cantslewalerttitle),
                        errMsg, null);
                Utility.playSound(skySafari, R.raw.scope_error, 1.0f, skySafari.settings);
            }
            // Reopens the more panel after a failed slew, whether or not an alert was shown.
            showMorePanel();
        }
    }

    /**
     * Each call adds a new fragment with this object as its GoTo listener, so goToRADec receives
     * the target chosen there.
     */
    private void showMorePanel() {
        ScopeMoreFragment moreFragment = new ScopeMoreFragment();
        moreFragment.goToListener = ScopeController.this;
        CommonFragment.addFragment(moreFragment, R.id.mainContentView);
    }

    /**
     * Empty. It is called from the constructor and from targetTapped, so any body added here runs
     * at those points.
     */
    public void updateSelectedObject() {
    }

    /**
     * Empty. It is called once from the constructor.
     */
    public void scopeCoordSystemChanged() {
    }

    /**
     * Shows either the tilt to slew button or the left and right slew pads,
     * hiding all of them while a StarSense alignment is imaging and solving.
     */
    private void adjustSlewBtnVisibility() {
        boolean tiltOn = skySafari.settings.isScopeTiltToSlew();
        // Hiding is limited to alignment type 3 in the IMAGEANDSOLVE state. The right pad's
        // condition is the left pad's written the other way round: visible only when tilt is off
        // and nothing is hidden.
        boolean hideSlews = (getAlignmentType() == 3 &&
                cevoAlignState == CEVO_ALIGNSTATE_IMAGEANDSOLVE);
        skySafari.scopeTiltToSlewBtn.setVisibility(tiltOn && !hideSlews ?
                View.VISIBLE : View.GONE);
        skySafari.scopeLeftSlewPad.setVisibility(!tiltOn && !hideSlews ?
                View.VISIBLE : View.GONE);
        skySafari.scopeRightSlewPad.setVisibility(tiltOn || hideSlews ?
                View.GONE : View.VISIBLE);
    }

    public boolean isTiltToSlewOn() {
        return tiltToSlewOn;
    }

    /**
     * Only stores the flag. Pad visibility follows settings.isScopeTiltToSlew, and a change there
     * is applied by tiltToSlewChanged.
     */
    public void setTiltToSlewOn(boolean tiltToSlewOn) {
        this.tiltToSlewOn = tiltToSlewOn;
    }

    public void tiltToSlewChanged() {
        // The holder is hidden first because showSlewButtons returns early while it is visible.
        // This forces the pads to be chosen again for the new tilt setting.
        slewPadHolder.setVisibility(View.GONE);
        showSlewButtons();
    }

    /**
     * Switches which of the three panels shows. Opening the align panel on a phone in portrait
     * narrows it to fit between the slew pads. For an equatorially aligned mount outside alignment
     * type 3, opening it forces the meridian line on and closing it restores the line. The
     * meridian work runs only on an actual visibility change, so a repeat call cannot overwrite
     * oldDrawMeridian with the forced-on value.
     */
    private void setViewVisibility(boolean main, boolean connect,
            boolean ceAlign) {
        if (ceAlign && !SkySafariActivity.isRunningOnTablet(skySafari)) {
            int chartWidth = skySafari.chartView.getWidth();
            // Width smaller than height is treated as portrait. Landscape and tablets keep
            // whatever width the panel already has.
            if (chartWidth < skySafari.chartView.getHeight()) {
                int slewPadWidth = skySafari.scopeLeftSlewPad
                        .getLayoutParams().width;
                // In portrait the align view has to fit between the two
                // slew pads, less a small margin.
                int alignViewMargin = 10;
                // Example: a 720-pixel chart with 200-pixel pads leaves 720 - 400 - 10 = 310. With
                // an initial width of 400, the panel gets min(400, 310) = 310.
                int alignWidthForSlewPads = chartWidth - 2 * slewPadWidth;
                alignWidthForSlewPads -= alignViewMargin;

                int alignWidth = Math.min(initialAlignWidth,
                        alignWidthForSlewPads);

                // update LayoutParams
                LinearLayout.LayoutParams alignParams;
                alignParams = (LinearLayout.LayoutParams) controlCEAlignView
                        .getLayoutParams();
                alignParams.width = alignWidth;
                controlCEAlignView.setLayoutParams(alignParams);
            }
        }
        if (ceAlign) {
            // Every request for the align panel re-enables the action button and recomputes the
            // Cancel or Done label, even when the panel is already showing.
            ceAlignActionButton.setEnabled(true);
            resetCancelButton();
            // The setting is saved only on the hidden-to-shown change. This keeps oldDrawMeridian
            // holding the user's value, not the forced one.
            if (controlCEAlignView.getVisibility() != View.VISIBLE) {
                if (telescopeConfig.telIsEqAlignB &&
                        getAlignmentType() != 3) {
                    oldDrawMeridian = SkyChart.getDrawMeridianLine();
                    SkyChart.setDrawMeridianLine(true);
                }
            }
        } else if (controlCEAlignView.getVisibility() == View.VISIBLE) {
            // Then we are turning off the CE Align view so if it is a equatorial
            // mount then we need to restore the meridian line
            if (telescopeConfig.telIsEqAlignB &&
                    getAlignmentType() != 3) {
                // SKY_PORTAL builds switch the line off rather than putting back the saved value.
                if (CommonActivity.SKY_PORTAL) {
                    SkyChart.setDrawMeridianLine(false);
                } else {
                    SkyChart.setDrawMeridianLine(oldDrawMeridian);
                }
            }
        }
        controlMainView.setVisibility(main ? View.VISIBLE : View.GONE);
        controlCEConnectView.setVisibility(connect ? View.VISIBLE : View.GONE);
        controlCEAlignView.setVisibility(ceAlign ? View.VISIBLE : View.GONE);
        // Returning to the connect panel re-enables both align buttons, which a waiting step or a
        // hibernate choice may have disabled.
        if (connect) {
            ceAlignActionButton.setEnabled(true);
            ceAlignCancelOrDoneButton.setEnabled(true);
        }
        // Under SKY_PORTAL, whether rotation is allowed is worked out again after every panel
        // switch.
        if (CommonActivity.SKY_PORTAL) {
            skySafari.setupAllowRotation();
        }
    }

    /**
     * Runs after a connection change. For an open AUX connection it makes fresh config and
     * user-setting holders, fills them from the mount and lets Settings adapt to them. It then
     * picks the first align state from the alignment type: 0 or 1 gives ALIGN, 2 gives GOTOSTART,
     * 3 to 5 gives STARSENSESTART. Any other type, a closed connection or another scope type
     * leaves the state alone.
     */
    public void connectionChanged() {
        if (Telescope.isTelescopeOpen() &&
                Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX) {
            Settings settings = skySafari.settings;
            userSettings = new UserSettings();
            telescopeConfig = new TelescopeConfig();
            Telescope.loadCelestronUserSettings(userSettings);
            Telescope.getTelescopeConfiguration(telescopeConfig);
            settings.adjustSettingsForCelestronAuxConfig(telescopeConfig, userSettings);
            int alignType = getAlignmentType();
            if (alignType == 0 || alignType == 1) {
                cevoAlignState = CEVO_ALIGNSTATE_ALIGN;
            } else if (alignType == 2) {
                cevoAlignState = CEVO_ALIGNSTATE_GOTOSTART;
            } else if (alignType == 3 || alignType == 4 || alignType == 5) {
                cevoAlignState = CEVO_ALIGNSTATE_STARSENSESTART;
                // For types 3 to 5 it also calls lockTouched, which flips the chart lock instead
                // of setting it, so the result depends on the lock state at that moment.
                lockTouched();
            }
        }
    }

    /**
     * Lighter refresh. It re-reads the config into the existing holder and reuses the userSettings
     * loaded earlier, so connectionChanged must have run first. The align state rules are the
     * same, but settings are adjusted after the state is chosen and the lock is not toggled.
     */
    public void connectionChangedB() {
        if (Telescope.isTelescopeOpen() &&
                Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX) {
            Telescope.getTelescopeConfiguration(telescopeConfig);
            int alignType = getAlignmentType();
            if (alignType == 0 || alignType == 1) {
                cevoAlignState = CEVO_ALIGNSTATE_ALIGN;
            } else if (alignType == 2) {
                cevoAlignState = CEVO_ALIGNSTATE_GOTOSTART;
            } else if (alignType == 3 || alignType == 4 || alignType == 5) {
                cevoAlignState = CEVO_ALIGNSTATE_STARSENSESTART;
            }
            skySafari.settings.adjustSettingsForCelestronAuxConfig(telescopeConfig, userSettings);
        }
    }

    /**
     * Toggles the connection. When open, some scope types first ask how to leave (park, home,
     * hibernate), and the rest disconnect at once. When closed, it switches to real time and
     * connects. For the AUX type it either starts a fresh alignment or reads the saved alignment
     * file first, and asks about waking the mount when hibernateCheckWakeUp returns true and
     * hibernation is enabled.
     */
    private void connectTouched() {
        if (Telescope.isTelescopeOpen()) {
            if (Telescope.getTelescopeType() ==
                    ScopeType.SITECH_CONTROLLER) {
                // One listener serves all three dialog buttons and branches on which button was
                // pressed. Negative (Cancel) leaves the scope connected.
                DialogInterface.OnClickListener onParkSlew =
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    // Do nothing
                                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Park: stop tracking, store the current
                                    // horizon position as the park position
                                    // and disconnect.
                                    MutableDouble ra = new MutableDouble();
                                    MutableDouble dec = new MutableDouble();
                                    MutableDouble az = new MutableDouble();
                                    MutableDouble alt = new MutableDouble();

                                    // Park sequence: stop tracking, read RA/Dec, convert to
                                    // azimuth and altitude in radians, store both as degrees with
                                    // the parked flag, then disconnect.
                                    Telescope.setTracking(false);
                                    Telescope.readTelescope(ra, dec);
                                    Telescope
                                            .fundamental2Horizon(ra.value, dec.value,
                                                    az, alt);

                                    skySafari.settings.setScopeParked(true);
                                    skySafari.settings.setScopeParkAzm(AstroLib
                                            .RAD_TO_DEG(az.value));
                                    skySafari.settings.setScopeParkAlt(AstroLib
                                            .RAD_TO_DEG(alt.value));
                                    skySafari.disconnectScope();
                                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    // Disconnect was clicked
                                    skySafari.disconnectScope();
                                }
                            }
                        };

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        skySafari);
                builder.setTitle(R.string.scope_disconnecttelescope);
                builder.setMessage(R.string.scope_stoptrackingandpark);
                builder.setPositiveButton(R.string.scope_park, onParkSlew);
                builder.setNeutralButton(R.string.scope_disconnect,
                        onParkSlew);
                builder.setNegativeButton(R.string.generic_app_cancel,
                        onParkSlew);
                AlertDialog alert = builder.create();
                alert.show();
                Utility.colorizeDialog(alert);
            } else if (Telescope.getTelescopeType() ==
                    ScopeType.ASTROPHYSICS_GTO &&
                    Telescope.testAstroPhysicsGTOCP() == 0) {
                // Encoder mounts also offer Find Home
                final boolean isEncoder = Telescope
                        .isAstroPhysicsGTOCPEncoder() == 0;
                DialogInterface.OnClickListener secondlistener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // `which` is the tapped item's index. 0 to 2 park with the three
                                // listed options, and 3 only disconnects. On encoder mounts 4 is
                                // Find Home and 5 is Cancel; on other mounts 4 is Cancel. Only
                                // indices 0 to 3 disconnect, so Find Home and Cancel leave the
                                // connection open.
                                if (which == 0) {
                                    Telescope.parkAstrophysicsGTOCP4(0);
                                } else if (which == 1) {
                                    Telescope.parkAstrophysicsGTOCP4(3);
                                } else if (which == 2) {
                                    Telescope.parkAstrophysicsGTOCP4(4);
                                } else if (which == 3) {
                                    // Just disconnect
                                } else if (which == 4 && isEncoder) {
                                    // Find Home
                                    Telescope.homeAstroPhysicsGTOCP4();
                                }
                                if (which <= 3) {
                                    skySafari.disconnectScope();
                                }
                            }
                        };

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        skySafari);
                builder.setTitle(R.string.scope_disconnecttelescope);
                String items[];
                // Item order has to match the index checks in secondlistener. Inserting or
                // reordering items changes which action each tap triggers.
                if (isEncoder) {
                    items = new String[]{
                            skySafari.getString(
                                    R.string.scope_park0_astro_physics),
                            skySafari.getString(
                                    R.string.scope_park3_astro_physics),
                            skySafari.getString(
                                    R.string.scope_park4_astro_physics),
                            skySafari.getString(
                                    R.string.scope_disconnectwithoutpark),
                            skySafari.getString(
                                    R.string.scope_findhome),
                            skySafari.getString(
                                    R.string.generic_app_cancel)
                    };
                } else {
                    items = new String[]{
                            skySafari.getString(
                                    R.string.scope_park0_astro_physics),
                            skySafari.getString(
                                    R.string.scope_park3_astro_physics),
                            skySafari.getString(
                                    R.string.scope_park4_astro_physics),
                            skySafari.getString(
                                    R.string.scope_disconnectwithoutpark),
                            skySafari.getString(
                                    R.string.generic_app_cancel)
                    };
                }
                builder.setItems(items, secondlistener);
                AlertDialog alert = builder.create();
                alert.show();
                Utility.colorizeDialog(alert);
            } else if (skySafari.settings.getScopeType() ==
                    ScopeType.CELESTRON_AUX) {
                // If the scope is aligned and hibernation is enabled, ask
                // whether to hibernate or just disconnect. Otherwise just
                // disconnect.
                boolean isAligned = Telescope.celestronAuxIsAligned();
                // With no alignment, or with hibernation disabled, the dialog is skipped and the
                // scope disconnects directly in the else branch.
                if (isAligned && skySafari.settings.isScopeCEHibernateEnabled()) {
                    DialogInterface.OnClickListener secondlistener = new DialogInterface
                            .OnClickListener() {
                        @Override public void onClick(DialogInterface dialog,
                                int which) {
                            // Cancel returns before any mount command is sent.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                return;
                            }
                            // Positive passes true to hibernatePrepare and neutral passes false.
                            // Both then command a goto to the current axis position, enter the
                            // HIBERNATE state and lock the chart and slew controls.
                            boolean doHibernateB = which == DialogInterface.BUTTON_POSITIVE;
                            Telescope.hibernatePrepare(doHibernateB);
                            // Move the scope to its current axis position
                            MutableDouble azm = new MutableDouble();
                            MutableDouble alt = new MutableDouble();
                            Telescope.celestronAuxAxisPositionGet(azm, alt);
                            Telescope.celestronAuxAxisPositionGoto
                                    ((float) azm.value, (float)
                                            alt.value);
                            cevoAlignState = CEVO_ALIGNSTATE_HIBERNATE;
                            disableUIForStarSense(true);
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            skySafari);
                    builder.setTitle(R.string.scope_disconnecttelescope);
                    builder.setMessage(R.string.scope_stoptrackinghibernatecurrentpos);
                    builder.setPositiveButton(R.string.scope_hibernate, secondlistener);
                    builder.setNeutralButton(R.string.scope_disconnect, secondlistener);
                    builder.setNegativeButton(R.string.generic_app_cancel, secondlistener);
                    AlertDialog alert = builder.create();
                    alert.show();
                    Utility.colorizeDialog(alert);
                } else {
                    // Clearing the flag stops updateScopeController from treating a leftover align
                    // slew as finished and changing the state after the disconnect.
                    slewingToAlignmentStar = false;
                    skySafari.disconnectScope();
                }
            } else {
                skySafari.disconnectScope();
            }
        } else {
            // we always switch back to real time
            Settings settings = skySafari.settings;
            // Connecting always returns the chart to real time, so the mount and chart agree on
            // the current sky.
            settings.setRealTime(true);
            if (skySafari.settings.getScopeType() ==
                    ScopeType.CELESTRON_AUX) {
                if (ceNeedsAlignment) {
                    // A fresh alignment resets the start-position flag and the mount's alignment
                    // before connecting, so STARSENSESTART and the point count begin from scratch.
                    positionStarSenseInitialized = false;
                    Telescope.celestronAuxAlignInit();
                    cevoAlignState = CEVO_ALIGNSTATE_ALIGN;
                    skySafari.connectScope();
                } else {
                    // we always read the alignment file for Celestron
                    readCelestronAuxAlignmentFile();
                    if (Telescope.hibernateCheckWakeUp() &&
                            settings.isScopeCEHibernateEnabled()) {
                        // Wake up scope alert dialog
                        DialogInterface.OnClickListener secondlistener = new DialogInterface
                                .OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Cancel only cancels the wake-up. Both buttons go on to connect.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    Telescope.hibernateCancelWakeUp();
                                }
                                skySafari.connectScope();
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
                        builder.setTitle(R.string.scope_wakeuptelescope);
                        builder.setMessage(R.string.scope_wakeuptelescopemessage);
                        builder.setPositiveButton(R.string.scope_wakeup, secondlistener);
                        builder.setNegativeButton(R.string.generic_app_cancel, secondlistener);
                        AlertDialog alert = builder.create();
                        alert.show();
                        Utility.colorizeDialog(alert);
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
     * Blocks or restores user input during automated align steps. It covers the active slew
     * control for the current tilt mode, chart touches, the toolbar and its Button children, the
     * toggle button, the settings button and the rate slider. Only the slew control matching the
     * tilt setting at the time of the call is changed.
     */
    public void disableUIForStarSense(boolean disable) {
        if (skySafari.settings.isScopeTiltToSlew()) {
            skySafari.scopeTiltToSlewBtn.setIgnoreTouch(disable);
        } else {
            skySafari.scopeLeftSlewPad.setIgnoreTouch(disable);
            skySafari.scopeRightSlewPad.setIgnoreTouch(disable);
        }
        skySafari.chartView.setIgnoreTouch(disable);
        skySafari.mainToolbar.setEnabled(!disable);
        ViewGroup toolbarButtons = (ViewGroup) skySafari.mainToolbar
                .findViewById(R.id.main_toolbar_buttons);
        // The button group may be absent from the toolbar, so it is null-checked. Only children
        // that are Buttons are switched.
        if (toolbarButtons != null) {
            for (int i = 0; i < toolbarButtons.getChildCount(); i++) {
                View child = toolbarButtons.getChildAt(i);
                if (child instanceof Button) {
                    child.setEnabled(!disable);
                }
            }
        }
        skySafari.toggleToolbarBtn.setEnabled(!disable);
        settingsButton.setEnabled(!disable);
        slewRateSlider.setEnabled(!disable);
    }

    /**
     * The path is the app's external storage folder plus a fixed file name, the same path
     * saveCelestronAuxAlignmentFile writes. The native status is returned, but no caller here
     * checks it.
     */
    private int readCelestronAuxAlignmentFile() {
        File dir = Utility.getExternalStorageDirForSkySafari();
        File file = new File(dir, "Celestron.dat");
        return Telescope.readCelestronAuxAlignment(file.getAbsolutePath());
    }

    private void alignTouched() {
        // The confirmation and the alignment itself are handled by the activity.
        skySafari.alignScopeWithConfirm();
    }

    /**
     * True for alignment types 1 and 2. These types select each object by tapping, get the
     * object-based messages, and use Done instead of Cancel in most states.
     */
    private boolean isManualAlignmentOrEquatorialMount() {
        return getAlignmentType() == 1 || getAlignmentType() == 2;
    }

    /**
     * Adds the selected object as an alignment point. The object's ephemeris is recomputed, its
     * direction vector is converted to RA/Dec and sent to the mount, and the motion rate is reset
     * to 4. Completion means the mount now reports 3 points, or 4 for an equatorially aligned
     * mount. On success it saves the alignment file and either finishes or offers polar alignment;
     * on failure it resets the mount's alignment.
     */
    private void doFineAlign() {
        MutableDouble x = new MutableDouble();
        MutableDouble y = new MutableDouble();
        MutableDouble z = new MutableDouble();
        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();
        SkyObject obj = SkyChart.getSelectedObject();
        // Recompute the ephemeris so the selected object's direction is current
        SkyChart.computeObjectEphemeris(obj.cSkyObjectPtr);
        // getDirection fills x, y, z here. AAXYZToSpherical turns them into RA and Dec, and its
        // third output is not wanted.
        obj.getDirection(obj.cSkyObjectPtr, x, y, z);
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);

        int alignStarCnt = Telescope.getEncoderAlignmentStarCount();
        int errCode = Telescope.alignTelescope(ra.value, dec.value);
        // Rate 4 goes to both mount and settings, and progress 3 keeps the slider on the same
        // step, since progress equals rate minus one.
        Telescope.setMotionRate(4);
        skySafari.settings.setScopeMotionRate(4);
        slewRateSlider.setProgress(3);

        // Example: an equatorially aligned mount reporting 4 points is done. A non-equatorial
        // mount is done at 3.
        boolean done = Telescope.getEncoderAlignmentStarCount() ==
                (!telescopeConfig.telIsEqAlignB ? 3 : 4);

        if (isManualAlignmentOrEquatorialMount() && !done) {
            // then the next object has to be selected
            cevoAlignState = CEVO_ALIGNSTATE_SELECTSTAR;
        } else {
            cevoAlignState = CEVO_ALIGNSTATE_ALIGN;
        }

        // This choice sets the state updateAlignStatus sees. ALIGN when done, or when the type is
        // not 1 or 2 and the mount is not equatorially aligned; otherwise SELECTSTAR. Example:
        // type 0, not equatorial, 1 point gives ALIGN, while an equatorially aligned mount with 2
        // points gives SELECTSTAR.
        if (!(isManualAlignmentOrEquatorialMount() ||
                telescopeConfig.telIsEqAlignB) || done) {
            cevoAlignState = CEVO_ALIGNSTATE_ALIGN;
        } else {
            // then the next object has to be selected
            cevoAlignState = CEVO_ALIGNSTATE_SELECTSTAR;
        }
        // The labels are refreshed first and then overwritten below once alignment is complete.
        updateAlignStatus();
        if (done) {
            ceAlignActionButton.setEnabled(true);
            ceAlignCancelOrDoneButton.setEnabled(true);
            ceAlignActionButton
                    .setText(R.string.generic_app_enter);
            if (errCode == 0) {
                // The scope timer stops on success. The ALIGN branch of ceActionTouched and
                // ceCancelTouched start it again when the main panel returns.
                skySafari.stopScopeTimer();
                saveCelestronAuxAlignmentFile();
                ceAlignStatusLabel
                        .setText(R.string.scope_alignmentsucceded);
                // Equatorially aligned mounts move on to the POSTALIGNASPA offer. The cancel
                // button still becomes Done below.
                if (telescopeConfig.telIsEqAlignB) {
                    // this equatorial mount is aligned so
                    // we now offer an All Star Polar Alignment
                    setUpForPossibleASPA();
                } else {
                    if (isManualAlignmentOrEquatorialMount()) {
                        ceAlignMessageLabel
                                .setText(R.string.scope_threestaralignmentcomplete);
                        ceAlignActionButton.setEnabled(false);
                        ceNeedsAlignment = false;
                    } else {
                        ceAlignMessageLabel
                                .setText(skySafari
                                        .getString(R.string.scope_matched) + Telescope
                                        .getCelestronAuxMatchedStarNames() +
                                        skySafari
                                                .getString(R
                                                        .string.scope_donetousetelescope));
                        ceAlignActionButton.setEnabled(false);
                        ceNeedsAlignment = false;
                    }
                }
                ceAlignCancelOrDoneButton
                        .setText(R.string.generic_app_done);
            } else {
                ceAlignStatusLabel
                        .setText(R.string.scope_alignmentfailed);
                if (isManualAlignmentOrEquatorialMount()) {
                    ceAlignMessageLabel
                            .setText(R.string.scope_alignstartoverselectobject);
                } else {
                    ceAlignMessageLabel
                            .setText(R.string.scope_startoveronscreenbuttons);
                }
                // Failure asks for a new alignment and resets the mount's points, so the next
                // attempt counts from zero.
                ceNeedsAlignment = true;
                Telescope.celestronAuxAlignInit();
            }
        }
    }

    /**
     * Values of cevoAlignState. ALIGN and SLEW are the move-then-centre steps, SELECTSTAR picks
     * the next object, GOTOSTART sets the start position, STARSENSESTART leads to IMAGEANDSOLVE
     * (type 3) or ALIGNDONE (types 4 and 5), and ALIGNFINISHED ends a camera alignment.
     * POSTALIGNASPA and 11 to 14 are the polar-alignment steps offered after an equatorial
     * success, and HIBERNATE follows a hibernate choice.
     */
    private static final int CEVO_ALIGNSTATE_NONE = 0;
    private static final int CEVO_ALIGNSTATE_ALIGN = 1;
    private static final int CEVO_ALIGNSTATE_SLEW = 2;
    private static final int CEVO_ALIGNSTATE_SELECTSTAR = 3;
    private static final int CEVO_ALIGNSTATE_GOTOSTART = 4;
    private static final int CEVO_ALIGNSTATE_STARSENSESTART = 5;
    private static final int CEVO_ALIGNSTATE_IMAGEANDSOLVE = 6;
    private static final int CEVO_ALIGNSTATE_ALIGNDONE = 7;
    private static final int CEVO_ALIGNSTATE_ALIGNFINISHED = 8;
    private static final int CEVO_ALIGNSTATE_HIBERNATE = 9;
    private static final int CEVO_ALIGNSTATE_POSTALIGNASPA = 10;
    private static final int CEVO_ALIGNSTATE_POSTALIGNASPA11 = 11;
    private static final int CEVO_ALIGNSTATE_POSTALIGNASPA12 = 12;
    private static final int CEVO_ALIGNSTATE_POSTALIGNASPA13 = 13;
    private static final int CEVO_ALIGNSTATE_POSTALIGNASPA14 = 14;

    /**
     * Starts at NONE. Only the methods of this class change it, and getCEVOAlignState exposes it.
     */
    private int cevoAlignState = CEVO_ALIGNSTATE_NONE;

    private void setUpForPossibleASPA() {
        // The offer appears through updateAlignStatus, which shows the polar error and an action
        // button for the next step.
        cevoAlignState = CEVO_ALIGNSTATE_POSTALIGNASPA;
        updateAlignStatus();
    }

    /**
     * Entry point from outside the align panel. Polar alignment is offered only when the point
     * count shows a finished alignment (4 equatorial, 3 otherwise). Setting ceNeedsAlignment makes
     * the next updateScopeController open the align panel. Otherwise an alert explains that an
     * alignment is needed first.
     */
    public void startASPA() {
        if (Telescope.getEncoderAlignmentStarCount() ==
                (telescopeConfig.telIsEqAlignB ? 4 : 3)) {
            ceNeedsAlignment = true;
            setUpForPossibleASPA();
        } else {
            String title = skySafari.getString(R.string.scope_allStarPolarAlignment);
            String message = skySafari.getString(R.string.scope_needAlignmentForASPA);
            Utility.showAlert(skySafari, title, message, null);
        }
    }

    /**
     * Handles the multipurpose align button. While the mount is slewing, a tap stops it and
     * redraws the labels. Otherwise the current state picks the step. Each case either advances
     * cevoAlignState and calls updateAlignStatus, or starts a slew and leaves the advance to
     * updateScopeController once slewing ends.
     */
    private void ceActionTouched() {
        Settings settings = skySafari.settings;
        int alignStarCnt = Telescope.getEncoderAlignmentStarCount();
        if (Telescope.isTelescopeSlewing()) {
            // then we need to stop the slew
            // and set the label accordingly
            Telescope.stopTelescope();
            slewingToAlignmentStar = false;
            updateAlignStatus();
        } else {
            switch (cevoAlignState) {
                case CEVO_ALIGNSTATE_SLEW:
                    // Last point: 3 points already held for an equatorial mount, 2 otherwise, so
                    // this tap adds the final one.
                    boolean lastStarB = telescopeConfig.telIsEqAlignB ?
                            alignStarCnt == 3 : alignStarCnt == 2;
                    if (isManualAlignmentOrEquatorialMount()) {
                        doFineAlign();
                    } else if (lastStarB) {
                        // show a wait message before the final alignment
                        ceAlignMessageLabel.setText(R.string.scope_aligningwait);
                        ceAlignActionButton.setEnabled(false);
                        ceAlignCancelOrDoneButton.setEnabled(false);
                        Utility.runAfterDelay(new Runnable() {
                            @Override public void run() {
                                doFineAlign();
                            }
                        }, 100L);
                    } else {
                        doFineAlign();
                    }
                    break;
                case CEVO_ALIGNSTATE_ALIGN:
                    // A complete count returns to the main panel and restarts the scope timer.
                    // Otherwise the panel enters SLEW at rate 2 (progress 1) so the user can
                    // centre the object.
                    if (alignStarCnt == (telescopeConfig.telIsEqAlignB ? 4 : 3)) {
                        setViewVisibility(true, false, false);
                        skySafari.startScopeTimer();
                    } else {
                        cevoAlignState = CEVO_ALIGNSTATE_SLEW;
                        Telescope.setMotionRate(2);
                        skySafari.settings.setScopeMotionRate(2);
                        slewRateSlider.setProgress(1);
                        updateAlignStatus();
                    }
                    break;
                case CEVO_ALIGNSTATE_SELECTSTAR:
                    // Goto the selected alignment object
                    if (telescopeConfig.telIsEqAlignB) {
                        // on an equatorial alignment the object has to be
                        // on the correct side of the sky
                        MutableDouble ra = new MutableDouble();
                        MutableDouble dec = new MutableDouble();
                        MutableDouble distance = new MutableDouble();
                        MutableDouble x = new MutableDouble();
                        MutableDouble y = new MutableDouble();
                        MutableDouble z = new MutableDouble();
                        MutableDouble az = new MutableDouble();
                        MutableDouble alt = new MutableDouble();
                        SkyObject obj = SkyChart.getSelectedObject();
                        // Here getDirection's outputs are treated as RA, Dec and distance,
                        // converted to horizon x, y, z and then to azimuth and altitude; azimuth
                        // is compared with pi.
                        obj.getDirection(obj.cSkyObjectPtr, ra, dec, distance);
                        SkyChart.fundamental2Horizon(ra.value, dec.value, distance.value, x, y, z);
                        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, az, alt, null);
                        // Points 1 and 2 need azimuth at most pi, later points at least pi.
                        // Example: with 1 point held, an object at azimuth 4.0 is rejected with
                        // the eastern-object alert and the state does not change.
                        if (alignStarCnt < 2 &&
                                az.value > Math.PI) {
                            // We need to be on the East side which is less than pi
                            Utility.showAlert(skySafari, skySafari
                                            .getString(R.string.scope_alignment),
                                    skySafari
                                            .getString(R.string.scope_selectobjectmessage), null);
                            return;
                        } else if (alignStarCnt >= 2 &&
                                az.value < Math.PI) {
                            // We need to be on the West side which is greater than pi
                            Utility.showAlert(skySafari, skySafari
                                            .getString(R.string.scope_alignment),
                                    skySafari
                                            .getString(R.string
                                                    .scope_selectanobjectwestern), null);
                            return;
                        }
                    }
                    // Only a zero result from slewScope marks the align slew, sets rate 4 and
                    // turns the button into Stop. A failed slew leaves the state at SELECTSTAR.
                    int err = skySafari.slewScope();
                    if (err == 0) {
                        slewingToAlignmentStar = true;
                        Telescope.setMotionRate(4);
                        skySafari.settings.setScopeMotionRate(4);
                        slewRateSlider.setProgress(3);
                        ceAlignActionButton
                                .setText(R.string.generic_app_stop);
                    }
                    break;
                // Adds a manual point. Its outcome arrives through the polled status in
                // updateScopeController, which unlocks the controls again.
                case CEVO_ALIGNSTATE_ALIGNDONE:
                    disableUIForStarSense(true);
                    ceAlignActionButton.setEnabled(false);
                    Telescope.celestronAuxStarSenseAlignAddManual();
                    break;
                case CEVO_ALIGNSTATE_STARSENSESTART:
                    // Start position already set: restart the camera alignment in the mode for the
                    // current type. The mount alignment is reset first so the restart begins in
                    // the right mode.
                    if (positionStarSenseInitialized) {
                        // then we simply restart the star sense
                        if (getAlignmentType() == 3) {
                            cevoAlignState = CEVO_ALIGNSTATE_IMAGEANDSOLVE;
                            disableUIForStarSense(true);
                        } else {
                            // manual align mode
                            cevoAlignState = CEVO_ALIGNSTATE_ALIGNDONE;
                        }
                        // re init align to make sure it is in the right mode
                        Telescope.celestronAuxAlignInit();
                        Telescope.celestronAuxStarSenseAlignReStart();
                        updateAlignStatus();
                    } else {
                        // Mounts with switches first drive to them. When that slew ends,
                        // updateScopeController runs the same setup as the branch below.
                        if (telescopeConfig.telHasSwitchesB) {
                            slewingToAlignmentStar = true;
                            Telescope.setMotionRate(4);
                            ceAlignActionButton
                                    .setText(R.string.generic_app_stop);
                            Telescope.celestronAuxMoveToSwitches();
                        } else {
                            // Without switches, the setup runs immediately: equatorial start
                            // position if needed, then camera or manual alignment for the type.
                            if (telescopeConfig.telIsEqAlignB) {
                                Telescope.celestronAuxEqInitStartPosition();
                            }
                            if (getAlignmentType() == 3) {
                                cevoAlignState = CEVO_ALIGNSTATE_IMAGEANDSOLVE;
                                Telescope.celestronAuxStarSenseAlignInit();
                                disableUIForStarSense(true);
                            } else {
                                // manual align mode
                                cevoAlignState = CEVO_ALIGNSTATE_ALIGNDONE;
                                Telescope.celestronAuxStarSenseAlignManualInit();
                            }
                            positionStarSenseInitialized = true;
                            updateAlignStatus();
                        }
                    }
                    break;
                case CEVO_ALIGNSTATE_GOTOSTART:
                    // Same switch handling as STARSENSESTART. Without switches, the tap confirms
                    // the scope was moved by hand, so the start position is set and the flow goes
                    // to SELECTSTAR.
                    if (telescopeConfig.telHasSwitchesB) {
                        slewingToAlignmentStar = true;
                        Telescope.setMotionRate(4);
                        ceAlignActionButton
                                .setText(R.string.generic_app_stop);
                        Telescope.celestronAuxMoveToSwitches();
                    } else {
                        // The user has pressed OK to say that they have
                        // moved the scope to the start position
                        Telescope.celestronAuxEqInitStartPosition();
                        skySafari.updateScope();
                        cevoAlignState = CEVO_ALIGNSTATE_SELECTSTAR;
                        updateAlignStatus();
                    }
                    break;
                // Polar steps: a tap in 10 goes to 11, a tap in 11 rotates and slews (state 12,
                // button Stop), and a tap in 12 stops and returns to 11. When the slew ends,
                // updateScopeController moves 12 to 13; a tap in 13 gives 14, and a tap in 14
                // disconnects.
                case CEVO_ALIGNSTATE_POSTALIGNASPA:
                    cevoAlignState = CEVO_ALIGNSTATE_POSTALIGNASPA11;
                    Telescope.celestronAuxStarSensePreciseGotoEnable(false);
                    updateAlignStatus();
                    break;
                case CEVO_ALIGNSTATE_POSTALIGNASPA11:
                    // Nxp_RotateToZeroPae is called before the slew, with precise goto disabled.
                    // The flag lets updateScopeController see when the slew ends.
                    Telescope.Nxp_RotateToZeroPae();
                    slewingToAlignmentStar = true;
                    Telescope.celestronAuxStarSensePreciseGotoEnable(false);
                    cevoAlignState = CEVO_ALIGNSTATE_POSTALIGNASPA12;
                    ceAlignActionButton
                            .setText(R.string.generic_app_stop);
                    skySafari.slewScope();
                    break;
                case CEVO_ALIGNSTATE_POSTALIGNASPA12:
                    cevoAlignState = CEVO_ALIGNSTATE_POSTALIGNASPA11;
                    // The user has pressed stop
                    slewingToAlignmentStar = false;
                    Telescope.celestronAuxStarSensePreciseGotoEnable(false);
                    ceAlignActionButton.setText(goToPushToLabel());
                    break;
                case CEVO_ALIGNSTATE_POSTALIGNASPA13:
                    Telescope.celestronAuxStarSensePreciseGotoEnable(false);
                    cevoAlignState = CEVO_ALIGNSTATE_POSTALIGNASPA14;
                    ceAlignCancelOrDoneButton
                            .setText(R.string.generic_app_done);
                    ceAlignCancelOrDoneButton.setEnabled(true);
                    ceAlignActionButton.setVisibility(View.INVISIBLE);
                    updateAlignStatus();
                    break;
                case CEVO_ALIGNSTATE_POSTALIGNASPA14:
                    // The Disconnect button was pressed
                    Telescope.celestronAuxStarSensePreciseGotoEnable(true);
                    // Show the regular UI and disconnect the scope
                    setViewVisibility(true, false, false);
                    connectTouched();
                    break;
            }
        }
    }

    /**
     * Done for types 1 and 2 outside GOTOSTART, and in POSTALIGNASPA; Cancel otherwise. Either
     * label is handled by ceCancelTouched.
     */
    public void resetCancelButton() {
        boolean doneB = (isManualAlignmentOrEquatorialMount() &&
                cevoAlignState != CEVO_ALIGNSTATE_GOTOSTART) ||
                cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA;
        ceAlignCancelOrDoneButton.setText(doneB ? R.string.generic_app_done
                : R.string.generic_app_cancel);
    }

    public void onResume() {
        // The settings button is shown only for the AUX scope type.
        if (skySafari.settings.getScopeType() == ScopeType.
                CELESTRON_AUX) {
            settingsButton.setVisibility(View.VISIBLE);
            if (controlCEAlignView.getVisibility() != View.VISIBLE) {
                // Not aligning: reset the cancel button and re-read the
                // Celestron.dat file since it could have been changed
                resetCancelButton();
                readCelestronAuxAlignmentFile();
            }
        } else {
            settingsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves alignment. After the last polar step it only returns to the main panel. Otherwise it
     * cancels mount motion, unlocks the controls and compares the point count with the required
     * count. Enough points return to the main panel; too few either warn (types 1 and 2 with some
     * points) or disconnect. A finished or polar state can then show a calibration warning.
     */
    private void ceCancelTouched() {
        if (cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA14) {
            // All Star Polar Alignment is complete, go back to the main panel
            ceNeedsAlignment = false;
            setViewVisibility(true, false, false);
            return;
        }
        Settings settings = skySafari.settings;
        int alignStarCnt = Telescope.getEncoderAlignmentStarCount();
        // doesn't hurt to stop the scope even if it isnt slewing
        Telescope.celestronAuxCancel();
        disableUIForStarSense(false);
        // Required count: 4 when telIsGemB, otherwise 3, and 1 for alignment type 5. Example: type
        // 5 with 1 point goes back to the main panel.
        int requiredStarCount = telescopeConfig.telIsGemB ? 4 : 3;
        if (settings.getScopeCEAlignmentType() == 5) {
            requiredStarCount = 1;
        }
        boolean turnOffAlignB = false;
        // Types 1 and 2, or an equatorially aligned mount still at STARSENSESTART. These clear
        // ceNeedsAlignment whatever the count.
        if (isManualAlignmentOrEquatorialMount() ||
                (telescopeConfig.telIsEqAlignB && cevoAlignState ==
                        CEVO_ALIGNSTATE_STARSENSESTART)) {
            ceNeedsAlignment = false;
            ceConnectWithLastButton.setEnabled(true);
            if (alignStarCnt >= requiredStarCount) {
                setViewVisibility(true, false, false);
                skySafari.startScopeTimer();
            } else {
                // Some points but too few: an alert with the required count, staying connected. No
                // points: disconnect if open.
                if (alignStarCnt > 0) {
                    String tmsg = skySafari
                            .getString(R.string.scope_completealigningstarsmessage);
                    String message = String.format(tmsg, requiredStarCount);
                    Utility.showAlert(skySafari, skySafari.
                                    getString(R.string.scope_alignmentincomplete),
                            message, null);
                } else {
                    if (Telescope.isTelescopeOpen()) {
                        connectTouched(); // turn off the scope
                    }
                }
                // Marks an incomplete alignment, which suppresses the ALIGNFINISHED calibration
                // warning below.
                turnOffAlignB = true;
            }
        } else {
            if (alignStarCnt >= requiredStarCount) {
                ceNeedsAlignment = false;
                setViewVisibility(true, false, false);
            } else {
                // Other types with too few points show the connect panel and disconnect.
                setViewVisibility(false, true, false);
                if (Telescope.isTelescopeOpen()) {
                    connectTouched(); // turn off the scope
                }
                turnOffAlignB = true;
            }
        }
        // Warnings only after a finished camera alignment or a polar-alignment state. A required
        // calibration takes priority over a missing autoguider calibration.
        if ((!turnOffAlignB && cevoAlignState == CEVO_ALIGNSTATE_ALIGNFINISHED) ||
                cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA ||
                cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA14) {
            // Warn the user when a calibration is still required
            if (settings.isScopeCEStarSenseCalRequired() &&
                    telescopeConfig.telCanDoStarSenseB) {
                String message = skySafari
                        .getString(R.string.scope_usersettingsresetmessage);
                Utility.showAlert(skySafari, skySafari
                                .getString(R.string.scope_calibrationrequired), message,
                        null);
            } else if (telescopeConfig.telCanDoStarSenseAutoGuiderB &&
                    !Telescope.celestronAuxStarSenseAutoGuiderHasCalibration()) {
                String message = skySafari
                        .getString(R.string.scope_usersettingsresetmessagestarsenseautoguider);
                Utility.showAlert(skySafari, skySafari
                                .getString(R.string.scope_calibrationrequired), message,
                        null);
            }
        }
        // A cancelled centring step drops back to NONE, so doingFineAlignment reports false.
        if (cevoAlignState == CEVO_ALIGNSTATE_SLEW) {
            cevoAlignState = CEVO_ALIGNSTATE_NONE;
        }
    }

    public void cevoSettingsTouched() {
        // Opens the scope setup fragment over the main content.
        SettingsSkyPortalScopeSetupAndControlFragment cnFragment = new
                SettingsSkyPortalScopeSetupAndControlFragment();
        CommonFragment.addFragment(cnFragment, R.id.mainContentView);
    }

    private String goToPushToLabel() {
        // The three push mount types are labelled Push To. Every other mount type is labelled
        // GoTo.
        int mountType = skySafari.settings.getScopeMountType();
        if (mountType == MountType.EQUATORIAL_PUSH_MOUNT ||
                mountType == MountType.ALTAZ_PUSH_MOUNT ||
                mountType == MountType.ALTAZ_PUSH_ON_EQU_PLAT_MOUNT) {
            return skySafari.getString(R.string.scope_pushto);
        } else {
            return skySafari.getString(R.string.scope_goto);
        }
    }

    /**
     * Writes the mount's alignment to the same fixed path that readCelestronAuxAlignmentFile
     * reads. A nonzero native status shows a save-failed alert.
     */
    public void saveCelestronAuxAlignmentFile() {
        File dir = Utility.getExternalStorageDirForSkySafari();
        File file = new File(dir, "Celestron.dat");
        int err;
        err = Telescope.writeCelestronAuxAlignment(file.getAbsolutePath());
        if (err != 0) {
            Utility.showAlert(skySafari, skySafari
                    .getString(R.string.scope_failedtosaveaucalignfile), null);
        }
    }

    /**
     * Push mounts have nothing to slew, so the button toggles the selected-object leader and pans
     * to the telescope when it is turned on. Other mounts stop a running slew or start one to the
     * selection.
     */
    private void goToTouched() {
        if (Telescope.isPushMount()) {
            if (SkyChart.showSelectedObjectLeader()) {
                SkyChart.showSelectedObjectLeader(false);
                goToButton.setText(goToPushToLabel());
            } else {
                skySafari.chartView.startPanToTelescope();
                SkyChart.showSelectedObjectLeader(true);
            }
        } else {
            if (Telescope.isTelescopeSlewing()) {
                Telescope.stopTelescope();
                goToButton.setText(goToPushToLabel());
            } else {
                skySafari.slewScope();
            }
        }
    }

    /**
     * Unlocking clears the chart lock and relabels. Locking turns the compass off, starts a pan to
     * the telescope and relabels to Unlock right away. The chart is redrawn either way.
     */
    private void lockTouched() {
        if (SkyChart.getTelescopeLocked()) {
            lockButton.setText(R.string.scope_lock);
            SkyChart.setTelescopeLocked(false);
        } else {
            lockButton.setText(R.string.scope_unlock);
            skySafari.turnCompassOff();
            skySafari.chartView.startPanToTelescope();
        }
        skySafari.chartView.setNeedsDisplay();
    }

    public void setLocked(boolean locked) {
        // Only the label changes. updateScopeController calls this with the chart's lock state on
        // each refresh while connected.
        lockButton.setText(locked ? R.string.scope_unlock
                : R.string.scope_lock);
    }

    public boolean isMoving() {
        // Any nonzero motion direction counts as moving.
        return Telescope.getMotionDirection() != 0;
    }

    /**
     * Called on slew-pad press (down true) and release. For the AUX type, a press during an align
     * slew only stops that slew. Otherwise the move runs 50 ms later. A press stops any slew first
     * and moves only if the stop returned 0. For types 4 and 5 the action button is disabled while
     * moving and redrawn by updateAlignStatus on release.
     */
    public void moveButton(final int direction, final boolean down) {
        if (skySafari.settings.getScopeType() == ScopeType.CELESTRON_AUX) {
            if (Telescope.isTelescopeSlewing() && slewingToAlignmentStar) {
                Telescope.stopTelescope();
                slewingToAlignmentStar = false;
                updateAlignStatus();
                return;
            }
            // Disabled at once on press, so the action button cannot be tapped during the 50 ms
            // before the move starts.
            if ((getAlignmentType() == 4 || getAlignmentType() == 5) && down) {
                enableCEAlignActionButton(false);
            }
        }
        Utility.runAfterDelay(new Runnable() {
            @Override public void run() {
                if (down) {
                    int ret = 0;
                    if (Telescope.isTelescopeSlewing()) {
                        ret = Telescope.stopTelescope();
                    }
                    // A failed stop skips the move, and its code goes through the same -18 check
                    // as a failed move.
                    if (ret == 0) {
                        ret = Telescope.moveTelescope(direction, true);
                    }
                    String errMsg = null;
                    if (ret == -18) {
                        errMsg = skySafari
                                .getString(R.string.scope_scopenotsupportingcommand);
                    }
                    if (errMsg != null) {
                        Utility.showAlert(skySafari,
                                skySafari.getString(R.string.scope_commandfailure),
                                errMsg, null);
                        Utility.playSound(skySafari, R.raw.scope_error, 1.0f,
                                skySafari.settings);
                    }
                } else {
                    // The release result is not checked, so no alert follows a failed stop.
                    Telescope.moveTelescope(direction, false);
                }
                if (getAlignmentType() == 4 || getAlignmentType() == 5) {
                    if (down) {
                        enableCEAlignActionButton(false);
                    } else {
                        updateAlignStatus();
                    }
                }
            }
        }, 50L);
    }

    private void enableCEAlignActionButton(boolean enable) {
        // Even when asked to enable, the button stays disabled while the mount reports motion.
        ceAlignActionButton.setEnabled(enable && !isMoving());
    }

    public void enableButtons() {
        boolean telescopeOpen = Telescope.isTelescopeOpen();
        boolean doesMove = Telescope.doesMove();
        boolean doesSlew = Telescope.doesSlew();
        boolean doesAlign = Telescope.doesAlign();
        // GoTo is allowed for push mounts even without slew support, since it then only toggles
        // the leader.
        goToButton.setEnabled(telescopeOpen && (doesSlew || Telescope.isPushMount()));
        alignButton.setEnabled(telescopeOpen && doesAlign);
        lockButton.setEnabled(telescopeOpen);
        moreButton.setEnabled(telescopeOpen);
        slewRateSlider.setEnabled(telescopeOpen && doesMove);
    }

    public boolean doingCEAlignment() {
        // Align panel visibility is the only test, so any caller showing that panel counts as
        // aligning.
        return controlCEAlignView.getVisibility() == View.VISIBLE;
    }

    public boolean doingFineAlignment() {
        // True only in SLEW, the centring step. setUIHidden and ceCancelTouched reset SLEW to
        // NONE.
        return cevoAlignState == CEVO_ALIGNSTATE_SLEW;
    }

    public boolean getCENeedsAlignment() {
        return ceNeedsAlignment;
    }

    public void setCENeedsAlignment(boolean ceNeedsAlignment) {
        this.ceNeedsAlignment = ceNeedsAlignment;
    }

    public void setCENeedNewAlignment(boolean ceNeedNewAlignment) {
        this.ceNeedNewAlignment = ceNeedNewAlignment;
    }

    public int getCEVOAlignState() {
        return cevoAlignState;
    }

    public TelescopeConfig getTelescopeConfig() {
        return telescopeConfig;
    }

    /**
     * Hides or shows every scope control. The autoguider row appears only when the config supports
     * it, while the status row is only ever hidden here. Either call drops a SLEW state to NONE,
     * and the chart buttons are repositioned afterwards.
     */
    public void setUIHidden(boolean hidden) {
        int visibility = hidden ? View.GONE : View.VISIBLE;
        // Pad choice is made before the holder's visibility changes, so the right pads appear when
        // it is shown.
        adjustSlewBtnVisibility();
        if (telescopeConfig != null &&
                telescopeConfig.telCanDoStarSenseAutoGuiderB) {
            ssagTrackingView.setVisibility(visibility);
        } else {
            ssagTrackingView.setVisibility(View.GONE);
        }
        if (hidden) {
            ssagStatusView.setVisibility(View.GONE);
        }
        controlView.setVisibility(visibility);
        slewPadHolder.setVisibility(visibility);
        slewRatePanel.setVisibility(visibility);
        skySafari.positionChartButtons();
        if (cevoAlignState == CEVO_ALIGNSTATE_SLEW) {
            cevoAlignState = CEVO_ALIGNSTATE_NONE;
        }
    }

    /**
     * Adjusts the colors of the scope control views for the current color
     * style.
     */
    public void adjustScopeControlColor() {
        // First pass colours every control group. The non-night branch below colours some groups
        // again with the second flag set.
        Utility.colorize(controlView, true, false);
        Utility.colorize(slewRatePanel, true, false);
        Utility.colorize(slewPadHolder, true, false);
        Utility.colorize(ssagStatusView, true, false);
        Utility.colorize(ssagTrackingView, true, false);

        // Outside night vision, text goes white and the main groups are recoloured.
        if (!SkySafariActivity.isNightVision()) {
            // set text color to normal color
            Utility.setTextColor(controlView, Utility.whiteText);
            Utility.setTextColor(slewRatePanel, Utility.whiteText);

            connectButton.setTextColor(Utility.whiteText);
            goToButton.setTextColor(Utility.whiteText);
            alignButton.setTextColor(Utility.whiteText);
            lockButton.setTextColor(Utility.whiteText);
            ceConnectWithLastButton.setTextColor(Utility.whiteText);
            ceConnectAndAlignButton.setTextColor(Utility.whiteText);
            Utility.colorize(controlView, true, true);
            Utility.colorize(ssagStatusView, true, true);
            Utility.colorize(ssagTrackingView, true, true);
            // True colour tints each settings-button drawable with a fixed colour by
            // multiplication. Other styles use the shared colourizer.
            if (skySafari.settings.getColorStyle() == kColorTrueColor) {
                // tint the settings button drawables
                Drawable drawables[] = settingsButton.getCompoundDrawables();
                for (int i = 0; i < drawables.length; i++) {
                    Drawable drawable = drawables[i];
                    if (drawable != null) {
                        drawable.setColorFilter(0xfff78f1e, PorterDuff.Mode.MULTIPLY);
                    }
                }
            } else {
                Utility.colorize(settingsButton, true, true);
            }
        }
        // Views are invalidated so the new colours are drawn, and each slew pad recolours itself.
        controlCEConnectView.invalidate();
        controlMainView.invalidate();
        slewPadHolder.invalidate();
        skySafari.scopeLeftSlewPad.adjustScopeControlColor();
        skySafari.scopeRightSlewPad.adjustScopeControlColor();
    }

    /**
     * Shows the slew buttons for scopes. If tilt to slew is turned on, then it
     * shows the tilt to slew button and if off then it shows the left and
     * right slew pads.
     */
    public void showSlewButtons() {
        // Already visible means nothing to do. Callers wanting a refresh hide the holder first.
        if (slewPadHolder.getVisibility() == View.VISIBLE) {
            return;
        }
        boolean telescopeOpen = Telescope.isTelescopeOpen();
        boolean doesMove = Telescope.doesMove();
        int ssagVisibility = (telescopeConfig != null &&
                telescopeConfig.telCanDoStarSenseAutoGuiderB ?
                View.VISIBLE : View.GONE);
        // Pads and the rate panel appear only when connected to a scope that can move. The
        // autoguider row follows the config's capability.
        if (telescopeOpen && doesMove) {
            adjustSlewBtnVisibility();
            slewPadHolder.setVisibility(View.VISIBLE);
            slewRatePanel.setVisibility(View.VISIBLE);
            skySafari.positionChartButtons();
            ssagTrackingView.setVisibility(ssagVisibility);
        }
    }

    /**
     * Polling refresh in three parts. During IMAGEANDSOLVE or ALIGNDONE it reads the camera align
     * status and reacts to errors, completion or camera-state changes. If an align slew has ended
     * it advances the state and returns early. Otherwise it syncs panels, connect, GoTo and lock
     * labels and the rate slider with the connection and settings.
     */
    public void updateScopeController() {
        Settings settings = skySafari.settings;
        if (cevoAlignState == CEVO_ALIGNSTATE_IMAGEANDSOLVE ||
                cevoAlignState == CEVO_ALIGNSTATE_ALIGNDONE) {
            // First we get the current align status and see if it is different
            // than what we last checked
            int requiredStarCnt = telescopeConfig.telIsGemB ? 4 : 3;
            int alignStarCnt = Telescope.getEncoderAlignmentStarCount();
            if (getAlignmentType() == 5) {
                requiredStarCnt = 1;
            }
            int alignStep, camState, gotoState, starSenseAlignState;
            int plateID;
            Telescope.getStarSenseAlignStatus(curAlignStepObj, curAisCameraStateObj,
                curAlignGotoStateObj, curStarSenseAlignStateObj, lastPlateCountObj);
            alignStep = curAlignStepObj.value;
            camState = curAisCameraStateObj.value;
            gotoState = curAlignGotoStateObj.value;
            starSenseAlignState = curStarSenseAlignStateObj.value;
            plateID = lastPlateCountObj.value;

            // Error 1 ends the attempt. Any other error formats its message with retry text
            // (IMAGEANDSOLVE) or move text, tells the mount to continue, and unlocks the controls
            // for ALIGNDONE.
            if (camState == 9) { // camera error
                int err;
                err = Telescope.getStarSenseLastError();
                String errmsg;
                boolean continueB = true;
                String message = String.format(skySafari
                                .getString(R.string.scope_alignedformat),
                        alignStarCnt, requiredStarCnt);
                ceAlignStatusLabel.setText(message);
                switch (err) {
                    case 1:
                        errmsg = skySafari
                                .getString(R.string.scope_starsenseerror1);
                        continueB = false;
                        break;
                    case 2:
                        errmsg = skySafari
                                .getString(R.string.scope_starsenseerror2);
                        break;
                    case 3:
                        errmsg = skySafari
                                .getString(R.string.scope_starsenseerror3);
                        break;
                    default:
                        errmsg = skySafari
                                .getString(R.string.scope_starsenseerror4);
                        break;
                }
                if (continueB) {
                    if (cevoAlignState == CEVO_ALIGNSTATE_ALIGNDONE) {
                        disableUIForStarSense(false);
                    }
                    String errStr = skySafari
                            .getString(R.string.scope_movenewpos);
                    if (cevoAlignState == CEVO_ALIGNSTATE_IMAGEANDSOLVE) {
                        errStr = skySafari
                                .getString(R.string.scope_retrynewpos);
                    }
                    errmsg = String.format(errmsg, errStr);
                    // cont error
                    Telescope.celestronAuxStarSenseAlignContinue();
                    updateAlignStatus();
                }
                ceAlignMessageLabel.setText(errmsg);
            } else {
                // Error 4 shows the specific failure and stops. Any other error shows a generic
                // message and continues.
                if (starSenseAlignState == 16) {
                    // error with autofocus
                    int err;
                    err = Telescope.getStarSenseLastError();
                    String message = String.format(skySafari.getString(R.string.scope_alignedformat),
                            alignStarCnt, requiredStarCnt);
                    String errmsg;
                    if (err != 4) {
                        errmsg = skySafari
                                .getString(R.string.scope_starsenseunknownerror);
                        Telescope.celestronAuxStarSenseAlignContinue();
                    } else {
                        errmsg = skySafari
                                .getString(R.string.scope_starsenseautofailed);
                    }
                    ceAlignMessageLabel.setText(errmsg);
                } else if (camState == telAisCameraState &&
                        gotoState == telAlignGotoState) {
                    // no camera or goto state change, check the align state
                    if (getAlignmentType() == 3 &&
                            starSenseAlignState == 4) {
                        // then it is star sense align
                        saveCelestronAuxAlignmentFile();
                        ceNeedNewAlignment = false;
                        ceConnectWithLastButton.setEnabled(true);
                        disableUIForStarSense(false);
                        String message = skySafari
                                .getString(R.string.scope_alignmentsucceded);
                        if (telescopeConfig.telIsEqAlignB &&
                                (!settings.isScopeCEStarSenseCalRequired() ||
                                        telescopeConfig.telCanDoStarSenseAutoGuiderB)) {
                            setUpForPossibleASPA();
                        } else {
                            String message2 = skySafari
                                    .getString(R.string.scope_starsensealigncomplete);
                            ceAlignMessageLabel.setText(message2);
                            cevoAlignState = CEVO_ALIGNSTATE_ALIGNFINISHED;
                        }
                        ceAlignStatusLabel.setText(message);
                        // just set the button back to done
                        message = skySafari
                                .getString(R.string.generic_app_done);
                        ceAlignCancelOrDoneButton.setText(message);
                        Telescope.celestronAuxStarSenseAlignComplete();
                    } else if (getAlignmentType() == 3 &&
                            starSenseAlignState == 5) {
                        // then we failed star sense align
                        disableUIForStarSense(false);
                        String message = skySafari
                                .getString(R.string.scope_alignmentfailed);
                        String message2 = skySafari
                                .getString(R.string.scope_alignmentpointingerrortoolarge);
                        ceAlignStatusLabel.setText(message);
                        ceAlignMessageLabel.setText(message2);
                        Telescope.celestronAuxAlignInit();
                        Telescope.celestronAuxStarSenseAlignComplete();
                    } else if ((getAlignmentType() == 4 ||
                            getAlignmentType() == 5) &&
                            cevoAlignState == CEVO_ALIGNSTATE_ALIGNDONE) {
                        // then it is a check on starendplates align transformation
                        if (starSenseAlignState == 8) {
                            String message = skySafari
                                    .getString(R.string.scope_alignmentfailed);
                            String message2 = skySafari
                                    .getString(R.string.scope_alignmentpointingerrortoolarge);
                            ceAlignStatusLabel.setText(message);
                            ceAlignMessageLabel.setText(message2);
                            // we failed so just reset the plates alignment
                            Telescope.celestronAuxAlignInit();
                            Telescope.celestronAuxStarSenseAlignComplete();
                        }
                        if (starSenseAlignState == 7) {
                            // done with star sense align
                            disableUIForStarSense(false);
                            // Example: type 5 with 1 point finishes and saves. Type 4 without
                            // telIsGemB holding 2 points only redraws the labels, ready for the
                            // next point.
                            if (alignStarCnt >= requiredStarCnt) {
                                saveCelestronAuxAlignmentFile();
                                ceNeedNewAlignment = false;
                                ceConnectWithLastButton.setEnabled(true);
                                ceAlignActionButton.setEnabled(false);
                                disableUIForStarSense(false);
                                String message = skySafari
                                        .getString(R.string.scope_alignedformat);
                                ceAlignStatusLabel.setText(String.format(message, alignStarCnt,
                                        requiredStarCnt));
                                cevoAlignState = CEVO_ALIGNSTATE_ALIGNFINISHED;
                                if (telescopeConfig.telIsEqAlignB &&
                                        !settings.isScopeCEStarSenseCalRequired()) {
                                    // this aligning EQ star sense with out any calibration
                                    setUpForPossibleASPA();
                                } else {
                                    String message2 = skySafari
                                            .getString(R.string.scope_starsensealigncomplete);
                                    ceAlignMessageLabel.setText(message2);
                                }
                                message = skySafari
                                        .getString(R.string.generic_app_done);
                                ceAlignCancelOrDoneButton.setText(message);
                                Telescope.celestronAuxStarSenseAlignComplete();
                            } else {
                                updateAlignStatus(); // just update what is on the screen
                            }
                        }
                    }
                } else {
                    // New states are recorded so a later poll with the same states takes the
                    // align-state branch above instead.
                    telAisCameraState = camState; // so we don't update for any change
                    telAlignGotoState = gotoState;
                    int err;
                    err = Telescope.getStarSenseLastError();
                    String message = skySafari
                            .getString(R.string.scope_alignedformat);
                    String message2 = "";
                    // Camera states pick the progress message. States 7 and 8 also tell the mount
                    // to continue, and 8 shows text only when the last error is 0.
                    switch (camState) {
                        case 0: // idle state
                            break;
                        case 1:
                            if (cevoAlignState == CEVO_ALIGNSTATE_IMAGEANDSOLVE) {
                                message2 = skySafari
                                        .getString(R.string.scope_starsensemovingtoalignment);
                            }
                            break;
                        case 2:
                        case 3:
                            message2 = skySafari
                                    .getString(R.string.scope_starsensecapturingimage);
                            break;
                        case 4:
                        case 5:
                            message2 = skySafari
                                    .getString(R.string.scope_starsenseprocessingimage);
                            break;
                        case 6:
                            message2 = skySafari
                                    .getString(R.string.scope_starsensegettingplate);
                            break;
                        case 7:
                            message2 = String.format(skySafari.
                                            getString(R.string.scope_starsenseresolvingplate),
                                    plateID);
                            Telescope.celestronAuxStarSenseAlignContinue();
                            break;
                        case 8:
                            if (err == 0) {
                                message2 = skySafari
                                        .getString(R.string.scope_starsensesolvedplate);
                            }
                            Telescope.celestronAuxStarSenseAlignContinue();
                    }
                    // Labels change only when a message was chosen. String.format ignores
                    // arguments the pattern doesn't use, so messages without placeholders pass
                    // through.
                    if (message2.length() > 0) {
                        String tmp = String.format(message, alignStarCnt,
                                requiredStarCnt);
                        ceAlignStatusLabel.setText(tmp);
                        message2 = String.format(message2, alignStep, telAisCameraState,
                                telAlignGotoState);
                        ceAlignMessageLabel.setText(message2);
                    }
                }
            }
        }

        // An align slew has just ended, so its follow-up runs now. From STARSENSESTART that is the
        // same setup ceActionTouched does without switches, and GOTOSTART sets the start position
        // and moves to SELECTSTAR.
        if (slewingToAlignmentStar &&
                !Telescope.isTelescopeSlewing()) {
            slewingToAlignmentStar = false;
            if (cevoAlignState == CEVO_ALIGNSTATE_STARSENSESTART) {
                if (telescopeConfig.telIsEqAlignB) {
                    Telescope.celestronAuxEqInitStartPosition();
                }
                if (getAlignmentType() == 3) {
                    cevoAlignState = CEVO_ALIGNSTATE_IMAGEANDSOLVE;
                    Telescope.celestronAuxStarSenseAlignInit();
                    positionStarSenseInitialized = true;
                    disableUIForStarSense(true);
                } else {
                    // manual align mode
                    cevoAlignState = CEVO_ALIGNSTATE_ALIGNDONE;
                    Telescope.celestronAuxStarSenseAlignManualInit();
                    positionStarSenseInitialized = true;
                }
            } else if (cevoAlignState == CEVO_ALIGNSTATE_GOTOSTART) {
                Telescope.celestronAuxEqInitStartPosition();
                cevoAlignState = CEVO_ALIGNSTATE_SELECTSTAR;
            } else if (cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA12) {
                cevoAlignState = CEVO_ALIGNSTATE_POSTALIGNASPA13;
            } else if (cevoAlignState != CEVO_ALIGNSTATE_POSTALIGNASPA11) {
                cevoAlignState = CEVO_ALIGNSTATE_ALIGN;
            }
            updateAlignStatus();
            // Returns early, so the panel and label sync below waits for the next call.
            return;
        } else if (slewingToAlignmentStar &&
                (getAlignmentType() == 3 ||
                        getAlignmentType() == 4 ||
                        getAlignmentType() == 5)) {
            // While types 3 to 5 slew outside the start states, the message reads as a starting
            // camera alignment.
            if (cevoAlignState != CEVO_ALIGNSTATE_STARSENSESTART &&
                    cevoAlignState != CEVO_ALIGNSTATE_GOTOSTART) {
                String message = skySafari
                        .getString(R.string.scope_startingstarsenseaignment);
                ceAlignMessageLabel.setText(message);
            }
        }

        if (Telescope.isTelescopeOpen()) {
            ssagTrackingView.setVisibility((telescopeConfig != null &&
                    telescopeConfig.telCanDoStarSenseAutoGuiderB ?
                    View.VISIBLE : View.GONE));
            if (telescopeConfig != null &&
                    telescopeConfig.telCanDoStarSenseAutoGuiderB) {
                updateStarSenseAutoGuiderUI();
            } else {
                ssagStatusView.setVisibility(View.GONE);
            }
            // connected mode
            int show;
            // Pads follow the control panel's visibility and are updated only on a change, which
            // avoids repositioning chart buttons on every poll.
            show = controlView.getVisibility() == View.VISIBLE ?
                    View.VISIBLE : View.GONE;
            if (Telescope.doesMove()) {
                if (slewPadHolder.getVisibility() != show) {
                    adjustSlewBtnVisibility();
                    slewPadHolder.setVisibility(show);
                    slewRatePanel.setVisibility(show);
                    skySafari.positionChartButtons();
                }
            }

            if (skySafari.settings.getScopeType() ==
                    ScopeType.CELESTRON_AUX) {
                // ceNeedsAlignment decides which panel a connected AUX scope shows. The align
                // panel is redrawn before it opens.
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
            // While connecting, the connect buttons are disabled and the button that started the
            // connection reads as connecting.
            if (skySafari.connectingScope) {
                if (connectButton.isEnabled()) {
                    connectButton.setEnabled(false);
                }
                connectButton.setText(R.string.generic_app_connectingdots);

                if (skySafari.settings.getScopeType() ==
                        ScopeType.CELESTRON_AUX) {
                    ceConnectAndAlignButton.setEnabled(false);
                    ceConnectWithLastButton.setEnabled(false);
                    if (ceNeedsAlignment) {
                        ceConnectAndAlignButton
                                .setText(R.string.generic_app_connectingdots);
                    } else {
                        ceConnectWithLastButton
                                .setText(R.string.generic_app_connectingdots);
                    }
                }
            } else {
                if (!connectButton.isEnabled()) {
                    connectButton.setEnabled(true);
                }
                connectButton.setText(R.string.scope_disconnect);
                if (skySafari.settings.getScopeType() ==
                        ScopeType.CELESTRON_AUX) {
                    ceConnectAndAlignButton.setEnabled(true);
                    ceConnectWithLastButton.setEnabled(true);
                    if (ceNeedsAlignment) {
                        ceConnectAndAlignButton
                                .setText(R.string.skysafari_connectalign);
                    } else {
                        ceConnectWithLastButton.setText(R.string.skysafari_connect);
                    }
                }
            }
            // GoTo reads Stop while slewing or while the push-mount leader is shown.
            if (Telescope.isTelescopeSlewing() ||
                    SkyChart.showSelectedObjectLeader()) {
                goToButton.setText(R.string.generic_app_stop);
            } else {
                goToButton.setText(goToPushToLabel());
            }
            setLocked(SkyChart.getTelescopeLocked());
        } else {
            ssagTrackingView.setVisibility(View.GONE);
            ssagStatusView.setVisibility(View.GONE);
            if (slewPadHolder.getVisibility() == View.VISIBLE) {
                slewPadHolder.setVisibility(View.GONE);
                slewRatePanel.setVisibility(View.GONE);
                skySafari.positionChartButtons();
            }
            if (skySafari.settings.getScopeType() ==
                    ScopeType.CELESTRON_AUX) {
                if (controlCEConnectView.getVisibility() != View.VISIBLE) {
                    setViewVisibility(false, true, false);
                }
            }
            if (skySafari.connectingScope) {
                connectButton
                        .setText(R.string.generic_app_connectingdots);
                if (connectButton.isEnabled()) {
                    connectButton.setEnabled(false);
                }
                if (skySafari.settings.getScopeType() ==
                        ScopeType.CELESTRON_AUX) {
                    ceConnectAndAlignButton.setEnabled(false);
                    ceConnectWithLastButton.setEnabled(false);
                    if (ceNeedsAlignment) {
                        ceConnectAndAlignButton
                                .setText(R.string.generic_app_connectingdots);
                    } else {
                        ceConnectWithLastButton
                                .setText(R.string.generic_app_connectingdots);
                    }
                }
            } else {
                if (!connectButton.isEnabled()) {
                    connectButton.setEnabled(true);
                }
                connectButton.setText(R.string.skysafari_connect);
                if (skySafari.settings.getScopeType() ==
                        ScopeType.CELESTRON_AUX) {
                    ceConnectAndAlignButton
                            .setText(R.string.skysafari_connectalign);
                    ceConnectWithLastButton.setText(R.string.skysafari_connect);
                    ceConnectAndAlignButton.setEnabled(true);
                    ceConnectWithLastButton.setEnabled(true);
                }
            }
            goToButton.setText(goToPushToLabel());
            lockButton.setText(R.string.skysafari_lock);
        }

        // The slider follows the stored rate only when they differ. Example: rate 4 with the
        // slider at 2 moves it to 3.
        int currentRate = settings.getScopeMotionRate() - 1;
        if (currentRate != (int) (slewRateSlider.getProgress() + 0.49)) {
            slewRateSlider.setProgress(currentRate);
        }
    }

    /**
     * Called when the target is tapped. Toggles slewing to the chart center.
     */
    public void targetTapped() {
        // Toggles slewing to the chart centre, calling updateSelectedObject when the flag is about
        // to be turned off.
        if (skySafari.slewToChartCenter) {
            updateSelectedObject();
        }
        skySafari.slewToChartCenter = !skySafari.slewToChartCenter;
    }

    /**
     * Rewrites the status label, message label and action button from the alignment type and
     * cevoAlignState. The status counts objects for types 1 and 2, stars of required for 0, plates
     * of required for 3 to 5, or shows the polar title. The message label changes only for a
     * non-empty message, and an empty button label hides the button, as in IMAGEANDSOLVE or
     * unlisted states such as NONE.
     */
    public void updateAlignStatus() {
        int requiredStarCount = telescopeConfig.telIsGemB ? 4 : 3;
        int alignStarCnt = Telescope.getEncoderAlignmentStarCount();
        int alignType = getAlignmentType();
        if (alignType == 5) {
            requiredStarCount = 1;
        }
        String message = "";
        String message2 = "";
        if (cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA11 ||
                cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA12 ||
                cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA13 ||
                cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA14) {
            message = skySafari.getString(R.string.scope_allStarPolarAlignment);
            ceAlignStatusLabel.setText(message);
        } else if (alignType == 1 ||
                alignType == 2) {
            message = String.format(skySafari
                    .getString(R.string.scope_objectsaligned), alignStarCnt);
            ceAlignStatusLabel.setText(message);
        } else if (alignType == 0) {
            message = String.format(
                    skySafari.getString(R.string.scope_starsaligned),
                    alignStarCnt, requiredStarCount);
            ceAlignStatusLabel.setText(message);
        } else if (alignType == 3 ||
                alignType == 4 ||
                alignType == 5) {
            message = String.format(
                    skySafari.getString(R.string.scope_platesaligned),
                    alignStarCnt, requiredStarCount);
            ceAlignStatusLabel.setText(message);
        }
        String buttonText = "";
        if (cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA14) {
            message2 = skySafari.getString(R.string.scope_aspaComplete);
            buttonText = skySafari.getString(R.string.scope_disconnect);
            ceAlignActionButton.setVisibility(View.VISIBLE);
            ceAlignCancelOrDoneButton.setVisibility(View.VISIBLE);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_SLEW) {
            // center then align message
            if (isManualAlignmentOrEquatorialMount()) {
                message2 = skySafari
                        .getString(R.string.scope_useonscreentocenter);
            } else {
                message2 = skySafari
                        .getString(R.string.scope_useonscreentocenterbright);
            }
            buttonText = skySafari.getString(R.string.scope_align);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_ALIGN) {
            // move then enter message
            if (isManualAlignmentOrEquatorialMount()) {
                // Equatorial mounts, or any count above zero, get the object message. Only the
                // very first point on other mounts asks to move the scope itself.
                if (telescopeConfig.telIsEqAlignB ||
                        alignStarCnt != 0) {
                    message2 = skySafari
                            .getString(R.string.scope_useonscreentomoveobjectsky);
                } else {
                    message2 = skySafari
                            .getString(R.string.scope_useonscreentomovescope);
                }
            } else {
                message2 = skySafari
                        .getString(R.string.scope_useonscreentomovetobrightstar);
            }
            buttonText = skySafari.getString(R.string.generic_app_enter);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_SELECTSTAR) {
            if (telescopeConfig.telIsEqAlignB) {
                if (alignStarCnt < 2) {
                    message2 = skySafari
                            .getString(R.string.scope_tapeasterntoselect);
                } else {
                    message2 = skySafari
                            .getString(R.string.scope_tapwesterntosellect);
                }
            } else {
                message2 = skySafari
                        .getString(R.string.scope_tapanothertoselect);
            }
            buttonText = skySafari.getString(R.string.generic_app_goto);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_GOTOSTART) {
            if (telescopeConfig.telHasSwitchesB) {
                message2 = skySafari.getString(R.string.scope_tapoktomount);
            } else {
                // Latitude at or above zero picks the first pair of messages; the wedge setting
                // picks index versus manual. Mounts without switches re-send the start position
                // every time this state is redrawn.
                if (SkyChart.getLatitude() >= 0) {
                    if (skySafari.settings.getScopeCEWedgeAlignment()) {
                        message2 = skySafari
                                .getString(R.string.scope_settoindex_south);
                    } else {
                        message2 = skySafari
                                .getString(R.string.scope_manuallymovenorth);
                    }
                } else {
                    if (skySafari.settings.getScopeCEWedgeAlignment()) {
                        message2 = skySafari
                                .getString(R.string.scope_settoindex_north);
                    } else {
                        message2 = skySafari
                                .getString(R.string.scope_manuallymovesouth);
                    }
                }
                Telescope.celestronAuxEqInitStartPosition();
            }
            resetCancelButton();
            ceAlignActionButton.setEnabled(true);
            buttonText = skySafari.getString(R.string.generic_app_ok);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_STARSENSESTART) {
            // A set-up start position shows the restart text. Otherwise the switches, equatorial,
            // type-3 and default messages are tried in that order.
            if (positionStarSenseInitialized) {
                message2 = skySafari
                        .getString(R.string.scope_restartingstarsensealign);
            } else if (telescopeConfig.telHasSwitchesB) {
                message2 = skySafari
                        .getString(R.string.scope_tapoktomovetostartingpos);
            } else if (telescopeConfig.telIsEqAlignB) {
                if (SkyChart.getLatitude() >= 0) {
                    if (skySafari.settings.
                            isScopeCEStarSenseWedgeEnabled()) {
                        message2 = skySafari
                                .getString(R.string.scope_settoindex_south);
                    } else {
                        message2 = skySafari
                                .getString(R.string.scope_manuallymovenorth);
                    }
                } else {
                    if (skySafari.settings.
                            isScopeCEStarSenseWedgeEnabled()) {
                        message2 = skySafari
                                .getString(R.string.scope_settoindex_north);
                    } else {
                        message2 = skySafari
                                .getString(R.string.scope_manuallymovesouth);
                    }
                }
                Telescope.celestronAuxEqInitStartPosition();
            } else if (getAlignmentType() == 3) {
                message2 = skySafari
                        .getString(R.string.scope_setopticaltobase);
            } else {
                message2 = skySafari
                        .getString(R.string.scope_oktostartstarsense);
            }
            ceAlignActionButton.setEnabled(true);
            buttonText = skySafari.getString(R.string.generic_app_ok);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_IMAGEANDSOLVE) {
            message2 = skySafari
                    .getString(R.string.scope_startingstarsenseaignment);
            buttonText = "";
        } else if (cevoAlignState == CEVO_ALIGNSTATE_ALIGNDONE) {
            ceAlignActionButton.setEnabled(true);
            message2 = skySafari
                    .getString(R.string.scope_slewtelescopetoalignment);
            buttonText = skySafari.getString(R.string.scope_align);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA) {
            message2 = skySafari
                    .getString(R.string.scope_alignSucceededPAAlignMessage);
            // Polar error values come back in radians and are shown in degrees. The third output
            // is not used in the message.
            MutableDouble paery = new MutableDouble();
            MutableDouble paezx = new MutableDouble();
            MutableDouble paezy = new MutableDouble();
            Telescope.Nxp_GetTruePae(paery, paezx, paezy);
            message2 = String.format(message2,
                    AstroLib.RAD_TO_DEG(paery.value),
                    AstroLib.RAD_TO_DEG(paezx.value));
            buttonText = skySafari.getString(R.string.scope_aspa);
            ceAlignActionButton.setEnabled(true);
            ceAlignActionButton.setVisibility(View.VISIBLE);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA11) {
            message2 = skySafari
                    .getString(R.string.scope_cevoalign_msg);
            buttonText = skySafari
                    .getString(R.string.general_app_goto);
        } else if (cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA12) {
            // If a slew is going on with this particular mode,
            // then we should show the stop button.
            buttonText = Telescope.isTelescopeSlewing() ?
                    skySafari.getString(R.string.generic_app_stop) :
                    goToPushToLabel();
            message2 = "";
        } else if (cevoAlignState == CEVO_ALIGNSTATE_POSTALIGNASPA13) {
            message2 = skySafari
                    .getString(R.string.scope_aspaCenter);
            // The cancel button is hidden until OK in step 13 brings it back as Done.
            ceAlignCancelOrDoneButton.setVisibility(View.INVISIBLE);
            buttonText = skySafari.getString(R.string.generic_app_ok);
        }
        if (message2.length() > 0) {
            ceAlignMessageLabel.setText(message2);
        }
        ceAlignActionButton.setText(buttonText);
        ceAlignActionButton.setVisibility(buttonText.length() > 0 ?
                View.VISIBLE : View.GONE);
    }

    private int getAlignmentType() {
        return skySafari.settings.getScopeCEAlignmentType();
    }

    public View getSlewRatePanel() {
        return slewRatePanel;
    }

    private void toggleSSAGTrackingTouched() {
        // Inverts the current guiding state, so the icon is refreshed straight after.
        Telescope.celestronAuxStarSenseAutoGuiderSetGuidingScope
                (!isStarSenseAutoguiderTracking());

        handleSSAGTrackingStatus();
    }

    private void handleSSAGTrackingStatus() {
        int imageResourceId;
        // Stop icon while guiding, forward icon otherwise, recoloured for the current style.
        if (isStarSenseAutoguiderTracking()) {
            imageResourceId = R.drawable.timeflow_stop;
        } else {
            imageResourceId = R.drawable.timeflow_forward_on;
        }
        Drawable d = SkySafariActivity.currentInstance.getResources()
                .getDrawable(imageResourceId);
        ssagTrackingButton.setImageDrawable(d);
        Utility.colorize(ssagTrackingButton, true, true);
    }

    private boolean isStarSenseAutoguiderTracking() {
        // Reports false whenever no scope is open, without asking the mount.
        return Telescope.isTelescopeOpen() && Telescope
                .celestronAuxStarSenseAutoGuiderIsGuiding();
    }

    private void updateStarSenseAutoGuiderUI() {
        // Show star sensing if the Star Sense is active.
        boolean isSensing = Telescope.celestronAuxStarSenseIsSensing();
        ssagStatusView.setVisibility(isSensing ? View.VISIBLE : View.GONE);
        if (isSensing) {
            ssagStatusLabel.setText(R.string.scope_ssagStarSensing);
        }

        // Show tracking error status if the Star Sense AutoGuider is active.
        if (Telescope.celestronAuxStarSenseAutoGuiderIsGuiding()) {
            MutableFloat ssagErrRA = new MutableFloat();
            MutableFloat ssagErrDec = new MutableFloat();
            MutableInt ssagNumStars = new MutableInt();
            MutableInt ssagCalStatus = new MutableInt();
            MutableBoolean ssagGuidingValid = new MutableBoolean();
            MutableInt ssagGuidingQuality = new MutableInt();
            Telescope.celestronAuxStarSenseAutoGuiderGetGuidingStatus(ssagErrRA,
                    ssagErrDec, ssagNumStars,
                    ssagCalStatus, ssagGuidingValid, ssagGuidingQuality);
            // A calibration status of 1, or invalid guiding, shows calibrating instead of numbers.
            if (ssagCalStatus.value == 1 || !ssagGuidingValid.value) {
                updateSSAGTrackingStatusWithCalibration();
            } else {
                updateSSAGTrackingStatus(ssagErrRA.value, ssagErrDec.value,
                        ssagNumStars.value, ssagGuidingQuality.value);
            }
        } else {
            updateSSAGTrackingStatusWithIdle();
        }
    }

    private void updateSSAGTrackingStatus(float errRA, float errDec, int numStars, int quality) {
        // Example: errors 0.5 and -1.234 with 12 stars and quality 3 give "TrkErr RA: +0.50 DE:
        // -1.23 s=12 q=3".
        String text = String.format("TrkErr RA: %+.2f DE: %+.2f s=%d q=%d", errRA, errDec,
                numStars, quality);
        ssagTrackingStatus.setText(text);
    }

    private void updateSSAGTrackingStatusWithIdle() {
        ssagTrackingStatus.setText(R.string.scope_ssagStartGuiding);
    }

    private void updateSSAGTrackingStatusWithCalibration() {
        ssagTrackingStatus.setText(R.string.scope_ssagCalibrating);
    }
}
