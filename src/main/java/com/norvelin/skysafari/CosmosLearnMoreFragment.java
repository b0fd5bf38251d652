package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Describes what the Cosmos Collection purchase adds, as a page in a web view.
 */
public class CosmosLearnMoreFragment extends WebViewFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        title = getString(R.string.cosmosLearnMore_title);
        html = getString(R.string.cosmosLearnMore_html);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
