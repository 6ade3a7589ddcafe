/*
 * Saves a model database with one intensity point through ModelDataHelper under the bare name
 * alpha-1000.db. FileUtil.getFilePath for that name must then give an existing file that is the
 * app's database path for the same name.
 */
package com.ixvenia.rejoapplication.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** FileUtil: a model's file (sent, shared, downloaded) is where the database helpers open it by its bare name. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void modelFilesLieWhereTheHelpersOpenThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModelDataHelper points = new ModelDataHelper(app, "alpha-1000.db");
        points.addIntensity(0.5f);
        points.save();
        File model = new File(FileUtil.getFilePath(app, "alpha-1000.db"));
        assertTrue(model.isFile());
        // Canonical files are compared so that different spellings of the same path still match.
        assertEquals(app.getDatabasePath("alpha-1000.db").getCanonicalFile(), model.getCanonicalFile());
    }
}
