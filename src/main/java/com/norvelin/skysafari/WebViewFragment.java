/*
 * Shows either a web address or an HTML string in a WebView and intercepts link taps. Callers set
 * url or html (plus title and showSettingsFiles) on a new instance before its view is created.
 * onCreateView loads url when it is non-null and otherwise loads html. MyWebViewClient opens image
 * links in an ImageViewFragment and hands settings and observing-list links to FileDownloader.
 * FileDownloader is an AsyncTask that saves the file, then opens it, shows an alert or rescans the
 * matching manager. The static currentInstance lets other code reach the live fragment, for
 * example to pass it the back key.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class WebViewFragment extends CustomTitleFragment {
    /**
     * Checked first in onCreateView: when non-null it is loaded instead of html, after being
     * replaced by its localized form.
     */
    String url;
    String title;
    /**
     * Loaded only when url is null, and loaded again by onReceivedError when a load under BASE_URL
     * fails.
     */
    String html;
    /**
     * When true, .skyset links go to the cache directory with a progress dialog and are then
     * opened in SkySafariActivity in view-settings mode, instead of being saved to the
     * saved-settings directory.
     */
    boolean showSettingsFiles;

    /**
     * Set in onCreateView and cleared in onDestroy, so it is null whenever no fragment view has
     * been created or the last one has been destroyed.
     */
    static WebViewFragment currentInstance;

    private WebView webView;

    /**
     * Passed as the history URL of HTML loads so that onReceivedError can tell a failure of that
     * page apart from failures of other pages.
     */
    private static String BASE_URL = "base://base";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentInstance = this;

        mainView = inflater.inflate(R.layout.web_view, container, false);

        String titleToUse = "";

        if (title != null)
            titleToUse = title;

        installCustomTitle(titleToUse);

        webView = (WebView) mainView.findViewById(R.id.webView_webView);

        webView.setBackgroundColor(getActivity().getResources().getColor(R.color.default_background));
        webView.setWebViewClient(new MyWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setAllowFileAccess(true);

        if (CommonActivity.FOR_CHROME)
            webSettings.setTextZoom(150);

        if (url != null) {
            // The loaded URL may depend on the current locale.
            url = Utility.localizedUrl(url);
            webView.loadUrl(url);
        }
        else { // html != null
            // Relative links and images in the HTML resolve against the SkyInfo folder under the
            // data prefix.
            String baseURL = SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/";
            webView.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", BASE_URL);
        }

        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }

    /**
     * This is not an override, so the host has to forward key events here. It returns true only
     * when the WebView had history to step back through; false leaves the back key to the caller.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean historyLeft = webView.canGoBack();
            if (historyLeft) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    private class MyWebViewClient extends SSWebViewClient {
        // If a load under BASE_URL fails, reload the HTML content and clear the
        // history after a short delay.
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
        {
            if (failingUrl.startsWith(BASE_URL)) {
                String baseURL = SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/";
                webView.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", BASE_URL);
                // History is cleared 200 ms after the reload starts, so that canGoBack in
                // onKeyDown finds no earlier entry and does not lead back to the failed page.
                Utility.runAfterDelay(new Runnable() {
                    public void run() {
                        webView.clearHistory();
                    }
                }, 200);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println("Loading url: " + url);

            // Image links always return true, so the WebView never navigates to the image itself;
            // a malformed URL returns true with no alert at all.
            if (url.endsWith(".jpg") || url.endsWith(".png")) {
                boolean fileFound = false;

                try {
                    // Images under the data prefix are looked up inside the zip after
                    // stripZip_Asset rewrites the URL. Other URLs are treated as file paths, with
                    // the path URL-decoded first, so %20 becomes a space.
                    if (url.contains(SkySafariData.SKYSAFARIDATA_PREFIX)) {
                        url = Utility.stripZip_Asset(url);
                        fileFound = Utility.zipResourceExists(url);
                    }
                    else {
                        URL urlObj;
                        urlObj = new URL(url);
                        String path = Utility.urlDecode(urlObj.getPath());
                        File file = new File(path);
                        fileFound = file.exists();
                    }
                } catch (MalformedURLException e) {
                    return true;
                }

                if (fileFound) {
                    ImageViewFragment ivFragment = new ImageViewFragment();
                    // The fragment gets the rewritten url when the zip branch was taken.
                    ivFragment.uri = Uri.parse(url);
                    CommonFragment.addFragment(ivFragment, R.id.mainContentView);
                }
                else {
                    Utility.showAlert(getActivity(), getString(R.string.webview_imageunavailable), getString(R.string.wevview_imageunavailablemessage), null);
                }
                return true;
            }

            // This check must come before the general .skyset check below; otherwise settings
            // files would be saved quietly even when showSettingsFiles is set.
            if ( url.endsWith(".skyset") && showSettingsFiles ) {
                FileDownloader downloader = new FileDownloader(url);
                downloader.setDownloadDirectory(getActivity().getCacheDir());
                downloader.showProgress = true;
                downloader.execute();
                return true;
            }

            // Observing lists, and settings files while showSettingsFiles is false, download to
            // their default directories with no progress dialog.
            if (url.endsWith(".skyset") || url.endsWith(".skylist")) {
                FileDownloader downloader = new FileDownloader(url);
                downloader.execute();
                return true;
            }

            // Returning false lets the WebView load every other URL itself.
            return false;
        }
    }

    /**
     * One instance per download. The constructor picks the target directory from the extension,
     * and setDownloadDirectory can redirect it before execute.
     */
    private class FileDownloader extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private File localFile;
        private boolean isSettingsFile;

        boolean showProgress;

        private ProgressDialog progressDialog;
        private boolean canceled;

        public FileDownloader(String url) {
            this.url = url;
            isSettingsFile = url.endsWith(".skyset");

            File dir;

            if (isSettingsFile)
                dir = Utility.savedSettingsDir();
            else
                dir = Utility.observingListsDir();

            // Only the final name component is kept. For example, a link ending in
            // lists/Messier.skylist becomes Messier.skylist in the observing lists directory.
            localFile = new File(dir, new File(Uri.parse(url).getLastPathSegment()).getName());
        }

        public void setDownloadDirectory(File dir) {
            localFile = new File(dir, new File(Uri.parse(url).getLastPathSegment()).getName());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog can be cancelled. Cancelling only sets canceled, so the download still
            // runs to the end, but onPostExecute then shows nothing.
            if (showProgress) {
                progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.generic_app_downloadingfile), true, true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        canceled = true;
                    }
                });
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Nothing else makes the observing lists folder before the first list arrives.
            localFile.getParentFile().mkdirs();
            // The boolean returned by downloadURL becomes result in onPostExecute.
            return Utility.downloadURL(url, localFile.getAbsolutePath(), null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled download leaves the file in place but skips every message and rescan.
            if (canceled)
                return;

            if (progressDialog != null)
                progressDialog.dismiss();

            if (result) {
                // The extension is removed for the message. For example, Messier.skylist is
                // reported as Messier.
                String savedItemName = Utility.removeExtention(localFile.getName());

                if (isSettingsFile) {
                    if (showSettingsFiles) {
                        Intent activityIntent = new Intent(WebViewFragment.this.getActivity().getBaseContext(), SkySafariActivity.class);
                        activityIntent.setAction(Intent.ACTION_VIEW);
                        activityIntent.setData(Uri.fromFile(localFile));
                        activityIntent.putExtra("ViewSettingsMode", true);
                        WebViewFragment.this.startActivity(activityIntent);
                    }
                    else {
                        String itemDownloaded = getString(R.string.webview_settingsfiledownloaded);
                        String messageFormat = getString(R.string.webview_settingsfiledownmessage);
                        String message = String.format(messageFormat, savedItemName);
                        Utility.showAlert(getActivity(), itemDownloaded, message, null);
                        // The rescan lets the saved-settings manager pick up the new file.
                        SavedSettingsMgr.scanForSavedSettings();
                    }
                }
                else {
                    String itemDownloaded = getString(R.string.webview_observinglistdownloaded);
                    String messageFormat = getString(R.string.webview_observinglistdownmessage);
                    String message = String.format(messageFormat, savedItemName);
                    Utility.showAlert(getActivity(), itemDownloaded, message, null);
                    // The rescan lets the observing lists manager pick up the new file.
                    ObservingListsMgr.scanForObservingLists();
                }
            } else if (getActivity() != null) {
                // The failure toast is shown only while the fragment is still attached to an
                // activity.
                Toast.makeText(getActivity(), R.string.generic_app_unabletodownloadfile, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
