/*
 * Shows the in-app store as a list with one row for each product JSON string returned by
 * GPBLManager.getAvailableSKUs. Each row has a title, a description, an icon and a purchase button
 * whose label follows the product's purchase and download state. Every click goes through onClick:
 * the restore button asks GPBLManager for purchased items, and tagged Active buttons toggle a
 * per-product inactive flag in default SharedPreferences. Untagged purchase buttons start a
 * purchase, start a StoreDataDownloader or show the Apollo missions, and they find their product
 * through buttonHashMap, which is filled while rows are drawn. purchaseCompleted depends on
 * purchasingProductId having been set when the purchase flow started.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.gpbl.GPBLManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment extends CustomTitleFragment
implements AdapterView.OnItemClickListener, View.OnClickListener, StoreDownloadListener {

    /**
     * Appended to a product id to form its preference key, so "X" is stored under "X_inactive"; a
     * missing key reads as false, meaning the extension is active.
     */
    static String INACTIVE_SUFFIX = "_inactive";
    /**
     * Rows are looked up by position in entries, not through getItem, which returns null; getView
     * inflates a new row each time instead of reusing convertView.
     */
    private class StoreListAdapter extends BaseAdapter {

        @Override
        public boolean areAllItemsEnabled() { return true; }

        @Override
        public int getCount() { return entries.size(); }

        @Override
        public Object getItem(int i) { return null; }

        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public int getItemViewType(int position) { return -1; }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Each getString throws JSONException if its key is absent; the catch below then skips
            // the rest of the setup, and the row is returned with only its layout defaults.
            JSONObject dict = entries.get(i);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View rowView = inflater.inflate(R.layout.store_row, null, true);
            try {
                String productId = dict.getString("productId");
                String title = dict.getString("title");
                String price = dict.getString("price");
                String desc = dict.getString("description");

                // Cuts the title at the marker, so "Orbit Mode (SkySafari 6)" becomes "Orbit Mode
                // ", trailing space kept; titles without the marker are unchanged.
                int parPos = title.indexOf("(SkySafari");
                if (parPos >= 0) {
                    title = title.substring(0, parPos);
                }

                final TextView titleView = rowView.findViewById(R.id.storeRow_titleView);
                final TextView descView = rowView.findViewById(R.id.storeRow_descriptionView);
                final ImageView iconView = rowView.findViewById(R.id.storeRow_imageView);
                final Button purchaseBtn = rowView.findViewById(R.id.storeRow_purchaseBtn);
                purchaseBtn.setOnClickListener(StoreFragment.this);
                // Every inflated button is a new key, so the map gains one entry each time a row
                // is drawn.
                buttonHashMap.put(purchaseBtn, productId);

                // Only these two extensions get the Active toggle; its productId tag is what lets
                // onClick tell it apart from the untagged purchase button.
                if (productId.equals("com.norvelin.skysafari6pro.ucac5_extension") ||
                        productId.equals("com.norvelin.skysafari6pro.pgc_extension")) {
                    Button activeBtn = rowView.findViewById(R.id.storeRow_activeBtn);
                    activeBtn.setVisibility(View.VISIBLE);
                    activeBtn.setOnClickListener(StoreFragment.this);
                    activeBtn.setTag(productId);
                    String activeKey = productId + INACTIVE_SUFFIX;
                    SharedPreferences sharPref =
                            PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
                    boolean inactive = sharPref.getBoolean(activeKey, false);
                    if (inactive) {
                        activeBtn.setText(R.string.store_inactive);
                    }
                    else {
                        activeBtn.setText(R.string.store_active);
                    }
                    // The toggle can only be pressed once the extension's data has been
                    // downloaded.
                    activeBtn.setEnabled(GPBLManager.isGPBLDownloaded(productId));
                }
                titleView.setText(title);
                descView.setText(desc);
                // Not purchased shows the price. Purchased with download size 0 shows Purchased,
                // disabled. Purchased and downloaded shows View Missions (enabled) for Apollo
                // missions and Installed (disabled) otherwise. Purchased but not downloaded shows
                // Download, with the enabled state left as the layout sets it.
                if (GPBLManager.isGPBLPurchased(productId)) {
                    if (GPBLManager.getDownloadSizeForSKU(productId) == 0) {
                        purchaseBtn.setText(StoreFragment.this.getText(R.string.store_purchased));
                        purchaseBtn.setEnabled(false);
                    }
                    else {
                        if (GPBLManager.isGPBLDownloaded(productId)) {
                            if (GPBLManager.isApolloMissions(productId)) {
                                purchaseBtn.setText(StoreFragment.this.getText(R.string.store_viewMissions));
                                purchaseBtn.setEnabled(true);
                            }
                            else {
                                purchaseBtn.setText(StoreFragment.this.getText(R.string.store_installed));
                                purchaseBtn.setEnabled(false);
                            }
                        }
                        else {
                            purchaseBtn.setText(StoreFragment.this.getText(R.string.store_download));
                        }
                    }
                }
                else {
                    purchaseBtn.setText(price);
                }
                // Stays 0 when no product id below matches, leaving the layout's default icon;
                // resource ids are positive, so the > 0 test detects a match.
                int itemIdImage = 0;
                if (productId.equals("com.norvelin.skysafari6plus.hr_diagram") ||
                        productId.equals("com.norvelin.skysafari6pro.hr_diagram")) {
                    itemIdImage = R.drawable.store_hr_diagram;
                }
                else if (productId.equals("com.norvelin.skysafari6pro.pgc_extension")) {
                    itemIdImage = R.drawable.store_pgc;
                }
                else if (productId.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
                    itemIdImage = R.drawable.store_ucac5;
                }
                else if (GPBLManager.isApolloMissions(productId)) {
                    itemIdImage = R.drawable.store_apollo_missions;
                }
                else if (productId.equals("com.norvelin.skysafari5.galaxyview") ||
                        productId.equals("com.norvelin.skysafari6plus.galaxyview")) {
                    itemIdImage = R.drawable.store_galaxy_view;
                }
                else if (productId.equals("com.norvelin.skysafari5.orbit_mode")) {
                    itemIdImage = R.drawable.store_orbit;
                }
                else if (productId.equals("com.norvelin.skysafari5.pronunciation")) {
                    itemIdImage = R.drawable.store_pronounce;
                }
                else if (productId.equals("com.norvelin.skysafari5.celestronaudio")) {
                    itemIdImage = R.drawable.store_audio;
                }
                else if (productId.equals("com.norvelin.skysafari5.cosmosbundle")) {
                    itemIdImage = R.drawable.store_pgc;
                }
                if (itemIdImage > 0) {
                    iconView.setImageDrawable(getActivity().getResources().getDrawable(itemIdImage));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            Utility.colorize(rowView, true, false);
            return rowView;
        }

        @Override
        public int getViewTypeCount() { return 1; }

        @Override
        public boolean hasStableIds() { return false; }

        @Override
        public boolean isEmpty() { return false; }

        @Override
        public boolean isEnabled(int pos) { return true; }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) { }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) { }
    }

    /**
     * Parsed product dictionaries in the order GPBLManager lists them; row position indexes this
     * list.
     */
    private ArrayList<JSONObject> entries;
    /**
     * Set in onCreateView and cleared in onDestroy, so it is null while no store view exists.
     */
    static StoreFragment currentInstance = null;
    private ListView mainList;
    private BaseAdapter listAdapter;
    private Button restorePurchasesBtn;
    /**
     * Maps each purchase button to its product id; Active buttons carry their id as a tag instead.
     */
    private HashMap<Button, String> buttonHashMap;
    /**
     * Remembered when the purchase flow starts and read by purchaseCompleted to decide whether
     * data must be downloaded.
     */
    private String purchasingProductId;
    private SSProgressDialog progressDialog;

    @Override
    public Fragment getFragment() { return this;  }

    @Override
    public void downloadFinished() {
        // Redrawing the rows lets the button labels pick up the new download state.
        Utility.reloadListView(mainList, listAdapter);
    }

    @Override
    public void onClick(View btn) {
        // Three kinds of button arrive here: the restore button by identity, Active toggles by
        // their String tag, and purchase buttons through buttonHashMap.
        if (btn == restorePurchasesBtn) {
            GPBLManager.retrievePurchasedItems();
        }
        else {
            Object tag = btn.getTag();
            if (tag != null && tag instanceof String) {
                Button activeBtn = (Button) btn;
                String productId = (String) tag;
                String activeKey = productId + INACTIVE_SUFFIX;
                SharedPreferences sharPref =
                        PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
                boolean inactive = sharPref.getBoolean(activeKey, false);
                // Flips the stored flag; commit writes it synchronously, before the databases are
                // closed or reread below.
                inactive = !inactive;
                SharedPreferences.Editor editor = sharPref.edit();
                editor.putBoolean(activeKey, inactive);
                editor.commit();
                if (inactive) {
                    activeBtn.setText(R.string.store_inactive);
                    // De-select any selected objects from this database
                    SkyObjectID selectedObj = new SkyObjectID();
                    // The chart selection is replaced with a fresh id set to the Sun, so no object
                    // from the closing database stays selected.
                    SkyObjectID.setSunSkyObjectID(selectedObj);
                    SkyChart.setSelectedObject(selectedObj);
                    // Close the active databases too
                    if (productId.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
                        // Each of the two extensions closes its own data file.
                        SkyDatabase.closeSkyDataFile(8);
                    }
                    else if (productId.equals("com.norvelin.skysafari6pro.pgc_extension")) {
                        SkyDatabase.closeSkyDataFile(9);
                    }
                }
                else {
                    activeBtn.setText(R.string.store_active);
                    // Turning the extension back on rereads the extension databases through the
                    // activity.
                    SkySafariActivity.currentInstance.readExtensionDatabases();
                }
            }
            else {
                boolean activate = false;
                boolean download = false;
                // A button that was never registered in the map yields a null productId here.
                String productId = buttonHashMap.get((Button) btn);

                // If not yet purchased, the purchase flow starts. If purchased, a download is
                // needed only when the product has data (size not 0) that is not yet on the
                // device. Otherwise neither action runs.
                if (GPBLManager.isGPBLPurchased(productId)) {
                    long size = GPBLManager.getDownloadSizeForSKU(productId);
                    download = (size != 0L && !GPBLManager.isGPBLDownloaded(productId)) ? true : false;
                    activate = false;
                }
                else {
                    activate = true;
                    download = false;
                }

                if (activate) {
                    // Stored before the flow starts so purchaseCompleted knows which product was
                    // bought.
                    purchasingProductId = productId;
                    GPBLManager.startGPBLFlow(SkySafariActivity.currentInstance, productId);
                }
                else if (download) {
                    StoreDataDownloader storeDataDownloader = new StoreDataDownloader();
                    // With this fragment as listener, downloadFinished reloads the list when the
                    // download ends.
                    storeDataDownloader.listener = StoreFragment.this;
                    storeDataDownloader.productId = productId;
                    storeDataDownloader.execute();
                }
                else {
                    // already purchased and downloaded
                    if (GPBLManager.isApolloMissions(productId)) {
                        // show the missions list
                        SkySafariActivity.currentInstance.showApolloMissions();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Static reference to the live store fragment.
        currentInstance = this;
        mainView = inflater.inflate(R.layout.store, container, false);

        String title = getString(R.string.store_title);
        installCustomTitle(title);

        // Both collections are rebuilt on each onCreateView, so buttons from an earlier view are
        // dropped.
        buttonHashMap = new HashMap<Button, String>();
        entries = new ArrayList<JSONObject>();
        // Each SKU is JSON text; a malformed one is printed and skipped, leaving the list one row
        // shorter.
        for (String sku : GPBLManager.getAvailableSKUs()) {
            JSONObject dict;
            try {
                dict = new JSONObject(sku);
                entries.add(dict);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mainList = mainView.findViewById(R.id.store_mainList);
        mainList.setOnItemClickListener(this);
        listAdapter = new StoreListAdapter();
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);
        // Rows are shown with no divider lines between them.
        mainList.setDivider(null);

        restorePurchasesBtn = mainView.findViewById(R.id.store_restorePurchasesBtn);
        restorePurchasesBtn.setOnClickListener(this);

        // Colours the whole store view; rows are coloured separately as getView creates them.
        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so the destroyed fragment is no longer reachable through it.
        currentInstance = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume shows purchases or downloads that finished while the fragment was
        // paused.
        Utility.reloadListView(mainList, listAdapter);
    }

    /**
     * Refreshes the rows, then offers to download data if the product just bought has any;
     * products with size 0 need no prompt.
     */
    public void purchaseCompleted() {
        Utility.reloadListView(mainList, listAdapter);
        long size = GPBLManager.getDownloadSizeForSKU(purchasingProductId);
        if (size > 0) {
            final String appName = SkySafariActivity.appName();
            DialogInterface.OnClickListener alertActionHandler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // A fresh downloader per click, reporting back to this fragment.
                            StoreDataDownloader storeDataDownloader = new StoreDataDownloader();
                            storeDataDownloader.listener = StoreFragment.this;
                            storeDataDownloader.productId = purchasingProductId;
                            storeDataDownloader.execute();
                            break;
                        default:
                            break;
                    }
                }
            };

            String message = getString(R.string.generic_app_downloadadditonaldatafiles);
            message += getString(R.string.generic_app_keepactivewhiledownloading);
            // Integer division turns bytes into whole MiB: 52,428,800 becomes 50, and anything
            // under 1 MiB shows as 0.
            size /= 1024 * 1024;
            // The joined message must take three arguments in this order: app name, size, app
            // name.
            message = String.format(message, appName, size, appName);
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setTitle(R.string.generic_app_downloadneeded);
            ab.setMessage(message);
            ab.setPositiveButton(R.string.generic_app_downloadnow, alertActionHandler);
            // The neutral button only closes the dialog; the row's Download button can start the
            // download later.
            ab.setNeutralButton(R.string.store_downloadLater, alertActionHandler);
            AlertDialog dlog = ab.create();
            dlog.show();
            // Colouring is applied after show, once the dialog's views exist.
            Utility.colorizeDialog(dlog);
        }
    }
}
