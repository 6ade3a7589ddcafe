package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.VideoActivity;
import com.ixvenia.rejoapplication.Tools.WebJavascriptInterface;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.backend.BackendServer;
import standin.media.RealVideoView;
import standin.start.Screens;
import standin.toy.ToyDevice;

/** A paid video is checked, paid and played with the toy following its wave files; one the coins don't cover offers recharge, and giving up tells the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealVideoView.class)
public class PaidVideoJobTest {

    @Test
    public void paidVideoPlaysWithToyAndUnaffordableOneIsDeclined() throws Exception {
        Application app = Screens.prepare();
        CommunitySteps.downloadService();
        CommunitySteps.videoPlayer(4000);
        String me = Session.signedIn("rejo", true).userId;
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        main.findViewById(R.id.reconnect_btn).performClick();
        ToyDevice toy = CommunitySteps.pairToy("GS22", 7);

        main.findViewById(R.id.web_btn).performClick();
        Activity portal = Screens.next();
        WebView web = portal.findViewById(R.id.webview);
        CommunitySteps.pageLoaded(web);
        WebJavascriptInterface page = (WebJavascriptInterface) shadowOf(web).getJavascriptInterface("Android");
        String files = "https://video.example/api/common/video/files/";
        page.playVideoWithUrl("{\"index\":0,\"items\":["
                + "{\"videoFile\":\"https://video-host.example/v/2.mp4\",\"videoId\":2,\"videoName\":\"Beach\",\"videoImage\":\"\",\"isFree\":0,\"price\":30,"
                + "\"vibrateWave\":\"" + files + "beach-vibrate.db\",\"pumpWave\":\"" + files + "beach-pump.db\"},"
                + "{\"videoFile\":\"https://video-host.example/v/3.mp4\",\"videoId\":3,\"videoName\":\"Night\",\"videoImage\":\"\",\"isFree\":0,\"price\":200}]}");
        Screens.idle(50);
        Activity video = Screens.next();
        assertTrue(video instanceof VideoActivity);
        CommunitySteps.surfacesReady(video.getWindow().getDecorView());
        int heard = toy.getFrames().size();

        // 30 of rejo's 120 coins pay for "Beach"; it plays, then the next one is checked:
        // 200 coins are more than rejo has left, so recharging is offered
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertEquals(90, BackendServer.coins(me));
        String shown = Screens.visibleText(video);
        assertTrue(shown, shown.contains(app.getString(R.string.Coin_not_enought)) && shown.contains(app.getString(R.string.Goto_recharge))
                && shown.contains(app.getString(R.string.No_recharge)));

        // meanwhile the toy followed the video's vibrate wave: 0.3 for its first 1.5 s, then 0.8, stopped at its end
        List<ToyDevice.Frame> frames = toy.getFrames().subList(heard, toy.getFrames().size());
        List<Integer> levels = new ArrayList<>();
        long at30 = -1;
        long at80 = -1;
        for (ToyDevice.Frame frame : frames) {
            if (levels.isEmpty() || levels.get(levels.size() - 1) != frame.levelA) {
                levels.add(frame.levelA);
                at30 = frame.levelA == 30 ? frame.uptimeMillis : at30;
                at80 = frame.levelA == 80 ? frame.uptimeMillis : at80;
            }
        }
        assertEquals(Arrays.asList(30, 80, 0), levels);
        assertTrue(at80 - at30 + " ms", Math.abs(at80 - at30 - 1500) <= 150);

        // no recharge: the server hears the user declined, the screen closes, nothing is charged
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(video.isFinishing());
        assertTrue(Screens.waitFor(() -> BackendServer.declinedVideos(me).equals(Collections.singletonList(3)), 3000));
        assertEquals(90, BackendServer.coins(me));
    }
}
