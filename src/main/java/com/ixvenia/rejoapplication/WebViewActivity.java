/*
 * Shows a single web page under a navigation bar. The title defaults to the user guide string and
 * is replaced by the "title" extra when one is present. The left bar button closes the screen and
 * the right one reloads the page given by the "webUrl" extra. The progress bar appears on each
 * page start, tracks load progress and is removed from layout when the page finishes.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;

public class WebViewActivity extends RejoBaseActivity {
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
        CustomNavigationBar navigationBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        navigationBar.setTitle(getResources().getString(R.string.user_guide));
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        navigationBar.setRightImageResId(R.mipmap.refresh);

        WebViewActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {
                weakSelf.rightButtonClick();
            }
        };

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // 接收参数
        Intent intent = getIntent();
        String webUrl = intent.getStringExtra("webUrl");
        String title = intent.getStringExtra("title");

        // Without a "title" extra the user guide title set above remains.
        if (title != null) {
            navigationBar.setTitle(title);
        }

        webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(webUrl);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        // JavaScript is on and the cache is bypassed; zoom works by pinch only, since the
        // on-screen zoom buttons are hidden.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //其他细节操作
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //关闭webview中缓存
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    private void rightButtonClick() {
        webView.reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy and the field is cleared.
        webView.destroy();
        webView = null;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers to the default, which returns false, so the WebView itself handles each
            // navigation.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Visibility follows page start and finish, while onProgressChanged only sets the
            // amount; GONE removes the bar from layout.
            progressBar.setVisibility(View.GONE);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only sets the value; webViewClient decides when the bar is shown or hidden.
            progressBar.setProgress(newProgress);
        }
    };
}
