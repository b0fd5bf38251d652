/*
 * Download settings for OBB files: a server base URL plus parallel arrays in which one index gives
 * a stub's file name, version code and size in bytes.
 */
package com.norvelin.skysafari;

public class SkySafariDataFileConfig {
  public static final String SERVER_URL = "https://ssdata.example/Android_OBBs/";

  public static final String[] OBB_STUBS = {
    "main",
  };

  public static final String[] FILENAME_FOR_OBB_STUB = {
    "main.3416.com.celestron.skyportal.obb",
  };

  public static final Integer[] VERSION_CODE_FOR_OBB_STUB = {
    3416,
  };

  public static final Integer[] SIZE_FOR_OBB_STUB = {
    322435119,
  };

}
