/*
 * Imports SkySafari settings and observing list files that arrive as VIEW intents, copying each
 * into app storage. onCreate passes the intent to handleIntent. That method sends http and https
 * links to SettingsDownloader and every other URI straight to loadSettings. The downloader saves
 * the file into the cache directory on a background thread, then hands a file URI back to
 * loadSettings on the UI thread. loadSettings chooses the type from the content's first characters
 * via getFileType, copies the data under a title-based name, and reports the result in a dialog or
 * toast.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity for import of settings and observing list files.
 */

public class ImportActivity extends Activity {

    // --- helpers

    private String getFileType(Uri uri) {
        // An empty result means unrecognized. It is returned when the header matches neither
        // marker or the stream can't be opened or read, and loadSettings then shows the
        // unrecognized-file-type alert.
        String fileType = "";
        try {
            char[] buffer = new char[100];
            InputStream inputStream = this.getContentResolver().openInputStream(uri);
            try {
                InputStreamReader rd = new InputStreamReader(inputStream, "UTF-8");
                StringBuilder strBuilder = new StringBuilder();
                // Only one read of up to 100 characters is made, so the type is decided from
                // whatever prefix that single call returns; the URI's extension is never
                // consulted.
                int charsRead = rd.read(buffer);
                if (charsRead > 0) {
                    String strHeader = strBuilder.append(buffer, 0, charsRead).toString();
                    // Trimming lets leading whitespace or blank lines come before the version
                    // marker.
                    strHeader = strHeader.trim();
                    if (strHeader.startsWith("SkySafariSettingsVersion")) {
                        fileType = ".skyset";
                    } else if (strHeader.startsWith("SkySafariObservingListVersion")) {
                        fileType = ".skylist";
                    }
                }
                rd.close();
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
        }
        return fileType;
    }

    private void handleIntent(Intent intent) {
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        // Web links are downloaded first. Every other scheme goes to loadSettings, which acts only
        // on content and file URIs.
        if (scheme.equals("http") || scheme.equals("https")) {
            new SettingsDownloader(uri).execute();
        } else {
            this.loadSettings(uri);
        }
    }

    private void loadSettings(Uri uri) {

        String scheme = uri.getScheme();
        // The type comes from the content, so a settings file is recognized whatever its name or
        // extension.
        String fileExtension = this.getFileType(uri);
        if (fileExtension.equals(".skyset")) {
            // Settings file
            if ((scheme != null) && (scheme.equals("content") || scheme.equals("file"))) {
                try {
                    File file = Utility.savedSettingsDir();
                    Date now = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Content URIs give no file name here, so the title is the localized
                    // saved-settings name followed by a bracketed yyyy-MM-dd HH:mm:ss timestamp.
                    String title = this.getString(R.string.import_savedSettingsName) + " [" + sdf.format(now) + "]";
                    if (scheme.equals("file")) {
                        String filePath = uri.getPath();
                        File urifile = new File(filePath);
                        // File URIs reuse the file name up to its last dot, e.g. "Orion
                        // Night.skyset" becomes "Orion Night" and "a.b.skyset" becomes "a.b".
                        title = urifile.getName();
                        int pos = title.lastIndexOf(".");
                        if (pos >= 0) {
                            title = title.substring(0, pos);
                        }
                    }

                    // FileOutputStream replaces any existing file at this path, so importing the
                    // same name twice keeps only the latest copy.
                    String fpath = file.getAbsolutePath() + File.separator + title + ".skyset";
                    System.out.println("Saving settings to: " + fpath);
                    // Both streams close when the block ends, even if the copy throws; an
                    // IOException then lands in the catch below and no dialog is shown.
                    try (InputStream inputStream = this.getContentResolver().openInputStream(uri);
                         OutputStream outputStream = new FileOutputStream(fpath)) {
                        Utility.copy(inputStream, outputStream);
                    }

                    final String outPath = fpath;
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Both buttons share this listener. Only the positive (View) button
                            // opens the saved copy in SkySafariActivity with the ViewSettingsMode
                            // extra, and either button then finishes this activity.
                            if (id == DialogInterface.BUTTON_POSITIVE) {
                                // view settings file
                                Intent restartIntent = new Intent(ImportActivity.this.getBaseContext(), SkySafariActivity.class);
                                restartIntent.setAction(Intent.ACTION_VIEW);
                                restartIntent.setData(Uri.fromFile(new File(outPath)));
                                restartIntent.putExtra("ViewSettingsMode", true);
                                startActivity(restartIntent);
                            }
                            ImportActivity.this.finish();
                        }
                    };

                    String message = String.format(this.getString(R.string.import_settingsimportedsuccess), title);
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.import_settingsimported)
                            .setMessage(message)
                            .setPositiveButton(R.string.generic_app_view, listener)
                            .setNegativeButton(R.string.generic_app_ok, listener)
                            .create();
                    alertDialog.show();
                    Utility.colorizeDialog(alertDialog);

                } catch (IOException e) {
                    System.out.println("Unable to import Settings File");
                    Toast.makeText(this, R.string.import_unabletoimport, Toast.LENGTH_LONG).show();
                }
            }
        } else if (fileExtension.equals(".skylist")) {
            // Observing list file
            if ((scheme != null) && (scheme.equals("content") || scheme.equals("file"))) {
                // Only supported in some editions
                if (!(com.norvelin.skysafari.CommonActivity.SKY_SAFARI_PLUS || com.norvelin.skysafari.CommonActivity.SKY_SAFARI_PRO ||
                        com.norvelin.skysafari.CommonActivity.STAR_SEEK || com.norvelin.skysafari.CommonActivity.STELLA_ACCESS)) {
                    Utility.showAlert(this, getString(R.string.import_importdata),
                            this.getString(R.string.import_datanotsupported), null);
                    return;
                }

                try {
                    Date now = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String title = this.getString(R.string.import_importedlist) + sdf.format(now) + "]";
                    if (scheme.equals("file")) {
                        String filePath = uri.getPath();
                        File urifile = new File(filePath);
                        title = urifile.getName();
                        int pos = title.lastIndexOf(".");
                        if (pos >= 0) {
                            title = title.substring(0, pos);
                        }
                    }

                    // create the imported observing lists folder if not exists
                    File dir = Utility.observingListsDirFromActivity(this);
                    if (!dir.exists()) {
                        // The folder is created on demand. The result of mkdirs is not checked, so
                        // a failure appears as an IOException when the output file is opened.
                        dir.mkdirs();
                    }

                    String fpath = dir.getAbsolutePath() + File.separator + title + ".skylist";
                    System.out.println("Saving observing list to: " + fpath);
                    try (InputStream inputStream = this.getContentResolver().openInputStream(uri);
                         OutputStream outputStream = new FileOutputStream(fpath)) {
                        Utility.copy(inputStream, outputStream);
                    }

                    // This listener is passed to Utility.showAlert so that the success alert's
                    // click finishes the activity. The other alerts in this method pass null
                    // instead.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ImportActivity.this.finish();
                        }
                    };

                    String message = String.format(this.getString(R.string.import_observinglistimportedsuccessfully), title);
                    Utility.showAlert(this, this.getString(R.string.import_observinglistimported),
                            message, listener);

                } catch (IOException e) {
                    System.out.println(this.getString(R.string.import_observinglistunabletoimport));
                    Toast.makeText(this, R.string.import_observinglistunabletoimport, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Unrecognized content ends here, including streams that could not be read.
            Utility.showAlert(this, getString(R.string.import_importdata),
                    getString(R.string.import_unrecognizedfiletype), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Only VIEW intents are handled; with any other action nothing is imported.
        if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals("android.intent.action.VIEW"))) {
            this.handleIntent(intent);
        }
    }

    /**
     * Downloads a web URI into the cache directory off the UI thread, showing a progress dialog
     * until the result arrives.
     */
    private class SettingsDownloader extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        private Uri uri;
        private String path;

        public SettingsDownloader(Uri uri) {
            this.uri = uri;
            // Only the name part of the link's last path segment is kept. For example, a link
            // ending in "lists/messier.skylist" is saved as "messier.skylist" in the cache
            // directory.
            this.path = ImportActivity.this.getCacheDir().getAbsolutePath() + File.separator + fileNameOf(uri.getLastPathSegment());
        }

        private String fileNameOf(String segment) {
            // File.getName drops everything up to the last separator, so a segment holding slashes
            // can't point outside the cache directory.
            return (segment == null) ? null : new File(segment).getName();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and not cancelable, so it stays until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(ImportActivity.this, null,
                    ImportActivity.this.getString(R.string.generic_app_downloadingfile), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the background thread; the Boolean returned by Utility.downloadURL selects
            // the branch in onPostExecute.
            return Utility.downloadURL(this.uri.toString(), this.path, null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A screen destroyed meanwhile has taken the dialog's window with it; a turned screen
            // downloads the file again itself.
            if (isDestroyed())
                return;
            progressDialog.dismiss();
            if (result) {
                // The cached copy goes back through loadSettings as a file URI. Its type is read
                // from its content, and its title is the downloaded name without its extension.
                ImportActivity.this.loadSettings(Uri.fromFile(new File(path)));
            } else {
                Toast.makeText(ImportActivity.this, ImportActivity.this.getString(R.string.generic_app_unabletodownloadfile), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
