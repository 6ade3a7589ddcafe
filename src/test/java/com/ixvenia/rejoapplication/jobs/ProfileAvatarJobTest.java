/*
 * Checks that an avatar picked on the profile screen reaches every place that stores it. The test
 * opens the profile from the main screen's fourth tab, checks the shown email and name, picks a
 * photo through the first list row and waits for the profile to close. It then compares the
 * uploaded file with the picked bytes, the avatar a second IM account sees, and the local user
 * table. Finally it hands the profile's result back to main. tearDown resets the IM server so
 * accounts made here do not carry into other tests.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.ProfileActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.DBHelper.UserDBHelper;
import com.ixvenia.rejoapplication.support.Picker;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.backend.BackendServer;
import standin.start.Screens;

/** The profile shows avatar, email and name; a picked avatar goes to NOS, NIM and the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAvatarJobTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void changesTheAvatarEverywhere() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.user_head).performClick();
        // Peeked, not consumed, so Screens.next can still open the profile and the same intent can
        // be passed to receiveResult at the end.
        Intent opened = Shadows.shadowOf(main).peekNextStartedActivity();
        Activity profile = Screens.next();
        assertEquals(ProfileActivity.class, profile.getClass());
        String text = Screens.visibleText(profile);
        assertTrue(text, text.contains("rejo@mail.example") && text.contains("rejo"));

        RecyclerView rows = profile.findViewById(R.id.recycle_view);
        Ui.tap(Ui.row(rows, 1));
        // Tapping row 1 starts no activity; only the row 0 tap leads to the picker.
        assertNull(Shadows.shadowOf(profile).peekNextStartedActivity());
        Ui.tap(Ui.row(rows, 0));
        File portrait = Picker.photo("portrait");
        Picker.pick(portrait);
        // Waits up to 8000 ms because the upload and updates finish asynchronously before the
        // profile closes itself.
        assertTrue(Screens.waitFor(profile::isFinishing, 8000));

        String url = BackendServer.headUrlOf("10001");
        assertNotNull(url);
        // Reading the head URL through Paths means it must be a file URI; its bytes must equal the
        // picked photo exactly.
        assertArrayEquals(Files.readAllBytes(portrait.toPath()), Files.readAllBytes(Paths.get(URI.create(url))));
        // A second account reads the avatar the way other users see it through the user service.
        StandInPeer partner = new StandInPeer("10002", BackendServer.tokenOf("10002"), "partner");
        assertEquals(url, partner.service(UserService.class).getUserInfo("10001").getAvatar());
        // The same account is checked in the local user table, which must hold the identical URL.
        assertEquals(url, new UserDBHelper(profile, "user_table.db").getMyUser().headUrl);

        ShadowActivity shadowProfile = Shadows.shadowOf(profile);
        assertEquals(Activity.RESULT_OK, shadowProfile.getResultCode());
        // Delivers the profile's RESULT_OK back to main; nothing is asserted afterwards, so this
        // step passes as long as main's result handling does not throw.
        Shadows.shadowOf(main).receiveResult(opened, shadowProfile.getResultCode(), shadowProfile.getResultIntent());
    }
}
