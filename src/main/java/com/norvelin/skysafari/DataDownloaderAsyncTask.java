/*
 * An abstract background task that downloads a queued list of URLs to files, one after another. It
 * reports progress against the sum of the expected sizes to an optional SSProgressDialog. Callers
 * queue files with addFile, and may attach a dialog with setProgressDialog, before the task runs.
 * doInBackground returns TRUE only if every file downloads without an exception; handling the
 * result is left to subclasses.
 */
package com.norvelin.skysafari;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

abstract class DataDownloaderAsyncTask extends AsyncTask<Void, Long, Boolean>
{
    private static final String TAG = "DataDownloaderAsyncTask";

    /**
     * Length reported by the server for the URL being fetched, or -1 when the server gives none.
     */
    private long contentLength = 0;
    protected SSProgressDialog downloadProgressDialog;
    /**
     * Sum of the expected sizes passed to addFile; it is the denominator for the progress
     * percentage.
     */
    private long totalContentLength = 0;
    private ArrayList<FileDownload> filesToDownload;

    public void setProgressDialog(SSProgressDialog progressDialog)
    {
        downloadProgressDialog = progressDialog;
    }

    private class FileDownload
    {
        String          sourceURL;
        File            targetFile;
        long            expectedFileSize;

        FileDownload(String url, File file, long expectedSize)
        {
            sourceURL = url;
            targetFile = file;
            expectedFileSize = expectedSize;
        }
    }

    /**
     * Queues files in order. The expected size counts only toward progress and is never checked
     * against the real size.
     */
    public void addFile(String sourceURL, File targetFile, long expectedFileSize)
    {
        if (filesToDownload == null)
            filesToDownload = new ArrayList<FileDownload>();
        totalContentLength += expectedFileSize;
        FileDownload fd = new FileDownload(sourceURL, targetFile, expectedFileSize);
        filesToDownload.add(fd);
    }

    /**
     * Stops at the first failure, so later files are not tried. cumulativeBytes grows by each
     * file's expected size, not its real size, so each file's progress starts at the predicted
     * offset.
     */
    protected Boolean doInBackground(Void... params)
    {
        long cumulativeBytes = 0;
        for (FileDownload fd : filesToDownload)
        {
            boolean b = downloadURL(fd.sourceURL, fd.targetFile.getAbsolutePath(), cumulativeBytes);
            if (!b)
                return Boolean.FALSE;
            cumulativeBytes += fd.expectedFileSize;
        }
        return Boolean.TRUE;
    }

    protected void onProgressUpdate(Long... progress)
    {
        if (downloadProgressDialog != null)
        {
            // The multiplication comes before the division, in long arithmetic. For example, max
            // 100 with 3,000,000 of 12,000,000 bytes gives 25.
            int progressPct = (int) (downloadProgressDialog.getMax() * progress[0] / totalContentLength);
            downloadProgressDialog.setProgress(progressPct);
        }
    }

    /**
     * Returns false on any exception. Otherwise it returns true, even when a cancel ends the loop
     * early and leaves a partial file at pathOnSD.
     */
    protected boolean downloadURL(String url, String pathOnSD, long startSize)
    {
        boolean result = true;

        try
        {
            URL u = null;

            long totalBytesDownloadedForURL = 0;

            // This static setting applies to every HttpURLConnection in the process, not only this
            // one.
            HttpURLConnection.setFollowRedirects(true);

            u = new URL(url);

            // Set up the initial connection
            URLConnection connection = u.openConnection();

            if (connection instanceof HttpURLConnection)
            {
                // Follow any redirects from the server
                ((HttpURLConnection)connection).setInstanceFollowRedirects(true);
            }

            contentLength = connection.getContentLength();
            Log.i(TAG, "Downloading " + contentLength + " bytes");

            InputStream input = new BufferedInputStream(connection.getInputStream(), 16 * 1024);
            OutputStream output = null;
            try
            {
            output = new FileOutputStream(pathOnSD);

            final int kBufferSize = 16 * 1024;

            byte[] data = new byte[kBufferSize];

            long lastUpdateTime = 0;

            while (true)
            {
                // See if the user has canceled us.  If so, just exit.
                if (isCancelled())
                    break;

                int count = input.read(data, 0, kBufferSize);
                if (count == -1)
                    break;

                totalBytesDownloadedForURL += count;
                output.write(data, 0, count);

                long now = System.currentTimeMillis();
                if (now - lastUpdateTime > 1000)
                {
                    lastUpdateTime = now;
                }
                long totalBytesDownloadedSoFar = startSize + totalBytesDownloadedForURL;
                // Progress is published after every read, each read being up to 16 KB.
                publishProgress(totalBytesDownloadedSoFar);
            }

            output.flush();
            }
            finally
            {
                // The nested finally closes the input even if closing the output throws.
                try
                {
                    if (output != null)
                        output.close();
                }
                finally
                {
                    input.close();
                }
            }

            // Log when the received length differs from the expected one
            File f = new File(pathOnSD);
            long fileLength = f.length();
            // A length mismatch is only logged and does not fail the download; a missing server
            // length of -1 is always logged.
            if (fileLength != contentLength)
                Log.i(TAG, "Download file: expected length = " + contentLength + "; received length = : " + fileLength);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = false;
        }

        return result;
   }
}
