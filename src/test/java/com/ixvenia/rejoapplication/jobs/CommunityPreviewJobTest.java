package com.ixvenia.rejoapplication.jobs;

import static com.ixvenia.rejoapplication.jobs.CommunitySteps.communityList;
import static com.ixvenia.rejoapplication.jobs.CommunitySteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.ListView.ModelPopularityListView;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** A shared model's file is fetched (DBLoader) and its preview plays on the toy (ModelPlayer). */
@RunWith(RobolectricTestRunner.class)
public class CommunityPreviewJobTest {

    @Test
    public void previewPlaysOnToy() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.quit_connect).performClick();
        ToyDevice toy = CommunitySteps.pairToy("GS22", 7);

        main.findViewById(R.id.tab_item3).performClick();
        RecyclerView list = communityList(main, ModelPopularityListView.class);
        // a row shows its play button instead of the spinner once the model's file is fetched
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() == 3
                && row(list, 0).findViewById(R.id.play_btn_logo).getVisibility() == View.VISIBLE
                && row(list, 1).findViewById(R.id.play_btn_logo).getVisibility() == View.VISIBLE, 5000));

        // "Heartbeat" (20 s): two beats at full power, then 0.2
        row(list, 1).findViewById(R.id.play_btn).performClick();
        Screens.idle(1500);
        List<Integer> levels = Pairing.levelsSince(toy, 0);
        assertTrue(levels.toString(), levels.contains(100) && levels.contains(20));
        assertEquals("00:19", ((TextView) row(list, 1).findViewById(R.id.model_duration)).getText().toString());

        // another row switches the toy to that model ("Ocean waves" starts at 0.5)
        int heard = toy.getFrames().size();
        row(list, 0).findViewById(R.id.play_btn).performClick();
        Screens.idle(500);
        // the old one is stopped first
        assertEquals(0, toy.getFrames().get(heard).levelA);
        assertEquals(50, toy.getFrames().get(heard + 1).levelA);
        // the wave ebbs to 0 (after 3.7 s), and so does the toy
        Screens.idle(3500);
        List<Integer> ocean = Pairing.levelsSince(toy, heard + 1);
        assertTrue(ocean.toString(), ocean.indexOf(0) > 0);
        // the playing row again stops it
        row(list, 0).findViewById(R.id.play_btn).performClick();
        Screens.idle(100);
        int frames = toy.getFrames().size();
        assertEquals(0, toy.getLevelA());
        Screens.idle(1000);
        assertEquals(frames, toy.getFrames().size());
        assertNotEquals(View.VISIBLE, row(list, 0).findViewById(R.id.model_display_view).getVisibility());
    }
}
