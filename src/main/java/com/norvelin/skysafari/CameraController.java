/*
 * Drives one Camera2 device to show a live preview on a SurfaceTexture, with optional manual ISO,
 * exposure time and focus distance. The setup order is: construct (which calls initialize),
 * openBackgroundThread, setPreviewTexture and setPreviewSize, then openCamera. The open result
 * arrives in the stateCallback, whose onOpened runs startPreview. The capture session is then
 * configured asynchronously, and its onConfigured starts the repeating request. The ISO, exposure
 * and focus setters store a value and call updatePreview, which rebuilds the repeating request
 * once a device and session both exist. stopPreview closes the session, device and surface, and
 * release ends the background thread.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.Collections;

public class CameraController {

    private static final String TAG = "CameraController";


    /**
     * Passes null for both error callbacks and cameraCallback, so failures are only logged and no
     * caller is notified.
     */
    public CameraController( Context context, String cameraId ) {
        this.context = context;
        this.cameraId = cameraId;
        initialize( context, cameraId, null, null, null );
    }

    public CameraController( Context context, String cameraId,
                             ErrorCallback previewErrorCallback, ErrorCallback cameraErrorCallback,
                             CameraCallback cameraCallback) {
        initialize( context, cameraId, previewErrorCallback, cameraErrorCallback, cameraCallback );
    }

    /**
     * Set in onOpened and cleared by onClosed, onDisconnected, onError and stopPreview; null means
     * no device is open.
     */
    private CameraDevice cameraDevice = null;
    /**
     * Assigned only in onConfigured, after the first repeating request has started, so
     * updatePreview does nothing before then.
     */
    private CameraCaptureSession cameraCaptureSession = null;
    private CameraManager cameraManager = null;
    private CameraDevice.StateCallback stateCallback = null;
    /**
     * Replaced by each startPreview and updatePreview call; onConfigured builds from whichever
     * builder is current.
     */
    private CaptureRequest.Builder captureRequestBuilder = null;
    private CaptureRequest captureRequest = null;

    /**
     * Wraps surfaceTexture and is the only target of every request; stopPreview releases it.
     */
    private Surface previewSurface;
    private TextureView textureView;
    private Context context;
    private String cameraId;

    /**
     * Receives the device, session and repeating-request callbacks; it is null until
     * openBackgroundThread and again after release.
     */
    private Handler backgroundHandler = null;
    private HandlerThread backgroundThread = null;

    private SurfaceTexture surfaceTexture;
    /**
     * Must be set before startPreview, which sizes the texture buffer from it.
     */
    private BitmapData previewSize;
    /**
     * Read only by getPictureSize.
     */
    private BitmapData pictureSize;

    private ErrorCallback previewErrorCallback;
    private ErrorCallback cameraErrorCallback;
    private CameraCallback cameraCallback;

    private SkyBoxDeviceCompatibility.CameraFeatures cameraFeatures;
    private boolean manualFocus;
    private boolean manualGain;
    /**
     * Sensor exposure time in nanoseconds, the unit of SENSOR_EXPOSURE_TIME; it is applied only
     * while manualGain is true.
     */
    private long exposure;
    /**
     * ISO value sent as SENSOR_SENSITIVITY, only while manualGain is true.
     */
    private int gain;
    /**
     * Sent as LENS_FOCUS_DISTANCE only by updatePreview; startPreview does not set focus.
     */
    private float focus;
    private double resolution;

    /**
     * Only sets up fields and the device state callback; it does not open the camera.
     * cameraCallback may be null (the two-argument constructor); it is then not told of events.
     */
    public void initialize( final Context context, final String cameraId,
                            ErrorCallback previewErrorCallback, ErrorCallback cameraErrorCallback,
                            final CameraCallback cameraCallback ) {
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.cameraId = cameraId;
        this.cameraCallback = cameraCallback;
        this.previewErrorCallback = previewErrorCallback;
        this.cameraErrorCallback = cameraErrorCallback;
        // Feature information is looked up once for this camera id and returned by
        // getCameraFeatures.
        cameraFeatures = new SkyBoxDeviceCompatibility.CameraFeatures( context, cameraId );
        // Handed to openCamera, so these methods run on the backgroundHandler thread.
        stateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice camera) {
                Log.d(TAG, "CameraDevice.StateCallback.onOpened");
                // The device has to be stored before startPreview, which reads cameraDevice to
                // build the request and session.
                cameraDevice = camera;
                try {
                    startPreview();
                } catch ( CameraControllerException e) {
                    e.printStackTrace();
                }
                // Reported even when startPreview threw, because that exception is only printed.
                if (cameraCallback != null) cameraCallback.onOpened();
            }

            @Override
            public void onClosed(@NonNull CameraDevice camera) {
                Log.d(TAG, "CameraDevice.StateCallback.onClosed");
                // Fires after close() from stopPreview, onDisconnected or onError, so cameraDevice
                // ends up null in each case.
                cameraDevice = null;
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {
                Log.d(TAG, "CameraDevice.StateCallback.onDisconnected");
                // The caller is told before the device is closed and the reference is dropped.
                if (cameraCallback != null) cameraCallback.onDisconnected();
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {
                Log.w(TAG, "CameraDevice.StateCallback.onError: error = " + error );
                // A mismatch is only logged; the device passed in is closed and cameraDevice is
                // cleared either way.
                if ( camera != cameraDevice ) {
                    Log.w(TAG, "CameraDevice.StateCallback.onError: called on device other than cameraController.cameraDevice " );
                }

                if (cameraCallback != null) cameraCallback.onError();
                camera.close();
                cameraDevice = null;
            }
        };
    }

    /**
     * surfaceTexture, previewSize and cameraDevice must be non-null; only CameraAccessException is
     * turned into a CameraControllerException. The method returns before the preview runs, because
     * the session is configured asynchronously.
     */
    public void startPreview() throws CameraControllerException {

        try {
            // The buffer is sized before the Surface is created, so camera frames match the chosen
            // preview size.
            surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
            previewSurface = new Surface( surfaceTexture );
            captureRequestBuilder = cameraDevice.createCaptureRequest( CameraDevice.TEMPLATE_PREVIEW );
            captureRequestBuilder.addTarget( previewSurface );

            // With AE off, the camera uses the given ISO and exposure time instead of choosing its
            // own; with AE on, both are left to the camera.
            if ( manualGain ) {
                captureRequestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF );
                captureRequestBuilder.set( CaptureRequest.SENSOR_SENSITIVITY, gain );
                captureRequestBuilder.set( CaptureRequest.SENSOR_EXPOSURE_TIME, exposure );
            } else {
                captureRequestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON );
            }

            // The session has only the preview surface as output; its callbacks are delivered on
            // backgroundHandler.
            cameraDevice.createCaptureSession( Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The device may have been closed while the session was being
                            // configured; the session is then left unused and onConfigured is not
                            // reported.
                            if ( null == cameraDevice ) {
                                Log.d( TAG, "startPreview: CameraCaptureSession.onConfigured: cameraDevice is null" );
                                return;
                            }
                            Log.d( TAG, "startPreview: CameraCaptureSession.onConfigured");
                            // When the session is ready, we start displaying the preview.
                            try {
                                captureRequest = captureRequestBuilder.build();
                                cameraCaptureSession = session;
                                cameraCaptureSession.setRepeatingRequest(captureRequest, null, backgroundHandler);
                                if (cameraCallback != null) cameraCallback.onConfigured();
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            // cameraCallback.onConfigured is not called; the session is closed and
                            // the caller is told through cameraCallback.onError.
                            Log.d( TAG, "startPreview: CameraCaptureSession.onConfigureFailed");
                            session.close();
                            if (cameraCallback != null) cameraCallback.onError();
                        }
                    }, backgroundHandler
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Constructing this exception invokes both error callbacks before it is thrown.
            throw new CameraControllerException( "CameraAccessException " + e.getMessage(), previewErrorCallback, cameraErrorCallback );
        }
    }

    public void openCamera() {
        try {
            // Without the CAMERA permission the method returns silently, and no callback is made.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The outcome arrives asynchronously in stateCallback on backgroundHandler.
            cameraManager.openCamera( cameraId, stateCallback, backgroundHandler );
        } catch (CameraAccessException e) {
            e.printStackTrace();
            if (cameraCallback != null) cameraCallback.onError();
        }
    }

    public void openBackgroundThread() {
        // The thread's looper backs backgroundHandler, so every camera callback runs off the
        // calling thread.
        backgroundThread = new HandlerThread( "camera_background_thread" );
        backgroundThread.start();
        backgroundHandler = new Handler( backgroundThread.getLooper() );
    }

    public void stopPreview() {
        // Repeating requests are stopped before the session is closed; exceptions are ignored
        // because the session or device may already be gone.
        if( cameraCaptureSession != null ) {
            try {
                cameraCaptureSession.stopRepeating();
                cameraCaptureSession.close();
            } catch (CameraAccessException | IllegalStateException ignored) {
            }
            cameraCaptureSession = null;
        }
        if( cameraDevice != null ) {
            // close() also triggers onClosed, which clears cameraDevice a second time.
            cameraDevice.close();
            cameraDevice = null;
        }
        // Only the most recently created preview surface is held here and released.
        if( previewSurface != null ) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    public void release() {
        // quitSafely lets messages already due run before the looper stops; both references are
        // cleared so a later openBackgroundThread starts fresh.
        if( backgroundHandler != null ) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Builds a whole new preview request from the stored fields and replaces the repeating
     * request. When no session exists yet it only logs. For example, ISO and exposure set before
     * opening are still picked up by startPreview, but a focus distance set then is applied only
     * at the next updatePreview.
     */
    private void updatePreview() {
        try {
            if ( cameraDevice != null && cameraCaptureSession != null ) {
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                captureRequestBuilder.addTarget(previewSurface);
                if (manualGain) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                    captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, gain);
                    captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposure);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                }
                // Every rebuilt request turns autofocus off and sets the stored focus distance.
                captureRequestBuilder.set( CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF );
                captureRequestBuilder.set( CaptureRequest.LENS_FOCUS_DISTANCE, focus );
                captureRequest = captureRequestBuilder.build();
                cameraCaptureSession.setRepeatingRequest( captureRequest, null, backgroundHandler);
                Log.d( TAG, "updatePreview: CaptureRequest creation succeeded");
            } else {
                Log.d( TAG, "updatePreview: couldn't create CaptureRequest because " +
                        (cameraDevice == null ? "cameraDevice == null " : "") + " "+
                        (cameraCaptureSession == null ? "cameraCaptureSession == null": "") );
            }
        } catch (CameraAccessException e ) {
            e.printStackTrace();
            Log.d( TAG, "updatePreview: CaptureRequest creation failed, CameraAccessException " + e.getMessage() );
        } catch (IllegalArgumentException e ) {
            e.printStackTrace();
            Log.d( TAG, "updatePreview: CaptureRequest creation failed, IllegalArgumentException " + e.getMessage() );
        }
    }

    public SkyBoxDeviceCompatibility.CameraFeatures getCameraFeatures() {
        return cameraFeatures;
    }

    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public void setPreviewSize(int w, int h) {
        previewSize = new BitmapData();
        previewSize.height = h;
        previewSize.width = w;
    }

    public void setPictureSize(int w, int h) {
        pictureSize = new BitmapData();
        pictureSize.height = h;
        pictureSize.width = w;
    }

    public Size getPictureSize() {
       // Returns a copy of the width and height at call time; setPictureSize must have been called
       // first.
       return new Size( pictureSize );
    }

    class Size {
        int height;
        int width;
        public Size( BitmapData bitmapData ) {
            height = bitmapData.height;
            width = bitmapData.width;
        }
    }

    public int getCameraId() {
        // The id string must be a decimal integer, otherwise Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt( cameraId );
    }

    public void setManualFocus( boolean manual ) {
        manualFocus = manual;
        updatePreview();
    }

    /**
     * For example, setManualISO(true, 800) turns AE off and sends SENSOR_SENSITIVITY 800 together
     * with the stored exposure; with false, the ISO is stored but not sent.
     */
    public void setManualISO( boolean manual, int iso ) {
        manualGain = manual;
        gain = iso;
        updatePreview();
    }

    public void setExposureTime( long exposureTime ) {
        // Takes effect in the request only while manual ISO is on.
        exposure = exposureTime;
        updatePreview();
    }

    public void setFocusDistance( float focusDistance ) {
        focus = focusDistance;
        updatePreview();
    }

    public BitmapData getPreviewSize() {
        return previewSize;
    }

    public long getExposureTime() {
        return exposure;
    }

    public int getISO() {
        return gain;
    }

    public float getFocusDistance() {
        return focus;
    }

    public void clearFocusAndMetering() {
    }

    public void setDisplayOrientation( int orientation ) {

    }

    /**
     * The default onError only logs a warning; CameraControllerException calls it when
     * startPreview fails.
     */
    abstract static class ErrorCallback {
        public void onError() {
            Log.w(TAG, "ErrorCallback, onError");
        }
    }

    /**
     * Called on the thread of the handler passed to openCamera, except onError after a
     * CameraAccessException in openCamera, which runs on the caller's thread.
     */
    interface CameraCallback {
        void onOpened();
        void onDisconnected();
        void onError();
        /**
         * Reported after the first repeating request has been started successfully.
         */
        void onConfigured();
    }
}
