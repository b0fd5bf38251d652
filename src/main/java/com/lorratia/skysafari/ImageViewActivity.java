/*
 * Downloads run in DownloadImageTask, which saves the file into the cache directory behind a
 * cancelable progress dialog and then loads it from there. Bundled images are decoded on the main
 * thread from a zip resource stream.
 */
package com.lorratia.skysafari;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Displays an image which is either a resource bundled with the app
 * or an HTTP(S) URL, which will be downloaded. The image to display is specified by
 * the intent's URI data.
 */
public class ImageViewActivity extends Activity {

    ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageView = new ImageView(this);
        setContentView(imageView);
        imageView.setBackgroundColor(Color.BLACK);

        InputStream iStream;

        Intent intent = getIntent();
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        // The comparison is case-sensitive, so only "http" and "https" start a download; every
        // other scheme is looked up by its path among zip resources.
        if (scheme.equals("http") || scheme.equals("https")) {
            new DownloadImageTask(uri.toString()).execute();
        } else {
            iStream = Utility.inputStreamForZipResource(uri.getPath());
            try {
                BitmapDrawable bmDraw = new BitmapDrawable(iStream);
                imageView.setImageDrawable(bmDraw);
            } finally {
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        Utility.colorize(imageView.getRootView(), true, false);
    }

    private class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {

        private String url;
        private File localFile;
        private ProgressDialog progressDialog;
        private boolean canceled;

        public DownloadImageTask(String url) {
            this.url = url;
            // The cache file is named after the URL's last path segment, so two URLs that end in
            // the same name share one cache path.
            localFile = new File(getCacheDir(), Uri.parse(url).getLastPathSegment());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cancelable, so dismissing it with back triggers the
            // cancel listener below.
            progressDialog = ProgressDialog.show(ImageViewActivity.this, null,
                "Downloading Image...", true, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Only records the cancel; doInBackground keeps running, and the flag is read
                    // once the download returns.
                    canceled = true;
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            return Utility.downloadURL(url, localFile.getAbsolutePath(), null);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A cancelled download closes the activity whatever the result. The dialog is already
            // gone after a cancel, so it is not dismissed here.
            if (canceled) {
                finish();
            } else {
                progressDialog.dismiss();
                if (success) {
                    imageView.setImageURI(Uri.fromFile(localFile));
                } else {
                    // On failure the user sees a toast and the activity closes instead of leaving
                    // a blank black screen.
                    Toast.makeText(ImageViewActivity.this, "Unable to download image", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }
}
