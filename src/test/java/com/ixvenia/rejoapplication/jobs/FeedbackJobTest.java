/*
 * Checks the feedback screen reached from Main's fourth tab. Submit first refuses empty text and
 * then text with no image, each time with its own toast. The character counter is checked along
 * the way. Two photos are then picked through the grid's first row, and the post must finish the
 * screen. The backend's newest feedback must then carry the user id, the content, one URL per
 * image, the OS type and the app version.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.FeedbackActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Picker;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.netease.nimlib.standin.ImServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.backend.BackendServer;
import standin.start.Screens;

/** Feedback text and images are uploaded and posted; no text or no image gives its toast. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

    @After
    public void tearDown() {
        // Resets ImServer's static state after the test, so its sessions do not carry into the
        // next test.
        ImServer.reset();
    }

    @Test
    public void postsTextWithUploadedImages() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_feedback).performClick();
        Activity feedback = Screens.next();
        assertEquals(FeedbackActivity.class, feedback.getClass());
        EditText text = feedback.findViewById(R.id.edit_text);
        View submit = feedback.findViewById(R.id.navi_right_text_item);

        submit.performClick();
        // With the text field empty, submit only shows the advice toast.
        assertEquals(feedback.getString(R.string.Input_your_advise), ShadowToast.getTextOfLatestToast());
        text.setText("The timer screen should remember the last model.");
        // The counter reads 48/300 because the sentence has 48 characters and the limit shown is
        // 300.
        assertEquals("48/300", ((TextView) feedback.findViewById(R.id.number_tv)).getText().toString());
        submit.performClick();
        assertEquals(feedback.getString(R.string.Please_choose_one_image_at_least), ShadowToast.getTextOfLatestToast());

        RecyclerView grid = feedback.findViewById(R.id.recycle_view);
        // Tapping the grid's first row opens the picker, and Picker.pick returns the two photos as
        // the user's choice.
        Ui.row(grid, 0).performClick();
        Picker.pick(Picker.photo("timer"), Picker.photo("models"));
        Screens.idle(200);
        // After two photos are picked, the grid's adapter reports three items.
        assertEquals(3, grid.getAdapter().getItemCount());
        submit.performClick();
        // Upload and post together get up to 8000 ms to finish the screen. If they take longer,
        // waitFor's false fails the test.
        assertTrue(Screens.waitFor(feedback::isFinishing, 8000));

        List<Map<String, String>> received = BackendServer.feedbacks();
        Map<String, String> posted = received.get(received.size() - 1);
        assertEquals("10001", posted.get("userId"));
        assertEquals("The timer screen should remember the last model.", posted.get("content"));
        // imageUrls is a comma-joined string, so two uploaded images give two parts.
        assertEquals(2, posted.get("imageUrls").split(",").length);
        assertEquals("1", posted.get("osType"));
        assertEquals("1.0.77", posted.get("appVersion"));
    }
}
