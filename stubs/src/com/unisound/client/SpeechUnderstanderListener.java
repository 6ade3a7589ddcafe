// Stand-in for the unserved Unisound speech SDK's callback (com.unisound.client.SpeechUnderstanderListener):
// results (type 1201, JSON), events (1101 recording, 1102 recognizing, 1122 volume, 1103 VAD
// timeout, 1119 session end) and errors from SpeechUnderstander, on the main thread.
package com.unisound.client;

public interface SpeechUnderstanderListener {
    void onResult(int type, String jsonResult);

    void onEvent(int type, int timeMs);

    void onError(int type, String errorMSG);
}
