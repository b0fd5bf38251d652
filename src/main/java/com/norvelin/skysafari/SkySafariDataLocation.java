package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * A source of data files. A location that is not ready is queued for download with its target
 * file, URL and size.
 */
public interface SkySafariDataLocation {

  static final String LOCATION_TYPE_ASSETS = "assets";
  static final String LOCATION_TYPE_OBB    = "obb";

  void              initialize();
  boolean           isReady();

  String[]          listAssetsForDir(String assetPath);
  AssetFileDescriptor openFdForAssetAtPath(String assetPath) throws IOException;

  File              getTargetFile();        // returns null if no file is required
  String            getDownloadURL();       // returns null if no file is required
  long              getFileSize();

}
