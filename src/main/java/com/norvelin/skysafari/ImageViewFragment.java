/*
 * Shows a single image over a black background and closes when tapped. An http or https uri is
 * downloaded by DownloadImageTask into the cache directory under a cancellable spinner. Any other
 * uri is read by its path as a zip resource and shown at once. A failed or cancelled download
 * closes with all set to true, which outside the Pluto browser pops more than just this screen.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageViewFragment extends Fragment implements View.OnClickListener {
    /**
     * Must be set by the caller before onCreateView runs, which reads it without a null check.
     */
    Uri                 uri;
    ImageView           imageView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        String scheme;
        InputStream is;
        BitmapDrawable bd;

        view = inflater.inflate(R.layout.image_view, container, false);
        
        imageView = (ImageView)view.findViewById(R.id.imageView_imageView);
        imageView.setBackgroundColor(0xFF000000);
        scheme = uri.getScheme();
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            new DownloadImageTask(uri.toString()).execute();
        } else {
            is = Utility.inputStreamForZipResource(uri.getPath());
            // BitmapDrawable decodes the stream while it is being built, so the stream can be
            // closed straight afterwards.
            bd = new BitmapDrawable(is);
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
            imageView.setImageDrawable(bd);
        }

        Utility.colorize(view, true, false);
        // A tap anywhere on the image closes only this fragment.
        imageView.setOnClickListener(this);
         return view;
    }

    public void onClick(View v) {
        close(false);
    }

    /** Over the Pluto browser no chart is open: the picture leaves that screen's own fragments. */
    private void close(boolean all) {
        if (getActivity() instanceof PlutoBrowserActivity) getFragmentManager().popBackStack();
        else if (all) CommonFragment.popToFragmentNamed(null);
        else CommonFragment.popFragment();
    }

    private class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {
        private String                              url;
        private File                                localFile;
        private ProgressDialog                      progressDialog;
        private boolean                             canceled;
        
        public DownloadImageTask(String url) {
            this.url = url;
            // The cache file keeps only the last name segment of the URL path, so two URLs ending
            // in the same name share one file.
            this.localFile = new File(getActivity().getCacheDir(), new File(Uri.parse(url).getLastPathSegment()).getName());
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cancellable. Cancelling only sets the flag, which is
            // acted on once the task finishes.
            progressDialog = ProgressDialog.show(getActivity(), null,
                getString(R.string.imageview_downloadingimage), true, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                        canceled = true;
                    }
                });
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; its Boolean result decides what onPostExecute does.
            return Utility.downloadURL(url, localFile.getAbsolutePath(), null);
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            // A cancelled task closes without dismissing the dialog, since cancelling already
            // removed it. A failure shows a toast and closes the same way, while success loads the
            // cached file into the view.
            if (canceled) {
                close(true);
            } else {
                progressDialog.dismiss();
                if (success) {
                    imageView.setImageURI(Uri.fromFile(localFile));
                } else {
                    Toast.makeText(getActivity(), R.string.imageview_unabletodownload,
                        Toast.LENGTH_SHORT).show();
                    close(true);
                }
            }
        }
    }
}
