/*
 * Pairs a two-channel toy, then opens VideoActivity three times, each time with one WebVideoInfo
 * for video id 1, 9 or 3, marked not free at price 0, and checks what follows the server's
 * checkVideo answer. Id 1 keeps playing after a further second, with the balance still at 120 and
 * no dialog showing. Id 9 brings a "No such video" toast and no playback. Id 3 shows a dialog
 * whose agree button starts RechargeActivity, and the server then records no declined video for
 * this user. The open helper writes the shared SettingManager fields before the screen starts.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DataModels.WebVideoInfo;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.support.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import standin.backend.BackendServer;
import standin.media.RealVideoView;
import standin.start.Screens;
import standin.toy.ToyDevice;

/**
 * What the server's answer to checkVideo leads to: a free video plays uncharged (also on a
 * two-channel toy with no wave file for it), an unknown one plays nothing, recharge opens the
 * coins screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealVideoView.class)
public class VideoActivityTest {

    @Test
    public void checkVideoAnswers() throws Exception {
        Application app = Screens.prepare();
        // the phone's player plays any web video for 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        String me = Session.signedIn("rejo", true).userId;
        ToyDevice toy = new ToyDevice("GS08", 9, 80);
        // The toy is powered on before the pairing screen opens, so the scan can list it.
        toy.powerOn();
        Activity pairing = Screens.show(new Intent(app, AddDeviceActivity.class));
        RecyclerView devices = pairing.findViewById(R.id.recycle_view);
        // The device list fills asynchronously, so the test waits for adapter position 1, the row
        // whose connect button it presses.
        assertTrue(Screens.waitFor(() -> devices.findViewHolderForAdapterPosition(1) != null, 5000));
        devices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.connect_btn).performClick();
        // Confirms a two-channel toy is connected before the free video is played.
        assertEquals(RejoEnum.DeviceType.DeviceTypeTwo, SettingManager.getInstance().deviceType);

        Activity free = open(app, 1);
        VideoView freeView = free.findViewById(R.id.video_view);
        assertTrue(Screens.waitFor(() -> freeView.isPlaying(), 5000));
        // Waiting one more second shows playback carries on after the check rather than stopping.
        Screens.idle(1000);
        assertTrue(freeView.isPlaying());
        // The balance is still 120, so playing this video charged nothing.
        assertEquals(120, BackendServer.coins(me));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        Activity unknown = open(app, 9);
        assertTrue(Screens.waitFor(() -> "No such video".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(!((VideoView) unknown.findViewById(R.id.video_view)).isPlaying());

        open(app, 3);
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreed).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), next.getComponent().getClassName());
        // Choosing recharge leaves this user's declined-video list on the server empty.
        assertEquals(Collections.emptyList(), BackendServer.declinedVideos(me));
    }

    /** What the page's bridge hands over for one video, then the player opened on it, its surface shown. */
    private static Activity open(Application app, int videoId) throws Exception {
        // Only videoId and the names built from it change between calls; isFree and price are
        // always 0, so the server's answer alone decides each case.
        SettingManager.getInstance().webVideoInfos = Collections.singletonList(new WebVideoInfo(new JSONObject()
                .put("videoFile", "https://video-host.example/v/" + videoId + ".mp4").put("videoId", videoId)
                .put("videoName", "Video " + videoId).put("videoImage", "").put("isFree", 0).put("price", 0)));
        // Index 0 selects the single entry just stored.
        SettingManager.getInstance().webVideoIndex = 0;
        Activity video = Screens.show(new Intent(app, VideoActivity.class));
        VideoView view = video.findViewById(R.id.video_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks added or removed during surfaceCreated cannot break
        // the loop; surfaceChanged then passes the view's own size, as a real surface would after
        // creation.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
        return video;
    }
}
