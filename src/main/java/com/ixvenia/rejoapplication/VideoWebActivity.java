/*
 * Hosts an in-app browser that opens the "webUrl" extra, lets the user type or pick saved
 * addresses, and talks to the loaded page in both directions. The search bar and link list feed
 * searchWithUrl and didSelectedUrl, which load the address and record it through WebLinkDBHelper.
 * The keyboard-height listener shows the link list only while the search bar has focus. The page
 * reaches native code through the object exposed as "Android", and native code calls back into the
 * page through appCallJS, closeWindow and payOK. wji.isTrustedPage is recomputed on every page
 * start from homeOrigin, and it decides whether user details are sent to the page.
 */
package com.ixvenia.rejoapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.WebSearchBar;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.HeightProvider;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.WebMenuView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.WebPlayNowView;
import com.ixvenia.rejoapplication.CustomViews.ListView.WebLinkTableView;
import com.ixvenia.rejoapplication.DBHelper.WebLinkDBHelper;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.DataModels.WebVideoInfo;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.WebJavascriptInterface;

import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself in initViews as the listener of the bottom menu, the saved-link list and the
 * JavaScript bridge object, so all their callbacks land in the methods below.
 */
public class VideoWebActivity extends RejoBaseActivity implements MenuSelectedListener, WebLinkTableView.WebLinkTableViewListener, WebJavascriptInterface.WebJavascriptInterfaceListener {
    private WebView webView;
    private ProgressBar progressBar;
    private WebSearchBar searchBar;
    private WebMenuView menuView;
    private WebPlayNowView playNowView;

    /**
     * Written only by the height listener in initViews: true while the last reported height passed
     * isSoftInputShow's threshold.
     */
    private boolean isShowKeyboard;

    private WebLinkDBHelper dbHelper;
    private WebLinkTableView linkTableView;
    private ConstraintLayout mRootConstraintLayout;

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    private String homeOrigin;
    /**
     * Shared between the WebView, which exposes it to the page, and webViewClient, which rewrites
     * its isTrustedPage flag on each page start.
     */
    private WebJavascriptInterface wji;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRootConstraintLayout = (ConstraintLayout) View.inflate(this, R.layout.activity_video_web, null);
        setContentView(mRootConstraintLayout);

        stopMusicAndModel();

        // Created before initViews, whose search and link-list callbacks insert visited addresses
        // into it.
        dbHelper = new WebLinkDBHelper(this, "weblink_table.db");

