package com.ixvenia.rejoapplication.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test set-up: the user in the served PictureSelector gallery the app opens: images on the phone,
 * and the ones the user ticks, handed back to the app's result listener as the gallery hands them.
 */
public final class Picker {

    private Picker() {
    }

    /** A small PNG photo of one colour on the phone's storage. */
    public static File photo(String name, int color) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getExternalFilesDir(null), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static File photo(String name) throws IOException {
        return photo(name, Color.rgb(name.length() * 40 % 256, 120, 200));
    }

    /** Picks these photos in the gallery the app has just opened, and confirms. */
    public static void pick(File... photos) {
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the app opened no gallery", opened);
        assertEquals(PictureSelectorActivity.class.getName(), opened.getComponent().getClassName());
        List<LocalMedia> result = new ArrayList<>();
        for (File photo : photos) {
            LocalMedia media = new LocalMedia();
            media.setPath(photo.getAbsolutePath());
            media.setRealPath(photo.getAbsolutePath());
            media.setMimeType("image/png");
            media.setSize(photo.length());
            result.add(media);
        }
        PictureSelectionConfig.listener.onResult(result);
    }
}
