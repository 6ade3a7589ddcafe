/*
 * Exercises the male Home screen with one paired toy. The status label goes from unconnected to
 * connected, and the promo VideoView is set to the raw video2 clip and starts over from its
 * completion listener. The web and reconnect buttons start VideoWebActivity and AddDeviceActivity.
 * The first press of wifi_btn puts a level-0 frame for the toy on the air through BLE advertising
 * and disables the adapter. Once the off state is broadcast, the button shows its off icon, and a
 * second press requests enabling. Playback is checked on a MediaPlayer built in the test, since
 * the shadow player needs registered media info to reach an end.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvenia.rejoapplication.AddDeviceActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.VideoWebActivity;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import standin.start.Screens;
import standin.toy.ToyDevice;

/**
 * The male Home's promo video loops, its status label and reconnect button open pairing,
 * its web button the video page; with the male Bluetooth button of the Home menu (as in
 * HomeMenuJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MaleHomeJobTest {

    @Test
    public void videoStatusAndBluetooth() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", true);
        Activity main = DeviceSteps.home();
        assertEquals(app.getString(R.string.Unconnect_device), text(main, R.id.status_label));
        // The web button stays invisible on the male Home.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.web_btn).getVisibility());
        // Pairs through the status label rather than play_now_rl, with 8 as the toy's second
        // argument.
        ToyDevice toy = Pairing.pairNew(main, R.id.status_label, "GS22", 8);
        assertEquals(app.getString(R.string.Connected_device), text(main, R.id.status_label));

        // the promo video plays, and starts over when it reaches its end
        VideoView video = main.findViewById(R.id.video_view);
        ShadowVideoView shadowVideo = shadowOf(video);
        Uri clip = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.video2);
        assertEquals(clip.toString(), shadowVideo.getVideoURIString());
        // START means play was requested on the VideoView after the clip was set.
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        // Registers a 3000 ms duration and no preparation delay for the clip, so the shadow player
        // can prepare it and play it to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The VideoView's listener gets this player, so the assertion checks that the listener
        // restarts whatever player it is handed.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(app, clip);
        player.prepare();
        player.start();
        // 3100 ms passes the 3000 ms duration, so the player has stopped at the end of the clip.
        Screens.idle(3100);
        assertFalse(player.isPlaying());
        shadowVideo.getOnCompletionListener().onCompletion(player);
        assertTrue(player.isPlaying());

        main.findViewById(R.id.web_btn).performClick();
        Intent web = DeviceSteps.takeStarted();
        assertEquals(VideoWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://video.example/api/common/video/index.html", web.getStringExtra("webUrl"));
        main.findViewById(R.id.reconnect_btn).performClick();
        assertEquals(AddDeviceActivity.class.getName(), DeviceSteps.takeStarted().getComponent().getClassName());

        // the Bluetooth button: the toy's stop goes on the air, then the radio goes off; pressed
        // again it asks to turn Bluetooth on
        assertEquals(R.mipmap.male_wifi_on, DeviceSteps.imageOf(main.findViewById(R.id.wifi_btn)));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeAdvertiser air = adapter.getBluetoothLeAdvertiser();
        main.findViewById(R.id.wifi_btn).performClick();
        // The manufacturer-specific data under the command id holds the last frame put on the air
        // before the radio went off; ToyDevice.decode turns it back into fields.
        ToyDevice.Frame last = ToyDevice.decode(shadowOf(air).getLastAdvertisingData()
                .getManufacturerSpecificData().get(ToyDevice.COMMAND_MANUFACTURER_ID));
        assertEquals(toy.getDeviceId(), last.deviceId);
        assertEquals(0, last.levelA);
        // The adapter is already off here, but the icon changes only after the state broadcast
        // below.
        assertFalse(adapter.isEnabled());
        DeviceSteps.bluetoothStateBroadcast(BluetoothAdapter.STATE_OFF);
        assertEquals(R.mipmap.male_wifi_off, DeviceSteps.imageOf(main.findViewById(R.id.wifi_btn)));
        // The off broadcast also resets the status label to unconnected.
        assertEquals(app.getString(R.string.Unconnect_device), text(main, R.id.status_label));
        main.findViewById(R.id.wifi_btn).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, DeviceSteps.takeStarted().getAction());
    }

    /**
     * Reads a TextView's text as a plain String for comparison with resource strings.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
