/*
 * Hosts a web page in a WebView under a custom title, with JavaScript, DOM storage and geolocation
 * enabled. Links under HOME_URL load in place, and others go to an ACTION_VIEW intent. A delayed
 * runnable shows the progress bar if the first page has not finished within a second;
 * onPageFinished cancels that runnable and hides the bar. Geolocation is granted only to origins
 * with the home scheme, host and port. onKeyDown maps the back key to the page history.
 */
package com.norvelin.skysafari;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class EclipseViewFragment extends CustomTitleFragment
{
    private static String HOME_URL = "https://dev-eclipse-app.example/";
    private ProgressBar progressBar;
    Handler progressHandler;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.eclipse, container, false);
        installCustomTitle(getString(R.string.eclipse2017_title));

        webView = (WebView) mainView.findViewById(R.id.eclipse_webView);
        progressBar = (ProgressBar) mainView.findViewById(R.id.eclipse_progressBar);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Transparent background until the page draws
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.loadUrl(HOME_URL);

        // Append the app title to the user agent string
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + getString(R.string.eclipse2017_title));

        Utility.colorize(mainView, true, false);

        progressHandler = new Handler();
        progressHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                progressBar.setVisibility(View.VISIBLE);        // Only show the progress bar if we don't get an initial paint quickly
            }

        }, 1000);

        return mainView;
    }

    /**
     * Returns true when the back key moved the web view back in its history, and false otherwise
     * so the caller can handle the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return false;
    }

    private class MyWebChromeClient extends WebChromeClient
    {
        // Needed to provide geolocation when requested by a website
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // The last argument is false, so the answer is not retained and the site is asked
            // again next time.
            callback.invoke(origin, isHomeOrigin(origin), false);    // Let the home site have permission for geolocation
        }

        /**
         * Uri.getPort returns -1 when no port is written. So an origin with an explicit :443 does
         * not match a home URL written without a port, and is denied.
         */
        private boolean isHomeOrigin(String origin)
        {
            if (origin == null)
                return false;
            Uri home = Uri.parse(HOME_URL);
            Uri requested = Uri.parse(origin);
            return requested.getScheme() != null && requested.getHost() != null
                    && requested.getScheme().equalsIgnoreCase(home.getScheme())
                    && requested.getHost().equalsIgnoreCase(home.getHost())
                    && requested.getPort() == home.getPort();
        }


    }
    private class MyWebViewClient extends WebViewClient
    {

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A plain prefix test; returning false lets the WebView load the page itself.
            if (url.startsWith(HOME_URL))
                return false;
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }

        public void onPageFinished(WebView view, String url)
        {
            // The handler is set to null after the first finished page, so later page loads leave
            // the progress bar alone.
            if (progressHandler != null)
            {
                progressHandler.removeCallbacksAndMessages(null); // clear any pending callbacks
                progressHandler = null;
                progressBar.setVisibility(View.GONE);
            }
        }

        // Errors are ignored so that no error page is shown
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
     }
}
