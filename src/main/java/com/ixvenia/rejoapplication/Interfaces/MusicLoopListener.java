/*
 * Callback fired for a finished song, carrying that song and the active RejoEnum.MusicLoop mode.
 */
package com.ixvenia.rejoapplication.Interfaces;

import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

public interface MusicLoopListener {
    public void playFinishedSong(Song currentSong, RejoEnum.MusicLoop loopType);
}
