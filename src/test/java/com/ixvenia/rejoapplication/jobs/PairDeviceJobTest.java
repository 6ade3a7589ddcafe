/*
 * Starts with Bluetooth off and three powered toys and checks AddDeviceActivity: it asks to enable
 * Bluetooth, lists GS22 and GSA8 but not XY99, and shows the device count and a user count. Then
 * it pairs GS22 through the Pairing steps, checks what "device_info" holds and the main screen's
 * label, and that switching device leaves the toy at level 0 with a single frame received. count()
 * reads two backend JSON files so the expected user figure is derived rather than fixed.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ixvenia.rejoapplication.AddDeviceActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.backend.BackendServer;
import standin.start.Screens;
import standin.toy.ToyDevice;

/** AddDeviceActivity finds the listed toys, shows the server's user count and pairs the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class PairDeviceJobTest {

    @Test
    public void findsListedToysAndPairsTheTappedOne() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth off, so opening AddDeviceActivity must first request enabling instead of
        // scanning.
        shadowOf(adapter).setEnabled(false);
        ToyDevice gs22 = new ToyDevice("GS22", 7, 80);
        gs22.powerOn();
        // GSA8 and XY99 are powered too, so the scan sees three toys and only XY99 must stay off
        // the list.
        new ToyDevice("GSA8", 9, 40).powerOn();
        new ToyDevice("XY99", 3, 50).powerOn();

        Activity main = Screens.show(new Intent(app, MainActivity.class));
        main.findViewById(R.id.play_now_rl).performClick();
        Activity add = Screens.next();
        assertEquals(AddDeviceActivity.class, add.getClass());

        // Bluetooth is off: the app asks to switch it on, the user agrees, the scan starts.
        Intent enable = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is switched on before RESULT_OK is delivered, so Bluetooth is on when the
        // activity handles the result; no toast means no error was shown.
        shadowOf(adapter).setEnabled(true);
        shadowOf(add).receiveResult(enable, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Waits for the GSA8 row, labelled "dual A+B", while GS22 appears as "single".
        assertTrue(Screens.waitFor(() -> Screens.visibleText(add).contains("GSA8 dual A+B"), 5000));
        String seen = Screens.visibleText(add);
        assertTrue(seen, seen.contains("GS22 single"));
        assertFalse(seen, seen.contains("XY99"));
        // "2" counts the two listed toys, XY99 left out.
        assertEquals("2", ((TextView) add.findViewById(R.id.device_count)).getText().toString());
        // The expected figure is the sum of the users arrays in users.json and
        // miniprogram-users.json, e.g. 3 and 2 give "5".
        String users = String.valueOf(count("users.json") + count("miniprogram-users.json"));
        assertTrue(Screens.waitFor(() -> users.equals(((TextView) add.findViewById(R.id.count_title)).getText().toString()), 5000));
        add.finish();

        Pairing.pairFrom(main, R.id.play_now_rl, "GS22 single");
        // The paired toy's name, id and address are kept here; the defaults of "" and 0 make a
        // missing key fail.
        SharedPreferences saved = app.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        assertEquals("GS22", saved.getString("localName", ""));
        assertEquals(7, saved.getInt("deviceId", 0));
        assertEquals(gs22.getAddress(), saved.getString("address", ""));
        assertEquals("Device connected", ((TextView) main.findViewById(R.id.connect_btn)).getText().toString());

        // Switching device sends the paired toy its close command first.
        main.findViewById(R.id.quit_connect).performClick();
        Screens.next();
        Screens.idle(100);
        // After quit_connect the toy is in level mode at 0 and has received exactly one frame
        // since power-on.
        assertEquals(ToyDevice.MODE_LEVELS, gs22.getMode());
        assertEquals(0, gs22.getLevelA());
        assertEquals(1, gs22.getFrames().size());
    }

    private static int count(String file) throws Exception {
        String json = new String(Files.readAllBytes(new File(BackendServer.dataDir(), "backend/" + file).toPath()), "UTF-8");
        return new JSONObject(json).getJSONArray("users").length();
    }
}
