/*
 * Makes sure the edition's large data file is in the app's folder under external storage, and
 * downloads it if not. configStrings must run first: it sets the static expansion name, version
 * and size that every other method reads. checkForAssetDownload checks the file and asks the user
 * before a DataDownloader task starts. That task moves from onPreExecute (free-space check, wake
 * lock, progress dialog) to doInBackground (the download) and then onPostExecute (reload data or
 * offer Retry). The static downloadingCnt and the shared progressDialog link those steps, and any
 * dialog's Exit button or the back key ends the process.
 */
package com.lorratia.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;

public class AssetUpdater 
{
	/**
	 * When true, assetsDownloaded and checkForAssetDownload both report the data as present and
	 * never touch storage.
	 */
	private static boolean BY_PASS_ASSET_CHECK = false;
	
	/**
	 * When true, a file counts as installed only if its length equals expansionSize exactly; when
	 * false, existence alone is enough.
	 */
	private static boolean CHECK_OBB_SIZE = true;

	/**
	 * Each edition has a version, a file name of the form main.<version>.<package>.obb, and the
	 * expected file length in bytes; configStrings copies one set into the public statics.
	 */
	private static final String EXPANSION_VERSION_LITE = "440";
	private static final String EXPANSION_NAME_LITE = "main." + 
	EXPANSION_VERSION_LITE + ".com.norvelin.skysafari4.obb";
	private static final long EXPANSION_SIZE_LITE = 53386797L;

	private static final String EXPANSION_VERSION_PLUS = "440";
	private static final String EXPANSION_NAME_PLUS = "main." + 
		EXPANSION_VERSION_PLUS + ".com.norvelin.skysafari4plus.obb";
	private static final long EXPANSION_SIZE_PLUS = 295945290L;

	private static final String EXPANSION_VERSION_PRO = "440";
	private static final String EXPANSION_NAME_PRO = "main." + 
		EXPANSION_VERSION_PRO + ".com.norvelin.skysafari4pro.obb";
	private static final long EXPANSION_SIZE_PRO = 1274447440L;
	
	private static final String EXPANSION_VERSION_MS = "120";
	private static final String EXPANSION_NAME_MS = "main." + 
		EXPANSION_VERSION_MS + ".com.norvelin.starrynightms.obb";
	private static final long EXPANSION_SIZE_MS = 314174447L;
	
	private static final String EXPANSION_VERSION_HS = "120";
	private static final String EXPANSION_NAME_HS = "main." + 
		EXPANSION_VERSION_HS + ".com.norvelin.starrynighths.obb";
	private static final long EXPANSION_SIZE_HS = 314977944L;
	
	private static final String EXPANSION_VERSION_COL = "120";
	private static final String EXPANSION_NAME_COL = "main." + 
		EXPANSION_VERSION_COL + ".com.norvelin.starrynightcol.obb";
	private static final long EXPANSION_SIZE_COL = 328849981L;
	
	private static final String EXPANSION_VERSION_SAT = "180";
	private static final String EXPANSION_NAME_SAT = "main." + 
		EXPANSION_VERSION_SAT + ".com.lorratia.satellite_safari.obb";
	private static final long EXPANSION_SIZE_SAT = 28913119L;

	private static final String EXPANSION_VERSION_WEEK = "1";
	private static final String EXPANSION_NAME_WEEK = "main." + 
		EXPANSION_VERSION_WEEK + ".com.skyandtelescope.skyweek12.obb";
	private static final long EXPANSION_SIZE_WEEK = 6760949L;

	private static final String EXPANSION_VERSION_CE = "101";
	private static final String EXPANSION_NAME_CE = "main." + 
		EXPANSION_VERSION_CE + ".com.celestron.cosmos_navigator.obb";
	private static final long EXPANSION_SIZE_CE = 144646206L;

	private static final String EXPANSION_VERSION_CEVO = "140";
	private static final String EXPANSION_NAME_CEVO = "main." + 
		EXPANSION_VERSION_CEVO + ".com.celestron.skyportal.obb";
	private static final long EXPANSION_SIZE_CEVO = 139639180L;
	
	private static final String EXPANSION_VERSION_PLUTO = "100";
	private static final String EXPANSION_NAME_PLUTO = "main." + 
		EXPANSION_VERSION_PLUTO + ".com.norvelin.plutosafari.obb";
	private static final long EXPANSION_SIZE_PLUTO = 52291497L;	
	
	private static final String EXPANSION_VERSION_ELYSIUM = "200";
	private static final String EXPANSION_NAME_ELYSIUM = "main." + 
		EXPANSION_VERSION_ELYSIUM + ".com.elysiumspace.elysium.obb";
	private static final long EXPANSION_SIZE_ELYSIUM = 6697829L;	

