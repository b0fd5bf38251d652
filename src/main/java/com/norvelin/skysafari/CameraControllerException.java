/*
 * Checked exception thrown by CameraController.startPreview. Its callback constructor logs the
 * message and notifies the listeners as soon as it is created, before it is thrown.
 */
package com.norvelin.skysafari;

import android.util.Log;

public class CameraControllerException extends Exception {
    public CameraControllerException( String s ) {
        super(s);
    }

    public CameraControllerException(String s, Throwable e) {
        super(s , e );
    }

    /**
     * Each callback that is not null is called, the preview callback first, even if the exception
     * is never thrown.
     */
    public CameraControllerException( String s, CameraController.ErrorCallback previewErrorCallback, CameraController.ErrorCallback cameraErrorCallback ) {
        super(s);
        Log.w( "CameraControllerException", s );
        if( previewErrorCallback != null ) {
            previewErrorCallback.onError();
        }
        if( cameraErrorCallback != null ) {
            cameraErrorCallback.onError();
        }
    }
}
