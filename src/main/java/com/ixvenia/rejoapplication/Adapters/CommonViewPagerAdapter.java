/*
 * Serves a fixed list of prebuilt views as ViewPager pages. The page object handed to the pager is
 * the view itself, so isViewFromObject compares by identity and destroyItem casts the object back
 * to detach it.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

//以现成的 View 作为页面的 ViewPager 适配器
public class CommonViewPagerAdapter extends PagerAdapter {
    private List<View> mListViews;

    public CommonViewPagerAdapter(List<View> listViews) {
        this.mListViews = listViews;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mListViews == null ? 0 : mListViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = mListViews.get(position);
        // A view can have only one parent, so it is detached from any old parent first; otherwise
        // addView would throw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
