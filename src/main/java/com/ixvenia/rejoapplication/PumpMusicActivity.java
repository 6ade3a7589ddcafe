/*
 * Lists songs bundled with the app, read from a JSON asset, and plays them in a player panel, with
 * previous/next wrapping around the list. onCreate stops the shared ModelPlayer, builds the views,
 * then loads the songs on a worker thread and posts them back through MainHandler to fill the
 * adapter. If the launching intent carries a "musicName" extra, a connected Bluetooth device is
 * told to stop and a matching song is played after a one-second delay. Every play request passes a
 * RECORD_AUDIO permission check; when it is missing, the request is stored in willPlaySong and
 * mSongList and retried from onRequestPermissionsResult. The player panel is set up lazily on
 * first play and released on removal, on destroy, or on the local "kCloseControlNotification"
 * broadcast.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.PumpLocalMusicAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.MusicPlayerKit;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.MusicLoopListener;
import com.ixvenia.rejoapplication.Interfaces.MusicSelectionListener;
import com.ixvenia.rejoapplication.Interfaces.OnSongCellListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.MusicPlayerManager;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 气泵本地音乐播放
 */
public class PumpMusicActivity extends RejoBaseActivity implements View.OnClickListener,
        MusicSelectionListener, MenuSelectedListener, MusicLoopListener, OnSongCellListener {

    private RecyclerView recyclerView;
    private PumpLocalMusicAdapter adapter;
    private View mFooterView;
    /**
     * Null until the first showPlayerKit call, and null again after didRemoveSong, which makes the
     * next play set up and animate the panel afresh.
     */
    private MusicPlayerKit musicPlayerKit;
    /**
     * Song last passed to showPlayerKit or picked by playNext/playPre; getCurrentSongIndex looks
     * up its position by id.
     */
    Song mCurrentSong;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Read once in initViews and only used to switch the navigation bar to its transparent style.
     */
    private boolean isMaleDevice;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final int kAudio_Request_code = 101;
    /**
     * willPlaySong and mSongList hold the pending selection while the RECORD_AUDIO prompt is
     * shown.
     */
    Song willPlaySong;
    List<Song> mSongList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pump_music);
        // The shared ModelPlayer is stopped first, so its playback does not continue while this
        // screen plays songs.
        ModelPlayer.getInstance().stop();
        // initViews must run before initData, because loadDataFinshed writes into the adapter
        // created there.
        initViews();
        initData();
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getResources().getString(R.string.music_control_type));
        // weakSelf is an ordinary reference to this activity, captured by the listener to call
        // finish.
        PumpMusicActivity weakSelf = PumpMusicActivity.this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        // The footer starts 20dp tall and full screen width; it is kept in mFooterView so
        // didSelectedAtIndex can later enlarge it to 100dp.
        int screenWidth = Dimen.screenWidth();
        View footerView = View.inflate(this, R.layout.view_empty, null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(screenWidth, Dimen.dpToPixel(20));
        footerView.setLayoutParams(layoutParams);
        footerView.setBackgroundColor(getColor(R.color.male_back_color));
        mFooterView = footerView;

        recyclerView = findViewById(R.id.recycle_view);
        adapter = new PumpLocalMusicAdapter(this);
        adapter.addFooterView(footerView);
        adapter.setCellListener(this);
        recyclerView.setAdapter(adapter);

        if (isMaleDevice) {
            navigationBar.updateUIForTransparent();
        }

        // The receiver registered here is unregistered in onDestroy through removeNotifications.
        addNotifications();
    }

    private void initData() {
        PumpMusicActivity weakSelf = PumpMusicActivity.this;
        // Reading and parsing the asset run on a plain thread; the list is handed back through
        // MainHandler so the adapter is updated from that handler's thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Song> songs = weakSelf.getItems(weakSelf);
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        weakSelf.loadDataFinshed(songs);
                    }
                });
            }
        });
        thread.start();
    }

    private void loadDataFinshed(List<Song> songs) {
        // songs is null when getItems failed to read or parse the asset; it is passed to the
        // adapter as is.
        adapter.updateList(songs);

        // A "musicName" extra requests auto-play; the connected Bluetooth device is sent a stop
        // first, then the song is looked up by name.
        String needPlayMusicName = getIntent().getStringExtra("musicName");
        if (needPlayMusicName != null) {
            BluetoothControl bluetoothControl = BluetoothControl.getInstance();
            if (bluetoothControl.isDeviceConnected()) {
                bluetoothControl.sendStop();
            }
            autoPlayWithName(needPlayMusicName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request ended without an answer, so nothing is played.
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == kAudio_Request_code) {
            // Only one permission is requested, so only the first result is checked; on grant the
            // stored selection is replayed.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                didSelectedWithSong(willPlaySong, mSongList);
            }
        }
    }


    private void initListener() {

    }

    /**
     * On first use, finds the panel, wires both listeners, sizes it to screen width by 250dp and
     * animates it in; later calls only change the song.
     */
    private void showPlayerKit(Song song, List<Song> allSongs) throws IOException {

        if(musicPlayerKit == null) {
            ConstraintLayout mainView = findViewById(R.id.main_view);
            musicPlayerKit = findViewById(R.id.music_player_kit);
            musicPlayerKit.musicLoopListener = this;
            musicPlayerKit.setVisibility(View.VISIBLE);

            int width = Dimen.screenWidth();
            int height = Dimen.dpToPixel(250);
            int bottom = mainView.getBottom();
            ConstraintLayout.LayoutParams playerLayoutParams = new ConstraintLayout.LayoutParams(width, height);
            playerLayoutParams.bottomToBottom = bottom;
            musicPlayerKit.setLayoutParams(playerLayoutParams);

            int bottomOffset = Dimen.dpToPixel(100);
            // translationY moves from bottom to bottom minus 100dp and holds there; for example,
            // with bottom at 2000 px and dpToPixel(100) giving 300, it animates 2000 to 1700 to
            // 1700.
            ObjectAnimator animator = ObjectAnimator.ofFloat(musicPlayerKit, "translationY", bottom, bottom - bottomOffset, bottom - bottomOffset);
            animator.start();

            musicPlayerKit.menuSelectedListener = this;
        }
        mCurrentSong = song;

        // The song counts as already playing only when MusicPlayerManager reports a current song
        // with the same id and the same name.
        Song curSong = MusicPlayerManager.getInstance().getCurrentPlayingSong();
        boolean isTheSame = false;
        if(curSong == null) {
            isTheSame = false;
        }
        else if (curSong.id == song.id && curSong.name.equals(song.name)) {
            isTheSame = true;
        }

        // The song already playing only gets bound; any other song starts playing
        if (isTheSame == true) {
            musicPlayerKit.bindSong(song, allSongs);
        }
        else {
            musicPlayerKit.playSong(song, allSongs);
        }
    }

    @Override
    public void didSelectedWithSong(Song song, List<Song> allSongs) {
        // Both the list and the previous/next controls go through this gate before anything plays.
        boolean isAuthorized = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if(isAuthorized == false) {
            willPlaySong = song;
            mSongList = allSongs;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, kAudio_Request_code);
            return;
        }

        try {
            // An IOException from showPlayerKit is caught and dropped, so the request simply does
            // not play.
            showPlayerKit(song, allSongs);
        } catch (IOException e) {
        }
    }

    @Override
    public void didRemoveObject(Object object) {

    }

    @Override
    public void didRemoveSong(boolean hasNext) {
        // Releases playback, hides the panel and drops the reference, so a later play runs the
        // full setup again.
        if (musicPlayerKit != null) {
            musicPlayerKit.releaseAndStop();
            musicPlayerKit.setVisibility(View.GONE);
            musicPlayerKit = null;
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The panel is released only if it was ever set up.
        if (this.musicPlayerKit != null) {
            this.musicPlayerKit.releaseAndStop();
        }
        removeNotifications();
    }

    @Override
    public void menuClickAtIndex(int index) {
        // index carries a view id from the player panel's controls, not a list position.
        if (index == R.id.control_pre) {
            playPre();
        }
        else if (index == R.id.control_next) {
            playNext();
        }
    }

    /**
     * Linear search that matches by id only; returns -1 for a null song or when no id matches.
     */
    private int getCurrentSongIndex(Song currentSong) {
        int targetIndex = -1;

        if(currentSong == null) {
            return targetIndex;
        }

        List<Song> songs = adapter.getSongs();
        for(int i = 0, len = songs.size(); i < len; i++) {
            Song song = songs.get(i);
            if(currentSong.id == song.id) {
                targetIndex = i;
                break;
            }
        }

        return targetIndex;
    }

    /**
     * At the last index playback wraps to the first song; for example, with 5 songs index 4 goes
     * to 0 and index 2 goes to 3. A song not in the list (index -1) also goes to index 0.
     */
    public void playNext() {
        List<Song> songs = adapter.getSongs();
        int curIndex = getCurrentSongIndex(this.mCurrentSong);
        if (curIndex == songs.size() - 1) {
            Song first = songs.get(0);
            mCurrentSong = first;
            didSelectedWithSong(mCurrentSong, songs);
        } else {
            int sIndex = curIndex + 1;
            mCurrentSong = songs.get(sIndex);
            didSelectedWithSong(mCurrentSong, songs);
        }
    }

    /**
     * At index 0 playback wraps to the last song; for example, with 5 songs index 0 goes to 4 and
     * index 3 goes to 2.
     */
    public void playPre() {
        List<Song> songs = adapter.getSongs();
        int curIndex = getCurrentSongIndex(this.mCurrentSong);
        if (curIndex == 0) {
            Song first = songs.get(songs.size() - 1);
            mCurrentSong = first;
            didSelectedWithSong(mCurrentSong, songs);
        } else {
            int sIndex = curIndex - 1;
            mCurrentSong = songs.get(sIndex);
            didSelectedWithSong(mCurrentSong, songs);
        }
    }

    @Override
    public void playFinishedSong(Song currentSong, RejoEnum.MusicLoop playMode) {

    }

    @Override
    public void searchOnlineSong() {

    }

    /**
     * Listens on the app-local broadcast bus for a single action name.
     */
    private void addNotifications() {
        this.localBroadcastManager = LocalBroadcastManager.getInstance(PumpMusicActivity.this);
        IntentFilter intentFilter = new IntentFilter("kCloseControlNotification");
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // On the close action playback is released, but the panel stays visible and
                // musicPlayerKit keeps its reference.
                if (action.equals("kCloseControlNotification")) {
                    if (musicPlayerKit != null) {
                        musicPlayerKit.releaseAndStop();
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(this.broadcastReceiver, intentFilter);
    }

    private void removeNotifications() {
        // localBroadcastManager is set only in addNotifications, so this check covers a destroy
        // before initViews reached it.
        if (this.localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(this.broadcastReceiver);
        }
    }

    /**
     * Loads assets/music_items.json as a class-loader resource, joins its lines without separators
     * and parses the "items" array; a read or JSON failure returns null.
     */
    private List<Song> getItems(Context context) {
        try {
            ClassLoader classLoader = context.getClassLoader();
            //把assets目录下的music_items.json读取到InputStream
            InputStream in = classLoader.getResourceAsStream("assets/music_items.json");
            //把music_items.json的内容完全转换成一个长的字符串
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null){
                total.append(line);
            }

            in.close();
            r.close();

            String jsonString = total.toString();
            try {
                JSONObject root = new JSONObject(jsonString);
                JSONArray items = root.getJSONArray("items");

                List<Song> result = new ArrayList<>();
                String packageName = getPackageName();
                for(int i  = 0, len = items.length(); i < len; i++) {
                    JSONObject obj = items.getJSONObject(i);
                    String name = obj.getString("name");
                    String resId = obj.getString("resId");
                    int dur = obj.getInt("duration");

                    // Each entry's resId names a raw resource; getIdentifier returns 0 when no
                    // such resource exists, which then ends the built URI.
                    int resourceId = getResources().getIdentifier(resId, "raw", packageName);
                    String url = "android.resource://" + context.getPackageName() + "/" + resourceId;

                    Song song = new Song();
                    song.name = name;
                    song.path = url;
                    // Ids are 1-based list positions, so the third entry gets id 3;
                    // getCurrentSongIndex relies on these ids being distinct.
                    song.id = i+1;
                    // The thumbnail index comes from CommonUtil.getRandomNumber(1, 13), so it can
                    // change on every load.
                    song.localThumbIndex = CommonUtil.getRandomNumber(1, 13);
                    song.duration = dur;

                    // The declared duration of each entry is logged through ALog under the
                    // "duration" tag.
                    String tag = "duration";
                    String msg = "duration:" + dur;
                    ALog.d(tag, msg);

                    result.add(song);
                }

                return result;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the duration MediaPlayer reports after a blocking prepare, in milliseconds; it
     * returns 0 for an empty path or when loading throws IOException.
     */
    public long getAudioFileVoiceTime(final String filePath) {
        Uri uri = Uri.parse(filePath);

        long res = 0;
        if(filePath == null || filePath.isEmpty()) {
            return res;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(this, uri);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.prepare();

            res = mp.getDuration();
            mp.stop();
        } catch (IOException e) {
        }

        // reset and release run after both success and caught failure, so the temporary player is
        // always freed.
        mp.reset();
        mp.release();

        return res;
    }

    /**
     * Uses the same permission gate as didSelectedWithSong, then enlarges the footer to 100dp and
     * adds it again, whether or not playback started.
     */
    @Override
    public void didSelectedAtIndex(int index) {
        List<Song> songs = adapter.getSongs();
        Song song = songs.get(index);

        boolean isAuthorized = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if(isAuthorized == false) {
            willPlaySong = song;
            mSongList = songs;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, kAudio_Request_code);
        }
        else {
            try {
                showPlayerKit(song, songs);
            } catch (IOException e) {
            }
        }

        View view = mFooterView;
        RecyclerView.LayoutParams layoutParams =  (RecyclerView.LayoutParams)view.getLayoutParams();
        layoutParams.height = Dimen.dpToPixel(100);
        view.setLayoutParams(layoutParams);

        adapter.addFooterView(view);
    }


    /**
     * The lookup runs 1000 ms later on MainHandler rather than at once.
     */
    public void autoPlayWithName(String musicName) {
        PumpMusicActivity weakSelf = this;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                weakSelf.didStartAutoPlayWithName(musicName);
            }
        }, 1000);
    }

    private void didStartAutoPlayWithName(String musicName) {
        List<Song> songs = this.adapter.getSongs();
        int targetIndex = -1;
        for(int i = 0, len = songs.size(); i < len; i++) {
            Song song = songs.get(i);
            // The first song whose name contains musicName wins; for example, "Rain" matches
            // "Summer Rain". With no match nothing plays.
            int ret = song.name.indexOf(musicName);
            if(ret != -1) {
                targetIndex = i;
                break;
            }
        }

        if(targetIndex != -1) {
            this.didSelectedAtIndex(targetIndex);
        }
    }

}
