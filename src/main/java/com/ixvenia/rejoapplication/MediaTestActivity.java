/*
 * Lists a fixed set of three video and three audio items and turns a tap into one of three paths:
 * video items open VideoActivity, while audio items either open MusicActivity to play by name or
 * are downloaded. A download runs through FileDownloader into app storage and reports its progress
 * in the loading dialog. On completion it measures the audio length with MediaPlayer, copies the
 * file into the external Music folder under a length-prefixed name and asks the media scanner to
 * index it. The fields name, songPath and extension carry the chosen item from the tap to the
 * completion callback, so one download at a time keeps them consistent.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.MediaTestAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DataModels.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaTestActivity extends RejoBaseActivity implements MediaTestAdapter.OnVideoCellListener {
    MediaTestAdapter adapter;
    RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_test);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(0xffffffff);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the inherited stopMusicAndModel on every resume, including the return from a
        // VideoActivity or MusicActivity started by this screen.
        stopMusicAndModel();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        MediaTestActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };
        recyclerView = findViewById(R.id.recycle_view);
        // The activity is both the adapter's context and its cell listener, so taps come back
        // through didSelectedAtIndex.
        adapter = new MediaTestAdapter(this);
        adapter.cellListener = this;
        recyclerView.setAdapter(adapter);

        VideoInfo video1 = new VideoInfo();
        video1.url = "http://video-host.example/home/demo_video1.mp4";
        video1.name = "demo_video1";
        video1.duration = 58;
        video1.isVideo = true;

        VideoInfo video2 = new VideoInfo();
        video2.url = "http://video-host.example/home/demo_video2.mp4";
        video2.name = "demo_video2";
        video2.duration = 160;
        video2.isVideo = true;

        VideoInfo video3 = new VideoInfo();
        video3.url = "http://video-host.example/home/demo_video3.mp4";
        video3.name = "demo_video3";
        video3.duration = 54;
        video3.isVideo = true;

        // Unlike the videos above, the audio entries do not assign isVideo; didSelectedAtIndex
        // routes on that flag.
        VideoInfo music1 = new VideoInfo();
        music1.url = "https://audio-host.example/2253940974918.mp3";
        music1.name = "1998KINAKONE";
        music1.duration = 25;

        VideoInfo music2 = new VideoInfo();
        music2.url = "https://audio-host.example/9727662889299.mp3";
        music2.name = "ARCHEOTHEA XXIV";
        music2.duration = 41;

        VideoInfo music3 = new VideoInfo();
        music3.url = "https://audio-host.example/3231029733326.mp3";
        music3.name = "ARCHEOTHEA KEARDD";
        music3.duration = 33;

        List<VideoInfo> videos = new ArrayList<VideoInfo>();
        videos.add(video1);
        videos.add(video2);
        videos.add(video3);

        List<VideoInfo> musics = new ArrayList<VideoInfo>();
        musics.add(music1);
        musics.add(music2);
        musics.add(music3);

        // Order matters: indexes 0 to 2 are the videos and 3 to 5 the audio items, and
        // didSelectedAtIndex looks items up by that adapter position.
        List<VideoInfo> merges = new ArrayList<>();
        merges.addAll(videos);
        merges.addAll(musics);

        adapter.updateList(merges);
    }

    @Override
    public void didSelectedAtIndex(int index, boolean playMusic) {
        // index is a position in the adapter's current list, so it must fall within the merged
        // list built in initViews.
        VideoInfo temp = adapter.getItems().get(index);
        if (temp.isVideo) {
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("videoUrl", temp.url);
            intent.putExtra("videoName", temp.name);
            startActivity(intent);
        } else {
            // Stores the audio item on the activity before branching, because startDownloadWithUrl
            // builds the local file name from this.name and downloadCompleted reuses it.
            String musicName = temp.name;
            String musicUrl = temp.url;
            this.name = musicName;
            this.src = musicUrl;
            this.duration = temp.duration;
            if (playMusic) {
                // MusicActivity reads the musicName extra in its initViews and passes it to
                // LocalMusicList.autoPlayWithName.
                Intent intent = new Intent(this, MusicActivity.class);
                intent.putExtra("musicName", this.name);
                startActivity(intent);
            } else {
                handleDownload(musicUrl);
            }
        }
    }

    private void handleDownload(String url) {
        // The loading dialog stays up until downloadCompleted, delayFinished or downloadFailed
        // hides it, and updateProgress rewrites its text meanwhile.
        showLoading(getResources().getString(R.string.Loading));
        setInterceptBack(false);
        startDownloadWithUrl(url);
    }

    /**
     * Set by startDownloadWithUrl and read by downloadCompleted when the task finishes; starting a
     * second download before the first completes overwrites them.
     */
    private String songPath;
    private String extension;
    private String name;
    private String src;
    private int duration;

    private void startDownloadWithUrl(String url) {
        // The extension is taken from the URL text; for example, a URL ending in .mp3 gives mp3,
        // so an item named Demo is saved as GALAKU-Demo.mp3 in the download folder.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String fileName = "GALAKU-" + this.name + "." + ext;
        String downPath = getDownloadPath();
        File musicFile = new File(downPath, fileName);
        //保存到本地后的音乐地址
        String localUrl = musicFile.getAbsolutePath();
        extension = ext;
        songPath = localUrl;

        FileDownloader.setup(this);
        MediaTestActivity weakSelf = this;
        // Force re-download fetches the file again even when that local path already exists.
        FileDownloader.getImpl().create(url)
                .setPath(localUrl)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        ALog.d("download", "pending");
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // Ratio of bytes so far to total, from 0 to 1; for example, 512 of 2048
                        // bytes gives 0.25, shown as 25.0.
                        float speed = (float) soFarBytes / (float) totalBytes;
                        weakSelf.updateProgress(speed);
                        ALog.d("download", "progress");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // Completion and error are the only callbacks that end the loading state;
                        // pending, paused and warn are only logged.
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

    private void downloadError(Throwable e) {
        ALog.d("download", "error: " + e);
        downloadFailed();
    }

    private String getDownloadPath() {
        // Tries a Music folder under the app's data directory. mkdir creates only that last
        // folder, and if the folder neither exists nor can be made, the cache folder is returned
        // instead; both results end in a slash.
        String basePath = "data/data/" + getPackageName() + "/Music/";
        File file = new File(basePath);
        if (file.exists() || file.mkdir()) {
            return basePath;
        }
        return "data/data/" + getPackageName() + "/cache/";
    }

    /**
     * 获取SD卡默认目录
     */
    private String getSDCardPath() {
        // The public external storage Music folder; the path is returned after the mkdirs attempt
        // whether or not the folder could be created.
        String sdCardPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Music";
        File file = new File(sdCardPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return sdCardPath;
    }

    private void updateProgress(float speed) {
        // speed is a 0 to 1 fraction, so 0.4567 becomes 45.7 and the text reads as the localized
        // Downloading string followed by (45.7). Formatting follows the default locale, so the
        // decimal mark may be a comma.
        String percent = String.format("%.1f", speed * 100);
        String format = String.format("%s(%s)", getResources().getString(R.string.Downloading), percent) ;
        getLoadDialog().setLoadingText(format);
    }

    private void downloadCompleted() {
        String path = this.songPath;
        String ext = this.extension;

        // A zero length means MediaPlayer could not open or prepare the file, and the download is
        // treated as failed.
        long duration = getAudioFileVoiceTime(path);
        if (duration == 0) {
            downloadFailed();
            return;
        }
        // The measured length in milliseconds leads the name; for example, 25000 ms for item Demo
        // with extension mp3 gives 25000-GALAKU-Demo.mp3.
        String fileName = duration + "-GALAKU-" + this.name + "." + ext;
        String sdcardPath = getSDCardPath();
        File targetFile = new File(sdcardPath, fileName);

        //将APP内存下面的MP3数据拷贝至SD卡之后,更新媒体库数据,并且更新数据源
        boolean isCopyed = FileUtils.copy(path, targetFile.getAbsolutePath());
        if (isCopyed) {
            String[] files = {targetFile.getAbsolutePath()};
            // Indexing the copy makes it visible to media queries; the scan runs asynchronously
            // with no callback here.
            MediaScannerConnection.scanFile(this, files, null, null);

            // Success is reported one second later through delayFinished rather than on the scan's
            // result.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    delayFinished();
                }
            }, 1000);

        } else {
            //下载失败
            downloadFailed();
        }
    }

    private void delayFinished() {
        hideLoading();
        showSuccessWithText(getResources().getString(R.string.Download_finished));
        // Refreshes the list through the adapter's no-argument updateList.
        adapter.updateList();
    }

    private void downloadFailed() {
        hideLoading();
        showFailedWithText(getResources().getString(R.string.Download_failed));
    }

    /**
     * 删除单个文件
     *
     * @param filePath 被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    @Override
    public boolean deleteFile(String filePath) {
        // Overrides Context.deleteFile but takes a full path rather than a name inside the app's
        // files folder; directories and missing paths return false without any attempt.
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    public long getAudioFileVoiceTime(String path){
        if(path == null){
            return 0;
        }
        if(path.isEmpty()){
            return 0;
        }
        // Null or empty paths return 0 before a player is created, and an IOException while
        // opening or preparing also leaves 0. getDuration reports milliseconds.
        MediaPlayer mediaPlayer = new MediaPlayer();
        long duration = 0;
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            mediaPlayer.stop();
        } catch (IOException e) {
            ALog.d("download", "prepare error: " + e);
        }
        // reset and release run on both the success path and the IOException path, so the player
        // is freed on each call.
        mediaPlayer.reset();
        mediaPlayer.release();

        return duration;
    }
}
