/*
 * Lets the user pick background music and a background image for a new model, then returns the
 * result to the screen that opened it. onCreate builds the views, then initData reads the song
 * list from a bundled JSON asset on a background thread and posts it back through MainHandler,
 * which fills the adapter and selects the first song. Selecting a song checks only that row and
 * plays the raw resource named "sound" plus its one-based position. The OK button packs the chosen
 * image path, music number and a fresh UUID into a ModelInfo result. tempMusicId decides what
 * onDestroy leaves playing.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.SelectMusicAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.BKImagePicker;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.CheckButton;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.OnSongCellListener;
import com.ixvenia.rejoapplication.Interfaces.TouchButtonListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.ButtonState;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.MusicBackgroundPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateWaveActivity extends RejoBaseActivity implements TouchButtonListener, OnSongCellListener {

    private boolean                          isMaleDevice;
    private CheckButton musicButton;
    private CheckButton imageButton;
    private BKImagePicker bkImagePicker;
    private RecyclerView recyclerView;
    private SelectMusicAdapter adapter;
    /**
     * Sound number that onDestroy plays, with 0 meaning stop. It is first set from the "musicId"
     * extra once the list loads, and is replaced by the chosen one-based music number when OK
     * succeeds.
     */
    private int                              tempMusicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_wave);
        stopMusicAndModel();
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initViews() {
        this.isMaleDevice = SettingManager.IsMaleDevice();
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setHiddenBarLine(true);
        naviBar.updateUIForTransparent();
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        naviBar.setRightItemText(getString(R.string.ok));

        CreateWaveActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {
                okBtnClick();
            }
        };

        this.musicButton = findViewById(R.id.music_btn);
        this.imageButton = findViewById(R.id.image_btn);
        this.musicButton.listener = this;
        this.imageButton.listener = this;
        // The music tab starts selected; segmentChangeAtIndex keeps both buttons' states and the
        // list and picker visibility in step afterwards.
        this.musicButton.setButtonState(ButtonState.STATE_SELECTED);
        this.imageButton.setButtonState(ButtonState.STATE_NORMAL);
        this.musicButton.setTitle(getString(R.string.Background_music));
        this.imageButton.setTitle(getString(R.string.Background_image));

        this.recyclerView = findViewById(R.id.recycle_view);
        this.bkImagePicker = findViewById(R.id.image_picker);
        this.recyclerView = findViewById(R.id.recycle_view);
        adapter = new SelectMusicAdapter(this);
        adapter.setCellListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Index 0 shows the song list and index 1 shows the image picker; any other index changes
     * nothing. INVISIBLE, unlike GONE, keeps each view's layout space.
     */
    private void segmentChangeAtIndex(int index) {
        if (index == 0) {
            this.musicButton.setButtonState(ButtonState.STATE_SELECTED);
            this.imageButton.setButtonState(ButtonState.STATE_NORMAL);
            recyclerView.setVisibility(View.VISIBLE);
            bkImagePicker.setVisibility(View.INVISIBLE);
        } else if (index == 1) {
            this.musicButton.setButtonState(ButtonState.STATE_NORMAL);
            this.imageButton.setButtonState(ButtonState.STATE_SELECTED);
            recyclerView.setVisibility(View.INVISIBLE);
            bkImagePicker.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void touchButtonClick(View sender) {
        // Any sender other than the two tab buttons falls back to index 0, the music tab.
        int index = 0;
        if (this.musicButton.getId() == sender.getId()) {
            index = 0;

        } else if (this.imageButton.getId() == sender.getId()) {
            index = 1;
        }
        segmentChangeAtIndex(index);
    }

    private void initData() {
        Context context = this;
        // Reading and parsing the asset happens off the UI thread, and the list is handed back
        // through MainHandler before the adapter is touched.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Song> songs = getItems(context);
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {

                        loadDataFinshed(songs);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * The list must be in the adapter before didSelectedAtIndex(0) runs, because that method walks
     * adapter.getSongs(); this call also starts the first sound.
     */
    private void loadDataFinshed(List<Song> songs) {
        adapter.updateList(songs);
        tempMusicId = getIntent().getIntExtra("musicId", 0);
        didSelectedAtIndex(0);
    }

    //解析json
    private List<Song> getItems(Context context) {
        // Reads the whole asset into one string, then turns each entry of its "items" array into a
        // Song. Any read or JSON error is printed, and the method falls through to return null.
        try {
            // The asset is loaded through the class loader under the "assets/" prefix, not through
            // AssetManager.
            InputStream inputStream = context.getClassLoader().getResourceAsStream("assets/" + "music_items.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
            inputStream.close();
            br.close();
            try {
                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                List<Song> songs = new ArrayList<>();
                String pkgName = getPackageName();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    String title = jobj.getString("name");
                    String resId = jobj.getString("resId");
                    int duration = jobj.getInt("duration");
                    // getIdentifier returns 0 when no raw resource has that name, and the path
                    // then ends in "/0".
                    int mId = getResources().getIdentifier(resId, "raw", pkgName);
                    String path = "android.resource://" + context.getPackageName() + "/" + mId;
                    Song song = new Song();
                    song.name = title;
                    song.path = path;
                    song.duration = 0;
                    // Song ids are one-based: the entry at i = 2 gets id 3. Only the first entry
                    // starts checked.
                    song.id = i + 1;
                    song.localThumbIndex = CommonUtil.getRandomNumber(1, 13);
                    song.duration = duration;
                    if (i == 0) {
                        song.checked = true;
                    }
                    songs.add(song);
                }
                return songs;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prepares a MediaPlayer synchronously to read the duration in milliseconds. It returns 0 for
     * a null or empty path or when setDataSource or prepare throws IOException; after an
     * IOException the player is still reset and released.
     */
    public long getAudioFileVoiceTime(String filePath){
        Uri uri   = Uri.parse(filePath);
        long voiceTime = 0;
        if (filePath != null && !filePath.isEmpty()){
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                //设置数据源
                mediaPlayer.setDataSource(this, uri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
                //获取播放时长
                voiceTime = mediaPlayer.getDuration();
                mediaPlayer.stop();
            }catch (IOException e) {
            }
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        return voiceTime;
    }

    @Override
    public void searchOnlineSong() {

    }

    @Override
    public void didSelectedAtIndex(int index) {

        List<Song> songs = adapter.getSongs();
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (i == index) {
                song.checked = true;
            } else {
                song.checked = false;
            }
        }
        adapter.notifyDataSetChanged();
        String voiceName = String.format("sound%d", index+1);
        int mId = getResources().getIdentifier(voiceName, "raw", getPackageName());
        MusicBackgroundPlayer.getInstance().setContext(this);
        MusicBackgroundPlayer.getInstance().playWithResId(mId);
    }

    @Override
    public void didRemoveObject(Object obj) {
    }

    /**
     * Returns the position of the first checked song, or -1 when none is checked.
     */
    private int getMusicCheckedIndex() {
        List<Song> songs = adapter.getSongs();
        int index = -1;
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (song.checked) {
                index = i;
                break;
            }
        }
        return index;
    }

    //ok button click
    private void okBtnClick() {
        // The image is required. With no image path, a toast is shown and the screen stays open.
        String path             = bkImagePicker.getBitmapPath();
        if(path == null){
            Toast.makeText(this, getString(R.string.Please_choose_image), Toast.LENGTH_LONG).show();
            return;
        }
        String  modelId         = UUID.randomUUID().toString();

        // The adapter position becomes a one-based musicIndex: position 1 gives 2. If no song is
        // checked, -1 becomes 0.
        int idx = getMusicCheckedIndex();
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = getIntent().getStringExtra("model_name");
        modelInfo.localThumbPath = path;
        modelInfo.musicIndex = idx + 1;
        modelInfo.modelId = modelId;
        modelInfo.type = RejoEnum.ModelSourceType.ModelSourceTypeCreated;

        // With a nonzero musicIndex, onDestroy keeps the chosen sound playing after finish; 0
        // makes it stop instead.
        tempMusicId = modelInfo.musicIndex;
        // The launching intent is reused as the result, so its extras, such as "model_name" and
        // "musicId", go back together with "model_info".
        Intent intent       = getIntent();
        intent.putExtra("model_info", modelInfo);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without a confirmed choice, tempMusicId still holds the caller's "musicId" extra, so
        // that sound is played again; 0 stops playback.
        if(tempMusicId != 0){
            String voiceName = String.format("sound%d", tempMusicId);
            int mId = getResources().getIdentifier(voiceName, "raw", getPackageName());
            MusicBackgroundPlayer.getInstance().playWithResId(mId);
        }else{
            MusicBackgroundPlayer.getInstance().stop();
        }
    }
}
