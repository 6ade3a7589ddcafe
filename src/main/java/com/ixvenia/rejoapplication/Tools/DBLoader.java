/*
 * Downloads a shared model's database file by its umid through ApiModel and saves it under the
 * name in ModelInfo.fileName. pendingTasks ties each request's umid to its file name between
 * addTask and the response, so a second addTask for the same umid is ignored until the response
 * arrives and didLoad takes the entry out. Files are written through a temporary file and a
 * rename, and loaderListener is told the final path only after that succeeds. File names must be a
 * single path segment, checked before any path is built.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;

import com.ixvenia.rejoapplication.Apis.ApiModel;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the database files of shared models into FileUtil.getFilePath(context, fileName).
 * A model already being fetched is not asked for again; the listener hears of each file written.
 */
public class DBLoader {

    /**
     * Called only for a file that was written; failures are not reported.
     */
    public interface DBLoaderListener {
        void didDownloadWithUmid(String umid, String path);
    }

    /**
     * May be null; downloads still complete and are saved without it.
     */
    public DBLoaderListener loaderListener;

    private final Context mContext;
    /**
     * Created at the first download that is actually requested.
     */
    private ApiModel apiModel;
    // umid -> file name of the downloads under way
    private final Map<String, String> pendingTasks = new HashMap<>();

    public DBLoader(Context context) {
        this.mContext = context;
    }

    public static boolean isModelFileExists(Context context, ModelInfo modelInfo) {
        // An unsafe name counts as not downloaded and is never turned into a path.
        if (modelInfo == null || !isPlainFileName(modelInfo.fileName)) {
            return false;
        }
        return new File(FileUtil.getFilePath(context, modelInfo.fileName)).exists();
    }

    public void addTask(ModelInfo modelInfo) {
        if (modelInfo == null || modelInfo.umid == null || !isPlainFileName(modelInfo.fileName)) {
            return;
        }
        // A second request for the same model, while its download runs or once its file exists, is
        // ignored.
        if (pendingTasks.containsKey(modelInfo.umid) || isModelFileExists(mContext, modelInfo)) {
            return;
        }
        // Recorded before the request, so a response delivered even during modelDownLoadModelFile
        // still finds its entry.
        pendingTasks.put(modelInfo.umid, modelInfo.fileName);
        if (apiModel == null) {
            apiModel = new ApiModel(mContext);
        }
        Map<String, String> params = new HashMap<>();
        params.put("umid", modelInfo.umid);
        final String umid = modelInfo.umid;
        apiModel.modelDownLoadModelFile(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                didLoad(umid, data);
            }
        });
    }

    private void didLoad(String umid, ResponseData data) {
        // Removed before the checks, so a rejected response still frees the umid for a retry;
        // fileName is null for a response with no pending entry.
        String fileName = pendingTasks.remove(umid);
        // a failed download is tried again at the next addTask
        if (fileName == null || data == null || data.code != ResponseData.successCode || !(data.data instanceof byte[])
                || ((byte[]) data.data).length == 0) {
            return;
        }
        String path = FileUtil.getFilePath(mContext, fileName);
        // A failed write leaves no pending entry, so the next addTask requests the model again.
        if (!writeFile(path, (byte[]) data.data)) {
            return;
        }
        if (loaderListener != null) {
            loaderListener.didDownloadWithUmid(umid, path);
        }
    }

    // written to a temporary file first, so a half-written model never counts as downloaded
    private static boolean writeFile(String path, byte[] bytes) {
        File target = new File(path);
        File temp = new File(path + ".part");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(bytes);
            // Closed before the rename so all bytes are in the file; out is cleared so the finally
            // block does not close it twice.
            out.close();
            out = null;
            // The rename's result is the result, so the listener is told only once the final file
            // is in place.
            return temp.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written temporary file is removed after a write error.
            temp.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // a single path segment, so the file stays in the models folder
    private static boolean isPlainFileName(String fileName) {
        // "model.db" passes; "../x.db" and "a/b" fail because getName returns only the last
        // segment; "." and ".." are rejected by name, since getName returns them unchanged.
        return fileName != null && !fileName.isEmpty() && fileName.equals(new File(fileName).getName())
                && !".".equals(fileName) && !"..".equals(fileName);
    }
}
