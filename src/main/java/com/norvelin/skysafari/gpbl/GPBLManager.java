/*
 * Tracks in-app products through the billing client, and all of its state is static.
 * initGPBLService runs through the constructor or isGPBLPurchased when no client exists. It fills
 * activeSKUs for the current edition, builds the client and connects; once setup finishes it calls
 * queryItems and retrievePurchasedItems. queryItems stores product details and starts threads that
 * fetch download sizes for products with data files. retrievePurchasedItems rebuilds
 * purchasedSKUs, mirrors them into shared preferences and refreshes the activity UI.
 * isGPBLPurchased checks memory and then preferences, and isGPBLDownloaded compares files on disk
 * with the fetched sizes. initialize resets the lists and the init flag but leaves mBillingClient
 * as it is.
 */
package com.norvelin.skysafari.gpbl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.Constants;
import com.norvelin.skysafari.MyApplication;
import com.norvelin.skysafari.SkySafariActivity;
import com.norvelin.skysafari.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GPBLManager implements Constants {
    /**
     * getDownloadURL maps the Pro star and galaxy extensions, and each edition's Apollo product,
     * onto these locations. Their content lengths become the expected file sizes in
     * isGPBLDownloaded.
     */
    public static final String APOLLO_MISSIONS_URL = "https://skydata.example/SkyDataV6/ApolloMissionsData.zip";
    public static final String PGC_EXTENSION_URL = "https://skydata.example/SkyDataV6/PGCGalaxies2.skydat";
    public static final String GAIA_EXTENSION_URL = "https://skydata.example/SkyDataV6/GAIAStars2.skydat";
    public static final int IN_APP_PURCHASE_RESULT = 2001;

    /**
     * Null until initGPBLService builds it, and set back to null by onBillingServiceDisconnected.
     */
    private static BillingClient mBillingClient;
    private static List<SkuDetails> mSkuDetailsList = new ArrayList<>();

    private static OnGPBLManagerListener mListener;
    private static int mResponseCode;
    /**
     * Holds Purchase objects, not product details. It is replaced on each successful purchases
     * query and searched by consume for purchase tokens.
     */
    private static List<Purchase> skuDetails = new ArrayList<>();
    /**
     * Product ids for the current edition, filled once per init. They serve as the details query
     * list and as the filter for owned purchases.
     */
    private static ArrayList<String> activeSKUs = new ArrayList<>();
    private static ArrayList<String> purchasedSKUs = new ArrayList<>();
    /**
     * Holds the raw JSON of each product's details, not bare ids.
     */
    private static ArrayList<String> availableSKUs = new ArrayList<>();
    /**
     * Written by the size threads started in queryItems and read by getDownloadSizeForSKU. It
     * stays null until initialize runs.
     */
    private static HashMap<String, Long> downloadSizes;
    /**
     * Limits initGPBLService to one run until initialize clears it, so activeSKUs is not filled
     * twice.
     */
    private static boolean gPBLServiceInited;

    public interface OnGPBLManagerListener {
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
    }

    public static void initialize() {
        gPBLServiceInited = false;
        downloadSizes = new HashMap<>();
        mResponseCode = -1;
        activeSKUs.clear();
        availableSKUs.clear();
        mSkuDetailsList.clear();
        purchasedSKUs.clear();
        mListener = null;
        skuDetails.clear();
    }

    public static boolean isApolloMissions(String siteKey) {
        return ( siteKey.equals("com.norvelin.skysafari6lite.apollo_missions")
                || siteKey.equals("com.norvelin.skysafari6plus.apollo_missions")
                || siteKey.equals("com.norvelin.skysafari6pro.apollo_missions"));
    }

    public GPBLManager() {
        if (mBillingClient == null) {
            initGPBLService();
        }
    }

    /**
     * Every stored purchase listing consumeKey is consumed asynchronously, and the result is
     * ignored. Any exception, such as the one thrown when mBillingClient is null, is only printed.
     */
    public static void consume(String consumeKey) {
        try {
            for (Purchase purchase : skuDetails) {
                for (String sku : purchase.getSkus()) if (sku.equals(consumeKey)) {
                    String purchaseToken = purchase.getPurchaseToken();
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            // intentionally empty
                        }
                    };

                    mBillingClient.consumeAsync(consumeParams, listener);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static ArrayList<String> getAvailableSKUs()
    {
        return availableSKUs;
    }

    public static long getDownloadSizeForSKU(String sku)
    {
         // Gives 0 for an unknown product, or before its size thread has finished. It can give -1
         // when the server sent no content length.
         Long size = downloadSizes.get(sku);
         if (size != null)
             return size.longValue();
         return 0;
    }

    public static boolean isGPBLPurchased(String siteKey) {
        if (mBillingClient == null) {
            initGPBLService();
        }

        // The preferences copy keeps a purchase valid before a purchases query has finished, or
        // when it fails.
        return ( purchasedSKUs.contains(siteKey) || skuIsInPref(siteKey) );
    }

    public static void startGPBLFlow(Activity activity, String sku) {
        try {
            // This is null when queryItems has not yet returned details for sku. Any exception
            // raised while building or launching the flow is caught and only logged.
            SkuDetails skuDetails = getSkuDetailsFromSku(sku);
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            mBillingClient.launchBillingFlow(activity, purchaseParams);
        } catch (Exception ex) {
            Log.e("SKY_BILLING", "[ERR] START GPBL");
        }
    }

    public static void queryItems() {

        try {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            // Relies on initGPBLService having filled activeSKUs; that holds because the call
            // comes from onBillingSetupFinished.
            params.setSkusList(activeSKUs).setType(BillingClient.SkuType.INAPP);

            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                BillingResult billingResult,
                                List<SkuDetails> skuDetailsList) {

                            if (skuDetailsList == null) {
                                mSkuDetailsList.clear();
                            }
                            else {
                                mSkuDetailsList = new ArrayList<>(skuDetailsList);
                            }

                            mResponseCode = billingResult.getResponseCode();

                            Log.d("SKY_BILLING", "[getSKUDetails RESPONSE] = " + mResponseCode);

                            // On any response other than OK, availableSKUs keeps its earlier
                            // contents.
                            if (mResponseCode == BillingClient.BillingResponseCode.OK) {
                                Log.d("SKY_BILLING", "[SKU SIZE] = " + mSkuDetailsList.size());

                                availableSKUs.clear();

                                for (SkuDetails skuDetails: mSkuDetailsList) {
                                    availableSKUs.add(skuDetails.getOriginalJson());
                                    final String sku = skuDetails.getSku();

                                    final String urlStr = getDownloadURL(sku);

                                    if ( urlStr != null ) {
                                        // One thread per product that has a download URL, because
                                        // the size lookup opens a network connection. Until a
                                        // thread finishes, that product's size reads as 0.
                                        Thread thread = new Thread() {
                                            public void run() {
                                                long size = getDownloadSizeForURL(urlStr);
                                                downloadSizes.put(sku, new Long(size));
                                            }
                                        };
                                        thread.start();
                                    }
                                    skuDetails.getPrice();
                                    Log.d("SKY_BILLING", "[SKU ID] = " + sku);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for products without a data file, such as the HR diagram or galaxy view
     * features.
     */
    public static String getDownloadURL(String sku) {
        String urlStr = null;

        if (sku.equals("com.norvelin.skysafari6pro.ucac5_extension"))
            urlStr = GAIA_EXTENSION_URL;
        else if (sku.equals("com.norvelin.skysafari6pro.pgc_extension"))
            urlStr = PGC_EXTENSION_URL;
        else if (isApolloMissions(sku))
            urlStr = APOLLO_MISSIONS_URL;

        return urlStr;
    }

    public static ArrayList<String> getPurchasedSKUs()
    {
        return purchasedSKUs;
    }

    /**
     * Reads the Content-Length header. It returns 0 for a null URL or an IOException, and -1 when
     * the header is absent.
     */
    public static long getDownloadSizeForURL(String urlStr)
    {
        long size = 0;
        if (urlStr != null) {
            try {
                URL url = new URL(urlStr);
                URLConnection urlConnection = url.openConnection();
                size = urlConnection.getContentLength();
            } catch (IOException e) {

            }
        }
        return size;
    }

    public static void initGPBLService() {
        if ( !gPBLServiceInited ) {
            gPBLServiceInited = true;

            // The edition flags are checked in order, and only the first true one adds products;
            // with no flag set, activeSKUs stays empty.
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

            // Purchase updates are passed straight to mListener, so setOnGPBLManagerListener must
            // have been called before any purchase completes.
            mBillingClient = BillingClient.newBuilder(SkySafariActivity.currentInstance)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                            mListener.onPurchasesUpdated(billingResult, purchases);
                        }
                    })
                    .enablePendingPurchases()
                    .build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Both queries run whatever response code the setup reports.
                    queryItems();
                    retrievePurchasedItems();
                }
                @Override
                public void onBillingServiceDisconnected() {
                    mBillingClient = null;
                }
            });

            final AcknowledgePurchaseResponseListener ackPurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                }
            };
        }
    }

    public static void retrievePurchasedItems() {
        try {
            // A one-element array lets the anonymous listener store the response code.
            final int[] response = new int[1];

            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    skuDetails = new ArrayList<>(purchases);
                    response[0] = billingResult.getResponseCode();

                    Log.i("SKY_BILLING", "[RESPONSE] "+  response[0]);
                    if ( response[0] == BillingClient.BillingResponseCode.OK) {

                        // A new list replaces the old one, so a list returned earlier by
                        // getPurchasedSKUs keeps the old contents. Owned products outside
                        // activeSKUs are left out.
                        purchasedSKUs = new ArrayList();

                        for (Purchase details : skuDetails) {
                            List<String> skus = details.getSkus();

                            for (String sku : skus) {
                                if (activeSKUs.contains(sku)) {
                                    purchasedSKUs.add(sku);
                                }
                            }
                        }
                        Log.i("SKY_BILLING", "[SKUS] "+  purchasedSKUs.size());

                        // The preferences are updated before the UI refresh, so that
                        // isGPBLPurchased already sees the new set.
                        saveGPBLInPrefs();
                        Log.i("SKY_BILLING", "calling updateUIAfterPurchase");

                        SkySafariActivity.currentInstance.updateUIAfterPurchase();
                    }

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("SKY_BILLING", "[ERR] getPackageName() FAILED");
        }
        return;
    }

    /**
     * Existing keys are cleared and every owned product is rewritten with the value "true". Some
     * products unlock extra keys: for example, owning only the cosmos bundle leaves five keys,
     * itself plus pronunciation, celestron audio, galaxy view and orbit mode. commit writes
     * synchronously.
     */
    private static void saveGPBLInPrefs() {
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("GPBL_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // delete existing in-app purchases and store the new ones in shared preferences

        for (String sku: purchasedSKUs) {
            editor.putString(sku, "true");
            if (sku.equals("com.norvelin.skysafari5.cosmosbundle")) {
                editor.putString("com.norvelin.skysafari5.pronunciation", "true");
                editor.putString("com.norvelin.skysafari5.celestronaudio", "true");
                editor.putString("com.norvelin.skysafari5.galaxyview", "true");
                editor.putString("com.norvelin.skysafari5.orbit_mode", "true");

            }
            else if (sku.equals("com.norvelin.skysafari6lite.apollo_missions")) {

                editor.putString("com.norvelin.skysafari5.orbit_mode", "true");
            }
        }

        editor.commit();
    }

    private static boolean skuIsInPref(String sku) {
        boolean isPresent=false;
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("GPBL_PREF", Context.MODE_PRIVATE);

        // Only the key's presence counts; its stored value is never read.
        if (preferences.contains(sku)) {
            isPresent=true;
        }
        return isPresent;
    }

    public static void resetGPBLAfterPurchase() {
            // Re-queries purchases, which rebuilds purchasedSKUs, rewrites the preferences and
            // refreshes the UI.
            retrievePurchasedItems();
    }

    public static void setOnGPBLManagerListener(OnGPBLManagerListener listener) {
        mListener = listener;
    }


    public void unbindGPBLService() {
    }

    /**
     * Checks that the product's file is readable under the docs directory. The two extensions must
     * also match their fetched size. For example, if the size thread has not finished, the
     * expected size is 0, which differs from any non-empty file, so the result is false. Apollo
     * needs only one mission file, and unknown products give false.
     */
    public static boolean isGPBLDownloaded(String siteKey) {

        boolean requiresSize = false;
        String fileName = null;

        if ( siteKey.equals("com.norvelin.skysafari6pro.ucac5_extension") ) {
            requiresSize = true;
            fileName = "GAIAStars2.skydat";
        }
        else if (siteKey.equals("com.norvelin.skysafari6pro.pgc_extension") ) {
            requiresSize = true;
            fileName = "PGCGalaxies2.skydat";
        }
        else if (isApolloMissions(siteKey) ) {
            fileName = "SkyData/JPLEph/Apollo 8/Apollo 8.txt";
        }

        boolean result = false;

        if ( fileName != null ) {
            File f = new File(Utility.getDocsDir(), fileName);
            if (f.canRead()) {
                result = true;

                if (requiresSize) {
                    long currentSize = f.length();
                    long desiredSize = getDownloadSizeForSKU(siteKey);
                    // A negative size means the server gave no length, so any readable file is
                    // accepted.
                    if ( desiredSize < 0 ) {
                        result = true;
                    }
                    else if ( currentSize != desiredSize )
                        result = false;
                }
            }

        }

        return result;
    }

    /**
     * Linear search of the latest details; returns null when no detail carries this id.
     */
    private static SkuDetails getSkuDetailsFromSku(String sku) {
        for (SkuDetails skuDetail : mSkuDetailsList) {
            if (skuDetail.getSku().equals(sku)) {
                return skuDetail;
            }
        }
        return null;
    }

    public static void handlePurchase(Purchase purchase) {
        // Only completed purchases that are not yet acknowledged are acknowledged. Pending ones
        // are left alone, and the acknowledgement result is ignored.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    }
                });
            }
        }
    }
}
