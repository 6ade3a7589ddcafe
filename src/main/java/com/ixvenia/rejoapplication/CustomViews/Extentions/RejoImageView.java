/*
 * ImageView that paints its drawable through a BitmapShader into a rounded rectangle, a circle by
 * default, and offers Glide helpers that load a URL into itself. Each draw converts the current
 * drawable to a bitmap, scales it to cover the view, and fills a round rect with that shader; the
 * usual ImageView image drawing is replaced, not layered. The Glide helpers only start a request
 * when ContextVal accepts the context, and cancel clears any request bound to this view.
 */
package com.ixvenia.rejoapplication.CustomViews.Extentions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixvenia.rejoapplication.Tools.ContextVal;

public class RejoImageView extends AppCompatImageView {
    private BitmapShader mBitmapShader;
    private Paint mPaint;
    /**
     * -1 means no radius was set, in which case onDraw uses half the view width.
     */
    private int mBorderRadius = -1;
    private Matrix mMatrix;


    public RejoImageView(Context context) { this(context, null); }
    public RejoImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public RejoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMatrix = new Matrix();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas){

        // With no drawable the view paints no image of its own.
        if (this.getDrawable() == null) return;

        Bitmap bitmap = drawableToBitamp(this.getDrawable());

        mBitmapShader = new BitmapShader(bitmap,Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scale = 1f;
        // Scale is the larger of the two ratios so the bitmap covers the whole view; e.g. a
        // 200x100 bitmap in a 100x100 view gives max(0.5, 1.0) = 1.0, so the bitmap's right half
        // lies outside the rect. There is no translation, so the excess is cut from the right and
        // bottom, not centred.
        if (bitmap.getWidth() != this.getWidth() || bitmap.getHeight() != this.getHeight()) {
            scale = Math.max(
                    this.getWidth() * 1.0f / bitmap.getWidth(),
                    this.getHeight() * 1.0f / bitmap.getHeight());
        }
        mMatrix.setScale(scale,scale);
        mBitmapShader.setLocalMatrix(mMatrix);
        mPaint.setShader(mBitmapShader);
        // A 120 px wide view with no radius set gets 60 px corners, which makes a circle when the
        // view is square.
        int borderRadius = mBorderRadius == -1 ? (int)(0.5 * this.getWidth()) : mBorderRadius;
        RectF rect = new RectF(0,0,this.getWidth(), this.getHeight());
        canvas.drawRoundRect(rect, borderRadius, borderRadius,mPaint);
    }

    private Bitmap drawableToBitamp(Drawable drawable) {
        if (drawable instanceof BitmapDrawable){
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report 0 or less, so the view's own size is used for
        // that dimension instead.
        int width = drawable.getIntrinsicWidth() <= 0 ? this.getWidth() : drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight() <= 0 ? this.getHeight() : drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setBorderRadius(int borderRadius) {
        this.mBorderRadius = borderRadius;
    }

    public void setImageWithUrl(String imageUrl, int occupyImage) {
        // centerCrop only shapes the bitmap Glide delivers; onDraw still applies its own cover
        // scaling and rounding on top.
        final RequestOptions options = new RequestOptions().placeholder(occupyImage).centerCrop();
        if (ContextVal.isValidContextForGlide(this.getContext())) {
            try {
                // Exceptions from starting the load are caught and dropped, leaving the view as it
                // was.
                Glide.with(this.getContext()).load(imageUrl).apply(options).into(this);
            } catch (Exception e) {

            }

        }
    }

    public void setThumbnailWithUrl(String imageUrl, int occupyImage, float thumbnail) {
        // thumbnail is Glide's size multiplier for a smaller preview shown until the full image
        // arrives, e.g. 0.1f requests a tenth-size version; RESOURCE keeps the decoded,
        // transformed result in the disk cache.
        final RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(occupyImage).centerCrop();
        Context context = this.getContext();
        if (ContextVal.isValidContextForGlide(context)) {
            try {
                Glide.with(context).load(imageUrl).thumbnail(thumbnail).apply(options).into(this);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Same as the other overload but with no placeholder and Glide's default disk cache strategy.
     */
    public void setThumbnailWithUrl(String imageUrl, float thumbnail) {
        final RequestOptions options = new RequestOptions().centerCrop();
        if (ContextVal.isValidContextForGlide(this.getContext())) {
            try {
                Glide.with(this.getContext()).load(imageUrl).thumbnail(thumbnail).apply(options).into(this);
            } catch (Exception e){}
        }
    }

    public void cancel() {
        // Clears any pending or finished Glide request targeting this view; unlike the loaders it
        // does not check the context first.
        Glide.with(this.getContext()).clear(this);
    }

}
