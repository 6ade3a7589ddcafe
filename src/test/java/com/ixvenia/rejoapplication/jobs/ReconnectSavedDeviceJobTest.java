/*
 * Drives MainActivity twice under Robolectric with a saved device record and checks how showing it
 * treats that record. The first record leaves Main showing the not-connected text. The second
 * record differs in both its local name and its display name, and showing Main then throws. The
 * cause chain is unwrapped to an ExceptionInInitializerError, and the assertions check that
 * connectDevice in BluetoothControl set off BleControl's static initialiser, which failed with
 * IllegalArgumentException.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.start.Screens;

/**
 * Home's resume reconnects the saved GATT device. It stops where the connection needs
 * BleControl, whose service and characteristic UUIDs the code hides (UUID.fromString("")).
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectSavedDeviceJobTest {

    @Test
    public void resumeReconnectsTheSavedGattDeviceUpToTheHiddenUuids() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        // an advertising toy saved last time is not reconnected: it has no connection
        save(app, "GS22", "GS22 single");
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        assertEquals("No device connected", ((TextView) main.findViewById(R.id.connect_btn)).getText().toString());

        save(app, "GS23", "GS23 single (BLE)");
        // Any Throwable is accepted here, because the loop below digs the initialiser error out of
        // whatever wraps it.
        Throwable stop = assertThrows(Throwable.class, () -> Screens.show(new Intent(app, MainActivity.class)));
        // Walks the cause chain until it reaches an ExceptionInInitializerError or the end of the
        // chain. If no such error is found, stop is the innermost cause and the assertions below
        // fail.
        while (!(stop instanceof ExceptionInInitializerError) && stop.getCause() != null) {
            stop = stop.getCause();
        }
        assertTrue(stop.getCause() instanceof IllegalArgumentException);
        // The initialiser error's own stack shows which call first touched BleControl:
        // connectDevice in BluetoothControl.
        assertTrue(Arrays.stream(stop.getStackTrace()).anyMatch(
                e -> e.getMethodName().equals("connectDevice") && e.getClassName().endsWith("BluetoothControl")));
        // The stack of its cause shows that the failure came from BleControl's static initialiser,
        // <clinit>.
        assertTrue(Arrays.stream(stop.getCause().getStackTrace()).anyMatch(
                e -> e.getClassName().endsWith("BleControl") && e.getMethodName().equals("<clinit>")));
    }

    /**
     * Each call overwrites the same four device_info keys, so the second save replaces the first.
     * commit() writes synchronously, so the next Screens.show sees the new record.
     */
    private static void save(Application app, String name, String displayName) {
        app.getSharedPreferences("device_info", Context.MODE_PRIVATE).edit()
                .putInt("deviceId", 4).putString("address", "C0:FF:EE:00:00:04")
                .putString("localName", name).putString("displayName", displayName).commit();
    }
}
