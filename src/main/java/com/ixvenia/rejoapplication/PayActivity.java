/*
 * Shows a payment web page, loaded from the "webUrl" intent extra, in a WebView under a navigation
 * bar. The bar's left button closes the screen and its right button reloads the page. Page script
 * reaches the app through a WebPayJavascriptInterface registered as "Android", which reports back
 * to this activity. A finished event closes the activity, and a pay-OK event sends a local
 * "kPayOKNotification" broadcast. A WebViewClient allows only http and https navigation. A
 * WebChromeClient drives the progress bar, and the WebView is destroyed in onDestroy.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.WebPayJavascriptInterface;

public class PayActivity extends RejoBaseActivity implements MenuSelectedListener, WebPayJavascriptInterface.WebPayJavascriptInterfaceListener {
    private boolean isShowKeyboard;
    private WebView webView;
    private ProgressBar progressBar;
    private ConstraintLayout mRootConstraintLayout;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root is inflated by hand so the ConstraintLayout instance is kept in a field.
        mRootConstraintLayout = (ConstraintLayout) View.inflate(this, R.layout.activity_rejo_web,null);
        this.setContentView(mRootConstraintLayout);
        this.initViews();

    }

    private void initViews() {
        final PayActivity weakSelf = this;
        // The refresh icon is sized to 25 dp, converted to pixels for the device density.
        float dpValue = 25.0F;
        int kItemWidth = Dimen.dpToPixel(dpValue);
        int kItemHeight = Dimen.dpToPixel(dpValue);
        CustomNavigationBar bar  = findViewById(R.id.navi_bar);
        bar.setHiddenBarLine(true);
        bar.setTitle(this.getString(R.string.PayPal));
        bar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        bar.setRightImageResId(R.mipmap.toolbar_icon_refresh_btn,kItemWidth,kItemHeight,Color.WHITE);
        bar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sendor) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sendor) {
                weakSelf.rightButtonClick();
            }
        };
        bar.updateUIForMale();

        this.progressBar = findViewById(R.id.progressbar);
        String webUrl = this.getIntent().getStringExtra("webUrl");
        this.getIntent().getStringExtra("title");
        this.webView = findViewById(R.id.webview);

        this.webView.loadUrl(webUrl);
        this.webView.setWebChromeClient(this.webChromeClient);
        this.webView.setWebViewClient(this.webViewClient);

        WebPayJavascriptInterface inf = new WebPayJavascriptInterface(this);
        inf.interfaceListener = this;
        // Page script calls the bridge's methods on window.Android; the bridge forwards them to
        // this activity because it is set as the bridge's listener.
        webView.addJavascriptInterface(inf, "Android");

        WebSettings webSettings = webView.getSettings();
        // Script must be enabled for the page to use the "Android" bridge.
        webSettings.setJavaScriptEnabled(true);

        this.webView.getSettings().setLoadWithOverviewMode(false);
        // LOAD_NO_CACHE makes every load come from the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportMultipleWindows(true);

        // A value greater than 20 means API 21 or later; the mixed-content mode is only set there.
        if (Build.VERSION.SDK_INT > 20) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    private void rightButtonClick() {
       this.webView.reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is released and the field cleared so it is not used after the activity is
        // gone.
        this.webView.destroy();
        this.webView = null;

    }

    @Override
    public void menuClickAtIndex(int index) {
        // Index 0 goes back, 1 goes forward and 2 reloads; any other index is ignored.
        if(index == 0){
            this.webView.goBack();
        }else if(index == 1){
            this.webView.goForward();
        }else if(index == 2){
            this.webView.reload();
        }
    }

    /**
     * Created on the first payOK call and reused afterwards.
     */
    private LocalBroadcastManager localBroadcastManager;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    public boolean isScreenOrientationPortrait() {
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        return ori == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ALog.d("onConfigurationChanged","onConfigurationChanged");
    }

    /**
     * The threshold is 500 in portrait and 1500 otherwise, and a height equal to it counts as
     * hidden. For example, 600 returns true in portrait and false in landscape.
     */
    public boolean isSoftInputShow(int keyboardHeight) {
        int  deviationKeyboard;
        if (this.isScreenOrientationPortrait()) {
            deviationKeyboard = 500;
        } else {
            deviationKeyboard = 1500;
        }

        if (keyboardHeight > deviationKeyboard) {
            return true;
        } else {
            return false;
        }
    }

    private WebViewClient webViewClient=new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links go to the default handling, so the WebView loads them. Any
            // other scheme, such as "mailto:", returns true and is swallowed, so nothing loads.
            if(url.startsWith("http://")||url.startsWith("https://")) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            else {
                return true;
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ALog.d("url",url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override public void run() {
                    updateWebList();
                }
            },5);

        }
    };

    @Override
    public void paypalFinishedEvent() {
        ALog.d("web","paypalFinishedEvent2");
        this.finish();
    }

    @Override
    public void payOK() {
        ALog.d("web","payOK");
        if(this.localBroadcastManager == null){
            this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }
        Intent intent = new Intent("kPayOKNotification");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void updateWebList(){
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is hidden at 0 and 100 and shown in between, so progress 40 keeps it
            // visible.
            if (newProgress == 100 || newProgress == 0) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns a 1x1 bitmap filled with default_image_color as the video poster, giving a
            // plain colour placeholder for videos.
            Bitmap bitmap = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(getColor(R.color.default_image_color));
            return bitmap;
        }
    };

}
