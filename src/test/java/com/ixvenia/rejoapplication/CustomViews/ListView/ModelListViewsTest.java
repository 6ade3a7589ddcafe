/*
 * Signs in, opens the third tab of MainActivity and waits for the popularity, recent and
 * collection pages to show 3, 3 and 2 rows from BackendServer. It then stops the server, pulls
 * each list down to refresh it and waits 1.5 s after each pull. Every adapter must still hold its
 * earlier row count. list finds a page's RecyclerView among the pager's current children, and
 * pullDown replays a drag gesture on the list's parent. The @After hook restarts the server so
 * later tests find it running.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.start.Screens;

/** The community lists when a load fails (no answer from the server): the shown rows stay, nothing breaks. */
@RunWith(RobolectricTestRunner.class)
public class ModelListViewsTest {

    @After
    public void serverBack() {
        // Runs even when an assertion fails before the server is stopped, so the server never
        // stays down for other tests.
        BackendServer.start();
    }

    @Test
    public void failedRefreshKeepsRows() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item3).performClick();
        // Each page is looked up right after its tab is tapped, because list only searches the
        // pager's children that are attached at that moment.
        RecyclerView popular = list(main, ModelPopularityListView.class);
        assertTrue(Screens.waitFor(() -> popular.getAdapter().getItemCount() == 3, 5000));
        main.findViewById(R.id.recent).performClick();
        RecyclerView recent = list(main, ModelRecentListView.class);
        assertTrue(Screens.waitFor(() -> recent.getAdapter().getItemCount() == 3, 5000));
        main.findViewById(R.id.collection).performClick();
        RecyclerView collection = list(main, ModelCollectionListView.class);
        assertTrue(Screens.waitFor(() -> collection.getAdapter().getItemCount() == 2, 5000));

        // From here on every refresh request goes unanswered, so each load fails.
        BackendServer.stop();
        for (RecyclerView shown : new RecyclerView[]{collection, recent, popular}) {
            pullDown((ViewGroup) shown.getParent());
            // The condition is never true, so waitFor just lets 1.5 s pass for the failed load to
            // finish; its false result is ignored.
            Screens.waitFor(() -> false, 1500);
        }
        assertEquals(3, popular.getAdapter().getItemCount());
        assertEquals(3, recent.getAdapter().getItemCount());
        assertEquals(2, collection.getAdapter().getItemCount());
    }

    private static RecyclerView list(Activity main, Class<?> pageType) {
        // Lets the pager lay out the page chosen by the last tap before its children are searched.
        Screens.idle(50);
        ViewGroup pager = main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The first child of the requested page class wins. If none is attached, the
            // AssertionError names the missing class.
            if (pageType.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i).findViewById(R.id.recycle_view);
            }
        }
        throw new AssertionError("no page " + pageType);
    }

    /** A finger pulls the list down from its top, which asks for page 1 again. */
    private static void pullDown(ViewGroup refresh) {
        // Every event carries this same down time as its gesture start, so the view treats them as
        // one continuous drag.
        long down = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Ten moves 16 ms apart, each 8% of the height lower. On a 1000 px tall view the finger
        // goes to y = 90, 170, … 810.
        for (int i = 1; i <= 10; i++) {
            Screens.idle(16);
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, 10 + refresh.getHeight() * 0.08f * i, 0));
        }
        // The finger lifts at the last move's spot, 10 + 0.8 × height, so the release adds no
        // extra distance.
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, 10 + refresh.getHeight() * 0.8f, 0));
    }
}
