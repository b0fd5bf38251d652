/*
 * Store page for the Apollo Missions in-app product, driven by one button whose action follows the
 * purchase state from GPBLManager: buy when not purchased, download when purchased but not
 * downloaded, and open the missions otherwise. refresh() sets the button from that same state and
 * runs on create, on resume, after a purchase and when a download finishes. The static
 * currentInstance points at this fragment from onCreateView to onDestroy, so that
 * purchaseCompleted can reach it and offer the download dialog. The product id depends on the
 * edition flags.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvelin.skysafari.gpbl.GPBLManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store page of the edition's Apollo Missions purchase. Its button buys the missions, then
 * downloads their data, then shows them; purchases can be restored.
 */
public class ApolloMissionsStoreFragment extends CustomTitleFragment implements View.OnClickListener, StoreDownloadListener
{
    /** Set while the view exists, so that a finished purchase can be reported here. */
    static ApolloMissionsStoreFragment currentInstance;

    private Button purchaseBtn;
    private Button restorePurchasesBtn;

    /**
     * Lite is checked before Plus, so Lite wins if both flags are set; with neither set, the Pro
     * product is used.
     */
    private static String productId()
    {
        if (CommonActivity.SKY_SAFARI_LITE)
            return kApolloMissionsLiteProductID;
        if (CommonActivity.SKY_SAFARI_PLUS)
            return kApolloMissionsPlusProductID;
        return kApolloMissionsProProductID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        currentInstance = this;
        mainView = inflater.inflate(R.layout.apollo_missions_store, container, false);
        installCustomTitle(getString(R.string.apolloStore_title));

        purchaseBtn = (Button) mainView.findViewById(R.id.apolloStore_purchaseBtn);
        restorePurchasesBtn = (Button) mainView.findViewById(R.id.apolloStore_restorePurchasesBtn);
        purchaseBtn.setOnClickListener(this);
        restorePurchasesBtn.setOnClickListener(this);

        // This has to come after both buttons are looked up, because refresh writes to both of
        // them.
        refresh();
        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshing here picks up purchases or prices that changed while the page was hidden, for
        // example during the store's purchase flow.
        refresh();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        currentInstance = null;
    }

    /** Not purchased: the price (from the store's SKU details); purchased: download or view. */
    private void refresh()
    {
        String sku = productId();
        boolean purchased = GPBLManager.isGPBLPurchased(sku);

        if (!purchased)
        {
            String price = null;
            // Every SKU JSON string is scanned for this product id. A string that fails to parse
            // is logged and skipped. With no match, the button says unavailable and is disabled,
            // so a purchase cannot start without a known price.
            for (String json : GPBLManager.getAvailableSKUs())
            {
                try
                {
                    JSONObject dict = new JSONObject(json);
                    // There is no break, so a later entry with the same id replaces an earlier
                    // price.
                    if (dict.getString("productId").equals(sku))
                        price = dict.getString("price");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            if (price != null)
                purchaseBtn.setText(String.format(getString(R.string.store_purchaseFor), price));
            else
                purchaseBtn.setText(R.string.store_unavailable);
            purchaseBtn.setEnabled(price != null);
        }
        else
        {
            purchaseBtn.setText(GPBLManager.isGPBLDownloaded(sku) ? R.string.store_viewMissions : R.string.store_download);
            purchaseBtn.setEnabled(true);
        }

        // Restoring is offered only while the product is not yet purchased here.
        restorePurchasesBtn.setVisibility(purchased ? View.GONE : View.VISIBLE);
    }

    private void download()
    {
        // A new downloader is made for each download; this fragment is its listener, so
        // downloadFinished turns the label into the view state.
        StoreDataDownloader storeDataDownloader = new StoreDataDownloader();
        storeDataDownloader.listener = this;
        storeDataDownloader.productId = productId();
        storeDataDownloader.execute();
    }

    @Override
    public void onClick(View v)
    {
        String sku = productId();
        // These checks follow the same order as refresh, so a click does what the button's label
        // says.
        if (v == restorePurchasesBtn)
            GPBLManager.retrievePurchasedItems();
        else if (!GPBLManager.isGPBLPurchased(sku))
            GPBLManager.startGPBLFlow(getActivity(), sku);
        else if (!GPBLManager.isGPBLDownloaded(sku))
            download();
        else
            SkySafariActivity.currentInstance.showApolloMissions();
    }

    /** Called once a purchase finishes: refreshes the page and offers to download the data. */
    public void purchaseCompleted()
    {
        refresh();
        String sku = productId();
        // There is nothing to offer if the purchase did not register or the data is already
        // present; refresh has already updated the button either way.
        if (!GPBLManager.isGPBLPurchased(sku) || GPBLManager.isGPBLDownloaded(sku))
            return;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the positive button downloads; the later button just closes, and the button
                // stays on Download.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    download();
            }
        };
        // The message names the app, the size in MB and the app again.
        final String appName = SkySafariActivity.appName();
        // The size is divided down to whole megabytes and the remainder is dropped: 157,286,400
        // bytes gives 150, and anything under 1 MB shows 0.
        long size = GPBLManager.getDownloadSizeForSKU(sku) / (1024 * 1024);
        // The two strings are joined first, so a single format call fills placeholders across both
        // of them.
        String message = getString(R.string.generic_app_downloadadditonaldatafiles) + getString(R.string.generic_app_keepactivewhiledownloading);
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(R.string.generic_app_downloadneeded);
        ab.setMessage(String.format(message, appName, size, appName));
        ab.setPositiveButton(R.string.generic_app_downloadnow, listener);
        ab.setNeutralButton(R.string.store_downloadLater, listener);
        AlertDialog dialog = ab.create();
        dialog.show();
        // This runs after show(), once the dialog's views have been created.
        Utility.colorizeDialog(dialog);
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    @Override
    public void downloadFinished()
    {
        // Turns the button from Download to view once the data is present.
        refresh();
    }
}
