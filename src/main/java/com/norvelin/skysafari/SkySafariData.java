/*
 * Holds one process-wide instance that maps data paths to the locations serving them and drives
 * the first-run download of any data that is not yet ready. getInstance builds the instance lazily
 * from the application context. initialize must run before lookups succeed, because until then
 * assetsDownloaded returns false, listAssetsForDir returns an empty array and openFd returns null.
 * assetDownloadStartIfNecessary records the activity and, if some location is unready, checks
 * connectivity and free space before offering a download. The download button fills a downloader
 * task with the unready files and runs it. When the task ends, the inner task rescans the
 * locations and either offers a retry or reloads chart assets and settings.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;

// the public singleton interface
public class SkySafariData {
	private static String TAG = "SkySafariData";

	/**
	 * Set by onCreateInstance and cleared by destroyInstance; getInstance rebuilds it on demand.
	 */
	private static SkySafariData currentInstance;

	/**
	 * The lazily created instance is not initialized, so its lookups stay empty until initialize
	 * is called.
	 */
	public static SkySafariData getInstance() {
		if (currentInstance == null)
			SkySafariData.onCreateInstance(MyApplication.getAppContext());
		return currentInstance;
	}

	/**
	 * Tears down any existing instance first, so its downloader is cancelled and its activity
	 * reference is dropped before it is replaced.
	 */
	public static void onCreateInstance(Context context) {
		SkySafariData.destroyInstance();
		currentInstance = new SkySafariData(context);
	}

	public static void destroyInstance() {
		SkySafariData e = SkySafariData.currentInstance;
		if (e != null) {
			e.onDestroy();
		}
		currentInstance = null;
	}

	/**
	 * Some callers put this prefix on asset paths; openFd and the location manager strip it before
	 * lookup, so prefixed and bare paths resolve the same way.
	 */
	public static String SKYSAFARIDATA_PREFIX = "file:///skysafaridata/";

	private SkySafariDataLocationManager skySafariDataLocationMgr;
	private Context context;
	private SkySafariActivity skySafariActivity;
	/**
	 * Non-null only while a download task exists. The download button refuses to start a second
	 * task, and onDestroy cancels this one.
	 */
	private DataDownloaderAsyncTask dataDownloader;

	/**
	 * Lets assetDownloadContinue start the flow at most once. It is cleared only when the task
	 * finishes successfully or quits early.
	 */
	private boolean downloadingAssets;

	public SkySafariData(Context context) {
		this.context = context;
	}

	/**
	 * True only after the manager's latest scan counted zero unready locations; false before
	 * initialize.
	 */
	public boolean assetsDownloaded() {
		if (skySafariDataLocationMgr != null) {
			return skySafariDataLocationMgr.locationsReady();
		}
		return false;
	}

	public boolean assetsDownloadedForPartialPath(String partialPath) {
		if (skySafariDataLocationMgr != null) {
			return skySafariDataLocationMgr.locationReadyForAssetPath(partialPath);
		}
		return false;
	}

	public void assetDownloadStartIfNecessary(SkySafariActivity activity) {
		this.skySafariActivity = activity;
		assetDownloadContinue();
	}

	/**
	 * Returns true only when the download prompt is shown. Each failed check shows a dialog whose
	 * only choice is to exit and returns false, leaving downloadingAssets set, so
	 * assetDownloadContinue shows no further prompt.
	 */
	private boolean assetDownloadStart() {

		// Cleared so the download button below creates a fresh task; a retry after a failed
		// download also comes back through here.
		dataDownloader = null;

		if (this.skySafariActivity == null) {
			return false;
		}

		final SkySafariActivity activity = this.skySafariActivity;
		final String appName = SkySafariActivity.appName();

		// Exit buttons end the whole process with System.exit instead of finishing the activity.
		final OnClickListener exitListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				System.exit(-1);
			}
		};

		// The back key also exits the process; returning false lets every other key pass through.
		OnKeyListener exitOnKeyListener = new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					System.exit(-1);
				}
				return false;
			}
		};

		if (!Utility.hasNetworkConnection(activity, false)) {
			String status = activity.getString(R.string.assetupdater_internetconnectionrequired);
			status = String.format(status, appName);

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(R.string.assetupdater_connectionproblem);
			alert.setMessage(status);
			alert.setNeutralButton(R.string.generic_app_exit, exitListener);

			final AlertDialog dialog = alert.create();
			dialog.setOnKeyListener(exitOnKeyListener);
			dialog.show();

			Utility.colorizeDialog(dialog);

			return false;
		}

		// Removes files in the OBB folder that no location targets before free space is measured.
		skySafariDataLocationMgr.deleteStaleFilesFromObbDir();

		// quit if we don't have enough space
		long availableBytes = Utility.getExternalStorageDirAvailableBytes(activity);
		long neededBytes = skySafariDataLocationMgr.locationsUnreadySize();
		// Truncates to whole megabytes for the messages: for example, 322435119 bytes gives 307.
		long neededMB = neededBytes / (1024 * 1024);

		if (neededBytes > availableBytes) {
			String message = activity.getString(R.string.generic_app_notenoughspacemessage);
			message = String.format(message, neededMB);
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

			dialog.setTitle(R.string.generic_app_downloadproblem);
			dialog.setMessage(message);
			dialog.setNegativeButton(R.string.generic_app_exit, exitListener);

			final AlertDialog myDialog = dialog.create();
			myDialog.setOnKeyListener(exitOnKeyListener);
			myDialog.show();

			Utility.colorize(myDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getRootView(), true, false);

			// The activity acts as dismiss listener and keeps currentDialog pointing at the open
			// dialog.
			myDialog.setOnDismissListener(activity);
			activity.currentDialog = myDialog;

			return false;
		}

		// Every button except the positive one exits. Pressing the positive button again after a
		// task already exists also exits.
		final OnClickListener assetDownloadListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				default:
				case DialogInterface.BUTTON_NEUTRAL:
				case DialogInterface.BUTTON_NEGATIVE:
					System.exit(-1);
					break;

				case DialogInterface.BUTTON_POSITIVE:
					if (dataDownloader == null) {

						if (skySafariActivity != null) {

							dataDownloader = new SkySafariDataDownloader();

							// Rescans the locations and queues each unready one's URL, target file
							// and size on the task before it runs.
							skySafariDataLocationMgr.locationsPrepareAndAddToTaskIfNecessary(dataDownloader);

							dataDownloader.execute();
						}
					} else {
						System.exit(-1);
					}
					break;
				}
			}
		};

		// Two strings are joined into one format whose arguments are the app name, the needed
		// megabytes, then the app name again.
		String message_format = activity.getString(R.string.generic_app_downloadadditonaldatafiles)
				+ activity.getString(R.string.generic_app_keepactivewhiledownloading);

		String message = String.format(message_format, appName, neededMB, appName);

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.generic_app_downloadneeded);
		alert.setMessage(message);

		alert.setPositiveButton(R.string.generic_app_downloadnow, assetDownloadListener);
		alert.setNeutralButton(R.string.generic_app_exit, assetDownloadListener);

		final AlertDialog dialog = alert.create();
		dialog.setOnKeyListener(exitOnKeyListener);
		dialog.show();

		Utility.colorizeDialog(dialog);

		return true;
	}

	/**
	 * Starts the flow only when an activity is attached, no flow is already running and some
	 * location is still unready.
	 */
	public void assetDownloadContinue() {
		if (skySafariActivity != null && !downloadingAssets && !assetsDownloaded()) {
			downloadingAssets = true;
			assetDownloadStart();
		}
	}

	/**
	 * Runs the download with a progress dialog and a wake lock, then handles the outcome. It reads
	 * the outer class's fields directly, so it reports through the activity currently held by
	 * SkySafariData.
	 */
	private class SkySafariDataDownloader extends DataDownloaderAsyncTask {

		// lifetime is the entire downloadProgressDialog
		WakeLock wakeLock;

		/**
		 * True when the task was cancelled or the activity detached. It resets the outer download
		 * state so a later assetDownloadContinue can start over.
		 */
		private boolean quittingEarly() {
			if (isCancelled() || skySafariActivity == null) {
				SkySafariData.this.dataDownloader = null;
				SkySafariData.this.downloadingAssets = false;
				return true;
			}

			return false;
		}

		/**
		 * Dismisses the progress dialog and releases the wake lock before anything else. A false
		 * result with locations still unready offers retry or exit; any other outcome finishes
		 * setup.
		 */
		protected void onPostExecute(Boolean result) {
			if (this.downloadProgressDialog != null) {
				this.downloadProgressDialog.dismiss();
				this.downloadProgressDialog = null;
			}

			wakeLock.release();
			if (quittingEarly())
				return;

			OnKeyListener exitOnKeyListener = new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						System.exit(-1);
					}

					return false;
				}
			};

			// Rescans so that assetsDownloaded reflects the newly written files. A task that
			// reports failure is still accepted if the files turn out to be ready.
			SkySafariData.this.skySafariDataLocationMgr.locationsPrepare();

			if (!result && !assetsDownloaded()) {
				OnClickListener retryListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							System.exit(-1);
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// Retry reruns the checks and the prompt directly; downloadingAssets
							// is still true from the first attempt.
							assetDownloadStart();
							break;
						}

					}
				};

				AlertDialog.Builder alert = new AlertDialog.Builder(skySafariActivity);
				alert.setTitle(R.string.generic_app_downloadfailure);
				alert.setMessage(skySafariActivity.getString(R.string.assetupdater_downfailuremessage)
						+ "Example Software" + skySafariActivity.getString(R.string.assetupdater_website));
				alert.setNegativeButton(R.string.generic_app_exit, retryListener);
				alert.setPositiveButton(R.string.generic_app_retry, retryListener);

				final AlertDialog dialog = alert.create();
				dialog.setOnKeyListener(exitOnKeyListener);
				dialog.show();

				Utility.colorizeDialog(dialog);

				dialog.setOnDismissListener(skySafariActivity);
				skySafariActivity.currentDialog = dialog;
			} else {

				// With every location ready, a later assetDownloadContinue call does nothing even
				// though the flag is cleared.
				SkySafariData.this.downloadingAssets = false;

				SkyChart.refreshAssets(skySafariActivity);
				SkyChart.setNeedsComputation(true);

				// load settings now that the data is available (also over those read without it)
				if (!skySafariActivity.settings.isSettingsLoaded()
						|| skySafariActivity.settings.isSettingsLoadedWithoutAssets()) {
					// When neither PLUTO_SAFARI nor SKY_WEEK is set, settings come from the saved
					// defaults. Otherwise they come from the file named by the launching intent,
					// which is deleted after it is read and then forgotten.
					if (!CommonActivity.PLUTO_SAFARI && !CommonActivity.SKY_WEEK) {
						skySafariActivity.settings.readFromDefaults();
					} else {
						// reset the view from the settings file passed in the intent
						if (skySafariActivity.settingsFileFromIntent != null) {
							File file = new File(skySafariActivity.settingsFileFromIntent);
							skySafariActivity.settings.readFromFile(file);
							file.delete();
							skySafariActivity.settingsFileFromIntent = null;
						}
					}
				}

				if (CommonActivity.STARRY_NIGHT_EDU) {
					skySafariActivity.skyGuideController.loadHome();
				}

				skySafariActivity.chartView.setNeedsDisplay();

				// Runs only after the user dismisses the success alert. Nothing here runs when
				// SKY_WEEK is set except the SKY_PORTAL help.
				OnClickListener downloadedListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (CommonActivity.SKY_PORTAL) {
							skySafariActivity.showCEQuickHelp();
						}

						if (!CommonActivity.SKY_WEEK) {
							SharedPreferences regPrefs = PreferenceManager
									.getDefaultSharedPreferences(skySafariActivity);
							SharedPreferences.Editor regPrefsEditor = regPrefs.edit();
							// The stored last orbit update time is removed and committed
							// synchronously before doOrbitalElementCheck runs.
							regPrefsEditor.remove(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY);
							regPrefsEditor.commit();

							skySafariActivity.doOrbitalElementCheck();

							if (CommonActivity.SKY_BOX) {
								skySafariActivity.doPostDownloadSkyBoxTasks();
							}
						}
					}
				};

				String message = skySafariActivity.getString(R.string.assetupdater_additionaldatainuse);
				AlertDialog dialog = Utility.showAlert(skySafariActivity, message, downloadedListener);

				dialog.setOnDismissListener(skySafariActivity);
				skySafariActivity.currentDialog = dialog;
			}

		}

		/**
		 * Acquires a screen-dim wake lock that is held until onPostExecute, then shows a
		 * horizontal progress bar the user cannot cancel.
		 */
		@Override
		protected void onPreExecute() {
			if (quittingEarly())
				return;

			PowerManager pm = (PowerManager) skySafariActivity.getSystemService(Context.POWER_SERVICE);
			this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SkySafari: Data Download");
			this.wakeLock.acquire();

			downloadProgressDialog = new SSProgressDialog(skySafariActivity);
			downloadProgressDialog.setIndeterminate(false);
			downloadProgressDialog.setCancelable(false);
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setTitle(skySafariActivity.getString(R.string.assetupdater_downloadingfiles));
			// Progress runs on a 0 to 10000 scale with the count text hidden, so the bar shows a
			// fraction of the whole rather than bytes.
			downloadProgressDialog.setMax(10000);
			downloadProgressDialog.setProgressNumberFormat("");
			downloadProgressDialog.show();
		}
	}

	/**
	 * Idempotent: builds the location manager once, with OBB files kept in an obb folder under the
	 * external files directory, and lets it run its first scan.
	 */
	void initialize() {
		if (this.isInitialized()) {
			return;
		}

		File obbDestDir = new File(Utility.getExternalFilesDirFromActivity(this.context), "obb");

		skySafariDataLocationMgr = new SkySafariDataLocationManager(this.context, obbDestDir);
		skySafariDataLocationMgr.initialize();

	}

	boolean isInitialized() {
		return skySafariDataLocationMgr != null;
	}

	/**
	 * Returns an empty array when uninitialized or when no module matches the path's first or
	 * second segment; otherwise the owning location lists the directory.
	 */
	public String[] listAssetsForDir(String path) {
		SkySafariDataLocation sdLoc;

		if (skySafariDataLocationMgr != null
				&& (sdLoc = skySafariDataLocationMgr.locationFromAssetPath(path)) != null) {
			return sdLoc.listAssetsForDir(path);
		}
		return new String[0];
	}

	/**
	 * Returns null when uninitialized, when no location owns the path, or when the file is not
	 * found even after URL-decoding. IOExceptions are logged and not thrown.
	 */
	public AssetFileDescriptor openFd(String path) {
		AssetFileDescriptor fd = null;
		SkySafariDataLocation sdLoc;

		if (skySafariDataLocationMgr != null) {
			try {
				sdLoc = skySafariDataLocationMgr.locationFromAssetPath(path);

				if (sdLoc != null) {
					// remove prefix if necessary
					if (path.startsWith(SKYSAFARIDATA_PREFIX)) {
						path = path.substring(SKYSAFARIDATA_PREFIX.length());
					}

					fd = sdLoc.openFdForAssetAtPath(path);

					// try with decoding if encoded file not found
					if (fd == null) {
						String pathDecoded = Utility.urlDecode(path);
						// Retries only when decoding changed the path, for example a name
						// containing %20 becoming one containing a space.
						if (!pathDecoded.equals(path)) {
							fd = sdLoc.openFdForAssetAtPath(pathDecoded);
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "openFd: error opening " + path);
				System.out.println(e);
			}
		}

		return fd;
	}

	/**
	 * Detaches the progress dialog before cancelling the task. Dropping the activity makes any
	 * later quittingEarly check in the task return true.
	 */
	void onDestroy() {
		if (this.dataDownloader != null) {
			this.dataDownloader.setProgressDialog(null);
			this.dataDownloader.cancel(true);
		}

		this.context = null;
		this.skySafariActivity = null;
	}
}
