/*
 * Checks the music screen for a paired toy: the list of bundled songs, the player kit's title, and
 * the level the toy receives while a song plays. Speaker's Visualizer shadow supplies the output
 * loudness that playback produces, so a playing song puts the toy at 90 and pausing drops it to 0.
 * The name helper reads the title from either a list row or the player kit, because both use the
 * music_name view.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.PumpMusicActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.media.Speaker;
import standin.start.Screens;
import standin.toy.ToyDevice;

/** The male music screen plays the bundled songs and their loudness drives the toy; previous/next. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.ShadowSpeakerVisualizer.class)
public class PumpMusicJobTest {

    @Test
    public void bundledSongsDriveToy() throws Exception {
        Screens.prepare();
        Speaker.install();
        Session.signedIn("rejo", true);
        Activity main = DeviceSteps.home();
        ToyDevice toy = Pairing.pairNew(main, R.id.music_rl, "GS22", 9);
        main.findViewById(R.id.music_rl).performClick();
        Activity screen = Screens.next();
        assertTrue(screen instanceof PumpMusicActivity);
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        // The adapter holds five items: four songs plus a last row that has no cell_container.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() == 5, 5000));
        // A short idle lets the rows lay out before they are read.
        Screens.idle(50);
        assertEquals("Tone A", name(DeviceSteps.row(list, 0)));
        assertEquals("Tone G", name(DeviceSteps.row(list, 3)));
        assertNull(DeviceSteps.row(list, 4).findViewById(R.id.cell_container));

        // Row 1 holds Tone C, between Tone A at row 0 and Tone G at row 3.
        Ui.tap(DeviceSteps.row(list, 1).findViewById(R.id.cell_container));
        Screens.idle(500);
        View kit = screen.findViewById(R.id.music_player_kit);
        assertEquals("Tone C", name(kit));
        assertEquals(90, toy.getLevelA());

        // another song picked in the list, then the player's next and previous buttons
        Ui.tap(DeviceSteps.row(list, 3).findViewById(R.id.cell_container));
        Screens.idle(300);
        assertEquals("Tone G", name(kit));
        // Next from Tone G, the last song, wraps to Tone A, and previous then wraps back to Tone
        // G.
        kit.findViewById(R.id.control_next).performClick();
        Screens.idle(300);
        assertEquals("Tone A", name(kit));
        kit.findViewById(R.id.control_pre).performClick();
        Screens.idle(300);
        assertEquals("Tone G", name(kit));
        assertEquals(90, toy.getLevelA());

        kit.findViewById(R.id.control_play_pause).performClick();
        Screens.idle(300);
        // Play/pause on a playing song pauses it, and the toy falls to 0.
        assertEquals(0, toy.getLevelA());
    }

    private static String name(View view) {
        return ((TextView) view.findViewById(R.id.music_name)).getText().toString();
    }
}
