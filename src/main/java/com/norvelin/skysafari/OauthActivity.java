/*
 * Runs a login in a WebView. onCreate reads the login URL and a redirect prefix from the launching
 * intent and loads the login page. RedirectClient lets every navigation through until one starts
 * with the redirect prefix. It then reads that URL's code query parameter and finishes, returning
 * the code under KEY_CODE with RESULT_OK, or RESULT_CANCELED when there is no code.
 * ProgressChromeClient shows the progress bar while a page is under 100 percent and hides it at
 * 100.
 */
package com.norvelin.skysafari;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class OauthActivity extends Activity {
    // Uri to use when redirect after successful authentication
    public static final String KEY_REDIRECT_URL = "AUTH_REDIRECT_KEY";
    // From the redirect uri, used as query parameter
    public static final String KEY_CODE = "CODE";
    // Authentication url used to perform oauth login
    public static final String KEY_AUTH_URL = "AUTH_URL_KEY";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String redirectUrl;

    @SuppressLint("SetJavaScriptEnabled") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_activity);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mWebView	 = (WebView) findViewById(R.id.webview);

        String authUrl = getIntent().getStringExtra(KEY_AUTH_URL);
        redirectUrl = getIntent().getStringExtra(KEY_REDIRECT_URL);
        mWebView.setWebChromeClient(new ProgressChromeClient());
        mWebView.setWebViewClient(new RedirectClient());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUserAgentString("OauthActivity");
        mWebView.loadUrl(authUrl);
    }

    private class RedirectClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the page itself. A matching redirect URL is
            // never loaded; the activity finishes instead.
            if (!url.startsWith(redirectUrl)) {
                return false;
            }

            String code = parseCodeQuery(url);
            if (code == null) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra(KEY_CODE, code);
                setResult(RESULT_OK, intent);
                finish();
            }

            return true;
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            int progressBarVisibility = mProgressBar.getVisibility();
            // Visibility is read first so that it is only set when it actually has to change.
            if (newProgress < 100 && progressBarVisibility != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else if (newProgress == 100 && progressBarVisibility != View.GONE) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null when the URL has no code parameter: getQueryParameter then gives null, and the
     * toString call throws into the catch.
     */
    private String parseCodeQuery(String url) {
        try {
            return Uri.parse(url).getQueryParameter("code").toString();
        } catch (Exception e) {
            return null;
        }
    }
}
