/*
 * Follows the male Home's screen-image tile to WirelessActivity and up to the upload's first
 * device command. The tile starts MyPumbModelsActivity for a result. The test builds that screen
 * from the captured intent, picks "Pulse", and passes the result back to Main, which then starts
 * WirelessActivity. In the slot dialog, 0 and 11 are refused and 3 is accepted, and the send then
 * fails. The test unwraps that failure to check where it stopped. Native graphics mode is used
 * here, so views and bitmaps are drawn with real pixels.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.MyPumbModelsActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.WirelessActivity;
import com.ixvenia.rejoapplication.support.ModelLists;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import standin.start.Screens;
import standin.toy.ToyDevice;

/**
 * Send a pattern's picture to a slot of the device screen (WirelessActivity), from the
 * male Home's screen-image tile. It stops at the upload's first command (pump command 5), which
 * needs BleControl and its hidden UUIDs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceScreenImageJobTest {

    @Test
    public void pickedPatternGoesToTheSlotUpToTheHiddenUuids() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = Screens.prepare();
        Session.signedIn("rejo", true);
        new ToyDevice("GS22", 7, 80).powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        // Pairs the toy through the screen-image tile itself rather than the control tile.
        Pairing.pairFrom(main, R.id.shake_rl, "GS22");

        main.findViewById(R.id.shake_rl).performClick();
        ShadowActivity.IntentForResult pickIntent = shadowOf(main).getNextStartedActivityForResult();
        // The tile must start MyPumbModelsActivity for a result before any other screen.
        assertEquals(MyPumbModelsActivity.class.getName(), pickIntent.intent.getComponent().getClassName());
        Activity models = Robolectric.buildActivity(MyPumbModelsActivity.class, pickIntent.intent).setup().get();
        Pairing.pass(100);
        ModelLists.row(models, "Pulse").findViewById(R.id.cell_id).performClick();
        // Once the model list's result reaches Main, Main starts WirelessActivity, which
        // Screens.next then brings up.
        shadowOf(main).receiveResult(pickIntent.intent, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
        Activity wireless = Screens.next();
        assertEquals(WirelessActivity.class, wireless.getClass());
        Pairing.pass(300);

        wireless.findViewById(R.id.send_btn).performClick();
        Dialog slot = ShadowDialog.getLatestDialog();
        EditText number = slot.findViewById(R.id.dialog_edit_text);
        // Values 0 and 11 are each refused: the dialog stays open and shows its tip, and nothing
        // is sent.
        for (String wrong : new String[] {"0", "11"}) {
            number.setText(wrong);
            slot.findViewById(R.id.dialog_btn_ok).performClick();
            assertTrue(slot.isShowing());
            assertEquals(View.VISIBLE, slot.findViewById(R.id.dialog_tip_empty).getVisibility());
        }
        number.setText("3");
        // assertThrows catches the broadest type because the failure arrives wrapped in one or
        // more other throwables.
        Throwable stop = assertThrows(Throwable.class, () -> slot.findViewById(R.id.dialog_btn_ok).performClick());
        // Walks the cause chain down to the ExceptionInInitializerError, or to the end of the
        // chain if there is none. In that second case the next assert fails.
        while (!(stop instanceof ExceptionInInitializerError) && stop.getCause() != null) {
            stop = stop.getCause();
        }
        // A class initializer failed with IllegalArgumentException, and the stack shows the send
        // path went through didOutputText into sendPumpCmd.
        assertTrue(stop.getCause() instanceof IllegalArgumentException);
        assertTrue(Arrays.stream(stop.getStackTrace()).anyMatch(e -> e.getMethodName().equals("sendPumpCmd")));
        assertTrue(Arrays.stream(stop.getStackTrace()).anyMatch(e -> e.getMethodName().equals("didOutputText")));
    }
}
