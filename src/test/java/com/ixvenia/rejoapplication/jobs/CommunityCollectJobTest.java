/*
 * Collects and un-collects shared models from the community tab and checks that the collection
 * list follows. The list starts with 2 rows, gains a newly collected model at the top, loses an
 * un-collected one, and after a refresh swipe shows the latest collected first. Lists are found
 * with CommunitySteps.communityList, and rows are read with row and rowText. Each action goes
 * through a row's more button and a popup item picked by its label. Server results are awaited
 * with Screens.waitFor for up to 5000 ms.
 */
package com.ixvenia.rejoapplication.jobs;

import static com.ixvenia.rejoapplication.jobs.CommunitySteps.communityList;
import static com.ixvenia.rejoapplication.support.Ui.popupItem;
import static com.ixvenia.rejoapplication.jobs.CommunitySteps.row;
import static com.ixvenia.rejoapplication.jobs.CommunitySteps.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.ListView.ModelCollectionListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.ModelPopularityListView;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.start.Screens;

/** Collecting and un-collecting a shared model; the collection page follows. */
@RunWith(RobolectricTestRunner.class)
public class CommunityCollectJobTest {

    @Test
    public void collectAndUncollect() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item3).performClick();
        RecyclerView popular = communityList(main, ModelPopularityListView.class);
        // The popularity list must load 3 models before anything is tapped.
        assertTrue(Screens.waitFor(() -> popular.getAdapter().getItemCount() == 3, 5000));
        main.findViewById(R.id.collection).performClick();
        RecyclerView collection = communityList(main, ModelCollectionListView.class);
        // rejo has collected "Heartbeat" (20 s)
        assertTrue(Screens.waitFor(() -> collection.getAdapter().getItemCount() == 2, 5000));

        // collect "Ocean waves" (30 s) from the popularity page: it tops the collection page
        main.findViewById(R.id.popularity).performClick();
        row(popular, 0).findViewById(R.id.more_btn).performClick();
        popupItem(main.getString(R.string.Collect));
        // Success shows up as the latest toast turning into Collect_done.
        assertTrue(Screens.waitFor(() -> main.getString(R.string.Collect_done).equals(ShadowToast.getTextOfLatestToast()), 5000));
        main.findViewById(R.id.collection).performClick();
        Screens.idle(100);
        assertEquals(3, collection.getAdapter().getItemCount());
        // There are 3 rows now, and row 0 shows 00:30, the newly collected model's 30 s.
        assertEquals("00:30", rowText(collection, 0, R.id.model_duration));

        // un-collect "Heartbeat" on the collection page: the row goes, and its popularity row offers collect again
        row(collection, 1).findViewById(R.id.more_btn).performClick();
        // Row 1 of the collection is the earlier collected model, which is now un-collected.
        popupItem(main.getString(R.string.Cancel_collect));
        assertTrue(Screens.waitFor(() -> collection.getAdapter().getItemCount() == 2, 5000));
        assertEquals(main.getString(R.string.Cancel_collect_done), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.popularity).performClick();
        // Row 1 of the popularity list is that same model; collecting it again brings the
        // collection back to 3.
        row(popular, 1).findViewById(R.id.more_btn).performClick();
        popupItem(main.getString(R.string.Collect));
        assertTrue(Screens.waitFor(() -> collection.getAdapter().getItemCount() == 3, 5000));

        // the server keeps the same: latest collected first
        main.findViewById(R.id.collection).performClick();
        // A swipe on the list's parent reloads the collection. Afterwards 00:20, the model just
        // collected again, must be row 0 and 00:30 row 1.
        CommunitySteps.swipe((View) collection.getParent(), 0.1f, 0.9f);
        assertTrue(Screens.waitFor(() -> "00:20".equals(rowText(collection, 0, R.id.model_duration))
                && "00:30".equals(rowText(collection, 1, R.id.model_duration)), 5000));
        // The reload keeps all 3 rows.
        assertEquals(3, collection.getAdapter().getItemCount());
    }
}
