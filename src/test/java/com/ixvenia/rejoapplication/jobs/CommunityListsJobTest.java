/*
 * Seeds ten shared models from a second user on top of the backend's own, then walks the community
 * tab's three lists: popularity with paging, recent with a pull to refresh, and this user's
 * collection. Each adapter count includes one footer row. With 12 models in all, the first
 * popularity page holds 10 + 1 = 11 items and the full list 12 + 1 = 13. Swipes are sent to each
 * list's parent view, with their start and end given as fractions of its height.
 */
package com.ixvenia.rejoapplication.jobs;

import static com.ixvenia.rejoapplication.jobs.CommunitySteps.communityList;
import static com.ixvenia.rejoapplication.jobs.CommunitySteps.rowText;
import static com.ixvenia.rejoapplication.jobs.CommunitySteps.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.ListView.ModelCollectionListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.ModelPopularityListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.ModelRecentListView;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.start.Screens;

/** The community tab lists shared models by popularity, recent and collection, with refresh and load more. */
@RunWith(RobolectricTestRunner.class)
public class CommunityListsJobTest {

    @Test
    public void listsPagesRefreshAndLoadMore() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        // The partner's id is looked up by name so the new models are shared by another user.
        String partner = BackendServer.userIdOf("partner");
        for (int i = 0; i < 10; i++) {
            // The third argument becomes the model's duration in seconds: Wave 9, shared last,
            // shows as "00:19" at the top of the recent list.
            BackendServer.shareModel(partner, "Wave " + i, 10 + i, "wave-" + i + ".db", new byte[]{1}, false);
        }
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item3).performClick();

        // popularity: most downloaded first, ten a page (and the footer), the rest on a swipe up at the end
        RecyclerView popular = communityList(main, ModelPopularityListView.class);
        assertTrue(Screens.waitFor(() -> popular.getAdapter().getItemCount() == 11, 5000));
        // Rows 0 and 1 show 12 and 4 downloads, so the ten new waves rank below them.
        assertEquals("12", rowText(popular, 0, R.id.download_count));
        assertEquals("4", rowText(popular, 1, R.id.download_count));
        // Scrolling to the footer at position 10 puts the list at its end, where an upward swipe
        // from 80 % to 20 % of the height asks for the next page.
        popular.scrollToPosition(10);
        swipe((View) popular.getParent(), 0.8f, 0.2f);
        assertTrue(Screens.waitFor(() -> popular.getAdapter().getItemCount() == 13, 5000));
        popular.scrollToPosition(12);
        Screens.idle(100);
        // Position 12 is the footer once all 12 models have arrived, and it now shows the no-more
        // text.
        assertTrue(Screens.visibleText(main).contains(main.getString(R.string.loading_no_more)));
        // once all are here, another swipe up asks for nothing more
        swipe((View) popular.getParent(), 0.8f, 0.2f);
        // A condition that is never true simply idles 500 ms, giving any request sent by mistake
        // time to add rows; the result is ignored.
        Screens.waitFor(() -> false, 500);
        assertEquals(13, popular.getAdapter().getItemCount());

        // recent: newest first; a pull from the top shows what was shared since
        main.findViewById(R.id.recent).performClick();
        RecyclerView recent = communityList(main, ModelRecentListView.class);
        assertTrue(Screens.waitFor(() -> recent.getAdapter().getItemCount() == 11, 5000));
        assertEquals("00:19", rowText(recent, 0, R.id.model_duration));
        BackendServer.shareModel(partner, "Fresh", 59, "fresh.db", new byte[]{1}, false);
        // A downward pull from 10 % to 90 % of the height refreshes from the top, and Fresh, at 59
        // s, becomes row 0 as "00:59".
        swipe((View) recent.getParent(), 0.1f, 0.9f);
        assertTrue(Screens.waitFor(() -> "00:59".equals(rowText(recent, 0, R.id.model_duration)), 5000));

        // collection: only what this user collected ("Heartbeat", 20 s)
        main.findViewById(R.id.collection).performClick();
        RecyclerView collection = communityList(main, ModelCollectionListView.class);
        // Two items: the one collected model and the footer.
        assertTrue(Screens.waitFor(() -> collection.getAdapter().getItemCount() == 2, 5000));
        assertEquals("00:20", rowText(collection, 0, R.id.model_duration));
    }
}
