/*
 * Makes sure the app's expansion data file is present in the external Android/obb/<package>
 * folder, and downloads it when it is missing. configStrings sets static fields from the build
 * flags: the file name, its expected byte size, its version and a company name. The constructor,
 * assetsDownloaded and checkForAssetDownload all read those fields, so configStrings must run
 * first. checkForAssetDownload deletes a file of the wrong size and then shows a prompt that
 * starts DataDownloader. DataDownloader checks free space, holds a wake lock and a progress dialog
 * during the transfer, and then either reloads assets and settings or offers a retry from the
 * mirror URL. While BY_PASS_ASSET_CHECK is true, both checks return true at once.
 */
package com.norvelin.skysafari;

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

public class AssetUpdater {
	/**
	 * When true, assetsDownloaded and checkForAssetDownload return true immediately without
	 * touching the file system.
	 */
	private static boolean BY_PASS_ASSET_CHECK = true;
	/**
	 * Size comparison is off in the FOR_CHROME build, so there only the file's existence counts.
	 */
	private static boolean CHECK_OBB_SIZE = !CommonActivity.FOR_CHROME;
	public static String companyName;
	public static String expansionName;
	public static String expansionVersion;
	/**
	 * Filled by configStrings from the second dot-separated part of expansionName.
	 */
	public static int expansionVersionInt;
	/**
	 * Expected byte length of the expansion file; it is compared with File.length() and shown to
	 * the user in whole mebibytes.
	 */
	public static long expansionSize;
	private static String TAG = "AssetUpdater";
	private static final String EXPANSION_CELESTRON_SKYPORTAL_URL = "https://software.vendor-two.example/skyportal/";
	private static final String EXPANSION_AMAZON_URL = "https://data.vendor-one.example/Android_OBBs/";
	private static final String EXPANSION_NAME_LITE = "main.68100.com.norvelin.skysafari5.obb";
	private static final String EXPANSION_NAME_PLUS = "main.68100.com.norvelin.skysafari6plus.obb";
	private static final String EXPANSION_NAME_PRO = "main.68100.com.norvelin.skysafari6pro.obb";
	private static final String EXPANSION_NAME_SKY_PORTAL = "main.3410.com.celestron.skyportal.obb";
	private static final String EXPANSION_NAME_MS = "main.2060.com.norvelin.starrynightms.obb";
	private static final String EXPANSION_NAME_COL = "main.2060.com.norvelin.starrynightcol.obb";
	private static final String EXPANSION_NAME_HS = "main.2060.com.norvelin.starrynighths.obb";
	private static final String EXPANSION_NAME_SKY_WEEK = "main.130.com.skyandtelescope.skyweek12.obb";
	private static final String EXPANSION_NAME_PLUTO = "main.1200.com.norvelin.plutosafari.obb";
	private static final String EXPANSION_NAME_SKY_BOX = "main.1120.com.celestron.skybox.obb";
	private static final String EXPANSION_NAME_STAR_SEEK = "main.66412.com.oriontelescopes.starseek6.obb";
	private static final String EXPANSION_NAME_STELLA_ACCESS = "main.60333.com.meade.stellaaccess.obb";
	private static final long EXPANSION_SIZE_LITE = 283300775;
	private static final long EXPANSION_SIZE_PLUS = 645010657;
	private static final long EXPANSION_SIZE_PRO = 1902593192;
	private static final long EXPANSION_SIZE_SKY_PORTAL = 275300087;
	private static final long EXPANSION_SIZE_MS = 319757607;
	private static final long EXPANSION_SIZE_COL = 349269451;
	private static final long EXPANSION_SIZE_HS = 320575544;
	private static final long EXPANSION_SIZE_SKY_WEEK = 6760949;
	private static final long EXPANSION_SIZE_PLUTO = 69715719;
	private static final long EXPANSION_SIZE_SKY_BOX = 333930889;
	private static final long EXPANSION_SIZE_STAR_SEEK = 505339888;
	private static final long EXPANSION_SIZE_STELLA_ACCESS = 482549347;
	/**
	 * Counts DataDownloader tasks between the increment in onPreExecute and the decrement in
	 * onPostExecute; it is shared by all instances and changed only in those UI-thread callbacks.
	 */
	private static int downloadingCnt = 0;
	private ProgressDialog progressDialog;
	private SkySafariActivity skySafari;
	/**
	 * Source of the download; a failed attempt replaces it with the mirror URL.
	 */
	public String dataURL;
	DialogInterface.OnKeyListener backListener;
	private File obbDir;

