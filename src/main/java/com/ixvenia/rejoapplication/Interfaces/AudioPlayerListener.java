/*
 * Callback announcing start and stop of playback for a message id.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface AudioPlayerListener {
    void didPlayerStartWithId(String msgId);
    void didPlayerStopWithId(String msgId);
}
