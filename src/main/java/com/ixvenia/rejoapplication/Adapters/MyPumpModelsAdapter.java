/*
 * Pages a fixed list of MyPumpModelsListView views in a ViewPager, one per page, with each view
 * serving as its own page key.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixvenia.rejoapplication.CustomViews.ListView.MyPumpModelsListView;

import java.util.List;

public class MyPumpModelsAdapter extends PagerAdapter {
    private List<MyPumpModelsListView> mListViews;

    public MyPumpModelsAdapter(List<MyPumpModelsListView> listViews) {
        this.mListViews = listViews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view instance that instantiateItem added, so the page can be added
        // again later.
        container.removeView(mListViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returning the view itself is what lets isViewFromObject match pages by identity.
        container.addView(mListViews.get(position), 0);
        return mListViews.get(position);
    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
