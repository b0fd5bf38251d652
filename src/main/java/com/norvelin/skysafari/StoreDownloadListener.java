package com.norvelin.skysafari;

import android.app.Fragment;

/**
 * The screen a StoreDataDownloader works for: the download runs in its fragment's activity, and
 * it is told when the download has finished.
 */
public interface StoreDownloadListener
{
    Fragment getFragment();

    void downloadFinished();
}
