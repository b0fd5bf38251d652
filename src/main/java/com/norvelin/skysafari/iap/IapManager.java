/*
 * Tracks in-app purchases through the bound billing service and keeps the result in static state.
 * initIapService picks the product IDs for the current edition and binds the service. Once it
 * connects, queryItems fetches product details and retrievePurchasedItems fetches owned purchases.
 * Owned purchases become purchasedSKUs and are mirrored to a private preferences file, so
 * isIapPurchased can answer before the service replies. queryItems also starts background threads
 * that record the remote sizes of data files, which isIAPDownloaded compares with local files.
 * downloadSizes is created only by initialize, so initialize must run before queryItems or the
 * size lookups.
 */
package com.norvelin.skysafari.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.Constants;
import com.norvelin.skysafari.MyApplication;
import com.norvelin.skysafari.SkySafariActivity;
import com.norvelin.skysafari.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class IapManager implements Constants {
    /**
     * Null until onServiceConnected runs and again after a disconnect; every method that calls it
     * directly catches the resulting exception.
     */
    private static IInAppBillingService iapService;
    /**
     * Set on the first initIapService call so the SKU lists are filled and the service bound only
     * once until initialize clears it.
     */
    private static boolean iapServiceInited;
    private static ServiceConnection iapServiceConnection;
    /**
     * Last bundle from getPurchases; consume reads its purchase records, so consume does nothing
     * useful before a successful retrievePurchasedItems.
     */
    private static Bundle skuDetails;
    private static ArrayList<String> activeSKUs = new ArrayList<String>();
    /**
     * Replaced with a new list on each successful refresh rather than cleared in place.
     */
    private static ArrayList<String> purchasedSKUs = new ArrayList<String>();
    /**
     * Holds the JSON detail strings returned by getSkuDetails, not bare product IDs.
     */
    private static ArrayList<String> availableSKUs = new ArrayList<String>();
    /**
     * Product ID to remote content length, filled by the threads started in queryItems.
     */
    private static HashMap<String,Long> downloadSizes;

    /**
     * Request code for the purchase screen, returned to the calling activity's result handler.
     */
    public static final int IN_APP_PURCHASE_RESULT = 2001;
    public static final String GAIA_EXTENSION_URL = "https://ssdata.example/SkyDataV6/GAIAStars2.skydat";
    public static final String PGC_EXTENSION_URL = "https://ssdata.example/SkyDataV6/PGCGalaxies2.skydat";
    public static final String APOLLO_MISSIONS_URL = "https://ssdata.example/SkyDataV6/ApolloMissionsData.zip";

    public IapManager() {
        if (iapService == null)
            initIapService();
    }

    /**
     * Clears every static field so the next initIapService call sets up the lists and binding
     * again.
     */
    public static void initialize() {
        iapServiceInited = false;
        iapService = null;
        iapServiceConnection = null;
        skuDetails = null;
        activeSKUs.clear();
        purchasedSKUs.clear();
        availableSKUs.clear();
        downloadSizes = new HashMap<String, Long>();
    }

    public static boolean isApolloMissions(String sku) {
        return sku.equals("com.norvelin.skysafari6lite.apollo_missions") ||
                sku.equals("com.norvelin.skysafari6plus.apollo_missions") ||
                sku.equals("com.norvelin.skysafari6pro.apollo_missions");
    }

    /**
     * Walks the purchase records from the last getPurchases result and consumes each whose
     * productId matches, using the token field or, failing that, purchaseToken. Any failure,
     * including no result yet or bad JSON, is printed and ignored.
     */
    public static void consume(String sku) {
        try {
            ArrayList<String> ownedSkus = 
                    skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (String record : ownedSkus) {
                JSONObject pi = new JSONObject(record);
                String productId = pi.optString("productId", "");
                if (productId.equals(sku)) {
                    String purchaseToken = pi.optString("token", pi.optString("purchaseToken"));
                    iapService.consumePurchase(3, MyApplication.getAppContext().getPackageName(), purchaseToken);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<String> getAvailableSKUs() {
        return availableSKUs;
    }

    /**
     * Returns 0 when no size is known, either because the SKU has no download or because its size
     * thread has not finished.
     */
    public static long getDownloadSizeForSKU(String sku) {
        Long s = downloadSizes.get(sku);
        if (s != null)
            return s.longValue();
        else
            return 0;
    }

    /**
     * Uses the HTTP content length, which is -1 when the server does not report it; a null URL or
     * an IOException gives 0.
     */
    public static long getDownloadSizeForURL(String url) {
        long s = 0;

        if (url != null) {
            try {
                URL myurl = new URL(url);
                s = myurl.openConnection().getContentLength();
            }
            catch (IOException ex) { }
        }

        return s;
    }

    /**
     * Returns null for products that have no downloadable data.
     */
    public static String getDownloadURL(String sku) {
        String url = null;

        if (sku.equals("com.norvelin.skysafari6pro.ucac5_extension"))
            url = GAIA_EXTENSION_URL;
        else if (sku.equals("com.norvelin.skysafari6pro.pgc_extension"))
            url = PGC_EXTENSION_URL;
        else if (isApolloMissions(sku))
            url = APOLLO_MISSIONS_URL;

        return url;
    }

    public static ArrayList<String> getPurchasedSKUs() {
        return purchasedSKUs;
    }

    /**
     * Needs iapServiceConnection, which exists only after initIapService has run.
     */
    public void unbindIapService() {
        Context c = MyApplication.getAppContext();
        c.unbindService(iapServiceConnection);
    }

    /**
     * A product counts as downloaded when its file is readable in the documents directory. For the
     * two catalog extensions the local length must also match the remote size: remote 1200 and
     * local 1200 gives true, local 1000 gives false, and a remote size of -1 accepts any length.
     */
    public static boolean isIAPDownloaded(String sku) {
        boolean ret = false;
        String fn = null;
        boolean checkSize = false;

        if (sku.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
            fn = "GAIAStars2.skydat";
            checkSize = true;
        }
        else if (sku.equals("com.norvelin.skysafari6pro.pgc_extension")) {
            fn = "PGCGalaxies2.skydat";
            checkSize = true;
        }
        else if (isApolloMissions(sku)) {
            // One file of the unpacked archive stands for the whole Apollo download, and its size
            // is not checked.
            fn = "SkyData/JPLEph/Apollo 8/Apollo 8.txt";
            checkSize = false;
        }

        if (fn != null) {
            File f = new File(Utility.getDocsDir(), fn);
            if (f.canRead()) {
                if (checkSize) {
                    long lSize = f.length();
                    long s = getDownloadSizeForSKU(sku);
                    if (s < 0)
                        ret = true;
                    else if (lSize == s)
                        ret = true;
                }
                else
                    ret = true;
            }
        }

        return ret;
    }

    /**
     * Starts binding if needed but answers at once from the in-memory list or the saved
     * preferences, because purchase results arrive later.
     */
    public static boolean isIapPurchased(String sku) {
        if (iapService == null)
            initIapService();

        return purchasedSKUs.contains(sku) || skuIsInPref(sku);
    }

    /**
     * Asks the service for a purchase intent and launches it for IN_APP_PURCHASE_RESULT. When the
     * bundle carries no intent, the purchase list is refreshed instead; errors are only logged.
     */
    public static  void startIapFlow(Activity activity, String sku) {
        try {
            Bundle buyIntentBundle = iapService.getBuyIntent(3
                    , MyApplication.getAppContext().getPackageName()
                    , sku
                    , "inapp"
                    , "jasASScualsppperruaSSDDS");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        IN_APP_PURCHASE_RESULT, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            } else {
                resetIapAfterPurchase();
            }
        } catch (Exception e) {
            Log.e("SKY_BILLING", "[ERR] START IAP");
        }
    }

    public static void resetIapAfterPurchase() {
        retrievePurchasedItems();
    }

    /**
     * The active SKUs must be filled before binding, because the connect callback sends them to
     * getSkuDetails and filters purchases by them.
     */
    public static void initIapService() {
        if (iapServiceInited)
            return;

        iapServiceInited = true;

        //set up active SKUs
        if (CommonActivity.SKY_SAFARI_LITE) {
            activeSKUs.add("com.norvelin.skysafari5.orbit_mode");
            activeSKUs.add("com.norvelin.skysafari5.cosmosbundle");
            activeSKUs.add("com.norvelin.skysafari6lite.apollo_missions");
        }
        else if (CommonActivity.SKY_SAFARI_PLUS) {
            activeSKUs.add("com.norvelin.skysafari6plus.galaxyview");
            activeSKUs.add("com.norvelin.skysafari6plus.hr_diagram");
            activeSKUs.add("com.norvelin.skysafari6plus.apollo_missions");
        }
        else if (CommonActivity.SKY_SAFARI_PRO) {
            activeSKUs.add("com.norvelin.skysafari6pro.hr_diagram");
            activeSKUs.add("com.norvelin.skysafari6pro.ucac5_extension");
            activeSKUs.add("com.norvelin.skysafari6pro.pgc_extension");
            activeSKUs.add("com.norvelin.skysafari6pro.apollo_missions");
        }

        //connection to Google Play
        iapServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                iapService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                iapService = IInAppBillingService.Stub.asInterface(service);
                // Product details are requested before purchases, and both calls run inside the
                // connect callback.
                queryItems();
                retrievePurchasedItems();
            }
        };

        prepareBillingService();
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the connection callbacks fire later, not
     * during this call.
     */
    private static void prepareBillingService() {
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.androiPurchase.PurchasesResultd.vending");
        Context c = MyApplication.getAppContext();
        c.bindService(billingIntent, iapServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Requests owned in-app items with a null continuation token, so only the first page of
     * results is read. On response code 0 it keeps owned IDs that are in activeSKUs, saves them,
     * and refreshes the UI through the current activity. Any other code leaves the previous list
     * and preferences unchanged.
     */
    public static void retrievePurchasedItems() {
        try {
            skuDetails = iapService.getPurchases(3
                    , MyApplication.getAppContext().getPackageName()
                    , "inapp"
                    , null);
            int resultCode = skuDetails.getInt("RESPONSE_CODE");
            Log.i("SKY_BILLING", "[RESPONSE] " + resultCode);
            if (resultCode == 0) {

                purchasedSKUs = new ArrayList<String>();
                ArrayList<String> iapList = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                for (String sku : iapList) {
                    // Purchases of products outside this edition's list are ignored.
                    if (activeSKUs.contains(sku)) {
                        purchasedSKUs.add(sku);
                    }
                }

                Log.i("SKY_BILLING", "[SKUS] " + purchasedSKUs.size());
                saveIapInPrefs();

                Log.i("SKY_BILLING", "calling updateUIAfterPurchase");
                SkySafariActivity.currentInstance.updateUIAfterPurchase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SKY_BILLING", "[ERR] getPackageName() FAILED");
        }
    }

    /**
     * Clears the file first so items no longer owned disappear. Each owned SKU is written as
     * "true", and the bundle and lite Apollo purchases also write the keys for the features they
     * include.
     */
    private static void saveIapInPrefs() {
        SharedPreferences.Editor pref = MyApplication.getAppContext().getSharedPreferences("IAP_PREF", Context.MODE_PRIVATE).edit();
        pref.clear();
        for (String purchase_sku : purchasedSKUs) {
            pref.putString(purchase_sku, "true");
            if (purchase_sku.equals("com.norvelin.skysafari5.cosmosbundle")) {
                pref.putString("com.norvelin.skysafari5.pronunciation", "true");
                pref.putString("com.norvelin.skysafari5.celestronaudio", "true");
                pref.putString("com.norvelin.skysafari5.galaxyview", "true");
                pref.putString("com.norvelin.skysafari5.orbit_mode", "true");
            } else if (purchase_sku.equals("com.norvelin.skysafari6lite.apollo_missions")) {
                pref.putString("com.norvelin.skysafari5.orbit_mode", "true");
            }
        }
        // commit writes synchronously, so skuIsInPref sees the new keys right away.
        pref.commit();
    }

    /**
     * Only the presence of the key matters; its value is never read.
     */
    private static boolean skuIsInPref(String sku) {
        Context c = MyApplication.getAppContext();
        SharedPreferences pref = c.getSharedPreferences("IAP_PREF", Context.MODE_PRIVATE);
        if (pref.contains(sku)) {
            return true;
        } else {
            return false;
        }
    }

    // get the SKU details from Google Play and look up download sizes
    public static void queryItems() {
        try {
            Bundle skuDetailQuery = new Bundle();
            skuDetailQuery.putStringArrayList("ITEM_ID_LIST", activeSKUs);
            String packageName = MyApplication.getAppContext().getPackageName();
            // This local bundle hides the static skuDetails, so the purchase data used by consume
            // is left alone.
            Bundle skuDetails = iapService.getSkuDetails(3, packageName, "inapp", skuDetailQuery);
            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.d("SKY_BILLING", "[getSKUDetails RESPONSE] = " + response);
            if (response == 0) {
                // On success the whole list is replaced with the returned JSON strings.
                availableSKUs = skuDetails.getStringArrayList("DETAILS_LIST");
                Log.d("SKY_BILLING", "[SKU SIZE] = " + availableSKUs.size());

                for (String thisResponse : availableSKUs) {
                    JSONObject object = new JSONObject(thisResponse);
                    final String sku = object.getString("productId");
                    final String urlStr = getDownloadURL(sku);
                    if (urlStr != null) {
                        // The size lookup uses the network, so it runs on its own thread; until it
                        // stores a value, getDownloadSizeForSKU returns 0 for that SKU.
                        Thread t = new Thread() {
                            public void run() {
                                long size = getDownloadSizeForURL(urlStr);
                                downloadSizes.put(sku, new Long(size));
                            }
                        };
                        t.start();
                    }
                        
                    // getString throws when price is missing, which ends the loop through the
                    // catch block.
                    object.getString("price");
                    Log.d("SKY_BILLING", "[SKU ID] = " + sku);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
