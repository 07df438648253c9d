/*
 * Shows one web page in a WebView with a progress bar and the page title in the toolbar. Visited
 * pages are kept in the view's history, and that history is saved and restored when the screen is
 * recreated. Back and the toolbar's home button behave differently.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

/**
 * Shows the app's privacy policy inside the app; the help and legal lists of DialogHelper start it
 * without extras. Links on the page open in the same view, and back goes back through them before
 * it closes the screen.
 */
public class InAppBrowserActivity extends AppCompatActivity {

    /**
     * The app's privacy policy, the page DialogHelper also links to.
     */
    private static final String DEFAULT_URL = "https://www.iubenda.com/privacy-policy/8043994";

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Kept as a field so the chrome client can put the loaded page's title into it.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);
        initializeToolbar();
        initializeWebView();

        // restoreState returns null when the bundle held no WebView state; only then is the
        // default page loaded again.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(DEFAULT_URL);
        }
    }

    private void initializeToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_drawer_legal);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView() {
        progressBar = findViewById(R.id.in_app_browser_progress);
        webView = findViewById(R.id.in_app_browser_web_view);
        // The policy page builds its content with JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links load in this view instead of being handed to an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Hidden once loading reaches 100 and shown again when the next page starts
                // loading.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A page without a title keeps the previous title.
                if (title != null && !title.isEmpty()) {
                    toolbar.setTitle(title);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pages visited, which onCreate restores after rotation.
        webView.saveState(outState);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen at once, even with pages in the history, unlike back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView before the activity goes away.
            webView.destroy();
        }
        super.onDestroy();
    }
}
