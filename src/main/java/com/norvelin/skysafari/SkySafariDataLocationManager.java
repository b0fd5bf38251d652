/*
 * Builds one location for each distinct location id in the module config, plus a map from each
 * module name to its id. It answers which location owns an asset path by matching the path's
 * second segment, or failing that its first, against module names.
 * locationsPrepareAndAddToTaskIfNecessary re-initializes every location and recounts those not
 * ready along with their total size, optionally queueing them for download. locationsReady and
 * locationsUnreadySize report that latest count. initialize must run before any other method,
 * because the maps are created there.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/*
Maps data modules to the locations that provide them.
*/
class SkySafariDataLocationManager {
  private static final String TAG = "SkySafariDataLocationManager";

  private static boolean BY_PASS_ASSET_CHECK = false;

  /**
   * Initial value of both counters, so locationsReady stays false until the first scan.
   */
  public static final int SSDL_UNINITIALIZED = -1;

  private final Context context;
  private File obbDir;

  private int needsDownloadCnt  = SSDL_UNINITIALIZED;
  private int needsDownloadSize = SSDL_UNINITIALIZED;

  private HashMap<String, String> dataModuleNames;
  private HashMap<String, SkySafariDataLocation> dataLocations;

  public SkySafariDataLocationManager(Context appContext, File obbDestDir) {

    this.context = appContext;
    this.obbDir = obbDestDir;

  }

  /**
   * Deletes each entry in the OBB folder whose absolute path matches no location's target file.
   * Asset locations have no target, so they protect nothing.
   */
  public void deleteStaleFilesFromObbDir() {

    // delete OBB files that are stale
    File files[] = obbDir.listFiles();

    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        String filePathToTest = files[i].getAbsolutePath();

        boolean noLocationFileOverlap = true;
        Iterator<SkySafariDataLocation> iter = dataLocations.values().iterator();
        while (noLocationFileOverlap && iter.hasNext()) {
          SkySafariDataLocation dataLoc = iter.next();
          File dataLocFile = dataLoc.getTargetFile();

          if (dataLocFile != null
                  && filePathToTest.equals(dataLocFile.getAbsolutePath())) {
            noLocationFileOverlap = false;
          }
        }

        if (noLocationFileOverlap) {
          files[i].delete();
        }
      }
    }

  }

  /**
   * When several modules share a location id, only the first one's type decides the kind of
   * location. An unknown type adds no location, so those modules resolve to null.
   */
  void initialize() {
    dataModuleNames = new HashMap<String, String>();
    dataLocations = new HashMap<String, SkySafariDataLocation>();

    boolean obbDestDirCreated = false;
    for (int i = 0; i < SkySafariDataModuleConfig.MODULE_NAMES.length; i++) {
      String moduleName = SkySafariDataModuleConfig.MODULE_NAMES[i];
      String locationId = SkySafariDataModuleConfig.LOCATION_ID_FOR_MODULE[i];

      // add module and loc id to the list
      dataModuleNames.put(moduleName, locationId);

      // first time locationId has occurred, so add the location
      SkySafariDataLocation dataLoc;
      if (dataLocations.get(locationId) == null) {
        String locationType = SkySafariDataModuleConfig.LOCATION_TYPE_FOR_MODULE[i];
        if (locationType.equals(SkySafariDataLocation.LOCATION_TYPE_OBB)) {
          if (!obbDestDirCreated) {
            // mkdirs returns false when the folder already exists, in which case the call repeats
            // for each later new OBB location.
            obbDestDirCreated = this.obbDir.mkdirs();
          }
          dataLoc = new SkySafariDataLocationObb(locationId, this.obbDir);

          dataLocations.put(locationId, dataLoc);
        } else if (locationType.equals(SkySafariDataLocation.LOCATION_TYPE_ASSETS)) {
          dataLoc = new SkySafariDataLocationAssets(this.context);
          dataLocations.put(locationId, dataLoc);
        }
      }
    }

    locationsPrepare();
  }

  public SkySafariDataLocation locationFromAssetPath(String assetPath) {
    SkySafariDataLocation dataLocation = null;

    String moduleName = moduleNameFromAssetPath(assetPath);
    if (moduleName != null) {
      String locationId = dataModuleNames.get(moduleName);
      if (locationId != null) {
        dataLocation = dataLocations.get(locationId);
      }
    }

    return dataLocation;
  }

  public boolean locationsReady() {
    return needsDownloadCnt == 0;
  }

  public boolean locationReadyForAssetPath(String assetPath) {
    SkySafariDataLocation dataLocation = locationFromAssetPath(assetPath);
    return dataLocation != null && dataLocation.isReady();
  }

  public void locationsPrepare() {
    locationsPrepareAndAddToTaskIfNecessary(null);
  }

  /**
   * Resets both counters and initializes every location, so a newly completed OBB file gets
   * opened. Each unready location is counted and its size summed; when a task is given, it is also
   * queued with its URL, file and size. Returns the unready count.
   */
  public int locationsPrepareAndAddToTaskIfNecessary(DataDownloaderAsyncTask task) {

    needsDownloadCnt = 0;
    needsDownloadSize = 0;

    Iterator<SkySafariDataLocation> iter = dataLocations.values().iterator();
    while (iter.hasNext()) {
      SkySafariDataLocation dataLoc = iter.next();
      dataLoc.initialize();

      if (!dataLoc.isReady()) {
        if (task != null) {
          task.addFile(dataLoc.getDownloadURL(), dataLoc.getTargetFile(), dataLoc.getFileSize());
        }

        needsDownloadCnt++;
        needsDownloadSize += dataLoc.getFileSize();
      }
    }

    return needsDownloadCnt;
  }

  public int locationsUnreadyCnt() {
    return needsDownloadCnt;
  }

  public long locationsUnreadySize() {
    return needsDownloadSize;
  }

  /**
   * Prefers the second segment when it names a module, else the first, and returns null if neither
   * does. For data/settings/map/earth0.png this gives settings if settings is a module, else data
   * if that is one.
   */
  private String moduleNameFromAssetPath(String filePath) {
    // example file path: data/settings/map/earth0.png

    if (filePath == null) {
      return null;
    }

    // remove prefix
    if (filePath.startsWith(SkySafariData.SKYSAFARIDATA_PREFIX)) {
      filePath = filePath.substring(SkySafariData.SKYSAFARIDATA_PREFIX.length());
    }

    // split path into segments (e.g. [data,settings,map,earth0.png])
    String[] segments = filePath.split("/");

    // Only a path made entirely of slashes splits into no segments.
    if (segments.length == 0) {
      return null;
    }

    String moduleNameFromSegment0 = segments[0]; // get "data"
    String moduleNameFromSegment1 = null;

    if (segments.length > 1) {
      moduleNameFromSegment1 = segments[1];

      if (dataModuleNames.containsKey(moduleNameFromSegment1)) {
        Log.v(TAG, "dataModuleFromAsset " + moduleNameFromSegment1);
      } else {
        moduleNameFromSegment1 = null;
      }
    }

    if (moduleNameFromSegment1 == null && dataModuleNames.containsKey(moduleNameFromSegment0)) {
      return moduleNameFromSegment0;
    }

    return moduleNameFromSegment1;
  }
}
