/*
 * Runs FeedbackActivity twice over. First, pasting 350 characters must keep the first 300 and the
 * counter must show 300/300. Second, when one of two picked photos is deleted before sending, the
 * send must end with the upload-failed toast, with no load dialog left and the screen still open,
 * and BackendServer must receive no new feedback. The @After hook resets ImServer for the next
 * test.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.support.Picker;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.netease.nimlib.standin.ImServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.backend.BackendServer;
import standin.start.Screens;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    /** A pasted text is cut to 300 characters; an image that can't be uploaded stops the post with its toast. */
    @Test
    public void longTextIsCutAndAFailedUploadPostsNothing() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        Screens.idle(500);
        EditText text = feedback.findViewById(R.id.edit_text);
        StringBuilder paste = new StringBuilder();
        // 35 × "0123456789" gives 350 characters, 50 more than the limit the assertions expect.
        for (int i = 0; i < 35; i++) {
            paste.append("0123456789");
        }
        text.setText(paste);
        assertEquals(paste.substring(0, 300), text.getText().toString());
        assertEquals("300/300", ((TextView) feedback.findViewById(R.id.number_tv)).getText().toString());

        RecyclerView grid = feedback.findViewById(R.id.recycle_view);
        // Tapping the grid's first cell starts the image pick, which Picker.pick answers with two
        // files.
        Ui.row(grid, 0).performClick();
        File gone = Picker.photo("deleted");
        Picker.pick(gone, Picker.photo("kept"));
        Screens.idle(200);
        // The file is removed only after it was picked, so the app still holds a path whose file
        // is gone when it uploads.
        assertTrue(gone.delete());
        // The count is taken before sending, so the check below compares against any feedback
        // already on the server rather than against zero.
        int posted = BackendServer.feedbacks().size();
        feedback.findViewById(R.id.navi_right_text_item).performClick();

        // Polls up to 5 s, because the failure toast arrives only after the upload attempt ends.
        assertTrue(Screens.waitFor(() -> feedback.getString(R.string.Upload_images_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(feedback.getLoadDialog());
        assertFalse(feedback.isFinishing());
        assertEquals(posted, BackendServer.feedbacks().size());
    }
}
