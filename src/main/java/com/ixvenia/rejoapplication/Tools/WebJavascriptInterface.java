/*
 * Exposes methods a WebView page calls by name to play a track, select a video, release in-app
 * audio, forward a payment result and download a file, each dropped unless isTrustedPage is set.
 * Bridge methods parse the page's JSON text and post the real work through MainHandler after a
 * short delay, and parse failures end the call silently. A download runs downloadWithUrl,
 * checkPermissions, checkFinished, handleDownload and startDownloadWithUrl. FileDownloader
 * callbacks then drive updateProgress, delayFinished or downloadFailed.
 */
package com.ixvenia.rejoapplication.Tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.PermissionUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.WebVideoInfo;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.MusicActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebJavascriptInterface {

    /**
     * Holds the latest request and is overwritten by each call: name feeds the MusicActivity extra
     * and the download file name, and downloadUrl holds the page's raw JSON text, not a URL.
     */
    private String name;
    private String src;
    private String downloadUrl;
    private String songPath;
    private String extension;

    /**
     * The download steps cast this to Activity and RejoBaseActivity for dialogs, resources and the
     * package name, so it must be a RejoBaseActivity.
     */
    private Context context;

    /**
     * Callbacks the hosting screen implements; each is invoked only after a null check on
     * interfaceListener.
     */
    public interface WebJavascriptInterfaceListener {
        void downloadFnished();
        void closeH5Sound();
        void selectedVideoWithIndex(int index, List<WebVideoInfo> videoAry);
        void paypalEvent(String result);
    }

    public WebJavascriptInterfaceListener interfaceListener;
    // Set by the screen for each page it shows: only a page of the origin the screen was opened on
    // may call the bridge.
    public volatile boolean isTrustedPage;

    public WebJavascriptInterface(Context context) {
        super();

        this.context = context;
    }

    /**
     * Only stores the JSON text; name and src are read from it later in checkFinished, after the
     * permission step passes.
     */
    @JavascriptInterface
    public void downloadWithUrl(String url) {
        if (!isTrustedPage) {
            return;
        }
        downloadUrl = url;
        checkPermissions();
    }

    @JavascriptInterface
    public void playWithUrl(String info) {
        if (!isTrustedPage) {
            return;
        }
        ALog.d("playWithUrl", info);
        // Both keys are read before either field is set, so JSON missing name or src leaves the
        // previous values and posts nothing.
        try {
            JSONObject object = new JSONObject(info);
            String nameVal = object.getString("name");
            String srcVal = object.getString("src");
            name = nameVal;
            src = srcVal;

            // The activity launch in playItem is handed to MainHandler 100 ms later instead of
            // running on the bridge's calling thread.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playItem();
                }
            }, 100);
        }catch (Exception e) {

        }

    }

    @JavascriptInterface
    public void paypalEvent(String src) {
        // Forwards the page's string unchanged; the call is dropped when the page is untrusted or
        // no listener is set.
        if (isTrustedPage && interfaceListener != null) {
            interfaceListener.paypalEvent(src);
        }
    }

    @JavascriptInterface
    public void playH5WithUrl(String info) {
        if (!isTrustedPage) {
            return;
        }
        ALog.d("playH5WithUrl", info);
        try {
            // The object is parsed only as a check: text that is not valid JSON throws before the
            // release is posted.
            JSONObject object = new JSONObject(info);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playH5Event();
                }
            }, 50);

        }catch (Exception e) {

        }
    }

    @JavascriptInterface
    public void playVideoWithUrl(String info) {
        if (!isTrustedPage) {
            return;
        }
        ALog.d("playVideoWithUrl", info);
        try {
            JSONObject object = new JSONObject(info);
            // Expects an index and an items array; one malformed item aborts the whole call, so
            // the listener never gets a partial list.
            final int index = object.getInt("index");
            final List<WebVideoInfo> videoAry = new ArrayList<>();
            JSONArray array = object.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                videoAry.add(new WebVideoInfo(item));
            }

            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    didSelectedWebVideo(index, videoAry);
                }
            }, 10);

        }catch (Exception e) {

        }
    }

    /**
     * Stops in-page sound through the listener before opening MusicActivity with the stored name;
     * the activity comes from ContextVal, not from the constructor's context.
     */
    private void playItem() {

        if (interfaceListener != null) {
            interfaceListener.closeH5Sound();
        }

        Activity activity = (Activity)ContextVal.getContext();

        Intent intent = new Intent(activity, MusicActivity.class);
        intent.putExtra("musicName", name);

        activity.startActivity(intent);
    }

    private void playH5Event() {

        MusicPlayerManager.getInstance().releaseUnderDestroy();
    }

    private void didSelectedWebVideo(int index, List<WebVideoInfo> videoArr) {
        if (interfaceListener != null) {
            interfaceListener.selectedVideoWithIndex(index, videoArr);
        }
    }

    /**
     * Shows the loading dialog and blocks back navigation before starting; delayFinished and
     * downloadFailed both call hideLoading to end it.
     */
    private void handleDownload(String downloadUrl) {
        RejoBaseActivity rejoActivity = (RejoBaseActivity)context;

        String loadingMessage = rejoActivity.getResources().getString(R.string.Loading);
        rejoActivity.showLoading(loadingMessage);
        rejoActivity.setInterceptBack(true);

        startDownloadWithUrl(downloadUrl);
    }

    private void startDownloadWithUrl(String itemUrl) {
        // The extension comes from the URL, so a src ending in "track.mp3" with name "Song" yields
        // the fixed prefix followed by "-Song.mp3".
        String extension = MimeTypeMap.getFileExtensionFromUrl(itemUrl);
        String fileName = "GALAKU-" + name + "." + extension;

        String folderPath = getDownloadPath();
        File targetFile = new File(folderPath, fileName);
        // name comes from the page, so the target must resolve inside the cache folder; a name
        // such as "../x" that leaves it fails the download before any request is made.
        if (!isInsideFolder(new File(folderPath), targetFile)) {
            downloadFailed();
            return;
        }
        String filePath = targetFile.getAbsolutePath();
        songPath = filePath;
        this.extension = extension;

        FileDownloader.setup(((Activity)context));
        final WebJavascriptInterface weakSelf = this;
        // setForceReDownload(true) fetches again even when the file already exists at filePath.
        FileDownloader.getImpl().create(itemUrl)
                .setPath(filePath)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        ALog.d("download", "pending");
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // Fraction of bytes received; for example, 512 of 2048 gives 0.25, which
                        // updateProgress shows as "25.0".
                        float currentProgress = (float)soFarBytes / totalBytes;
                        weakSelf.updateProgress(currentProgress);
                        ALog.d("download", "progress");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {

                        weakSelf.downloadCompleted();
                        ALog.d("download", "completed");
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        ALog.d("download", "paused");
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        weakSelf.downloadError(e);
                        ALog.d("download", "error");
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        ALog.d("download", "warn");
                    }
                }).start();

    }

    /**
     * Canonical paths resolve ".", ".." and links. The base gets a trailing separator, so neither
     * the folder itself nor a sibling such as "cache2" beside "cache" counts as inside. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void hideLoading() {
        final RejoBaseActivity rejoActivity = (RejoBaseActivity)context;
        rejoActivity.hideLoading();
    }

    private void downloadError(Throwable e) {
        downloadFailed();
    }

    /**
     * Returns the cache folder path with a trailing slash and creates that single folder with
     * mkdir if it is missing; parent folders are not created.
     */
    private String getDownloadPath() {
        Activity activity = (Activity)context;
        String packageName = activity.getPackageName();

            String folderPath = "data/data/" + packageName + "/cache/";

            File folderFile = new File(folderPath);
            if (!folderFile.exists()) {
                folderFile.mkdir();
            }
            return folderPath;
    }

    /**
     * Returns the Music folder under external storage, creating it and any missing parents with
     * mkdirs.
     */
    private String getSDCardPath() {
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";

        File folderFile = new File(folderPath);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        return folderPath;
    }

    /**
     * Uses the context from ContextVal and returns if it is null. It rewrites the loading text
     * only when the dialog exists, so 0.456 shows the downloading label with "(45.6)".
     */
    private void updateProgress(float progress) {
        Context context = ContextVal.getContext();
        if (context == null) {
            return;
        }

        final RejoBaseActivity rejoActivity = (RejoBaseActivity) context;
        String progrssText = String.format("%.1f", progress * 100);
        String loadingMessage = String.format("%s(%s)", rejoActivity.getResources().getString(R.string.Downloading), progrssText);

        LoadingDialog loadDialog = rejoActivity.getLoadDialog();
        if (loadDialog != null) {
            loadDialog.setLoadingText(loadingMessage);
        }
    }

    /**
     * Returns the length in milliseconds reported by MediaPlayer, or 0 for a null or empty path or
     * an IOException; the player is reset and released after the try in both cases.
     */
    public long getAudioFileVoiceTime(String filePath) {
        long duration = 0;
        if (filePath == null || filePath.isEmpty()) {
            return duration;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {

            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();

            duration = mediaPlayer.getDuration();
            mediaPlayer.stop();
        }
        catch (IOException e) {

        }
        mediaPlayer.reset();
        mediaPlayer.release();
        return duration;
    }

    private void downloadCompleted() {

        delayFinished();
    }

    /**
     * The loading dialog is hidden before the success message is shown, and the listener is told
     * last.
     */
    private void delayFinished() {

        hideLoading();

        RejoBaseActivity rejoActivity = (RejoBaseActivity)context;

        String successMessage = rejoActivity.getResources().getString(R.string.Download_finished);
        rejoActivity.showSuccessWithText(successMessage);

        if (interfaceListener != null) {
            interfaceListener.downloadFnished();
        }
    }

    /**
     * Hides loading and shows the failure text; unlike success, no listener method is called.
     */
    private void downloadFailed() {
        hideLoading();

        RejoBaseActivity rejoActivity = (RejoBaseActivity)context;

        String failedMessage = rejoActivity.getResources().getString(R.string.Download_failed);
        rejoActivity.showFailedWithText(failedMessage);
    }

    /**
     * Returns false without deleting when the path is not an existing regular file, such as a
     * folder; otherwise returns what File.delete reports.
     */
    public boolean deleteFile(String filePath) {
        File infoFile = new File(filePath);
        if (infoFile.isFile() && infoFile.exists()) {
            return infoFile.delete();
        }
        return false;
    }

    /**
     * If PermissionRecord shows storage was refused before, a dialog explains the need and both
     * buttons end without downloading; cancel also opens the app settings. Otherwise the STORAGE
     * group is requested, and a denial is recorded for next time.
     */
    @SuppressLint("CheckResult")
    private void checkPermissions() {

        if (hasAllPermission()) {
            checkFinished(true);
        } else {
            boolean isContain = PermissionRecord.isContainAllPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (isContain) {
                AlertDialog dlgView = new AlertDialog(context);
                dlgView.show();
                dlgView.setMessage(context.getString(R.string.Storage_permission));

                dlgView.listener = new AlertDialog.AlertDialogListener() {
                    @Override
                    public void confirmBtnClicked() {
                        checkFinished(false);
                    }

                    @Override
                    public void cancelBtnClicked() {
                        checkFinished(false);
                        CommonUtil.toSelfSetting(context);
                    }
                };
                return;
            }

            PermissionUtils.permission("STORAGE").callback(new PermissionUtils.FullCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted) {
                    // The download proceeds only when exactly two permissions come back granted;
                    // any other count does nothing.
                    int count = permissionsGranted.size();
                    if (count == 2) {
                        WebJavascriptInterface.this.checkFinished(true);
                    }
                }

                @Override
                public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {

                    PermissionRecord.add(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    WebJavascriptInterface.this.checkFinished(false);
                }
            }).request();
        }
    }

    /**
     * A false flag ends the flow. Otherwise name and src are read from the stored JSON and
     * handleDownload runs 100 ms later, while malformed JSON ends it silently.
     */
    private void checkFinished(boolean isPermissioned) {

        if (!isPermissioned) {
            return;
        }
        try {
            JSONObject object = new JSONObject(downloadUrl);
            String nameVal = object.getString("name");
            final String srcVal = object.getString("src");
            name = nameVal;
            src = srcVal;
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleDownload(srcVal);
                }
            }, 100);
        }catch (Exception e) {

        }
    }

    /**
     * Always returns true, so checkPermissions goes straight to checkFinished(true).
     */
    private boolean hasAllPermission() {

        return true;
    }
}
