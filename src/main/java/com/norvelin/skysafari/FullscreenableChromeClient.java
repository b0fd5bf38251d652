package com.norvelin.skysafari;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Lets a web page's video go full screen: the custom view is laid over the whole window until
 * the page or the user leaves full screen.
 */
public class FullscreenableChromeClient extends WebChromeClient
{
    private final Activity activity;
    private View customView;
    private CustomViewCallback customViewCallback;
    private boolean wasFullscreen;

    public FullscreenableChromeClient(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        // Only one custom view at a time; a second request is refused.
        if (customView != null)
        {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wasFullscreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView()
    {
        if (customView == null)
            return;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
        // The window goes back to the state it had before.
        if (!wasFullscreen)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}
