/*
 * A chat row for an image message. Each bind parses the attachment JSON for the image's size and
 * uses a ConstraintSet to cap the image width at a share of the screen width and fix its aspect
 * ratio. It then loads the thumbnail with a default placeholder. Taps are received but do nothing.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatCells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.DataModels.NimImageInfo;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class ChatImageCell extends ConstraintLayout implements View.OnClickListener {
    private RejoImageView imageView;
    private View msgContainer;
    NimImageInfo imageInfo;

    public ChatImageCell(Context context) {
        super(context);
        initViews(context);
    }

    public ChatImageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChatImageCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
    }

    /**
     * Views are looked up and cached on the first bind, so the corner radius is set once.
     */
    public void updateMessage(IMMessage message) {
        if (this.imageView == null) {
            this.imageView = (RejoImageView)findViewById(R.id.image_id);
            this.imageView.setBorderRadius(20);
        }

        if (this.msgContainer == null) {
            this.msgContainer = findViewById(R.id.msg_container);
        }

        //set up Data
        String jsonStr = message.getAttachment().toJson(false);
        this.imageInfo = new NimImageInfo(jsonStr);

        int imageMaxWidth = this.maxWidth();
        String ratio = this.dimensionRatio();

        // Cloning copies this layout's current constraints, so only the image's width and ratio
        // change when the set is applied back.
        ConstraintSet set = new ConstraintSet();
        set.clone(this);
        set.constrainWidth(R.id.image_id, imageMaxWidth);
        set.setDimensionRatio(R.id.image_id, ratio);
        set.applyTo(this);

        String thumbUrl = this.imageInfo.getImageUrl();
        this.imageView.setThumbnailWithUrl(thumbUrl, R.mipmap.default_image, 0.3f);
    }

    /**
     * 根据图片宽高和屏幕宽度计算图片的最大宽度
     */
    private int maxWidth() {
        int width = this.imageInfo.w;
        int height = this.imageInfo.h;
        int maxFloatWidth = Dimen.screenWidth();

        int result = 0;
        if (width != 0 && height != 0) {
            if (width > height) {
                int minWidth = (int)(maxFloatWidth * 0.5 - Dimen.dpToPixel(55));
                result = Math.min(minWidth, width);
            } else {
                int minWidth = (int)((maxFloatWidth * 0.5 - Dimen.dpToPixel(55)) * 0.5);
                result = Math.min(minWidth, width);
            }
        } else {
            result = (int)(maxFloatWidth * 0.5 - Dimen.dpToPixel(55));
        }

        return result;
    }

    /**
     * 根据图片的宽高调整 width 与 height 比例
     */
    private String dimensionRatio() {
        int width = this.imageInfo.w;
        int height = this.imageInfo.h;

        String result = "";
        if (width != 0 && height != 0) {
            // Float division keeps the exact proportion, so 800×600 becomes "1.3333334:1". A zero
            // width or height gives a square.
            result = ((float)width / height) + ":1";
        } else {
            result = "1:1";
        }

        return result;
    }

    @Override
    public void onClick(View view) {

    }
}
