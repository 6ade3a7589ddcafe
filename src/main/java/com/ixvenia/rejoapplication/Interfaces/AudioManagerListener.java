/*
 * Callback that passes an audio focus change code to its receiver.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface AudioManagerListener {
    void audioFocusChange(int code);
}
