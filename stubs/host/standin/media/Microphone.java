// Stand-in for the phone's microphone under Robolectric. The sound in the room is what a test lets
// it hear (Microphone.hear, a peak amplitude 0..32767). A recording MediaRecorder
// (ShadowMicrophoneRecorder, given to a test through @Config(shadows = ...)) reports from
// getMaxAmplitude() the largest peak heard since the previous call, and at stop() writes what it
// heard over the recording's time to its output file: with no AAC encoder here, as 16-bit PCM WAV
// (8 kHz mono, a 440 Hz tone at each moment's level).
package standin.media;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Microphone {

    private static final int RATE = 8000;
    private static volatile int amplitude;
    private static final List<ShadowMicrophoneRecorder> recording = new CopyOnWriteArrayList<>();

    private Microphone() {
    }

    /** From now on the room sounds at this peak amplitude (0 is silence, 32767 full scale). */
    public static void hear(int peak) {
        amplitude = Math.max(0, Math.min(32767, peak));
        for (ShadowMicrophoneRecorder recorder : recording) {
            recorder.heard(amplitude);
        }
    }

    @Implements(MediaRecorder.class)
    public static class ShadowMicrophoneRecorder extends ShadowMediaRecorder {

        private final List<long[]> levels = new ArrayList<>();
        private int peakSinceRead;

        void heard(int peak) {
            synchronized (levels) {
                levels.add(new long[]{SystemClock.uptimeMillis(), peak});
                peakSinceRead = Math.max(peakSinceRead, peak);
            }
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            synchronized (levels) {
                levels.clear();
                peakSinceRead = 0;
            }
            heard(amplitude);
            recording.add(this);
        }

        @Implementation
        protected int getMaxAmplitude() {
            if (getState() != STATE_RECORDING) {
                return 0;
            }
            synchronized (levels) {
                int peak = peakSinceRead;
                peakSinceRead = amplitude;
                return peak;
            }
        }

        @Implementation
        @Override
        protected void stop() {
            boolean wasRecording = getState() == STATE_RECORDING;
            super.stop();
            recording.remove(this);
            if (wasRecording && getOutputPath() != null) {
                write(getOutputPath(), SystemClock.uptimeMillis());
            }
        }

        @Implementation
        @Override
        protected void reset() {
            recording.remove(this);
            super.reset();
        }

        @Implementation
        @Override
        protected void release() {
            recording.remove(this);
            super.release();
        }

        private void write(String path, long stoppedAt) {
            List<long[]> heard;
            synchronized (levels) {
                heard = new ArrayList<>(levels);
            }
            long startedAt = heard.get(0)[0];
            int count = (int) ((stoppedAt - startedAt) * RATE / 1000);
            ByteBuffer wav = ByteBuffer.allocate(44 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + 2 * count).put("WAVE".getBytes());
            wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
            wav.put("data".getBytes()).putInt(2 * count);
            int level = 0;
            for (int i = 0; i < count; i++) {
                long at = startedAt + (long) i * 1000 / RATE;
                while (level + 1 < heard.size() && heard.get(level + 1)[0] <= at) {
                    level++;
                }
                wav.putShort((short) Math.round(heard.get(level)[1] * Math.sin(2 * Math.PI * 440 * i / RATE)));
            }
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(wav.array());
            } catch (IOException e) {
                throw new IllegalStateException("could not write the recording " + path, e);
            }
        }
    }
}
