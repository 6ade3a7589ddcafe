/*
 * Music screen: it stops ModelPlayer on creation, lists local songs through LocalMusicList and
 * plays the chosen song in a MusicPlayerKit panel. A selection needs the RECORD_AUDIO permission;
 * when it is missing, the song and playlist are kept in willPlaySong and mSongList and replayed
 * from onRequestPermissionsResult once granted. The panel is set up and animated in on first use,
 * dropped by didRemoveSong, and its previous and next buttons are passed on to the list. A local
 * broadcast receiver, registered in initViews and unregistered in onDestroy, stops the panel on
 * kCloseControlNotification. An optional musicName extra autoplays a song on launch.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ABFloatingView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.MusicPlayerKit;
import com.ixvenia.rejoapplication.CustomViews.ListView.LocalMusicList;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.MusicLoopListener;
import com.ixvenia.rejoapplication.Interfaces.MusicSelectionListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.MusicPlayerManager;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.io.IOException;
import java.util.List;

public class MusicActivity extends RejoBaseActivity implements View.OnClickListener, MusicSelectionListener, MenuSelectedListener, MusicLoopListener {
    /**
     * Read once from SettingManager in initViews; in the shown code it only switches the
     * navigation bar's look.
     */
    private boolean isMaleDevice;

    ///Define the constants
    final int kStorage_Request_code = 100;
    /**
     * Request code for RECORD_AUDIO; the storage code above is matched in
     * onRequestPermissionsResult to refresh the local list.
     */
    final int kAudio_Request_code = 101;

    ///Define the Widget
    private LocalMusicList localMusicList;

    ///Define the data
    List<Song> mSongList;
    /**
     * Null until the first selection builds it in showPlayerKit, and set back to null by
     * didRemoveSong so the next selection builds it again.
     */
    private MusicPlayerKit musicPlayerKit;
    private ABFloatingView floatingView;

    ///Define the model
    Song willPlaySong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        ModelPlayer.getInstance().stop();
        initViews();
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getResources().getString(R.string.music_control_type));
        MusicActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }
            @Override
            public void rightButtonClick(View sender) {

            }
        };
        localMusicList = findViewById(R.id.local_list);
        localMusicList.musicSelectionListener = this;

        int naviHeight = navigationBar.getLayoutParams().height;
        floatingView = findViewById(R.id.floating_btn);
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            ConstraintLayout parent = findViewById(R.id.main_view);
            floatingView.setVisibility(View.VISIBLE);
            // Only DeviceTypeTwo shows the floating view, kept below the navigation bar plus 35 dp
            // and 15 dp above the bottom. For example, a 150 px bar at 3x density gives a minimum
            // top of 150 + 105 = 255 px.
            int minTop = naviHeight + Dimen.dpToPixel(35);
            int minBottom = Dimen.dpToPixel(15);
            floatingView.setMinTop(minTop, minBottom);
            floatingView.setParentLayout(parent);
        }

        if (isMaleDevice) {
            navigationBar.updateUIForMale2();
        }

        String autoMusicName = getIntent().getStringExtra("musicName");
        if (autoMusicName != null) {
            // When the screen is launched with a song name, a stop command goes to a connected
            // Bluetooth device before the list autoplays that song.
            if (BluetoothControl.getInstance().isDeviceConnected()) {
                BluetoothControl.getInstance().sendStop();
            }
            localMusicList.autoPlayWithName(autoMusicName);
        }
        addNotifications();

    }

    private void initListener() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from SearchMusicActivity with RESULT_OK reloads the local list.
        if (SearchMusicActivity.kREQUEST_CODE == requestCode && resultCode == RESULT_OK) {
            localMusicList.updateLocalList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is ignored; otherwise only
        // the first result is checked.
        if (grantResults.length == 0) return;

        //存贮权限申请
        if (requestCode == kStorage_Request_code) {
            boolean result = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (result) {
                localMusicList.updateLocalList();
            }
        }
        else if (requestCode == kAudio_Request_code) {
            boolean result = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (result) {
                // Replays the selection that was waiting for the permission, using the song and
                // playlist saved in didSelectedWithSong.
                didSelectedWithSong(willPlaySong, mSongList);
            }
        }
    }

    private void showPlayerKit(Song willPlaySong, List<Song> playlist) throws IOException {
        // Setup runs only while musicPlayerKit is null: full screen width, 250 dp tall, slid up by
        // a translationY animation.
        if (musicPlayerKit == null) {
            ConstraintLayout parent = findViewById(R.id.main_view);
            musicPlayerKit = findViewById(R.id.music_player_kit);
            musicPlayerKit.musicLoopListener = this;
            musicPlayerKit.setVisibility(View.VISIBLE);
            int width = Dimen.screenWidth();
            int height = Dimen.dpToPixel(250);
            int bottom = parent.getBottom();
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, height);
            params.bottomToBottom = bottom;
            musicPlayerKit.setLayoutParams(params);
            // For example, with bottom at 2000 px and 120 dp as 360 px, the panel moves from 2000
            // to 1640, and the repeated target holds it there for the last part of the animation.
            int target = bottom - Dimen.dpToPixel(120);
            ObjectAnimator animator = ObjectAnimator.ofFloat(musicPlayerKit,"translationY", bottom, target, target);
            animator.start();
            musicPlayerKit.menuSelectedListener = this;
        }

        Song currentSong = MusicPlayerManager.getInstance().getCurrentPlayingSong();
        // A song counts as the same when both id and name match the one MusicPlayerManager reports
        // as playing; then bindSong is called instead of playSong.
        boolean isEqual = currentSong != null && currentSong.id == willPlaySong.id && currentSong.name.equals(willPlaySong.name);
        if (isEqual) {
            musicPlayerKit.bindSong(willPlaySong, playlist);
        } else {
            musicPlayerKit.playSong(willPlaySong, playlist);
        }
    }

    @Override
    public void didSelectedWithSong(Song currentSong, List<Song> playlist) {
        //检测权限
        boolean hasPermission = ((PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)));
        if (hasPermission) {
            try {
                showPlayerKit(currentSong, playlist);
            } catch (IOException e) {
                Log.e("MusicActivity", "Failed to play selected song", e);
            }
        } else {
            willPlaySong = currentSong;
            mSongList = playlist;
            //申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, kAudio_Request_code);
        }
    }

    @Override
    public void didRemoveSong(boolean removeAll) {
        if (musicPlayerKit != null) {
            // removeAll is not consulted; any removal stops the shared player, hides the panel and
            // clears the field.
            MusicPlayerManager.getInstance().releaseAndStop();
            musicPlayerKit.setVisibility(View.GONE);
            musicPlayerKit = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicPlayerKit != null) {
            musicPlayerKit.releaseAndStop();
        }
        removeNotifications();
    }

    @Override
    public void menuClickAtIndex(int index) {
        // index carries a view id from the panel's menu, matched against the previous and next
        // control ids.
        if (index == R.id.control_pre) {
            localMusicList.playPre();
        } else if (index == R.id.control_next) {
            localMusicList.playNext();
        }
    }

    @Override
    public void onClick(View view) {

    }

    ///Local notifications
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("kCloseControlNotification");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals("kCloseControlNotification")) {
                    // The guard covers broadcasts that arrive before a song was chosen or after
                    // didRemoveSong cleared the panel.
                    if (musicPlayerKit != null) {
                        musicPlayerKit.releaseAndStop();
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void removeNotifications() {
        // Skips unregistering when addNotifications has not run.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void playFinishedSong(Song finishedSong, RejoEnum.MusicLoop loopType) {

    }
}
