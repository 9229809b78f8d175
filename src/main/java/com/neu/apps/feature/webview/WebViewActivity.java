package com.neu.apps.feature.webview;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page of the "url" extra, with the "name" extra as its title when given.
 */
public class WebViewActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in another browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String name = getIntent().getStringExtra("name");
        if (name != null) {
            setTitle(name);
        }
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
