/*
 * TextView variant that always claims to have focus, so a marquee-ellipsized label can keep
 * scrolling without holding real input focus; the constructors only pass through to the AppCompat
 * base.
 */
package com.ixvenia.rejoapplication.CustomViews.Extentions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AlwaysMarqueeTextView extends AppCompatTextView {
    public AlwaysMarqueeTextView(Context context) {super(context); }
    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean isFocused() { return true; }
}
