package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The SkyBox quick start guide, the help data's Quick Start page. Shown at start-up
 * (inStartupMode), closing it lets the start-up continue with its next step, such as choosing the
 * telescope model.
 */
public class SkyBoxQuickStartFragment extends WebViewFragment
{
    boolean inStartupMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        title = getString(R.string.help_quickstart);
        url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Quick Start.html" + Utility.getCSSFileString();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (inStartupMode && SkySafariActivity.currentInstance != null)
            SkySafariActivity.currentInstance.doPostDownloadSkyBoxTasks();
    }
}
