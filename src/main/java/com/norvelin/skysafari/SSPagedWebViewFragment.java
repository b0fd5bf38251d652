/*
 * A fragment page that shows either a URL or an HTML string in a JavaScript-enabled WebView. The
 * url or html field must be set before the view is created, and url wins when both are set.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SSPagedWebViewFragment extends CommonFragment
{
    String url;
    String html;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.web_view, container, false);
        webView = mainView.findViewById(R.id.webView_webView);

        mainView = webView = new WebView(inflater.getContext());
        webView.setBackgroundColor(getActivity().getResources().getColor(R.color.default_background));
        webView.setWebViewClient(new ObjectDescriptionWebViewClient(getActivity()) {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // After each page loads, injected JavaScript reloads the first video element, if
                // the page has one.
                view.loadUrl("javascript:(function() { var v = document.getElementsByTagName('video')[0]; if (v) {v.load();} })()");
            }
        });
        // Uses a chrome client that can show content full screen.
        webView.setWebChromeClient(new FullscreenableChromeClient(getActivity()));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Honors the page's viewport width without zooming out to fit the whole page.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setAllowFileAccess(true);

        if (url != null) {
            // The stored url is replaced by its localized form before loading.
            url = Utility.localizedUrl(url);
            webView.loadUrl(url);
        }
        else if (html != null) {
            webView.loadDataWithBaseURL(SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/", html, "text/html", "utf-8", "base://base");
        }

        Utility.colorize(mainView, true, false);

        return mainView;
    }
}
