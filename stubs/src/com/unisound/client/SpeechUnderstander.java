// Stand-in for the unserved Unisound speech SDK's recogniser (com.unisound.client.SpeechUnderstander).
// It has no recogniser of its own: the words it "hears" come from a TextSource that tests and the
// start set (setTextSource). A session runs from start() until a text arrives (1102, result 1201,
// then 1119), stop() (1119), or the time limit of option 1010 (1103, then 1119). While it runs
// it reads the IAudioSource and reports the loudness as event 1122 with option 1045. Listener
// calls come on the main thread, in order.
package com.unisound.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechUnderstander {

    /** What the stand-in hears: each non-null, non-empty poll() is one recognised utterance. */
    public interface TextSource {
        String poll();
    }

    private static final int RESULT_RECOGNIZER = 1201;
    private static final int EVENT_RECORDING_START = 1101;
    private static final int EVENT_RECOGNIZING = 1102;
    private static final int EVENT_VAD_TIMEOUT = 1103;
    private static final int EVENT_SESSION_END = 1119;
    private static final int EVENT_VOLUME = 1122;
    private static final int OPTION_TIME_LIMIT = 1010;
    private static final int OPTION_VOLUME = 1045;
    private static final int POLL_MS = 50;
    private static final int VOLUME_EVERY_MS = 100;

    private static volatile TextSource textSource;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Object> options = new HashMap<>();
    private volatile IAudioSource audioSource;
    private volatile SpeechUnderstanderListener listener;
    private volatile int volume;
    private Session session;

    public static void setTextSource(TextSource source) {
        textSource = source;
    }

    /**
     * The context, app key and secret are ignored in this stub, so a wrong key never fails. The
     * Unisound SDK uses the key and secret to authorise its recognition service.
     */
    public SpeechUnderstander(Context context, String appKey, String secret) {
    }

    public void setOption(int key, Object value) {
        synchronized (options) {
            options.put(key, value);
        }
    }

    public Object getOption(int key) {
        if (key == OPTION_VOLUME) {
            return volume;
        }
        synchronized (options) {
            return options.get(key);
        }
    }

    public void setAudioSource(IAudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void setListener(SpeechUnderstanderListener listener) {
        this.listener = listener;
    }

    public int init(String config) {
        return 0;
    }

    /** Starts a session; one already running goes on. */
    public synchronized void start() {
        if (session != null && !session.ended) {
            return;
        }
        session = new Session();
        post(() -> {
            SpeechUnderstanderListener l = listener;
            if (l != null) {
                l.onEvent(EVENT_RECORDING_START, 0);
            }
        });
        session.begin();
    }

    /** Ends the running session; the listener hears the session end. */
    public synchronized void stop() {
        if (session != null) {
            session.end(EVENT_SESSION_END, null);
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static String resultJson(String text) {
        try {
            JSONObject item = new JSONObject();
            item.put("result_type", "full");
            item.put("recognition_result", text);
            JSONObject result = new JSONObject();
            result.put("net_asr", new JSONArray().put(item));
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private class Session {
        volatile boolean ended;
        final long startedAt = SystemClock.uptimeMillis();

        void begin() {
            Thread words = new Thread(this::listen, "speech-text");
            words.setDaemon(true);
            words.start();
            IAudioSource source = audioSource;
            if (source != null) {
                Thread audio = new Thread(() -> record(source), "speech-audio");
                audio.setDaemon(true);
                audio.start();
            }
        }

        int elapsed() {
            return (int) (SystemClock.uptimeMillis() - startedAt);
        }

        /** Ends once: posts the session's last events (text, if any, as a result) and the end. */
        void end(int reason, String text) {
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
            }
            int time = elapsed();
            post(() -> {
                SpeechUnderstanderListener l = listener;
                if (l == null) {
                    return;
                }
                if (text != null) {
                    l.onEvent(EVENT_RECOGNIZING, time);
                    l.onResult(RESULT_RECOGNIZER, resultJson(text));
                } else if (reason == EVENT_VAD_TIMEOUT) {
                    l.onEvent(EVENT_VAD_TIMEOUT, time);
                }
                l.onEvent(EVENT_SESSION_END, time);
            });
        }

        private void listen() {
            while (!ended) {
                TextSource source = textSource;
                String text = source != null ? source.poll() : null;
                if (text != null && !text.isEmpty()) {
                    end(EVENT_SESSION_END, text);
                    return;
                }
                Object limit = getOption(OPTION_TIME_LIMIT);
                if (limit instanceof Integer && (Integer) limit > 0 && elapsed() >= (Integer) limit) {
                    end(EVENT_VAD_TIMEOUT, null);
                    return;
                }
                sleep(POLL_MS);
            }
        }

        private void record(IAudioSource source) {
            if (source.openAudioIn() < 0) {
                post(() -> {
                    SpeechUnderstanderListener l = listener;
                    if (l != null) {
                        l.onError(-1, "audio source did not open");
                    }
                });
                return;
            }
            byte[] buffer = new byte[1280];
            long lastReport = 0;
            try {
                while (!ended) {
                    long readStart = System.nanoTime();
                    int read = source.readData(buffer, buffer.length);
                    if (read < 0) {
                        break;
                    }
                    // 16 kHz 16-bit mono is 32 bytes a millisecond: keep to that pace.
                    long spentMs = (System.nanoTime() - readStart) / 1000000;
                    sleep((int) Math.max(read == 0 ? 20 : 0, read / 32 - spentMs));
                    if (read == 0) {
                        continue;
                    }
                    volume = loudness(buffer, read);
                    long now = System.nanoTime() / 1000000;
                    if (now - lastReport >= VOLUME_EVERY_MS) {
                        lastReport = now;
                        int time = elapsed();
                        post(() -> {
                            SpeechUnderstanderListener l = listener;
                            if (l != null && !ended) {
                                l.onEvent(EVENT_VOLUME, time);
                            }
                        });
                    }
                }
            } finally {
                source.closeAudioIn();
            }
        }
    }

    /** 0..100 from the RMS of 16-bit little-endian samples: 0 for silence, 100 for full scale. */
    private static int loudness(byte[] pcm, int length) {
        long sum = 0;
        int samples = length / 2;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sum += (long) sample * sample;
        }
        if (samples == 0) {
            return 0;
        }
        double rms = Math.sqrt(sum / (double) samples);
        if (rms < 1) {
            return 0;
        }
        double db = 20 * Math.log10(rms / 32768.0);
        return (int) Math.max(0, Math.min(100, 100 + db * 100 / 60));
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
