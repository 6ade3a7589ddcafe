/*
 * Writes small files with fixed modification times into the app's cache and Music folders and into
 * external Music, then reads them through LocalMusicManager. getAppDownloadSongs must list only
 * the cache's audio files, newest first. It splits each name at the dash into singer and name, and
 * gives every song a non-zero id that stays the same when the list is read again. getSexyMusics
 * must name each GALAKU track once across all three folders.
 */
package com.ixvenia.rejoapplication.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.Environment;

import com.ixvenia.rejoapplication.DataModels.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.start.Screens;

/** LocalMusicManager: the downloaded songs of the app's cache folder, and the GALAKU tracks of every music folder. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicManagerTest {

    @Test
    public void downloadedSongsAreTheCacheAudioFilesNewestFirst() throws Exception {
        Application app = Screens.prepare();
        String cache = "data/data/" + app.getPackageName() + "/cache/";
        save(cache + "Singer-Night Drive.mp3", 1000);
        save(cache + "GALAKU-Pulse Beat.wav", 3000);
        save(cache + "Solo.m4a", 2000);
        // notes.txt is the newest file at 4000 but is not audio, and broken.mp3 is empty; neither
        // may appear.
        save(cache + "notes.txt", 4000);
        new File(cache + "broken.mp3").createNewFile();

        LocalMusicManager manager = new LocalMusicManager();
        List<Song> songs = manager.getAppDownloadSongs(app);
        List<String> shown = new ArrayList<>();
        for (Song song : songs) {
            shown.add(song.singer + "/" + song.name);
            assertNotEquals(0, song.id);
        }
        // Sorted by modification time, 3000, 2000, then 1000. Solo.m4a has no dash, so its singer
        // is empty and it shows as "/Solo".
        assertEquals(Arrays.asList("GALAKU/Pulse Beat", "/Solo", "Singer/Night Drive"), shown);
        // ids stay when the list is read again, so a song keeps its place in the player
        assertEquals(songs.get(2).id, manager.getAppDownloadSongs(app).get(2).id);
        // Two different songs must not share an id.
        assertNotEquals(songs.get(0).id, songs.get(1).id);
    }

    @Test
    public void galakuTracksOfEveryFolderAreNamedOnce() throws Exception {
        Application app = Screens.prepare();
        save("data/data/" + app.getPackageName() + "/cache/GALAKU-Pulse Beat.wav", 1000);
        save("data/data/" + app.getPackageName() + "/cache/Singer-Night Drive.mp3", 1000);
        save("data/data/" + app.getPackageName() + "/Music/GALAKU-Slow Waves.mp3", 1000);
        String phoneMusic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/";
        save(phoneMusic + "2000-GALAKU-Pulse Beat.wav", 1000);
        save(phoneMusic + "3000-GALAKU-Morning Bell.mp3", 1000);

        // Pulse Beat is in the cache and, with a "2000-" prefix, in external Music, yet it is
        // named once. Night Drive is left out because it carries no GALAKU mark. The order follows
        // cache, app Music, then external Music.
        assertEquals(Arrays.asList("Pulse Beat", "Slow Waves", "Morning Bell"), new LocalMusicManager().getSexyMusics(app));
    }

    private static void save(String path, long modified) throws Exception {
        File file = new File(path);
        // Creates missing folders so that any path in the tests can be written.
        file.getParentFile().mkdirs();
        // Three bytes keep the file non-empty. The modification time set next is what the
        // newest-first order sorts on.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        file.setLastModified(modified);
    }
}
