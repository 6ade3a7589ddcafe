// Stand-in for the unserved Unisound speech SDK's audio device (com.unisound.client.IAudioSource):
// what SpeechUnderstander reads the microphone through; the app's Speech.AudioSourceImpl
// implements it. The output half is for spoken replies, which this stand-in engine never makes.
package com.unisound.client;

public interface IAudioSource {
    /** Opens the input; 0 on success, negative on failure. */
    int openAudioIn();

    /** Reads up to size bytes of 16 kHz 16-bit mono PCM into buffer; the count read, negative when closed. */
    int readData(byte[] buffer, int size);

    void closeAudioIn();

    /** Opens the output; 0 on success, negative when there is none. */
    int openAudioOut();

    /** Plays size bytes of buffer; the count written. */
    int writeData(byte[] buffer, int size);

    void closeAudioOut();
}
