/*
 * Hosts a WebView screen with a top bar, a title and load progress. onCreate wires the views,
 * configures the WebView and exposes a WebViewCommonHook to page scripts as commonHook. It then
 * loads the url extra, or the data link when no extra is given. Pages can set the title, close the
 * screen or open child web screens through that hook. Leaving always goes through leave(), which
 * subclasses override to run work before closing.
 */
package com.callarel.vida.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.api.ApiConfig;
import com.callarel.api.ApiRequest;
import com.callarel.app.DeviceInfo;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.BaseActivity;
import com.callarel.vida.widget.ProgressView;

public class WebViewActivity extends BaseActivity {
    protected ImageView navIcon;
    protected TextView titleView;
    protected ProgressView progressView;
    protected WebView webView;
    protected FrameLayout topBar, contentContainer;
    String currentUrl = null;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        navIcon = (ImageView) findViewById(R.id.webview_navibar_left);
        titleView = (TextView) findViewById(R.id.webview_navibar_title);
        progressView = (ProgressView) findViewById(R.id.webview_progress);
        webView = (WebView) findViewById(R.id.webview_content);
        topBar = (FrameLayout) findViewById(R.id.webview_top);
        contentContainer = (FrameLayout) findViewById(R.id.webview_container);

        // The WebView is configured before the first load below, so JavaScript, the user agent and
        // the cleared cache already apply to the first page.
        initWebView();

        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        
        webView.addJavascriptInterface(new WebViewCommonHook(this, webView), "commonHook");
        
        // A vida-http(s) text link (the log-in screen's terms) opens this screen with the link as its data.
        if (!getIntent().hasExtra("url") && getIntent().getData() != null) {
            getIntent().putExtra("url", getIntent().getDataString().substring(5));
        }
        if (getIntent().hasExtra("url")) {
            String url = getIntent().getStringExtra("url");
            // The page client is set only when there is a URL to load; without one the view stays
            // blank.
            webView.setWebViewClient(new PageLoadClient(this));
            loadUrl(url);
        }
        
        if (DeviceInfo.sdkVersion > 10) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setBackgroundColor(0);
    }
    
    /**
     * A shown bar goes with an opaque white container and a hidden bar with a transparent one.
     * Both methods do nothing if the WebView was never found.
     */
    protected void  showTopBar() {
        if (webView != null) {
            contentContainer.setBackgroundColor(0xffffffff);
            topBar.setVisibility(View.VISIBLE);
        }
    }
    
    protected void hideTopBar() {
        if (webView != null) {
            contentContainer.setBackgroundColor(0x00000000);
            topBar.setVisibility(View.GONE);
        }
    }
    
    public void showTitle(final String title) {
        // This is called from the hook on the script bridge thread, so the text change is posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
            }
        });
    }

    protected void leave() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the code WebViewCommonHook.openWebview uses, so returning from any child web
        // screen reloads the current page, whatever the child's result.
        if (requestCode == 200) {
            reload();
        }
    }

    @Override
    public void onDestroy() {
        resetUrl();
        destroyWebView();
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        leave();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back first walks the page history. Only at the first page does it fall through to the
        // default handling, which ends in onBackPressed and so in leave().
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            result = true;
            webView.goBack();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    
    /**
     * A URL equal to the current one is ignored, and an empty one only shows a network error
     * toast. currentUrl keeps the raw form, as it was before normalizing.
     */
    private void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (!url.equals(currentUrl)) {
                currentUrl = url;
                this.webView.stopLoading();
                url = normalizeUrl(url);
                this.webView.loadUrl(url);
            }
            return;
        }
        MessageUtils.showToast(getString(R.string.network_error));
    }
    
    private void reload() {
        this.webView.stopLoading();
        String url = normalizeUrl(currentUrl);
        this.webView.loadUrl(url);
    }
    
    public void resetUrl() {
        currentUrl = null;
        this.webView.stopLoading();
    }
    
    @SuppressLint("DefaultLocale")
    private String normalizeUrl(String url) {
        if (url.startsWith("/")) {
            url = ApiConfig.baseUrl + url;
        } else if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "http://" + url;
        }
        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        // 打开javascript支持
        webView.getSettings().setJavaScriptEnabled(true);
        // 不记住密码
        webView.getSettings().setSavePassword(false);
        // 关闭数据库支持
        webView.getSettings().setDatabaseEnabled(false);
        // 不支持手势放大缩小
        webView.getSettings().setSupportZoom(false);
        // 清除缓存
        webView.clearCache(true);
        // 清除历史
        webView.clearHistory();
        
        String ua = ApiRequest.getUserAgent();
        webView.getSettings().setUserAgentString(ua);

        // 加载进度处理
        webView.setWebChromeClient(new WebChromeClient() {
        	@Override
            public void onProgressChanged(WebView wv, int progress) {
                updateProgress(progress);
            }
        });
    }

    private void updateProgress(int progress) {
        progressView.setProgress(progress);
        // The bar hides at 100 and shows again for any lower value, so a new load makes it
        // reappear.
        if (progress >= 100) {
            progressView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void destroyWebView() {
        // Detaching the chrome client before destroy stops progress callbacks from reaching this
        // activity during teardown.
        webView.setWebChromeClient(null);
        webView.destroy();
    }
}
