package com.norvelin.skysafari;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.norvelin.skysafari.gpbl.GPBLManager;

import java.io.File;

/**
 * Downloads the data file of a purchased store product (GPBLManager.getDownloadURL) into the
 * documents folder, showing its progress; execute() starts it. A .zip (the Apollo missions data)
 * is unpacked there and removed; a catalogue (.skydat) is opened at once. The listener hears when
 * the download has succeeded; a failure is reported in an alert.
 */
public class StoreDataDownloader extends AsyncTask<Void, Void, Boolean> {
    public StoreDownloadListener listener;
    public String productId;

    private Activity activity;
    private SSProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
        activity = listener.getFragment().getActivity();
        progressDialog = new SSProgressDialog(activity);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(activity.getString(R.string.assetupdater_downloadingfiles));
        progressDialog.setMax(10000);
        progressDialog.setProgressNumberFormat("");
        progressDialog.show();
        Utility.colorizeDialog(progressDialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = GPBLManager.getDownloadURL(productId);
        if (url == null)
            return Boolean.FALSE;
        File docs = Utility.getExternalStorageDirForSkySafari();
        docs.mkdirs();
        File target = new File(docs, Utility.lastPathComponent(url));
        if (!Utility.downloadURL(url, target.getAbsolutePath(), progressDialog))
            return Boolean.FALSE;
        if (target.getName().endsWith(".zip")) {
            Utility.unzip(target.getAbsolutePath(), docs.getAbsolutePath());
            target.delete();
        }
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (ok) {
            if (!GPBLManager.isApolloMissions(productId) && SkySafariActivity.currentInstance != null)
                SkySafariActivity.currentInstance.readExtensionDatabases();
            listener.downloadFinished();
        } else if (activity != null && !activity.isFinishing()) {
            Utility.showAlert(activity, activity.getString(R.string.generic_app_downloadfailure),
                    activity.getString(R.string.generic_app_unabletodownloadfile), null);
        }
    }
}
