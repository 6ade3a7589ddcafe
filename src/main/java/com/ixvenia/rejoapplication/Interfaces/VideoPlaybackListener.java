/*
 * Callback for video playback: two position updates (one with playing state), finish, pause and
 * full-screen change.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface VideoPlaybackListener {
    public void updateCurrentPosition1(int position, boolean isPlaying);
    public void updateCurrentPosition2(int position);
    public void playFinished();
    public void playingPause();
    public void changeToFullScreen(boolean isFull);
}
