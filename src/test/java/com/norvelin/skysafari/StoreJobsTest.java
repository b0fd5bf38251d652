package com.norvelin.skysafari;

import android.app.Application;
import android.app.Dialog;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.gpbl.GPBLManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * L49 the store (Settings, Store), L50 the Cosmos Collection (Lite edition) and L51 the Apollo missions, through
 * the real billing library. Under Robolectric it reaches no store: nothing is on sale and nothing unlocks. The
 * tests that buy run against PlayStoreStandIn, where a purchase is paid only when the test pays it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    private static final String PGC = "com.norvelin.skysafari6pro.pgc_extension";
    private static final String HR = "com.norvelin.skysafari6pro.hr_diagram";
    private static final String APOLLO = "com.norvelin.skysafari6pro.apollo_missions";
    /**
     * The Cosmos id uses the Lite edition's prefix and is sold only in the Lite test.
     */
    private static final String COSMOS = "com.norvelin.skysafari5.cosmosbundle";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void reset() {
        PlayStoreStandIn.reset();
        CommonActivity.SKY_SAFARI_LITE = false;
        CommonActivity.SKY_SAFARI_PRO = true;
        CommonActivity.appName = "SkySafari Pro";
        CommonActivity.appID = 3;
        SkySafariData.destroyInstance();
        SkySafariActivity.currentInstance = null;
    }

    @Test
    public void withoutAStoreNothingIsOnSaleOrUnlocked() {
        SkySafariActivity chart = AppStart.chart();
        ListView list = openStore(chart);
        assertEquals(0, list.getAdapter().getCount());
        AppStart.tap(chart, R.id.store_restorePurchasesBtn);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(GPBLManager.isGPBLPurchased(PGC));
        // An empty GPBL_PREF file shows that no purchase state was written, not even a false
        // entry.
        assertTrue(app.getSharedPreferences("GPBL_PREF", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    @Config(shadows = PlayStoreStandIn.Builder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void paidExtensionUnlocksAndDownloadsItsData() {
        PlayStoreStandIn.sell(HR, "HR Diagram (SkySafari 6 Pro)", "$1.99");
        PlayStoreStandIn.sell(PGC, "PGC Galaxies (SkySafari 6 Pro)", "$4.99");
        SkySafariActivity chart = AppStart.chart();
        // The download size arrives in the background. Later the installed file's length is
        // compared with it, so the test waits until it is known.
        waitFor(() -> GPBLManager.getDownloadSizeForSKU(PGC) > 0);
        ListView list = openStore(chart);
        assertEquals(2, list.getAdapter().getCount());
        // The row shows the product title up to its bracketed app name, keeping the space before
        // the bracket.
        assertEquals("HR Diagram ", rowText(list, 0, R.id.storeRow_titleView));
        assertEquals("$1.99", rowText(list, 0, R.id.storeRow_purchaseBtn));

        // Restore with nothing paid, then a purchase flow the user leaves unpaid: nothing unlocks.
        AppStart.tap(chart, R.id.store_restorePurchasesBtn);
        // The purchase flow is started but left unpaid, so the row still shows the price and
        // nothing is recorded.
        tapRowButton(list, 1, R.id.storeRow_purchaseBtn);
        assertEquals("$4.99", rowText(list, 1, R.id.storeRow_purchaseBtn));
        assertFalse(GPBLManager.isGPBLPurchased(PGC));

        // Paying delivers the purchase update, and idling the main looper lets the app record it
        // and offer the download.
        PlayStoreStandIn.current.pay();
        ShadowLooper.idleMainLooper();
        assertEquals("true", app.getSharedPreferences("GPBL_PREF", Context.MODE_PRIVATE).getString(PGC, null));
        assertEquals("Download", rowText(list, 1, R.id.storeRow_purchaseBtn));
        downloadNow();
        File data = new File(Utility.getDocsDir(), "PGCGalaxies2.skydat");
        assertEquals(GPBLManager.getDownloadSizeForSKU(PGC), data.length());
        assertEquals("Installed", rowText(list, 1, R.id.storeRow_purchaseBtn));
        assertEquals("Active", rowText(list, 1, R.id.storeRow_activeBtn));

        // Toggling Active stores the product id plus INACTIVE_SUFFIX as true in the default
        // preferences, and the row shows Inactive.
        tapRowButton(list, 1, R.id.storeRow_activeBtn);
        assertEquals("Inactive", rowText(list, 1, R.id.storeRow_activeBtn));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PGC + StoreFragment.INACTIVE_SUFFIX, false));
    }

    @Test
    @Config(shadows = PlayStoreStandIn.Builder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void apolloMissionsAreSoldInTheStore() {
        PlayStoreStandIn.sell(APOLLO, "Apollo Missions (SkySafari 6 Pro)", "$2.99");
        SkySafariActivity chart = AppStart.chart();
        // The Pro toolbar has no Apollo Missions button (the Lite one hides it by date).
        assertNull(chart.findViewById(R.id.toolbar_apolloMissions));
        waitFor(() -> GPBLManager.getDownloadSizeForSKU(APOLLO) > 0);
        ListView list = openStore(chart);
        tapRowButton(list, 0, R.id.storeRow_purchaseBtn);
        PlayStoreStandIn.current.pay();
        ShadowLooper.idleMainLooper();
        downloadNow();
        assertTrue(new File(Utility.getDocsDir(), "SkyData/JPLEph/Apollo 8/Apollo 8.txt").canRead());
        // Once the missions' data is installed, the purchase button becomes View Missions and
        // opens a WebViewFragment on the missions page.
        assertEquals("View Missions", rowText(list, 0, R.id.storeRow_purchaseBtn));

        tapRowButton(list, 0, R.id.storeRow_purchaseBtn);
        assertTrue(topFragment(chart) instanceof WebViewFragment);
        WebView page = (WebView) chart.findViewById(R.id.webView_webView);
        assertEquals("https://missions.stellar-app.example/index.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = PlayStoreStandIn.Builder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void cosmosCollectionInTheLiteEdition() {
        // As MyApplication.checkAppFlavor sets them for com.norvelin.skysafari5.
        CommonActivity.SKY_SAFARI_PRO = false;
        CommonActivity.SKY_SAFARI_LITE = true;
        CommonActivity.appName = "SkySafari";
        CommonActivity.appID = 1;
        PlayStoreStandIn.sell(COSMOS, "Cosmos Collection (SkySafari)", "$9.99");
        SkySafariActivity chart = AppStart.chart();
        // The Apollo Missions button is hidden after 3 August 2019.
        assertEquals(View.GONE, chart.findViewById(R.id.toolbar_apolloMissions).getVisibility());
        AppStart.tap(chart, R.id.toolbar_cosmosCollection);
        Button buy = (Button) chart.findViewById(R.id.store_purchaseBtn);
        assertEquals("Purchase for $9.99", buy.getText().toString());
        assertEquals("Not installed", ((TextView) chart.findViewById(R.id.store_installedLabel)).getText().toString());

        AppStart.tap(chart, R.id.store_restorePurchasesBtn);
        assertFalse(GPBLManager.isGPBLPurchased(COSMOS));
        buy.performClick();
        PlayStoreStandIn.current.pay();
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Purchase Completed", shadowOf((AlertDialog) d).getTitle().toString());
        assertEquals("Installed", ((TextView) chart.findViewById(R.id.store_installedLabel)).getText().toString());
        assertEquals("Purchased", buy.getText().toString());
        // Buying the collection hides its toolbar button and also marks the orbit_mode product as
        // purchased.
        assertEquals(View.GONE, chart.findViewById(R.id.toolbar_cosmosCollection).getVisibility());
        assertTrue(GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.orbit_mode"));
    }

    // ---------------------------------------------------------------------------------------------------------

    /** Settings, then the Store row. */
    private static ListView openStore(SkySafariActivity chart) {
        AppStart.tap(chart, R.id.toolbar_settings);
        DataJobsTest.tapRow(chart, R.id.mainSettings_mainList, R.id.mainSettingsRow_mainText, "Store");
        assertTrue(topFragment(chart) instanceof StoreFragment);
        return (ListView) chart.findViewById(R.id.store_mainList);
    }

    /**
     * This finds the top fragment through the name of the newest back-stack entry used as a tag,
     * so fragments must be added with their tag as the entry name. On an empty back stack the
     * index becomes -1 and the lookup fails.
     */
    private static Fragment topFragment(SkySafariActivity chart) {
        FragmentManager fm = chart.getFragmentManager();
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    private static String rowText(ListView list, int row, int id) {
        // Asking the adapter for a new row with no view to reuse reflects the adapter's current
        // state, even if the ListView has not laid out its children again.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void tapRowButton(ListView list, int row, int id) {
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers "Download Now" in the offer that follows a purchase and waits for the download's end. */
    private static void downloadNow() {
        // The offer must be the newest dialog; after the tap the newest dialog is the progress
        // dialog, and the wait ends when it closes with the download done.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download Needed", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof SSProgressDialog);
        waitFor(() -> !progress.isShowing());
    }

}
