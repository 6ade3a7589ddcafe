/*
 * Serves a fixed list of MyModelsListView pages to a ViewPager, one page per entry. Each page view
 * is itself the key returned by instantiateItem, so isViewFromObject compares by identity, and
 * destroyItem removes that same view from the container.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixvenia.rejoapplication.CustomViews.ListView.MyModelsListView;

import java.util.List;

public class MyModelsAdapter extends PagerAdapter {

    private List<MyModelsListView> mListViews; // 界面列表

    public MyModelsAdapter(List<MyModelsListView> mListViews) {
        this.mListViews = mListViews;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mListViews.get(position));
    }

    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mListViews.get(position), 0);
        return mListViews.get(position);
    }

    public int getCount() {
        return mListViews.size();
    }

    public boolean isViewFromObject( View view, Object object) {
        return view == object;
    }
}
