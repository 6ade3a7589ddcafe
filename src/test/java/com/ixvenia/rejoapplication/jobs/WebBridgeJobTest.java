/*
 * Drives the portal page's JavaScript bridge from the Java side, the way the page's script would,
 * and checks what each call leaves behind. After signing in and opening the portal from the main
 * screen, the test takes the object registered on the WebView under the name "Android" and calls
 * its video, music and download methods with JSON strings. After each call the main looper is
 * idled, so queued work runs before the test reads the started intent, the shared SettingManager
 * fields, the last evaluated script, the toasts and the saved file. The download step runs the
 * looper one task at a time, so the text shown between callbacks can be collected.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.MusicActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.VideoActivity;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Tools.WebJavascriptInterface;
import com.ixvenia.rejoapplication.support.Session;
import com.liulishuo.filedownloader.FileDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.backend.BackendServer;
import standin.start.Screens;

/** The page's bridge opens the video player and the music player, and downloads a song with progress. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeJobTest {

    @Test
    public void bridgeOpensPlayersAndDownloads() throws Exception {
        Application app = Screens.prepare();
        CommunitySteps.downloadService();
        Session.signedIn("rejo", true);
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        main.findViewById(R.id.web_btn).performClick();
        RejoBaseActivity portal = (RejoBaseActivity) Screens.next();
        WebView web = portal.findViewById(R.id.webview);
        CommunitySteps.pageLoaded(web);
        // The shadow hands back the object added under "Android", cast to the app's bridge class,
        // so its methods are called directly with no script running.
        WebJavascriptInterface page = (WebJavascriptInterface) shadowOf(web).getJavascriptInterface("Android");

        // a video list, the second one tapped
        page.playVideoWithUrl("{\"index\":1,\"items\":["
                + "{\"videoFile\":\"https://video-host.example/v/1.mp4\",\"videoId\":1,\"videoName\":\"Free one\",\"videoImage\":\"\",\"isFree\":1,\"price\":0},"
                + "{\"videoFile\":\"https://video-host.example/v/2.mp4\",\"videoId\":2,\"videoName\":\"Paid one\",\"videoImage\":\"\",\"isFree\":0,\"price\":30}]}");
        // Idling lets work the call queued on the main thread run before the next started intent
        // is taken.
        Screens.idle(50);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The JSON's index and parsed list are expected in the shared SettingManager singleton:
        // index 1, and item 1 is the entry named "Paid one".
        assertEquals(1, SettingManager.getInstance().webVideoIndex);
        assertEquals("Paid one", SettingManager.getInstance().webVideoInfos.get(1).videoName);
        // a list the page got wrong opens nothing
        page.playVideoWithUrl("{\"index\":0}");
        Screens.idle(50);
        assertNull(shadowOf(app).getNextStartedActivity());

        // a song: the page's own sound is closed, the music player opens on it
        page.playWithUrl("{\"name\":\"Night Drive\",\"src\":\"https://audio-host.example/api/music/file/night-drive.wav\"}");
        Screens.idle(150);
        assertEquals("closeWindow('')", shadowOf(web).getLastEvaluatedJavascript());
        Intent music = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), music.getComponent().getClassName());
        assertEquals("Night Drive", music.getStringExtra("musicName"));

        // a download shows its progress, then lands in the app's cache under the page's name;
        // each callback comes as its own message and the screen is read after each one
        FileDownloader.disableAvoidDropFrame();
        // Avoid-drop-frame is off from the line above, so progress callbacks are not merged and
        // the loop below can see each one on screen.
        page.downloadWithUrl("{\"name\":\"Pulse Beat\",\"src\":\"https://audio-host.example/api/music/file/pulse-beat.wav\"}");
        Screens.idle(100);
        // Snapshot taken right after the download starts, where the Loading text is expected.
        StringBuilder shown = new StringBuilder(Screens.visibleText(portal));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Ten seconds of real time bound the wait, since the transfer runs off the main thread and
        // its callbacks reach the looper only as real time passes.
        long end = System.currentTimeMillis() + 10000;
        while (!app.getString(R.string.Download_finished).equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end) {
            // With nothing queued, a short real sleep gives background threads time to post.
            // Otherwise exactly one task runs and the screen text is appended, so a label that a
            // later callback replaces is still captured.
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
                shown.append(Screens.visibleText(portal));
            }
        }
        assertEquals(app.getString(R.string.Download_finished), ShadowToast.getTextOfLatestToast());
        assertTrue(shown.toString(), shown.toString().contains(app.getString(R.string.Loading)));
        // Only the "Downloading(" prefix is checked, so any progress figure inside the brackets
        // passes.
        assertTrue(shown.toString(), shown.toString().contains(app.getString(R.string.Downloading) + "("));
        // The file is expected in the app's cache under the page's name with a fixed prefix and
        // the .wav extension, byte for byte equal to the backend's source file.
        File saved = new File("data/data/" + app.getPackageName() + "/cache/GALAKU-Pulse Beat.wav");
        assertArrayEquals(Files.readAllBytes(new File(BackendServer.dataDir(), "backend/music/pulse-beat.wav").toPath()),
                Files.readAllBytes(saved.toPath()));
        // Once the download finishes, the last script run in the WebView must be an appCallJS(
        // call back to the page.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("appCallJS("));
        assertNull(portal.getLoadDialog());
    }
}
