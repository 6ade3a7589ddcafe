/*
 * Callback contract for volume updates, recognized speech delivered as a SpeechItem, and plain
 * result strings.
 */
package com.ixvenia.rejoapplication.Speech;

import com.ixvenia.rejoapplication.DataModels.SpeechItem;

public interface SpeechRecognizeListener {
    public void updateVolumn(int i);
    void didRecognizeSpeechItem(SpeechItem speechItem);
    void didRecognizeResultString(String word);
}
