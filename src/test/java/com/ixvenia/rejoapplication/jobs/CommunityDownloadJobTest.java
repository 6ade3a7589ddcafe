package com.ixvenia.rejoapplication.jobs;

import static com.ixvenia.rejoapplication.jobs.CommunitySteps.communityList;
import static com.ixvenia.rejoapplication.jobs.CommunitySteps.row;
import static com.ixvenia.rejoapplication.jobs.CommunitySteps.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvenia.rejoapplication.CustomViews.ListView.ModelPopularityListView;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.MyModelsActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.start.Screens;

/** Downloading a shared model counts up on the server and puts it among My models. */
@RunWith(RobolectricTestRunner.class)
public class CommunityDownloadJobTest {

    @Test
    public void downloadCountsAndLandsInMyModels() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // pairToy expects the screen tapped last to have started AddDeviceActivity and throws
        // IllegalStateException otherwise, so this tap must come right before it.
        main.findViewById(R.id.quit_connect).performClick();
        CommunitySteps.pairToy("GS22", 7);

        main.findViewById(R.id.tab_item3).performClick();
        RecyclerView list = communityList(main, ModelPopularityListView.class);
        // Three adapter items: the two models named below plus the list's footer row.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() == 3, 5000));
        // "Ocean waves" (smid 3001, 12 downloads) and "Heartbeat" (3002)
        row(list, 0).findViewById(R.id.download_btn).performClick();
        // Ocean waves starts at 12 downloads, so one download shows 13.
        assertTrue(Screens.waitFor(() -> "13".equals(rowText(list, 0, R.id.download_count)), 5000));
        row(list, 1).findViewById(R.id.download_btn).performClick();
        // Heartbeat shows 5, one more than it had before the tap.
        assertTrue(Screens.waitFor(() -> "5".equals(rowText(list, 1, R.id.download_count)), 5000));
        // the same model once more: counted again, kept once
        row(list, 0).findViewById(R.id.download_btn).performClick();
        // The second tap on the same row counts again: 13 + 1 = 14.
        assertTrue(Screens.waitFor(() -> "14".equals(rowText(list, 0, R.id.download_count)), 5000));
        // The server's stored counts agree with what the rows show.
        assertEquals(14, BackendServer.downloadCount("3001"));
        assertEquals(5, BackendServer.downloadCount("3002"));

        main.findViewById(R.id.tab_item1).performClick();
        main.findViewById(R.id.my_model_rl).performClick();
        Activity myModels = Screens.next();
        assertTrue(myModels instanceof MyModelsActivity);
        // segment_item3 selects pager page 2, the page of downloaded models.
        myModels.findViewById(R.id.segment_item3).performClick();
        Screens.idle(500);
        assertEquals(2, ((ViewPager) myModels.findViewById(R.id.viewPager)).getCurrentItem());
        String shown = Screens.visibleText(myModels);
        assertTrue(shown, shown.contains("Ocean waves") && shown.contains("Heartbeat"));
        // An equal first and last index means "Ocean waves" appears once, although it was
        // downloaded twice.
        assertEquals(shown.indexOf("Ocean waves"), shown.lastIndexOf("Ocean waves"));
    }
}