	/**
	 * Relies on configStrings having set expansionName, otherwise the equals call throws
	 * NullPointerException. When either obbName or obbSize differs from the configured file, the
	 * passed url is ignored and a vendor URL ending in expansionName is used instead; for example,
	 * a matching name with a different size still switches URLs.
	 */
	public AssetUpdater(SkySafariActivity activity, String obbName, String url, final long obbSize) {
		skySafari = activity;
		if ( !expansionName.equals(obbName) || obbSize != expansionSize) {
			if (CommonActivity.SKY_PORTAL) {
				System.out.println("If needed, we will download data from Example Optics rather than Google.");
				dataURL = EXPANSION_CELESTRON_SKYPORTAL_URL + expansionName;
			} else {
				System.out.println("If needed, we will download data from Amazon S3 rather than Google.");
				dataURL = EXPANSION_AMAZON_URL + expansionName;
			}
		} else
			dataURL = url;

		// Locate the expansion directory and create it if it doesn't exist
		File extDir = Environment.getExternalStorageDirectory();
		File extObbDir = new File(extDir, "Android/obb");
		obbDir = new File(extObbDir, activity.getPackageName());
		// The mkdirs result is ignored, so an existing folder is not an error.
		obbDir.mkdirs();

		backListener = new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back ends the whole process instead of closing the dialog; returning false lets
				// the dialog handle every other key normally.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					System.exit(-1);
				}

