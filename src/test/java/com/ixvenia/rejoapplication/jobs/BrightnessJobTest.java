/*
 * Checks the brightness HUD from the male Home screen. After sign-in and pairing, the brightness
 * button is clicked to open the HUD. A touch on its card must store the new level in the
 * setting_info preferences and resize the front bar. The touch is then expected to fail with a
 * chain of throwables while the pump command is sent, so the test checks both the stored result
 * and where the failure came from.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvenia.rejoapplication.Dialog.BrightnessHUD;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.start.Screens;
import standin.toy.ToyDevice;

/**
 * The device screen's brightness (BrightnessHUD, from the male Home's brightness button,
 * which shows only for the colour-screen pump, a GATT device). Dragging stores the level and sends
 * pump command 7, which stops at BleControl's hidden UUIDs.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightnessJobTest {

    @Test
    public void dragStoresTheLevelAndSendsItUpToTheHiddenUuids() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", true);
        new ToyDevice("GS22", 7, 80).powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.control_rl, "GS22");
        // The button is INVISIBLE, yet performClick below still calls its listener.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.brightness_btn).getVisibility());

        main.findViewById(R.id.brightness_btn).performClick();
        Screens.idle(100);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof BrightnessHUD && hud.isShowing());
        View card = hud.findViewById(R.id.card_view);
        View front = hud.findViewById(R.id.progress_front);
        // The front bar starts at 60% of a 200 dp height, with one pixel allowed for rounding.
        assertEquals(Dimen.dpToPixel(200 * 0.6f), front.getLayoutParams().height, 1);

        long now = SystemClock.uptimeMillis();
        // The touch lands a quarter of the way down the card; the expected level is 1 − 0.25 =
        // 0.75.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, card.getHeight() * 0.25f, 0);
        Throwable stop = assertThrows(Throwable.class, () -> card.dispatchTouchEvent(down));
        // Walks the cause chain until it reaches an ExceptionInInitializerError, or stops at the
        // innermost throwable if there is none.
        while (!(stop instanceof ExceptionInInitializerError) && stop.getCause() != null) {
            stop = stop.getCause();
        }
        assertTrue(stop.getCause() instanceof IllegalArgumentException);
        // A sendPumpCmd frame in the trace ties the failure to sending the pump command rather
        // than to the drag handling.
        assertTrue(Arrays.stream(stop.getStackTrace()).anyMatch(e -> e.getMethodName().equals("sendPumpCmd")));
        // The level is already stored even though the touch threw, so the preference write comes
        // before the command is sent.
        assertEquals(0.75f, app.getSharedPreferences("setting_info", Context.MODE_PRIVATE).getFloat("brightness", 0), 0.01f);
        assertEquals(Dimen.dpToPixel(200 * 0.75f), front.getLayoutParams().height, 1);
    }
}
