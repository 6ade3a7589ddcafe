/*
 * Feeds microphone audio to the recognizer through the IAudioSource calls. openAudioIn starts the
 * recorder, readData pulls PCM from it and closeAudioIn stops and frees it. This cycle can repeat
 * until release ends it for good. Open and close are synchronized with each other; readData is
 * not, and works on a snapshot of the recorder.
 */
package com.ixvenia.rejoapplication.Speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.netease.yunxin.kit.alog.ALog;
import com.unisound.client.IAudioSource;

/**
 * Microphone input for the recognizer: 16 kHz mono 16-bit PCM from AudioRecord. There is no audio
 * output. Once released it hands out no more data; SpeechManager then builds a new one.
 */
public class AudioSourceImpl implements IAudioSource {

    private static final String TAG = "AudioSourceImpl";
    private static final int kSampleRate = 16000;

    private AudioRecord audioRecord;
    /**
     * Volatile, so a release on one thread is seen at once by reads on the recognizer's thread.
     */
    private volatile boolean isRelease = false;

    public AudioSourceImpl() {
    }

    @Override
    public synchronized int openAudioIn() {
        if (isRelease) {
            // A released source refuses to open; an already open one returns 0 without building a
            // second recorder.
            return -1;
        }
        if (audioRecord != null) {
            return 0;
        }
        try {
            int minSize = AudioRecord.getMinBufferSize(kSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // At least one second of audio: 16000 samples times 2 bytes is 32000 bytes.
            int bufferSize = Math.max(minSize, kSampleRate * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, kSampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return -1;
            }
            audioRecord.startRecording();
            return 0;
        } catch (Exception e) {
            ALog.e(TAG, "openAudioIn", e);
            audioRecord = null;
            return -1;
        }
    }

    /**
     * Returns the number of bytes read into buffer, or -1 when the input is closed or released.
     */
    @Override
    public int readData(byte[] buffer, int size) {
        // Read into a local once, so a concurrent close cannot set the field to null between the
        // check and the read.
        AudioRecord record = audioRecord;
        if (isRelease || record == null) {
            return -1;
        }
        // The request is capped at the buffer length, so size 4096 with a 2048-byte buffer reads
        // at most 2048 bytes.
        return record.read(buffer, 0, Math.min(size, buffer.length));
    }

    @Override
    public synchronized void closeAudioIn() {
        if (audioRecord != null) {
            // stop can throw when the recorder is not recording; catching it lets release still
            // run.
            try {
                audioRecord.stop();
            } catch (Exception e) {
                ALog.e(TAG, "closeAudioIn", e);
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    @Override
    public int openAudioOut() {
        // Output requests fail with -1, and writeData reports 0 bytes written.
        return -1;
    }

    @Override
    public int writeData(byte[] buffer, int size) {
        return 0;
    }

    @Override
    public void closeAudioOut() {
    }

    public boolean isRelease() {
        return isRelease;
    }

    public void release() {
        // The flag is set before closing, so any openAudioIn that runs afterwards returns -1.
        isRelease = true;
        closeAudioIn();
    }
}
