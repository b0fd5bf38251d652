package com.norvelin.skysafari;

/**
 * A Digitized Sky Survey image request: the display size in pixels, the image field in arc
 * minutes, and where the image comes from and is cached.
 */
public class DSS_DownloadInfo
{
    public int displayWidth;
    public int displayHeight;
    public float imageWidth;
    public float imageHeight;
    public String objectName;
    public String downloadUrl;
    public String imagePath;
}
