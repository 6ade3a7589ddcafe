/*
 * Walks the Home menu dialog item by item with a paired toy. The first icon opens TimingActivity,
 * and the second starts a share chooser whose text carries the account. The fourth sends the toy
 * its stop and relabels itself, then opens AddDeviceActivity. The third turns Bluetooth off, and
 * once off it asks to turn Bluetooth on. The menu helper reopens the dialog from group_menu before
 * each group, because items such as the first finish it. The close step runs while the radio is
 * still on, because it counts a frame the toy must receive.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixvenia.rejoapplication.AddDeviceActivity;
import com.ixvenia.rejoapplication.Dialog.HomeDialogMenu;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.TimingActivity;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** The female Home menu: timers, share, Bluetooth off/on, close and open the device. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuJobTest {

    @Test
    public void menuItems() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = DeviceSteps.home();
        // Pairs a new toy with 2 as its second argument; the returned ToyDevice records every
        // frame it receives.
        ToyDevice toy = Pairing.pairNew(main, R.id.play_now_rl, "GS22", 2);

        Activity menu = menu(main);
        menu.findViewById(R.id.dialog_menu_icon1).performClick();
        // The timer item closes the dialog before TimingActivity starts.
        assertTrue(menu.isFinishing());
        assertEquals(TimingActivity.class.getName(), Screens.next().getClass().getName());

        menu = menu(main);
        menu.findViewById(R.id.dialog_menu_icon2).performClick();
        // Waits 600 ms before taking the started intent, so the chooser is only looked for after
        // that time.
        Screens.idle(600);
        Intent share = DeviceSteps.takeStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String url = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The whole URL is the failure message, so a failure shows what was actually shared.
        assertTrue(url, url.contains("account=10001"));

        // close the device: the toy gets its stop, the entry now opens a device
        menu = menu(main);
        TextView deviceTitle = menu.findViewById(R.id.dialog_menu_title4);
        assertEquals(app.getString(R.string.close_device), deviceTitle.getText().toString());
        // Frames are counted before the click so the check below can require exactly one new
        // frame, the stop.
        int frames = toy.getFrames().size();
        menu.findViewById(R.id.dialog_menu_icon4).performClick();
        Screens.idle(100);
        assertEquals(frames + 1, toy.getFrames().size());
        assertEquals(0, toy.getLevelA());
        assertNull(BluetoothControl.getInstance().getCurrentDeviceInfo());
        // The same TextView reference is read again, so the open dialog must relabel its entry in
        // place without being reopened.
        assertEquals(app.getString(R.string.open_device), deviceTitle.getText().toString());
        // The second click on the relabelled entry must open pairing, not close again.
        menu.findViewById(R.id.dialog_menu_icon4).performClick();
        assertEquals(AddDeviceActivity.class.getName(), Screens.next().getClass().getName());

        // Bluetooth off, then the request to turn it on again
        menu = menu(main);
        // menu_blue_h is the icon expected while the adapter is on.
        assertEquals(R.mipmap.menu_blue_h, DeviceSteps.imageOf(menu.findViewById(R.id.dialog_menu_icon3)));
        menu.findViewById(R.id.dialog_menu_icon3).performClick();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertFalse(adapter.isEnabled());
        // The icon is checked only after this STATE_OFF broadcast is sent by hand, so the menu's
        // switch to menu_blue is tied to that broadcast.
        DeviceSteps.bluetoothStateBroadcast(BluetoothAdapter.STATE_OFF);
        assertEquals(R.mipmap.menu_blue, DeviceSteps.imageOf(menu.findViewById(R.id.dialog_menu_icon3)));
        menu.findViewById(R.id.dialog_menu_icon3).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, DeviceSteps.peekStarted().getAction());
    }

    /**
     * Clicks group_menu on Home and returns the dialog that opens, failing if the next screen is
     * not a HomeDialogMenu.
     */
    private static Activity menu(Activity main) throws Exception {
        main.findViewById(R.id.group_menu).performClick();
        Activity menu = Screens.next();
        assertTrue(menu instanceof HomeDialogMenu);
        return menu;
    }
}
