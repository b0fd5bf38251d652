/*
 * Tracks where a telescope points by combining the phone's orientation sensors, a camera whose
 * stacked exposures are plate-solved through native sky-image calls, and the sky chart. The
 * constructor binds a transparent TextureView and loads the saved exposure, ISO, focus and
 * alignment offsets. setTrackingActive(true) opens the camera through SkyBoxCameraUtility, and the
 * CameraCallback methods reapply camera settings once a session is configured. processMotion turns
 * the sensor rotation matrix into chart azimuth, altitude and rotation, tracks angular speed to
 * decide when to start a new exposure, colors the telescope marker, and pushes the resulting
 * RA/Dec into Telescope and SkyChart. processMotion reads skyBoxCameraUtility without a null
 * check, so initializeCamera must have created it first.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SkyBox implements CameraController.CameraCallback {
	public static final String TAG = "SkyBox";

	
	/**
	 * Upper bound on the separation between the gyro-derived pointing and the last plate-solved
	 * center; below it the crosshairs are drawn, the highlighted object is refreshed, and no new
	 * exposure is started unless the solve is stale.
	 */
	private static final double PLATE_SOLVE_RADIUS = 0.0872665;
	/**
	 * Kept in days because processMotion compares it with a difference of Julian dates.
	 */
	private static final double MAX_PLATE_SOLVE_AGE = 10.0 / 86400.0; // 10 seconds
	/**
	 * Compared with gyroRate, which is a vector separation per second; any faster motion aborts
	 * the plate solve in progress.
	 */
	private static final double MAX_MOTION_RATE = 0.0174533;
	
	private SkyBoxCameraUtility skyBoxCameraUtility;
	private SkySafariActivity skySafariActivity;
	public SkyBox(SkySafariActivity activity) {
		skySafariActivity = activity;
		
    	textureView = (TextureView) skySafariActivity.findViewById(R.id.skyBoxTracking_textureView);
    	textureView.setVisibility(View.VISIBLE);
    	surfaceTextureListener = new TextureView.SurfaceTextureListener() {
			
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
			
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				Log.d(TAG, "TextureView.SurfaceTextureListener.onSurfaceTextureDestroyed ");
				return true;
			}
			
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				Log.d(TAG, "TextureView.SurfaceTextureListener.onSurfaceTextureAvailable: width = " + width + " height = " + height);
				
			}
			
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				Log.d(TAG, "TextureView.SurfaceTextureListener.onSurfaceTextureAvailable: width = " + width + " height = " + height);
				
			}
		};
		textureView.setSurfaceTextureListener(surfaceTextureListener);
		// Alpha 0 keeps the preview invisible while the view itself stays VISIBLE.
		textureView.setAlpha(0.0f);
		
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(skySafariActivity);
		 setAlignOffset(settings.getInt("SkyBoxAlignOffsetX", 0), settings.getInt("SkyBoxAlignOffsetY", 0));
		 // Stored in nanoseconds: the default 2.0 s becomes 2,000,000,000.
		 exposureTime = (long)(settings.getFloat("SkyBoxCameraExposureSec", 2.0f)*1000000000.0f);
		 gain = settings.getInt("SkyBoxCameraGainISO", 1600); 
		 focus = settings.getFloat("SkyBoxCameraFocusM", 0.0f);
		 
		
	}
	
	/**
	 * The order matters: the controller must exist before the preview texture and settings are
	 * applied, and settings are applied before the background thread and camera are opened.
	 * Without camera permission nothing is created and skyBoxCameraUtility keeps its previous
	 * value.
	 */
	public void initializeCamera() {
		Log.d(TAG, "Initializing camera");
		if (textureView == null) {
			Log.e(TAG, "No such view skyBoxTracking_textureView");
			return;
		}
		
		if (SkyBoxCameraUtility.checkPermissions(skySafariActivity)) {
			skyBoxCameraUtility = new SkyBoxCameraUtility(skySafariActivity, 1, this, null);
			SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
			skyBoxCameraUtility.createImageGallery(skySafariActivity);
			skyBoxCameraUtility.createCameraController();
			if (skyBoxCameraUtility.getCameraController() == null) {
				Log.e(TAG, "No camera controller");
				return;
			}
			skyBoxCameraUtility.getCameraController().setPreviewTexture(surfaceTexture);
			
			updateCameraSettings();

			skyBoxCameraUtility.getCameraController().openBackgroundThread();
			skyBoxCameraUtility.getCameraController().openCamera();

		}	
	}
	/**
	 * Reapplied from onConfigured as well as from initializeCamera. Resolution comes back from the
	 * controller's picture size after 1280x720 is requested.
	 */
	private void updateCameraSettings() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
    	boolean advancedCamera = settings.getBoolean("SkyBoxAdvancedCamera", false);

    	skyBoxCameraUtility.getCameraController().setPreviewSize(1280, 720);
    	skyBoxCameraUtility.getCameraController().setPictureSize(1280, 720);
		skyBoxCameraUtility.setResolution(skyBoxCameraUtility.getCameraController().getPictureSize());
		
		// Each single exposure is 500,000,000 ns, while the stack duration is the configured
		// exposureTime, 2,000,000,000 ns by default.
		skyBoxCameraUtility.setExposure(500000000L);
		skyBoxCameraUtility.setStackDuration(exposureTime);
		skyBoxCameraUtility.getCameraController().setExposureTime(skyBoxCameraUtility.getExposure());
		
		skyBoxCameraUtility.getCameraController().clearFocusAndMetering();
		skyBoxCameraUtility.getCameraController().setManualFocus(true);
		skyBoxCameraUtility.getCameraController().setFocusDistance(focus);
		skyBoxCameraUtility.getCameraController().setManualISO(true, gain);
		// Status 0 is what processMotion requires before it reports on-target or starts a new
		// exposure.
		skyBoxCameraUtility.status = 0;
	}
	private void closeCamera() {
		if (skyBoxCameraUtility != null) {
			// Status 1 is set before the handler stops and the controller is destroyed, so
			// processMotion's status-0 branch no longer starts exposures during teardown.
			skyBoxCameraUtility.status = 1;
			skyBoxCameraUtility.stopHandler();
			skyBoxCameraUtility.destroyCameraController();
		}
	}
	void processMotion(SkySafariActivity activity) {
		WindowManager winMan = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display disp = winMan.getDefaultDisplay();
		
		double[] matrix = {1.0,0.0,0.0, 0.0,1.0,0.0, 0.0,0.0,1.0 };
		
		double[] matX = { 1.0,0.0,0.0 };
		double[] matY = { 0.0,1.0,0.0 };
		double[] matZ = { 0.0,0.0,1.0 };
		
		// The game rotation matrix is used when a gyroscope exists; otherwise the smoothed
		// accelerometer/magnetometer matrix is used. Rows are taken in groups of three, with row 0
		// negated.
		if (activity.sensorFusion.hasGyroscope) {
			for (int i = 0; i < 3; ++i) {
				matX[i] = -activity.sensorFusion.gameRotationSensorMatrix[i];
				matY[i] = activity.sensorFusion.gameRotationSensorMatrix[i+3];
				matZ[i] = activity.sensorFusion.gameRotationSensorMatrix[i+6];
			}
		}
		else {
			for (int i = 0; i < 3; ++i) {
				matX[i] = -activity.sensorFusion.smoothedAccMagSensorMatrix[i];
				matY[i] = activity.sensorFusion.smoothedAccMagSensorMatrix[i+3];
				matZ[i] = activity.sensorFusion.smoothedAccMagSensorMatrix[i+6];
			}

		}
		// Row 1 is negated here as well, so rows 0 and 1 both end up negated: an identity sensor
		// matrix becomes diag(-1, -1, 1).
		matrix[0] = matX[0];
		matrix[1] = matX[1];
		matrix[2] = matX[2];
		matrix[3] = -matY[0];
		matrix[4] = -matY[1];
		matrix[5] = -matY[2];
		matrix[6] = matZ[0];
		matrix[7] = matZ[1];
		matrix[8] = matZ[2];
		
		// rotate by 90 degrees about the -x axis
		float north[] = { -1.0f, 0.0f, 0.0f };
		float northRotation[] = activity.sensorFusion.calculateRotationMatrix((float) (Math.PI/2), north );
		float temp[] = new float[9];
		float newMatrix[];
		for (int i = 0; i < 9; ++i) {
			temp[i] = (float)matrix[i];
		}
		
		newMatrix = activity.sensorFusion.matrixMultiplication(temp, northRotation);
		
		// The product is transposed and its axes permuted: row 0 is the negated third column, row
		// 1 the negated first column, row 2 the second column.
		matrix[0] = -newMatrix[2];
		matrix[1] = -newMatrix[5];
		matrix[2] = -newMatrix[8];
		matrix[3] = -newMatrix[0];
		matrix[4] = -newMatrix[3];
		matrix[5] = -newMatrix[6];
		matrix[6] = newMatrix[1];
		matrix[7] = newMatrix[4];
		matrix[8] = newMatrix[7];


		final double telescopeRA = Telescope.getTelescopeRA();
		final double telescopeDec = Telescope.getTelescopeDec();
		
		// Writes azimuth, altitude and rotation into the utility's gyroAzm, gyroAlt and gyroRot
		// holders, which the rate calculation and final chart rotation read.
		SkyChart.getChartCenterFromMatrix(matrix[0],matrix[1],matrix[2], matrix[3],matrix[4],matrix[5], matrix[6],matrix[7],matrix[8], skyBoxCameraUtility.gyroAzm, skyBoxCameraUtility.gyroAlt, skyBoxCameraUtility.gyroRot);
		final double latitude = SkyChart.getCenterLatitude();
		final double longitude = SkyChart.getCenterLongitude();
		final double rotationAngle = SkyChart.getRotationAngle();
		
 		// Stored transposed; scopeVectorToAzmAlt below reads it together with the calibration
 		// vector.
 		skyBoxCameraUtility.gyroMatrix = activity.sensorFusion.transposeMatrix(matrix);
		
		// Calculate gyro rate (to determine when to trigger plate solve)
		MutableDouble gyroX = new MutableDouble();
		MutableDouble gyroY = new MutableDouble();
		MutableDouble gyroZ = new MutableDouble();
		AstroLib.AASphericalToXYZ(skyBoxCameraUtility.gyroAzm.value, skyBoxCameraUtility.gyroAlt.value, 1.0, gyroX, gyroY, gyroZ);
		XYZ currentGyroXYZ = new XYZ(gyroX.value, gyroY.value, gyroZ.value);
		// Exponential smoothing weighted by elapsed seconds. For example, with gyroRate 0.02,
		// currentRate 0.01 and deltaT 0.1 the new rate is 0.02*0.9 + 0.01*0.1 = 0.019. Gaps over 1
		// s replace the rate outright, gaps of 1 ms or less leave it unchanged, and the first call
		// sets it to 0.
		if (lastGyroTime > 0) {
			double deltaT = (double)(System.currentTimeMillis() - lastGyroTime)/1000.0;
			double currentRate = AstroLib.VectorSeparation(currentGyroXYZ, gyroXYZ)/ deltaT;
			if (deltaT > 1.0)
				gyroRate = currentRate;
			else if (deltaT > 0.001)
				gyroRate = gyroRate * (1.0 - deltaT) + currentRate * deltaT;
				
		} else {
			gyroRate = 0.0;
		}
		// Also serves as the timestamp for the once-per-second selection refresh below.
		lastGyroTime = System.currentTimeMillis();
		
		gyroXYZ = new XYZ(currentGyroXYZ.x, currentGyroXYZ.y, currentGyroXYZ.z);
		
		float targetColor[] = { 1.0f, 0.0f, 0.0f };
		
		MutableDouble x = new MutableDouble();
		MutableDouble y = new MutableDouble();
		MutableDouble z = new MutableDouble();
		MutableDouble xTarget = new MutableDouble();
		MutableDouble yTarget = new MutableDouble();
		MutableDouble zTarget = new MutableDouble();
		
		double cameraAzm = skyBoxCameraUtility.gyroAzm.value;
		double cameraAlt = skyBoxCameraUtility.gyroAlt.value;
		double cameraRA = skyBoxCameraUtility.calibrationAzm.value;
		double cameraDec = skyBoxCameraUtility.calibrationAlt.value;
		
		MutableDouble azm = new MutableDouble();
		MutableDouble alt = new MutableDouble();

		// Produces the azm/alt that is measured against the plate-solved center and later
		// converted into the telescope RA/Dec.
		SkyChart.scopeVectorToAzmAlt(skyBoxCameraUtility.calibrationVector, skyBoxCameraUtility.gyroMatrix, skyBoxCameraUtility.cameraGyroMatrix, azm, alt);
		
		final float autozoomThreshold = Telescope.getTelescopeFieldWidth(0) / 2;
		// Starting at 2π keeps both the target marker and the crosshairs off when there is no sky
		// image.
		double selObjSep = Math.PI*2.0;
		double centerSep = Math.PI*2.0;
		// A nonzero pSkyImage is a native handle to a solved image, the same test
		// alignedWithCamera uses.
		if (skyBoxCameraUtility.pSkyImage != 0) {
			centerSep = AstroLib.Separation(azm.value, alt.value, cameraRA, cameraDec);
			if (centerSep < PLATE_SOLVE_RADIUS) {
				// Check if we need to update info box
				if (lastGyroTime-lastSelObjTime > 1000) {
					if (SkyChart.telescopeSelectHighlightedObject())
						SkySafariActivity.currentInstance.updateSelectedObject();
					lastSelObjTime = lastGyroTime;
				}
				// Check if we are on the selected object
				targetColor = new float[] { 1.0f, 1.0f, 0.0f };
				AstroLib.AASphericalToXYZ(telescopeRA, telescopeDec, 1.0, xTarget, yTarget, zTarget);
				SkyObject so = SkyChart.getSelectedObject();
				if (so != null) {
					so.getDirection(so.cSkyObjectPtr, x, y, z);
					selObjSep = AstroLib.VectorSeparation(new XYZ(xTarget.value, yTarget.value, zTarget.value), new XYZ(x.value, y.value, z.value));
					// Shows the on-target message only while status is 0, and shows position-found
					// only on the call where the separation leaves the threshold.
					if (selObjSep < autozoomThreshold) {
						targetColor = new float[] { 0.0f, 1.0f, 0.0f };
						if (skyBoxCameraUtility.status == 0) 
							skyBoxCameraUtility.showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxActivityTelescopeOnTargetMessage));
					} else if (lastSelObjSep < autozoomThreshold) 
						skyBoxCameraUtility.showStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxActivityTelescopePositionFoundMessage));
					lastSelObjSep = selObjSep;
				}
			}
		}
		// Night vision sets all three channels to 1, overriding the state colors.
		if (SkySafariActivity.isNightVision()) {
			targetColor[2] = 1.0f;
			targetColor[1] = 1.0f;
			targetColor[0] = 1.0f;
		}
		SkyChart.setTelescopeColor(targetColor[0], targetColor[1], targetColor[2]);
		Telescope.setDrawTargetMarker(selObjSep < autozoomThreshold);
		Telescope.setDrawCrosshairs(centerSep < PLATE_SOLVE_RADIUS);

		// Exposures start only while motion is slow and status is 0. Continual mode stacks on
		// every call. Otherwise a failure blocks retries for 3000 ms, then a new stack starts when
		// the pointing is outside the radius or the solved image is too old.
		if (gyroRate > MAX_MOTION_RATE) {
			skyBoxCameraUtility.abortPlateSolve = true;
		} else if (skyBoxCameraUtility.status == 0) {
			skyBoxCameraUtility.abortPlateSolve = false;
			if (skyBoxCameraUtility.continualPlateSolve) {
				skyBoxCameraUtility.stackExposure(textureView);				
			} else {
				if (skyBoxCameraUtility.failTime == 0 || System.currentTimeMillis()-skyBoxCameraUtility.failTime > 3000) {
					skyBoxCameraUtility.failTime = 0;
					if (centerSep > PLATE_SOLVE_RADIUS) {
						skyBoxCameraUtility.stackExposure(textureView);
					} else if (skyBoxCameraUtility.pSkyImage != 0) {
						
						// For example, jdDiff 0.0002 days (about 17 s) exceeds 10/86400 ≈
						// 0.000116, so a fresh exposure starts.
						final double julianDate = getSkyImageJulianDate(skyBoxCameraUtility.pSkyImage);
						final double julianDateNow = AstroLib.AACurrentUTC();
						final double jdDiff = julianDateNow - julianDate;
						if (jdDiff > MAX_PLATE_SOLVE_AGE)
							skyBoxCameraUtility.stackExposure(textureView);
					}
				}
			}
		}

		MutableDouble ra = new MutableDouble();
		MutableDouble dec = new MutableDouble();
		
		// Converts the computed azm/alt into the ra/dec outputs that align the telescope and
		// recenter the chart.
		SkyChart.convertCoordinates(2, 0, azm.value, alt.value, ra, dec);
		Telescope.alignTelescope(ra.value, dec.value);
		
		SkyChart.setTelescopeRA(ra.value);
		SkyChart.setTelescopeDec(dec.value);
		SkyChart.centerTelescope();
		SkyChart.setRotationAngle(skyBoxCameraUtility.gyroRot.value);
		activity.centerCoordsChanged();
		activity.chartView.setNeedsDisplay();
	}
	
    /**
     * The native accessors take the long image handle held in pSkyImage; the code treats 0 as no
     * image.
     */
    public static native double convertSkyImageScaleToAngle(long pSkyImage, double x, double y);
    public static native double convertSkyImageAngleToScale(long pSkyImage, double x, double y);
    public static native double getSkyImageCenterDec(long pSkyImage);
    public static native double getSkyImageCenterRA(long pSkyImage);
    public static native double getSkyImageCenterPA(long pSkyImage);
    public static native float getSkyImageCenterX(long pSkyImage);
    public static native float getSkyImageCenterY(long pSkyImage);
    public static native void convertSkyImageXYToUVWVector(long pSkyImage, float x, float y, double[] uvw);
    public static native double getSkyImageJulianDate(long pSkyImage);
    public static native double getSkyImageLatitude(long pSkyImage);
    public static native double getSkyImageLongitude(long pSkyImage);
    public static native double getSkyImageScale(long pSkyImage);
    public static native int getSkyImageWidth(long pSkyImage);
    public static native int getSkyImageHeight(long pSkyImage);
    
    public static native int stackImageBuffers(int[] dstBuffer, int width, int height, int[] srcBuffers);

	/**
	 * Smoothed angular rate in separation units per second, set by processMotion.
	 */
	private double gyroRate;
	private long lastGyroTime;
	/**
	 * Unit vector of the previous call's gyro direction, used for the next rate calculation.
	 */
	private XYZ gyroXYZ;
	/**
	 * Filled by setAlignOffset from SkyBoxAlignOffsetX/Y at construction.
	 */
	int xOffset;
	int yOffset;
	private boolean trackingActive;
	/**
	 * Starts at π so the first calls do not show the position-found message.
	 */
	private double lastSelObjSep = Math.PI;
	public long lastSelObjTime = 0;
	private TextureView textureView;
	private TextureView.SurfaceTextureListener surfaceTextureListener;
	/**
	 * Nanoseconds, used as the stack duration in updateCameraSettings.
	 */
	public long exposureTime;
	public int gain;
	public float focus;
	public static native int setSkyBoxTelescopeFields(String skyBoxTelescopesData);
	
	/**
	 * Acts only on a change of state; calling it again with the current value just stores it.
	 * Starting opens the camera, keeps the screen on, names a timestamped astrometry log, writes
	 * an entry with no image handle and clears the status. Stopping reverses these steps. Auto
	 * zoom follows the SkyBoxAutoZoomKey preference, read on every call.
	 */
	void setTrackingActive(boolean active)  {
    	final Window win = CommonActivity.currentActivity.getWindow();
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
     	final boolean autoZoom = settings.getBoolean("SkyBoxAutoZoomKey", true);
    	
		if (active && trackingActive == false) {
			initializeCamera();
			win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			astrometryLogFileName =  "AstrometryLog"+new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date())+".txt";
			astrometryLog(0, null);
			SkySafariActivity.currentInstance.showSkyBoxStatus("");
			SkySafariActivity.currentInstance.stopSkyBoxScopeButtonAnimation();
			
			if (autoZoom)
				SkyChart.setSkyBoxAutoZoom(true);
					

		} else
		if (!active && trackingActive == true) {
			closeCamera();
			// A zero value with the keep-screen-on mask clears only that flag.
			win.setFlags( 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			SkySafariActivity.currentInstance.showSkyBoxStatus(SkySafariActivity.currentInstance.getString(R.string.SkyBoxStatusReadyToObserve));	
			SkySafariActivity.currentInstance.startSkyBoxScopeButtonAnimation();
			
			if (autoZoom)
				SkyChart.setSkyBoxAutoZoom(false);

		}
		
		trackingActive = active;

	}
	boolean isTrackingActive() { return trackingActive; }
    public static native void getSkyBoxModelInfo(String name, SkyBoxModelInfo modelInfo);
    public static native void getSkyBoxModelInfoAtIndex(int index, SkyBoxModelInfo modelInfo);
    public static native int getSkyBoxDifficultiesMaskForModel(String modelName);    
    public static native int getNumSkyBoxModels();
    public static native void astrometryLog(long pSkyImage, String message);

    void setAlignOffset(int x, int y) {
    	xOffset = x; 
    	yOffset = y;
    }
	  /**
	   * True only after initializeCamera has created the utility and an image handle has been
	   * stored.
	   */
	  boolean alignedWithCamera() { 
		  return skyBoxCameraUtility != null && skyBoxCameraUtility.pSkyImage != 0;
	  }
	String astrometryLogFileName;
	
	@Override
	public void onOpened() {
        Log.d(TAG, "onOpened");
    }
    
    @Override
    public void onDisconnected(){
        Log.d(TAG, "onDisconnected");
    }

	@Override
	public void onError() {
        Log.w(TAG, "onError");
    }

    /**
     * Called once the camera session is configured, so the fixed sizes, manual focus, exposure and
     * ISO are set again on the live session.
     */
    @Override
    public void onConfigured(){
    	updateCameraSettings();
    }
}
