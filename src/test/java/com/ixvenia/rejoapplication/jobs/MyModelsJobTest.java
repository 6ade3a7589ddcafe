/*
 * Seeds model_table.db with three created models and one downloaded one, pairs a powered toy, then
 * opens the models screen and walks its pages. The classic page's preview must reach the toy and
 * stop on a second tap, the third page must list the downloaded model, and the created page is
 * checked for order, Top, a double delete and share. names() reads the visible order of the
 * created list as a comma-joined string so each step compares against one value, and the delete is
 * also checked in the database.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum.ModelSourceType;
import com.ixvenia.rejoapplication.support.ModelLists;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** My models (female): three pages, preview to the toy, sort, delete and share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MyModelsJobTest {

    @Test
    public void pagesPreviewSortDeleteAndShare() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        // These values match the newest-first order the created page shows: Delta 2500, Beta 2000,
        // Alpha 1000.
        ModelLists.store(app, "model_table.db", "Alpha", ModelSourceType.ModelSourceTypeCreated, 1000, 0.3f, 0.3f, 0.6f);
        ModelLists.store(app, "model_table.db", "Beta", ModelSourceType.ModelSourceTypeCreated, 2000, 0.5f, 0.5f);
        ModelLists.store(app, "model_table.db", "Delta", ModelSourceType.ModelSourceTypeCreated, 2500, 0.4f);
        ModelLists.store(app, "model_table.db", "Gamma", ModelSourceType.ModelSourceTypeDownload, 3000, 0.7f);
        // Powered on so that pairFrom can find GS22 with id 7 when pairing from the my-models
        // button.
        ToyDevice toy = new ToyDevice("GS22", 7, 80);
        toy.powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.my_model_rl, "GS22");
        main.findViewById(R.id.my_model_rl).performClick();
        Activity models = Screens.next();
        ViewPager pager = models.findViewById(R.id.viewPager);

        // classic page: the system models, installed on first opening; a preview plays on the toy
        assertNotNull(ModelLists.row(models, "Wave"));
        View pulse = ModelLists.row(models, "Pulse");
        pulse.findViewById(R.id.play_btn).performClick();
        // The frame index is taken right after play, and the frames of the next 1.2 s must hold
        // both 100 and 20.
        int from = toy.getFrames().size();
        Screens.idle(1200);
        List<Integer> levels = Pairing.levelsSince(toy, from);
        assertTrue(levels.toString(), levels.contains(100) && levels.contains(20));
        // Tapping play on the same row again stops the preview, and within 200 ms the toy is back
        // at level 0.
        ModelLists.row(models, "Pulse").findViewById(R.id.play_btn).performClick();
        Screens.idle(200);
        assertEquals(0, toy.getLevelA());

        models.findViewById(R.id.segment_item3).performClick();
        // The third segment is pager page 2, counting from zero.
        assertEquals(2, pager.getCurrentItem());
        Screens.idle(300);
        assertNotNull(ModelLists.row(models, "Gamma"));

        // created page, newest first; "Top" swaps the third row, Alpha, with the first, Beta is deleted
        models.findViewById(R.id.segment_item2).performClick();
        assertEquals(1, pager.getCurrentItem());
        Screens.idle(300);
        // The created page's RecyclerView is found as the parent of a row, so names() reads only
        // that page.
        RecyclerView created = (RecyclerView) ModelLists.row(models, "Alpha").getParent();
        assertEquals("Delta,Beta,Alpha", names(created));
        // Top on Alpha swaps it with the first row: "Delta,Beta,Alpha" becomes "Alpha,Beta,Delta",
        // with Beta unmoved; a second Top on the row already first leaves the order as it is.
        ModelLists.row(models, "Alpha").findViewById(R.id.sort_btn).performClick();
        Screens.idle(300);
        assertEquals("Alpha,Beta,Delta", names(created));
        ModelLists.row(models, "Alpha").findViewById(R.id.sort_btn).performClick();
        Screens.idle(300);
        assertEquals("Alpha,Beta,Delta", names(created));
        // a second tap on the same delete button, before the row has gone, changes nothing more
        View deleteBeta = ModelLists.row(models, "Beta").findViewById(R.id.delete_btn);
        deleteBeta.performClick();
        deleteBeta.performClick();
        Screens.idle(300);
        assertEquals("Alpha,Delta", names(created));
        // The database must agree with the list: two created models remain, neither is Beta, and
        // the message joins both names for a failure.
        List<ModelInfo> stored = new ModelDBHelper(app, "model_table.db").searchItemsByType(ModelSourceType.ModelSourceTypeCreated);
        assertEquals(2, stored.size());
        assertTrue(stored.get(0).name + stored.get(1).name, !"Beta".equals(stored.get(0).name) && !"Beta".equals(stored.get(1).name));

        ModelLists.row(models, "Alpha").findViewById(R.id.share_btn).performClick();
        // Sharing finishes asynchronously, so the test polls up to 10 s for the "Shared" toast
        // before checking the shared state.
        assertTrue(Screens.waitFor(() -> "Shared".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(ModelLists.isShared("Alpha", app));
    }

    /**
     * Joins the model_name texts of the attached children in child order, e.g. three rows give
     * "Delta,Beta,Alpha"; children without a model_name view are skipped, and only rows currently
     * laid out are counted.
     */
    private static String names(RecyclerView rows) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.model_name);
            if (name != null) {
                out.append(out.length() > 0 ? "," : "").append(name.getText());
            }
        }
        return out.toString();
    }
}
