/*
 * Loads images for the picture picker through Glide, as one shared ImageEngine. Each of the four
 * loaders first checks the context with ContextVal.isValidContextForGlide and does nothing if that
 * fails, then starts a Glide request bound to that context. The preview loader decodes to a Bitmap
 * itself so it can measure the picture and choose between the ordinary ImageView and the
 * subsampling long-image view, reporting loading state through the picker's optional callback.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * The picture picker's image loader, done with Glide.
 */
public class GlideEngine implements ImageEngine {

    /**
     * The one shared engine, created by the first call to createGlideEngine and returned by every
     * later call.
     */
    private static GlideEngine instance;

    private GlideEngine() {
    }

    /**
     * The outer test skips the lock once the engine exists; the inner test keeps two threads that
     * both passed the outer one from each creating an engine.
     */
    public static GlideEngine createGlideEngine() {
        if (instance == null) {
            synchronized (GlideEngine.class) {
                if (instance == null) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // When ContextVal rejects the context, no request is made and imageView keeps whatever it
        // showed.
        if (!ContextVal.isValidContextForGlide(context)) {
            return;
        }
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Preview: a long image goes into the scrolling long-image view, any other into imageView.
     */
    @Override
    public void loadImage(Context context, String url, final ImageView imageView,
                          final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        if (!ContextVal.isValidContextForGlide(context)) {
            return;
        }
        // asBitmap makes Glide hand setResource a decoded Bitmap, whose width and height decide
        // which of the two views shows it.
        Glide.with(context).asBitmap().load(url).into(new BitmapImageViewTarget(imageView) {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                // super keeps the target's placeholder handling on imageView; the callback may be
                // null, so each use is guarded.
                super.onLoadStarted(placeholder);
                if (callback != null) {
                    callback.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // A failed load also hides the loading indicator, so it does not stay on screen.
                super.onLoadFailed(errorDrawable);
                if (callback != null) {
                    callback.onHideLoading();
                }
            }

            @Override
            protected void setResource(Bitmap resource) {
                // Loading is hidden before the null check, so the indicator goes away even when no
                // bitmap arrives.
                if (callback != null) {
                    callback.onHideLoading();
                }
                if (resource == null) {
                    return;
                }
                // MediaUtils.isLongImg judges from the bitmap's width and height whether it counts
                // as a long image.
                boolean isLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                if (longImageView != null) {
                    longImageView.setVisibility(isLongImage ? View.VISIBLE : View.GONE);
                }
                // The visibilities are set to match the branch below, so the view that receives
                // the bitmap is the one shown.
                imageView.setVisibility(isLongImage ? View.GONE : View.VISIBLE);
                if (isLongImage && longImageView != null) {
                    longImageView.setQuickScaleEnabled(true);
                    longImageView.setZoomEnabled(true);
                    longImageView.setDoubleTapZoomDuration(100);
                    longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                    // The cached bitmap is handed over with an initial view state whose centre is
                    // the point (0,0).
                    longImageView.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                } else {
                    imageView.setImageBitmap(resource);
                }
            }
        });
    }

    // folder cover in the album list
    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        if (!ContextVal.isValidContextForGlide(context)) {
            return;
        }
        // Folder covers are decoded at 180 by 180 pixels and centre-cropped into a square.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView);
    }

    // thumbnail in the picker grid
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!ContextVal.isValidContextForGlide(context)) {
            return;
        }
        // Grid thumbnails use the same crop at 200 by 200 pixels.
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView);
    }
}
