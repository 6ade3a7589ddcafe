/*
 * Callback for sending text or recorded audio, and for keyboard visibility changes.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface ChatKeyboardListener {
    public void sendWithText(String text);
    public void sendWithAudio(String audioPath, long duration);
    public void keyboardDidShow(boolean didShow);
}
