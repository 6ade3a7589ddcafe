/*
 * Footer row for a RecyclerView that shows either a spinning loading image with a "loading more"
 * message, or a still, invisible image with a "no more" message. updateState is the single entry
 * point: it switches the animation on or off and sets the matching text from string resources.
 */
package com.ixvenia.rejoapplication.CustomViews.ViewHolders;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

public class LoadMoreViewHolder extends RecyclerView.ViewHolder {

    public enum LoadMoreState {
        LoadMoreState_Loading,
        LoadMoreState_End
    }

    private ImageView loadingView;
    private TextView loadingTV;
    private LoadMoreState state;
    private ObjectAnimator animator;

    public LoadMoreViewHolder(@NonNull View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View view) {
        loadingView = view.findViewById(R.id.loading_view);
        loadingTV = view.findViewById(R.id.loading_tv);

        // Tints the loading image with an opaque white filter when SettingManager reports a male
        // device.
        if (SettingManager.IsMaleDevice()) {
            loadingView.setColorFilter(0xFFFFFFFF);
        }
    }

    /**
     * Any earlier animator is cancelled first, so repeated Loading updates on a recycled holder do
     * not leave several rotations running. The new animator turns the image from 0 to 360 degrees
     * every 1500 ms at constant speed and repeats forever.
     */
    private void showAnimating() {
        if (animator != null) {
            animator.cancel();
        }
        LinearInterpolator lin = new LinearInterpolator();
        ObjectAnimator oa = ObjectAnimator.ofFloat(loadingView, "rotation", 0, 360);
        oa.setDuration(1500);
        oa.setInterpolator(lin);
        oa.setRepeatCount(ValueAnimator.INFINITE);
        oa.start();
        this.animator = oa;
        loadingView.setVisibility(View.VISIBLE);
    }

    private void stopAnimating() {
        if (animator != null) {
            animator.cancel();
        }
        // INVISIBLE keeps the image's space in the layout, so the text does not shift when loading
        // ends.
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Any state other than Loading, including null, is treated as the end state.
     */
    public void updateState(LoadMoreState state) {
        this.state = state;
        Context context = itemView.getContext();
        String tipsText;
        if (state == LoadMoreState.LoadMoreState_Loading) {
            showAnimating();
            tipsText = context.getString(R.string.loading_more);
        } else {
            stopAnimating();
            tipsText = context.getString(R.string.loading_no_more);
        }

        loadingTV.setText(tipsText);
    }
}
