/*
 * Opens the community tab's popularity list and presses download on two rows, once after the
 * server has been emptied and once with it stopped. Each time it checks the toast text and that
 * the row's download count text is unchanged, and at the end that the local model_table.db gained
 * no downloaded model. The @After method restarts the server because the test stops it.
 */
package com.ixvenia.rejoapplication.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.ListView.ModelPopularityListView;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.start.Screens;

/** A download the server refuses or never answers: the user is told, the count and My models stay as they were. */
@RunWith(RobolectricTestRunner.class)
public class CommunityModelAdapterTest {

    @After
    public void serverBack() {
        // The test stops BackendServer, so it is started again for whatever runs after it.
        BackendServer.start();
    }

    @Test
    public void refusedOrFailedDownloadChangesNothing() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        // Puts a model shared by partner on the server; smid is its id there.
        String smid = BackendServer.shareModel(BackendServer.userIdOf("partner"), "Gone", 42, "gone.db", new byte[]{1}, false);
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        main.findViewById(R.id.tab_item3).performClick();
        Screens.idle(50);
        RecyclerView list = popularList(main);
        // Waits until the adapter holds 4 rows, meaning the list has loaded from the server.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() == 4, 5000));
        ModelDBHelper myModels = new ModelDBHelper(app, "model_table.db");

        // the partner's share is gone from the server by now
        BackendServer.reset();
        // A download count of -1 confirms the reset removed the share.
        assertEquals(-1, BackendServer.downloadCount(smid));
        // Row 2 is pressed after the reset, so its download finds nothing on the server and the
        // server's refusal text is shown.
        row(list, 2).findViewById(R.id.download_btn).performClick();
        assertTrue(Screens.waitFor(() -> "The model does not exist".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The count text stays "0" because the download did not succeed.
        assertEquals("0", ((TextView) row(list, 2).findViewById(R.id.download_count)).getText().toString());

        // no answer at all
        BackendServer.stop();
        // With the server stopped, row 0's request gets no answer and ends in the timeout toast.
        row(list, 0).findViewById(R.id.download_btn).performClick();
        assertTrue(Screens.waitFor(() -> app.getString(R.string.Network_time_out).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Row 0 still shows 12, its count before the press.
        assertEquals("12", ((TextView) row(list, 0).findViewById(R.id.download_count)).getText().toString());
        // Neither model id 2001 nor any model of the download source type reached the local table.
        assertFalse(myModels.isContainModel("2001"));
        assertEquals(0, myModels.searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeDownload).size());
    }

    private static RecyclerView popularList(Activity main) {
        // The pager's children are searched because the popularity page is found by its view
        // class, not by its position.
        ViewGroup pager = main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ModelPopularityListView) {
                return pager.getChildAt(i).findViewById(R.id.recycle_view);
            }
        }
        throw new AssertionError("no popularity page");
    }

    private static View row(RecyclerView list, int position) {
        // Scrolls first so the row at position has a bound view holder; idle lets the layout run.
        list.scrollToPosition(position);
        Screens.idle(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
