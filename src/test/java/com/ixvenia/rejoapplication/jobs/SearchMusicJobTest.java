/*
 * Checks the music search flow end to end. MusicActivity lists two rows, and tapping the first
 * opens SearchMusicActivity for a result. A search fills the result rows, and tapping a found song
 * downloads its file into the cache and finishes the search screen. The test then passes the
 * search screen's result back to MusicActivity through receiveResult, after which the list has
 * three rows with the new song second. Before any screen opens, the download library's service is
 * built and bound so that the app's bind request is answered inside the test.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.ixvenia.rejoapplication.MusicActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SearchMusicActivity;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import standin.start.Screens;

/** Search the music API stand-in from the music list's header row and download a song into the list. */
@RunWith(RobolectricTestRunner.class)
public class SearchMusicJobTest {

    @Test
    public void searchAndDownload() throws Exception {
        Application app = Screens.prepare();
        // Registers a filesystem size for "/" through ShadowStatFs, so space queries made before
        // the download get non-zero figures.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // Must run before MusicActivity is shown, so the binding is in place before anything asks
        // for it.
        systemRunsDownloadService(app);
        Session.signedIn("rejo", false);
        Activity music = Screens.show(new Intent(app, MusicActivity.class));
        RecyclerView songs = music.findViewById(R.id.recycle_view);
        assertEquals(2, songs.getAdapter().getItemCount());

        Ui.tap(DeviceSteps.row(songs, 0).findViewById(R.id.cell_container));
        // Keeps the intent of the start-for-result call, which receiveResult needs later to route
        // the result back.
        Intent opened = shadowOf(music).peekNextStartedActivityForResult().intent;
        Activity search = Screens.next();
        assertTrue(search instanceof SearchMusicActivity);
        RecyclerView found = search.findViewById(R.id.recycle_view);

        search(search, "no such tune");
        // A search with no match still shows one row. The wait allows up to 10 s for the reply.
        assertTrue(Screens.waitFor(() -> found.getAdapter().getItemCount() == 1, 10000));
        search(search, "low hum");
        // "low hum" gives three rows. After 50 ms for binding, rows 0 and 1 are read.
        assertTrue(Screens.waitFor(() -> found.getAdapter().getItemCount() == 3, 10000));
        Screens.idle(50);
        assertEquals("Night Drive", ((TextView) DeviceSteps.row(found, 0).findViewById(R.id.music_name)).getText().toString());
        assertEquals("Pulse Beat", ((TextView) DeviceSteps.row(found, 1).findViewById(R.id.music_name)).getText().toString());

        // Tapping Pulse Beat downloads it, and the search screen has to finish within 15 s.
        Ui.tap(DeviceSteps.row(found, 1).findViewById(R.id.cell_container));
        assertTrue(Screens.waitFor(search::isFinishing, 15000));
        // The file must be in the app's cache directory and hold exactly the bytes of the
        // backend's pulse-beat.wav.
        File saved = new File("data/data/" + app.getPackageName() + "/cache/Low Hum-Pulse Beat.wav");
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("standin.data"), "backend/music/pulse-beat.wav").toPath()),
                Files.readAllBytes(saved.toPath()));

        // Delivers the search screen's result code and intent to MusicActivity through the request
        // captured earlier.
        shadowOf(music).receiveResult(opened, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Screens.idle(50);
        assertEquals(3, songs.getAdapter().getItemCount());
        assertEquals("Pulse Beat", ((TextView) DeviceSteps.row(songs, 1).findViewById(R.id.music_name)).getText().toString());
    }

    /**
     * The library's download service, which its own manifest declares: the system creates it
     * when the app binds it.
     */
    private static void systemRunsDownloadService(Application app) {
        // Creates the service directly and registers its onBind binder for this intent, so a
        // bindService call with a matching intent gets that binder.
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        Service service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    private static void search(Activity search, String words) {
        ((EditText) search.findViewById(R.id.edit_text)).setText(words);
        search.findViewById(R.id.search_button).performClick();
    }
}
