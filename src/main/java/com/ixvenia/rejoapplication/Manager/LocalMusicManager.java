package com.ixvenia.rejoapplication.Manager;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.ixvenia.rejoapplication.DataModels.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Songs the app has downloaded. The music search saves "<singer>-<name>.<ext>" and the web pages
 * save "GALAKU-<name>.<ext>" into the app's cache folder; the media test page keeps its GALAKU
 * tracks in the app's Music folder and copies them to the phone's Music folder as
 * "<duration>-GALAKU-<name>.<ext>".
 */
public class LocalMusicManager {

    private static final String kSexyTag = "GALAKU-";
    private static final Set<String> kAudioExtensions = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "oga", "opus", "amr", "wma", "mid", "midi", "3gp"));
    // number of music_logo thumbnails a song can show
    private static final int kThumbCount = 8;

    /**
     * Audio files of the app's cache folder, newest first. A song's id comes from its path, so it
     * stays the same when the list is read again, and is never 0.
     */
    public List<Song> getAppDownloadSongs(Context context) {
        List<Song> songs = new ArrayList<>();
        for (File file : audioFiles(getDownloadPath(context))) {
            songs.add(songFromFile(file));
        }
        return songs;
    }

    /**
     * Names of the downloaded GALAKU tracks (the part between "GALAKU-" and the extension), each
     * once.
     */
    public List<String> getSexyMusics(Context context) {
        List<String> names = new ArrayList<>();
        List<File> folders = new ArrayList<>();
        folders.add(getDownloadPath(context));
        folders.add(new File("data/data/" + context.getPackageName() + "/Music/"));
        folders.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music"));
        for (File folder : folders) {
            for (File file : audioFiles(folder)) {
                String baseName = baseName(file.getName());
                int index = baseName.indexOf(kSexyTag);
                if (index == -1) {
                    continue;
                }
                String name = baseName.substring(index + kSexyTag.length());
                if (!name.isEmpty() && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    // the folder SearchMusicActivity and WebJavascriptInterface download into
    private File getDownloadPath(Context context) {
        return new File("data/data/" + context.getPackageName() + "/cache/");
    }

    private List<File> audioFiles(File folder) {
        List<File> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            String name = file.getName();
            // a download whose url had no extension is saved with a name ending in "."
            boolean isAudio = kAudioExtensions.contains(extension(name)) || name.endsWith(".");
            if (file.isFile() && file.length() > 0 && isAudio) {
                result.add(file);
            }
        }
        result.sort(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        return result;
    }

    private Song songFromFile(File file) {
        Song song = new Song();
        String baseName = baseName(file.getName());
        int dash = baseName.indexOf('-');
        if (dash > 0 && dash < baseName.length() - 1) {
            song.singer = baseName.substring(0, dash);
            song.name = baseName.substring(dash + 1);
        } else {
            song.singer = "";
            song.name = baseName;
        }
        song.path = file.getAbsolutePath();
        song.size = file.length();
        song.duration = readDuration(song.path);

        CRC32 crc = new CRC32();
        crc.update(song.path.getBytes());
        song.id = crc.getValue() + 1;
        song.localThumbIndex = (int) (song.id % kThumbCount);
        return song;
    }

    // milliseconds, 0 when the file cannot be read
    private int readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot == -1 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
