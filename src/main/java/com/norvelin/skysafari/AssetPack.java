package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.assetpacks.model.AssetPackStorageMethod;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AssetPack {
	/**
	 * Prefix that assetPackFromAsset strips before reading pack names from the path components.
	 */
	public static String ASSETPACK_PREFIX = "file:///assetpack/";
	private static String TAG = "AssetPack";

	/**
	 * Highest progress value shown in the dialog so far, in KiB relative to the baseline; reset to
	 * 0 whenever a new dialog is created.
	 */
	private int downloadProgressByteCount;

	/**
	 * Lazily created by getInstance and then reused.
	 */
	private static AssetPack currentInstance = null;
	private AssetPackManager assetPackManager;
	private AssetPackStateUpdateListener assetPackStateUpdateListener;
	private AssetManager assetManager;
	/**
	 * Copied from BuildConfig.ASSETPACK_NAMES; its order decides which pack fetchNext starts
	 * first.
	 */
	private ArrayList<String> assetPackNames;

	private ProgressDialog progressDialog;
	private Snackbar snackBar;
	private String snackBarMsg;
	/**
	 * Latest known state per pack name, written by onAssetPackStateUpdate, by updateCounts
	 * (synthetic states) and by the task listener on errors.
	 */
	private HashMap<String, AssetPackState> assetPackStates;
	/**
	 * Ensures the cellular-data confirmation is requested at most once for the life of this
	 * instance.
	 */
	private boolean waitForWifiConfirmationShown = false;
	/**
	 * Recomputed from scratch by each updateCounts call, never adjusted incrementally;
	 * NOT_INSTALLED packs count as downloading.
	 */
	private int downloadedCnt, downloadingCnt, wontDownloadCnt;
	/**
	 * KiB already downloaded when the current progress dialog was created, used as the zero point
	 * of its bar.
	 */
	private int startingDownloadByteCount;
	/**
	 * Set only by startMonitoringAssetDownload; until then neither the progress dialog nor the
	 * completion alert is shown.
	 */
	private boolean readyForProgressDialog;
	
	/**
	 * Returns null while the application context is unavailable; currentInstance stays null, so a
	 * later call tries again.
	 */
	public static AssetPack getInstance() {
		if (currentInstance == null) {
			MyApplication app = MyApplication.getAppContext();
			if (app == null) return null;
			currentInstance = new AssetPack(app);
		}
		return currentInstance;
	}
	
	/**
	 * Order matters: assetPackStates must exist before updateCounts seeds it. The listener is
	 * registered before the state queries, so both live updates and query results reach
	 * onAssetPackStateUpdate.
	 */
	public AssetPack(Context context) {
		assetPackNames = new ArrayList<String>();
		for (String name : BuildConfig.ASSETPACK_NAMES) {
			assetPackNames.add(name);
		}
		assetPackManager = AssetPackManagerFactory.getInstance(context);

		assetManager = context.getAssets();
		
		assetPackStates = new HashMap<String, AssetPackState>();
		
		// Gives every pack a synthetic state: COMPLETED when Play reports a location for it,
		// otherwise NOT_INSTALLED.
		updateCounts();
		assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
			@Override
			public void onStateUpdate(AssetPackState state) {
				onAssetPackStateUpdate(state);
			}
		};
		assetPackManager.registerListener(assetPackStateUpdateListener);
		
		// initialize local assetpack state cache
		for (String aPack : getUndownloadedPacks()) {
			Task<AssetPackStates> task = assetPackManager.getPackStates(Collections.singletonList(aPack));
			task.addOnCompleteListener(new AssetPack.AssetPackStatusCompleteListener("getPackStates: ", aPack));
		}
	}
		
	private String assetPackFromAsset(String path) {
		if (path == null) return null;
		
		if (path.startsWith(ASSETPACK_PREFIX)) {
			path = path.substring(ASSETPACK_PREFIX.length());
		}
		
		String[] components = path.split("/");
		if (components.length == 0) {
			return null;
		}
		
		String assetPack1 = components[0];
		String assetPack2 = null;
		if (components.length > 1) {
			assetPack2 = components[1];
			// Lets a directory named like a.b resolve to the pack a_b.
			if (assetPack2.contains(".")) {
				assetPack2 = assetPack2.replace(".", "_");
			}
		}

		String matchedAssetPack = null;
		if (assetPack2 != null) {
			if (assetPackNames.contains(assetPack2)) {
				matchedAssetPack = assetPack2;
			}
		}
		
		// try assetPack1 if assetPack2 didn't work
		String ret = null;
		if (matchedAssetPack != null) {
			ret = matchedAssetPack;
		} else if (assetPackNames.contains(assetPack1)) {
			ret = assetPack1;
		}
		return ret;
	}

	// given "file:///assetpack/earthedit/earthedit_basenamelist.txt",
	// return "earthedit/earthedit_basenamelist.txt"
	private String pathFromAssetPack(String path) {
		String assetPack = assetPackFromAsset(path);
		if (assetPack == null) return path;
		// drop everything before the asset pack name
		int idx = path.indexOf(assetPack);
		// A match at index 0 or 1 keeps the path unchanged, so "earthedit/x" stays as is and
		// "/earthedit/x" keeps its slash; the first occurrence of the name is used.
		if (idx < 2) return path;
		return path.substring(idx);
	}
	
	/**
	 * Failed, canceled and Wi-Fi-waiting packs are not counted as downloading, so this can be true
	 * while some packs are still not installed.
	 */
	public boolean assetsDownloaded() {
		updateCounts();
		return downloadingCnt == 0;
	}
	
	/**
	 * Installed means Play returns a pack location; a bare pack name works too, as
	 * getUndownloadedPacks passes.
	 */
	public boolean assetsDownloadedForPartialPath(String path) {
		String assetPack = assetPackFromAsset(path);
		if (assetPack == null) return false;
		return assetPackManager.getPackLocation(assetPack) != null;
	}
	
	public boolean startMonitoringAssetDownload() {
		updateCounts();
		// Set before the update call so the progress dialog can appear at once; the empty pack
		// name only shows in the log.
		readyForProgressDialog = true;
		onAssetDownloadUpdate("");
		return fetchNext();
	}
	
	public int downloadingCnt() {
		updateCounts();
		return downloadingCnt;
	}
	
	/**
	 * Starts at most one fetch: the first pack, in configured order, whose cached state is
	 * NOT_INSTALLED. Returns whether a fetch was started. onAssetDownloadSucceeded calls this
	 * again, which chains the downloads.
	 */
	public boolean fetchNext() {
		updateCounts();
		for (String aPack : assetPackNames) {
			AssetPackState state = assetPackStates.get(aPack);
			if (state == null) continue;
			if (state.status() == AssetPackStatus.NOT_INSTALLED) {
				Log.d(TAG, "fetchNext: fetching " + aPack);
				assetPackManager.fetch(Collections.singletonList(aPack))
					.addOnCompleteListener(new AssetPack.AssetPackStatusCompleteListener("fetch: ", aPack));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks Play pack locations, not the cached states.
	 */
	public ArrayList<String> getUndownloadedPacks() {
		ArrayList<String> undownloadedPacks = new ArrayList<String>();
		for (String aPack : assetPackNames) {
			if (!assetsDownloadedForPartialPath(aPack)) {
				undownloadedPacks.add(aPack);
			}
		}
		return undownloadedPacks;
	}
		
	/**
	 * Returns entry names for a directory, or a one-element array holding the original aDir
	 * argument when the path is a file. APK_ASSETS packs are listed through the AssetManager using
	 * the pack-relative path; other packs are listed on disk under the pack's assets path. Returns
	 * null when the pack has no location, the path is missing, or listing fails.
	 */
	public String[] getAssetsForDir(String aDir) {
		final AssetPackLocation asLoc = assetPackManager.getPackLocation(assetPackFromAsset(aDir));
		if (asLoc == null) {
			return null;
		}
		
		try {
			String path = pathFromAssetPack(aDir);
			if (asLoc.packStorageMethod() == AssetPackStorageMethod.APK_ASSETS) {
				return assetManager.list(path);
			} else {
				File q = new File(asLoc.assetsPath(), path);
				if (q.isDirectory()) {
					return q.list();
				} else if (q.isFile()) {
					String[] ret = new String[1];
					ret[0] = aDir;
					return ret;
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "getAssetsForDir: can't list files for " + aDir);
			System.out.println(e);
		} catch (SecurityException e) {
			Log.d(TAG, "getAssetsForDir: can't access " + aDir);
			System.out.println(e);
		}
		return null;
	}
	
	/**
	 * Every path here ends the process. Insufficient storage with a live activity first shows a
	 * dialog, and every way out of it exits; any other error exits at once.
	 */
	private void onAssetDownloadFailed(String assetPack, int errorCode) {
		// dismiss progressDialog if needed
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		SkySafariActivity activity = SkySafariActivity.currentInstance;
		if (errorCode == AssetPackErrorCode.INSUFFICIENT_STORAGE && activity != null) {
			// calculate required space
			long totalSize = 0;
			for (AssetPackState state : assetPackStates.values()) {
				totalSize += state.totalBytesToDownload();
			}

			String msg = String.format(activity.getString(R.string.generic_app_notenoughspacemessage), totalSize/1024);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.generic_app_downloadproblem);
			builder.setMessage(msg);
			builder.setNegativeButton(R.string.generic_app_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					System.exit(-1);
				}				
			});
			AlertDialog dialog = builder.create();
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						System.exit(-1);
					}
					return false;
				}
			});
			// Dismissal exits too, so the dialog offers no way back into the app.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					System.exit(-1);					
				}
			});
			dialog.show();
			// Fetched after show, since the dialog's buttons are created when it is first shown.
			Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
			Utility.colorize(cancelButton.getRootView(),true,false);
			activity.currentDialog = dialog;
		} else {
			System.exit(-1);
		}
	}
	
	private void onAssetDownloadSucceeded(String assetPack) {
		updateCounts();

		// The next fetch is started before the check below. Because NOT_INSTALLED counts as
		// downloading, downloadingCnt stays non-zero until every pack is completed or in a
		// won't-download state.
		fetchNext();
		
		if (downloadingCnt == 0 && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		} else {
			// With nothing left downloading and no dialog, this update shows nothing because of
			// its own downloadingCnt guard.
			onAssetDownloadUpdate(assetPack);
		}
		
		SkySafariActivity skySafariActivity = SkySafariActivity.currentInstance;
		// Runs once no pack remains to download: refreshes chart assets when the chart pointer is
		// non-zero, loads settings if they are absent or were loaded without assets, then redraws.
		if (downloadingCnt == 0 && skySafariActivity != null) {
				// let's go ahead and refresh assets
				if (SkyChart.getCSkyChartPtr() != 0L) {
						SkyChart.refreshAssets(skySafariActivity);
					SkyChart.setNeedsComputation(true);
				}
				
				// if settings weren't loaded earlier, let's load them
				if (!skySafariActivity.settings.isSettingsLoaded() ||
						skySafariActivity.settings.isSettingsLoadedWithoutAssets()) {
					if (CommonActivity.PLUTO_SAFARI || CommonActivity.SKY_WEEK) {
						// pick up its settings from intent, if available
						if (skySafariActivity.settingsFileFromIntent != null) {
							File path = new File(skySafariActivity.settingsFileFromIntent);
			    			skySafariActivity.settings.readFromFile(path);
			    			path.delete();
			    			skySafariActivity.settingsFileFromIntent = null;
						}
					} else {
						skySafariActivity.settings.readFromDefaults(); 
					}
				}
				skySafariActivity.chartView.setNeedsDisplay();
				
				// SKY_PORTAL first shows quick help, and SKY_WEEK stops there. Otherwise the saved
				// last orbit update time is removed, with commit writing synchronously, before the
				// orbital element check and post-license tasks run.
				DialogInterface.OnClickListener onDismiss =
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SkySafariActivity activity = SkySafariActivity.currentInstance;
							if (CommonActivity.SKY_PORTAL) {
								activity.showCEQuickHelp();
							}
							if (CommonActivity.SKY_WEEK) {
								return;
							}
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
							SharedPreferences.Editor editor = settings.edit();
							editor.remove(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY);
							editor.commit();
							activity.doOrbitalElementCheck();

							activity.doPostLicenseTasks();
						}
					};
				// The alert appears only if monitoring was started; the activity itself handles
				// its dismissal.
				if (readyForProgressDialog) {
					AlertDialog dialog = Utility.showAlert(skySafariActivity, skySafariActivity.getString(R.string.assetupdater_additionaldatainuse),
							onDismiss);
					dialog.setOnDismissListener(skySafariActivity);
					skySafariActivity.currentDialog = dialog;
				}
		}
	}
	
	private void onAssetDownloadUpdate(String assetPack) {
		// Totals cover every cached state, including completed and synthetic ones. nextTotal
		// weights each pack's size by its transfer percentage: a 2000-byte pack at 25% contributes
		// 500.
		long totalBytes = 0, totalDownloaded = 0, nextTotal = 0;
		for (AssetPackState aState : assetPackStates.values()) {
			totalBytes += aState.totalBytesToDownload();
			totalDownloaded += aState.bytesDownloaded();
			nextTotal += aState.totalBytesToDownload() * aState.transferProgressPercentage() / 100;
		}
		// progress is measured in KiB so that the dialog's int values hold large packs
		totalBytes /= 1024;
		totalDownloaded /= 1024;
		nextTotal /= 1024;
		
		Activity mainActivity;
		// Falls back to the last created activity when none is current.
		if (CommonActivity.currentActivity != null) {
			mainActivity = CommonActivity.currentActivity;
		} else {
			mainActivity = CommonActivity.lastCreatedActivity;
		}
		
		if (mainActivity != null && downloadingCnt > 0 && readyForProgressDialog) {
			if (progressDialog == null) {
				// Sets the baseline on creation. If 300 KiB were already downloaded, the bar
				// starts from 0 instead of 300. The dialog cannot be cancelled and hides its
				// numeric counter.
				startingDownloadByteCount = (int) totalDownloaded;
				downloadProgressByteCount = 0;
				progressDialog = new SSProgressDialog(mainActivity);
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgressNumberFormat("");
			}

			// Uses the plural format with the count, replaced by the singular string when exactly
			// one pack is downloading.
			String dialogTitle = String.format(mainActivity.getString(R.string.assetupdater_downloadingCnt_plural), downloadingCnt);
			if (downloadingCnt == 1) {
				dialogTitle = mainActivity.getString(R.string.assetupdater_downloadingCnt);
			}
			progressDialog.setTitle(dialogTitle);

			// measure progress relative to what was already downloaded when the dialog appeared
			totalDownloaded -= startingDownloadByteCount;
			totalBytes -= startingDownloadByteCount;
			// Download bytes count fully and transfer progress adds a tenth on top, matching the
			// 1.1 scale of the maximum below. Example with nothing downloaded when the dialog
			// opened: 1000 of 1000 KiB downloaded and transfer at 50% gives 1000 + 500/10 = 1050
			// of a maximum 1100; at 100% transfer it reaches 1100.
			nextTotal = totalDownloaded + (nextTotal - startingDownloadByteCount) / 10;
			
			// the displayed progress never moves backwards
			if (nextTotal > downloadProgressByteCount) {
				downloadProgressByteCount = (int) nextTotal;
			}
			
			// Cast to int after scaling the remaining KiB by 1.1; 1000 remaining KiB gives 1100.
			progressDialog.setMax((int)(totalBytes*1.1));
			progressDialog.setProgress(downloadProgressByteCount);
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
	    	Log.d(TAG, String.format("onAssetDownloadUpdate: " + assetPack + ":" +
    				 " downloaded = %d, total = %d, starting = %d", totalDownloaded, totalBytes, startingDownloadByteCount));
		}
	}
	
	public void onAssetPackStateUpdate(final AssetPackState assetState) {
	    // The state is stored and counted before dispatch, so the progress, success and failure
	    // handlers see current counts.
	    assetPackStates.put(assetState.name(), assetState);
	    updateCounts();
	    
	    switch (assetState.status()) {
	    case AssetPackStatus.PENDING:
	    	Log.d(TAG, "onAssetPackStateUpdate: " + assetState.name() + ": Pending");
	    	onAssetDownloadUpdate(assetState.name());
	    	break;
	    case AssetPackStatus.DOWNLOADING:
	    	Log.d(TAG, String.format("onAssetPackStateUpdate: " + assetState.name() + ": downloading, " +
	    			"percent done = %.2f", assetState.bytesDownloaded() * 100. / assetState.totalBytesToDownload()));
	    	onAssetDownloadUpdate(assetState.name());
	    	break;
	    case AssetPackStatus.TRANSFERRING:
	    	Log.d(TAG, String.format("onAssetPackStateUpdate: " + assetState.name() + ": transferring," +
    				 " percent done = %d", assetState.transferProgressPercentage()));
	    	onAssetDownloadUpdate(assetState.name());
    		break;
	    case AssetPackStatus.COMPLETED:
	    	Log.d(TAG, "onAssetPackStateUpdate: " + assetState.name() + ": Ready to Use");
	    	onAssetDownloadSucceeded(assetState.name());
	    	break;
	    case AssetPackStatus.FAILED:
	    	Log.e(TAG, String.format("onAssetPackStateUpdate: %s: download failed with %d", assetState.name(), assetState.errorCode()));
	    	onAssetDownloadFailed(assetState.name(), assetState.errorCode());
	    	break;
	    case AssetPackStatus.CANCELED:
	    	Log.d(TAG, "onAssetPackStateUpdate: " + assetState.name() + ": Cancelled");
	    	// A cancelled download goes through the failure path, which ends the process.
	    	onAssetDownloadFailed(assetState.name(), assetState.errorCode());
	    	break;
	    case AssetPackStatus.WAITING_FOR_WIFI:
	    	Log.d(TAG, "onAssetPackStateUpdate: " + assetState.name() + ": Waiting for WIFI");
	    	
			Activity mainActivity;
			if (CommonActivity.currentActivity != null) {
				mainActivity = CommonActivity.currentActivity;
			} else {
				mainActivity = CommonActivity.lastCreatedActivity;
			}
			// Asks once for permission to use cellular data. Denial is handled as a failure;
			// acceptance is only logged.
			if (!waitForWifiConfirmationShown && mainActivity != null) {
				assetPackManager
				.showCellularDataConfirmation(mainActivity)
				.addOnSuccessListener(new OnSuccessListener<Integer>() {
				  @Override
				  public void onSuccess(Integer resultCode) {
				    if (resultCode == Activity.RESULT_OK) {
				      Log.d(TAG, "Confirmation dialog has been accepted.");
				    } else if (resultCode == Activity.RESULT_CANCELED) {
				      Log.d(TAG, "Confirmation dialog has been denied by the user.");
				      onAssetDownloadFailed(assetState.name(), assetState.errorCode());
				    }
				  }
				});
				waitForWifiConfirmationShown = true;
			}
    		break;
	    case AssetPackStatus.NOT_INSTALLED:
	    	Log.d(TAG, "onAssetPackStateUpdate: " + assetState.name() + ": Has not started download" );
	    	break;
	    default:
	    	Log.d(TAG, "onAssetPackStateUpdate: " + assetState.name() + ": status = " + assetState.status());
	    	break;
	    }
	}

	/**
	 * The pack is resolved from the pack-relative path. Play's asset location gives a file, an
	 * offset and a size, and a read-only descriptor covers just that slice. Returns null for an
	 * unknown pack, a missing asset, or an open error. The caller owns the returned descriptor and
	 * should close it.
	 */
	public AssetFileDescriptor openFd(String aDir) {
		String path = pathFromAssetPack(aDir);
		String assetPack = assetPackFromAsset(path);
		if (assetPack == null) return null;

		final AssetLocation asLoc  = assetPackManager.getAssetLocation(assetPack, path);
		if (asLoc == null) {
			return null;
		}
		
		try {
		  ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(asLoc.path()), ParcelFileDescriptor.MODE_READ_ONLY);
		  if (pfd != null) {
			  AssetFileDescriptor afd = new AssetFileDescriptor(pfd, asLoc.offset(), asLoc.size());
			  return afd;
		  }
		} catch (IOException e) {
			Log.d(TAG, "openFd: failed to open " + path);
			System.out.println(e);
		}
		return null;
	}
	
	public void logStatuses() {
		// Recounting first ensures every configured pack has a cached state, so the lists cover
		// all of them.
		updateCounts();
		
		ArrayList<String> downloaded = new ArrayList<String>();
		ArrayList<String> downloading = new ArrayList<String>();
		ArrayList<String> wontDownload = new ArrayList<String>();
		
		for (String aPack : assetPackNames) {
			AssetPackState state = assetPackStates.get(aPack);
			if (state == null) {
				continue;
			}
			
			// Uses the same grouping as updateCounts, but collects names for the debug log.
			switch (state.status()) {
		    case AssetPackStatus.COMPLETED:
		    	downloaded.add(aPack);
		    	break;
		    case AssetPackStatus.FAILED:
		    case AssetPackStatus.CANCELED:
		    case AssetPackStatus.WAITING_FOR_WIFI:
		    	wontDownload.add(aPack);
		    	break;
		    case AssetPackStatus.PENDING:
		    case AssetPackStatus.DOWNLOADING:
		    case AssetPackStatus.TRANSFERRING:		    	
		    case AssetPackStatus.NOT_INSTALLED:
		    	downloading.add(aPack);
		    	break;
			}
		}
    	Log.d(TAG, "logStatuses: downloaded = " + downloaded);
    	Log.d(TAG, "           : wontDownload = "  + wontDownload);
    	Log.d(TAG, "           : downloading = " + downloading);	
	}
	
	/**
	 * Besides counting, this inserts a synthetic state for any pack without one, so after the
	 * first call every configured name has an entry. Statuses not listed below fall into none of
	 * the three counts.
	 */
	private void updateCounts() {
		downloadingCnt = 0;
		wontDownloadCnt = 0;
		downloadedCnt = 0;
		
		for (final String aPack : assetPackNames) {
			AssetPackState state = assetPackStates.get(aPack);
			
			int fakeStatus = -1;
			if (state == null) {
				// no state known yet: derive one from whether the pack is installed
				if (assetPackManager.getPackLocation(aPack) != null) {
					fakeStatus = AssetPackStatus.COMPLETED;
				} else {
					fakeStatus = AssetPackStatus.NOT_INSTALLED;
				}
				 
				final int finalStatus = fakeStatus;
				// Synthetic states report zero bytes and error code 0, so they add nothing to
				// progress or storage totals.
				state = new AssetPackState(){
						@Override public String name() {return aPack;}
						@Override public int status() {return finalStatus;}
						@Override public long totalBytesToDownload() {return 0;}
						@Override public long bytesDownloaded() {return 0;}
						@Override public int errorCode() {return 0;};
						@Override public int a() {return 0;}
						@Override public String b() {return null;}
						@Override public int transferProgressPercentage() {return 0;};
					};
					assetPackStates.put(aPack, state);
			}
			
			switch (state.status()) {
		    case AssetPackStatus.COMPLETED:
		    	downloadedCnt++;
		    	break;
		    case AssetPackStatus.FAILED:
		    case AssetPackStatus.CANCELED:
		    case AssetPackStatus.WAITING_FOR_WIFI:
		    	wontDownloadCnt++;
		    	break;
		    case AssetPackStatus.PENDING:
		    case AssetPackStatus.DOWNLOADING:
		    case AssetPackStatus.TRANSFERRING:		    	
		    case AssetPackStatus.NOT_INSTALLED:
		    	downloadingCnt++;
		    	break;
			}
		}		
	}
	
	/**
	 * Dismisses the snackbar once nothing is downloading. A new one is shown only when the message
	 * text changes, so repeated calls with the same count do not re-show it. It needs the
	 * activity's chartView as its anchor.
	 */
	void updateSnackBar() {
		updateCounts();
		if (downloadingCnt == 0 && snackBar != null) {
			snackBar.dismiss();
			snackBar = null;
			return;
		}
		if (downloadingCnt == 0) return;
		SkySafariActivity skySafariActivity = SkySafariActivity.currentInstance;
		if (skySafariActivity == null || skySafariActivity.chartView == null) {
			return;
		}
		
		String msg;
		if (downloadingCnt == 1) {
			msg = skySafariActivity.getString(R.string.assetupdater_downloadingCnt);
		} else {
			msg = String.format(skySafariActivity.getString(R.string.assetupdater_downloadingCnt_plural), downloadingCnt);
		}
		if (snackBarMsg == null || !snackBarMsg.equals(msg)) {
			snackBar = Snackbar.make(skySafariActivity, skySafariActivity.chartView, msg, Snackbar.LENGTH_LONG);
			snackBar.show();
			snackBarMsg = msg;
		}		
	}
		
	/**
	 * Feeds the results of getPackStates and fetch tasks into onAssetPackStateUpdate. callerName
	 * prefixes the log message and decides error handling: only names starting with "fetch"
	 * trigger it.
	 */
	private class AssetPackStatusCompleteListener implements OnCompleteListener<AssetPackStates> {
		private String callerName = "";
		private String assetPackName = "";
		
		public AssetPackStatusCompleteListener(String str, String aPack) {
			callerName = str;
			assetPackName = aPack;
		}
		@Override
		public void onComplete(Task<AssetPackStates> task) {
			try {
				// getResult throws RuntimeExecutionException when the task failed.
				for (AssetPackState state : task.getResult().packStates().values()) {
					onAssetPackStateUpdate(state);
				}
			} catch (RuntimeExecutionException e) {
				// Handle errors: record the pack as failed
				AssetPackState state = new AssetPackState() {
					@Override public int a() {return 0;}
					@Override public long bytesDownloaded() {return 0;}
					@Override public String b() {return null;}
					@Override public int errorCode() {return 0;}
					@Override public String name() {return assetPackName;}
					@Override public int status() {return AssetPackStatus.FAILED;}
					@Override public long totalBytesToDownload() {return 0;}
					@Override public int transferProgressPercentage() {return 0;}
				};
				// Stored directly, so the counts now treat the pack as won't-download, and
				// fetchNext skips it.
				assetPackStates.put(assetPackName, state);
						
				Log.d(TAG, callerName + e.getMessage());
				// A failed fetch ends the download; a failed state query only records the pack.
				if (callerName.startsWith("fetch"))
					onAssetPackStateUpdate(state);
			}
		}	
	}
	
}
