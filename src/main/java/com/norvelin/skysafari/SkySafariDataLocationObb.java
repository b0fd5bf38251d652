/*
 * Represents one OBB zip archive as a data location. The constructor looks up the stub in the file
 * config to get its name, size, version and download URL. initialize opens the archive only once
 * the file on disk has exactly the configured size. Readiness means the archive is open; until
 * then lookups yield null and listings yield an empty array.
 */
package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

class SkySafariDataLocationObb extends SkySafariDataFileConfig implements SkySafariDataLocation {

  private static String TAG = "SkySafariDataLocationObb";

  public String    stub;
  public String    fileName;
  public int       fileSize;
  public int       versionCode;

  // the ZipResourceFile initialized with the OBB file
  public ZipResourceFile zipResource;

  // the downloaded OBB file
  private File     obbFile;

  public String    downloadURL;

  /**
   * An unknown stub leaves obbFile and downloadURL null and fileSize zero, so the location never
   * becomes ready and has no target file.
   */
  public SkySafariDataLocationObb(String locationID, File obbDestDir) {
    if (locationID == null || obbDestDir == null) {
      fileName = "invalid obb file";
      return;
    }

    stub = locationID;

    int fileIndex = Arrays.asList(OBB_STUBS).indexOf(stub);
    if (fileIndex >= 0) {
      fileName    = FILENAME_FOR_OBB_STUB[fileIndex];
      fileSize    = SIZE_FOR_OBB_STUB[fileIndex];
      versionCode = VERSION_CODE_FOR_OBB_STUB[fileIndex];

      this.obbFile = new File(obbDestDir, this.fileName);

      Uri downLoc = Uri.parse(SkySafariDataFileConfig.SERVER_URL);
      // The file name is appended to the server base URL as an encoded path segment.
      this.downloadURL = Uri.withAppendedPath(downLoc, this.fileName).toString();
    }
  }

  /**
   * Opens the archive at most once. A missing or partly downloaded file leaves zipResource null,
   * so a later call can try again.
   */
  private ZipResourceFile createZipResource() throws IOException {
    if (this.zipResource == null && this.obbFile != null) {
      if (this.isDownloaded()) {
        this.zipResource = new ZipResourceFile(this.obbFile.getPath());
      }
    }

    return this.zipResource;
  }

  public boolean isDownloaded() {
    if (this.obbFile == null) {
      return false;
    }

    boolean fileExists = this.obbFile.exists();

    if (fileExists) {
      // a completely downloaded file must be correctly sized
      if (this.obbFile.length() != this.fileSize) {
        fileExists = false;
      }
    }
    return fileExists;
  }

  /**
   * A failure to open is only logged; the location stays unready and is queued again on the next
   * download.
   */
  public void initialize() {
    try {
      createZipResource();
    } catch (IOException e) {
      Log.i(TAG, "initialize: can't open " + fileName);
    }
  }

  public boolean isReady() {
    return zipResource != null;
  }

  public AssetFileDescriptor openFdForAssetAtPath(String path) throws IOException {
    if (zipResource == null) {
      Log.w(TAG, "openFdForAssetAtPath: no zip for " + path);
      return null;
    }

    AssetFileDescriptor fd = zipResource.getAssetFileDescriptor(path);
    if (fd == null) {
      Log.v(TAG, "openFdForAssetAtPath: failed to open " + path);
    }

    return fd;
  }

  /**
   * Returns only the last path component of each entry under path, not the full entry names.
   */
  public String[] listAssetsForDir(String path) {
    if (zipResource != null) {
      ArrayList<String> list = new ArrayList<String>();

      ZipResourceFile.ZipEntryRO[] entries = zipResource.getEntriesAt(path);
      for (int i = 0; i < entries.length; i++) {
        list.add(Utility.lastPathComponent(entries[i].mFileName));
      }

      return list.toArray(new String[0]);
    }

    return new String[0];
  }

  // returns null if no file is required

  public File getTargetFile() {
    return obbFile;
  }

  public String getDownloadURL() {
    return downloadURL;
  }

  public long getFileSize() {
    return fileSize;
  }

}
