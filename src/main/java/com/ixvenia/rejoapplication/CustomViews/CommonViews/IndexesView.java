/*
 * Builds a LinearLayout of 27 tappable labels, A to Z and then #, each a centred 14 sp TextView
 * whose tag holds its label. A tap reads that tag and passes it to the public onIndexesListener
 * field, if one is set.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

import org.apache.commons.lang3.StringUtils;

public class IndexesView extends LinearLayout implements View.OnClickListener {

    public OnIndexesListener onIndexesListener;

    public IndexesView(Context context) {
        super(context);
        initViews(context);
    }

    public IndexesView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    public IndexesView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Splitting on spaces gives 27 one-character labels in this order.
        String focusStr = "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z #";
        String[] arr = StringUtils.split(focusStr, " ");
        // The text color is chosen once, when the view is built, from
        // SettingManager.IsMaleDevice(), and is not updated afterwards.
        int TextColorId = SettingManager.IsMaleDevice() ? R.color.white : R.color.main_title_color;

        for (int i = 0; i < arr.length; i++) {
            String str = arr[i];
            TextView textView = new TextView(context);
            textView.setTextColor(context.getColor(TextColorId));
            textView.setTextSize(14);
            textView.setGravity(Gravity.CENTER);
            textView.setText(str);
            // The tag carries the label, so onClick can read it back without keeping a list of the
            // views.
            textView.setTag(str);
            textView.setOnClickListener(this);
            this.addView(textView);
        }
    }

    @Override
    public void onClick(View v) {

        String label = (String) v.getTag();

        // With no listener set, taps are ignored.
        if (onIndexesListener != null) {
            onIndexesListener.didSelectedWithText(label);
        }
    }


    public interface OnIndexesListener {
        public void didSelectedWithText(String label);
    }
}
