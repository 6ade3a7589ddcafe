/*
 * Lets the user search a music service by keyword, page through the results in a pull-to-refresh
 * list, pick one song, download it into the app cache directory and hand it back to the caller. A
 * search from the bar stores the keyword and asks for page 1. Pull-to-refresh also asks for page
 * 1, and load-more asks for the page after currentPage. All three go through loadDataAtIndex,
 * whose response handler either replaces or extends the shared items list. Tapping a row fetches
 * that song's detail; a valid URL starts a forced download whose progress is shown in the loading
 * dialog, and on completion the song, with its local path set, goes into the result intent before
 * the activity finishes.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.MusicListAdapter;
import com.ixvenia.rejoapplication.Adapters.MySwipeRefreshLayout;
import com.ixvenia.rejoapplication.Apis.ApiMusic;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.SearchBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.LoadMoreView;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the row-selection listener of its own adapter, so taps arrive in didSelectedAtIndex as
 * an index into items.
 */
public class SearchMusicActivity extends RejoBaseActivity implements CellSelectedListener {

    public static final int kREQUEST_CODE = 101;
    /**
     * Sent as the token parameter in both the search request and the detail request.
     */
    private static final String token = "YOUR_MUSIC_API_TOKEN";
    private RecyclerView recyclerView;
    private MySwipeRefreshLayout refreshLayout;
    private MusicListAdapter adapter;
    private ApiMusic apiMusic;
    /**
     * Results accumulated across pages. It is created on the first non-null response, so it stays
     * null until a search has returned data.
     */
    List<Song> items;
    /**
     * Song chosen in didSelectedAtIndex. Its singer and name build the download file name, and its
     * path field is set to the local file before it is returned.
     */
    private Song selectedSong;
    /**
     * Last keyword from the search bar. While it is null or empty, every page load only clears the
     * busy indicators.
     */
    private String key;
    /**
     * Page number of the last response that arrived, not of the last request sent. For example,
     * load-more after page 3 asks for 4 only once page 3 has come back.
     */
    private int currentPage;
    private LoadMoreView loadMoreView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_music);
        setAndroidNativeLightStatusBar(true);
        this.getWindow().setStatusBarColor(Color.WHITE);
        initViews();
        // Asks for external storage read and write access under request code 100; nothing in this
        // class waits for the answer before searching.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    private void initViews() {
        // Captured so the anonymous listeners below can call this activity's private methods by
        // name.
        final SearchMusicActivity weakSelf = this;
        SearchBar searchBar = findViewById(R.id.search_bar);
        searchBar.searchBarListener = new SearchBar.OnSearchBarListener() {
            @Override
            public void cancelButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void searchWithText(String text) {
                weakSelf.searchWithText(text);
            }
        };
        refreshLayout = findViewById(R.id.swipeRefrensh);
        // The page size of 10 here matches the threshold in searchMusicResponseWithData: a page
        // shorter than that puts the footer in its end state.
        refreshLayout.setItemCount(10);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                weakSelf.onRefresh();
                ALog.d("onRefresh", "onRefresh");
            }
        });
        refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                ALog.d("onLoad", "onLoad");
                weakSelf.onLoadMore();
            }
        });
        recyclerView = findViewById(R.id.recycle_view);
        // The footer shows a loading, normal or end state for paging; onLoadMore and the search
        // response switch between them.
        loadMoreView = new LoadMoreView(this);
        adapter = new MusicListAdapter(this);
        adapter.addFooterView(loadMoreView);
        adapter.setCellSelectedListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Refresh always restarts at page 1, which makes the response handler clear items before
     * adding the new page.
     */
    private void onRefresh() {
        int searchPage = 1;
        loadDataAtIndex(searchPage);
    }

    private void onLoadMore() {
        // The footer goes to loading before the request. resetLoading does not touch the footer,
        // so the response must set it to end or normal.
        loadMoreView.setStatus(LoadMoreView.LOAD_MORE_STATUS.LOADING.ordinal());
        loadDataAtIndex(currentPage + 1);
    }

    /**
     * Clears all three busy signals together: the loading dialog, the refresh spinner and the
     * load-more flag. Runs on every search response and whenever there is no keyword.
     */
    private void resetLoading() {
        hideLoading();
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    /**
     * The ApiMusic client is created on the first search and reused; onDestroy cancels its
     * requests. A new keyword always restarts at page 1 behind a loading dialog.
     */
    private void searchWithText(String key) {
        if (apiMusic == null) {
            apiMusic = new ApiMusic(this);
        }
        this.key = key;
        showLoading(getResources().getString(R.string.Loading));
        loadDataAtIndex(1);
    }

    private void loadDataAtIndex(int offset) {
        // Because key and apiMusic are both first set in searchWithText, this early return also
        // covers a refresh or load-more before any search, while apiMusic is still null.
        if (StringUtils.isEmpty(key)) {
            resetLoading();
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        param.put("keyword", this.key);
        // The page number, starting at 1, is sent as the offset field.
        param.put("offset", offset + "");
        // Recorded when this request's response arrives, so the response handler can tell a first
        // page (replace the list) from a later page (append to it).
        final SearchMusicActivity weakSelf = this;
        apiMusic.searchMusic(param, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                weakSelf.currentPage = offset;
                weakSelf.searchMusicResponseWithData(responseData);
            }
        });
    }

    /**
     * A null response or null data only clears the indicators. Page 1 replaces items and later
     * pages append. A page of 7 songs sets the footer to end; a full page of 10 leaves it normal
     * so another load can follow. The adapter always receives the whole accumulated list.
     */
    public void searchMusicResponseWithData(ResponseData responseData) {
        resetLoading();
        if (responseData != null) {
            // Unchecked cast: search responses are expected to carry a list of Song in data.
            List<Song> list = (List<Song>) responseData.data;
            if (list == null) {
                return;
            }
            if (items == null) {
                items = new ArrayList<>();
            }
            if (currentPage == 1) {
                items.clear();
            }
            items.addAll(list);
            if (list.size() < 10) {
                loadMoreView.setStatus(LoadMoreView.LOAD_MORE_STATUS.END.ordinal());
            }else {
                loadMoreView.setStatus(LoadMoreView.LOAD_MORE_STATUS.NORMAL.ordinal());
            }
            adapter.updateList(items);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any requests still pending on the client. apiMusic is null if no search was ever
        // made.
        if (apiMusic != null) {
            apiMusic.cancelAll();
        }
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // The row index is used directly on items, so the adapter's row positions must match this
        // list.
        selectedSong = items.get(index);
        String msg = getResources().getString(R.string.Please_waitting);
        showLoading(msg);
        setInterceptBack(false);
        Map<String, String> params = new HashMap<>();
        params.put("type", "song");
        params.put("search_type", "1");
        params.put("id", selectedSong.id + "");
        params.put("token", token);
        params.put("format", "json");
        final SearchMusicActivity weakSelf = this;
        // Asks for the song's detail by id in JSON. The dialog shown above stays up until
        // detailMusicResponse rejects the result or the download ends.
        apiMusic.detailMusic(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                weakSelf.detailMusicResponse(responseData);
            }
        });
    }

    /**
     * The download starts only when all of these hold: the transport code equals successCode, the
     * body has a data object, the body's own code is 200 and data.url contains http. A missing
     * data object or a failed check shows the no-authorization toast. A transport failure or a
     * JSON error only hides the dialog.
     */
    public void detailMusicResponse(ResponseData responseData) {
        if (responseData == null) {
            hideLoading();
            return;
        }
        if (responseData.code == ResponseData.successCode) {
            try {
                JSONObject json = (JSONObject) responseData.data;
                // getInt throws JSONException when code is absent, which lands in the catch below.
                int code = json.getInt("code");
                JSONObject dataJson = null;
                if (json.has("data")) {
                    dataJson = json.getJSONObject("data");
                }
                if (dataJson == null) {
                    hideLoading();
                    Toast.makeText(this, R.string.No_music_authoriztion, Toast.LENGTH_LONG).show();
                    return;
                }
                String url = dataJson.getString("url");
                // Example: code 200 with a url starting with https passes; code 200 with an empty
                // url fails the contains check.
                if (code != 200 || (!url.contains("http"))) {
                    hideLoading();
                    Toast.makeText(this, R.string.No_music_authoriztion, Toast.LENGTH_LONG).show();
                    return;
                }
                startDownloadWithUrl(url);
            } catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }
        } else {
            hideLoading();
        }
    }

    /**
     * 设置下载进度
     *
     * @param progress
     */
    private void updateProgress(float progress) {
        // Turns a 0..1 fraction into a percent with one decimal. For example, 0.4567 becomes 45.7,
        // and the dialog shows the Downloading text followed by (45.7). The format uses the
        // default locale, so the decimal separator can be a comma.
        float floatTotal = progress * 100;
        String progressStr = String.format("%.1f", floatTotal);
        String formatter = getResources().getString(R.string.Downloading);
        String progressText = String.format("%s(%s)", formatter, progressStr);
        getLoadDialog().setLoadingText(progressText);
    }

    /**
     * 获取音频时间
     *
     * @param fileAbsolutePath
     * @return long
     */
    public long getAudioFileVoiceTime(String fileAbsolutePath) {
        // Returns 0 for a null or empty path and also when the file cannot be read, since the
        // IOException is caught silently. Otherwise it returns the MediaPlayer duration in
        // milliseconds.
        long duration = 0;
        if (fileAbsolutePath != null && !fileAbsolutePath.isEmpty()) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(fileAbsolutePath);
                mediaPlayer.prepare(); // might be optional
                duration = mediaPlayer.getDuration();
                mediaPlayer.stop();
            } catch (IOException e) {
            }
            // The player is reset and released on both paths, so its native resources are freed
            // even after a failed read.
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        return duration;
    }

    /**
     * 下载完成
     *
     */
    private void downloadCompleted() {
        delayFinished();
    }

    private void delayFinished() {
        hideLoading();
        // Reuses the launching intent as the result, so the caller gets back its own extras plus
        // the song.
        Intent intent = getIntent();
        intent.putExtra("song", selectedSong);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 下载失败回调
     */
    private void downloadFailed() {
        // The activity stays open so the user can pick another song.
        hideLoading();
        String errorMsg = getResources().getString(R.string.Download_failed);
        showFailedWithText(errorMsg);
    }

    /**
     * 删除文件
     *
     * @param path 文件路径
     * @return boolean 是否删除成功
     */
    @Override
    public boolean deleteFile(String path) {
        // Unlike the Context method it overrides, this takes a full path rather than a name inside
        // the app's files directory. It returns false for a missing path or a directory.
        File file = new File(path);
        if (!file.isFile() || !file.exists()) {
            return false;
        }
        return file.delete();
    }

    /**
     * 下载错误回调
     * @param t 错误
     */
    private void downloadError(Throwable t) {
        // The throwable is not inspected; every download error ends the same way as a failure.
        downloadFailed();
    }

    /**
     * 数据保存的cache位置
     *
     * @return 获取app的下载路径
     */
    private String getDownloadPath() {
        // Returns the path with a trailing slash. mkdir creates only the final cache level, not
        // any missing parents.
        String dictory = "data/data/" + getPackageName() + "/cache/";
        File file = new File(dictory);
        if (!file.exists()) {
            file.mkdir();
        }
        return dictory;
    }

    /**
     * 获取SDCard存储位置
     * @return String
     */
    private String getSDCardPath() {
        // mkdirs creates the Music folder together with any missing parent directories.
        String dictory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
        File file = new File(dictory);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dictory;
    }

    /**
     * Canonical paths resolve dot-dot segments and links, so a file name such as ../x resolves
     * outside the directory and gives false. The appended separator keeps a sibling such as cache2
     * from matching cache. If a path cannot be resolved, the result is also false.
     */
    private boolean isInsideDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void startDownloadWithUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String singer = selectedSong.singer;
        String musicName = selectedSong.name;
        // singer and name come from the server and the extension from the URL. The extension is
        // empty when the URL has none, so a song can be saved as singer-name. with no suffix.
        String fileName = singer + "-" + musicName + "." + extension;
        String localPath = getDownloadPath();
        File file = new File(localPath, fileName);
        if (!isInsideDirectory(new File(localPath), file)) {
            downloadFailed();
            return;
        }
        String downloadPath = file.getAbsolutePath();
        // Set before the download starts, so the result intent carries the local path once
        // completed fires.
        selectedSong.path = downloadPath;
        final SearchMusicActivity weakSelf = this;
        // FileDownloader needs a context through setup before getImpl is used. Forced re-download
        // fetches again even if a file already exists at that path.
        FileDownloader.setup(this);
        FileDownloader.getImpl().create(url).setPath(downloadPath).setForceReDownload(true).setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // The float cast comes before the division, so 512 of 2048 bytes gives 0.25
                // instead of integer 0.
                float progress = (float) soFarBytes / totalBytes;
                weakSelf.updateProgress(progress);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void completed(BaseDownloadTask task) {
                weakSelf.downloadCompleted();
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
}
