/*
 * Lets the user pick one image from the device gallery, shows it in a zoomable edit area, and
 * exports what is drawn on screen. A tap on the picker button opens the gallery for a single
 * image. The result reaches didSelectedImages on the main handler 100 ms later, which decodes the
 * file, shows it and sets the starting and minimum zoom through a new PhotoViewAttacher. The
 * stored imagePath gates getBitmapPath, which renders the draw_view subtree and saves it as a JPEG
 * in the cache directory.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.photoview.PhotoViewAttacher;
import com.blankj.utilcode.util.ImageUtils;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.GlideEngine;
import com.ixvenia.rejoapplication.Tools.MainHandler;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class BKImagePicker extends FrameLayout implements View.OnClickListener {

    private ImageView imageView;
    private CheckButton checkButton;
    private float parentWidth, parentHeight;
    /**
     * Path of the last chosen file as the picker reports it; it stays null until didSelectedImages
     * stores one, and getBitmapPath returns null while it is null.
     */
    private String imagePath;
    private View containerLayout;
    private View editContainer;
    private ConstraintLayout constraintLayout;
    private PhotoViewAttacher attacher;


    public BKImagePicker(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BKImagePicker(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BKImagePicker(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public BKImagePicker(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Every constructor calls this, so the child views and the button's click listener exist
     * before any public method runs.
     */
    private void initViews(Context context) {
        View replaceView = View.inflate(context, R.layout.view_bk_image_picker, null);
        addView(replaceView);
        constraintLayout = (ConstraintLayout)findViewById(R.id.main_view);
        containerLayout = findViewById(R.id.container_view);
        imageView = (ImageView)findViewById(R.id.wave_bk);

        checkButton = (CheckButton)findViewById(R.id.picker_btn);
        checkButton.setTitle(getContext().getString(R.string.Choose_image));
        checkButton.setOnClickListener(this);

        editContainer = findViewById(R.id.edit_container);
    }

    // Scale the image so that it covers the edit area and cannot be zoomed out below that
    private void layoutImage(float imageWidth, float imageHeight) {
        attacher = new PhotoViewAttacher(imageView);
        if (imageWidth > 0 && imageHeight > 0) {
            // Example: an edit area of 1000 x 500 px and a 2000 x 500 px bitmap give wr = 0.5 and
            // hr = 1.0, so ratio = 1.0; the larger ratio is the one that leaves neither image side
            // shorter than the area.
            float wr = editContainer.getWidth() / imageWidth;
            float hr = editContainer.getHeight() / imageHeight;

            float ratio = Math.max(wr, hr);
            ALog.d("scale", "ratio:" + ratio);
            attacher.setScale(ratio);
            attacher.setMinimumScale(ratio);
        }
    }

    /**
     * Only the first picked item is ever used, so a maxSelectNum above 1 changes nothing on
     * screen; a cancelled pick keeps the current image and path.
     */
    public void addImage(int maxSelectNum) {
        PictureSelector.create((Activity)getContext())
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(maxSelectNum)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // An empty result is ignored; otherwise handling is posted to the main
                        // handler 100 ms later rather than run inside the callback.
                        if (result.size() > 0) {
                            MainHandler.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    didSelectedImages(result);
                                }
                            }, 100);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * The path is stored even when the context check fails or decoding throws, but not when
     * decodeFile returns null, because that branch returns first.
     */
    private void didSelectedImages(List<LocalMedia> list) {

        String imagePath = list.get(0).getRealPath();

        if (ContextVal.isValidContextForGlide(getContext())) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
                if (bitmap == null) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
                // The edit area is made visible before layoutImage reads its width and height.
                editContainer.setVisibility(VISIBLE);
                layoutImage(bitmap.getWidth(), bitmap.getHeight());
            } catch (Exception exception) {

            }
        }
        this.imagePath = imagePath;
    }


    public String getImagePath() {
        return imagePath;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            parentWidth = right - left;
            parentHeight = bottom - top;
        }
    }

    @Override
    public void onClick(View v) {
        addImage(1);
    }

    /**
     * Copies the drawing cache so the result outlives the cache, which is dropped when caching is
     * switched off right after; returns null if caching was already on or no cache was built.
     */
    public Bitmap getBitmap() {
        if (!editContainer.isDrawingCacheEnabled()) {
            editContainer.setDrawingCacheEnabled(true);
            Bitmap cache = editContainer.getDrawingCache();
            Bitmap bitmap = cache == null ? null : cache.copy(cache.getConfig(), false);
            editContainer.setDrawingCacheEnabled(false);
            return bitmap;
        }
        return null;
    }

    /**
     * v must already be laid out, since createBitmap rejects a zero width or height.
     */
    private Bitmap loadBitmapFromView(View v) {
        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        Bitmap mBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mBitmap);
        c.drawColor(Color.TRANSPARENT);
        v.draw(c);
        v.setDrawingCacheEnabled(false);
        return mBitmap;
    }

    /**
     * Each call writes a new JPEG named by a random UUID under the cache path and returns its full
     * path.
     */
    public String getBitmapPath() {
        if (imagePath == null) {
            return null;
        }
        String resultPath = null;

        Bitmap bitmap = loadBitmapFromView(findViewById(R.id.draw_view));
        if (bitmap != null) {
            String fileName = UUID.randomUUID().toString();
            resultPath = FileUtil.getCachePath() + fileName + ".jpg";
            ImageUtils.save(bitmap, new File(resultPath), Bitmap.CompressFormat.JPEG);
        }

        return resultPath;
    }
}
