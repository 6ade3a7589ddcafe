/*
 * Checks that the control panel shown over the portal page sets the output level of a paired toy.
 * The toy is paired through the main screen's reconnect button before the portal opens, and every
 * check reads the levels it received. The touch helper builds drags as down, move and up on one
 * vertical line. The slider, burst, model picker and cancel steps run in an order where each one
 * starts from the level the previous step left. Model playback is read by noting how many frames
 * the toy had before the result is delivered and looking only at the frames after that.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.MyModelsActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** The control panel over the video portal drives the toy: slider, burst (baozou) and a picked model. */
@RunWith(RobolectricTestRunner.class)
public class WebControlPanelJobTest {

    @Test
    public void panelDrivesToy() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", true);
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        main.findViewById(R.id.reconnect_btn).performClick();
        // Paired after the reconnect tap, before the portal opens. The returned toy keeps the
        // current level and every frame it was sent.
        ToyDevice toy = CommunitySteps.pairToy("GS22", 7);
        main.findViewById(R.id.web_btn).performClick();
        Activity portal = Screens.next();
        WebView web = portal.findViewById(R.id.webview);
        CommunitySteps.pageLoaded(web);

        // "Control" slides the panel up over the page
        View panelView = portal.findViewById(R.id.web_playnow_view);
        portal.findViewById(R.id.menu_btn4).performClick();
        Screens.idle(400);
        // A negative translation means the panel moved up from its rest place once the 400 ms
        // slide finished.
        assertTrue(panelView.getTranslationY() < 0);

        // the slider, half way up; a touch beside it changes nothing
        View panel = portal.findViewById(R.id.control_pannel);
        View slider = panel.findViewById(R.id.slider_container);
        int thumb = panel.findViewById(R.id.slider_id).getLayoutParams().height;
        float x = slider.getLeft() + slider.getWidth() / 2f;
        // The thumb's centre can travel the container height minus the thumb height, so its
        // midpoint is the top, plus half a thumb, plus half that travel. For example, top 100,
        // height 300 and thumb 60 give 100 + 30 + 120 = 250.
        float half = slider.getTop() + thumb / 2f + (slider.getHeight() - thumb) / 2f;
        // The drag starts one pixel inside the slider's bottom edge, so the down lands in the
        // container, and ends at the midpoint, which gives level 50.
        touch(panel, x, slider.getBottom() - 1, half);
        Screens.idle(300);
        assertEquals(50, toy.getLevelA());
        // The drag is 12 px right of the slider and covers nearly its full height, yet the level
        // must stay 50.
        touch(panel, slider.getRight() + 12, slider.getTop() + 5, slider.getBottom() - 5);
        Screens.idle(300);
        assertEquals(50, toy.getLevelA());

        // burst: full power until tapped again, then the slider's level
        panel.findViewById(R.id.menu_icon2).performClick();
        Screens.idle(300);
        assertEquals(100, toy.getLevelA());
        // Burst holds level 100; the second tap returns to 50, so the slider's level is kept while
        // burst runs.
        panel.findViewById(R.id.menu_icon2).performClick();
        Screens.idle(300);
        assertEquals(50, toy.getLevelA());

        // models: My models opens for picking; the first classic one ("Wave", from 0.5 up) plays
        panel.findViewById(R.id.menu_icon3).performClick();
        // The panel asks for a result from MyModelsActivity. The test builds that screen itself
        // from the captured intent, since Robolectric does not launch started activities.
        ShadowActivity.IntentForResult pick = shadowOf(portal).getNextStartedActivityForResult();
        assertEquals(MyModelsActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity models = Robolectric.buildActivity(MyModelsActivity.class, pick.intent).setup().get();
        Screens.idle(50);
        RecyclerView classics = CommunitySteps.myModelsList(models, 0);
        CommunitySteps.row(classics, 0).findViewById(R.id.cell_id).performClick();
        assertTrue(models.isFinishing());
        // Frames already sent are counted so only those caused by the chosen model are read
        // afterwards.
        int heard = toy.getFrames().size();
        shadowOf(portal).receiveResult(pick.intent, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
        // About 1050 ms covers the first several points at one per 100 ms.
        Screens.idle(1050);
        List<Integer> levels = new ArrayList<>();
        for (ToyDevice.Frame frame : toy.getFrames().subList(heard, toy.getFrames().size())) {
            levels.add(frame.levelA);
        }
        // its first point, 0.5, is the level already running; then one point each 100 ms
        assertEquals(Arrays.asList(58, 65, 73, 79, 85), levels.subList(0, 5));

        // "Cancel all" stops the toy; a model picked after it plays again from its first point
        panel.findViewById(R.id.menu_icon1).performClick();
        Screens.idle(300);
        panel.findViewById(R.id.menu_icon3).performClick();
        pick = shadowOf(portal).getNextStartedActivityForResult();
        models = Robolectric.buildActivity(MyModelsActivity.class, pick.intent).setup().get();
        Screens.idle(50);
        CommunitySteps.row(CommunitySteps.myModelsList(models, 0), 0).findViewById(R.id.cell_id).performClick();
        heard = toy.getFrames().size();
        shadowOf(portal).receiveResult(pick.intent, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
        Screens.idle(1050);
        levels.clear();
        for (ToyDevice.Frame frame : toy.getFrames().subList(heard, toy.getFrames().size())) {
            levels.add(frame.levelA);
        }
        // After Cancel all, the model's first point (0.5, level 50) is no longer the running
        // level, so it shows up as a frame. Math.min keeps subList from throwing when fewer than
        // five frames arrived, so the assert reports the list instead.
        assertEquals(Arrays.asList(50, 58, 65, 73, 79), levels.subList(0, Math.min(5, levels.size())));
    }

    /**
     * All three events share one down time. The move comes 50 ms in at the vertical midpoint, so
     * the view sees motion before the up at 100 ms.
     */
    private static void touch(View view, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
