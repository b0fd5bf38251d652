/*
 * A web client that serves any request whose URL contains the data prefix from zip resources
 * instead of loading it normally, choosing the MIME type from the file extension. All other
 * requests, and prefixed ones whose file can't be found, fall through to the default handling.
 */
package com.norvelin.skysafari;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

@SuppressWarnings("deprecation")
public class SSWebViewClient extends WebViewClient
{
    public SSWebViewClient()
    {
        System.out.println("Create SSWebViewClient");
    }

    /**
     * On Lollipop and later, the request object is reduced to its URL string, so both entry points
     * share one implementation.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url)
    {
        if (url.contains(SkySafariData.SKYSAFARIDATA_PREFIX))
        {
            // If the first occurrence of the prefix lies after the "?", the prefix appears only in
            // the query, for example as a parameter value, so the URL is not treated as a resource
            // request.
            if (url.contains("?") && url.indexOf("" + SkySafariData.SKYSAFARIDATA_PREFIX) > url.indexOf('?'))
                return super.shouldInterceptRequest(view, url);

            String decodedUrl = Utility.urlDecode(url);
            // The resource path is the decoded text after the first prefix, cut at the first "?"
            // or "#" that follows it. For example, prefix + "a/b.html#x" gives "a/b.html".
            int start = decodedUrl.indexOf(SkySafariData.SKYSAFARIDATA_PREFIX) + SkySafariData.SKYSAFARIDATA_PREFIX.length();
            int sep1 = decodedUrl.indexOf("?", start);
            int sep2 = decodedUrl.indexOf("#", start);
            int end = Math.min((sep1 < 0 ? decodedUrl.length() : sep1), (sep2 < 0 ? decodedUrl.length() : sep2));
            url = decodedUrl.substring(start, end);

            InputStream inputStream = Utility.inputStreamForZipResource(url);
            if (inputStream != null)
            {
                // Unknown extensions fall back to text/html, and UTF-8 is passed as the encoding
                // even for images.
                if (url.endsWith(".html") || url.endsWith(".htm"))
                    return new WebResourceResponse("text/html", "UTF-8", inputStream);
                else if (url.endsWith(".css"))
                    return new WebResourceResponse("text/css", "UTF-8", inputStream);
                else if (url.endsWith(".jpg") || url.endsWith(".jpeg"))
                    return new WebResourceResponse("image/jpeg", "UTF-8", inputStream);
                else if (url.endsWith(".png"))
                    return new WebResourceResponse("image/png", "UTF-8", inputStream);
                else if (url.endsWith(".js"))
                    return new WebResourceResponse("application/x-javascript", "UTF-8", inputStream);
                else
                    return new WebResourceResponse("text/html", "UTF-8", inputStream);
            }
            else
                System.out.println("couldn't find file for " + url);
        }

        return super.shouldInterceptRequest(view, url);
    }
}
