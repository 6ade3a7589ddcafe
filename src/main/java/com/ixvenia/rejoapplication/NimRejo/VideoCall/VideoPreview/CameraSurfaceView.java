/*
 * Ties the shared camera's lifetime to this view's surface. Once the surface exists, camera id 1
 * is opened. Each change to a nonzero size starts or restarts the preview on this view's holder,
 * and destroying the surface stops and releases the camera. An open failure is only logged, and
 * the later preview call then finds no camera and does nothing.
 */
package com.ixvenia.rejoapplication.NimRejo.VideoCall.VideoPreview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    Context mContext;
    SurfaceHolder mSurfaceHolder;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSurfaceHolder = getHolder();
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        // On API 11 and later the platform sets this surface type itself, so this call only has
        // effect on older releases.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Camera.open reports failures as RuntimeException, which is caught here so a busy
            // camera does not crash the view.
            CameraInterface.getInstance().doOpenCamera( null,1);
        } catch (RuntimeException e) {
            Log.e("CameraSurfaceView", "Could not open camera", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The guard skips zero sizes, which would make the integer division throw.
        if (height > 0 && width > 0) {
            float previewRate = width / height;
            CameraInterface.getInstance().doStartPreview(mSurfaceHolder, previewRate);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        CameraInterface.getInstance().doStopCamera();
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    public void setFrameCallback(Choreographer.FrameCallback frameCallback) {
        CameraInterface.getInstance().setFrameCallback(frameCallback);
    }

    /**
     * Unlike surfaceDestroyed, this also unregisters the view from its holder, so later surface
     * events no longer reach the camera.
     */
    public void stop() {
        CameraInterface.getInstance().doStopCamera();
        mSurfaceHolder.removeCallback(this);
    }
}
