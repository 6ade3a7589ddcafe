/*
 * Plays songs saved in the app's cache folder through MusicActivity with a paired toy and checks
 * that a song's loudness sets the toy's level A, along with play pressed before preparing,
 * seeking, deleting, loop mode kept in preferences, and stopping when the playing song is deleted.
 * download() places three audio files with staggered modification times, and each phase reads the
 * toy's frames from an index taken just before it. The steps build on each other: row positions
 * and item counts used later depend on the deletes done earlier.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MusicActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.MusicPlayerManager;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import standin.media.Speaker;
import standin.start.Screens;
import standin.toy.ToyDevice;

/** A downloaded song plays in MusicActivity and its loudness drives the toy; seek, loop, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.ShadowSpeakerVisualizer.class)
public class MusicJobTest {

    @Test
    public void songLoudnessDrivesToy() throws Exception {
        Application app = Screens.prepare();
        Speaker.install();
        Session.signedIn("rejo", false);
        // songs the music search downloaded: a steady bell, a beat with silent gaps, slow waves
        File bell = download(app, "morning-bell.wav", "Sine Band-Morning Bell.wav", 0);
        File beat = download(app, "pulse-beat.wav", "Low Hum-Pulse Beat.wav", 60000);
        File waves = download(app, "slow-waves.wav", "Sine Band-Slow Waves.wav", 120000);

        Activity main = DeviceSteps.home();
        ToyDevice toy = Pairing.pairNew(main, R.id.music_rl, "GS22", 7);
        main.findViewById(R.id.music_rl).performClick();
        Activity screen = Screens.next();
        assertTrue(screen instanceof MusicActivity);
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        // Three songs were placed, yet the adapter holds five items, so the list has two items
        // besides these files.
        assertEquals(5, list.getAdapter().getItemCount());

        // Frame index taken before playback, so only frames sent for this song are checked.
        int from = toy.getFrames().size();
        Ui.tap(DeviceSteps.row(list, 1).findViewById(R.id.cell_container));
        // the kit's play/pause tapped before the song is prepared: it plays once prepared
        screen.findViewById(R.id.control_play_pause).performClick();
        Screens.idle(900);
        assertTrue(MusicPlayerManager.getInstance().getIsPlaying());
        assertEquals("Morning Bell", text(screen.findViewById(R.id.music_player_kit), R.id.music_name));
        List<ToyDevice.Frame> bellFrames = toy.getFrames().subList(from, toy.getFrames().size());
        assertFalse(bellFrames.isEmpty());
        // Morning Bell is a steady tone, so every one of its frames must be at level 70 or more;
        // frame.toString() names the failing frame in the message.
        for (ToyDevice.Frame frame : bellFrames) {
            assertTrue(frame.toString(), frame.levelA >= 70);
        }

        // drag the song slider back to the start
        View slider = screen.findViewById(R.id.player_slider);
        // A touch at 5% of the slider's width seeks near the start, so the position must drop
        // below 300 ms.
        drag(slider, slider.getWidth() * 0.05f);
        Screens.idle(50);
        assertTrue(MusicPlayerManager.getInstance().getCurrentPosition() < 300);

        // long press on another song: delete it; its file goes, the bell plays on
        DeviceSteps.longPress(DeviceSteps.row(list, 3).findViewById(R.id.cell_container));
        Ui.popupItem(screen.getString(R.string.Delete));
        Screens.idle(100);
        assertFalse(waves.exists());
        assertTrue(bell.exists());
        // One of five items is gone, and the bell keeps playing because a different song was
        // deleted.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(MusicPlayerManager.getInstance().getIsPlaying());

        // loop mode: repeat one -> in order, kept in the settings; the beat follows the bell
        screen.findViewById(R.id.loop_btn).performClick();
        View kit = screen.findViewById(R.id.music_player_kit);
        assertEquals(screen.getString(R.string.shunxu_plan), text(kit, R.id.loop_title));
        // One tap sets loop mode 1 in the "setting" preferences; the default of -1 makes a missing
        // key fail.
        assertEquals(1, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("loop_mode", -1));
        from = toy.getFrames().size();
        // 2.5 s is enough here for the bell to end and in-order mode to move on to the next row,
        // Pulse Beat.
        Screens.idle(2500);
        assertEquals("Pulse Beat", text(kit, R.id.music_name));
        boolean silent = false;
        boolean loud = false;
        // The beat has silent gaps, so across its frames both level 0 and full level 100 must
        // occur; the flags are OR-ed over every frame since from.
        for (ToyDevice.Frame frame : toy.getFrames().subList(from, toy.getFrames().size())) {
            silent |= frame.levelA == 0;
            loud |= frame.levelA == 100;
        }
        assertTrue(silent && loud);

        // the song playing, picked and deleted: it stops, and so does the toy; the bell plays again
        Ui.tap(DeviceSteps.row(list, 2).findViewById(R.id.cell_container));
        // The beat is picked and given 300 ms to start, so the delete below hits the song that is
        // playing.
        Screens.idle(300);
        DeviceSteps.longPress(DeviceSteps.row(list, 2).findViewById(R.id.cell_container));
        Ui.popupItem(screen.getString(R.string.Delete));
        Screens.idle(300);
        assertFalse(beat.exists());
        // Deleting the playing song stops the player and drops the toy to level 0.
        assertFalse(MusicPlayerManager.getInstance().getIsPlaying());
        assertEquals(0, toy.getLevelA());
        // Row 1 is still the bell, as both deletes removed rows below it.
        Ui.tap(DeviceSteps.row(list, 1).findViewById(R.id.cell_container));
        Screens.idle(500);
        assertEquals("Morning Bell", text(kit, R.id.music_name));
        assertTrue(toy.getLevelA() >= 70);
    }

    /**
     * Copies a song from the directory named by the standin.data system property into the app's
     * cache folder under its listed name, replacing any earlier copy, then backdates its
     * modification time by age milliseconds. The kit shows "Morning Bell" for "Sine Band-Morning
     * Bell.wav", the part after the hyphen without the extension.
     */
    private static File download(Application app, String source, String name, long age) throws Exception {
        // A relative path, so it resolves against the test process's working directory.
        File downloads = new File("data/data/" + app.getPackageName() + "/cache");
        downloads.mkdirs();
        File file = new File(downloads, name);
        Files.copy(new File(System.getProperty("standin.data"), "backend/music/" + source).toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // An age of 60000 gives a time one minute before now.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down and an up at the same x, 50 ms apart and at mid-height, with no move events in
     * between; x is in the view's own coordinates.
     */
    private static void drag(View view, float x) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }
}
