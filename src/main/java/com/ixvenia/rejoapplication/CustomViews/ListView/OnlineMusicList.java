/*
 * Shows the locally stored songs in a RecyclerView and tracks which song is current, so callers
 * can step backward and forward through them. On construction it inflates a shared list layout,
 * loads every song from the songs database and hands them to the adapter, which reports taps back
 * through didSelectedAtIndex. Adapter row 0 is a search entry, so a song's position is its row
 * number minus one, and mCurrentIndex holds a song position rather than a row. addSong inserts at
 * the front and persists the song, while playPre and playNext move the index with wrap-around and
 * notify musicSelectionListener.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.OnlineMusicAdapter;
import com.ixvenia.rejoapplication.DBHelper.SongDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.MusicSelectionListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.SearchMusicActivity;

import java.util.ArrayList;
import java.util.List;

public class OnlineMusicList extends FrameLayout implements CellSelectedListener {


    private RecyclerView mRecyclerView;
    private OnlineMusicAdapter mAdapter;
    public interface ModelsListSelectionListener {
        void didSelectedWithModels(List<ModelInfo> modelInfos, int index);
    }

    public  MusicSelectionListener musicSelectionListener;
    /**
     * Position of the current song in the adapter's song list; it starts at 0 before anything is
     * selected.
     */
    private int mCurrentIndex;


    @Override
    public void didSelectedAtIndex(int index) {
        Context context = getContext();
        // The cast requires this view to be hosted by a RejoBaseActivity, because
        // startActivityForResult is called on it.
        RejoBaseActivity activity = (RejoBaseActivity) context;

        if (index == 0) {
            // The search screen's result is delivered to the hosting activity's onActivityResult,
            // not to this view.
            Intent intent = new Intent(context, SearchMusicActivity.class);
            activity.startActivityForResult(intent, SearchMusicActivity.kREQUEST_CODE);
        } else {
            if (musicSelectionListener != null) {
                // Row 0 is the search entry, so tapping row 3 selects song 2.
                mCurrentIndex = index - 1;
                List<Song> songs = mAdapter.getSongs();
                Song song = songs.get(mCurrentIndex);
                musicSelectionListener.didSelectedWithSong(song, songs);
            }
        }
    }

    public OnlineMusicList(Context context) {
        super(context);

        initViews(context);
    }

    public OnlineMusicList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OnlineMusicList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.list_common_view, null);
        mRecyclerView = view.findViewById(R.id.recycle_view);

        addView(view);

        SongDataHelper dataHelper = new SongDataHelper(getContext(), "songs_table.db");
        List<Song> songs = dataHelper.getAllItems();

        mAdapter = new OnlineMusicAdapter(getContext());
        mAdapter.setCellSelectedListener(this);
        mAdapter.updateList(songs);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void addSong(Song song) {
        List<Song> songs = mAdapter.getSongs();
        if (songs == null) {
            songs = new ArrayList<>();
        }

        // New songs go to the front, so the newest one is listed first.
        songs.add(0, song);
        // When other songs were already present, the current song has moved down one place;
        // bumping the index keeps it on the same song, e.g. current 2 becomes 3.
        if (songs.size() > 1) {
            mCurrentIndex += 1;
        }
        mAdapter.updateList(songs);

        // The song is written to the same database file that the constructor reads from, so it is
        // still listed the next time the view is built.
        SongDataHelper dataHelper = new SongDataHelper(getContext(), "songs_table.db");
        dataHelper.insert(song);

    }

    /**
     * Steps to the previous song, wrapping from the first to the last; with 5 songs, index 0
     * becomes 4. musicSelectionListener must be set before this is called.
     */
    public void playPre() {
        List<Song> songs = mAdapter.getSongs();

        if (mCurrentIndex == 0) {
            Song song = songs.get(songs.size() - 1);
            mCurrentIndex = songs.size() - 1;
            musicSelectionListener.didSelectedWithSong(song, songs);
        } else {
            mCurrentIndex -= 1;
            Song song = songs.get(mCurrentIndex);
            musicSelectionListener.didSelectedWithSong(song, songs);
        }
    }

    /**
     * Steps to the next song, wrapping from the last to the first; with 5 songs, index 4 becomes
     * 0. musicSelectionListener must be set before this is called.
     */
    public void playNext() {
        List<Song> songs = mAdapter.getSongs();
        if (mCurrentIndex == songs.size() - 1) {
            mCurrentIndex = 0;
            Song song = songs.get(0);
            musicSelectionListener.didSelectedWithSong(song, songs);
        } else {
            mCurrentIndex += 1;
            Song song = songs.get(mCurrentIndex);
            musicSelectionListener.didSelectedWithSong(song, songs);
        }
    }
}
