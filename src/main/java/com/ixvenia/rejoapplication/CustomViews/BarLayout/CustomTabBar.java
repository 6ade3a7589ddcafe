/*
 * A four-tab bottom bar whose layout and icons depend on whether SettingManager reports a male
 * device, with the second tab hidden unless SettingManager reports the GALAKU app. A click on a
 * tab that is not the current one only notifies the listener; the selection changes only when
 * setSelectedIndex is called, which restyles the old tab as normal and the new one as selected.
 * Tab positions 0 to 3 follow the order of mTabItems and of the icon lookup methods. A single
 * badge view can show a count on a tab.
 */
package com.ixvenia.rejoapplication.CustomViews.BarLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.QBadgeView;

public class CustomTabBar extends FrameLayout {
    public interface TabBarItemClickListener {
        void tabItemClickAtIndex(int index);
    }

    /**
     * Holds the four tab items in index order 0 to 3; every index given to setSelectedIndex and
     * showBadgeAtIndex must lie in that range.
     */
    List<RelativeLayout> mTabItems;
    public TabBarItemClickListener tabBarItemClickListener;
    /**
     * Starts at 0, but no tab is drawn as selected until the first setSelectedIndex call.
     */
    private int selectedIndex = 0;
    private LinearLayout mBarView;
    private QBadgeView mBadgeView;
    private boolean isMaleDevice;

