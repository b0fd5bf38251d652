/*
 * Store page for one in-app bundle. On view creation it scans the billing manager's SKU JSON
 * strings for the bundle's price, wires the learn-more, purchase and restore buttons, and lets
 * refresh() set their labels and visibility from the purchased flag. Clicks are handed to
 * GPBLManager or to a new learn-more fragment. A static currentInstance, set on creation and
 * cleared on destroy, gives other code a way to call purchaseCompleted().
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvelin.skysafari.gpbl.GPBLManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CosmosCollectionFragment extends CustomTitleFragment implements View.OnClickListener
{
    /**
     * Null before the first onCreateView and after onDestroy, so any caller must check it before
     * use.
     */
    static CosmosCollectionFragment currentInstance;

    private ArrayList<JSONObject> entries;
    private String price;

    private Button learnMoreBtn;
    private Button purchaseBtn;
    private Button restorePurchasesBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        currentInstance = this;

        mainView = inflater.inflate(R.layout.cosmos_collection, container, false);

        entries = new ArrayList<>();

        // Entries that fail to parse are logged and skipped. If several entries match, the last
        // one's price wins, and if none match, price stays null and refresh() shows the
        // unavailable label.
        for (String json : GPBLManager.getAvailableSKUs())
        {
            try
            {
                JSONObject sku = new JSONObject(json);
                if (sku.getString("productId").equals("com.norvelin.skysafari5.cosmosbundle"))
                {
                    price = sku.getString("price");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        learnMoreBtn = mainView.findViewById(R.id.store_learnMoreBtn);
        purchaseBtn = mainView.findViewById(R.id.store_purchaseBtn);
        restorePurchasesBtn = mainView.findViewById(R.id.store_restorePurchasesBtn);

        learnMoreBtn.setOnClickListener(this);
        purchaseBtn.setOnClickListener(this);
        restorePurchasesBtn.setOnClickListener(this);

        // This must come after the buttons are looked up above, because refresh() writes to
        // purchaseBtn and restorePurchasesBtn.
        refresh();

        Utility.colorize(mainView, true, false);

        // Price is read only in onCreateView, so results this query produces later do not change
        // the label until the view is created again.
        GPBLManager.queryItems();

        if (GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle"))
        {
            restorePurchasesBtn.setVisibility(View.GONE);
        }

        return mainView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        currentInstance = null;
    }

    /**
     * Depends on SkySafariActivity.currentInstance being non-null at the time of the call.
     */
    public void purchaseCompleted()
    {
        refresh();

        SkySafariActivity.currentInstance.updateUIAfterPurchase();

        String title = getString(R.string.store_purchaseCompleted);
        String msg = getString(R.string.store_cosmosPurchaseCompletedMsg);

        Utility.showAlert(getActivity(), title, msg, null);
    }

    private void refresh()
    {
        boolean purchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle");
        if (!purchased)
        {
            if (price != null)
            {
                // Substitutes the store's preformatted price string into the localized "purchase
                // for" label.
                String purchaseForLabel = String.format(getString(R.string.store_purchaseFor), price);
                purchaseBtn.setText(purchaseForLabel);
            }
            else
            {
                purchaseBtn.setText(R.string.store_unavailable);
                purchaseBtn.setEnabled(false);
            }
        }
        else
        {
            purchaseBtn.setText(R.string.store_purchased);
        }

        purchaseBtn.setEnabled(!purchased);

        TextView installedLabel = mainView.findViewById(R.id.store_installedLabel);
        int installedLabelStringID = purchased ? R.string.store_installed : R.string.store_not_installed;
        installedLabel.setText(installedLabelStringID);

        // Restoring is offered only while the bundle is not yet purchased.
        restorePurchasesBtn.setVisibility(purchased ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are matched by view identity against the three button fields assigned in
        // onCreateView.
        if (v == restorePurchasesBtn)
        {
            GPBLManager.retrievePurchasedItems();
        }
        else if (v == learnMoreBtn)
        {
            CommonFragment.addFragment(new CosmosLearnMoreFragment(), containerResourceID);
        }
        else if (v == purchaseBtn)
        {
            GPBLManager.startGPBLFlow(getActivity(), "com.norvelin.skysafari5.cosmosbundle");
        }
    }
}