	/**
	 * Download hosts; the constructor picks one by edition when no URL is given, and a failed
	 * download always falls back to the first.
	 */
	private static final String EXPANSION_AMAZON_URL = "https://s3.amazonaws.com/example-app-data/";
	private static final String EXPANSION_CELESTRON_NAVIGATOR_URL = "https://software.vendor.example/navigator/";
	private static final String EXPANSION_CELESTRON_SKYPORTAL_URL = "https://software.vendor.example/skyportal/";
	private static final String EXPANSION_ELYSIUM_URL = "https://partner.example/app/";

	/**
	 * Full URL of the data file; it is replaced with the default-host URL after any failed
	 * download, so Retry uses that host.
	 */
	public String dataURL;
	/**
	 * Set by configStrings and shared by all instances; expansionName is also the file name looked
	 * up in obbDir.
	 */
	public static String expansionVersion;
	public static int expansionVersionInt;
	public static String expansionName;
	public static long expansionSize;
	private SkySafariActivity skySafari;
	private File obbDir;
	/**
	 * Number of DataDownloader tasks running: raised in onPreExecute and lowered in onPostExecute.
	 * The Download Now button starts a task only while it is zero.
	 */
	private static int downloadingCnt = 0;
	/**
	 * Created in onPreExecute and handed to Utility.downloadURL from the background thread;
	 * onPostExecute dismisses it and sets it to null.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Attached to every blocking dialog so the back key ends the process rather than leaving the
	 * app without its data.
	 */
	DialogInterface.OnKeyListener backListener;
	
