/*
 * Plays the selected web video through a local caching proxy and, while it plays, drives a
 * Bluetooth device from two wave files matched to the playback position. After the storage
 * permission check, playWithVideoInfo asks the server whether the video may play, showing a
 * recharge dialog when it may not. At the same time it loads or downloads the point and pump wave
 * files into the app's files folder, and checkAllCompleted reveals the charts only once each wave
 * the video names has its helper open. Each playing tick from VMVideoView goes through
 * controlPumpAndIntensity, which looks up the records near the position and sends intensity or
 * pump changes; touch and stop modes suspend or zero that output, and a pause sends a stop
 * command. When a video finishes, the next one in SettingManager's list is loaded in place, and an
 * orientation listener together with the full-screen button switches between a portrait layout and
 * a full-screen landscape layout.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.blankj.utilcode.util.PermissionUtils;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Apis.ApiUserShell;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.CirclesDisplayView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ModelDisplayView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.VMVideoView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.VideoButtonsView;
import com.ixvenia.rejoapplication.DBHelper.PointDBHelper;
import com.ixvenia.rejoapplication.DBHelper.PumpDBHelper;
import com.ixvenia.rejoapplication.DataModels.PointModel;
import com.ixvenia.rejoapplication.DataModels.PumpModel;
import com.ixvenia.rejoapplication.DataModels.ScaleInfo;
import com.ixvenia.rejoapplication.DataModels.WebVideoInfo;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Interfaces.VideoPlaybackListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the player's listener for position ticks, the button panel's listener for touch and mode
 * changes, and the cache proxy's listener for buffering progress, so all three sources feed the
 * same fields below.
 */
public class VideoActivity extends RejoBaseActivity implements VideoPlaybackListener, VideoButtonsView.VideoButtonListener, CacheListener {

    /**
     * The entry of SettingManager.webVideoInfos at webVideoIndex; playNext replaces it in place,
     * and every file name and server request below reads it.
     */
    private WebVideoInfo webVideoInfo;
    private CustomNavigationBar navigationBar;
    private ConstraintLayout constraintLayout;
    private ModelDisplayView modelDisplayView;
    private CirclesDisplayView circlesDisplayView;
    private VideoButtonsView videoButtonsView;
    private ProgressBar progressBar;
    /**
     * Reused scale steps for the circles view: isBig 1 serves a pump record with value 1 and isBig
     * 0 a record with value 0. Only their duration is rewritten on each pump change, and
     * startModels holds the one step currently shown.
     */
    private ScaleInfo scaleBigInfo;
    private ScaleInfo scaleSmallInfo;
    private List<ScaleInfo> startModels;
    private VMVideoView vmVideoView;
    /**
     * Last pump value acted on; it starts at -1, which neither record value 0 nor 1 equals, so the
     * first record found always counts as a change.
     */
    private int currentPumpValue = -1;
    /**
     * Set by the stop mode (-1) in selectedWithMode and cleared by showMax or a second stop press;
     * while set, file-driven pump output is skipped and intensity is sent as zero.
     */
    private boolean isStop = false;
    /**
     * Set only in stopLoading, after checkAllCompleted has seen the matching helper opened, and
     * cleared by playNext. The control methods dereference pointDBHelper and pumpDBHelperHelper
     * only when these flags are true, which keeps them from reaching a helper that is still null.
     */
    private boolean isShowPoint;
    private boolean isShowPump;
    private ApiUserShell apiUserShell;

    private PointDBHelper pointDBHelper;
    private PumpDBHelper pumpDBHelperHelper;

