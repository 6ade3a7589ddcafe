/*
 * Callback for video controls: play, pause, full-screen toggle and seeking to a position.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface VideoControllerListener {
    public void playBtnClick();
    public void pauseBtnClick();
    public void fullBtnClick(boolean isFull);
    public void jumpToPosition(int position);
}
