/*
 * Hosts the OpenGL sky chart and turns touch input into chart actions: taps select objects,
 * one-finger drags move the chart center, a graph, the HR diagram or a measurement target, pinches
 * change the field angle, and a held touch opens an object menu. onTouchEvent moves a small mode
 * state (NONE, DRAG, ZOOM, FINISH) through each gesture and, on release, either selects an object,
 * starts a decaying momentum spin or restarts the activity's timers. Four Handler tasks (pan,
 * momentum, select, long press) run on the thread that built the view, each guarded by a running
 * flag that its start and stop methods set and clear. Animated pans keep start values and deltas
 * in fields that startPanToSelectedObject or startPanToTelescope fill, the pan task reads each
 * tick, and the matching stop method applies the end state and zeroes. Chart changes happen inside
 * synchronized(renderer) blocks, and redraws go through setNeedsDisplay, which requests a frame
 * only when drawing is ready.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.Date;
import java.util.Random;

public class ChartView extends GLSurfaceView implements Constants
{
    /**
     * Time a touch must stay down, with nothing cancelling it, before the long-press task opens
     * the object menu.
     */
    static final long   LONG_PRESS_DELAY = 1000; // ms
    /**
     * Delay between release and selection when measurement mode exists; selectObject then runs
     * from the select timer 250 ms after the finger lifts.
     */
    static final long   DOUBLE_CLICK_DELAY = 250; // ms
    /**
     * Upper bound, in seconds, on a pan whose length comes from arc over field angle; longer pans
     * are capped here and get a zoom-out bump instead.
     */
    static final float  MAX_PAN_LENGTH = 3; // seconds
    static final int    MAX_PAN_STEPS = 90;
    /**
     * Rate of the exponential decay in showMomentum: each step multiplies the spin rates by exp(-8
     * × elapsed seconds), so after 0.1 s about 45% of the speed remains.
     */
    static final float  FRICTION_CONSTANT = 8.0f;
    static final float  DEFAULT_HOME_DISTANCE = 1.5f;
    static final float  DEFAULT_STAR_MAG = 4.8f;
    /**
     * Smallest width or height, in pixels, that edge drags can shrink the HR diagram to.
     */
    static final int    MIN_HR_SIZE = 300;
    /**
     * Width in pixels of the band inside each HR diagram edge where a touch grabs that edge; 50 ×
     * 1.5 gives 75.
     */
    static final int    RESIZE_AREA_WIDTH = (int) (50 * 1.5);

    /**
     * Gesture states for onTouchEvent: a down resets to NONE, enough movement gives DRAG, a second
     * finger gives ZOOM, and a release sets FINISH until the next down.
     */
    static final int   NONE = 0;
    static final int   DRAG = 1;
    static final int   ZOOM = 2;
    static final int   FINISH = 3;

    private static final boolean NEW_ZOOM = false;

    /**
     * Renderer for this GLSurfaceView; it is also the lock every chart-changing block in this
     * class synchronizes on.
     */
    ChartViewRenderer renderer;

    /**
     * Position of the last release, read by selectObject, which may run later from the select
     * timer.
     */
    private float eventUpX;
    private float eventUpY;
    private long lastDownTime;
    /**
     * Event time of the previous handled touch event, in ms; drag velocity divides by the gap to
     * it.
     */
    private long lastEventTimeStamp;

    /**
     * Animated pan state: start values are read when a pan begins and deltas are what the pan adds
     * by its end; the pan task interpolates between them and the stop methods zero them.
     */
    private double 	panStartLon, panStartLat, panDeltaLon, panDeltaLat;
    /**
     * Start and change of the orbit-mode home offset (longitude, latitude, distance); the deltas
     * are set to zero at each pan start and change only in the orbit branches of
     * startPanToSelectedObject.
     */
    private double 	panStartHomeLon, panDeltaHomeLon;
    private double 	panStartHomeLat, panDeltaHomeLat;
    private double 	panStartHomeDst, panDeltaHomeDst;
    /**
     * panLength is the pan duration in seconds and panStart the clock time it began, both on the
     * Utility.currentTimeInSeconds scale.
     */
    private double  panLength, panStart;
    /**
     * Chooses which routine the pan task calls each tick; set by startPanToTelescope and cleared
     * by stopPanToTelescope.
     */
    private boolean panningToScope;
    /**
     * Field-angle bump applied as a sine arch: zero at both ends of a pan and full at its
     * midpoint.
     */
    private double  panDeltaFOV, panStartFOV;

    /**
     * Home object to center relative to during a pan; nulled at each pan start and filled only
     * when a pan leaves a home object in place.
     */
    SkyObjectID panHomeObjectID;

    private	int		mode = NONE;
    /**
     * First-finger position at the down event, used for drag thresholds, measurement targeting, HR
     * edge hits and the long-press menu's placement.
     */
    private	float   initialTouchPointX;
    private	float   initialTouchPointY;
    /**
     * Finger positions from the previous move; zero coordinates mean no previous point, so the
     * first move after a down only records a baseline.
     */
    private float   oldTouchPoint1X;
    private float   oldTouchPoint1Y;
    private float   oldTouchPoint2X;
    private float   oldTouchPoint2Y;

    /**
     * Which HR diagram edges the current touch grabbed; a corner touch sets two, and none set
     * while tapInHRDiagram is true means the drag moves the whole diagram.
     */
    private boolean dragHRLeftEdge;
    private boolean dragHRRightEdge;
    private boolean dragHRTopEdge;
    private boolean dragHRBottomEdge;
    private boolean tapInHRDiagram;

    private double origWidthAngle;

    /**
     * Reusable out-parameters for reading the measurement target during a down event.
     */
    private MutableDouble	mutableDoubleX = new MutableDouble();
    private MutableDouble	mutableDoubleY = new MutableDouble();

    /**
     * True when the touch began inside the chart's graph rectangle, so drags and pinches go to the
     * graph rather than the sky.
     */
    private boolean touchInGraph;
    /**
     * When set, onTouchEvent consumes every event without acting on it.
     */
    private boolean ignoreTouch;
    /**
     * While true, touches skip fragment popping, selection, timer stop and restart, and sky
     * zooming, and setNeedsDisplay renders even when the activity is not ready.
     */
    private boolean doingLiveAdjust;
    private Handler momentumTimer;
    private Runnable momentumTimerTask;
    /**
     * Drag velocity of the chart center in radians per second, set by the last drag move and
     * decayed by showMomentum.
     */
    private double deltaLonPerSec;
    private double deltaLatPerSec;
    private boolean momentumTimerRunning;
    /**
     * Wall-clock ms of the last momentum step, so each step moves by rate × real elapsed time.
     */
    private long lastMomentumTime;
    private boolean longPressTimerRunning;
    private Handler longPressTimer;
    private Runnable longPressTimerTask;
    /**
     * Screen scaledDensity; drag thresholds, the measurement test and the popup band height all
     * scale with it.
     */
    private float scaleFactor;
    private Handler selectTimer;
    private Runnable selectTimerTask;
    private boolean selectTimerRunning;

    /* While a pan is in progress, this will be true */
    boolean panTimerRunning;

    /**
     * Handler for the pan task, which reposts itself about every 33 ms while panTimerRunning stays
     * true.
     */
    private Handler panTimer;
    private Runnable panTimerTask;

    /**
     * Set when the long-press menu opens and cleared on the next down; while set, a release does
     * not select.
     */
    boolean showingContextMenu;
    /**
     * When true, a drag's release does not start momentum.
     */
    private boolean noMomentum;
    /**
     * Set during a down that was used for something else (compass on, momentum or pan stopped,
     * measurement, tilt-to-slew, closing overlays), so the matching release does not select.
     */
    private boolean noSelect;

    private int chartPerspective;
    /**
     * Field-angle limits in degrees; pinch zoom converts them to radians before clamping.
     */
    private double kZoomMinimum;
    private double kZoomMaximum;

    SkySafariActivity skySafari;
    Settings settings;

    /**
     * Note sounds for object selection; playSelectedObjectSound picks an index different from the
     * previous one.
     */
    private static int[] selectSoundIDs =
    {
        R.raw.object_select_mod_1,
        R.raw.object_select_mod_2,
        R.raw.object_select_mod_3,
        R.raw.object_select_mod_4,
        R.raw.object_select_mod_5,
        R.raw.object_select_mod_6
    };

    /**
     * Index of the last note played, shared by all instances, so two selections in a row never
     * play the same note.
     */
    private static int lastNote;
    private static Random rand = new Random();

    /**
     * When true, setNeedsDisplay skips freeing hidden sky data regions.
     */
    boolean dontFreeRegions;

    /**
     * Time of the last region flush; static, so the five-second throttle in setNeedsDisplay spans
     * all ChartView instances.
     */
    private static double lastFlushTimeInSeconds = 0.0;

    /**
     * Reads screen density, sets zoom limits from build flags, picks GLES 2 when the chart uses
     * it, installs the renderer with on-demand rendering and creates the four timer tasks; each
     * Handler binds to the looper of the constructing thread, so the tasks run there.
     */
    public ChartView(Activity context)
    {
        super(context);
        SkyChart.setDrawFast(false);

        if (CommonActivity.FOR_CHROME)
            setBackgroundColor(Color.BLACK);

        if (context instanceof SkySafariActivity)
            skySafari = (SkySafariActivity) context;
        else
            skySafari = null;

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        scaleFactor = dm.scaledDensity;
        System.out.println("screenScaleFactor = " + scaleFactor);

        // Minimum field of view, in degrees
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
            kZoomMinimum = 1.0 / 600.0;
        else
            kZoomMinimum = 1.0 / 3600.0;

        // Maximum field in degrees, enforced only under stereographic and stereomonic projections;
        // the minimum above works out to 6 arcseconds for the lighter builds and 1 arcsecond
        // otherwise.
        kZoomMaximum = 185.0;

        // The EGL client version has to be chosen before setRenderer, which GLSurfaceView accepts
        // only once.
        if (SkyChart.isUsingGLES2())
            setEGLContextClientVersion(2);
        renderer = new ChartViewRenderer(skySafari, this);
        setRenderer(renderer);
        // Frames are drawn only when requestRender is called, which setNeedsDisplay does.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        panTimer = new Handler();
        // Each tick moves the pan one step and reposts itself; stopPanTimer clears the flag and
        // removes the pending post, which ends the loop.
        panTimerTask = new Runnable() {
            public void run() {
                if (panTimerRunning) {
                    if (panningToScope)
                        panToTelescope();
                    else
                        panToSelectedObject();
                    panTimer.postDelayed(panTimerTask, 33);
                }
            }
        };

        momentumTimer = new Handler();
        // Reposts after 1 ms, so momentum steps as often as the message queue allows; showMomentum
        // scales each step by real elapsed time, not by this delay.
        momentumTimerTask = new Runnable() {
            public void run() {
                if (momentumTimerRunning) {
                    showMomentum();
                    momentumTimer.postDelayed(momentumTimerTask, 1);
                }
            }
        };

        selectTimer = new Handler();
        // Clears its flag before selecting so a later release can schedule a new selection.
        selectTimerTask = new Runnable() {
            public void run() {
                if (selectTimerRunning) {
                    selectTimerRunning = false;
                    selectObject();
                }
            }
        };

        longPressTimer = new Handler();
        // Fires once after LONG_PRESS_DELAY; any cancel before then removes it, so the menu
        // appears only for a held, mostly still touch on the selected object.
        longPressTimerTask = new Runnable() {
            public void run() {
                if (longPressTimerRunning) {
                    stopLongPressTimer();
                    longPressTimerRunning = false;
                    showCustomContextMenu();
                }
            }
        };

        // Lets requestFocus in onTouchEvent take focus.
        setFocusable(true);
    }

    /**
     * Overridden so View's own long-press cancellation also stops this view's menu timer.
     */
    @Override
    public void cancelLongPress()
    {
        stopLongPressTimer();
    }

    /**
     * Euclidean distance between two points, reusing the second point's parameters to hold the
     * difference.
     */
    private float pointDistance(float x1, float y1, float x2, float y2)
    {
        x2 -= x1;
        y2 -= y1;
        return (float) Math.sqrt(x2 * x2 + y2 * y2);
    }

    public int getChartPerspective()
    {
        return chartPerspective;
    }

    public double getkZoomMaximum()
    {
        return kZoomMaximum;
    }

    public double getkZoomMinimum()
    {
        return kZoomMinimum;
    }

    public float getScaleFactor()
    {
        return scaleFactor;
    }

    /**
     * True only when the host is a SkySafariActivity and one of five build flags is set; this
     * enables measurement targeting on touch down and the delayed selection on release.
     */
    private boolean hasMeasurementMode()
    {
        boolean result;

        if (skySafari == null)
            result = false;
        else {
            if (CommonActivity.SKY_SAFARI_PLUS)
                result = true;
            else if (CommonActivity.SKY_SAFARI_PRO)
                result = true;
            else if (CommonActivity.STARRY_NIGHT_EDU)
                result = true;
            else if (CommonActivity.STAR_SEEK)
                result = true;
            else if (CommonActivity.STELLA_ACCESS)
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * Finds up to 2000 satellites in data file 1 through a temporary type filter, clears the
     * filter, then highlights them in green with circles and labels; with false the count stays 0,
     * so the highlight list empties and circles and labels turn off.
     */
    private void highlightSatellites(boolean showSatellites)
    {
        SkyObjectID[] satellitesList = new SkyObjectID[2000];
        int			 count = 0;

        if (showSatellites) {
            SkyDatabase.setTypeFilter(SkyObject.TYPE_SATELLITE, SkyObject.TYPE_SATELLITE);
            count = SkyDatabase.findSkyObjectsInFile(1, satellitesList, satellitesList.length);
            SkyDatabase.clearAllFilters();
        }

        SkyChart.setHilitedObjectColor(0, 1, 0);
        SkyChart.setHilitedObjects(satellitesList, count);
        SkyChart.setDrawHilitedObjectCircles(showSatellites);
        SkyChart.setDrawHilitedObjectLabels(showSatellites);
    }

    public boolean isDoingLiveAdjust()
    {
        return doingLiveAdjust;
    }

    /**
     * Moves the measurement end point to where the current touch went down.
     */
    private void measureTo()
    {
        SkyChart.setMeasurementTarget(initialTouchPointX, initialTouchPointY);
        setNeedsDisplay();
    }

    /**
     * GLSurfaceView.onResume may bring up a new GL context, so the renderer's stored shader ID is
     * zeroed.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        renderer.shadersID = 0;
    }

    /**
     * Consumes every event. Before gesture handling, a touch may instead close stacked fragments
     * or the time-flow units view and mark itself non-selecting; the gesture switch then runs
     * under the renderer lock, shared with the pan, momentum and region-freeing code, and stores
     * the event time unless a case returns early.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);

        if (ignoreTouch)
            return true;

        requestFocus();

        // With fragments stacked over the chart, a touch only calls popToFragmentNamed(null), and
        // noSelect keeps its release from selecting.
        int backStackEntryCount = skySafari.getFragmentManager().getBackStackEntryCount();

        if (!doingLiveAdjust && backStackEntryCount > 0) {
            CommonFragment.popToFragmentNamed(null);
            noSelect = true;
            return true;
        }

        if (skySafari.isTimeFlowUnitsViewVisible()) {
            skySafari.toggleTimeFlowUnitsView();
            noSelect = true;
            return true;
        }

        // While SkyBox tracking is active, sky drags below leave the chart center alone and
        // releases start no momentum.
        boolean skyBoxTracking = false;
        if (CommonActivity.SKY_BOX) {
            SkyBox skyBox = SkySafariActivity.currentInstance.skyBox;
            if (skyBox != null && skyBox.isTrackingActive())
                skyBoxTracking = true;
        }

        synchronized (renderer) {
            // Masking strips the pointer index bits, so second-finger down and up events match
            // their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // set the long press delay timer for on screen objects
                if (!CommonActivity.FOR_CHROME && !CommonActivity.SKY_WEEK && !CommonActivity.PLUTO_SAFARI
                    && SkySafariActivity.currentInstance.viewSettingsMode != true) {
                    // In these builds the long-press timer starts on every down and is cancelled a
                    // few lines later if the touch misses the selected object or the chart is in
                    // orbit mode.
                    startLongPressTimer();
                }

                // A touch while tilt-to-slew is on only stops tilt-to-slew.
                if (skySafari.scopeController != null && skySafari.scopeController.isTiltToSlewOn()) {
                    skySafari.scopeTiltToSlewBtn.stopTiltToSlew();
                    noSelect = true;
                    return true;
                }

                dragHRBottomEdge = false;
                dragHRTopEdge = false;
                dragHRRightEdge = false;
                dragHRLeftEdge = false;
                tapInHRDiagram = false;

                lastDownTime = event.getDownTime();

                // A touch made while the compass is on starts with noSelect set; later conditions
                // can also set it.
                noSelect = (skySafari != null && skySafari.compassOn);

                // A touch that halts a momentum spin or an animated pan counts as a stop gesture,
                // not a selection; stopPanToSelectedObject(true) still snaps to and locks the
                // selected object.
                if (momentumTimerRunning) {
                    stopMomentumTimer();
                    noSelect = true;
                }

                if (panTimerRunning) {
                    stopPanToSelectedObject(true);
                    noSelect = true;
                }

                showingContextMenu = false;

                // Stops the activity's timers for the gesture; the release, the end of momentum or
                // the end of a pan restarts them.
                if (!doingLiveAdjust && skySafari != null) {
                    skySafari.turnCompassOff();
                    skySafari.stopTimers(false);
                }

                initialTouchPointX = event.getX(0);
                initialTouchPointY = event.getY(0);

                mode = NONE;
                touchInGraph = SkyChart.inGraphRect(initialTouchPointX, initialTouchPointY);

                // The menu applies only to a touch on the selected object, and never in orbit
                // mode.
                if (SkyChart.inOrbitMode() || !SkyChart.pointInSelectedObject(initialTouchPointX, initialTouchPointY))
                    cancelLongPress();

                // Measurement specific
                if (hasMeasurementMode() && SkyChart.measureFromSelectedObject()) {
                    // If a measurement target exists and this touch is far from it, measuring
                    // ends; otherwise the target jumps to the touch. Far means pixel distance
                    // divided by scaleFactor over 6 × 6 = 36, so at scale 2 more than 72 pixels
                    // away.
                    SkyChart.getMeasurementTarget(mutableDoubleX, mutableDoubleY);
                    float measureToX = (float) mutableDoubleX.value;
                    float measureToY = (float) mutableDoubleY.value;
                    float deltaX = measureToX - initialTouchPointX;
                    float deltaY = measureToY - initialTouchPointY;
                    // HUGE_VAL in either coordinate marks that there is no current target.
                    if (measureToX != AstroLib.HUGE_VAL() && measureToY != AstroLib.HUGE_VAL()
                        && Math.sqrt(deltaX * deltaX + deltaY * deltaY) / scaleFactor > 6.0 * 6.0) {
                        SkyChart.measureFromSelectedObject(false);
                        setNeedsDisplay();
                        noSelect = true;
                    } else {
                        measureTo();
                        noSelect = true;
                    }
                }

                // Hertzsprung-Russell diagram component check only when HR diagram visible
                if (SkyChart.getHRDiagramVisible()) {
                    // A touch inside the HR diagram records which edges it is near and returns at
                    // once, skipping fast drawing and the event time update.
                    if (SkyChart.isPointInHRDiagram(initialTouchPointX, initialTouchPointY)) {

                        MutableFloat chartLeftFloat = new MutableFloat();
                        MutableFloat chartTopFloat = new MutableFloat();
                        MutableFloat chartWidthFloat = new MutableFloat();
                        MutableFloat chartHeightFloat = new MutableFloat();

                        SkyChart.getHRDiagramRect(true, chartLeftFloat, chartTopFloat, chartWidthFloat, chartHeightFloat);
                        float chartLeft = chartLeftFloat.value;
                        float chartTop = chartTopFloat.value;
                        float chartWidth = chartWidthFloat.value;
                        float chartHeight = chartHeightFloat.value;

                        tapInHRDiagram = true;
                        // Edges are hit within RESIZE_AREA_WIDTH of each side; with left 100 and
                        // width 400, x below 175 grabs the left edge and x above 425 the right.
                        dragHRLeftEdge = initialTouchPointX < chartLeft + RESIZE_AREA_WIDTH;
                        dragHRRightEdge = initialTouchPointX > chartLeft + chartWidth - RESIZE_AREA_WIDTH;
                        dragHRTopEdge = initialTouchPointY < chartTop + RESIZE_AREA_WIDTH;
                        dragHRBottomEdge = initialTouchPointY > chartTop + chartHeight - RESIZE_AREA_WIDTH;
                        return true;
                    }
                }

                // Switches the chart to quicker drawing for the gesture; the release or the end of
                // momentum switches it back.
                SkyChart.setDrawFast(true);
                break;
            }

            // A second finger turns the gesture into a pinch and rules out the long-press menu.
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                cancelLongPress();
                break;

            case MotionEvent.ACTION_MOVE: {
                float currentX = event.getX(0);
                float currentY = event.getY(0);
                float deltaX = currentX - initialTouchPointX;
                float deltaY = currentY - initialTouchPointY;
                // delta is the squared pixel distance from the down point, compared with constants
                // scaled linearly: at scale 2 a drag begins past 40 (about 6.3 px) and the long
                // press is cancelled past 1250 (about 35 px).
                float delta = deltaX * deltaX + deltaY * deltaY;
                if (mode == NONE && delta > 20 * scaleFactor) {
                    mode = DRAG;
                }
                if (delta > 625 * scaleFactor) {
                    // Dragged past the threshold, so a held touch must not bring up the long press menu.
                    cancelLongPress();
                }

                if (mode == DRAG) {
                    // Unlock the selected object unless we are orbiting it as the home object.
                    if (SkyChart.inOrbitMode()) {
                        if (!SkyObjectID.skyObjectIDsEqual(SkyChart.getSelectedObjectID(), SkyChart.getHomeObjectID()))
                            SkyChart.setSelectedObjectLocked(false);
                    }
                    else
                        SkyChart.setSelectedObjectLocked(false);

                    // Any drag also releases the telescope lock, both on the chart and in the
                    // scope controller.
                    SkyChart.setTelescopeLocked(false);
                    if ((skySafari != null) && (skySafari.scopeController != null))
                        skySafari.scopeController.setLocked(false);

                    // In measure mode, move the measurement target with the pointer.
                    if (SkyChart.measureFromSelectedObject()) {
                        SkyChart.setMeasurementTarget(currentX, currentY);
                        setNeedsDisplay();
                    }
                    else if (oldTouchPoint1X != 0 && oldTouchPoint1Y != 0) {
                        if (tapInHRDiagram) {
                            // Resize the HR diagram from the grabbed edges, or move it if no edge was grabbed.
                            deltaX = currentX - oldTouchPoint1X;
                            deltaY = currentY - oldTouchPoint1Y;
                            if (deltaX != 0 || deltaY != 0) {
                                MutableFloat chartLeftFloat = new MutableFloat();
                                MutableFloat chartTopFloat = new MutableFloat();
                                MutableFloat chartWidthFloat = new MutableFloat();
                                MutableFloat chartHeightFloat = new MutableFloat();

                                SkyChart.getHRDiagramRect(true, chartLeftFloat, chartTopFloat, chartWidthFloat, chartHeightFloat);

                                float left = chartLeftFloat.value;
                                float top = chartTopFloat.value;
                                float width = chartWidthFloat.value;
                                float height = chartHeightFloat.value;

                                // Prevent resizing below the minimum size.
                                if (dragHRLeftEdge) {
                                    // The clamp holds width at MIN_HR_SIZE: width 400 with the
                                    // left edge dragged by +150 would give 250, so deltaX becomes
                                    // 100, left moves 100 and width ends at 300.
                                    if (width - deltaX < MIN_HR_SIZE) {
                                        deltaX = width - MIN_HR_SIZE;
                                    }
                                    left += deltaX;
                                    width -= deltaX;
                                } else if (dragHRRightEdge) {
                                    // Mirror of the left-edge clamp: width 350 dragged by -80
                                    // would give 270, so deltaX becomes -50 and width ends at 300.
                                    if (width + deltaX < MIN_HR_SIZE) {
                                        deltaX = MIN_HR_SIZE - width;
                                    }
                                    width += deltaX;
                                }

                                if (dragHRTopEdge) {
                                    if (height - deltaY < MIN_HR_SIZE) {
                                        deltaY = height - MIN_HR_SIZE;
                                    }
                                    top += deltaY;
                                    height -= deltaY;
                                } else if (dragHRBottomEdge) {
                                    if (height + deltaY < MIN_HR_SIZE) {
                                        deltaY = MIN_HR_SIZE - height;
                                    }
                                    height += deltaY;
                                }

                                if (!dragHRLeftEdge && !dragHRRightEdge && !dragHRTopEdge && !dragHRBottomEdge) {
                                    // Move instead of resize.
                                    left += deltaX;
                                    top += deltaY;
                                }

                                // The rectangle read in pixels above is written back as fractions
                                // of the view's width and height.
                                SkyChart.setHRDiagramRect(false, left / getWidth(), top / getHeight(), width / getWidth(), height / getHeight());

                                setNeedsDisplay();
                            }
                        }
                        else if (touchInGraph) {
                            // The graph scrolls by the finger's movement since the last event,
                            // reversed; dragging the graph also leaves real time and stops time
                            // flow.
                            SkyChart.dragSkyGraph(oldTouchPoint1X - currentX, oldTouchPoint1Y - currentY);

                            SkySafariActivity currentInstance = SkySafariActivity.currentInstance;

                            if (currentInstance.settings.isRealTime())
                                currentInstance.settings.setRealTime(false);

                            if (currentInstance.timeFlowSign != 0)
                                currentInstance.timeFlowStop();

                            setNeedsDisplay();
                        }
                        else {
                            // currentCoord receives the sky position under the previous touch
                            // point and previousCoord the one under the finger now; adding their
                            // difference to the center keeps the grabbed sky point under the
                            // finger.
                            LonLat currentCoord = new LonLat();

                            if (!skyBoxTracking && SkyChart.chartHVToLonLat(oldTouchPoint1X, oldTouchPoint1Y, currentCoord)) {
                                LonLat previousCoord = new LonLat();

                                if (SkyChart.chartHVToLonLat(event.getX(), event.getY(), previousCoord)) {
                                    double deltaLon;
                                    double deltaLat;

                                    // Orbiting a locked home object, a drag across the full view
                                    // width turns pi radians of longitude and a full height pi of
                                    // latitude, with signs flipped for horizon coordinates and
                                    // mirrored charts.
                                    if (SkyChart.inOrbitMode() && SkyChart.getHomeObjectLocked())
                                    {
                                        SkyObject planetObject;
                                        planetObject = SkyChart.getHomeObject();

                                        XYZ v1, v2;
                                        v1 = new XYZ();
                                        v2 = new XYZ();

                                        double deltaLonPixel = AstroLib.PI * (oldTouchPoint1X - currentX) / getWidth();
                                        double deltaLatPixel = AstroLib.PI * (oldTouchPoint1Y - currentY) / getHeight();
                                        if (SkyChart.getCoordinates() == kHorizon)
                                            deltaLonPixel = -deltaLonPixel;

                                        if (SkyChart.getHorizontalFlip())
                                            deltaLonPixel = -deltaLonPixel;
                                        if (SkyChart.getVerticalFlip())
                                            deltaLatPixel = -deltaLatPixel;

                                        double deltaLonRadian, deltaLatRadian;

                                        // Both touch points become direction vectors, with pixel
                                        // positions multiplied by scaleFactor, for the planet
                                        // surface test below.
                                        SkyChart.chartHVToFundamentalXYZ(oldTouchPoint1X * scaleFactor, oldTouchPoint1Y * scaleFactor, v1);
                                        SkyChart.chartHVToFundamentalXYZ(currentX * scaleFactor, currentY * scaleFactor, v2);

                                        Planet planetObj;
                                        planetObj = SkyObject.GetPlanetPtr(SkyChart.getHomeObject().cSkyObjectPtr);

                                        // Use the angle on the planet surface when it is smaller than the pixel-based angle.
                                        if (planetObj != null) {

                                            if (SkyChart.computePlanetPointFromDirection(v1, planetObject.cSkyObjectPtr, v1)) {
                                                if (SkyChart.computePlanetPointFromDirection(v2, planetObject.cSkyObjectPtr, v2)) {

                                                    int coor = SkyChart.getCoordinates();

                                                    // Surface points are converted from coordinate
                                                    // system 0 into the chart's current system and then
                                                    // to spherical angles, whose differences give the
                                                    // surface-based deltas.
                                                    SkyChart.convertCoordinatesXYZ(0, coor, v1, v1);
                                                    SkyChart.convertCoordinatesXYZ(0, coor, v2, v2);

                                                    MutableDouble theta1 = new MutableDouble();
                                                    MutableDouble phi1 = new MutableDouble();

                                                    MutableDouble theta2 = new MutableDouble();
                                                    MutableDouble phi2 = new MutableDouble();

                                                    AstroLib.AAXYZToSpherical(v1.x, v1.y, v1.z, theta1, phi1, null);
                                                    AstroLib.AAXYZToSpherical(v2.x, v2.y, v2.z, theta2, phi2, null);

                                                    deltaLonRadian = theta1.value - theta2.value;
                                                    deltaLatRadian = phi2.value - phi1.value;

                                                    if (Math.abs(deltaLonRadian) < Math.abs(deltaLonPixel)) {
                                                        deltaLonPixel = deltaLonRadian;
                                                    }
                                                    if (Math.abs(deltaLatRadian) < Math.abs(deltaLatPixel)) {
                                                        deltaLatPixel = deltaLatRadian;
                                                    }
                                                }
                                            }
                                        }

                                        deltaLon = deltaLonPixel;
                                        deltaLat = deltaLatPixel;
                                    }
                                    else {
                                        // Normal mode
                                        deltaLon = currentCoord.lon - previousCoord.lon;
                                        deltaLat = currentCoord.lat - previousCoord.lat;
                                    }

                                    double newX = SkyChart.getCenterLongitude();
                                    double newY = SkyChart.getCenterLatitude();

                                    newX += deltaLon;
                                    newY += deltaLat;

                                    // Longitude wraps into 0..2pi and latitude clamps at the
                                    // poles, so dragging past a pole stops there instead of
                                    // flipping over.
                                    newX = AstroLib.Mod2Pi(newX);
                                    newY = Utility.CLIP(newY, -AstroLib.HALF_PI, AstroLib.HALF_PI);

                                    SkyChart.setChartCenter(newX, newY);

                                    // Baseline for the next move; the end of the DRAG block sets
                                    // the same position again.
                                    oldTouchPoint1X = event.getX();
                                    oldTouchPoint1Y = event.getY();

                                    if (skySafari != null)
                                        skySafari.centerCoordsChanged();

                                    setNeedsDisplay();

                                    // Keep the longitude change within -pi..pi for the momentum
                                    if (deltaLon > AstroLib.PI)
                                        deltaLon -= AstroLib.TWO_PI;
                                    else if (deltaLon < -AstroLib.PI)
                                        deltaLon += AstroLib.TWO_PI;

                                    // Avoid dividing by zero.
                                    double timePassed = (event.getEventTime() - lastEventTimeStamp) / 1000.0;
                                    // Floored at 1 ms because event times are whole ms. For
                                    // momentum, 0.02 rad moved over 16 ms gives 1.25 rad/s; a raw
                                    // change of 6.2 rad was already wrapped to about -0.08 rad
                                    // above, so crossing longitude 0 does not fling the chart the
                                    // long way round.
                                    if (timePassed < 0.001)
                                        timePassed = 0.001;

                                    deltaLonPerSec = deltaLon / timePassed;
                                    deltaLatPerSec = deltaLat / timePassed;
                                }
                            }
                        }
                    }

                    oldTouchPoint1X = currentX;
                    oldTouchPoint1Y = currentY;
                }
                else if (mode == ZOOM) {
                    // Second finger's position; ZOOM is only entered after a second pointer went
                    // down.
                    float currentX1 = event.getX(1);
                    float currentY1 = event.getY(1);

                    if (!doingLiveAdjust && skySafari != null)
                        skySafari.showHUDIndicator(true);

                    // All four saved coordinates must be nonzero, so the first pinch move only
                    // records both fingers.
                    if (oldTouchPoint1X != 0 && oldTouchPoint1Y != 0
                        && oldTouchPoint2X != 0 && oldTouchPoint2Y != 0) {

                        // The event handler can be called twice for the same event.
                        if (oldTouchPoint1X == currentX && oldTouchPoint1Y == currentY
                            && oldTouchPoint2X == currentX1 && oldTouchPoint2Y == currentY1)
                            return true;

                        double oldFirstSecond = pointDistance(oldTouchPoint1X, oldTouchPoint1Y, oldTouchPoint2X, oldTouchPoint2Y);
                        double newFirstSecond = pointDistance(currentX, currentY, currentX1, currentY1);

                        // Ratio of old finger spacing to new, clipped to 0.9..1.1 per event;
                        // spreading from 100 to 200 px gives 0.5, clipped to 0.9, so the field
                        // angle shrinks 10% on that event.
                        double proportion = oldFirstSecond / newFirstSecond;
                        proportion = (float) Utility.CLIP(proportion, 0.90, 1.10);

                        double newFOV = SkyChart.getFieldAngle();
                        newFOV *= proportion;

                        // Pinches that began in the graph zoom the graph; sky zoom is skipped
                        // entirely during live adjust.
                        if (touchInGraph) {
                            SkyChart.zoomSkyGraph((float) proportion);
                            setNeedsDisplay();
                        }
                        else if (!doingLiveAdjust) {
                            // The field never goes below kZoomMinimum, is capped at kZoomMaximum
                            // only under stereographic and stereomonic projections, and stays at
                            // most pi/2 in orbit mode.
                            if (newFOV < AstroLib.DEG_TO_RAD(kZoomMinimum))
                                newFOV = AstroLib.DEG_TO_RAD(kZoomMinimum);

                            if ((SkyChart.getProjection() == kStereographic) || (SkyChart.getProjection() == kStereomonic)) {
                                if (newFOV > AstroLib.DEG_TO_RAD(kZoomMaximum))
                                    newFOV = AstroLib.DEG_TO_RAD(kZoomMaximum);
                            }

                            if (SkyChart.inOrbitMode() && (newFOV > Math.PI / 2))
                                newFOV = Math.PI / 2;

                            SkyChart.setSkyBoxAutoZoom(false); // Turn auto zoom off as a special case.
                            SkyChart.setFieldAngle(newFOV);
                            if (skySafari != null)
                                skySafari.fovChanged();
                            setNeedsDisplay();
                        }
                    }

                    oldTouchPoint1X = currentX;
                    oldTouchPoint1Y = currentY;
                    oldTouchPoint2X = currentX1;
                    oldTouchPoint2Y = currentY1;
                }

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                cancelLongPress();

                // First-pointer position at release; selectObject reads it, possibly 250 ms later.
                eventUpX = event.getX(0);
                eventUpY = event.getY(0);

                // A tap near the left or right end of the top edge opens a popup panel.
                boolean showedPopup = false;
                if (skySafari != null && !skySafari.skyWeekMode && !skySafari.viewSettingsMode && !doingLiveAdjust && mode == NONE
                    && (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO
                        || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
                    && eventUpY < scaleFactor * 40) {
                    // On a 1080 px wide view, a release under 270 px opens the left panel and over
                    // 810 px the right, within a top band 40 × scaleFactor high.
                    if (eventUpX < getWidth() / 4.0) {
                        LeftPopupController leftPopupController = new LeftPopupController(skySafari);
                        leftPopupController.showLeftPopupPanel();
                        showedPopup = true;
                    }
                    else if (eventUpX > getWidth() * 3.0 / 4.0) {
                        RightPopupController rightPopupController = new RightPopupController(skySafari);
                        rightPopupController.showRightPopupPanel();
                        showedPopup = true;
                    }
                }

                boolean startedMomentum = false;
                if (!showedPopup) {
                    // A release under 100 ms after its down counts as a quick tap and can select
                    // even if the finger drifted into DRAG or ZOOM.
                    boolean doubleTap = ((event.getEventTime() - event.getDownTime()) < 100);

                    // With measurement mode, selection waits DOUBLE_CLICK_DELAY on the select
                    // timer; a selection already pending is left to run once rather than scheduled
                    // again.
                    if (!noSelect && !doingLiveAdjust && (mode == NONE || doubleTap) && !showingContextMenu) {
                        if (hasMeasurementMode()) {
                            if (!selectTimerRunning) {
                                selectTimerRunning = true;
                                selectTimer.postDelayed(selectTimerTask, DOUBLE_CLICK_DELAY);
                            }
                        } else
                            selectObject();
                    }
                    else if (mode == DRAG && !noMomentum) {
                        startMomentumTimer();
                        startedMomentum = true;
                    }
                }

                // Unless momentum took over, which restores these itself when it stops, the
                // release restarts the activity timers and full-quality drawing.
                if (!startedMomentum && !doingLiveAdjust && skySafari != null) {
                    skySafari.restartTimers();
                    SkyChart.setDrawFast(false);
                    setNeedsDisplay();
                }

                // Zeroing the saved points makes the next gesture's first move a baseline.
                mode = FINISH;
                oldTouchPoint1X = oldTouchPoint1Y = 0;
                oldTouchPoint2X = oldTouchPoint2Y = 0;
                break;
            }
            }

            // Stored after every handled event, pinch moves included, so the next drag velocity
            // measures the gap between consecutive events.
            lastEventTimeStamp = event.getEventTime();
            return true;
        }
    }

    /**
     * One pan tick: t is elapsed time clamped to panLength L, and the center moves by delta ×
     * (sin(pi·t/L − pi/2) + 1)/2, which is 0 at the start, 0.5 at t = L/2 and 1 at the end, while
     * the field adds panDeltaFOV × sin(pi·t/L), zero at both ends. At t = L it calls
     * stopPanToSelectedObject(true), which snaps and locks onto the selection.
     */
    private void panToSelectedObject()
    {
        double timeDelta = Utility.currentTimeInSeconds() - panStart;
        timeDelta = Math.min(timeDelta, panLength);

        synchronized(renderer) {
            // ease in and out
            double    lon  = panStartLon + panDeltaLon * (Math.sin(AstroLib.PI * timeDelta / panLength - AstroLib.HALF_PI) + 1) / 2;
            double    lat  = panStartLat + panDeltaLat * (Math.sin(AstroLib.PI * timeDelta / panLength - AstroLib.HALF_PI) + 1) / 2;
            double    fov  = panStartFOV + panDeltaFOV * Math.sin(AstroLib.PI * timeDelta / panLength);

            // Center the chart relative to the pan's home object, then restore the current home object.
            SkyObjectID objID = SkyChart.getHomeObjectID();
            SkyChart.setHomeObjectID(panHomeObjectID);
            SkyChart.setChartCenter(AstroLib.Mod2Pi(lon), lat);
            SkyChart.setHomeObjectID(objID);

            SkyChart.setFieldAngle(fov);

            // Move the home offset along with the pan in orbit mode
            if (SkyChart.inOrbitMode() && (panDeltaHomeLon != 0.f || panDeltaHomeLat != 0.f || panDeltaHomeDst != 0.f)) {

                // The fraction is 0 at the start, 0.5 at the midpoint and 1 at the end, but the
                // cube root holds it near the ends longer: at t = L/4, cos(5pi/4) ≈ -0.707, cube
                // root ≈ -0.891, fraction ≈ 0.05.
                double homeFraction = (Math.cbrt(Math.cos(AstroLib.PI * timeDelta / panLength + AstroLib.PI)) + 1.0) / 2.0;

                lon  = panStartHomeLon + panDeltaHomeLon * homeFraction;
                lat  = panStartHomeLat + panDeltaHomeLat * homeFraction;

                double distanceChart = panStartHomeDst + panDeltaHomeDst * homeFraction;

                // Without a distance change, ease the offset like the chart center
                if (panDeltaHomeDst == 0.f) {
                    lon  = panStartHomeLon + panDeltaHomeLon * (Math.sin(Math.PI * timeDelta / panLength - Math.PI / 2) + 1) / 2;
                    lat  = panStartHomeLat + panDeltaHomeLat * (Math.sin(Math.PI * timeDelta / panLength - Math.PI / 2) + 1) / 2;
                    // With a zero distance delta this leaves the distance at its start value.
                    distanceChart = panStartHomeDst + panDeltaHomeDst * Math.sin(Math.PI * timeDelta / panLength);
                }

                SkyChart.setHomeOffset(lon, lat, distanceChart);
                // Flags the chart to recompute positions, since moving the home offset changes the
                // viewpoint.
                SkyChart.setNeedsComputation(true);
            }
        }

        setNeedsDisplay();

        if (skySafari != null) {
            skySafari.fovChanged();
            skySafari.centerCoordsChanged();
        }

        if (timeDelta >= panLength)
            stopPanToSelectedObject(true);
    }

    /**
     * Same easing as the object pan but without home objects or offsets; the final tick calls
     * stopPanToTelescope, which centers on and locks to the telescope.
     */
    private void panToTelescope()
    {
        double timeDelta = Utility.currentTimeInSeconds() - panStart;
        timeDelta = Math.min(timeDelta, panLength);

        synchronized(renderer) {
            // ease in and out
            double    lon  = panStartLon + panDeltaLon * (Math.sin(AstroLib.PI * timeDelta / panLength - AstroLib.HALF_PI) + 1) / 2;
            double    lat  = panStartLat + panDeltaLat * (Math.sin(AstroLib.PI * timeDelta / panLength - AstroLib.HALF_PI) + 1) / 2;
            double    fov  = panStartFOV + panDeltaFOV * Math.sin(AstroLib.PI * timeDelta / panLength);

            SkyChart.setChartCenter(AstroLib.Mod2Pi(lon), lat);
            SkyChart.setFieldAngle(fov);

            if (skySafari != null)
                skySafari.centerCoordsChanged();

            setNeedsDisplay();

            if (timeDelta >= panLength)
                stopPanToTelescope();
        }
    }

    /**
     * Redraws a random index until it differs from the previous note, then passes that sound, 0.2
     * and the settings to Utility.playSound.
     */
    private void playSelectedObjectSound()
    {
        int rValue;

        do {
            rValue = rand.nextInt(5);
        } while (rValue == lastNote);

        lastNote = rValue;
        Utility.playSound(SkySafariActivity.currentInstance, selectSoundIDs[lastNote], 0.2f, SkySafariActivity.currentInstance.settings);
    }

    /**
     * Selects near the last release point. Nothing happens in the PLUTO_SAFARI build or in
     * view-settings mode, and fine scope alignment shows an alert instead. A hit redraws, plays a
     * note and updates the activity's selection and status info, the Lite build deferring the
     * status by 100 ms.
     */
    private void selectObject()
    {
        if (CommonActivity.PLUTO_SAFARI)
            return;

        if (skySafari != null && skySafari.viewSettingsMode)
            return;

        if (skySafari.scopeController != null && skySafari.scopeController.doingFineAlignment()) {
            String message = skySafari.getString(R.string.scope_fine_alignment_no_select_message);
            String title = skySafari.getString(R.string.scope_fine_alignment_no_select_title);
            Utility.showAlert(skySafari, title, message, null);
            return;
        }

        if (SkyChart.selectObjectNearPoint(eventUpX, eventUpY)) {
            setNeedsDisplay();
            playSelectedObjectSound();
            if (skySafari != null) {
                skySafari.updateSelectedObject();
                if (CommonActivity.SKY_SAFARI_LITE) {
                    Utility.runAfterDelay(new Runnable() {
                        public void run() {
                            skySafari.showStatusObjectInfo(false);
                        }
                    }, 100);
                }
                else
                    skySafari.showStatusObjectInfo(false);
            }
        }
    }

    public void setDoingLiveAdjust(boolean val)
    {
        doingLiveAdjust = val;
    }

    public void setIgnoreTouch(boolean val)
    {
        ignoreTouch = val;
    }

    /**
     * Requests a frame only during live adjust or when both the activity and the renderer report
     * ready; calls made earlier draw nothing. Along the way it frees hidden sky data file regions,
     * under the renderer lock, at most once every 5 seconds.
     */
    public void setNeedsDisplay()
    {
        if (doingLiveAdjust || (skySafari.readyToDraw && renderer.readyToDraw)) {

            double curTimeInSec = Utility.currentTimeInSeconds();

            if (!dontFreeRegions && (curTimeInSec - lastFlushTimeInSeconds) > 5) {
                synchronized(renderer) {
                    SkyChart.freeHiddenSkyDataFileRegions();
                    lastFlushTimeInSeconds = curTimeInSec;
                }
            }

            requestRender();
        }
    }

    /**
     * Builds the long-press popup themed for night vision or normal mode and labels its four
     * buttons with the selected object's name. The list and goto buttons are hidden outside four
     * build flags, and goto also when no telescope is open; each button runs its action and
     * dismisses the popup.
     */
    private void showCustomContextMenu()
    {
        SkySafariActivity instance = SkySafariActivity.currentInstance;
        ContextThemeWrapper ctw = new ContextThemeWrapper(SkySafariActivity.currentInstance,
                                                          SkySafariActivity.isNightVision()?
                                                          R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);
        // Create the popup window
        final PopupWindow moreMenu = new PopupWindow(ctw);

        // Set the view for the popup window
        LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.chart_long_press_menu, null);

        // Set the buttons
        final Button
        showInfoBtn = (Button) view.findViewById(R.id.chartView_showInfoBtn),
        centerBtn = (Button) view.findViewById(R.id.chartView_centerBtn),
        addToObservingListBtn = (Button) view.findViewById(R.id.chartView_addToObservingListBtn),
        gotoBtn = (Button) view.findViewById(R.id.chartView_gotoBtn);

        String objName = SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false);

        showInfoBtn.setText(instance.getString(R.string.skysafari_objectinfofor) + " " + objName);
        centerBtn.setText(instance.getString(R.string.skysafari_center) + " " + objName);
        addToObservingListBtn.setText(instance.getString(R.string.generic_app_add)
                                      + objName + instance.getString(R.string.skysafari_toobservinglist));
        gotoBtn.setText(instance.getString(R.string.generic_app_gotoquote) + objName);

        if (!CommonActivity.SKY_SAFARI_PLUS && !CommonActivity.SKY_SAFARI_PRO
            && !CommonActivity.STAR_SEEK && !CommonActivity.STELLA_ACCESS) {
            addToObservingListBtn.setVisibility(View.GONE);
            gotoBtn.setVisibility(View.GONE);
        }

        if (!Telescope.isTelescopeOpen())
            gotoBtn.setVisibility(View.GONE);

        View.OnClickListener theClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == showInfoBtn)
                    SkySafariActivity.currentInstance.showObjectInfo();
                else if (v == centerBtn)
                    SkySafariActivity.currentInstance.centerSelectedObject();
                else if (v == addToObservingListBtn)
                    SkySafariActivity.currentInstance.addToObservingList();
                else if (v == gotoBtn && Telescope.isTelescopeOpen())
                    SkySafariActivity.currentInstance.slewScope();
                moreMenu.dismiss();
            }
        };

        // Set the button's onClick event handlers
        showInfoBtn.setOnClickListener(theClickListener);
        centerBtn.setOnClickListener(theClickListener);
        addToObservingListBtn.setOnClickListener(theClickListener);
        gotoBtn.setOnClickListener(theClickListener);

        Utility.colorize(view, true, true);

        moreMenu.setContentView(view);

        // Set the window properties
        moreMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        moreMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        moreMenu.setFocusable(true);

        // Show the popup window at the touch point
        view.measure(View.MeasureSpec.UNSPECIFIED,
                     View.MeasureSpec.UNSPECIFIED);
        // showAsDropDown puts the popup's top at the anchor's bottom plus the y offset; an offset
        // of −(view height + menu height − touch y) puts the top at touch y minus the menu height,
        // so the menu sits just above the finger.
        int y = getHeight() + view.getMeasuredHeight() - (int) initialTouchPointY;

        moreMenu.showAsDropDown(this, (int) initialTouchPointX, -y, Gravity.TOP);
        // Keeps the release that follows from selecting an object.
        showingContextMenu = true;
    }

    /**
     * One momentum step: moves the center by rate × elapsed seconds, wrapping longitude and
     * clamping latitude, then decays both rates by exp(−FRICTION_CONSTANT × elapsed). It stops
     * once both rates drop below 1% of the field angle per second; with a 1 rad field that is 0.01
     * rad/s, reached from 1.25 rad/s after about ln(125)/8 ≈ 0.6 s.
     */
    private void showMomentum()
    {
        long curTimeInMillis = System.currentTimeMillis();
        double timeDiffInSec = curTimeInMillis - lastMomentumTime;

        timeDiffInSec /= 1000.0;
        lastMomentumTime = curTimeInMillis;

        double oldLongitude = SkyChart.getCenterLongitude();
        double oldLatitude = SkyChart.getCenterLatitude();

        double newLongitude = deltaLonPerSec * timeDiffInSec;
        newLongitude = AstroLib.Mod2Pi(oldLongitude + newLongitude);

        double newLatitude = deltaLatPerSec * timeDiffInSec;
        newLatitude = Utility.CLIP(oldLatitude + newLatitude, -AstroLib.HALF_PI, AstroLib.HALF_PI);

        synchronized(renderer) {
            SkyChart.setChartCenter(newLongitude, newLatitude);
            setNeedsDisplay();
            if (skySafari != null)
                skySafari.centerCoordsChanged();
        }

        timeDiffInSec *= -FRICTION_CONSTANT;
        timeDiffInSec = Math.exp(timeDiffInSec);

        deltaLonPerSec *= timeDiffInSec;
        deltaLatPerSec *= timeDiffInSec;

        double compare = SkyChart.getFieldAngle();

        compare *= 0.01;

        if (Math.abs(deltaLatPerSec) < compare && Math.abs(deltaLonPerSec) < compare) {
            stopMomentumTimer();
            if (!doingLiveAdjust && skySafari != null) {
                skySafari.restartTimers();
                SkyChart.setDrawFast(false);
            }
        }
    }

    /**
     * No momentum starts while SkyBox tracking is active. The clock is reset first so the first
     * step's elapsed time is near zero; the task then runs at once and keeps reposting itself.
     */
    private void startMomentumTimer()
    {
        if (CommonActivity.SKY_BOX) {
            SkyBox skyBox = SkySafariActivity.currentInstance.skyBox;
            if (skyBox != null && skyBox.isTrackingActive())
                return;
        }

        lastMomentumTime = System.currentTimeMillis();

        if (!momentumTimerRunning) {
            momentumTimerRunning = true;
            momentumTimerTask.run();
        }
    }

    /**
     * Posts the long-press task only when none is pending, so repeated downs do not stack menus.
     */
    private void startLongPressTimer()
    {
        if (!longPressTimerRunning) {
            longPressTimerRunning = true;
            longPressTimer.postDelayed(longPressTimerTask, LONG_PRESS_DELAY);
        }
    }

    /**
     * Runs the first pan tick synchronously, so all pan fields and panningToScope must be set
     * before this call.
     */
    private void startPanTimer()
    {
        if (!panTimerRunning) {
            panTimerRunning = true;
            panTimerTask.run();
        }
    }

    /**
     * Plans a pan to the currently selected object; objectID decides whether the home object
     * changes, which sets the home offset targets, pan length and zoom-out. It returns with no pan
     * when nothing is selected or the selection's coordinates cannot be read, and with rampedMove
     * false it applies the end state at once through stopPanToSelectedObject(true).
     */
    public void startPanToSelectedObject(SkyObjectID objectID, boolean rampedMove)
    {
        SkyObject skyObject;
        double    finalLon;
        double    finalLat;
        PlanetFeature planetFeaturePtr;

        int currentCoord  = SkyChart.getCoordinates();
        MutableDouble lonAsNullable = new MutableDouble();
        MutableDouble latAsNullable = new MutableDouble();
        skyObject = SkyDatabase.getSkyObject(objectID);

        SkyObject homeObject = SkyChart.getHomeObject();
        SkyObject selectedObjectPtr;

        // Stop any pan that is still in progress.
        if (panTimerRunning)
            stopPanToSelectedObject(false);

        // In orbit mode, coordinate system 5 switches to ecliptic when the target is not the home
        // body; outside orbit mode, horizon coordinates switch likewise when the target differs
        // from the home object.
        if (SkyChart.inOrbitMode() && (SkyChart.getCoordinates() == 5) && skyObject != null && skyObject.cSkyObjectPtr != SkyChart.getHomeObject().cSkyObjectPtr)
            SkyChart.setCoordinates(kEcliptic);

        if (!SkyChart.inOrbitMode() && (SkyChart.getCoordinates() == kHorizon) &&
            skyObject != null && homeObject != null && !skyObject.equals(homeObject)) {
            SkyChart.setCoordinates(kEcliptic);
        }

        panStartLon = SkyChart.getCenterLongitude();
        panStartLat = SkyChart.getCenterLatitude();

        SkyChart.setSelectedObjectLocked(false);

        // Get all of the affected objects and current parameters.
        SkyObjectID oldHomeObjectID = SkyChart.getHomeObjectID();
        // Nulled so ticks center without swapping the home object unless a branch below stores
        // one.
        SkyObjectID.setNullSkyObjectID(panHomeObjectID);
        selectedObjectPtr = SkyChart.getSelectedObject();

        if (selectedObjectPtr == null)
        {
            return;
        }

        // Target coordinates of the selection in the chart's current system; the branches below
        // may replace them.
        boolean result =  SkyChart.getObjectCoordinates(selectedObjectPtr.cSkyObjectPtr, currentCoord, lonAsNullable, latAsNullable);
        finalLon = lonAsNullable.value;
        finalLat = latAsNullable.value;

        if (result) {
            Planet cSkyChartTopocentricObjectPtr = SkyDatabase.getPlanet(3, SkyChart.getCSkyChartPtr());

            Planet cSkyObjectPlanetPtr = null, cHomeObjectPlanetPtr = null;
            Planet primaryPlanetObjectPtr = null;

            if (skyObject != null)
                cSkyObjectPlanetPtr = SkyObject.GetPlanetPtr(skyObject.cSkyObjectPtr);

            if (homeObject != null)
                cHomeObjectPlanetPtr = SkyObject.GetPlanetPtr(homeObject.cSkyObjectPtr);

            planetFeaturePtr = SkyObject.GetPlanetFeaturePtr(selectedObjectPtr.cSkyObjectPtr);
            if (planetFeaturePtr != null)
                primaryPlanetObjectPtr = SkyDatabase.getFeaturePlanet(planetFeaturePtr.cSkyObjectPtr);

            MutableDouble homeRAHold = new MutableDouble();
            MutableDouble homeDecHold = new MutableDouble();

            // Hold the target position; for a planet feature, getFeatureLonLat rewrites them with
            // the feature's position on its planet.
            homeRAHold.value = finalLon;
            homeDecHold.value = finalLat;

            // When not orbiting a planet, the home offset deltas stay 0
            panStartHomeLon = SkyChart.getHomeOffsetLongitude();
            panStartHomeLat = SkyChart.getHomeOffsetLatitude();
            panStartHomeDst = SkyChart.getHomeOffsetDistance();

            panDeltaHomeLon = 0.0f;
            panDeltaHomeLat = 0.0f;
            panDeltaHomeDst = 0.0f;

            if (planetFeaturePtr != null)
                planetFeaturePtr.getFeatureLonLat(planetFeaturePtr.cSkyObjectPtr, primaryPlanetObjectPtr.cSkyObjectPtr, homeRAHold, homeDecHold);

            // No destination in orbit mode: go back to the Earth
            if (SkyObjectID.isNullSkyObjectID(objectID) && SkyChart.inOrbitMode()) {
                SkyObjectID newSelectID = new SkyObjectID(1, 0, 3, 3, getContext().getString(R.string.generic_earth), SkyObject.TYPE_PLANET);
                SkyChart.setSelectedObject(newSelectID);
                SkyChart.getObjectCoordinates(cSkyChartTopocentricObjectPtr.cSkyObjectPtr, currentCoord, lonAsNullable, latAsNullable);
                finalLon = lonAsNullable.value;
                finalLat = latAsNullable.value;

                SkyChart.newHomeObjectID(newSelectID);

                panStartHomeLon = SkyChart.getHomeOffsetLongitude();
                panStartHomeLat = SkyChart.getHomeOffsetLatitude();
                panStartHomeDst = SkyChart.getHomeOffsetDistance();

                // The distance delta moves the home offset out to that body's magnified radius.
                panDeltaHomeDst = SkyChart.getMagnifiedRadiusAU(cSkyChartTopocentricObjectPtr.cSkyObjectPtr) - panStartHomeDst;
                if (skySafari != null)
                    skySafari.updateOrbitModePositionInfo();
            }
            else if (!SkyObjectID.isNullSkyObjectID(objectID)) {

                // Destination is the current home object
                if (SkyObjectID.skyObjectIDsEqual(objectID, oldHomeObjectID)) {
                    PlanetFeature homeFeaturePtr = SkyObject.GetPlanetFeaturePtr(selectedObjectPtr.cSkyObjectPtr);
                    Planet homeFeaturePlanetPtr = homeFeaturePtr != null ? SkyDatabase.getFeaturePlanet(homeFeaturePtr.cSkyObjectPtr) : null;

                    if (homeFeaturePtr != null && cSkyObjectPlanetPtr != null && homeFeaturePlanetPtr.cSkyObjectPtr == cSkyObjectPlanetPtr.cSkyObjectPtr) {
                        panStartHomeLon = SkyChart.getHomeOffsetLongitude();
                        panStartHomeLat = SkyChart.getHomeOffsetLatitude();
                        panStartHomeDst = SkyChart.getHomeOffsetDistance();

                        // Rotate the home planet to bring the feature into view
                        panDeltaHomeLon = AstroLib.ModPi(homeRAHold.value - panStartHomeLon);
                        panDeltaHomeLat = homeDecHold.value - panStartHomeLat;
                        panDeltaHomeDst = 0.0f;

                        finalLat = -homeDecHold.value;
                        finalLon = AstroLib.Mod2Pi(homeRAHold.value + Math.PI);
                    }
                    else if (homeObject != null && homeObject.cSkyObjectPtr != selectedObjectPtr.cSkyObjectPtr) {
                        // When the home object is not the selection, it is unlocked and stored in
                        // panHomeObjectID so each tick centers relative to it.
                        SkyChart.setHomeObjectLocked(false);
                        panHomeObjectID = SkyChart.getHomeObjectID();
                    }
                }
                // New destination becomes the home object
                else {
                    SkyChart.getObjectCoordinates(skyObject.cSkyObjectPtr, currentCoord, lonAsNullable, latAsNullable);
                    finalLon = lonAsNullable.value;
                    finalLat = latAsNullable.value;

                    SkyChart.newHomeObjectID(objectID);
                    panStartHomeLon = SkyChart.getHomeOffsetLongitude();
                    panStartHomeLat = SkyChart.getHomeOffsetLatitude();
                    panStartHomeDst = SkyChart.getHomeOffsetDistance();

                    if (skyObject.getType(skyObject.cSkyObjectPtr) == SkyObject.TYPE_PLANET && cSkyObjectPlanetPtr.getNumber(cSkyObjectPlanetPtr.cSkyObjectPtr) == 0) { // long pan for sun
                        SkyObjectID sunID = new SkyObjectID();
                        SkyObjectID.setSunSkyObjectID(sunID);

                        // The home offset moves to latitude pi/2 at distance 100 while the chart
                        // center goes to −pi/2.
                        panDeltaHomeLat = AstroLib.HALF_PI - panStartHomeLat;
                        panDeltaHomeDst = 100.0 - panStartHomeDst;

                        finalLat = -AstroLib.HALF_PI;

                        // With no previous home object, the sun is also selected and locked.
                        if (homeObject == null) {
                            SkyChart.setSelectedObject(sunID);
                            SkyChart.setSelectedObjectLocked(true);
                        }
                    }
                    else {
                        if (planetFeaturePtr != null) {
                            panDeltaHomeLon = AstroLib.ModPi(homeRAHold.value - panStartHomeLon);
                            panDeltaHomeLat = homeDecHold.value - panStartHomeLat;

                            finalLat = -homeDecHold.value;
                            finalLon = AstroLib.Mod2Pi(homeRAHold.value + Math.PI);
                        }

                        // The stand-off distance is four magnified radii, so a radius of 0.5
                        // targets distance 2; a target without a planet pointer uses 25, so 100,
                        // and an infinite, NaN or zero radius falls back to 0.001.
                        double magnifiedRadiusAU;
                        if (cSkyObjectPlanetPtr != null)
                            magnifiedRadiusAU = SkyChart.getMagnifiedRadiusAU(cSkyObjectPlanetPtr.cSkyObjectPtr);
                        else
                            magnifiedRadiusAU = 25.0;

                        if (!Double.isInfinite(magnifiedRadiusAU) && !Double.isNaN(magnifiedRadiusAU) && magnifiedRadiusAU != 0.0)
                            panDeltaHomeDst = magnifiedRadiusAU * 4.0 - panStartHomeDst;
                        else
                            panDeltaHomeDst = 0.001 - panStartHomeDst;

                        // Starting from no home object, the pan starts at the offset returned by
                        // getOffsetFromHomePlanet, and the start distance is pulled back by two
                        // magnified radii while the delta grows by the same amount, so the end
                        // distance is unchanged.
                        if (homeObject == null)
                        {
                            MutableDouble offsetLon = new MutableDouble();
                            MutableDouble offsetLat = new MutableDouble();
                            SkyChart.getOffsetFromHomePlanet(cSkyChartTopocentricObjectPtr.cSkyObjectPtr, offsetLon, offsetLat);
                            panStartLat = offsetLat.value;
                            panStartLon = offsetLon.value;

                            panStartHomeDst -= SkyChart.getMagnifiedRadiusAU(cSkyChartTopocentricObjectPtr.cSkyObjectPtr) * 2.0;
                            panDeltaHomeDst += SkyChart.getMagnifiedRadiusAU(cSkyChartTopocentricObjectPtr.cSkyObjectPtr) * 2.0;
                        }
                    }

                    if (skySafari != null)
                        skySafari.updateOrbitModePositionInfo();
                }
            }

            // Duration is arc over the starting field angle, at least 1 s; arc 2 rad with field
            // 0.5 rad gives 4 s, capped to 3, with panDeltaFOV 1.5 so the field peaks at 2 rad
            // mid-pan, wide enough to span the whole arc.
            double arcAngle = AstroLib.Separation(finalLon, finalLat, panStartLon, panStartLat);

            panStartFOV = SkyChart.getFieldAngle();
            panLength = Math.max(arcAngle / panStartFOV, 1.0);

            if (panLength > MAX_PAN_LENGTH) {
                panLength = MAX_PAN_LENGTH;
                panDeltaFOV = arcAngle - panStartFOV;
            } else
                panDeltaFOV = 0.0;

            // Panning to a new home object takes longer and zooms out
            if (!SkyObjectID.skyObjectIDsEqual(objectID, oldHomeObjectID)) {
                // Changing the home object takes 6 s, cut to 3 s for a moon of the home planet, a
                // moon sharing the home's primary, or the home's own primary; the field angle then
                // peaks at pi/2 mid-pan.
                panLength = 6.0f;

                if (cHomeObjectPlanetPtr != null && cSkyObjectPlanetPtr != null) {

                    // Shorter pans between related bodies
                    if (cSkyObjectPlanetPtr.getType(cSkyObjectPlanetPtr.cSkyObjectPtr) == SkyObject.TYPE_MOON) {
                        if (cSkyObjectPlanetPtr.getPrimaryPlanet(cSkyObjectPlanetPtr.cSkyObjectPtr) == cHomeObjectPlanetPtr.getNumber(cHomeObjectPlanetPtr.cSkyObjectPtr)) {
                            panLength = 3.f;
                        }
                        else if (cSkyObjectPlanetPtr.getPrimaryPlanet(cSkyObjectPlanetPtr.cSkyObjectPtr) == cHomeObjectPlanetPtr.getPrimaryPlanet(cHomeObjectPlanetPtr.cSkyObjectPtr)) {
                            panLength = 3.f;
                        }
                    }

                    if (cSkyObjectPlanetPtr.getType(cSkyObjectPlanetPtr.cSkyObjectPtr) == SkyObject.TYPE_PLANET) {
                        if (cSkyObjectPlanetPtr.getNumber(cSkyObjectPlanetPtr.cSkyObjectPtr) == cHomeObjectPlanetPtr.getPrimaryPlanet(cHomeObjectPlanetPtr.cSkyObjectPtr)) {
                            panLength = 3.f;
                        }
                    }
                }

                panDeltaFOV = (AstroLib.HALF_PI - panStartFOV);
            }

            panDeltaLat = finalLat - panStartLat;

            // Near a pole longitude carries no position: with a latitude change under an arcsecond
            // and the target within an arcsecond of a pole, longitude is left alone; otherwise
            // ModPi takes the short way round.
            if ((Math.abs(panDeltaLat) < AstroLib.RAD_PER_ARCSEC) && (Math.abs(finalLat) > (AstroLib.HALF_PI - AstroLib.RAD_PER_ARCSEC))) {
                panDeltaLon = 0.0;
            }
            else
                panDeltaLon = AstroLib.ModPi(finalLon - panStartLon);

            if (skySafari != null) {
                skySafari.turnCompassOff();
                skySafari.stopTimers(false);
            }

            // An animated pan starts its clock and timer here; an instant move sets zero length
            // and jumps straight to the end state.
            if (rampedMove) {
                panStart = Utility.currentTimeInSeconds();
                startPanTimer();
            }
            else {
                panLength = 0.0;
                stopPanToSelectedObject(true);
            }
        }
    }

    /**
     * Plans an animated pan from the current center to the telescope's position, converted from
     * coordinate system 0 into the chart's system, then starts the pan timer in telescope mode.
     */
    public void startPanToTelescope()
    {
        // Stop any pan that is still in progress.
        if (panTimerRunning == true)
            stopPanToSelectedObject(false);

        // Get current chart center coordinates.
        MutableDouble lonAsNullable = new MutableDouble();
        MutableDouble latAsNullable = new MutableDouble();
        SkyChart.getChartCenter(lonAsNullable, latAsNullable);
        double newOldLon = lonAsNullable.value;
        double newOldLat = latAsNullable.value;
        panStartLon = newOldLon;
        panStartLat = newOldLat;

        SkyChart.setSelectedObjectLocked(false);

        SkyObjectID.setNullSkyObjectID(panHomeObjectID);

        double toLon = Telescope.getTelescopeRA();
        double toLat = Telescope.getTelescopeDec();

        // Convert to the chart coordinates.
        lonAsNullable = new MutableDouble();
        latAsNullable = new MutableDouble();

        SkyChart.convertCoordinates(0,
                                    SkyChart.getCoordinates(),
                                    toLon, toLat,
                                    lonAsNullable, latAsNullable);
        double newLon = lonAsNullable.value;
        double newLat = latAsNullable.value;

        panStartFOV = SkyChart.getFieldAngle();

        double deltaLength;

        double arcAngle = AstroLib.Separation(newLon, newLat, newOldLon, newOldLat);
        // A move under 2 screen pixels gets a 0.1 s pan; otherwise the length is arc over field
        // angle with a floor of 1 s, capped at MAX_PAN_LENGTH with a zoom-out bump as in object
        // pans.
        if (SkyChart.radiansToPixels(arcAngle) < 2)
            deltaLength = 0.1;
        else
            deltaLength = Math.max(arcAngle/panStartFOV, 1);

        if (deltaLength > MAX_PAN_LENGTH) {
            panLength = MAX_PAN_LENGTH;
            panDeltaFOV = arcAngle - panStartFOV;
        } else {
            panLength = deltaLength;
            panDeltaFOV = 0.0;
        }

        if (skySafari != null) {
            skySafari.turnCompassOff();
            skySafari.stopTimers(false);
        }

        panDeltaLat = newLat - panStartLat;

        // 4.84813681109536e-06 is one arcsecond in radians; 1.5707914786580854 is pi/2 minus one arcsecond
        if ((Math.abs(panDeltaLat) < 4.84813681109536e-06) && (Math.abs(newLat) > 1.5707914786580854))
            panDeltaLon = 0.0;
        else
            panDeltaLon = AstroLib.ModPi(newLon - panStartLon);

        panStart = Utility.currentTimeInSeconds();

        // Must be set before startPanTimer, whose first tick runs synchronously and picks its
        // routine from this flag.
        panningToScope = true;

        startPanTimer();
    }

    /**
     * Removes a pending long-press post and clears the flag so the next down can start a new one.
     */
    public void stopLongPressTimer()
    {
        if (longPressTimerRunning) {
            longPressTimer.removeCallbacks(longPressTimerTask);
            longPressTimerRunning = false;
        }
    }

    /**
     * Clearing the flag and removing the post together ends the self-reposting momentum loop.
     */
    private void stopMomentumTimer()
    {
        if (momentumTimerRunning) {
            momentumTimerRunning = false;
            momentumTimer.removeCallbacks(momentumTimerTask);
        }
    }

    public void stopPanTimer()
    {
        if (panTimerRunning) {
            panTimer.removeCallbacks(panTimerTask);
            panTimerRunning = false;
        }
    }

    /**
     * Ends an object pan. timerRan true snaps the center onto the selection and locks it; false,
     * used when a new pan replaces this one, leaves the chart where it stopped. With a home
     * object, the final home offset is applied, and after a home-offset pan to home planet number
     * 3, coming within two magnified radii clears the home object and leaves orbit mode; all pan
     * fields then return to zero and timers restart.
     */
    public void stopPanToSelectedObject(boolean timerRan)
    {
        Planet	planetObjectPlanetPtr;

        stopPanTimer();

        if (timerRan) {
            synchronized(renderer) {
                SkyChart.centerObject(SkyChart.getSelectedObjectID());
                SkyChart.setSelectedObjectLocked(true);
            }
        }

        SkyObject selectedObjectPtr = SkyChart.getHomeObject();
        planetObjectPlanetPtr = Planet.getPlanet(selectedObjectPtr);

        if (selectedObjectPtr != null) {
            SkyChart.setHomeOffset(panStartHomeLon + panDeltaHomeLon, panStartHomeLat + panDeltaHomeLat, panStartHomeDst + panDeltaHomeDst);
            SkyChart.setNeedsComputation(true);
            SkyChart.freeHiddenSkyDataFileRegions(2);

            boolean	zoomedOut = false;
            if ((panDeltaHomeLon != 0.f || panDeltaHomeLat != 0.f || panDeltaHomeDst != 0.f) && planetObjectPlanetPtr != null && planetObjectPlanetPtr.getNumber(planetObjectPlanetPtr.cSkyObjectPtr) == 3) {
                SkyChart.computePlanetEphemeris(selectedObjectPtr.cSkyObjectPtr);

                // Close to the Earth: leave orbit mode
                if ((planetObjectPlanetPtr.getDistance(selectedObjectPtr.cSkyObjectPtr)) < SkyChart.getMagnifiedRadiusAU(selectedObjectPtr.cSkyObjectPtr) * 2.0)
                {
                    SkyChart.setHomeObjectID(null);
                    zoomedOut = true;
                }
            }

            if (skySafari != null && zoomedOut)
                skySafari.transitionOrbitMode(false);

            panDeltaHomeLon = 0.0;
            panStartHomeLon = 0.0;

            panDeltaHomeLat = 0.0;
            panStartHomeLat = 0.0;

            panDeltaHomeDst = 0.0;
            panStartHomeDst = 0.0;
        }

        // Reset the pan state
        panDeltaLat = 0.0;
        panDeltaLon = 0.0;
        panStartLat = 0.0;
        panStartLon = 0.0;
        panLength = 0.0;
        panStart = 0.0;

        if (skySafari != null) {
            skySafari.restartTimers();
            skySafari.centerCoordsChanged();
        }

        setNeedsDisplay();
    }

    /**
     * Ends a telescope pan by centering on and locking to the telescope, leaving telescope mode,
     * zeroing the pan fields, restarting the activity timers and, when the telescope is open, the
     * scope timer.
     */
    public void stopPanToTelescope()
    {
        stopPanTimer();

        panningToScope = false;

        SkyChart.centerTelescope();
        SkyChart.setTelescopeLocked(true);

        // Reset the pan state
        panDeltaLat = 0.0;
        panDeltaLon = 0.0;
        panStartLat = 0.0;
        panStartLon = 0.0;
        panLength = 0.0;
        panStart = 0.0;

        if (skySafari != null) {
            skySafari.restartTimers();
            skySafari.centerCoordsChanged();
            if (Telescope.isTelescopeOpen())
                skySafari.startScopeTimer();
        }
    }

    /**
     * Callback for buildBitmapCache, called on the UI thread with the saved image's path and
     * whether saving worked.
     */
    public static interface BitmapBuiltListener {
        public void onBitmapBuilt(String path, boolean succeeded);
    }

    /**
     * Asks the renderer to capture a frame and triggers a render; a background thread then polls
     * every 20 ms until the capture appears, saves it to the device's image store under a title
     * with the current date and time, and posts the result back to the UI thread.
     */
    public void buildBitmapCache(final BitmapBuiltListener listener)
    {
        renderer.buildBitmapCache();
        requestRender();

        new Thread() {
            public void run() {
                final Bitmap[] bmp = new Bitmap[1];

                while (bmp[0] == null) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }

                    bmp[0] = renderer.getBitmapCache();
                }
                final String pathofBmp = MediaStore.Images.Media.insertImage(
                                             getContext().getContentResolver(), bmp[0], "Sky Photo - " + (new Date()).toString(), null);

                post(new Runnable() {
                    public void run() {
                        // insertImage returns null when saving fails, so success is a non-null
                        // path.
                        listener.onBitmapBuilt(pathofBmp, pathofBmp != null);
                    }
                });
            }
        }.start();
    }

    public void onDestroy()
    {
    }
}
