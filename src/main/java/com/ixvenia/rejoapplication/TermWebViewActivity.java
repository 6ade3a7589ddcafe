/*
 * Shows a web page whose URL and optional title come from the intent extras "webUrl" and "title",
 * with a progress bar that tracks loading. The page can call okButtonClick and refuseButtonClick
 * through a JavaScript bridge named "Android". Accepting opens LoginActivity and closes this
 * screen, and refusing exits the app through CommonUtil. The right bar button reloads the page.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Tools.CommonUtil;

public class TermWebViewActivity extends RejoBaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);

        initViews();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle(getResources().getString(R.string.user_guide));
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        naviBar.setRightImageResId(R.mipmap.refresh);
        // The left item is hidden, so the bar gives no back button and the page's own buttons
        // decide where the user goes next.
        naviBar.setHiddenLeftBarItem(View.GONE);
        TermWebViewActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View button) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View button) {
                weakSelf.rightButtonClick();
            }
        };

        progressBar = findViewById(R.id.progressbar);
        String webUrl = getIntent().getStringExtra("webUrl");
        String webBarTitle = getIntent().getStringExtra("title");
        // The bar keeps the R.string.user_guide title when no "title" extra is passed.
        if (webBarTitle != null) {
            naviBar.setTitle(webBarTitle);
        }

        webView = findViewById(R.id.webview);
        webView.loadUrl(webUrl);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();

        // 注意 第二个参数
        webView.addJavascriptInterface(this, "Android");
        // 设置js可用
        settings.setJavaScriptEnabled(true);

        // web也有和Android app同样的缓存系统
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 开启web页面的缩放功能和缩放控制按钮
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);

    }

    private void rightButtonClick() {
        webView.reload();
    }


    //WebViewClient 帮助WebView处理各种通知、请求事件
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        //当点击网页里的链接还是在当前的webview里跳转
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default returns false, so links opened from the page load inside this same
            // WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        //页面加载完成
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        //页面开始加载
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }
    };

    //WebChromeClient 主要辅助WebView处理Javascript的对话框、网站图标、网站title、加载进度等
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        //获取网页标题
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        //加载进度回调
        public void onProgressChanged(WebView webView, int newProgress) {
            // newProgress runs from 0 to 100, which matches the ProgressBar's default maximum.
            progressBar.setProgress(newProgress);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and the reference is cleared, so no later callback can use it.
        webView.destroy();
        webView = null;
    }

    @JavascriptInterface
    public void okButtonClick(String info) {
        // js调用 App定义方法,info是js传递的值
        ALog.d("webview", "okButtonClick:" + info);

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @JavascriptInterface
    public void refuseButtonClick(String info) {
        // js调用 App定义方法,info是js传递的值
        ALog.d("webview", "refuseButtonClick:" + info);
        // Refusing the terms leaves the app completely instead of going back to the splash.
        CommonUtil.exitApp(this);
    }
}
