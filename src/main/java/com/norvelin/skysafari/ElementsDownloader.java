/*
 * Downloads a solar-system data file on a background thread, passes it to SkyChart for loading,
 * and stores the update time in shared preferences. Back on the main thread, onPostExecute can
 * show a results alert, notifies the static callback and sets up local notifications. The static
 * updatingOrbitData flag is true only while doInBackground runs. The callback is a static shared
 * by every instance, so the last setCallback call applies to all downloads.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.NumberFormat;

public class ElementsDownloader extends AsyncTask<Void, Void, Boolean> {

	private static ElementsDownloaderCallback callback;
	/**
	 * Set on entry to doInBackground and cleared on both return paths, so other code can tell
	 * whether an orbit-data update is in progress.
	 */
	public static boolean updatingOrbitData = false;
	private int numBytes;
	/**
	 * Created fresh on each run and filled in by SkyChart.updateSolarSystemData with the object
	 * count; onPostExecute reads it only when the result is TRUE.
	 */
	private MutableInt numObjects;
	private boolean shouldShowResults = true;
	
	private static String USER_DEFINED_SATS_FILENAME = "User Defined Satellites.txt";

	public ElementsDownloader(boolean shouldShowResults) {
		this.shouldShowResults = shouldShowResults;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		updatingOrbitData = true;
		numObjects = new MutableInt();
		
		// Without an external files directory there is nowhere to store the file, so the task
		// fails before any network access.
		File dataURLRoot = Utility.getExternalFilesDirFromActivity(SkySafariActivity.currentInstance);
		if (dataURLRoot == null) {
			updatingOrbitData = false;
			return false;
		}
		
		File skydataDir = new File(dataURLRoot, "SkyData");
		skydataDir.mkdirs();
		File f = new File(skydataDir, "SolarSystem.skydat");
		// Data set depends on the product edition
		String headerURL;
		// The first matching edition flag picks the data set; an edition with none of these flags
		// set gets the basic set.
		if (CommonActivity.SKY_SAFARI_PRO)
			headerURL = "https://data.example/SkyDataV6/pro/";
		else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STARRY_NIGHT_EDU || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
			headerURL = "https://data.example/SkyDataV6/plus/";
		else
			headerURL = "https://data.example/SkyDataV6/basic/";
		String whichFile = "SolarSystem.skydat";
		// Only a successful download updates the chart data and the stored update time; a failed
		// one leaves both as they were.
		boolean downloaded = Utility.downloadURL(headerURL.concat(whichFile), f.getAbsolutePath(), null);
		if (downloaded) {
			// File size in bytes, narrowed to int; the results alert shows this value.
			numBytes = (int) f.length();
			SkyChart.updateSolarSystemData(numBytes, numObjects, f.getAbsolutePath());
			System.out.println(String.format("Updated %s solar system objects", numObjects.value));
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CommonActivity.currentActivity);
			SharedPreferences.Editor spe = sharedPref.edit();
			double currentUTC = AstroLib.AACurrentUTC();
			String lastUpdate = String.valueOf(currentUTC);
			spe.putString(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, lastUpdate);
			spe.commit();
		}
		updatingOrbitData = false;
		return downloaded;
	}

	public static ElementsDownloaderCallback getCallback() {
		return callback;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Boolean.TRUE.equals also treats a null result as failure, so the alert appears only with
		// a live activity, a caller that asked for results, and a successful download.
		if (SkySafariActivity.currentInstance != null && shouldShowResults && Boolean.TRUE.equals(result)) {
	    	NumberFormat nf = NumberFormat.getNumberInstance();
	    	String formattedKBs = nf.format(numBytes);
	    	String formattedNumObjects = nf.format(numObjects.value);
	    	String message = String.format(MyApplication.retrieveString(R.string.elementsdown_dataupdatedformat), formattedKBs, formattedNumObjects);
	    	Utility.showAlert(SkySafariActivity.currentInstance, 
	    			MyApplication.retrieveString(R.string.elementsdown_updatedresults), message, null);
		}
	
        // The callback and the notification setup below run after every download, successful or
        // not.
        if (callback != null)
        	callback.elementsDownloadDone();
        
        if (SkySafariActivity.currentInstance != null) {
        	Runnable r = new Runnable() {
        		
				@Override
				public void run() {
					SkySafariActivity.NotificationMgr.setUpLocalNotifications();
				}
			};
			SkySafariActivity.currentInstance.runOnUiThread(r);
        }
	}

	public static void setCallback(ElementsDownloaderCallback callback) {
		ElementsDownloader.callback = callback;
	}

}
