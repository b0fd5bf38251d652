package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SettingsSkyFiWebViewFragment extends CustomTitleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.web_view, container, false);

        // Here STAR_SEEK is tested before STELLA_ACCESS, which is the reverse of the order used in
        // the setup fragment.
        if (CommonActivity.STAR_SEEK)
            installCustomTitle(getString(R.string.setskywebview_starseeksettings));
        else if (CommonActivity.STELLA_ACCESS)
            installCustomTitle(getString(R.string.setskywebview_stellaacesssettings));
        else
            installCustomTitle(getString(R.string.setskywebview_skywifisettings));

        WebView webView = (WebView) mainView.findViewById(R.id.webView_webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);

        // Use the stored IP address unless auto-detection finds the device.
        Settings settings = SkySafariActivity.currentInstance.settings;
        // Settings are reloaded with readFromDefaults before the address and auto-detect flag are
        // read.
        settings.readFromDefaults();
        String ipAddress = settings.getScopeCommIPAddress();
        if (settings.isScopeAutoDetectSkyFi()) {
            // Detection is called directly inside onCreateView here, not through the delayed call
            // the setup screen uses. A null result keeps the stored address.
            String autoDetectedIPAddress = Telescope.autoDetectSkyFi(settings.getScopeSkyFiName());
            if (autoDetectedIPAddress != null)
                ipAddress = autoDetectedIPAddress;
        }

        String URLStr = "http://" + ipAddress;
        webView.loadUrl(URLStr);

        return mainView;
    }
}
