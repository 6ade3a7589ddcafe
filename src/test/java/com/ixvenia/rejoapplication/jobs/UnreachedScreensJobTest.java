package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MediaTestActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoWebViewActivity;
import com.ixvenia.rejoapplication.VideoActivity;
import com.ixvenia.rejoapplication.DBHelper.WebLinkDBHelper;
import com.ixvenia.rejoapplication.support.Finger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.start.Screens;

/**
 * MediaTestActivity and RejoWebViewActivity, which nothing starts, open from the host's
 * intent: the media list offers its three videos and three songs and a video opens the player;
 * the web screen loads its page and the addresses typed in its search bar (an address without a
 * scheme gets http://, an empty one is ignored), keeping them in its link history.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensJobTest {

    @Test
    public void mediaTestAndWebScreensOpen() throws Exception {
        Application app = Screens.prepare();

        Activity media = Screens.show(new Intent(app, MediaTestActivity.class));
        RecyclerView list = media.findViewById(R.id.recycle_view);
        assertEquals(6, list.getAdapter().getItemCount());
        String shown = Screens.visibleText(media);
        assertTrue(shown, shown.contains("demo_video1") && shown.contains("1998KINAKONE"));
        Finger.tap(list.getChildAt(1));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://video-host.example/home/demo_video2.mp4", player.getStringExtra("videoUrl"));

        Activity web = Screens.show(new Intent(app, RejoWebViewActivity.class).putExtra("webUrl", "https://video.example/portal"));
        WebView page = web.findViewById(R.id.webview);
        assertEquals("https://video.example/portal", shadowOf(page).getLastLoadedUrl());
        EditText address = web.findViewById(R.id.edit_text);
        address.setText("share.example/list");
        web.findViewById(R.id.search_button).performClick();
        assertEquals("http://share.example/list", shadowOf(page).getLastLoadedUrl());
        address.setText("");
        web.findViewById(R.id.search_button).performClick();
        assertEquals("http://share.example/list", shadowOf(page).getLastLoadedUrl());
        List<String> history = new WebLinkDBHelper(app, "weblink_table.db").getUrls();
        assertTrue(history.toString(), history.containsAll(List.of("https://video.example/portal", "http://share.example/list")));
        assertEquals(2, history.size());
    }
}
