/*
 * Row view for one group of speech words. It shows the group's title, lays the group's words out
 * as wrapping tag chips and, for editable groups, shows an add button that opens
 * SpeechWordEditActivity with the group. setSpeechSettingGroup rebuilds all tags on every call, so
 * a recycled holder shows only the new group's words.
 */
package com.ixvenia.rejoapplication.CustomViews.ViewHolders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DataModels.SpeechItem;
import com.ixvenia.rejoapplication.DataModels.SpeechSettingGroup;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SpeechWordEditActivity;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.List;

public class SpeechViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView titleView;
    private FrameLayout container;
    private SpeechSettingGroup speechSettingGroup;
    private View addBtn;
    private List<TextView> tagViews;

    public SpeechViewHolder(@NonNull View itemView) {
        super(itemView);

        initViews(itemView);
    }

    private void initViews(View view) {

        // The null check makes the view lookups and click wiring happen only once per holder.
        if (null == titleView) {
            titleView = view.findViewById(R.id.title_tv);
            container = view.findViewById(R.id.tag_container);
            addBtn = view.findViewById(R.id.add_btn);
            addBtn.setOnClickListener(this);
        }
    }

    public void setSpeechSettingGroup(SpeechSettingGroup group) {
        this.speechSettingGroup = group;

        if (group.canEdit) {
            addBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout even when the
            // group cannot be edited.
            addBtn.setVisibility(View.INVISIBLE);
        }

        titleView.setText(group.title);

        setupTags();
    }

    private void setupTags() {
        Context context = itemView.getContext();

        List<SpeechItem> tags = speechSettingGroup.items;
        // Old chips are removed first because the holder is reused for other groups.
        container.removeAllViews();

        int tagHeight = Dimen.dpToPixel(32.f);
        int xSpace = Dimen.dpToPixel(15.f);
        for (int i = 0; i < tags.size(); i++) {
            SpeechItem item = tags.get(i);
            TextView tagView = new TextView(context);
            tagView.setTextSize(13.f);
            tagView.setBackground(context.getDrawable(R.drawable.shape_speech_tag));
            tagView.setGravity(Gravity.CENTER);
            tagView.setText(item.word);
            container.addView(tagView);
        }

        layoutTags();
    }

    /**
     * Positions the chips by hand with margins inside the FrameLayout, in a left-to-right flow
     * that wraps to a new row. Each chip's width is its measured text width plus padding on both
     * sides. For example, if 15dp is 45px, 32dp is 96px and the screen is 1080px, maxWidth is
     * 1035: chips needing 290px go at left 0, 335 and 670, and the fourth one (1005 + 290 > 1035)
     * starts a new row at top 141.
     */
    private void layoutTags() {
        int count = container.getChildCount();

        int xSpacing = Dimen.dpToPixel(15.f);
        int ySpacing = Dimen.dpToPixel(15.f);
        int height = Dimen.dpToPixel(32.f);
        int padding = Dimen.dpToPixel(15.f);

        // One spacing is kept free at the right edge, and the width comes from the screen rather
        // than from the container.
        int maxWidth = Dimen.screenWidth() - xSpacing;

        int left = 0;
        int top = 0;

        for (int i = 0; i < count; i++) {
            TextView view = (TextView) container.getChildAt(i);

            // The text is measured with a fresh Paint set to the view's own text size, not with
            // the view's measured size.
            Paint paint = new Paint();
            paint.setTextSize(view.getTextSize());
            String word = view.getText().toString();
            float width = paint.measureText(word);

            int needWidth = (int) width + padding * 2;

            if (left + needWidth > maxWidth) { //空间不够要换行了
                top += height + ySpacing;
                left = 0;
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(needWidth, height);
            lp.leftMargin = left;
            lp.topMargin = top;
            view.setLayoutParams(lp);

            left += needWidth + xSpacing;
        }
    }

    @Override
    public void onClick(View view) {
        if (addBtn.getId() == view.getId()) {
            Context context = itemView.getContext();

            Intent intent = new Intent(context, SpeechWordEditActivity.class);
            // The group object itself is put in the extras, so the edit screen receives the whole
            // group rather than an id.
            intent.putExtra("speech_group", speechSettingGroup);
            context.startActivity(intent);
        }
    }
}