	/**
	 * expansionName must already be set by configStrings, because a null dataURL is built by
	 * appending it to a host. The constructor also creates obbDir.
	 */
	public AssetUpdater(final SkySafariActivity aSkySafari, String dataName, String dataURL, long dataSize)
	{
		skySafari = aSkySafari;
		this.dataURL = dataURL;
		
		if (dataURL == null)
		{
			if ( CommonActivity.SKY_SAFARI_CE )
			{
				System.out.println( "If needed, we will download data from Celestron rather than Google." );
				this.dataURL = EXPANSION_CELESTRON_NAVIGATOR_URL + expansionName;
			}
			else if ( CommonActivity.SKY_PORTAL )
			{
				System.out.println( "If needed, we will download data from Celestron rather than Google." );
				this.dataURL = EXPANSION_CELESTRON_SKYPORTAL_URL + expansionName;
			}
			else if ( CommonActivity.ELYSIUM )
			{
				System.out.println( "If needed, we will download data from Elysium rather than Google." );
				this.dataURL = EXPANSION_ELYSIUM_URL + expansionName;
			}
			else
			{
				System.out.println( "If needed, we will download data from Amazon S3 rather than Google." );
				this.dataURL = EXPANSION_AMAZON_URL + expansionName;
			}
		}
			
		// The folder is <external storage>/Android/obb/<package name>, the same path that
		// assetsDownloaded builds on its own.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb");
		obbDir = new File(dir, aSkySafari.getPackageName());
		// mkdirs returns false when the folder already exists; the result is ignored and a later
		// listFiles handles a missing folder.
		obbDir.mkdirs();
		
		backListener = new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	if (keyCode == KeyEvent.KEYCODE_BACK)
		    		System.exit(-1);
		        // Returning false for other keys lets the dialog handle them as usual.
		        return false;
		    }
		};
	}
	
	/**
	 * Static check that needs no instance; it returns false when no activity is known, since the
	 * package name, and so the folder, comes from an activity.
	 */
	public static boolean assetsDownloaded(Context context)
	{
		if (BY_PASS_ASSET_CHECK)
			return true;
		
		Activity activity;
		// Falls back to the most recently created activity when none is current.
		if (CommonActivity.currentActivity != null)
			activity = CommonActivity.currentActivity;
		else
			activity = CommonActivity.lastCreatedActivity;

		if (activity == null)
			return false;
		
		String packageName = activity.getPackageName();
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb");
		File obbDir = new File(dir, packageName);
		File obbFile = new File(obbDir, expansionName);
		
		// With the size check on, a file that exists but has the wrong length falls through to
		// return false; it is not deleted here, unlike in checkForAssetDownload.
		if (CHECK_OBB_SIZE) {
			if (obbFile.exists()) {
				if (obbFile.length() == expansionSize)
					return true;
			}
		}
		else
			return obbFile.exists();

		return false;
	}
	
	/**
	 * Flags are tested in a fixed order and the first true one wins, so if two are set the earlier
	 * branch decides. With no flag set the statics keep their old values.
	 */
	public static void configStrings() {
		if (CommonActivity.SKY_SAFARI_LITE) {
			expansionVersion = EXPANSION_VERSION_LITE;
			expansionName = EXPANSION_NAME_LITE;
			expansionSize = EXPANSION_SIZE_LITE;
		} else if (CommonActivity.SKY_SAFARI_PLUS) {
			expansionVersion = EXPANSION_VERSION_PLUS;
			expansionName = EXPANSION_NAME_PLUS;
			expansionSize = EXPANSION_SIZE_PLUS;
		} else if (CommonActivity.SKY_SAFARI_PRO) {
			expansionVersion = EXPANSION_VERSION_PRO;
			expansionName = EXPANSION_NAME_PRO;
			expansionSize = EXPANSION_SIZE_PRO;
		} else if (CommonActivity.SKY_SAFARI_CE) {
			expansionVersion = EXPANSION_VERSION_CE;
			expansionName = EXPANSION_NAME_CE;
			expansionSize = EXPANSION_SIZE_CE;
		} else if (CommonActivity.SKY_PORTAL) {
			expansionVersion = EXPANSION_VERSION_CEVO;
			expansionName = EXPANSION_NAME_CEVO;
			expansionSize = EXPANSION_SIZE_CEVO;
		} else if (SkySafariActivity.SATELLITE_SAFARI) {
			expansionVersion = EXPANSION_VERSION_SAT;
			expansionName = EXPANSION_NAME_SAT;
			expansionSize = EXPANSION_SIZE_SAT;
		} else if (SkySafariActivity.ELYSIUM) {
			expansionVersion = EXPANSION_VERSION_ELYSIUM;
			expansionName = EXPANSION_NAME_ELYSIUM;
			expansionSize = EXPANSION_SIZE_ELYSIUM;
		} else if (SkySafariActivity.STARRY_NIGHT_COL) {
			expansionVersion = EXPANSION_VERSION_COL;
			expansionName = EXPANSION_NAME_COL;
			expansionSize = EXPANSION_SIZE_COL;
		} else if (SkySafariActivity.STARRY_NIGHT_HS) {
			expansionVersion = EXPANSION_VERSION_HS;
			expansionName = EXPANSION_NAME_HS;
			expansionSize = EXPANSION_SIZE_HS;
		} else if (SkySafariActivity.STARRY_NIGHT_MS) {
			expansionVersion = EXPANSION_VERSION_MS;
			expansionName = EXPANSION_NAME_MS;
			expansionSize = EXPANSION_SIZE_MS;
		} else if (SkySafariActivity.SKY_WEEK) {
			expansionVersion = EXPANSION_VERSION_WEEK;
			expansionName = EXPANSION_NAME_WEEK;
			expansionSize = EXPANSION_SIZE_WEEK;
		} else if (SkySafariActivity.PLUTO_SAFARI) {
			expansionVersion = EXPANSION_VERSION_PLUTO;
			expansionName = EXPANSION_NAME_PLUTO;
			expansionSize = EXPANSION_SIZE_PLUTO;
		}
		// Needs a numeric expansionVersion; if no branch ever ran, it is null and parseInt throws
		// NumberFormatException.
		expansionVersionInt = Integer.parseInt(expansionVersion);
	}
	
	public static int downloadingCnt() { return downloadingCnt; }
	
	/**
	 * Returns false only when the file is missing and there is no network; otherwise it returns
	 * true, even while the Download Needed dialog is still open and nothing is installed yet.
	 */
	public boolean checkForAssetDownload()
	{
		if (BY_PASS_ASSET_CHECK)
			return true;
		
		String appName = SkySafariActivity.appName();
		File obbFile = new File(obbDir, expansionName);
		
		if (obbFile.exists()) {
			
			if (CHECK_OBB_SIZE) {
				
				long fileLength = obbFile.length();
				// A file of the wrong length is deleted so the exists test below fails and a new
				// download is offered.
				if (fileLength != expansionSize) {
					
					obbFile.delete();
					String message = String.format("A %s data file was found but it appears to be corrupted.  It will be deleted " +
							"and not installed.", appName);
					System.out.println(message);
				}
			}
		}
		
		if (!obbFile.exists()) {
			final DialogInterface.OnClickListener aOnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					System.exit(-1); 
				}
			};
			
			// No connection means only an Exit dialog is shown; its button and the back key both
			// end the process.
			if (!Utility.haveNetworkConnection(skySafari, true)) {
				
				String message = String.format("%s requires a Wi-Fi connection for a one time download of " +
						"additional files.", appName);
		    	AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
		    	builder.setTitle("Connection Problem");
				builder.setMessage(message);
				builder.setNeutralButton("Exit", aOnClickListener);
				
				AlertDialog dialog = builder.create();			    	
				dialog.setOnKeyListener(backListener);
				dialog.show();				
				Utility.colorizeDialog(dialog);
				return false;
			}
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					// Starts a download only if none is running; pressing Download Now while
					// another task is active ends the process, as Exit does.
					if (whichButton == DialogInterface.BUTTON_POSITIVE && downloadingCnt == 0)
						new DataDownloader().execute();
					else
						System.exit(-1); 
				}
			};
	    	
			// Integer division rounds down: an expected size of 53,386,797 bytes divided by
			// 1,048,576 gives 50.91, shown as 50MB.
			long sizeInMB = expansionSize / (1024 * 1024);
			String message = String.format("%s needs to download %dMB of additional data files.\n\n" +
					"Please keep %s active while downloading, to prevent interruption.", 
					appName, sizeInMB, appName);
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
	    	builder.setTitle("Download Needed");
			builder.setMessage(message);
			builder.setPositiveButton("Download Now", listener);
			builder.setNeutralButton("Exit", listener);
			
			AlertDialog dialog = builder.create();			    	
			dialog.setOnKeyListener(backListener);
			dialog.show();				
			Utility.colorizeDialog(dialog);
		}
		return true;
	}
	
	/**
	 * Deletes every entry in obbDir except the current expansion file, clearing older versions
	 * before a new download. Non-empty subfolders are not removed, since File.delete fails on
	 * them.
	 */
	private void deleteOldFiles()
	{
		File fileList[] = obbDir.listFiles();
		// listFiles returns null if the folder is missing or cannot be read, and then there is
		// nothing to delete.
		if (fileList == null)
			return;

		for (int i = 0; i < fileList.length; i++)
		{
			String filename = fileList[i].getName();
			if (filename.equals(expansionName) == false)
			{
				fileList[i].delete();
			}
		}
	}

	/**
	 * One-shot AsyncTask: each download needs a new instance, as the Download Now listener
	 * creates. Its callbacks run on the UI thread around doInBackground.
	 */
	private class DataDownloader extends AsyncTask<Void,Void,Boolean>
	{
		/**
		 * Acquired in onPreExecute and released in onPostExecute; it keeps the screen dimmed but
		 * on while the download runs.
		 */
		PowerManager.WakeLock wakeLock;
		
		@Override protected Boolean doInBackground(Void... params)
		{
			File destination = new File( obbDir, expansionName );
			// Writes straight to the final file name in obbDir, so a later size check is what
			// detects a partial file.
			boolean success = Utility.downloadURL( dataURL, destination.getAbsolutePath(), progressDialog );
			return success ? Boolean.TRUE : Boolean.FALSE;
		}
		
		@Override protected void onPostExecute( Boolean result )
		{
			// Lowered whether the download worked or not, so Retry can start another task.
			downloadingCnt--;
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			wakeLock.release();
			
			if (result)
			{
				Utility.initOBBAccess( skySafari );
				SkyChart.refreshAssets( skySafari );
				SkyChart.setNeedsComputation( true );
				// Settings are read here only if startup had not loaded them, probably because the
				// data was missing then; saved settings are skipped for the week and satellite
				// editions.
				if ( skySafari.settings.isSettingsLoaded() == false )
				{
					skySafari.settings.readFromDefaults();
					if ( !CommonActivity.SKY_WEEK && !SkySafariActivity.IS_SAT_APP )
						SavedSettingsMgr.loadSavedSettings( skySafari.settings );
				}

				if ( CommonActivity.STARRY_NIGHT_EDU )
					skySafari.skyGuideController.loadHome();
				
				skySafari.chartView.setNeedsDisplay();
				
				// Runs when the success alert is closed: certain editions first get quick help,
				// and then orbital data is checked unless this is the week edition.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
	
						if ( CommonActivity.SKY_SAFARI_CE || CommonActivity.SKY_PORTAL )
							skySafari.showCEQuickHelp();
						
						if ( !CommonActivity.SKY_WEEK )
						{
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(skySafari);
							SharedPreferences.Editor editor = prefs.edit();
							// Removing the stored last-update time before doOrbitalElementCheck
							// means the check finds no previous update time.
							editor.remove(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY);
							editor.commit();
			
							skySafari.doOrbitalElementCheck();
						}
					}
			    };
			    
			    String alertMessage;
			    
				if (SkySafariActivity.SATELLITE_SAFARI)
					alertMessage = "The additional data files have been installed successfully and are now in use. \n\n" +
					"Satellite Safari will now update your satellite data from Celestrak.com.  " +
					"This may take a few minutes.  New satellites will appear when the update succeeds.  " +
					"Make sure your device is connected to the internet!";
				else
					alertMessage = "The additional data files have been installed successfully and are now in use.";
			
				AlertDialog dialog = Utility.showAlert(skySafari, alertMessage, listener);
				// The activity is the dismiss listener and holds currentDialog, so it can track
				// whichever alert is showing.
				dialog.setOnDismissListener(skySafari);
				skySafari.currentDialog = dialog;
			}
			else
			{
				// If the download failed, retry from Amazon S3:
				dataURL = EXPANSION_AMAZON_URL + expansionName;

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Retry goes back through checkForAssetDownload, which checks the network
						// again and shows Download Needed, now pointing at the default host.
						if (whichButton == DialogInterface.BUTTON_POSITIVE)
							checkForAssetDownload();
						else if (whichButton == DialogInterface.BUTTON_NEGATIVE)
							System.exit(-1); 
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
			    	builder.setTitle("Download Failure");
				builder.setMessage("There was an error downloading the additional data files.\n\n" +
					"If Retry continues to fail, you may have to manually download the data from the " +
					"Southern Stars website.");
				builder.setNegativeButton("Exit", listener);
				builder.setPositiveButton("Retry", listener);
	        		
	        		AlertDialog alert = builder.create();
				alert.setOnKeyListener(backListener);
				alert.show();				
				Utility.colorizeDialog(alert);	        		
				alert.setOnDismissListener(skySafari);
				skySafari.currentDialog = alert;
			}
		}

		/**
		 * Runs on the UI thread before doInBackground. Old files are deleted before free space is
		 * measured, so the space they used counts toward the new download.
		 */
		@Override
		protected void onPreExecute() {
			
			deleteOldFiles();

			System.out.println("Downloading data from: " + dataURL);

			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		    long bytesAvailable = 0;

			{ // Uses the deprecated block-count API.
					
			    long blockSize = stat.getBlockSize();
			    long availableBlocks = stat.getAvailableBlocks();
			    // Both factors are long, so the product cannot overflow: 4,096-byte blocks times
			    // 1,000,000 free blocks gives 4,096,000,000 bytes.
			    bytesAvailable = blockSize * availableBlocks;
			}

		    // Only the file's own size is compared; no extra margin is required.
		    if (expansionSize > bytesAvailable) {
		    	long sizeInMB = expansionSize / (1024 * 1024);
		    	String message = String.format("There is not enough free space on the SD card to download the data files.\n\n" +
		    			"You need at least %d MB of free space.", sizeInMB);
		    	
		    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int whichButton) { System.exit(-1); }
		    	};
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
		    	builder.setTitle("Download Problem");
		    	builder.setMessage(message);
		    	builder.setNegativeButton("Exit", listener);
		    	AlertDialog alert = builder.create();
		    	alert.setOnKeyListener(backListener);
		    	alert.show();
		    	
		    	Utility.colorize(alert.getButton(DialogInterface.BUTTON_NEGATIVE).getRootView(),
		    	        true, false);
		    	alert.setOnDismissListener(skySafari);
				skySafari.currentDialog = alert;

		    	// Cancelling before doInBackground runs makes AsyncTask call onCancelled instead
		    	// of onPostExecute, so the counter, wake lock and progress dialog below are never
		    	// touched in this case.
		    	cancel(false);
		    }
		    
			if (!isCancelled()) {
				
				// The toast only reports the count; the download still goes ahead and the counter
				// keeps increasing.
				if (downloadingCnt != 0) { // Can this occur to allow more than 1?

					Toast t = Toast.makeText( skySafari, "Asset downloadingCnt = " + downloadingCnt, Toast.LENGTH_LONG );
					t.show();
				}
				downloadingCnt++;
					
				PowerManager powerManager = (PowerManager)skySafari.getSystemService
					(Context.POWER_SERVICE);

				wakeLock = powerManager.newWakeLock
					(PowerManager.SCREEN_DIM_WAKE_LOCK, "SkySafari Data Download");
				wakeLock.acquire();

				progressDialog = new SSProgressDialog(skySafari);
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle("Downloading files...");
				// Progress is on a 0–10000 scale, and the empty number format hides the raw
				// n/10000 text under the bar.
				progressDialog.setMax(10000);
				progressDialog.setProgressNumberFormat("");
				progressDialog.show();
			}
		}
	}
}
