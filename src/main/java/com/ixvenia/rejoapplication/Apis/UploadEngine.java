/*
 * Uploads a list of local files one after another through the NIM NOS service and collects the
 * returned URLs in order. uploadFiles resets the shared state (paths, currentIndex, urls) and
 * starts the first upload. Each success appends its URL, reports progress and starts the next
 * index until every path has a URL, then hands the list to the listener. A failure or exception on
 * any file ends the batch with uploadFailed. A new uploadFiles call aborts the upload in flight,
 * and currentUpload lets callbacks recognise and drop results from older uploads.
 */
package com.ixvenia.rejoapplication.Apis;

import android.content.Context;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.nos.NosService;
import com.netease.yunxin.kit.alog.ALog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadEngine {
    public UploadEngineListener listener;

    private Context mContext;
    private List<String> paths;
    private int currentIndex;
    private List<String> urls = new ArrayList<>();
    private ApiCommon apiCommon;
    private AbortableFuture<String> currentUpload;

    public UploadEngine(Context context) {
        mContext = context;
    }

    public void uploadFiles(List<String> paths) {
        if (currentUpload != null) {
            currentUpload.abort();
            currentUpload = null;
        }
        this.paths  = paths;
        currentIndex = 0;
        urls.clear();

        // An empty list starts nothing and produces no listener call at all, not even
        // uploadSuccess.
        if (paths.size() > 0) {
            uploadFileAtIndex(currentIndex);
        }
    }

    private void uploadFileAtIndex(int i) {
        String path = paths.get(i);
        File file = new File(path);

        // Every file is sent with the image/jpeg content type whatever its extension.
        AbortableFuture<String> upload = NIMClient.getService(NosService.class).upload(file, "image/jpeg");
        currentUpload = upload;
        upload.setCallback(new RequestCallback<String>() {
            @Override
            public void onSuccess(String url) {
                // Drops results from an upload that a later uploadFiles call aborted and replaced,
                // so they cannot mix into the new batch.
                if (upload != currentUpload) {
                    return;
                }
                ALog.d("upload", url);

                // 成功拿到数据
                urls.add(url);
                if (listener != null) {
                    // Reports the zero-based index of the file just finished, before it is
                    // advanced: with three paths the calls are (0,3), (1,3), (2,3).
                    listener.uploadProgress(currentIndex, paths.size());
                }

                // The batch is done once there is one URL per path; the list passed on is the same
                // one the next uploadFiles clears.
                if (urls.size() == paths.size()) {
                    if (listener != null) {
                        listener.uploadSuccess(urls);
                    }
                } else {
                    currentIndex++;
                    uploadFileAtIndex(currentIndex);
                }
            }

            @Override
            public void onFailed(int i) {
                if (upload != currentUpload) {
                    return;
                }
                // No retry and no further files: the batch stops here and urls keeps only the
                // earlier successes.
                if (listener != null) {
                    listener.uploadFailed();
                }
            }

            @Override
            public void onException(Throwable throwable) {
                // 上传失败
                if (upload != currentUpload) {
                    return;
                }
                if (listener != null) {
                    listener.uploadFailed();
                }
            }
        });
    }


    private void didResponseWithData(ResponseData data) {

        if (data.code != 0) { // fail
            if (listener != null) {
                listener.uploadFailed();
            }
        } else {
            if (data.data != null) {
                String url = (String)data.data;
                urls.add(url);
                if (listener != null) {
                    listener.uploadProgress(currentIndex, paths.size());
                }

                if (urls.size() == paths.size()) {
                    if (listener != null) {
                        listener.uploadSuccess(urls);
                    }
                } else {
                    currentIndex++;
                    uploadFileAtIndex(currentIndex);
                }
            } else {
                if (listener != null) {
                    listener.uploadFailed();
                }
            }
        }

    }

    public interface UploadEngineListener {
        void uploadProgress(int index, int total);
        void uploadSuccess(List<String> urls);
        void uploadFailed();
    }
}
