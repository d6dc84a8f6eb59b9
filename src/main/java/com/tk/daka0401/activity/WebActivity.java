package com.tk.daka0401.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.utils.JumpUtils;

/**
 * Shows the page in extra "url" under a title bar: extra "title", else the page's own title.
 * Links in the app's tbk:// scheme open the app's screens through JumpUtils.jump.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Protected, so subclasses such as Web2Activity can reach the view and the title.
     */
    protected WebView webView;
    protected TextView titleTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findViewById(R.id.back_btn).setOnClickListener(this);
        titleTv = findViewById(R.id.titleTv);
        // Declared final because the chrome client reads it later; when it is null or empty, the
        // page's own title replaces the text.
        final String title = getIntent().getStringExtra("title");
        titleTv.setText(title);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tbk://")) {
                    JumpUtils.jump(WebActivity.this, url);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (TextUtils.isEmpty(title)) {
                    titleTv.setText(pageTitle);
                }
            }
        });
        String url = getIntent().getStringExtra("url");
        // With no url extra, the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // destroy() frees the WebView's resources; no WebView method may be called after it.
        webView.destroy();
        super.onDestroy();
    }
}
