/*
 * Receives interim recognized text, the last text of a session when it ends, and volume levels
 * from SpeechManager.
 */
package com.ixvenia.rejoapplication.Speech;

public interface SpeechManagerListner {
    void didRecognizeWord(String word);
    void didEndRecognizeWord(String word);
    void didRecognizeResultString(String word);
    void updateVolumn(int vol);
}
