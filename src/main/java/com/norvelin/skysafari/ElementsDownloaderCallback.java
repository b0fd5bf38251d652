package com.norvelin.skysafari;

/**
 * Told when an ElementsDownloader has finished.
 */
public interface ElementsDownloaderCallback
{
    void elementsDownloadDone();
}