				return false;
			}
		};
	}

	/**
	 * Looks in the same Android/obb/<package> folder the constructor uses. The package name comes
	 * from the current activity or, failing that, the last created one; with neither known it
	 * reports false.
	 */
	public static boolean assetsDownloaded(Context context) {
		if (BY_PASS_ASSET_CHECK) return true;
		Activity activity = CommonActivity.currentActivity != null ? CommonActivity.currentActivity : CommonActivity.lastCreatedActivity;
		if (activity == null) return false;
		String packageName = activity.getPackageName();
		// Locate the expansion file
		File extDir = Environment.getExternalStorageDirectory();
		File extObbDir = new File(extDir, "Android/obb");
		File obbDir = new File(extObbDir, packageName);
		File obbFile = new File(obbDir, expansionName);
		if (CHECK_OBB_SIZE) {
			boolean exists = obbFile.exists();
			long len = obbFile.length();
			// With the size check on, a partly written file fails because its length differs from
			// expansionSize.
			return exists && len == expansionSize;
		}
		return obbFile.exists();
	}

	/**
	 * The first matching flag wins, in the order written. If none is set, expansionName keeps its
	 * earlier value, and if that is null the split below throws.
	 */
	public static void configStrings() {
		companyName = "Northwind Astronomy";
		if (CommonActivity.SKY_SAFARI_LITE) {
			expansionName = EXPANSION_NAME_LITE;
			expansionSize = EXPANSION_SIZE_LITE;
		} else if (CommonActivity.SKY_SAFARI_PLUS) {
			expansionName = EXPANSION_NAME_PLUS;
			expansionSize = EXPANSION_SIZE_PLUS;
		} else if (CommonActivity.SKY_SAFARI_PRO) {
			expansionName = EXPANSION_NAME_PRO;
			expansionSize = EXPANSION_SIZE_PRO;
		} else if (CommonActivity.SKY_PORTAL) {
			expansionName = EXPANSION_NAME_SKY_PORTAL;
			expansionSize = EXPANSION_SIZE_SKY_PORTAL;
			companyName = "Example Optics";
		} else if (SkySafariActivity.STARRY_NIGHT_COL) {
			expansionName = EXPANSION_NAME_COL;
			expansionSize = EXPANSION_SIZE_COL;
		} else if (SkySafariActivity.STARRY_NIGHT_HS) {
			expansionName = EXPANSION_NAME_HS;
			expansionSize = EXPANSION_SIZE_HS;
		} else if (SkySafariActivity.STARRY_NIGHT_MS) {
			expansionName = EXPANSION_NAME_MS;
			expansionSize = EXPANSION_SIZE_MS;
		} else if (SkySafariActivity.SKY_WEEK) {
			expansionName = EXPANSION_NAME_SKY_WEEK;
			expansionSize = EXPANSION_SIZE_SKY_WEEK;
		} else if (SkySafariActivity.PLUTO_SAFARI) {
			expansionName = EXPANSION_NAME_PLUTO;
			expansionSize = EXPANSION_SIZE_PLUTO;
		} else if (CommonActivity.SKY_BOX) {
			expansionName = EXPANSION_NAME_SKY_BOX;
			expansionSize = EXPANSION_SIZE_SKY_BOX;
			companyName = "Example Optics";
		} else if (SkySafariActivity.STAR_SEEK) {
			expansionName = EXPANSION_NAME_STAR_SEEK;
			expansionSize = EXPANSION_SIZE_STAR_SEEK;
			companyName = "Sample Scopes";
		} else if (SkySafariActivity.STELLA_ACCESS) {
			expansionName = EXPANSION_NAME_STELLA_ACCESS;
			expansionSize = EXPANSION_SIZE_STELLA_ACCESS;
			companyName = "Demo Instruments";
		}
		// For example, main.2060.com.norvelin.starrynightms.obb splits on dots into main, 2060 and
		// so on, giving expansionVersion "2060" and expansionVersionInt 2060. A non-numeric second
		// part makes parseInt throw NumberFormatException.
		expansionVersion = expansionName.split("\\.")[1];
		expansionVersionInt = Integer.parseInt(expansionVersion);		
	}

	public static int downloadingCnt() {
		return downloadingCnt;
	}

	/**
	 * Returns false only when the file is missing and there is no network, after showing an
	 * exit-only dialog. It returns true both when the file is present and when a download prompt
	 * has just been shown, so true does not mean the data is on disk yet.
	 */
	public boolean checkForAssetDownload() {
		if (BY_PASS_ASSET_CHECK) return true;

		String appName = SkySafariActivity.appName();

		// Check for existence of asset files and download them if necessary
		File expansionFile = new File(obbDir, expansionName);
		// A wrong-size file, such as one left by an interrupted download, is removed so the exists
		// test below treats it as missing and prompts a fresh download.
		if (expansionFile.exists() && CHECK_OBB_SIZE && expansionFile.length() != expansionSize) {
			expansionFile.delete();
			String fmt = skySafari.getString(R.string.assetupdater_datacorrupted) + skySafari.getString(R.string.assetupdater_datatobedeleted);
			String msg = String.format(fmt, appName);
			System.out.println(msg);
		}

		if (!expansionFile.exists()) {

			DialogInterface.OnClickListener onExitClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					System.exit(-1);
				}
			};

			// Without a connection the user can only exit; both the button and the back key end
			// the process.
			if (!Utility.hasNetworkConnection(skySafari, true)) {
				String errString = String.format(skySafari.getString(R.string.assetupdater_wificonnectionrequired), appName);
				AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
				builder.setTitle(R.string.assetupdater_connectionproblem);
				builder.setMessage(errString);
				builder.setNeutralButton(R.string.generic_app_exit, onExitClick);
				AlertDialog alert = builder.create();
				alert.setOnKeyListener(backListener);
				alert.show();
				Utility.colorizeDialog(alert);
				
				return false;
			}

			// Start the download on the positive button, otherwise exit
			DialogInterface.OnClickListener onContinueClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					// Both buttons share this listener. Only the positive button, with no download
					// already counted, starts a new task; every other click ends the process.
					if (which == DialogInterface.BUTTON_POSITIVE && downloadingCnt == 0) {
						DataDownloader dataDownloader = new DataDownloader();
						dataDownloader.execute();
					} else
						System.exit(-1);
				}
			};

			// Integer division truncates: EXPANSION_SIZE_LITE 283300775 / 1048576 gives 270.
			long expansionSizeM = expansionSize / (1024*1024);
			String fmt1 = skySafari.getString(R.string.generic_app_downloadadditonaldatafiles) + skySafari.getString(R.string.generic_app_keepactivewhiledownloading);
			// The format receives appName, the size in MiB, then appName again, spread across the
			// two joined resource strings.
			String errString = String.format(fmt1, appName, expansionSizeM, appName);

			AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
			builder.setTitle(R.string.generic_app_downloadneeded);
			builder.setMessage(errString);
			builder.setPositiveButton(R.string.generic_app_downloadnow, onContinueClick);
			builder.setNeutralButton(R.string.generic_app_exit, onContinueClick);
			AlertDialog alert = builder.create();
			alert.setOnKeyListener(backListener);
			alert.show();
			Utility.colorizeDialog(alert);
		}
		return true;
	}

	/**
	 * Removes every entry in obbDir whose name differs from expansionName, so files of other
	 * versions are cleared before a download. listFiles yields null when the folder cannot be
	 * read, which skips the loop.
	 */
	private void deleteOldFiles() {
		// Delete old files
		File [] foundOBBs = obbDir.listFiles();
		if (foundOBBs != null) {
			for (int i = 0; i < foundOBBs.length; i++) {
				if (!foundOBBs[i].getName().equals(expansionName))
					foundOBBs[i].delete();
			}
		}
	}

	/**
	 * Runs one download. onPreExecute on the UI thread checks space and sets up the wake lock and
	 * progress dialog, doInBackground writes to obbDir/expansionName, and onPostExecute tears that
	 * setup down and reports the outcome.
	 */
	private class DataDownloader extends AsyncTask<Void, Void, Boolean> {
		PowerManager.WakeLock wakeLock;

		protected Boolean doInBackground(Void... params) {
			boolean ok;

			File fileToMake = new File(obbDir, expansionName);
			String downloadPath = fileToMake.getAbsolutePath();

			// Receives the progress dialog created in onPreExecute; its boolean result becomes the
			// status passed to onPostExecute.
			ok = Utility.downloadURL(dataURL, downloadPath, progressDialog);

			return ok ? Boolean.TRUE : Boolean.FALSE;
		}

		protected void onPostExecute(Boolean status) {
			// Balances the increment in onPreExecute; a task cancelled there never reaches this
			// method, so the count stays even.
			downloadingCnt--;

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Release the wake lock taken for the download.
			wakeLock.release();

			if (status) {
				SkyChart.refreshAssets(skySafari);
				SkyChart.setNeedsComputation(true);
				// Settings are loaded here only if not already loaded. For PLUTO_SAFARI and
				// SKY_WEEK they come from a file passed by intent, which is read once, then
				// deleted and cleared; other builds use defaults.
				if (!skySafari.settings.isSettingsLoaded()) {
					if (CommonActivity.PLUTO_SAFARI || CommonActivity.SKY_WEEK) {
						if (skySafari.settingsFileFromIntent != null) {
							File file = new File(skySafari.settingsFileFromIntent);
							skySafari.settings.readFromFile(file);
							file.delete();
							skySafari.settingsFileFromIntent = null;
						}
					} else
						skySafari.settings.readFromDefaults();
				}

				if (CommonActivity.STARRY_NIGHT_EDU)
					skySafari.skyGuideController.loadHome();

				skySafari.chartView.setNeedsDisplay();

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						if (CommonActivity.SKY_PORTAL)
							skySafari.showCEQuickHelp();
						
						if (!CommonActivity.SKY_WEEK) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(skySafari);
							SharedPreferences.Editor editor = prefs.edit();
							// With the stored last-update time removed, doOrbitalElementCheck runs
							// with no earlier update recorded.
							editor.remove(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY);
							editor.commit();
							skySafari.doOrbitalElementCheck();
							
							if (CommonActivity.SKY_BOX)
								skySafari.doPostDownloadSkyBoxTasks();
						}
					}
				};
				String errString = skySafari.getString(R.string.assetupdater_additionaldatainuse);
				AlertDialog alert = Utility.showAlert(skySafari, errString, onClick);
				alert.setOnDismissListener(skySafari);
				skySafari.currentDialog = alert;
			} else {
				
				// Retry from the Amazon S3 mirror
				dataURL = EXPANSION_AMAZON_URL + expansionName;
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Retry calls checkForAssetDownload, which deletes a wrong-size leftover
						// when sizes are checked and shows the download prompt again, now using
						// the mirror URL; Exit ends the process.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							checkForAssetDownload(); // try to download again
						} else if (which == DialogInterface.BUTTON_NEGATIVE) {
							System.exit(-1);
						}
					}

				};

				AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
				builder.setTitle(R.string.generic_app_downloadfailure);
				String errMessage = skySafari.getString(R.string.assetupdater_downfailuremessage) + companyName + skySafari.getString(R.string.assetupdater_website);
				builder.setMessage(errMessage);
				builder.setNegativeButton(R.string.generic_app_exit, onClick);
				builder.setPositiveButton(R.string.generic_app_retry, onClick);
				AlertDialog alert = builder.create();
				alert.setOnKeyListener(backListener);
				alert.show();
				Utility.colorizeDialog(alert);
				alert.setOnDismissListener(skySafari);
				skySafari.currentDialog = alert;
			}
		}

		protected void onPreExecute() {
			deleteOldFiles();
			System.out.println("Downloading data from: " + dataURL); 

			Environment.getExternalStorageState();

			File extDir = Utility.getExternalFilesDirFromActivity(skySafari); 
			StatFs stat = new StatFs(extDir.getPath());
			// Casting each factor to long before multiplying avoids int overflow: 1,000,000 free
			// blocks of 4096 bytes is 4,096,000,000 bytes, beyond the int range. Space is measured
			// on the volume holding the app's external files folder.
			long size = ((long)stat.getAvailableBlocks()) * ((long)stat.getBlockSize());
			if (expansionSize > size) {
				long expansionSizeM = expansionSize / (1024 * 1024);
				String msg = String.format(skySafari.getString(R.string.generic_app_notenoughspacemessage), expansionSizeM);

				DialogInterface.OnClickListener onExitClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						System.exit(-1);
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
				builder.setTitle(R.string.generic_app_downloadproblem);
				builder.setMessage(msg);
				builder.setNegativeButton(R.string.generic_app_exit, onExitClick);
				AlertDialog alert = builder.create();
				alert.setOnKeyListener(backListener);
				alert.show();
				Utility.colorize(alert.getButton(DialogInterface.BUTTON_NEGATIVE).getRootView(), true, false);
				alert.setOnDismissListener(skySafari);
				skySafari.currentDialog = alert;
				
				// cancel(false) marks the task cancelled, so onPostExecute will not be called. The
				// return below therefore skips the counter, wake lock and progress dialog, which
				// only onPostExecute would release.
				cancel(false);
			}

			if (isCancelled()) return;

			// A download already in progress only triggers a toast showing the current count; this
			// one still proceeds.
			if (downloadingCnt != 0) {
				String message = skySafari.getString(R.string.assetupdater_downloadingCnt) + downloadingCnt;
				Toast.makeText(skySafari, message, Toast.LENGTH_LONG).show();
			}

			downloadingCnt++;

			PowerManager powerManager = (PowerManager) skySafari.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "SkySafari: Data Download");
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, for the transfer; onPostExecute
			// releases it.
			wakeLock.acquire();

			progressDialog = new SSProgressDialog(skySafari);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(skySafari.getString(R.string.assetupdater_downloadingfiles));
			// A maximum of 10000 gives a fine-grained bar, and the blank number format hides the
			// raw count text.
			progressDialog.setMax(10000);
			progressDialog.setProgressNumberFormat("" );
			progressDialog.show();
		}
	}

}
