package com.norvelin.skysafari;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;
import java.util.List;

public class SkySafariActivity
	extends CommonActivity
		implements Constants,
			LoginManager.LoginListener,
			DialogInterface.OnDismissListener,
			MediaPlayer.OnCompletionListener,
			View.OnClickListener,
			View.OnLayoutChangeListener,
			PopupMenu.OnMenuItemClickListener,
			ActivityCompat.OnRequestPermissionsResultCallback,
			PopupWindow.OnDismissListener,
			ObservingListPickedListener,
			UserDataListener,
			ElementsDownloaderCallback
{
	public static SkySafariActivity currentInstance;
	public static Bundle onResumeBundle;
	View blackView;
	View centerBtnSpacer;
	View chartButtons;
	ChartView chartView;
	RelativeLayout chartViewHolder;
	boolean compassOn;
	public Dialog currentDialog;
	Animation fadeInAnim;
	Animation fadeOutAnim;
	ImageButton flyInBtn;
	TextView fpsLabel;
	private boolean hasCurrentList;
	boolean hasSDCard;
	boolean isInForeground;
	boolean justCreated;
	double lastSkyBoxHighlightedListSeconds;
	private LicenseChecker_LVL licenseChecker;
	private ActivityCompat.OnRequestPermissionsResultCallback onRequestPermissionsResultCallback;
	boolean paused;
	ImageButton recordBtn;
	View scopeControlView;
	ScopeController scopeController;
	Settings settings;
	SkyBox skyBox;
	Button skyGuideBtn;
	SkyGuideController skyGuideController;
	boolean skyWeekMode;
	int timeFlowSign;
	boolean timeFlowTimerRunning;
	View timeFlowView;
	ImageButton toggleToolbarBtn;
	VideoView videoView;
	boolean viewSettingsMode;
	boolean waitingForLayout;
	ImageButton zoomInBtn;

	@Override
	protected void onDestroy()
	{
		if (Constants.STARRY_NIGHT_EDU && LoginManager.isLoggedIn())
			LoginManager.execute("end");
		turnCompassOff();
		stopTimers(false);
		chartView.onDestroy();
		if (licenseChecker != null)
			licenseChecker.onDestroy();
		// onStart of a newer instance may already have replaced currentInstance, so it is cleared
		// only if it still points here.
		if (currentInstance == this)
			currentInstance = null;
		SkySafariData.destroyInstance();

		if (SCParse.doesParse() && !isSecondaryViewer()) {
			UserData.currentUserData().removeFetchedDataListenerForKey(this, UserData.DATA_LOAD_FINISHED);
			UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());

			// The user-data listeners are removed before the activity is detached, so no fetch
			// callback arrives against a destroyed activity.
			SCParse.inst().setActivity(null);
		}
		super.onDestroy();
	}

	@Override
	public void onDismiss()
	{
		adjustViewVisibilityForMenu(1);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Only the tracked dialog clears currentDialog; dismissing some other dialog leaves it
		// set.
		if (dialog == currentDialog)
			currentDialog = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		char keyChar = keyEvent.getKeyCharacterMap().getDisplayLabel(keyCode);
		WebViewFragment currentFragment = WebViewFragment.currentInstance;
		// An open web view gets keys first; if it does not consume one, the key goes straight to
		// super and never pans or zooms the chart.
		if (currentFragment != null) {
			if (currentFragment.onKeyDown(keyCode, keyEvent)) {
				return true;
			} else
				return super.onKeyDown(keyCode, keyEvent);
		}
		if (!Constants.SKY_WEEK && !Constants.PLUTO_SAFARI && !viewSettingsMode && !skyWeekMode) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				chartView.setNeedsDisplay();
				View toolbar = findViewById(R.id.main_toolbar_content);
				if (toolbar != null)
					toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				return true;
			}
		}

		// Each arrow press moves the center by 1/60 of the field, so a 60 degree field steps by 1
		// degree.
		double theta = 0, phi = 0, fovDiv = 60;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				break;
			default:
				if (keyChar == '+' || keyChar == '=' || keyChar == '_' || keyChar == '-') {
					// '+' and '=' divide the field by 1.07 to zoom in, while '-' and '_' multiply
					// it; a 30 degree field becomes about 28.04 degrees on one '+' press.
					float multiplier = (keyChar == '+' || keyChar == '=') ? 1.0f / 1.07f : 1.07f;
					double fov = SkyChart.getFieldAngle();
					fov *= multiplier;
					// Zoom limits come from the chart view in degrees, but the field angle is in
					// radians.
					fov = Utility.CLIP(fov, AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()), AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum()));
					SkyChart.setFieldAngle(fov);
					fovChanged();
					chartView.setNeedsDisplay();
					return true;
				}
				return super.onKeyDown(keyCode, keyEvent);
		}
		MutableDouble lon = new MutableDouble();
		MutableDouble lat = new MutableDouble();
		SkyChart.getChartCenter(lon, lat);
		double fov = SkyChart.getFieldAngle();
		theta = lon.value;
		phi = lat.value;
		// The vertical step scales with the aspect ratio; a 60 degree field on a 1080x1920 view
		// gives 33.75 degrees, which is about 0.56 degrees per press.
		double vfov = fov * chartView.getHeight() / chartView.getWidth();
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				phi -= vfov / fovDiv;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				phi += vfov / fovDiv;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// When getCoordinates() returns 2, left and right move theta in the opposite
				// direction.
				if (SkyChart.getCoordinates() == 2)
					theta -= fov / fovDiv;
				else
					theta += fov / fovDiv;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (SkyChart.getCoordinates() == 2)
					theta += fov / fovDiv;
				else
					theta -= fov / fovDiv;
				break;
		}
		theta = AstroLib.Mod2Pi(theta);
		// Latitude is clamped so the center cannot be panned past either pole, while longitude
		// wraps instead.
		phi = Utility.CLIP(phi, -Math.PI / 2, Math.PI / 2);
		// The center is set and its listeners are notified under the renderer's lock, so code
		// holding that lock never sees a half-applied move.
		synchronized (chartView.renderer) {
			SkyChart.setChartCenter(theta, phi);
			centerCoordsChanged();
			chartView.setNeedsDisplay();
		}
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// This runs once after the first layout, because button positioning needs real view sizes.
		if (waitingForLayout) {
			waitingForLayout = false;
			positionChartButtons();
			// LessonsHidden is written in onPause; on first launch it is absent, and the lessons
			// panel opens.
			if (Constants.STARRY_NIGHT_EDU && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LessonsHidden", false)) {
				if (!skyGuideController.lessonsVisible())
					toggleSkyGuide();
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId()) {
			case 0:
				showCurrentList();
				break;
			case 1: {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
				edit.remove("HighlightedListName");
				// commit() writes synchronously, so refreshHighlightedList already sees the list
				// name removed.
				edit.commit();
				refreshHighlightedList();
			}
				break;
			case 2:
				selectNextObjectInHighlightedList();
				break;
			case 3:
				surpriseMe();
				break;
			case 4:
				if (SkyChart.inOrbitMode()) {
					Utility.showAlert(this, getString(R.string.galaxyview_title), getString(R.string.generic_noGalaxyViewInOrbitMode), null);
				} else {
					GalaxyViewFragment fragment = new GalaxyViewFragment();
					fragment.showHighlightedList = true;
					CommonFragment.addFragment(fragment, R.id.mainContentView);
				}
				break;
			default:
				break;
		}
		// The click is always reported as unhandled.
		return false;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		Log.i("NotificationMgr", "onNewIntent() called");
		Bundle extras = intent.getExtras();
		if (extras != null && extras.getString("com.norvelin.skysafari.NotificationTitle", null) != null) {
			Log.i("NotificationMgr", "Showing notification from onNewIntent()");
			showNotification(extras);
		}
	}

	@Override
	protected void onPause()
	{
		// paused is set before anything else is torn down, and it is cleared only near the end of
		// onResume.
		paused = true;
		if (settings != null)
			settings.pauseLocationService();
		chartView.onPause();
		if (!Constants.SKY_WEEK && !Constants.PLUTO_SAFARI && !skyWeekMode && !viewSettingsMode) {
			settings.saveToDefaults();
			ObjectListMgr.saveHistory();
		}
		unregisterSensorListeners();
		if (timeFlowTimerRunning)
			timeFlowStop();
		updateChart();
		stopTimers(false);

		if (Constants.STARRY_NIGHT_EDU) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putBoolean("LessonsHidden", !skyGuideController.lessonsVisible());
			edit.commit();
		}

		if (SCParse.doesParse() && !isSecondaryViewer()) {
			SCParse.inst().onPause();
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			// Request codes are 200 for location, 201 for SD card, 202 for SkyBox and 204 for
			// notifications.
			case 202: { // SkyBox
				if (SkyBoxCameraUtility.handlePermissionsCheckResult(this, requestCode, permissions, grantResults))
					SkyBoxDeviceCompatibility.deviceCompatibilityCheckStart(this);
			}
			break;
			case 201: { // SDCard
				// The SD card result is only forwarded when a callback was registered; otherwise
				// it is dropped.
				if (onRequestPermissionsResultCallback != null)
					onRequestPermissionsResultCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
			case 200: { // Location
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					settings.getCurrentLocationAfterPermission(this, true);
			}
			break;

			case 204: { // Notifications
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					NotificationMgr.setUpLocalNotifications();
			}
		}
	}

	@Override
	protected void onResume()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onResume();
		setupSkyLanguage();
		// GPBL MGR
		GPBLManager.setOnGPBLManagerListener(new GPBLManager.OnGPBLManagerListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
				int responseCode = billingResult.getResponseCode();
				if (billingResult == null || responseCode != BillingClient.BillingResponseCode.OK || list == null) {
					Log.d("SKY_BILLING", "[PURCHASE] FAILED");
					return;
				}

				// Every purchase is handled before the service is reset, and only the first open
				// store fragment is told the purchase completed.
				for (Purchase purchase : list) {
					GPBLManager.handlePurchase(purchase);
				}

				GPBLManager.resetGPBLAfterPurchase();

				if (StoreFragment.currentInstance != null)
					StoreFragment.currentInstance.purchaseCompleted();
				else if (CosmosCollectionFragment.currentInstance != null)
					CosmosCollectionFragment.currentInstance.purchaseCompleted();
				else if (ApolloMissionsStoreFragment.currentInstance != null)
					ApolloMissionsStoreFragment.currentInstance.purchaseCompleted();

				Log.d("SKY_BILLING", "[PURCHASE] OK");
			}
		});

		if (!hasSDCard)
			return;

		Intent intent = getIntent();
		// This reads the intent extra into a local that shadows the field of the same name.
		boolean viewSettingsMode = intent != null && intent.getBooleanExtra("ViewSettingsMode", false);
		// The first resume after creation skips rereading settings, and view-settings mode never
		// rereads them.
		if (!justCreated && !viewSettingsMode)
			settings.readFromDefaults();
		if (settings != null)
			settings.resumeLocationService();
		chartView.onResume();
		justCreated = false;
		if (scopeController != null)
			scopeController.onResume();

		if (skyGuideController != null)
			skyGuideController.onResume();

		paused = false;

		setupAllowRotation();
		SkyChart.setNeedsComputation(true);

		timeDateChanged();
		locationChanged();

		restartTimers();
		registerSensorListeners();

		if (timeFlowSign != 0)
			timeFlowStart();

		if (!Constants.SKY_BOX) {
			fpsLabel.setVisibility(settings.isShowFPS() ? View.VISIBLE : View.GONE);
			showHUDIndicator(settings.isShowHUDAlways() || compassOn);
			updateHUD();
		}

		setOnResumeAction(0);
		// Hiding and reshowing brings a dialog that was open across the pause back to the front.
		if (currentDialog != null) {
			currentDialog.hide();
			currentDialog.show();
		}

		// An AppTheme of 2 is assumed when none is stored; the UI is only rebuilt when the theme
		// differs from the current one.
		int theme = sharedPrefs.getInt("AppTheme", 2);
		if (theme != getAppTheme()) {
			setAppTheme(theme);
			adjustUIForAppTheme();
		}

		if (!Constants.SKY_BOX && scopeControlView.getVisibility() == View.VISIBLE)
			adjustScopeConnectView();

		if (onResumeBundle != null && onResumeBundle.getString("com.norvelin.skysafari.NotificationTitle", null) != null) {
			Log.i("NotificationMgr", "Showing notification from onResume()");
			showNotification(onResumeBundle);
		}

		if (!Constants.SKY_BOX) {
			if (!sharedPrefs.getBoolean("VoiceControlEnabled", false))
				recordBtn.setVisibility(View.INVISIBLE);

			if (viewSettingsMode)
				toggleToolbarBtn.setVisibility(View.GONE);
		}

		if (Constants.SKY_BOX) {
			SkyBoxDeviceCompatibility.refreshCameraId();

			if (skyBox == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					skyBox = new SkyBox(this);
				else
					Log.e("SkySafari", "Minimum API level for SkyBox should be 21");
			}

			settings.setScopeType(ScopeType.CELESTRON_SKY_BOX);

			// While SkyBox tracking is inactive, the scope button animates.
			if (!skyBox.isTrackingActive())
				startSkyBoxScopeButtonAnimation();

			double unixTime = Utility.currentTimeInSeconds();
			double elapsedTimeInSeconds = unixTime - lastSkyBoxHighlightedListSeconds;
			// The list is re-highlighted after more than 60 seconds away, and true is passed after
			// more than an hour. lastSkyBoxHighlightedListSeconds starts at 0, so the first resume
			// always counts as more than an hour.
			if (elapsedTimeInSeconds > 60) {
				highlightSkyBoxObjectList(elapsedTimeInSeconds > 60 * 60);
				lastSkyBoxHighlightedListSeconds = unixTime;
			}
		}

		if (SCParse.doesParse() && !isSecondaryViewer()) {
			SCParse.inst().onResume();
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		if (SkySafariData.getInstance().assetsDownloaded())
			showSearch();
		// The system search UI is always suppressed; the app's own search opens only once assets
		// are downloaded.
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		currentInstance = this;
		isInForeground = true;

		// Orbital elements are only checked in the full chart mode with downloaded assets.
		if (!Constants.SKY_WEEK && !Constants.PLUTO_SAFARI && !viewSettingsMode && !skyWeekMode && SkySafariData.getInstance().assetsDownloaded())
			doOrbitalElementCheck();

		if (Constants.SKY_SAFARI_LITE || Constants.SKY_SAFARI_PLUS || Constants.SKY_SAFARI_PRO)
			GPBLManager.initGPBLService();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		isInForeground = false;
	}

	public void orbitModeTapped()
	{
		// Orbit mode is refused while a telescope connection is open.
		if (Telescope.isTelescopeOpen()) {
			Utility.showAlert(SkySafariActivity.this, getString(R.string.skysafari_orbitneedstelescopeconn), null);
			return;
		}

		SkyObjectID selectedID = SkyChart.getSelectedObjectID();

		if (!SkyChart.canBeHomeObjectID(selectedID)) {
			SkyObject skyObject = SkyChart.getSelectedObject();
			Utility.showAlert(SkySafariActivity.this, SkyChart.getSkyObjectName(skyObject.cSkyObjectPtr, false), getString(R.string.skysafari_orbitobjecterror), null);
			return;
		}

		SkyObject currentHomeObject = SkyChart.getHomeObject();
		SkyObject selectedObject = SkyChart.getSelectedObject();

		// The transition only plays when entering orbit mode; tapping while already in orbit just
		// pans to the new object.
		if (currentHomeObject == null) // we're not already in orbit mode
			transitionOrbitMode(true);

		SkyObjectID orbitObjID = selectedID;
		// For a planet feature, the orbit centers on the planet that owns it.
		if (selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_PLANET_FEATURE)
			orbitObjID = SkyData.getPlanetID(SkyDatabase.getFeaturePlanet(SkyObject.GetPlanetFeaturePtr(selectedObject.cSkyObjectPtr).cSkyObjectPtr).cSkyObjectPtr);
		chartView.startPanToSelectedObject(orbitObjID, settings.isShowAnimation());
	}

	private void playAudioTour()
	{
		showObjectInfo();
		// The 500 ms delay lets the info fragment appear, so ObjectInfoFragment.currentInstance is
		// set when run.
		Utility.runAfterDelay(new Runnable()
		{
			@Override
			public void run() {
				ObjectInfoFragment.currentInstance.playAudioTour();
			}
		}, 500);
	}

	public void playMovieInChart(final String url, final Runnable onFinishedAction)
	{
		// The sky guide button stays disabled until the fade-out ends.
		skyGuideBtn.setEnabled(false);
		chartViewHolder.addView(blackView);
		blackView.setAlpha(1);
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				blackView.setAlpha(1);
				// Any image or movie already in the chart is removed first, so only one video view
				// sits at index 0 under the black overlay.
				removeImageInChart(false);
				removeMovieInChart(false);
				MediaController mediaController = new MediaController(SkySafariActivity.this);
				videoView = new VideoView(SkySafariActivity.this);
				videoView.setLayoutParams(chartView.getLayoutParams());
				chartView.setVisibility(View.GONE);
				chartViewHolder.addView(videoView, 0);
				videoView.setOnCompletionListener(SkySafariActivity.this);
				videoView.setMediaController(mediaController);
				mediaController.setAnchorView(videoView);
				videoView.setVideoPath(url);
				videoView.start();
				blackView.startAnimation(fadeOutAnim);
			}

		};
		Animation.AnimationListener listener2 = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				blackView.setAlpha(0);
				chartViewHolder.removeView(blackView);
				skyGuideBtn.setEnabled(true);
				if (onFinishedAction != null)
					onFinishedAction.run();
				hideButtonsAndTimeFlow();
			}

		};
		// Both shared animations get new listeners on every call; any listener set earlier is
		// replaced.
		fadeInAnim.setAnimationListener(listener);
		fadeOutAnim.setAnimationListener(listener2);
		blackView.startAnimation(fadeInAnim);
	}

	public void positionChartButtons()
	{
		if (Constants.SKY_BOX || chartView == null)
			return;
		int bottomMargin = 0;
		// -2 is RelativeLayout.LayoutParams.WRAP_CONTENT, kept unless a branch below pins an
		// explicit height for the button column.
		int height = -2;

		centerBtnSpacer.setVisibility(View.VISIBLE);
		float scaleFactor = chartView.getScaleFactor();
		// At a scale factor of 2, the margin is 20 px and buttonInc is 70 px.
		float marginSpacing = 10 * scaleFactor;
		bottomMargin = (int)marginSpacing;
		int buttonInc = (int)(35 * scaleFactor);
		int buttonWidth = zoomInBtn.getWidth();
		// Widths are 0 until the buttons are laid out, so the fly-in button's width is tried as a
		// fallback.
		if (buttonWidth == 0)
			buttonWidth = flyInBtn.getWidth();
		if (scopeControlView.getVisibility() == View.VISIBLE && !scopeController.doingCEAlignment()) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// The buttons overlap when the space beside the panel is narrower than two buttons
			// plus one margin; with a 1080 px screen, an 800 px panel, 120 px buttons and a 20 px
			// margin, 280 is not below 260, so there is no overlap.
			boolean overlaps = size.x - scopeControlView.getWidth() < buttonWidth * 2 + marginSpacing;
			int slewRatePanelHeight = 0;
			View slewRatePanel = scopeController.getSlewRatePanel();
			if (slewRatePanel.getVisibility() == View.VISIBLE) {
				slewRatePanelHeight = slewRatePanel.getHeight();
				if (slewRatePanelHeight == 0) {
					// The height is still 0 before the first layout pass, so the panel is measured
					// directly; 2000 carries no mode bits, which MeasureSpec reads as UNSPECIFIED.
					slewRatePanel.measure(2000, 2000);
					slewRatePanelHeight = slewRatePanel.getMeasuredHeight();
				}
			}
			if (overlaps) {
				// recenter zoom buttons above scope control, + spacing
				bottomMargin = scopeControlView.getHeight();
				if (hasCurrentList && slewRatePanelHeight > 0) {
					// recenter zoom buttons above scope control and slew rate controls
					height = slewRatePanelHeight + buttonInc + (int)(scaleFactor * 16) /*extra spacing*/;
				}
			} else {
				if (hasCurrentList) {
					// put zoom buttons on the outside left of the scope control
					height = scopeControlView.getHeight() + slewRatePanelHeight + buttonInc;
					centerBtnSpacer.setVisibility(View.GONE);
				}
			}
		} else if (timeFlowView.getVisibility() == View.VISIBLE) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			boolean overlaps = size.x - timeFlowView.getWidth() < buttonWidth * 2 + marginSpacing;

			if (overlaps) {
				// recenter zoom buttons above timeflow control, + spacing
				bottomMargin = timeFlowView.getHeight();
			} else {
				if (hasCurrentList || SkyChart.inOrbitMode()) {
					// put zoom buttons on the outside left of the timeflow control
					int buttonHeight = timeFlowView.getHeight();
					height = buttonHeight + buttonInc;
					centerBtnSpacer.setVisibility(View.GONE);
				}
			}
		}
		RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams)chartButtons.getLayoutParams();
		mlp.setMargins(0, 0, 0, bottomMargin);
		mlp.height = height;
		chartViewHolder.requestLayout();
	}
}
