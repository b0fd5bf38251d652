/*
 * Serves data bundled in the app's assets through the location interface. It is always ready and
 * never needs a download, so it has no target file or URL and reports size zero.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class SkySafariDataLocationAssets implements SkySafariDataLocation {
  private static String TAG = "SkySafariDataLocationAssets";

  private AssetManager assetManager;

  /**
   * A null context leaves assetManager null; opens then return null and listings return an empty
   * array.
   */
  public SkySafariDataLocationAssets(Context context) {
    if (context == null) {
      return;
    }

    assetManager = context.getAssets();
  }

  public void initialize() {
    return;
  }

  public boolean isDownloaded() {
    return true;
  }


  public boolean isReady() {
    return true;
  };

  /**
   * A missing asset is logged and returned as null; any other IOException reaches the caller.
   */
  public AssetFileDescriptor openFdForAssetAtPath(String path) throws IOException {
    AssetFileDescriptor fd = null;

    if (assetManager == null) {
      Log.w(TAG, "openFdForAssetAtPath: no assetManager for " + path);
    } else {
      try {
        fd = assetManager.openFd(path);
      } catch (FileNotFoundException e) {
        Log.e(TAG, "openFdForAssetAtPath: can't find " + path);
        System.out.println(e);
      }
    }

    return fd;
  }

  /**
   * Returns null, not an empty array, when the asset manager throws while listing.
   */
  public String[] listAssetsForDir(String path) {
    try {
      if (assetManager != null) {
        return assetManager.list(path);
      }
    } catch (IOException e) {
      Log.e(TAG, "listAssetsForDir: can't access " + path);
      System.out.println(e);
      return null;
    }

    return new String[0];
  }

  // returns null if no file is required

  public File getTargetFile() {
    return null;
  }

  public String getDownloadURL() {
    return null;
  }

  public long getFileSize() {
    return 0;
  }
}