    public CustomTabBar(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public CustomTabBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CustomTabBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(final Context context) {

        // Read once here; a later change to this setting does not switch the layout or icons of an
        // existing bar.
        isMaleDevice = SettingManager.IsMaleDevice();
        View view;
        if (isMaleDevice) {
            view = View.inflate(context, R.layout.tabar_view_male, null);
        } else {
            view = View.inflate(context, R.layout.tabbar_view, null);
        }

        addView(view);

        // The inflated root is cast to LinearLayout, so both layouts need a LinearLayout root.
        mBarView = (LinearLayout)view;
        SettingManager.getInstance();
        Boolean isGALAKUApp = SettingManager.IsGALAKUApp();
        RelativeLayout item1 = (RelativeLayout)mBarView.findViewById(R.id.tab_item1);
        RelativeLayout item2 = mBarView.findViewById(R.id.tab_item2);
        RelativeLayout item3 = mBarView.findViewById(R.id.tab_item3);
        RelativeLayout item4 = mBarView.findViewById(R.id.tab_item4);

        // The hidden tab still occupies index 1, so the visible tabs keep indices 0, 2 and 3.
        if (!isGALAKUApp) {
            item2.setVisibility(View.GONE);
        }

        // The listeners read selectedIndex through this reference at click time, so they see the
        // selection current when tapped, not at construction.
        final CustomTabBar weakSelf = this;

        item1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab already selected does nothing, and the highlight moves only if
                // the listener calls setSelectedIndex.
                if (weakSelf.selectedIndex != 0) {
                    if (weakSelf.tabBarItemClickListener != null) {
                        weakSelf.tabBarItemClickListener.tabItemClickAtIndex(0);
                    }
                }
            }
        });

        item2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weakSelf.selectedIndex != 1) {
                    if (weakSelf.tabBarItemClickListener != null) {
                        weakSelf.tabBarItemClickListener.tabItemClickAtIndex(1);
                    }
                }
            }
        });

        item3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weakSelf.selectedIndex != 2) {
                    if (weakSelf.tabBarItemClickListener != null) {
                        weakSelf.tabBarItemClickListener.tabItemClickAtIndex(2);
                    }
                }
            }
        });

        item4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weakSelf.selectedIndex != 3) {
                    if (weakSelf.tabBarItemClickListener != null) {
                        weakSelf.tabBarItemClickListener.tabItemClickAtIndex(3);
                    }
                }
            }
        });

        mTabItems = new ArrayList<RelativeLayout>();
        mTabItems.add(item1);
        mTabItems.add(item2);
        mTabItems.add(item3);
        mTabItems.add(item4);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns 0, which is never a valid resource id, for any index outside 0 to 3.
     */
    private int normalImgIdAtIndex(int index) {
        if (index == 0) {
            if (isMaleDevice) {
                return R.mipmap.icon_male_tab1_normal;
            } else {
                return R.mipmap.tab_normal1;
            }
        } else if (index == 1) {
            if (isMaleDevice) {
                return R.mipmap.icon_male_tab3_normal;
            } else {
                return R.mipmap.tab_normal2;
            }
        } else if (index == 2) {
            if (isMaleDevice) {
                return R.mipmap.icon_male_tab3_normal;
            } else {
                return R.mipmap.tab_normal3;
            }
        } else if (index == 3){
            if (isMaleDevice) {
                return R.mipmap.icon_male_tab4_normal;
            } else {
                return R.mipmap.tab_normal4;
            }
        }
        return 0;
    }

    private int selImgIdAtIndex(int index) {
        if (index == 0) {
            if (isMaleDevice) {
                return R.mipmap.icon_male_tab1_hl;
            } else {
                return R.mipmap.tab_sel1;
            }
        } else if (index == 1) {
            if (isMaleDevice) {
                return R.mipmap.icon_male_tab3_hl;
            } else {
                return R.mipmap.tab_sel2;
            }
        } else if (index == 2) {
            if (isMaleDevice) {
                return R.mipmap.icon_male_tab3_hl;
            } else {
                return R.mipmap.tab_sel3;
            }
        } else if (index == 3){
            if (isMaleDevice) {
                return R.mipmap.icon_male_tab4_hl;
            } else {
                return R.mipmap.tab_sel4;
            }
        }
        return 0;
    }

    public void setSelectedIndex(int selectedIndex) {
        // The old tab is reset first, so selecting the current index resets it and then re-applies
        // the selected look, ending selected.
        RelativeLayout item = mTabItems.get(this.selectedIndex);
        int count = item.getChildCount();

        int norTextColor = isMaleDevice ? R.color.white5_color : R.color.tab_normal_text_color;
        // reset normal
        for (int i = 0; i < count; i++) {
            View view = item.getChildAt(i);
            // Every ImageView child gets the tab icon and every TextView child the text colour, so
            // any extra children of those types are restyled too.
            if (view instanceof ImageView) {
                int imgId = normalImgIdAtIndex(this.selectedIndex);
                ((ImageView)view).setImageResource(imgId);
            } else if (view instanceof TextView) {
                ((TextView)view).setTextColor(super.getContext().getResources().getColor(norTextColor));
            }
        }

        // update selected
        RelativeLayout selectedItem = mTabItems.get(selectedIndex);
        count = selectedItem.getChildCount();
        int selectedTextColor = isMaleDevice ? R.color.white : R.color.main_color;
        for (int i = 0; i < count; i++) {
            View view = selectedItem.getChildAt(i);
            if (view instanceof ImageView) {
                int imgId = selImgIdAtIndex(selectedIndex);
                ((ImageView)view).setImageResource(imgId);
            } else if (view instanceof TextView) {
                ((TextView)view).setTextColor(super.getContext().getResources().getColor(selectedTextColor));
            }
        }

        // Stored last, because the reset above needs the old value.
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void showBadgeAtIndex(int index, int count) {
        // Index 1 is ignored when that tab is hidden, so no badge appears on an invisible tab.
        if (SettingManager.getInstance().IsGALAKUApp() == false && index == 1)
            return;
        RelativeLayout item = mTabItems.get(index);

        // Only one badge exists, bound to the tab from the first call; later calls with another
        // index change the number on that same badge without moving it.
        if (mBadgeView == null) {
            mBadgeView = new QBadgeView(getContext());
            mBadgeView.bindTarget(item);
            mBadgeView.setBadgeGravity(Gravity.END | Gravity.TOP);
            mBadgeView.setGravityOffset(22, 2, true);
            mBadgeView.setBadgePadding(4, true);

        }

        // A count of 0 or less hides the badge instead of showing zero.
        if (count > 0) {
            mBadgeView.setBadgeNumber(count);
            mBadgeView.setVisibility(VISIBLE);
        } else {
            mBadgeView.setVisibility(GONE);
        }
    }
}
