/*
 * Drives the page's JavaScript bridge, the object registered as "Android" on the portal's WebView,
 * with two downloadWithUrl requests, and checks that neither leaves a file in the app's cache
 * folder. A name with parent-directory steps is refused at once with a Download_failed toast and
 * no load dialog. A name whose source the server lacks shows the load dialog, which closes within
 * five seconds with no file written. The disk stats and the downloader's service binding are set
 * up before the portal opens, so the downloads can start.
 */
package com.ixvenia.rejoapplication.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.webkit.WebView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.support.Session;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.start.Screens;

/** Page downloads the app does not keep: a name that leaves the app's cache folder, and a file the server lacks. */
@RunWith(RobolectricTestRunner.class)
public class WebJavascriptInterfaceTest {

    @Test
    public void downloadsOutsideCacheOrMissingAreNotKept() throws Exception {
        Application app = Screens.prepare();
        // the phone runs FileDownloader's service in the app's process, and has room
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        Service service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, bind).create().get();
        // Binding to the separate-process service class now returns this locally built service's
        // binder, so FileDownloader's calls run in the test's own process.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        Session.signedIn("rejo", true);
        Screens.show(new Intent(app, MainActivity.class)).findViewById(R.id.web_btn).performClick();
        RejoBaseActivity portal = (RejoBaseActivity) Screens.next();
        WebView web = portal.findViewById(R.id.webview);
        // The page-start callback is invoked by hand with the last loaded URL, because the shadow
        // WebView loads nothing by itself.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        WebJavascriptInterface page = (WebJavascriptInterface) shadowOf(web).getJavascriptInterface("Android");
        String cache = "data/data/" + app.getPackageName() + "/cache/";

        page.downloadWithUrl("{\"name\":\"../../../escaped\",\"src\":\"https://audio-host.example/api/music/file/pulse-beat.wav\"}");
        Screens.idle(200);
        assertEquals(app.getString(R.string.Download_failed), ShadowToast.getTextOfLatestToast());
        // The path is built from the "GALAKU-" prefix, the requested name and the source's .wav
        // extension; the traversal name must not produce a file, inside or outside the cache.
        assertFalse(new File(cache + "GALAKU-../../../escaped.wav").exists());
        // No load dialog means the request was rejected before any download began.
        assertNull(portal.getLoadDialog());

        page.downloadWithUrl("{\"name\":\"Nothing\",\"src\":\"https://audio-host.example/api/music/file/nothing.wav\"}");
        Screens.idle(200);
        // This time the dialog appears, so the download really started before the missing source
        // ended it.
        assertTrue(portal.getLoadDialog() != null);
        assertTrue(Screens.waitFor(() -> portal.getLoadDialog() == null, 5000));
        assertFalse(new File(cache + "GALAKU-Nothing.wav").exists());
    }
}
