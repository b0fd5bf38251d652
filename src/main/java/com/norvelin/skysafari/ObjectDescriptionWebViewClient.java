package com.norvelin.skysafari;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Opens packaged data images (jpg or png) in an image fragment instead of letting the web view
 * navigate to them. All other links load normally.
 */
public class ObjectDescriptionWebViewClient extends SSWebViewClient
    {
    private Activity activity;

    public ObjectDescriptionWebViewClient(Activity activity)
        {
        super();

        this.activity = activity;
        }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        boolean handled = false;

        // We handle jpg and png files from the app's data specially.
        // Everything else we let behave as normal.
        if (url.endsWith(".jpg") || url.endsWith(".png"))
            {
            if (url.contains(SkySafariData.SKYSAFARIDATA_PREFIX))
                {
                url = Utility.stripZip_Asset(url);

                // If we're running on a tablet, prefer the image in the
                // high-res images iPad directory
                if (SkySafariActivity.isRunningOnTablet(activity))
                    {
                    // Look for a tablet image and switch to it if it's available
                    String tabletUrl = url.replace("/SkyInfo/images/", "/SkyInfo/images-iPad/");
                    // The tablet copy is used only if an asset exists at that path. Otherwise the
                    // standard image path is kept.
                    if (Utility.zipResourceExists(Utility.urlDecode(tabletUrl)))
                        url = tabletUrl;
                    }

                // The asset lookup uses the decoded path, but the fragment is given the
                // still-encoded url.
                if (Utility.zipResourceExists(Utility.urlDecode(url)))
                    {
                    ImageViewFragment imageViewFragment = new ImageViewFragment();
                    imageViewFragment.uri = Uri.parse(url);

                    CommonFragment.addFragment(imageViewFragment, R.id.mainContentView);
                    }
                else
                    {
                    Utility.showAlert(activity,
                                      activity.getString(R.string.objdesc_imageunavailable),
                                      activity.getString(R.string.objdesc_imageunavailabledesc),
                                      null);
                    }
                // Any data-prefixed image counts as handled, found or not, so the web view never
                // tries to load it itself.
                handled = true;
                }
            }

        return handled;
        }
    }
