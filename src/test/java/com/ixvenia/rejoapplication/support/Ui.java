package com.ixvenia.rejoapplication.support;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.List;

import standin.start.Screens;

/** Test set-up: what a finger does on the screen, for views the app drives by touch listeners and popup menus. */
public final class Ui {

    private Ui() {
    }

    /** A short tap (down, up) in the middle of the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** A finger drawn over the view from one height to another (in its own pixels), in ten steps. */
    public static void drag(View view, float fromY, float toY) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        send(view, MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            send(view, MotionEvent.obtain(start, start + i * 16, MotionEvent.ACTION_MOVE, x + i, fromY + (toY - fromY) * i / 10f, 0));
        }
        send(view, MotionEvent.obtain(start, start + 11 * 16, MotionEvent.ACTION_UP, x + 10, toY, 0));
    }

    private static void send(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The row the list shows at this adapter position. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // a changed list shows its rows at the next frame
            Screens.idle(50);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        if (holder == null) {
            throw new AssertionError("no row shown at " + position);
        }
        return holder.itemView;
    }

    /** The first view of this type in the group (a view the app added to a window by hand). */
    public static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item titled so in the popup menu showing on top (a window of its own). */
    public static void popupItem(String title) throws Exception {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            AbsListView list = findList(roots.get(i));
            if (list == null) {
                continue;
            }
            ListAdapter adapter = list.getAdapter();
            for (int p = 0; p < adapter.getCount(); p++) {
                Object item = adapter.getItem(p);
                if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                    list.performItemClick(null, p, adapter.getItemId(p));
                    return;
                }
            }
            throw new AssertionError("the menu on top has no " + title);
        }
        throw new AssertionError("no popup menu");
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        return (List<View>) views.get(WindowManagerGlobal.getInstance());
    }

    private static AbsListView findList(View view) {
        if (view instanceof AbsListView && view.getVisibility() == View.VISIBLE) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
