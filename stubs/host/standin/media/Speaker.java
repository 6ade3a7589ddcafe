// Stand-in for the phone's sound output under Robolectric. The media players the app creates play
// the 16-bit PCM WAV data of their source (a file path, file:// or android.resource:// uri of a raw
// resource), for as long as that data lasts; a source without such data cannot be played. The
// audio Visualizer (ShadowSpeakerVisualizer, given to a test through @Config(shadows = ...)) measures
// the peak and RMS of what the playing players output at their current position, in millibels.
package standin.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class Speaker {

    private static final int SILENCE_MB = -9600;
    private static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    private Speaker() {
    }

    /** From now on the media players created play their sources' WAV data. */
    public static void install() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Wav wav = Wav.read(nameOf(source));
            // Only a source that reads as 16-bit PCM WAV gets media info here; Android's player
            // also decodes other formats. Preparation takes no time (delay 0), where a real player
            // needs time to prepare.
            return wav == null ? null : new ShadowMediaPlayer.MediaInfo(wav.durationMs(), 0);
        });
    }

    /** What the output sounds like now: peak and RMS (mB) of the loudest player that plays. */
    static void measure(Visualizer.MeasurementPeakRms measurement) {
        measurement.mPeak = SILENCE_MB;
        measurement.mRms = SILENCE_MB;
        // The result is the larger peak and the larger RMS among the playing players, possibly
        // from different players, not a measure of their mixed sum as Android's output mix would
        // give; with none playing both stay at SILENCE_MB.
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            if (shadow.getState() != ShadowMediaPlayer.State.STARTED || shadow.getDataSource() == null) {
                continue;
            }
            Wav wav = Wav.read(nameOf(shadow.getDataSource()));
            if (wav == null) {
                continue;
            }
            int[] peakRms = wav.peakRmsAround(player.getCurrentPosition(), 100);
            measurement.mPeak = Math.max(measurement.mPeak, peakRms[0]);
            measurement.mRms = Math.max(measurement.mRms, peakRms[1]);
        }
    }

    private static String nameOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 16-bit PCM WAV: samples per channel, interleaved. */
    static final class Wav {
        final int sampleRate;
        final int channels;
        final short[] samples;

        Wav(int sampleRate, int channels, short[] samples) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.samples = samples;
        }

        int durationMs() {
            return (int) ((long) samples.length / channels * 1000 / sampleRate);
        }

        /** {peak, rms} in millibels of full scale over the window starting at positionMs. */
        int[] peakRmsAround(int positionMs, int windowMs) {
            int from = (int) ((long) positionMs * sampleRate / 1000) * channels;
            int to = Math.min(samples.length, from + windowMs * sampleRate / 1000 * channels);
            int peak = 0;
            double sum = 0;
            for (int i = from; i < to; i++) {
                peak = Math.max(peak, Math.abs(samples[i]));
                sum += (double) samples[i] * samples[i];
            }
            if (to <= from || peak == 0) {
                return new int[]{SILENCE_MB, SILENCE_MB};
            }
            double rms = Math.sqrt(sum / (to - from));
            return new int[]{millibels(peak), millibels(rms)};
        }

        private static int millibels(double level) {
            return (int) Math.max(SILENCE_MB, Math.round(2000 * Math.log10(level / 32768.0)));
        }

        static Wav read(String source) {
            byte[] bytes = bytesOf(source);
            if (bytes == null || bytes.length < 12 || !"RIFF".equals(new String(bytes, 0, 4))
                    || !"WAVE".equals(new String(bytes, 8, 4))) {
                return null;
            }
            int rate = 0;
            int channels = 0;
            int bits = 0;
            int at = 12;
            while (at + 8 <= bytes.length) {
                String id = new String(bytes, at, 4);
                int size = le(bytes, at + 4, 4);
                int body = at + 8;
                if ("fmt ".equals(id)) {
                    channels = le(bytes, body + 2, 2);
                    rate = le(bytes, body + 4, 4);
                    bits = le(bytes, body + 14, 2);
                } else if ("data".equals(id)) {
                    if (bits != 16 || channels < 1 || rate < 1) {
                        return null;
                    }
                    int count = Math.min(size, bytes.length - body) / 2;
                    short[] samples = new short[count];
                    for (int i = 0; i < count; i++) {
                        samples[i] = (short) le(bytes, body + 2 * i, 2);
                    }
                    return new Wav(rate, channels, samples);
                }
                at = body + size + (size & 1);
            }
            return null;
        }

        private static int le(byte[] bytes, int at, int length) {
            int value = 0;
            for (int i = length - 1; i >= 0; i--) {
                value = (value << 8) | (bytes[at + i] & 0xFF);
            }
            return value;
        }

        private static byte[] bytesOf(String source) {
            if (source == null) {
                return null;
            }
            Context context = RuntimeEnvironment.getApplication();
            try (InputStream in = open(context, source)) {
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        private static InputStream open(Context context, String source) throws IOException {
            if (source.startsWith("android.resource://")) {
                Uri uri = Uri.parse(source);
                List<String> segments = uri.getPathSegments();
                int id = segments.size() == 1 ? Integer.parseInt(segments.get(0))
                        : context.getResources().getIdentifier(segments.get(1), segments.get(0), uri.getHost());
                return id == 0 ? null : context.getResources().openRawResource(id);
            }
            String path = source.startsWith("file://") ? Uri.parse(source).getPath() : source;
            File file = new File(path);
            return file.isFile() ? new FileInputStream(file) : null;
        }
    }

    /** The Visualizer of the phone's output, measuring what the Speaker plays. */
    @Implements(Visualizer.class)
    public static class ShadowSpeakerVisualizer extends ShadowVisualizer {

        @Implementation
        @Override
        protected int native_getPeakRms(Visualizer.MeasurementPeakRms measurement) {
            // This fills the measurement from the players' WAV samples at their playback positions
            // rather than from any audio actually output, and always reports SUCCESS.
            measure(measurement);
            return Visualizer.SUCCESS;
        }
    }
}
