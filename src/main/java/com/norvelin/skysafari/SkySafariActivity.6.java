package com.norvelin.skysafari;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.onesignal.OneSignal;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class SkySafariActivity extends CommonActivity
		implements Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener, ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback {
	/**
	 * Set in onCreate and never cleared in this code, so it refers to the most recently created
	 * instance.
	 */
	public static SkySafariActivity   currentInstance;  // Singleton just like CommonActivity.currentActivity

	Context context;

	// flags
	boolean      justCreated;
	boolean      viewSettingsMode;
	boolean      skyWeekMode;
	private boolean      hasCurrentList;
	boolean hasSDCard;

	Settings settings;

	private static int    TOOLBAR_BTN_WIDTH       = 54;

	// SkyGuide
	SkyGuideController   skyGuideController;
	LinearLayout                  skyGuideHolder;

	// timers
	Handler  updateTimer;
	boolean  updateTimerRunning;
	Runnable updateTimerTask;

	Handler  timeFlowTimer;
	boolean  timeFlowTimerRunning;
	Runnable timeFlowTimerTask;

	Handler  scopeUpdateTimer;
	boolean  scopeUpdateTimerRunning;
	Runnable scopeUpdateTimerTask;

	Handler  meteorShowerTimer;
	boolean  meteorShowerTimerRunning;
	Runnable meteorShowerTimerTask;

	boolean readyToDraw;

	// sensor fusion for the compass
	SensorFusion sensorFusion;

	// accelerometer and magnetometer
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;

	// display stuff
	DisplayMetrics metrics;

	// view hierarchy
	RelativeLayout  mainContentView;

	// status bar
	ViewAnimator    statusBar;
	TextView statusInfoLabel;
	TextView dateTimeLabel;

	// chart & tool palette
	RelativeLayout  chartViewHolder;
	View chartButtons;
	ChartView chartView;
	HorizontalScrollView mainToolbar;

	// left/right toolbar
	ArrayList<Button> toolbarBtns;

	Button searchBtn;
	Button infoBtn;
	Button timeFlowBtn;
	Button scopeBtn;
	Button focuserBtn;
	Button compassBtn;
	Button centerBtn;
	Button nightVisionBtn;
	Button tonightBtn;
	Button helpBtn;
	Button skyGuideBtn;
	Button settingsBtn;
	Button calendarBtn;
	Button shareBtn;
	Button liveSkyBtn;
	Button cosmosCollectionBtn;
	Button apolloMissionsBtn;
	Button selectionBtn;
	Button observeBtn;

	// statusBar
	View    statusLabels;
	TextView locationLabel;

	// zoom buttons & splitter
	ImageButton zoomInBtn;
	ImageButton zoomOutBtn;
	ImageButton flyInBtn;
	ImageButton flyOutBtn;
	View        centerBtnSpacer;

	// fly home
	ImageButton homeBtn;
	ImageButton currentListBtn;

	// extension button
	ImageButton toggleToolbarBtn;

	// recording button
	ImageButton recordBtn;

	// selected object info (displayed on screen)
	ImageButton onScreenInfoBtn;

	// chart information
	TextView centerCoordsLabel;
	TextView fovLabel;
	TextView fpsLabel;

	// time flow
	View                 timeFlowView;
	UnderlinedButton timeFlowMultiplierBtn;
	/**
	 * In order: flow back, step back, now, step forward, flow forward.
	 */
	Button[]             timeFlowActionBtns = new Button[5];
	SelectableTimeLabel  timeFlowTimeLabel;

	// scope control
	View          scopeControlView;
	View          scopeControlMainView;
	View          scopeControlCEConnectView;
	View          scopeControlCEAlignView;
	View          scopeSlewPadHolder;
	SplitSlewPad  scopeLeftSlewPad;
	SplitSlewPad  scopeRightSlewPad;
	SplitSlewPad  scopeTiltToSlewBtn;

	// animations
	Animation fadeInAnim;
	Animation fadeOutAnim;

	// black overlay
	View blackView;

	// SkyBox
	ImageButton skyBoxMenuBtn;
	ImageButton skyBoxTonightBtn;
	ImageButton skyBoxScopeBtn;
	ImageButton skyBoxSearchBtn;
	Button             skyBoxInfoBtn;
	TextView           skyBoxStatusLabel;
	Handler            skyBoxStatusHandler;

	// license checking
	private LicenseChecker_LVL licenseChecker;

	boolean waitingForLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		GPBLManager.initialize();

		Settings.setGuideSettings(false);

		// Both static references point at this instance before super.onCreate runs.
		currentInstance = this;
		context = getApplicationContext();

		// The soft keyboard stays hidden when the activity opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// This variant creates the SkyData folder before LoginManager is initialized. mkdirs
		// leaves an existing folder as it is.
		if (STARRY_NIGHT_EDU && FOR_CHROME) {
			File sky_data_dir = new File(Utility.getExternalFilesDirFromActivity(this), "SkyData");
			if (!sky_data_dir.exists())
				sky_data_dir.mkdirs();
			LoginManager.initialize();
		}
		Settings.setGuideSettings(false);

		setupSkyLanguage();

		updateTimer = new Handler();
		updateTimerTask = new Runnable()
		{
			public void run()
			{
				// Each timer task checks its running flag before rescheduling itself. Clearing the
				// flag ends the chain after at most one more pending run.
				if (updateTimerRunning) {
					updateChart();
					updateTimer.postDelayed(updateTimerTask, 1000L);
				}
			}
		};

		timeFlowTimer = new Handler();
		timeFlowTimerTask = new Runnable()
		{
			public void run()
			{
				if (timeFlowTimerRunning) {
					flowTime();
					// 50 ms gives about 20 time steps per second while time flows.
					timeFlowTimer.postDelayed(timeFlowTimerTask, 50L);
				}
			}
		};

		scopeUpdateTimer = new Handler();
		scopeUpdateTimerTask = new Runnable()
		{
			public void run()
			{
				if (scopeUpdateTimerRunning) {
					updateScope();
					// The delay is 1000 divided by the readout rate in whole milliseconds, so a
					// rate of 4 gives a 250 ms period. The Settings object is read only when the
					// task runs, not when it is created.
					scopeUpdateTimer.postDelayed(scopeUpdateTimerTask, 1000 / settings.getScopeReadoutRate());
				}
			}
		};

		meteorShowerTimer = new Handler();
		meteorShowerTimerTask = new Runnable()
		{
			public void run()
			{
				if (meteorShowerTimerRunning) {
					chartView.setNeedsDisplay();
					// The chart is redrawn about 10 times per second while a meteor shower plays.
					meteorShowerTimer.postDelayed(meteorShowerTimerTask, 100L);
				}
			}
		};

		currentActivity = this;
		setWindowTintColor();
		justCreated = true;
		super.onCreate(savedInstanceState);

		getWindowManager().getDefaultDisplay().getMetrics(metrics = new DisplayMetrics());

		hasSDCard = hasSDCard(true);
		// Without storage, onCreate stops here: no layout is set and chartView, settings and every
		// view field stay null, though the four timer runnables above already exist.
		if(!hasSDCard)
			return;

		createDocumentsDir();
		File sky_data_dir = new File(Utility.getExternalFilesDirFromActivity(this), "SkyData");
		sky_data_dir.mkdirs();

		if (SKY_BOX) {
			setContentView(R.layout.skybox);   // SkyBox uses the same activity
		}
		else {
			setContentView(R.layout.skysafari);
		}

		mainContentView  = findViewById(R.id.mainContentView);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorFusion = new SensorFusion(this);

		skyGuideHolder = findViewById(R.id.skyGuideHolder);

		chartViewHolder  = findViewById(R.id.chartViewHolder);
		chartButtons = findViewById(R.id.chart_buttons);
		chartView = new ChartView(this);

		int telescopeConnection = Telescope.nativeTelescopeInit();
		SkyChart.setTelescopeConnection(telescopeConnection);

		if (SKY_BOX) {
			skyBoxMenuBtn      = findViewById(R.id.skyBoxMenuButton);
			skyBoxTonightBtn   = findViewById(R.id.skyBoxTonightButton);
			skyBoxScopeBtn     = findViewById(R.id.skyBoxScopeButton);
			skyBoxSearchBtn    = findViewById(R.id.skyBoxSearchButton);
			skyBoxInfoBtn      = findViewById(R.id.skyBoxInfoButton);
			skyBoxStatusLabel  = findViewById(R.id.skyBoxStatusLabel);

			skyBoxMenuBtn.setOnClickListener(this);
			skyBoxTonightBtn.setOnClickListener(this);
			skyBoxScopeBtn.setOnClickListener(this);
			skyBoxSearchBtn.setOnClickListener(this);
			skyBoxInfoBtn.setOnClickListener(this);

			skyBoxStatusHandler = new Handler();

			showSkyBoxStatus(getString(R.string.SkyBoxStatusReadyToObserve));
		}
		else {   // Normal SkySafari interface
			recordBtn = findViewById(R.id.recordButton);
			toggleToolbarBtn = findViewById(R.id.toggleToolbarButton);

			zoomInBtn   = findViewById(R.id.zoomInButton);
			zoomOutBtn  = findViewById(R.id.zoomOutButton);
			flyInBtn    = findViewById(R.id.flyInButton);
			flyOutBtn   = findViewById(R.id.flyOutButton);
			centerBtnSpacer = findViewById(R.id.centerBtnSpacer);

			homeBtn = findViewById(R.id.homeButton);
			currentListBtn = findViewById(R.id.currentListButton);

			statusBar       = findViewById(R.id.statusBar);
			statusLabels    = findViewById(R.id.statusLabels);
			dateTimeLabel   = findViewById(R.id.dateTimeLabel);
			locationLabel   = findViewById(R.id.locationLabel);
			statusInfoLabel = findViewById(R.id.quickInfoLabel);

			timeFlowView              = findViewById(R.id.timeFlowView);
			centerCoordsLabel         = findViewById(R.id.centerCoordsLabel);
			fovLabel                  = findViewById(R.id.fovLabel);
			fpsLabel                  = findViewById(R.id.fpsLabel);
			timeFlowMultiplierBtn     = timeFlowView.findViewById(R.id.timeflow_multiplier_button);
			timeFlowTimeLabel         = timeFlowView.findViewById(R.id.timeflow_selectableTimeLabel);
			onScreenInfoBtn           = findViewById(R.id.onScreenInfoButton);

			mainToolbar       = findViewById(R.id.main_toolbar);
			cosmosCollectionBtn = findViewById(R.id.toolbar_cosmosCollection);
			apolloMissionsBtn = findViewById(R.id.toolbar_apolloMissions);
			searchBtn         = findViewById(R.id.toolbar_search);
			infoBtn           = findViewById(R.id.toolbar_info);
			settingsBtn       = findViewById(R.id.toolbar_settings);
			timeFlowBtn       = findViewById(R.id.toolbar_timeflow);
			scopeBtn          = findViewById(R.id.toolbar_scope);
			focuserBtn        = findViewById(R.id.toolbar_focuser);
			compassBtn        = findViewById(R.id.toolbar_compass);
			centerBtn         = findViewById(R.id.toolbar_center);
			nightVisionBtn    = findViewById(R.id.toolbar_nightvision);
			tonightBtn        = findViewById(R.id.toolbar_tonight);
			helpBtn           = findViewById(R.id.toolbar_help);
			skyGuideBtn       = findViewById(R.id.toolbar_skyguide);
			calendarBtn       = findViewById(R.id.toolbar_calendar);
			shareBtn          = findViewById(R.id.toolbar_share);
			liveSkyBtn        = findViewById(R.id.toolbar_livesky);
			selectionBtn      = findViewById(R.id.toolbar_selection);
			observeBtn        = findViewById(R.id.toolbar_observe);

			scopeControlView              = findViewById(R.id.scopeControlView);
			scopeControlMainView          = findViewById(R.id.scopeControl_mainView);
			scopeControlCEConnectView     = findViewById(R.id.scopeControl_ceConnectView);
			scopeControlCEAlignView       = findViewById(R.id.scopeControl_ceAlignView);

			scopeSlewPadHolder     = findViewById(R.id.scopeSlewPadHolder);
			scopeLeftSlewPad       = findViewById(R.id.scopeLeftSlewPad);
			scopeRightSlewPad      = findViewById(R.id.scopeRightSlewPad);

			// Marks which pad is on the left, since both pads share the SplitSlewPad class.
			scopeLeftSlewPad.isLeftPad = true;

			scopeTiltToSlewBtn = findViewById(R.id.scopeTiltToSlewBtn);
			// This SplitSlewPad acts as the tilt-to-slew control rather than a slew pad.
			scopeTiltToSlewBtn.isTiltToSlew = true;

			if (SKY_SAFARI_LITE) {
				onScreenInfoBtn.setOnClickListener(this);
			}
			else
				((ViewGroup) onScreenInfoBtn.getParent()).removeView(onScreenInfoBtn);

			if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
				centerCoordsLabel.setOnClickListener(this);
				fovLabel.setOnClickListener(this);
			}
			else if (PLUTO_SAFARI) {
				centerCoordsLabel.setOnClickListener(this);
			}

			// colorize scope controller
			Utility.colorize(scopeControlView, false, true);

			// set scope slew pad sizes
			final int padWidth       = (int)(50 * metrics.scaledDensity);
			final int tabletPadWidth       = (int)(60 * metrics.scaledDensity);
			final int padHeight      = (int)(140 * metrics.scaledDensity);
			final int tabletPadHeight      = (int)(280 * metrics.scaledDensity);

			ViewGroup.LayoutParams params;

			params = scopeLeftSlewPad.getLayoutParams();
			params.height = isRunningOnTablet(this) ? tabletPadHeight : padHeight;
			params.width  = isRunningOnTablet(this) ? tabletPadWidth : padWidth;
			scopeLeftSlewPad.setLayoutParams(params);

			params = scopeRightSlewPad.getLayoutParams();
			params.height = isRunningOnTablet(this) ? tabletPadHeight :padHeight;
			params.width  = isRunningOnTablet(this) ? tabletPadWidth :padWidth;
			scopeRightSlewPad.setLayoutParams(params);

			// fly and home buttons are hidden
			flyInBtn.setVisibility(View.GONE);
			flyOutBtn.setVisibility(View.GONE);
			homeBtn.setVisibility(View.GONE);

			if (PLUTO_SAFARI) {
				Drawable[] currentTimeDrawable = timeFlowBtn.getCompoundDrawables();
				// getCompoundDrawables returns left, top, right and bottom in that order, so index
				// 1 reuses the time flow button's top icon.
				currentListBtn.setImageDrawable(currentTimeDrawable[1]);
			}
			else
				currentListBtn.setVisibility(hasCurrentList ? ImageButton.VISIBLE : ImageButton.GONE);

			// Status bar views cross-fade over 500 ms on each switch.
			Animation inAnim = new AlphaAnimation(0.0f, 1.0f);
			inAnim.setDuration(500);
			Animation outAnim = new AlphaAnimation(1.0f, 0.0f);
			outAnim.setDuration(500);
			statusBar.setInAnimation(inAnim);
			statusBar.setOutAnimation(outAnim);

			if (!STARRY_NIGHT_EDU)
				skyGuideBtn.setVisibility(View.GONE);

			if (STARRY_NIGHT_EDU) {
				scopeBtn.setVisibility(View.GONE);

				final float labelTextSize = 18.0f;
				locationLabel.setTextSize(labelTextSize);
				dateTimeLabel.setTextSize(labelTextSize);

				centerCoordsLabel.setTextSize(20.0f);
				fovLabel.setTextSize(20.0f);
				fpsLabel.setTextSize(20.0f);

			}

			if (PLUTO_SAFARI) {
				centerCoordsLabel.setTextSize(16.0f);
			}

			if (magnetometer == null)
				compassBtn.setAlpha(0.0f);

			toolbarBtns = new ArrayList<>();
			toolbarBtns.add(apolloMissionsBtn);
			toolbarBtns.add(cosmosCollectionBtn);
			toolbarBtns.add(searchBtn);
			toolbarBtns.add(selectionBtn);
			toolbarBtns.add(infoBtn);
			toolbarBtns.add(centerBtn);
			toolbarBtns.add(settingsBtn);
			toolbarBtns.add(observeBtn);
			toolbarBtns.add(timeFlowBtn);
			toolbarBtns.add(scopeBtn);
			toolbarBtns.add(focuserBtn);
			toolbarBtns.add(compassBtn);
			toolbarBtns.add(nightVisionBtn);
			toolbarBtns.add(tonightBtn);
			toolbarBtns.add(helpBtn);
			toolbarBtns.add(skyGuideBtn);
			toolbarBtns.add(calendarBtn);
			toolbarBtns.add(shareBtn);
			toolbarBtns.add(liveSkyBtn);

			for (Button button : toolbarBtns) {
				button.setHapticFeedbackEnabled(true);
				button.setOnClickListener(this);
				if (STARRY_NIGHT_EDU) {
					// This static value is changed to 80 for STARRY_NIGHT_EDU and keeps that value
					// for the life of the class. Each width is 80 × screenScale, so a scale of 1.5
					// gives 120 px.
					TOOLBAR_BTN_WIDTH = 80;
					final ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
					layoutParams.width = (int) (TOOLBAR_BTN_WIDTH * screenScale);
					button.setLayoutParams(layoutParams);

					button.setTextSize(FOR_CHROME ? 16 : 13);
				}

			}
			configureToolbar();

			// Don't show apollo missions btn if not valid.
			Date appollo_expire = new GregorianCalendar(2019, 7, 3).getTime();
			Date today = new Date();
			if (today.after(appollo_expire)) {
				apolloMissionsBtn.setVisibility(View.GONE);
			}

			zoomInBtn.setOnTouchListener(new ZoomListener(33));
			zoomOutBtn.setOnTouchListener(new ZoomListener(33));
			flyInBtn.setOnTouchListener(new ZoomListener(33));
			flyOutBtn.setOnTouchListener(new ZoomListener(33));

			homeBtn.setOnClickListener(this);
			currentListBtn.setOnClickListener(this);
			recordBtn.setOnClickListener(this);
			toggleToolbarBtn.setOnClickListener(this);

			timeFlowActionBtns[0] = timeFlowView.findViewById(R.id.timeflow_flow_back_button);
			timeFlowActionBtns[1] = timeFlowView.findViewById(R.id.timeflow_step_back_button);
			timeFlowActionBtns[2] = timeFlowView.findViewById(R.id.timeflow_now_button);
			timeFlowActionBtns[3] = timeFlowView.findViewById(R.id.timeflow_step_forward_button);
			timeFlowActionBtns[4] = timeFlowView.findViewById(R.id.timeflow_flow_forward_button);

			TimeFlowActionListener tfal = new TimeFlowActionListener();
			// One listener instance serves all five action buttons and the multiplier button.
			for (int i=0; i<timeFlowActionBtns.length; i++) {
				timeFlowActionBtns[i].setHapticFeedbackEnabled(true);
				timeFlowActionBtns[i].setOnClickListener(tfal);
			}
			timeFlowMultiplierBtn.setHapticFeedbackEnabled(true);
			timeFlowMultiplierBtn.setOnClickListener(tfal);

		}

		settings = new Settings(this, true);
		// The chart shares this same Settings instance, so changes through either reference are
		// seen by both.
		chartView.settings = settings;           // chart needs all-settings too

		Intent intent = getIntent();
		if ((intent != null) && (intent.getAction() != null)) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_VIEW))
				handleIntent(intent);
		}

		// An ACTION_VIEW intent is handled before the stored defaults are read. If handling it
		// leaves settings loaded, the defaults are skipped so they cannot overwrite the intent's
		// values.
		if (!settings.isSettingsLoaded())
			settings.readFromDefaults();

		// The chart is installed only after its settings are attached and the defaults are read.
		installChartView(chartView);

		// initialize status bar
		View.OnTouchListener l = new View.OnTouchListener() {
			// Only a finger lift in the middle third of the status bar opens object info. For a
			// 300 px bar, that means x strictly between 100 and 200. Returning true consumes every
			// touch on the bar, including those that open nothing.
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float w = view.getWidth();
					float x = event.getX();
					if (x > w / 3.0f && x < w * 2.0f / 3.0f)
						showStatusObjectInfo(true);
				}
				return true;
			}
		};
		if (statusBar != null) {
			statusBar.setOnTouchListener(l);
		}

		if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) ObjectListMgr.loadHistory();

		registerSensorListeners();

		readyToDraw = true;
		// Drawing is allowed only after the chart is installed and the sensor listeners are
		// registered.
		chartView.setNeedsDisplay();

		adjustUIForAppTheme();

		// These variants and modes skip the license check and run the post-license tasks directly.
		// SKY_BOX runs its device compatibility check instead. The two mode flags are read as they
		// stand after intent handling.
		if (STELLA_ACCESS ||
			FOR_CHROME ||
			SKY_WEEK ||
			PLUTO_SAFARI ||
			SKY_BOX ||
			viewSettingsMode ||
			skyWeekMode) {
			if(SKY_BOX)
				SkyBoxDeviceCompatibility.deviceCompatibilityCheckStart(this);
			else
				doPostLicenseTasks();
		}
		else if(Utility.isRunningOnEmulator()) {
			doPostLicenseTasks();
		}
		else {
			licenseChecker = new LicenseChecker_LVL();
			licenseChecker.checkLicense(this);
		}

		// reduce toolbars if this is SkyWeek, Pluto, or a View Settings presentation
		if (SKY_WEEK || PLUTO_SAFARI || viewSettingsMode || skyWeekMode) {
			View toolbarContent = findViewById(R.id.main_toolbar_content);
			// Only the toolbar content is hidden. The zoom buttons stay visible except in
			// SKY_WEEK.
			toolbarContent.setVisibility(View.GONE);

			if (SKY_WEEK) { // hide zoom buttons in SkyWeek
				zoomInBtn.setVisibility(View.GONE);
				zoomOutBtn.setVisibility(View.GONE);
			}
		}

		if (SKY_PORTAL && SkySafariData.getInstance().assetsDownloaded())
			showCEQuickHelp();

		Configuration configuration = getResources().getConfiguration();
		// The current configuration is applied once at creation through the same path used for
		// later configuration changes.
		onConfigurationChanged(configuration);

		// Draw only naked-eye objects unless a telescope is connected.
		if (SKY_PORTAL) {
			if (Telescope.isTelescopeOpen())
				SkyChart.setDrawNakedEyeObjectsOnly(false);
			else
				SkyChart.setDrawNakedEyeObjectsOnly(true);
		}

		// black overlay view and fade animations
		if (STARRY_NIGHT_EDU) {
			blackView = new View(this);
			blackView.setBackgroundColor(Color.BLACK);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			blackView.setLayoutParams(params);
			fadeInAnim = AnimationUtils.loadAnimation(this,
					R.anim.fade_in_500);
			fadeOutAnim = AnimationUtils.loadAnimation(this,
					R.anim.fade_out_500);

			skyGuideController = new SkyGuideController(this);
			skyGuideController.showLoginPanel(!LoginManager.isLoggedIn());

			cleanUpTempFiles();
			LoginManager.addLoginListener(this);

			loginChanged();
		}
		mainContentView.addOnLayoutChangeListener(this);
		// Registered after all setup above, so the layout callback sees the finished view tree.
		waitingForLayout = true;


		if(skyWeekMode)
		{
			// Star magnitude limits above 7.0 are lowered to 7.0, so 8.0 becomes 7.0 and 6.5 is
			// left unchanged.
			if(SkyChart.getStarMagnitudeLimit() > 7.0f)
				SkyChart.setStarMagnitudeLimit(7.0f);

			SkyChart.setDrawMessierDeepSkyObjectsOnly(true);
		}

		if(CommonActivity.SKY_PORTAL)
		{
			SkyChart.setDrawMeridianLine(false);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Log.i("NotificationMgr", "title = " + extras.getString("com.norvelin.skysafari.NotificationTitle", null));
		}
		// A notification is shown only when the title extra is present and non-null.
		if ((extras != null) && (extras.getString("com.norvelin.skysafari.NotificationTitle", null) != null)) {
			Log.i("NotificationMgr", "Showing notification from onCreate()");
			showNotification(extras);
		}
		// Data listeners are registered only when parsing is used and this is not a secondary
		// viewer.
		if (SCParse.doesParse() && !isSecondaryViewer()) {
			SCParse.inst().setActivity(this);
			UserData.currentUserData().addFetchedDataListenerForKey (this, UserData.DATA_LOAD_FINISHED);
			UserData.currentUserData().addFetchedDataListenerForKey (this, ObservingList.getDataCompleteKey());

		}
		updateSelectedObject();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The count goes up on every onCreate, including recreations of the activity, not just
		// cold launches. apply() writes it asynchronously.
		int launchCount = sharedPreferences.getInt("LaunchCount", 0);
		launchCount++;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("LaunchCount", launchCount);
		editor.apply();

		if(hasPush())
		{
			// From the sixth counted creation onward, the prompt is requested on every creation.
			if (launchCount > 5){
				OneSignal.promptForPushNotifications();
			}
		}

		// After 5 seconds, the chart is redrawn once more and takes focus.
		Utility.runAfterDelay(new Runnable() {
			@Override
			public void run() {
				chartView.setNeedsDisplay();
				chartView.requestFocus();
			}
		}, 5000);
	}
}
