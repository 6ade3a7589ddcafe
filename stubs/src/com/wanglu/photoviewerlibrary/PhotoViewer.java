// Stand-in for the unserved PhotoViewer library (com.wanglu.photoviewerlibrary.PhotoViewer, a
// Kotlin object, hence INSTANCE): shows a list of images full screen, one page each, from the
// given start page, with a page indicator. The app loads each image through
// ShowImageViewInterface; a tap closes the viewer, a long press reaches OnLongClickListener.
package com.wanglu.photoviewerlibrary;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public final class PhotoViewer {

    public static final PhotoViewer INSTANCE = new PhotoViewer();

    public static final String INDICATOR_TYPE_DOT = "INDICATOR_TYPE_DOT";
    public static final String INDICATOR_TYPE_TEXT = "INDICATOR_TYPE_TEXT";

    public interface ShowImageViewInterface {
        void show(ImageView iv, String url);
    }

    private ArrayList<String> data;
    private int currentPage;
    private String indicatorType = INDICATOR_TYPE_DOT;
    private ShowImageViewInterface showImageViewInterface;
    private OnLongClickListener onLongClickListener;

    private PhotoViewer() {
    }

    public PhotoViewer setIndicatorType(String type) {
        this.indicatorType = type;
        return this;
    }

    public PhotoViewer setData(ArrayList<String> data) {
        this.data = data;
        return this;
    }

    public PhotoViewer setCurrentPage(int page) {
        this.currentPage = page;
        return this;
    }

    /** The list holding the thumbnails; the library zooms out of them, this stand-in opens plainly. */
    public PhotoViewer setImgContainer(RecyclerView container) {
        return this;
    }

    /** One image, from the thumbnail view tapped. */
    public PhotoViewer setClickSingleImg(String url, View view) {
        // The view argument is dropped, so the viewer opens without the zoom-in from the tapped
        // thumbnail that the library animates from that view.
        ArrayList<String> single = new ArrayList<>();
        single.add(url);
        this.data = single;
        this.currentPage = 0;
        return this;
    }

    public PhotoViewer setShowImageViewInterface(ShowImageViewInterface showImageViewInterface) {
        this.showImageViewInterface = showImageViewInterface;
        return this;
    }

    public PhotoViewer setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
        return this;
    }

    /** Opens the viewer over activity; the settings are used up, so the next caller starts afresh. */
    public void start(AppCompatActivity activity) {
        final ArrayList<String> urls = data != null ? new ArrayList<>(data) : new ArrayList<String>();
        final ShowImageViewInterface loader = showImageViewInterface;
        final OnLongClickListener longClickListener = onLongClickListener;
        final boolean textIndicator = INDICATOR_TYPE_TEXT.equals(indicatorType);
        int page = Math.max(0, Math.min(currentPage, urls.size() - 1));
        data = null;
        currentPage = 0;
        indicatorType = INDICATOR_TYPE_DOT;
        showImageViewInterface = null;
        onLongClickListener = null;
        if (urls.isEmpty()) {
            return;
        }

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        ViewPager pager = new ViewPager(activity);
        final TextView indicator = new TextView(activity);
        indicator.setTextColor(Color.WHITE);
        indicator.setTextSize(16);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = (int) (32 * activity.getResources().getDisplayMetrics().density);
        root.addView(indicator, indicatorParams);

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // This stub shows each page in a plain ImageView, so pinch and double-tap zoom are
                // not available, unlike the library, whose pages can be zoomed.
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(v -> dialog.dismiss());
                imageView.setOnLongClickListener(v -> {
                    if (longClickListener != null) {
                        longClickListener.onLongClick(v);
                    }
                    return true;
                });
                container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (loader != null) {
                    loader.show(imageView, urls.get(position));
                }
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText(indicatorText(textIndicator, position, urls.size()));
            }
        });
        pager.setCurrentItem(page, false);
        indicator.setText(indicatorText(textIndicator, page, urls.size()));
        indicator.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);

        dialog.setContentView(root);
        dialog.show();
    }

    private static String indicatorText(boolean text, int position, int count) {
        if (text) {
            return (position + 1) + "/" + count;
        }
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < count; i++) {
            dots.append(i == position ? '\u25CF' : '\u25CB');
        }
        return dots.toString();
    }
}
