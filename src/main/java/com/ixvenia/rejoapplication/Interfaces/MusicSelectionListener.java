/*
 * Callback for picking a song together with its list, or for removing one, flagging whether it was
 * the current song.
 */
package com.ixvenia.rejoapplication.Interfaces;

import com.ixvenia.rejoapplication.DataModels.Song;

import java.util.List;

public interface MusicSelectionListener {
    public void didSelectedWithSong(Song song, List<Song> list);
    public void didRemoveSong(boolean isCurrent);
}