        initViews();
    }

    private void initViews() {
        VideoWebActivity weakSelf = this;

        searchBar = (WebSearchBar) findViewById(R.id.search_bar);
        searchBar.searchBarListener = new WebSearchBar.OnSearchBarListener() {
            @Override
            public void cancelButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void searchWithText(String text) {
                weakSelf.searchWithUrl(text);
            }
        };

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // 接收参数
        Intent intent = getIntent();
        String webUrl = intent.getStringExtra("webUrl");
        // Captured once here; later navigations never change it, so it stays the reference origin
        // for the life of the activity.
        homeOrigin = originOf(webUrl);
        intent.getStringExtra("title");

        webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(webUrl);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);


        wji = new WebJavascriptInterface(this);
        wji.interfaceListener = this;
        // The page sees this object as the global named "Android"; the listener is set first so
        // bridge callbacks reach this activity.
        webView.addJavascriptInterface(wji, "Android");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //其他细节操作
        webView.getSettings().setLoadWithOverviewMode(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //关闭webview中缓存
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);


        // Pinch zoom stays active through the built-in zoom support while the on-screen zoom
        // buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        //支持多窗口
        webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, an HTTPS page may load some HTTP subresources instead of having
            // all of them blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        menuView = (WebMenuView) findViewById(R.id.web_menu_view);
        menuView.menuSelectedListener = this;

        playNowView = (WebPlayNowView) findViewById(R.id.web_playnow_view);

        linkTableView = (WebLinkTableView) findViewById(R.id.link_table_view);
        linkTableView.listener = this;

        // Above the threshold it schedules showLinkTableView; otherwise it hides the list at once.
        HeightProvider heightProvider = new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int i) {
                weakSelf.isShowKeyboard = weakSelf.isSoftInputShow(i);
                ALog.d("onHeightChanged", "" + i);

                if (weakSelf.isShowKeyboard == false) {
                    weakSelf.isShowKeyboard = false;
                    weakSelf.hideLinkTableView();
                } else {
                    weakSelf.isShowKeyboard = true;
                    weakSelf.showLinkTableView();
                }
            }
        });

        // Registers the payment broadcast receiver; removeNotifications in onDestroy undoes this.
        addNotifications();
    }

    private void rightButtonClick() {
        webView.reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView after super.onDestroy; the broadcast receiver is removed
        // afterwards.
        webView.destroy();
        webView = null;

        removeNotifications();
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("http://") || url.startsWith("https://")) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            wji.isTrustedPage = homeOrigin != null && homeOrigin.equals(originOf(url));
            searchBar.setTextOnly(url);
            ALog.d("url", url);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            searchBar.setTextOnly(url);
            // Runs 5 ms later through MainHandler instead of inline; updateWebList still sends
            // nothing unless the page passed the origin check.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateWebList();
                }
            }, 5);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 0 and 100 the bar is hidden but keeps its space because it is INVISIBLE; e.g. 40
            // shows the bar filled to 40.
            if (newProgress == 100 || newProgress == 0) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(newProgress);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A 1×1 bitmap filled with default_image_color replaces the WebView's default poster
            // for video elements.
            Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            b.eraseColor(getColor(R.color.default_image_color));
            return b;
        }
    };

    @Override
    public void menuClickAtIndex(int index) {
        // Any index outside 0 to 3 is ignored.
        if (index == 0) {
            webView.goBack();
        } else if (index == 1) {
            webView.goForward();
        } else if (index == 2) {
            webView.reload();
        } else if (index == 3) {
            showControlPannel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the model picked for the control panel (WebPlayNowView asks with request code 100)
        if (MyModelsActivity.kMODELS_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
            // The index falls back to 0 when the result has no "index" extra, and it is applied to
            // ModelConfig's current model list.
            playNowView.didSelectModel(ModelConfig.getInstance().currentModelInfos, data.getIntExtra("index", 0));
        }
    }

    private void showControlPannel() {
        stopMusicAndModel();

        // Portrait gives the panel the full screen width, landscape a fixed 200 dp.
        int width = Dimen.screenWidth();
        if (isScreenOrientationPortrait()) {
            width = Dimen.screenWidth();
        } else {
            width = Dimen.dpToPixel(200);
        }

        boolean isPortrait = isScreenOrientationPortrait();
        playNowView.updateScreen(isPortrait);

        // Cloning the current layout keeps every other constraint; only the panel's width and its
        // right-edge anchor change before the show animation runs.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mRootConstraintLayout);
        constraintSet.constrainWidth(R.id.web_playnow_view, width);
        constraintSet.connect(R.id.web_playnow_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        constraintSet.applyTo(mRootConstraintLayout);
        playNowView.showAnimation();
    }

    private void showLinkTableView() {
        // The focus check happens when the runnable fires 50 ms later, so the list appears only if
        // the search bar has focus then, and its data is refreshed first.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchBar.hasFocus()) {
                    linkTableView.updateData();
                    linkTableView.setVisibility(View.VISIBLE);
                } else {
                    linkTableView.setVisibility(View.GONE);
                }
            }
        }, 50);
    }

    private void hideLinkTableView() {
        linkTableView.setVisibility(View.GONE);
    }

    private void searchWithUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            webView.loadUrl(url);
            dbHelper.insert(url);
        } else if (url.isEmpty() == false) {
            url = "http://" + url;
            webView.loadUrl(url);
            dbHelper.insert(url);
        }
    }

    //-----------------------------------------------------------------------------------
    // WebLinkTableViewListener
    @Override
    public void didSelectedUrl(String url) {
        // Shows the chosen address in the search bar, loads and records it, then hides the list;
        // unlike searchWithUrl, no scheme is added.
        searchBar.setText(url);
        webView.loadUrl(url);
        dbHelper.insert(url);
        hideLinkTableView();
    }


    public boolean isScreenOrientationPortrait() {
        Configuration configuration = this.getResources().getConfiguration();

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ALog.d("onConfigurationChanged", "onConfigurationChanged");
    }

    /**
     * Compares the reported height with a threshold of 500 in portrait and 1500 in landscape, e.g.
     * 800 counts as shown in portrait but not in landscape.
     */
    public boolean isSoftInputShow(int height) {
        boolean isPortrait = isScreenOrientationPortrait();
        boolean isInputShow = false;


        if (isPortrait == true) {
            if (height > 500) {
                isInputShow = true;
            }
        } else {
            if (height > 1500) {
                isInputShow = true;
            }
        }

        return isInputShow;
    }

    static String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme().toLowerCase() + "://" + uri.getHost().toLowerCase() + ":" + uri.getPort();
    }

    private void updateWebList() {
        // Nothing is sent unless the current page passed the origin check in onPageStarted.
        if (!wji.isTrustedPage) {
            return;
        }
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", userInfo.userName);
            jsonObject.put("headUrl", userInfo.headUrl);
            jsonObject.put("userId", userInfo.userId);
            // channel is a fixed value sent alongside the account fields.
            jsonObject.put("channel", "galaku");

            // Pass the JSON text as a properly escaped JS string literal
            String url = String.format("appCallJS(%s)", JSONObject.quote(jsonObject.toString()));
            // appCallJS therefore receives a string, which the page must parse itself; the
            // returned value is ignored.
            webView.evaluateJavascript(url, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void downloadFnished() {
        // Re-sends the user details, still behind the same origin gate.
        updateWebList();
    }

    @Override
    public void closeH5Sound() {
        // Calls the page's global closeWindow with an empty string; format has no arguments here.
        String url = String.format("closeWindow('')");
        webView.evaluateJavascript(url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    @Override
    public void selectedVideoWithIndex(int index, List<WebVideoInfo> videoInfos) {
        // The Intent carries no extras; the chosen index and list travel only through these
        // SettingManager fields, which are set before the activity starts.
        SettingManager.getInstance().webVideoIndex = index;
        SettingManager.getInstance().webVideoInfos = videoInfos;

        Intent intent = new Intent(this, VideoActivity.class);
        startActivity(intent);
    }

    @Override
    public void paypalEvent(String url) {
        // The URL given by the page reaches PayActivity as its "webUrl" extra.
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("webUrl", url);
        startActivity(intent);
    }

    public void payOK() {
        // Invoked from the "kPayOKNotification" receiver, and tells the page through its global
        // payOK function.
        String url = String.format("payOK('')");
        webView.evaluateJavascript(url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }

    private void addNotifications() {
        // A non-null manager means the receiver is already registered, so repeat calls register
        // nothing more.
        if (localBroadcastManager != null) {
            return;
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Matches only the local broadcast action "kPayOKNotification", and each match becomes a
        // payOK call into the page.
        IntentFilter filter = new IntentFilter("kPayOKNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                VideoWebActivity.this.payOK();
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    private void removeNotifications() {
        // Clearing both fields after unregistering lets a later addNotifications register again
        // and turns a second call here into a no-op.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);

            localBroadcastManager = null;
            broadcastReceiver = null;
        }
    }
}
