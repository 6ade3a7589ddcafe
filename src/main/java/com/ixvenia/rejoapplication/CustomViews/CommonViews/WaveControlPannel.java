/*
 * A FrameLayout panel that shows a model thumbnail in a container sized to the image's aspect
 * ratio. It draws animated dashed rectangles over hot areas from HotAreaManager and lets the user
 * drag a slider ball around the container. setModelInfo chooses the image source and whether hot
 * areas apply; onLayout and the Glide callback both rerun layoutImage, which sets the container
 * ratio, resets the slider and maps hot areas to container pixels. Touches move the slider and
 * show a duration label over a hot rectangle, and releasing there reports that item's duration to
 * the listener. updateTime then counts the chosen duration down and signals a pause at zero.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.HotItem;
import com.ixvenia.rejoapplication.DataModels.HotItemGroup;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Manager.HotAreaManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.util.ArrayList;
import java.util.List;

public class WaveControlPannel extends FrameLayout implements View.OnTouchListener {
    /**
     * Callback set by the host through the public lisenter field; every call site checks it for
     * null first.
     */
    public interface WaveControlPannelLisenter {
        /**
         * duration is the hot item's duration, or 0 for a release outside every hot area; clickHot
         * is true only for a real release inside one, while reStart passes false.
         */
        void onWaveControlHandUp(int duration, boolean clickHot);

        /**
         * Fired on every touch down, before the slider moves.
         */
        void onWaveControlCancel();

        /**
         * Fired by updateTime on each call once the remaining duration has reached 0.
         */
        void onWaveControlPause();
    }

    public WaveControlPannelLisenter lisenter;

    private ConstraintLayout constraintLayout;
    private ConstraintLayout containerLayout;
    private ImageView slider;
    private ImageView bkImageView;
    private Bitmap mBitmap;

    /**
     * Three DashViews from the layout; hot item i is drawn by the DashView at index i.
     */
    private List<DashView> dashViews = new ArrayList<>();

    /**
     * Pixel size of the last decoded bitmap; while either is 0, layoutImage leaves the container
     * ratio unchanged.
     */
    private float imgWidth;
    private float imgHeight;

    /**
     * Panel size from the last layout whose bounds changed; several methods skip layout work while
     * these are still 0.
     */
    private float parentWidth;
    private float parentHeight;
    /**
     * Container size in pixels, set by layoutImage and used to scale hot-item coordinates.
     */
    private float containerWidth;
    private float containerHeight;

    /**
     * Slider's resting margins, written by resetSlider.
     */
    private int orinalLeft;
    private int orinalTop;

    private TextView durationTV;

    private ModelInfo modelInfo;
    private HotItemGroup hotItemGroup;
    /**
     * Hit-test rectangles in container coordinates, kept in the same order as
     * hotItemGroup.hotItems.
     */
    private List<Rect> rects = new ArrayList<>();

    /**
     * Hot item picked on the last release, or -1; updateTime and reStart do nothing while it is
     * -1.
     */
    private int hotIndex;
    /**
     * Remaining count shown in the label and decremented by updateTime.
     */
    private int duration;
    /**
     * When false, setupHotPoints returns without loading hot areas.
     */
    private boolean showSlider;

    /**
     * Offsets accumulated since the last decrement of duration.
     */
    private int totalTime;

    public WaveControlPannel(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public WaveControlPannel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WaveControlPannel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputes the container only when the bounds actually changed, so ordinary relayouts
        // keep the current geometry.
        if (changed) {
            parentWidth = right - left;
            parentHeight = bottom - top;
            layoutImage();
        }
    }

    /**
     * Wide images fill the parent width and height follows the ratio. For a 1600x900 image in a
     * 1080-wide panel: imgRatio 1.777…, containerWidth 1080, containerHeight 607.5. Tall images
     * fill the parent height instead. Square images use the parent width for both sides.
     */
    private void layoutImage() {
        float imgRatio = 1;

        if (imgWidth > 0 && imgHeight > 0) {
            // w/h exceeds h/w exactly when the image is wider than it is tall.
            if (imgWidth / imgHeight > imgHeight / imgWidth) {
                imgRatio = imgWidth / imgHeight;
                containerWidth = parentWidth;
                containerHeight = containerWidth / imgRatio;
                // ConstraintSet takes the ratio as a "W:H" string, so the float is written in
                // directly.
                String ratio = imgRatio + ":1";

                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);
                set.setDimensionRatio(R.id.container_view, ratio);
                set.applyTo(constraintLayout);
            } else if (imgWidth / imgHeight == imgHeight / imgWidth) {
                imgRatio = imgWidth / imgHeight;
                containerHeight = containerWidth = parentWidth;
                String ratio = "1:1";

                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);
                set.setDimensionRatio(R.id.container_view, ratio);
                set.applyTo(constraintLayout);
            } else {
                // For a 900x1600 image in a 1920-tall panel: imgRatio 1.777…, containerHeight
                // 1920, containerWidth 1080, ratio "1:1.7777778".
                imgRatio = imgHeight / imgWidth;
                containerHeight = parentHeight;
                containerWidth = containerHeight / imgRatio;
                String ratio = "1:" + imgRatio;
                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);
                set.setDimensionRatio(R.id.container_view, ratio);
                set.applyTo(constraintLayout);
            }
        }
        // Runs even without an image, so the slider's rest position follows the new container
        // height.
        resetSlider();
        layoutHotPoints();
    }

    /**
     * Puts the slider at zero left and bottom margins and records its rest position; orinalTop is
     * the container height minus the slider's layout height.
     */
    private void resetSlider() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) slider.getLayoutParams();
        int currentW = params.width;
        int currentH = params.height;
        int leftMargin = Dimen.dpToPixel(0);
        int bottomMargin = Dimen.dpToPixel(0);
        int orinalTop = (int) (containerHeight - currentH - bottomMargin);

        params.leftMargin = leftMargin;
        params.bottomMargin = 0;
        slider.setLayoutParams(params);

        orinalLeft = leftMargin;
        this.orinalTop = orinalTop;
    }

    private void initViews(@NonNull Context context) {
        View view = View.inflate(context, R.layout.view_wave_control_pannel, null);
        addView(view);

        constraintLayout = view.findViewById(R.id.main_view);
        containerLayout = view.findViewById(R.id.container_view);
        bkImageView = view.findViewById(R.id.wave_bk);
        slider = view.findViewById(R.id.ball_view);
        // Touches are read on the container, so event coordinates share the space of rects.
        containerLayout.setOnTouchListener(this);

        DashView dashView1 = view.findViewById(R.id.image_id1);
        DashView dashView2 = view.findViewById(R.id.image_id2);
        DashView dashView3 = view.findViewById(R.id.image_id3);
        dashViews.add(dashView1);
        dashViews.add(dashView2);
        dashViews.add(dashView3);

        durationTV = view.findViewById(R.id.duration_tv);
        showSlider = true;
    }

    /**
     * Created models and models with a local thumbnail load that file through Glide and show no
     * hot areas. Other models use the bundled thumbnail resource and its hot areas. Layout reruns
     * here only if the panel is already measured; the Glide path lays out again when its bitmap
     * arrives.
     */
    public void setModelInfo(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
        if (modelInfo.type == RejoEnum.ModelSourceType.ModelSourceTypeCreated) {
            hotItemGroup = null;
            setImagePath(this.modelInfo.localThumbPath);
            hideHotPoint();
        } else if (!TextUtils.isEmpty(modelInfo.localThumbPath)) {
            hotItemGroup = null;
            setImagePath(this.modelInfo.localThumbPath);
            hideHotPoint();
        } else {
            setImageResId(modelInfo.getResThumbId());
            setupHotPoints();
        }

        if (parentWidth > 0 && parentHeight > 0) {
            layoutImage();
        }
    }

    private void setupHotPoints() {
        if (!showSlider) {
            return;
        }
        Context context = getContext();

        // Only the part before the first underscore is the lookup key, e.g. "abc_2" becomes "abc".
        String modelId = modelInfo.modelId.split("_")[0];

        hotItemGroup = HotAreaManager.getInstance().getHotItemById(context, modelId);

        // Hides every dash first, so dashes left over from a previous model with more items do not
        // stay on screen.
        for (int i = 0; i < dashViews.size(); i++) {
            DashView dashView = dashViews.get(i);
            dashView.setVisibility(View.INVISIBLE);
            dashView.stopAnim();
        }

        if (hotItemGroup != null) {
            // rects is rebuilt by layoutHotPoints only once the panel has a size; until then
            // onLayout fills it.
            rects.clear();
            List<HotItem> hotItems = hotItemGroup.hotItems;
            for (int i = 0; i < hotItems.size(); i++) {
                DashView dashView = dashViews.get(i);
                dashView.setVisibility(View.VISIBLE);
                dashView.startAnim();
            }

            if (parentWidth > 0 && parentHeight > 0) {
                layoutHotPoints();
            }
        }

        // Turns the slider and touch handling back on, undoing hideHotPoint.
        slider.setVisibility(View.VISIBLE);
        containerLayout.setOnTouchListener(this);
    }

    /**
     * Hot item corners are given in the group's image pixels. They are divided by the group's
     * image size and scaled by the container size. Example: group width 1000, percentTX 250,
     * percentBX 500, container width 800 gives left 200 and width 200.
     */
    private void layoutHotPoints() {
        if (hotItemGroup == null) {
            return;
        }

        List<HotItem> hotItems = hotItemGroup.hotItems;
        double gorupWidth = hotItemGroup.imgWidth;
        double groupHeight = hotItemGroup.imgHeight;

        rects.clear();
        for (int i = 0; i < hotItems.size(); i++) {
            ConstraintSet set = new ConstraintSet();
            set.clone(constraintLayout);

            HotItem hotItem = hotItems.get(i);
            DashView dashView = dashViews.get(i);

            double percenTX = hotItem.percentTX / gorupWidth;
            double percentTY = hotItem.percentTY / groupHeight;
            double percentBX = hotItem.percentBX / gorupWidth;
            double percentBY = hotItem.percentBY / groupHeight;

            double centerX = percenTX * containerWidth;
            double centerY = percentTY * containerHeight;

            int width = (int) ((percentBX * containerWidth) - centerX);
            int height = (int) ((percentBY * containerHeight) - centerY);

            int backViewLeft = (int) centerX;
            int backViewTop = (int) centerY;

            int left = backViewLeft;
            int right = backViewLeft + width;
            int top = backViewTop;
            int bottom = backViewTop + height;

            // The same rectangle is used for hit testing, so touch targets match the dashed
            // outlines.
            Rect rect = new Rect(left, top, right, bottom);
            rects.add(rect);

            set.constrainWidth(dashView.getId(), width);
            set.constrainHeight(dashView.getId(), height);

            // Id 0 is ConstraintSet.PARENT_ID, so each dash is pinned by left and top margins to
            // its parent.
            set.connect(dashView.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT, backViewLeft);
            set.connect(dashView.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, backViewTop);
            set.applyTo(containerLayout);
        }
    }

    /**
     * Decodes the resource a second time, synchronously, only to learn its pixel size; if decoding
     * returns null, the previous size is kept.
     */
    public void setImageResId(int resId) {
        bkImageView.setImageResource(resId);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);

        mBitmap = bitmap;
        if (bitmap != null) {
            imgWidth = bitmap.getWidth();
            imgHeight = bitmap.getHeight();
        }
    }

    /**
     * Loads asynchronously and does nothing when the context is not usable for Glide; exceptions
     * thrown while starting the request are swallowed.
     */
    public void setImagePath(String path) {
        if (ContextVal.isValidContextForGlide(getContext())) {
            ImageView imageView = bkImageView;
            try {
                Glide.with(getContext())
                        .asBitmap()
                        .load(path)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                int w = bitmap.getWidth();
                                int h = bitmap.getHeight();
                                imgWidth = w;
                                imgHeight = h;
                                mBitmap = bitmap;
                                // Writes to the bkImageView captured before the request started.
                                imageView.setImageBitmap(bitmap);
                                if (parentWidth > 0 && parentHeight > 0) {
                                    layoutImage();
                                }
                            }
                        });
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            ALog.d("touch", "action down");
            startMove(x, y);
            handleTouch(x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            ALog.d("touch", "action move");
            handleTouch(x, y);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ALog.d("touch", "action up");
            handup(x, y);
        }

        // Consumes every event, so the container keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    /**
     * Centers the slider on the finger and clamps it inside the container. Example: container
     * height 600, slider height 60, y 20 gives cY -10, clamped to 0, so bottomMargin is 540.
     */
    private void handleTouch(float x, float y) {
        ALog.d("touch x", x + "");
        ALog.d("touch y", y + "");

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) slider.getLayoutParams();
        int w = params.width;
        int h = params.height;

        int pW = containerLayout.getWidth();
        int pH = containerLayout.getHeight();

        int cX = (int)(x - w * 0.5);
        int cY = (int)(y - h * 0.5);

        cX = Math.min(pW - w, cX);
        cX = Math.max(0, cX);

        cY = Math.min(pH - h, cY);
        cY = Math.max(0, cY);

        params.leftMargin = cX;
        // The vertical position is written as a margin from the container's bottom edge.
        params.bottomMargin = pH - cY - h;
        slider.setLayoutParams(params);

        // Hit testing uses the raw touch point, not the clamped slider position.
        int index = indexOfHotPoint(x, y);
        if (index != -1) {
            if (hotItemGroup == null) {
                return;
            }
            HotItem item = hotItemGroup.hotItems.get(index);
            updateDuration(item.duration);
            durationTV.setVisibility(View.VISIBLE);
        } else {
            durationTV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears any earlier selection and drag offsets before the new gesture moves the slider.
     */
    private void startMove(float x, float y) {
        slider.setTranslationX(0);
        slider.setTranslationY(0);

        hotIndex = -1;
        durationTV.setVisibility(View.INVISIBLE);

        if (lisenter != null) {
            lisenter.onWaveControlCancel();
        }
    }

    /**
     * Returns the first containing rectangle, so when rectangles overlap the lower index wins;
     * coordinates are truncated to int.
     */
    private int indexOfHotPoint(float x, float y) {
        int ix = (int) x;
        int iy = (int) y;

        for (int i = 0; i < rects.size(); i++) {
            Rect rect = rects.get(i);
            if (rect.contains(ix, iy)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A release inside a hot rectangle stores its index and duration and restarts the tick count,
     * but only when a listener is set. A release elsewhere reports (0, false) and sends the slider
     * back to rest.
     */
    private void handup(float x, float y) {
        int index = indexOfHotPoint(x, y);

        if (index != -1) {
            if (hotItemGroup == null) {
                return;
            }
            HotItem item = hotItemGroup.hotItems.get(index);
            if (lisenter != null) {
                hotIndex = index;
                duration = item.duration;
                totalTime = 0;
                lisenter.onWaveControlHandUp(item.duration, true);
            }
        } else {
            if (lisenter != null) {
                lisenter.onWaveControlHandUp(0, false);
            }

            backAnimation();
        }
    }

    /**
     * Leaves hotIndex as it is; setShowSlider(false) is the path that also clears it.
     */
    public void cancelHotPoint() {
        sliderBack();
        durationTV.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes the touch listener, so the panel ignores touches until setupHotPoints or
     * setShowSlider(true) restores it.
     */
    public void hideHotPoint() {
        sliderBack();
        durationTV.setVisibility(View.INVISIBLE);
        slider.setVisibility(View.INVISIBLE);

        for (int i = 0; i < dashViews.size(); i++) {
            DashView dashView = dashViews.get(i);
            dashView.setVisibility(View.INVISIBLE);
            dashView.stopAnim();
        }
        containerLayout.setOnTouchListener(null);
    }

    /**
     * Replays the last chosen hot item from its full duration and reports it with clickHot false.
     */
    public void reStart() {
        if (hotIndex != -1 && hotItemGroup != null) {
            HotItem item = hotItemGroup.hotItems.get(hotIndex);
            if (lisenter != null) {
                duration = item.duration;
                totalTime = 0;
                updateDuration(item.duration);
                lisenter.onWaveControlHandUp(item.duration, false);
            }
        }
    }

    private void sliderBack() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) slider.getLayoutParams();
        int l = params.leftMargin;
        int t = params.topMargin;

        slider.setTranslationX(0);
        slider.setTranslationY(0);

        resetSlider();
    }

    /**
     * Resets the margins and then installs a 250 ms LayoutTransition on the container, which stays
     * installed afterwards.
     */
    private void backAnimation() {
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(250);
        resetSlider();
        containerLayout.setLayoutTransition(layoutTransition);
    }

    /**
     * Replaces every "ss" in the string resource with the number.
     */
    private void updateDuration(int duration) {
        String base = getContext().getString(R.string.Shake_duration);
        base = base.replaceAll("ss", "" + duration);
        durationTV.setText(base);
    }

    // Counts the remaining duration down by one for every 1000 accumulated time units.
    public void updateTime(int offset) {
        // Does nothing until a hot item is chosen. At 0 the count stops and pause fires on each
        // call. With offsets of 400, totalTime goes 400, 800, 1200; the third call decrements and
        // resets to 0, dropping the extra 200.
        if (hotIndex == -1) {
            return;
        }

        int duration = this.duration;
        if (duration == 0) {
            if (lisenter != null) {
                lisenter.onWaveControlPause();
            }
        } else {
            totalTime += offset;
            if (totalTime >= 1000) {
                totalTime = 0;
                this.duration = duration - 1;
                updateDuration(this.duration);
            }
        }
    }

    /**
     * Turning the slider off also clears the chosen hot item, so updateTime and reStart stop
     * acting.
     */
    public void setShowSlider(boolean showSlider) {
        this.showSlider = showSlider;

        if (showSlider) {
            slider.setVisibility(View.VISIBLE);
            containerLayout.setOnTouchListener(this);
        } else {
            hotIndex = -1;
            slider.setVisibility(View.INVISIBLE);
            cancelHotPoint();
            containerLayout.setOnTouchListener(null);
        }
    }

    /**
     * The last bitmap decoded from a resource or delivered by Glide; null before any image loads.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
