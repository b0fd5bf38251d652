/*
 * Shows an object's description page in a WebView with a black background, JavaScript and file
 * access turned on. descriptionURL must be set before the view is created, and it is passed
 * through Utility.localizedUrl before loading.
 */
package com.norvelin.skysafari;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ObjectDescriptionFragment extends CustomTitleFragment
{
	String descriptionURL;

	WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.object_description, container, false);
		installCustomTitle(getString(R.string.objectdescription_title));
		
		webView = (WebView)mainView.findViewById(R.id.objectDescription_webView);
		webView.setWebViewClient(new ObjectDescriptionWebViewClient(getActivity()));
		webView.setBackgroundColor(Color.BLACK);
		webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setAllowFileAccess(true);
	    
		webView.loadUrl(Utility.localizedUrl(descriptionURL));
	    Utility.colorize(webView.getRootView(), true, false);
		
		return mainView;
	}
}
