/*
 * Shows the app's downloaded songs in a RecyclerView and acts as a simple playlist controller.
 * Songs come from LocalMusicManager into LocalMusicAdapter together with a spacer footer, and the
 * adapter reports taps and removals back here. mCurrentSong tracks the last choice; taps, playPre,
 * playNext, playRandom and delayed name-based autoplay each pick a song and report it with the
 * full list through musicSelectionListener. The footer grows to 120 dp once something is selected
 * and shrinks back to 20 dp when the current song is removed.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.LocalMusicAdapter;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.MusicSelectionListener;
import com.ixvenia.rejoapplication.Interfaces.OnSongCellListener;
import com.ixvenia.rejoapplication.Manager.LocalMusicManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.SearchMusicActivity;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;

import java.util.List;

public class LocalMusicList extends FrameLayout implements OnSongCellListener {
    public interface ModelsListSelectionListener {
        void didSelectedWithModels(List<ModelInfo> models, int index);
    }

    /**
     * Must be set before playPre, playNext or playRandom, which call it without a null check;
     * tapped selections are ignored while it is null.
     */
    public MusicSelectionListener musicSelectionListener;

    private RecyclerView mRecyclerView;
    private LocalMusicAdapter mAdapter;
    /**
     * Null until a song is selected and again after the current song is removed; matched to list
     * items by id.
     */
    private Song mCurrentSong;
    private boolean isMaleDevice;
    private View mFooterView;

    public LocalMusicList(Context context) {
        super(context);
        initViews(context);
    }

    public LocalMusicList(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public LocalMusicList(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {

        isMaleDevice = SettingManager.IsMaleDevice();

        View view = View.inflate(context, R.layout.list_common_view, null);
        mRecyclerView = view.findViewById(R.id.recycle_view);
        this.addView(view);

        if (isMaleDevice) {
            mRecyclerView.setBackgroundColor(context.getColor(R.color.male_back_color));
        }

        initData();
    }

    /**
     * Package-private so MusicPermissionCallback can run it again after permissions are granted;
     * each run builds a new footer, manager and adapter and replaces the RecyclerView's adapter.
     */
    final void initData() {
        View view = View.inflate(this.getContext(), R.layout.view_empty, null);
        // The footer spans the screen width and starts 20 dp high.
        RecyclerView.LayoutParams existingLayoutParams = new RecyclerView.LayoutParams(Dimen.screenWidth(), Dimen.dpToPixel(20));
        view.setLayoutParams(existingLayoutParams);
        mFooterView = view;

        LocalMusicManager manager = new LocalMusicManager();
        List<Song> songs = manager.getAppDownloadSongs(this.getContext());
        mAdapter = new LocalMusicAdapter(this.getContext());
        mAdapter.setCellListener(this);
        mAdapter.addFooterView(mFooterView);
        mAdapter.updateList(songs);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void searchOnlineSong() {
        // The host context must be a RejoBaseActivity; the result returns to that activity under
        // SearchMusicActivity.kREQUEST_CODE.
        Intent intent = new Intent(this.getContext(), SearchMusicActivity.class);
        ((RejoBaseActivity)this.getContext()).startActivityForResult(intent, SearchMusicActivity.kREQUEST_CODE);
    }

    /**
     * Reloads downloaded songs into the existing adapter; mCurrentSong is kept and still matched
     * by id.
     */
    public void updateLocalList() {
        LocalMusicManager manager = new LocalMusicManager();
        List<Song> songs = manager.getAppDownloadSongs(this.getContext());
        mAdapter.updateList(songs);
    }

    @Override
    public void didSelectedAtIndex(int index) {
        if (musicSelectionListener != null) {
            List<Song> songs = mAdapter.getSongs();
            // index is a position in the adapter's song list, e.g. a tap on the third row passes
            // 2.
            mCurrentSong = songs.get(index);
            musicSelectionListener.didSelectedWithSong(mCurrentSong, songs);

            View view = this.mFooterView;
            RecyclerView.LayoutParams existingLayoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The footer is resized and then handed to the adapter again.
            existingLayoutParams.height = Dimen.dpToPixel(120);
            view.setLayoutParams(existingLayoutParams);
            mAdapter.addFooterView(view);
        }
    }

    @Override
    public void didRemoveObject(Object objectToRemove) {
        Song selectedSong = (Song) objectToRemove;
        // Both songs are looked up by id in the adapter's current list; equal indexes, including
        // both being -1 when neither is present, count as removing the current song.
        int selectedSongIndex = this.getCurrentSongIndex(selectedSong);
        int currentSongIndex = this.getCurrentSongIndex(mCurrentSong);
        if(selectedSongIndex == currentSongIndex) {
            mCurrentSong = null;
            if (musicSelectionListener != null) {
                musicSelectionListener.didRemoveSong(true);

                View view = this.mFooterView;
                RecyclerView.LayoutParams existingLayoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                // Restores the 20 dp footer height set in initData.
                existingLayoutParams.height = Dimen.dpToPixel(20);
                view.setLayoutParams(existingLayoutParams);
                mAdapter.addFooterView(view);
            }
        }
    }

    private int getCurrentSongIndex(Song song) {
        int index = -1;
        // A null song yields -1 without scanning the list.
        if (song == null) return index;
        List<Song> songs = mAdapter.getSongs();
        int songCount = songs.size();
        for (int i = 0; i < songCount; i++) {
            Song itemSong = songs.get(i);
            if (song.id == itemSong.id) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void playPre() {
        List<Song> songs = mAdapter.getSongs();
        int currentSongIndex = this.getCurrentSongIndex(mCurrentSong);
        // Wraps around: with 5 songs, index 0 moves to index 4; any other index steps back one.
        if (currentSongIndex == 0) {
            mCurrentSong = songs.get(songs.size() - 1);
            musicSelectionListener.didSelectedWithSong(mCurrentSong, songs);
        } else {
            mCurrentSong = songs.get(currentSongIndex - 1);
            musicSelectionListener.didSelectedWithSong(mCurrentSong, songs);
        }
    }

    public void playNext() {
        List<Song> songs = mAdapter.getSongs();
        int currentSongIndex = this.getCurrentSongIndex(mCurrentSong);
        // Wraps around: with 5 songs, index 4 moves to index 0; any other index steps forward one.
        if (currentSongIndex == (songs.size() - 1)) {
            mCurrentSong = songs.get(0);
            musicSelectionListener.didSelectedWithSong(mCurrentSong, songs);
        } else {
            mCurrentSong = songs.get(currentSongIndex + 1);
            musicSelectionListener.didSelectedWithSong(mCurrentSong, songs);
        }
    }

    public void playRandom() {
        List<Song> songs = mAdapter.getSongs();
        // The bounds passed are 0 and size - 1, covering every position in the list.
        int randomIndex = CommonUtil.getRandomNumber(0, songs.size() - 1);
        mCurrentSong = songs.get(randomIndex);
        musicSelectionListener.didSelectedWithSong(mCurrentSong, songs);
    }

    public void autoPlayWithName(final String musicName) {
        // The search runs after a 1000 ms delay on the shared main handler rather than
        // immediately.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didStartAutoPlayWithName(musicName);
            }
        }, 1000);
    }

    private void didStartAutoPlayWithName(String musicName) {
        List<Song> songs = mAdapter.getSongs();
        int songsCount = songs.size();
        int foundIndex = -1;
        for (int i = 0; i < songsCount; i++) {
            Song song = songs.get(i);
            // Case-sensitive substring match and the first hit wins; e.g. Rain matches both Rain
            // Song and Purple Rain, and whichever comes first in the list is chosen.
            int compareResult = song.name.indexOf(musicName);
            if (compareResult != -1) {
                foundIndex = i;
                break;
            }
        }
        // No match does nothing; a match goes through the same path as a tap, so it too is ignored
        // when no listener is set.
        if (foundIndex != -1) {
            this.didSelectedAtIndex(foundIndex);
        }
    }
}
