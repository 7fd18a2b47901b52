/*
 * Shows the web page named by the starting intent's "url" extra under a toolbar titled from its
 * "title" extra. The toolbar's back arrow and the system back key both go through onBackPressed,
 * which steps back through the page's history before leaving.
 */
package com.callalix.app.ui.profile;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.callalix.app.R;

/**
 * 网页页面：显示 extra "url" 指向的网页，标题取 extra "title"
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText(title == null ? "" : title);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links loading inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no url the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /** Back goes back in the page's history before it leaves the screen. */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
