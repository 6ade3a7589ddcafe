/*
 * Checks the update prompt shown when MainActivity starts, against the versions the backend
 * reports through setAndroidVersion. A first value of 77 brings no dialog within 2 s, while 78
 * brings the update_tip dialog. With a second value of 1, agreeing opens the store page and the
 * app keeps running; with 2, cancelling finishes the screen and kills the process. start clears
 * earlier dialogs before each launch, so awaitPrompt sees only the dialog of that launch.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.backend.BackendServer;
import standin.start.Screens;

/** A newer version from getAndroidVersionInfo brings the update dialog at start; cancelling a forced one exits. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptJobTest {

    @Test
    public void newerVersionPromptsAndForcedCancelExits() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);

        BackendServer.setAndroidVersion(77, 2);
        Activity same = start();
        // assertFalse on a 2 s wait means no dialog appears while the reported version is 77.
        assertFalse(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null, 2000));

        BackendServer.setAndroidVersion(78, 1);
        Activity optional = start();
        Dialog prompt = awaitPrompt();
        // The reported release notes must appear on screen, line break included.
        assertTrue(Screens.visibleText(optional).contains("1. Bug fixes\n2. Smoother experience"));
        prompt.findViewById(R.id.btn_agreed).performClick();
        Intent store = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Agreeing opens the market details page for the app's package, and the process must not
        // be killed.
        assertEquals("market://details?id=com.ixvenia.rejoapplication", store.getDataString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        BackendServer.setAndroidVersion(78, 2);
        Activity forced = start();
        awaitPrompt().findViewById(R.id.btn_cancel).performClick();
        assertTrue(forced.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private Activity start() throws Exception {
        // Without the reset, a dialog from an earlier launch would satisfy the wait in
        // awaitPrompt.
        ShadowDialog.reset();
        return Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private Dialog awaitPrompt() {
        // Waits up to 5 s for a showing dialog, then requires its title to be update_tip, so no
        // other dialog can pass as the prompt.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.dialog_title)).getText().toString()
                .equals(dialog.getContext().getString(R.string.update_tip)));
        return dialog;
    }
}
