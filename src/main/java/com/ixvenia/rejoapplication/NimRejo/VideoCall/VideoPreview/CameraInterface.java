/*
 * Holds one shared Android Camera for the preview views. getInstance hands out a single lazily
 * created object. doOpenCamera opens a camera by id and rotates its display by 90 degrees,
 * doStartPreview binds it to a SurfaceHolder and starts frames, and doStopCamera detaches the
 * preview callback, then stops and releases the camera. The open camera, its last read parameters
 * and the isPreviewing flag are shared by every caller of the instance, so calls must come in the
 * order open, start preview, stop.
 */
package com.ixvenia.rejoapplication.NimRejo.VideoCall.VideoPreview;

import android.hardware.Camera;
import android.view.Choreographer;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraInterface {
    private boolean isPreviewing = false;
    private Camera mCamera;
    private Camera.Parameters mParams;
    private int mCameraId = -1;
    private static CameraInterface mCameraInterface;
    private Choreographer.FrameCallback frameCallback;
    private CameraInterface() {
    }

    public void setFrameCallback(Choreographer.FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    /**
     * synchronized keeps two threads from each creating an instance on first use; every later call
     * returns the same object.
     */
    public static synchronized CameraInterface getInstance() {
        if (mCameraInterface == null) {
            mCameraInterface = new CameraInterface();
        }
        return mCameraInterface;
    }


    public void doOpenCamera(CamOpenOverCallback callback , int cameraId) {
        // Camera.open throws a RuntimeException when the id is invalid or the camera is in use,
        // and then the callback is not invoked.
        mCamera = Camera.open(cameraId);
        mCamera.setDisplayOrientation(90);
        if (callback != null) {
            callback.cameraHasOpened();
        }
    }

    /**
     * Requires doOpenCamera first; with no camera open nothing happens. If a preview is already
     * running, this call stops it and starts it again on the given holder.
     */
    public void doStartPreview(SurfaceHolder holder, float screenProp) {
        if (isPreviewing) {
            mCamera.stopPreview();
            isPreviewing = false;
        }
        if (mCamera != null) {
            mParams = mCamera.getParameters();
            mCamera.setParameters(mParams);
            try {
                mCamera.setPreviewDisplay(holder);  //SurfaceView
                mCamera.startPreview();//开启预览
            } catch (IOException e) {
                e.printStackTrace();
            }
            isPreviewing = true;
            mParams = mCamera.getParameters(); //重新get一次
            mCamera.setPreviewCallback(mJpegPreviewCallback);
        }
    }


    Camera.PreviewCallback mJpegPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

        }
    };

    public void doStopCamera() {
        if (null != mCamera) {
            // The callback is cleared before stopPreview and release so no frame is delivered to a
            // released camera; mCamera is then nulled so a repeated call does nothing.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            isPreviewing = false;
            mCamera.release();
            mCamera = null;
        }
    }

    public Camera.Parameters getCameraParams() {
        if (mCamera != null) {
            // Parameters are fetched from the device on each call and cached in mParams; the
            // result is null when no camera is open.
            mParams = mCamera.getParameters();
            return mParams;
        }
        return null;
    }

    public Camera getCameraDevice() {
        return mCamera;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public interface CamOpenOverCallback {
        void cameraHasOpened();
    }
}