    /**
     * Orientation state shared by the sensor listener and the full-screen button. mIsLand records
     * whether the listener last treated the device as landscape, and mClick marks a button change,
     * so that the next reading in a band only resyncs mIsLand instead of switching the layout
     * back.
     */
    private boolean mIsLand = false;
    private boolean mClick = false;
    private boolean mClickLand = true;
    private boolean mClickPort = true;
    private OrientationEventListener mOrientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        // initData must run first because initViews ends in the permission check, which may start
        // playback at once and read webVideoInfo and the scale steps.
        initData();
        initViews();
        startListener();
    }


    private void initData() {
        int index = SettingManager.getInstance().webVideoIndex;
        // Expects webVideoIndex to already point at a valid position in webVideoInfos before this
        // screen opens.
        webVideoInfo = SettingManager.getInstance().webVideoInfos.get(index);

        scaleBigInfo = new ScaleInfo();
        scaleBigInfo.isBig = 1;
        scaleSmallInfo = new ScaleInfo();
        scaleSmallInfo.isBig = 0;
        startModels = new ArrayList<>();
    }

    private void initViews() {
        navigationBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {
            }
        };
        navigationBar.setHiddenBarLine(true);
        navigationBar.updateUIForMale();

        constraintLayout = findViewById(R.id.main_view);
        vmVideoView = (VMVideoView)findViewById(R.id.vm_video_view);
        // Routes position ticks, pauses, completion and full-screen requests from the player to
        // this activity.
        vmVideoView.playbackListener = this;
        vmVideoView.setSpeed(1.0f);
        vmVideoView.setTimeIntervals(50, 0);
        circlesDisplayView = (CirclesDisplayView) findViewById(R.id.circle_display_view);
        circlesDisplayView.setIsControlIntensity(true);
        modelDisplayView = (ModelDisplayView) findViewById(R.id.display_view);

        videoButtonsView = (VideoButtonsView) findViewById(R.id.video_buttons);
        videoButtonsView.videoButtonListener = this;

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Playback begins only from the permission check; if storage is not granted, nothing is
        // loaded or played on this visit.
        checkPermissions();
    }

    /**
     * Starts three independent paths at once: the server check, which eventually hands the proxy
     * URL to the player, and the point and pump wave loads, which both end in checkAllCompleted.
     * The video can therefore start before the waves are ready; until stopLoading sets isShowPoint
     * and isShowPump, position ticks drive nothing.
     */
    private void playWithVideoInfo(WebVideoInfo webVideoInfo) {
        vmVideoView.setThumbUrl(webVideoInfo.videoImage);
        checkVideo();
        checkDBFile();
        checkPumpDBFile();
    }

    private void startPlayVideo() {
        String videoUrl = webVideoInfo.videoFile;
        playWithUrl(videoUrl);
    }

    /**
     * The player gets the proxy's local URL, so bytes are cached while they play. The cache
     * listener is registered against the original URL, which is the URL onCacheAvailable reports
     * on. If any step throws, setUrl is never reached and the view keeps whatever source it had.
     */
    private void playWithUrl(String videoUrl) {
        String proxyUrl = null;
        try {
            HttpProxyCacheServer proxy = getProxy();
            proxyUrl = proxy.getProxyUrl(videoUrl);
            proxy.registerCacheListener(this, videoUrl);
            vmVideoView.originalUrl = videoUrl;
            vmVideoView.proxy = proxy;
            vmVideoView.setUrl(proxyUrl);
        } catch (Exception e) {
        }
    }



    /**
     Deletes the files directly inside a directory.
     @param sPath path of the directory
     @return result of the last file deletion, false if the directory does not exist
     */
    protected boolean deleteDirectory(String sPath) {
        // Normalises the path so that both forms, with and without a trailing separator, are
        // handled the same way.
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // Starts true, so a directory holding no regular files reports success; each deletion
        // overwrites it, so only the last file's result survives.
        boolean flag = true;
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Subdirectories and their contents are left in place.
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
            }
        }
        return flag;
    }



    /**
     Deletes a single file by its absolute path.
     @param filePath absolute path of the file
     @return true if the file was deleted
     */
    @Override
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    private HttpProxyCacheServer getProxy() {
        // The proxy comes from the application object rather than being built here; onDestroy
        // shuts down whatever this returns.
        return RejoApplication.getProxy(getApplicationContext());
    }

    /**
     * Returns the last '/' segment of vibrateWave, so 'waves/abc/point.db' gives 'point.db'. That
     * name is both the local file name and the name PointDBHelper opens. It is empty when there is
     * no video or no point wave, which callers read as 'this video has no point data'.
     */
    private String getFileName() {
        if (webVideoInfo == null) {
            return "";
        }
        if (TextUtils.isEmpty(webVideoInfo.vibrateWave)) {
            return "";
        }
        String []arrayStrings = TextUtils.split(webVideoInfo.vibrateWave, "/");
        String fileName = arrayStrings[arrayStrings.length-1];
        return fileName;
    }

    /**
     * Same rule as getFileName, applied to pumpWave; an empty result means the video has no pump
     * data.
     */
    private String getPumpFileName() {
        if (webVideoInfo == null) {
            return "";
        }
        if (TextUtils.isEmpty(webVideoInfo.pumpWave)) {
            return "";
        }
        String [] arrayStrings = TextUtils.split(webVideoInfo.pumpWave, "/");
        String fileName = arrayStrings[arrayStrings.length-1];
        return fileName;
    }

    /**
     * Checks only that the file is present in getDatabasePath(), not its size or content, so a
     * file left there earlier counts as already downloaded.
     */
    private boolean isExistFileName(String fileName) {
        String path = getDatabasePath() + fileName;
        File f = new File(path);
        if (f.exists()) {
            return true;
        }
        return false;
    }


    /**
     * Opens the point wave from disk when it is present and downloads it otherwise. With no
     * vibrateWave, every branch ends in downloadPointCompleted, which opens nothing but still lets
     * checkAllCompleted count the point side as done.
     */
    private void checkDBFile() {

        if (isExistFileName(getFileName())) {
            downloadPointCompleted();
        } else {
            if (!TextUtils.isEmpty(webVideoInfo.vibrateWave)) {
                startDownloadPointWithUrl(webVideoInfo.vibrateWave);
            } else {
                downloadPointCompleted();
            }
        }
    }

    /**
     * Mirror of checkDBFile for the pump wave, ending in downloadPumpCompleted on every path
     * except a started download.
     */
    private void checkPumpDBFile() {
        if (isExistFileName(getPumpFileName())) {
            downloadPumpCompleted();
        } else {
            if (!TextUtils.isEmpty(webVideoInfo.pumpWave)) {
                startDownloadPumpWithUrl(webVideoInfo.pumpWave);
            } else {
                downloadPumpCompleted();
            }
        }
    }




    @Override
    public void updateCurrentPosition1(int currentPosition, boolean isPlaying) {
        if (isPlaying) {
           controlPumpAndIntensity(currentPosition);
        } else {
            playingPause();
        }

        ALog.d("video", "currentPosition:" + currentPosition);
        ALog.d("video", "isPlaying:" + isPlaying);
    }

    @Override
    public void updateCurrentPosition2(int currentPosition) {

    }


    private void handleStop() {
        // Sends the stop command in every mode; the circles view is reset to intensity 0 and mode
        // 0 only when the pump panel is in use.
        BluetoothControl.getInstance().sendStop();
        if (isShowPump) {
            circlesDisplayView.setIntensity(0);
            circlesDisplayView.selectWidthMode(0);
        }
    }

    /**
     * Wraps around: with three videos, index 2 becomes 3, which is reset to 0. The flags and
     * helpers are cleared before loading, so checkAllCompleted waits for the new video's files and
     * no tick reads the previous video's data. The new index is stored in the shared
     * SettingManager.
     */
    private void playNext() {
        int index = SettingManager.getInstance().webVideoIndex;
        index += 1;
        if (index >= SettingManager.getInstance().webVideoInfos.size()) {
            index = 0;
        }
        isShowPoint = false;
        isShowPump = false;
        pointDBHelper = null;
        pumpDBHelperHelper = null;
        SettingManager.getInstance().webVideoIndex = index;
        webVideoInfo = SettingManager.getInstance().webVideoInfos.get(index);
        // Repeats the server check, so the next video can also end in the recharge dialog.
        playWithVideoInfo(webVideoInfo);
    }

    @Override
    public void playFinished() {
        // Stops first so the device does not hold its last state while the next video's files
        // load.
        handleStop();
        playNext();
    }

    @Override
    public void changeToFullScreen(boolean isFullScreen) {
        // Marks the change as user-made so the orientation listener's next reading does not undo
        // it.
        mClick = true;
        setFullScreen(isFullScreen, false);
    }

    @Override
    public void playingPause() {
        handleStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handleStop();
        // Disabled here so that no sensor callback reaches setFullScreen after the activity is
        // destroyed.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }
        deleteVideos();

        HttpProxyCacheServer proxy = getProxy();
        // Unregisters this activity from the proxy and shuts it down; any exception is swallowed
        // so onDestroy returns normally.
        try {
            proxy.unregisterCacheListener(this);
            proxy.shutdown();
        } catch (Exception e) {
        }
    }

    private String getDatabasePath() {
        // The trailing slash lets callers append a file name directly. The directory is created on
        // first use. It is the folder PointDBHelper and PumpDBHelper open their files in.
        String databasePath = FileUtil.getFilePath(this, "");
        File file = new File(databasePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return databasePath;
    }



    /**
     * Copies a raw resource into the wave folder under fileName in 2048-byte chunks, and does
     * nothing if a file of that name is already there; IO errors are ignored.
     */
    private void moveFileName(String fileName, int resourcesId) {
        String path = getDatabasePath() + fileName;
        File f = new File(path);
        if (!f.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(path);
                InputStream is = getResources().openRawResource(resourcesId);
                byte[] buffer = new byte[2048];
                int count = 0;
                while ((count = is.read(buffer))!=-1){
                    fos.write(buffer,0,count);
                }
                is.close();
                fos.close();
            } catch (IOException ex) {
            }
        }
    }



    /**
     * Showing depends on the pump panel being in use; hiding applies in every case.
     */
    private void makeVideoButtonsVisible(boolean visible) {
        if (visible) {
            if (isShowPump) {
                videoButtonsView.setVisibility(View.VISIBLE);
            }
        } else {
            videoButtonsView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passing isSelected true would change the layout without forcing an orientation; all three
     * calls in this class pass false, so each switch also requests landscape or portrait.
     */
    private void setFullScreen(boolean isFullScreen, boolean isSelected) {
        if (isFullScreen) {
            makeVideoButtonsVisible(false);
            navigationBar.setVisibility(View.INVISIBLE);
            if (!isSelected) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            // Pinning both the top and the bottom to the parent lets the video fill the screen
            // height.
            constraintSet.connect(vmVideoView.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,0);
            constraintSet.connect(vmVideoView.getId(),ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM,0);
            constraintSet.connect(modelDisplayView.getId(),ConstraintSet.TOP,vmVideoView.getId(),ConstraintSet.BOTTOM,0);
            // Tying the buttons' top to the parent's bottom pushes them below the visible area.
            constraintSet.connect(videoButtonsView.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM,0);
            constraintSet.applyTo(constraintLayout);
        } else {
            circlesDisplayView.restart();
            navigationBar.setVisibility(View.VISIBLE);
            makeVideoButtonsVisible(true);
            if (!isSelected) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.clear(vmVideoView.getId(),ConstraintSet.BOTTOM);
            // With the bottom constraint cleared, the ratio decides the height: '1:0.6' is width
            // to height, so a view 1080 pixels wide becomes 648 pixels tall.
            constraintSet.setDimensionRatio(vmVideoView.getId(), "1:0.6");
            constraintSet.connect(vmVideoView.getId(),ConstraintSet.TOP,navigationBar.getId(),ConstraintSet.BOTTOM,0);
            constraintSet.connect(modelDisplayView.getId(),ConstraintSet.TOP,vmVideoView.getId(),ConstraintSet.BOTTOM,0);
            constraintSet.connect(videoButtonsView.getId(),ConstraintSet.TOP,circlesDisplayView.getId(),ConstraintSet.BOTTOM,0);
            constraintSet.applyTo(constraintLayout);
        }
        // The status bar and the player's own controls follow the same flag as the layout.
        setStatusBarFullScreen(isFullScreen);
        vmVideoView.changeToFullScreen(isFullScreen);
    }



    // Shows or hides the status bar
    private void setStatusBarFullScreen(boolean isFullScreen) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (isFullScreen) {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars; clearing it on
            // exit lets the portrait layout start below the status bar again.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    // Whether the system auto-rotate setting is on
    protected boolean isAutoRotateOn() {
        // Falls back to 0 when the setting cannot be read, so a missing value counts as off.
        return (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
    }


    private final void startListener() {
        // Receives each sensor reading as rotation in degrees while enabled, and acts only when
        // system auto-rotate is on.
        mOrientationListener = new OrientationEventListener(VideoActivity.this) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (isAutoRotateOn() == false) {
                    return;
                }
                // The portrait band is 0–30 and 330–359 degrees, and the landscape band is
                // 230–310. Readings between the bands, and the unknown-orientation value -1, match
                // neither branch and change nothing, which keeps small tilts from flipping the
                // layout.
                if ((rotation >= 0 && rotation <= 30) || (rotation >= 330)) {
                    // Device held in portrait
                    if (mClick) {
                        if (mIsLand == true && mClickLand == false) {
                            return;
                        } else {
                            // First portrait reading after a button press: the current layout is
                            // kept, portrait is recorded and mClick is cleared instead of
                            // switching.
                            mClickPort = true;
                            mClick = false;
                            mIsLand = false;
                        }
                    } else {
                        // Without a press, turning the device back to portrait leaves full screen
                        // once; mIsLand keeps later portrait readings from repeating it.
                        if (mIsLand == true) {
                            setFullScreen(false, false);
                            mIsLand = false;
                            mClick = false;
                        }
                    }

                } else if (rotation >= 230 && rotation <= 310) {
                    // Device held in landscape
                    if (mClick) {
                        if (mIsLand == false && mClickPort == false) {
                            return;
                        } else {
                            // First landscape reading after a button press: the layout is kept and
                            // mIsLand is synced to landscape.
                            mClickLand = true;
                            mClick = false;
                            mIsLand = true;
                        }
                    } else {
                        // For example, turning an upright device sideways (rotation 270) with
                        // mIsLand false enters full screen once; mIsLand true then stops later
                        // readings from repeating it.
                        if (mIsLand == false) {
                            setFullScreen(true, false);
                            mIsLand = true;
                            mClick = false;
                        }
                    }

                }
            }
        };

        // Enabled once from onCreate and disabled in onDestroy.
        mOrientationListener.enable();
    }

    @Override
    public void showMax() {
        // Enters touch mode: isTouch suspends file-driven pump and intensity output, and any stop
        // mode is cancelled with the pump button enabled again.
        currentValue = 1;
        isTouch = true;
        circlesDisplayView.startTouch();
        isStop = false;
        videoButtonsView.setIsPumpEnable(true);
    }

    @Override
    public void showMin() {
        // Leaves touch mode so file-driven output resumes on the next tick; isStop is left as it
        // is.
        currentValue = 0;
        isTouch = false;
        circlesDisplayView.leaveTouch();
    }

    @Override
    public void selectedWithMode(int mode) {
        // Mode -1 toggles stop. The first press sets isStop, disables the pump button and leaves
        // touch mode; a second press clears it. Other modes are only passed to the circles view.
        circlesDisplayView.selectWidthMode(mode);
        if (mode == -1) {
            if (isStop) {
                isStop = false;
                videoButtonsView.setIsPumpEnable(true);
            } else {
                isStop = true;
                videoButtonsView.setIsPumpEnable(false);
                showMin();
            }
        }
    }

    /**
     * Shows the progress bar and downloads the point wave to the same path isExistFileName checks,
     * so a later play of this video loads it from disk. setForceReDownload(true) makes the library
     * fetch the file even if it holds a record of this target. Success opens the helper through
     * downloadPointCompleted.
     */
    private void startDownloadPointWithUrl(String downloadUrl) {
        startLoading();
        final VideoActivity weakSelf = this;
        String fileName = getFileName();
        String path = getDatabasePath() + fileName;
        FileDownloader.setup(this);
        FileDownloader.getImpl().create(downloadUrl).setPath(path).setForceReDownload(true).setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }
            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }
            @Override
            protected void completed(BaseDownloadTask task) {
                weakSelf.downloadPointCompleted();
            }
            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }
            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                weakSelf.downloadError(e);
            }
            @Override
            protected void warn(BaseDownloadTask task) {
            }
        }).start();
    }

    /**
     * Same flow as the point download, for the pump wave, ending in downloadPumpCompleted.
     */
    private void startDownloadPumpWithUrl(String downloadUrl) {
        startLoading();
        final VideoActivity weakSelf = this;
        String fileName = getPumpFileName();
        String path = getDatabasePath() + fileName;

        FileDownloader.setup(this);
        FileDownloader.getImpl().create(downloadUrl).setPath(path).setForceReDownload(true).setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }
            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }
            @Override
            protected void completed(BaseDownloadTask task) {
                weakSelf.downloadPumpCompleted();
            }
            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }
            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                weakSelf.downloadError(e);
            }
            @Override
            protected void warn(BaseDownloadTask task) {
            }
        }).start();
    }

    private void downloadError(Throwable e) {
    }

    /**
     * Hides the three panels while either wave file loads; stopLoading decides which ones come
     * back.
     */
    private void startLoading() {
        modelDisplayView.setVisibility(View.INVISIBLE);
        circlesDisplayView.setVisibility(View.INVISIBLE);
        videoButtonsView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        // On this device type only the point chart is shown; isShowPoint follows whether the video
        // has a point wave. isShowPump is left as it was, which after playNext is false.
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            boolean haveIntensity = !TextUtils.isEmpty(getFileName());
            isShowPoint = haveIntensity;
            modelDisplayView.setVisibility(View.VISIBLE);
            circlesDisplayView.setVisibility(View.INVISIBLE);
            videoButtonsView.setVisibility(View.INVISIBLE);
        } else {
            boolean havePoint = true;
            if (TextUtils.isEmpty(getFileName())) {
                havePoint = false;
            }
            boolean havePump = true;
            if (TextUtils.isEmpty(getPumpFileName())) {
                havePump = false;
            }
            isShowPoint = havePoint;
            isShowPump = havePump;
            if (havePoint) {
                modelDisplayView.setVisibility(View.VISIBLE);
            }
            if (havePump && BluetoothControl.getInstance().isPumpDevice()) {
                circlesDisplayView.setVisibility(View.VISIBLE);
            }
            videoButtonsView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Opening the helper on the named file is what marks the point side complete; with no name,
     * nothing is opened and the side still counts as done.
     */
    private void downloadPointCompleted() {
        String fileName = getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            pointDBHelper = new PointDBHelper(this, fileName);
        }
        checkAllCompleted();
    }

    /**
     * Same as downloadPointCompleted for the pump side; a non-null pumpDBHelperHelper is what
     * checkAllCompleted looks for.
     */
    private void downloadPumpCompleted() {

        String fileName = getPumpFileName();
        if (!TextUtils.isEmpty(fileName)) {
            pumpDBHelperHelper = new PumpDBHelper(this, fileName);
        }
        checkAllCompleted();
    }

    /**
     * Downloads finish in any order, so this runs after each one and calls stopLoading only when
     * every wave the video names has its helper. With both names set, the first completion sees
     * the other helper still null and returns, and the second ends loading. With no wave names at
     * all, both calls reach stopLoading.
     */
    private void checkAllCompleted() {
        boolean pointCompleted = true;
        boolean pumpCompleted = true;
        String fileName = getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            if (pointDBHelper == null) {
                pointCompleted = false;
            }
        }
        String pumpFileName = getPumpFileName();
        if (!TextUtils.isEmpty(pumpFileName)) {
            if (pumpDBHelperHelper == null) {
                pumpCompleted = false;
            }
        }
        if (pointCompleted && pumpCompleted) {
            stopLoading();
        }
    }

    /**
     * Reads the current configuration, not the sensor, and is true only for ORIENTATION_LANDSCAPE.
     */
    private boolean isScreenLandscape(){
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE){
            return true;
        }else {
            return false;
        }
    }

    /**
     * intensityCount alternates between 0 and 1 across ticks. currentIntensity is the 0–100
     * intensity last acted on and is reused by controlPumpOnly. isTouch is set by showMax and
     * cleared by showMin.
     */
    private int intensityCount;
    private int currentIntensity;
    private int currentValue;
    private boolean isTouch;

    // Alternates between intensity and pump updates on successive ticks
    private void controlPumpAndIntensity(int currentPosition) {
        // With both waves, ticks alternate between point-and-pump and pump only. With point only,
        // intensity goes out on every other tick. With pump only it goes out on every tick, and
        // with neither nothing is sent.
        if (isShowPoint && isShowPump) {
                if (intensityCount == 0) {
                    intensityCount += 1;
                    controlPumpIntensitySame(currentPosition);
                } else if (intensityCount >= 1) {
                    intensityCount = 0;
                    controlPumpOnly(currentPosition);
                }
        } else if (isShowPoint && !isShowPump) {
            if (intensityCount == 0) {
                intensityCount += 1;
                controlIntensityOnly(currentPosition);
            } else if (intensityCount >= 1) {
                intensityCount = 0;
            }
        } else if (!isShowPoint && isShowPump) {
                controlPumpOnly(currentPosition);
        }
    }

    private void controlPumpIntensitySame(int currentPosition) {

        // Rounds down to the 100-unit slot, so 1234 becomes 1200, and takes the first point record
        // in 1200–1300.
        int beginPosition = currentPosition / 100 * 100;
        List<PointModel> pointModels = pointDBHelper.searchItemsByRange(beginPosition, beginPosition+100);
        int intensity = 0;
        if (pointModels.size() > 0) {
            PointModel modelPoint = pointModels.get(0);
            float floatValue = modelPoint.value;
            modelDisplayView.addValue(floatValue);
            // Scales to 0–100 and clamps, so 0.47 becomes 47, 1.3 becomes 100 and a negative value
            // becomes 0. When no point record is found, intensity stays 0.
            int temp = (int)(100 * floatValue);
            temp = Math.min(temp, 100);
            temp = Math.max(temp, 0);
            intensity = temp;
        }
        // In touch or stop mode the intensity is only remembered. Stop mode also shows it and
        // sends zero pump and intensity, so the device stays off while the chart keeps moving.
        if (isTouch || isStop) {
            currentIntensity = intensity;
            if (isStop) {
                circlesDisplayView.setIntensity(intensity);
                if (BluetoothControl.getInstance().isPumpDevice()) {
                    BluetoothControl.getInstance().sendPumpAndIntenstiy(0, 0);
                } else {
                    BluetoothControl.getInstance().sendIntensity(0.0f);
                }
            }
            return;
        }

        // The pump lookup uses the exact position, not the 100-unit slot used for points.
        List<PumpModel> pumpModels = pumpDBHelperHelper.searchItemsByRange(currentPosition, currentPosition+100);
        if (pumpModels.size() > 0) {
            PumpModel pumpModel = pumpModels.get(0);
            int value = pumpModel.value;
            // Same pump state as last time: only a changed intensity is sent. Pump devices get a
            // pump-plus-intensity pair, and other devices get the intensity rescaled to 0–1, so 47
            // becomes 0.47.
            if (currentPumpValue == value) {
                if (currentIntensity != intensity) {
                    currentIntensity = intensity;
                    if (BluetoothControl.getInstance().isPumpDevice()) {
                        BluetoothControl.getInstance().sendPumpAndIntenstiy(currentPumpValue, intensity);
                    } else {
                        BluetoothControl.getInstance().sendIntensity((float) (intensity * 0.01));
                    }

                }
                return;
            }

            // New pump state: the circles view is updated and a scale step is timed.
            circlesDisplayView.setIntensity(intensity);
            if (value == 0) {
                // Looks up the record's index with 1. The first result's position minus this
                // record's, times 0.001 and clamped at zero, becomes the small step's duration, so
                // positions 12000 and 13500 give 1.5. An empty result leaves the scale steps
                // unchanged.
                List<PumpModel> pumpModels1 = pumpDBHelperHelper.searchItemsByIndex(pumpModel.index, 1);
                if (pumpModels1.size() > 0) {
                    PumpModel pumpModelNext = pumpModels1.get(0);
                    float temp = (float) ((pumpModelNext.currentPosition - pumpModel.currentPosition) * 0.001);
                    temp = Math.max(0, temp);
                    scaleSmallInfo.duration = temp;
                    startModels.clear();
                    startModels.add(scaleSmallInfo);
                    circlesDisplayView.setScaleInfos(startModels);
                    circlesDisplayView.selectWidthMode(1);
                }
            } else if (value == 1) {
                // Mirror of the value-0 case: looks up with 0 and times the big step instead.
                List<PumpModel> pumpModels2 = pumpDBHelperHelper.searchItemsByIndex(pumpModel.index, 0);
                if (pumpModels2.size() > 0) {
                    PumpModel pumpModelNext = pumpModels2.get(0);
                    float temp = (float) ((pumpModelNext.currentPosition - pumpModel.currentPosition) * 0.001);
                    temp = Math.max(0, temp);
                    scaleBigInfo.duration = temp;
                    startModels.clear();
                    startModels.add(scaleBigInfo);
                    circlesDisplayView.setScaleInfos(startModels);
                    circlesDisplayView.selectWidthMode(1);
                }
            }
            // Recorded even when no following record was found, so this state is not processed
            // again on later ticks.
            currentPumpValue = value;
            currentIntensity = intensity;
        }
    }

    private void controlPumpOnly(int currentPosition) {
        // Touch and stop modes leave the pump to the user or to the stop state.
        if (isTouch || isStop) {
            return;
        }

        List<PumpModel> pumpModels = pumpDBHelperHelper.searchItemsByRange(currentPosition, currentPosition+100);
        if (pumpModels.size() > 0) {
            PumpModel pumpModel = pumpModels.get(0);
            int value = pumpModel.value;
            if (currentPumpValue == value) {
                return;
            }

            // Reuses the intensity last worked out by controlPumpIntensitySame, since this method
            // reads no point data.
            circlesDisplayView.setIntensity(currentIntensity);
            if (value == 0) {
                List<PumpModel> pumpModels1 = pumpDBHelperHelper.searchItemsByIndex(pumpModel.index, 1);
                if (pumpModels1.size() > 0) {
                    PumpModel pumpModelNext = pumpModels1.get(0);
                    float temp = (float) ((pumpModelNext.currentPosition - pumpModel.currentPosition) * 0.001);
                    temp = Math.max(0, temp);
                    scaleSmallInfo.duration = temp;
                    startModels.clear();
                    startModels.add(scaleSmallInfo);
                    circlesDisplayView.setScaleInfos(startModels);
                    circlesDisplayView.selectWidthMode(1);
                }
            } else if (value == 1) {
                List<PumpModel> pumpModels2 = pumpDBHelperHelper.searchItemsByIndex(pumpModel.index, 0);
                if (pumpModels2.size() > 0) {
                    PumpModel pumpModelNext = pumpModels2.get(0);
                    float temp = (float) ((pumpModelNext.currentPosition - pumpModel.currentPosition) * 0.001);
                    temp = Math.max(0, temp);
                    scaleBigInfo.duration = temp;
                    startModels.clear();
                    startModels.add(scaleBigInfo);
                    circlesDisplayView.setScaleInfos(startModels);
                    circlesDisplayView.selectWidthMode(1);
                }
            }

            // Unlike controlPumpIntensitySame, this leaves currentIntensity untouched.
            currentPumpValue = value;
        }
    }

    private void controlIntensityOnly(int currentPosition) {
        // Same 100-unit slot lookup as controlPumpIntensitySame, but the point value is sent as it
        // is, without the 0–100 scaling, and touch and stop modes are not consulted.
        int beginPosition = currentPosition / 100 * 100;
        List<PointModel> pointModels = pointDBHelper.searchItemsByRange(beginPosition, beginPosition+100);
        if (pointModels.size() > 0) {
            PointModel modelPoint = pointModels.get(0);
            float floatValue = modelPoint.value;
            modelDisplayView.addValue(floatValue);
            int timeTamp = modelPoint.currentPosition;
            int listCount = pointModels.size();

            BluetoothControl.getInstance().sendIntensity(floatValue);
        }
    }

    private void didStartPlay() {
        // Stops whatever drove the device before this screen (the web control panel's timer).
        handleStop();
        playWithVideoInfo(webVideoInfo);
    }

    /**
     * Three outcomes. If the permission is granted, playback starts at once. If PermissionRecord
     * holds an earlier denial, a dialog appears whose cancel button calls CommonUtil.toSelfSetting
     * and whose confirm button does nothing here. Otherwise the storage group is requested.
     */
    private void checkPermissions() {

        if (PermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            didStartPlay();
        } else {
            if (PermissionRecord.isContainAllPermissions(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog dialog = new AlertDialog(this);
                dialog.show();
                dialog.setMessage(getString(R.string.Storage_permission));
                dialog.listener = new AlertDialog.AlertDialogListener() {
                    @Override
                    public void confirmBtnClicked() {
                    }
                    @Override
                    public void cancelBtnClicked() {
                        CommonUtil.toSelfSetting(VideoActivity.this);
                    }
                };
            } else {
                final VideoActivity context = this;
                PermissionUtils.permission("STORAGE")
                        .callback(new PermissionUtils.FullCallback() {
                            @Override
                            public void onGranted(@NonNull List<String> permissionsGranted) {
                                // Playback starts only when the granted list holds exactly two
                                // entries; any other count leaves the screen without a video.
                                if (permissionsGranted.size() == 2) {
                                    didStartPlay();
                                }
                            }

                            @Override
                            public void onDenied(@NonNull List<String> permissionsDeniedForever,
                                                 @NonNull List<String> permissionsDenied) {
                                // Recording the denial makes the next visit take the dialog branch
                                // instead of asking again.
                                PermissionRecord.add(context, Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                        })
                        .request();
            }
        }
    }

    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
        // The percentage comes from the proxy as the cached file grows and goes straight to the
        // player's buffer display.
        vmVideoView.updateBuffering(percentsAvailable);
    }

    /**
     * Created on first use and kept for the screen's lifetime, so it is shared by the check, play
     * and give-up requests.
     */
    private ApiUserShell getApiUserShell() {
        if (apiUserShell == null) {
            apiUserShell = new ApiUserShell(this);
        }
        return apiUserShell;
    }

    /**
     * A null response is treated as a timeout, and a non-success code shows the server's message;
     * either way nothing plays, while the wave loading started alongside continues.
     */
    private void checkVideo(){
        final VideoActivity weakSelf = this;
        Map hashMap = new HashMap();
        hashMap.put("videoId", webVideoInfo.videoId);
        getApiUserShell().checkVideo(hashMap, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else {
                    if (data.code != ResponseData.successCode) {
                        Toast.makeText(weakSelf, data.message,Toast.LENGTH_SHORT).show();
                    } else {
                        weakSelf.checkVideoResponse(data.data);
                    }
                }
            }
        });
    }

    /**
     * Expects a JSONObject with an integer under 'data'. Statuses 0, 1 and 2 all go on to
     * requestPlayVideo, 3 shows the recharge dialog, and any other value does nothing. A missing
     * key, or a value getInt cannot turn into an int, is caught and ignored.
     */
    private void checkVideoResponse(Object respondData) {

        if (respondData == null) {
            return;
        }
        JSONObject jsonObject = (JSONObject)respondData;
        try {
            int status = jsonObject.getInt("data");
            switch (status) {
                case 0:
                    requestPlayVideo();
                    break;
                case 1:
                    requestPlayVideo();
                    break;
                case 2:
                    requestPlayVideo();
                    break;
                case 3:
                    showRecharge();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks the server to start playback; only a successful reply reaches startPlayVideo, so the
     * player gets its URL only after this call succeeds.
     */
    private void requestPlayVideo() {
        Map hashMap = new HashMap();
        hashMap.put("videoId", webVideoInfo.videoId);
        final VideoActivity weakSelf = this;
        getApiUserShell().playVideo(hashMap, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else {
                    if (data.code != ResponseData.successCode) {
                        Toast.makeText(weakSelf, data.message,Toast.LENGTH_SHORT).show();
                    } else {
                        weakSelf.requestPlayVideoResponse(data.data);
                    }
                }
            }
        });
    }

    /**
     * The reply's content is not read; success alone starts the video.
     */
    private void requestPlayVideoResponse(Object obj) {
        startPlayVideo();
    }

    private void giveupBuyVideo() {
        Map hashMap = new HashMap();
        hashMap.put("videoId", webVideoInfo.videoId);
        // Passes no listener, so the reply is not handled.
        getApiUserShell().giveupBuyVideo(hashMap, null);
    }

    private void gotoRecharge() {
        Intent intent = new Intent(this, RechargeActivity.class);
        this.startActivity(intent);
    }

    /**
     * Notifies the server, then closes without waiting for its reply.
     */
    private void giveUpPlay() {
        giveupBuyVideo();
        finish();
    }

    /**
     * Cancel gives up and closes the screen; confirm requests playback.
     */
    private void showConsumeTip() {
        AlertDialog dialog = new AlertDialog(this);
        dialog.show();
        dialog.setTitle(getString(R.string.Play_tip));
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setMessage(getString(R.string.Cost_coin));
        dialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                giveUpPlay();
            }

            @Override
            public void confirmBtnClicked() {
                requestPlayVideo();
            }
        };
    }

    /**
     * Cancel gives up and closes the screen. Confirm opens RechargeActivity and leaves this screen
     * open without requesting playback.
     */
    private void showRecharge() {
        AlertDialog dialog = new AlertDialog(this);
        dialog.show();
        dialog.setTitle(getString(R.string.Play_tip));
        dialog.setMessage(getString(R.string.Coin_not_enought));
        dialog.setCancelText(getString(R.string.No_recharge));
        dialog.setConfirmText(getString(R.string.Goto_recharge));
        dialog.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {
                giveUpPlay();
            }

            @Override
            public void confirmBtnClicked() {
                gotoRecharge();
            }
        };
    }

    private void deleteVideos() {
    }
}
