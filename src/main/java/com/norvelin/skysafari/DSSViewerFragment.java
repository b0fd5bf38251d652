/*
 * Shows a Digitized Sky Survey image of one sky object in a zoomable image view. The image is
 * fetched over HTTPS the first time and read from a cache folder after that. The static
 * getInfoForDSSDownload turns the object's position and size, plus the view's pixel size, into a
 * field size, a request URL and a cache path. showDSSImage fills a DSS_DownloadInfo with the view
 * size and object name and calls it. It then looks in the cache folder for any image of that
 * object, whatever its field size, and either decodes that file or starts a background
 * FileDownloader that shows the image when it finishes.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class DSSViewerFragment extends CustomTitleFragment implements View.OnClickListener
{
    public final static String DSS_CACHE_NAME = "dssCache";

    /**
     * Read by onCreateView and showDSSImage, so it must be set before the view is created.
     */
    SkyObjectID skyObjectID;
    /**
     * Set in onCreateView in catalog-then-common name style; it becomes the title and the prefix
     * of cached file names.
     */
    String objectName;

    private TouchImageView imageView;
    private TextView fovLabel;
    private Button downloadBtn;

    /**
     * Returns false when the object is not found or its type has no survey image. Otherwise it
     * fills imageWidth, imageHeight, downloadUrl and imagePath. The caller must set displayWidth,
     * displayHeight and objectName first. It also creates the cache folder as a side effect.
     */
    public static boolean getInfoForDSSDownload(SkyObjectID skyObjectID, DSS_DownloadInfo downloadInfo)
    {
        SkyObject skyObject = SkyDatabase.getSkyObject(skyObjectID);
        if (skyObject == null)
            return false;
        char objType = skyObject.getType(skyObject.cSkyObjectPtr);
        // Only types from TYPE_SINGLE_STAR up to, but not including, TYPE_NON_DEEP_SKY get an
        // image.
        if ((objType >= SkyObject.TYPE_SINGLE_STAR) && (objType < SkyObject.TYPE_NON_DEEP_SKY))
        {
            MutableDouble x, y, z, ra, dec;
            x = new MutableDouble();
            y = new MutableDouble();
            z = new MutableDouble();
            ra = new MutableDouble();
            dec = new MutableDouble();
            int width, height;

            SkyChart.computeObjectEphemeris(skyObject.cSkyObjectPtr);
            skyObject.getDirection(skyObject.cSkyObjectPtr, x, y, z);
            // The direction vector becomes RA/Dec in radians, then degrees, which is the form
            // written into the request.
            AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ra, dec, null);
            ra.value = AstroLib.RAD_TO_DEG(ra.value);
            dec.value = AstroLib.RAD_TO_DEG(dec.value);
            // Default size, used when the object has no deep-sky record; it gives a 30 field.
            width = height = 15;

            DeepSky ds = SkyObject.GetDeepSkyPtr(skyObject.cSkyObjectPtr);
            if (ds != null)
            {
                long cSize1 = ds.getSize1(ds.cSkyObjectPtr);
                long cSize2 = ds.getSize2(ds.cSkyObjectPtr);
                // The cast applies before the division, so this is integer division that
                // truncates: a size of 1250 gives 20.
                width = (int) cSize1 / 60;
                height = (int) cSize2 / 60;
            }

            // The field is twice the object's larger size, clamped to the range 20 to 120
            float fieldSize = (float) Math.max(width, height) * 2.0f;
            // Examples: a size of 40 gives 80; 70 gives 140, clamped to 120; the default 15 gives
            // 30.
            if (fieldSize > 120)
                fieldSize = 120;
            else
            if (fieldSize < 20)
                fieldSize = 20;

            // The longer display side is stretched by the aspect ratio so the field has the view's
            // shape. For example, a 30 field on a 1200x800 view gives ar 1.5, so the field is 45
            // wide and 30 high.
            if (downloadInfo.displayWidth > downloadInfo.displayHeight)
            {
                float ar = (float)downloadInfo.displayWidth / (float)downloadInfo.displayHeight;
                downloadInfo.imageWidth = fieldSize *  ar;
                downloadInfo.imageHeight = fieldSize;
            }
            else
            {
                downloadInfo.imageWidth = fieldSize;
                float ar = (float)downloadInfo.displayHeight / (float)downloadInfo.displayWidth;
                downloadInfo.imageHeight = fieldSize * ar;
            }

            // Field width and height are capped at 60
            downloadInfo.imageWidth = Math.min(downloadInfo.imageWidth, 60.0f);
            downloadInfo.imageHeight = Math.min(downloadInfo.imageHeight, 60.0f);

            // Locale.US keeps a decimal point in the numbers whatever the device locale; height is
            // written before width.
            downloadInfo.downloadUrl = String.format(Locale.US, "https://archive.stsci.edu/cgi-bin/dss_search?e=J2000&c=none&h=%f&w=%f&f=GIF&r=%f&d=%f&v=phase2_gsc1",
                    downloadInfo.imageHeight, downloadInfo.imageWidth, ra.value, dec.value);

            // The cached file name holds the object name and the field size rounded to whole numbers
            String name = String.format("%s_%1.0fx%1.0f", downloadInfo.objectName, downloadInfo.imageWidth, downloadInfo.imageHeight);
            // After the name is made file-system safe, spaces become underscores. For example, "M
            // 31" at 45x30 becomes M_31_45x30.gif. showDSSImage parses this pattern back.
            name = Utility.makeNameFileSystemSafe(name);
            name = name.replace(" ", "_");
            name = name + ".gif";

            File cacheDir = SkySafariActivity.currentInstance.getCacheDir();
            File dssCache = new File(cacheDir, DSS_CACHE_NAME);
            // Creates the folder if it is absent; an existing folder is left as it is.
            dssCache.mkdir();

            downloadInfo.imagePath = new File(dssCache, name).getAbsolutePath();

            return true;
        }
        else
            return false;
    }

    @Override
    public void onClick(View v)
    {
        // The button reruns showDSSImage, which reuses a cached file if one exists and downloads
        // only otherwise.
        if (v == downloadBtn)
        {
            showDSSImage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.dss_viewer, container, false);
        // objectName is stored here so that showDSSImage can build the cache file prefix.
        installCustomTitle(objectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID, SkyObject.kObjectNameStyleCatalogThenCommon));

        imageView = (TouchImageView) mainView.findViewById(R.id.dssViewer_imageView);
        fovLabel = (TextView) mainView.findViewById(R.id.dssViewer_fovLabel);
        downloadBtn = (Button) mainView.findViewById(R.id.dssViewer_downloadBtn);

        downloadBtn.setOnClickListener(this);
        imageView.setMaxZoom(4f);

        Utility.colorize(mainView, true, false);

        if (SkySafariActivity.isNightVision())
        {
            // Tint the DSS image red in night vision mode
            imageView.setColorFilter(0xffaa0000, PorterDuff.Mode.MULTIPLY);
        }

        // showDSSImage() needs the view's size, so it is posted to run once the view has been laid out
        mainView.post(new Runnable()
        {
            public void run()
            {
                showDSSImage();
            }
        });

        return mainView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void setFieldWidthHeight(float imageWidth, float imageHeight)
    {
        String txt = getString(R.string.dssviewer_fieldformat);
        txt = String.format(txt, imageWidth, imageHeight);
        fovLabel.setText(txt);
    }

    /**
     * Computes the field, updates the label, and then shows a cached image or starts a download.
     * It needs the view to be laid out, because it uses the view's size.
     */
    private void showDSSImage()
    {
        DSS_DownloadInfo downloadInfo = new DSS_DownloadInfo();

        downloadInfo.displayWidth = imageView.getWidth();
        downloadInfo.displayHeight = imageView.getHeight();
        downloadInfo.objectName = objectName;

        // An object without a survey image leaves the view empty, with no message.
        if (getInfoForDSSDownload(skyObjectID, downloadInfo) == false)
            return;

        setFieldWidthHeight(downloadInfo.imageWidth, downloadInfo.imageHeight);

        // A local class, so it can reach imageView and the fragment's getActivity and getString.
        class FileDownloader extends AsyncTask<Void, Void, Boolean>
        {
            private String url;
            private File localFile;
            private ProgressDialog progressDialog;
            /**
             * Set on the UI thread by the dialog's cancel listener and read in onPostExecute.
             */
            private boolean canceled;

            public FileDownloader(String sourceURL, File localFile)
            {
                this.url = sourceURL;
                this.localFile = localFile;
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Indeterminate and cancelable, so dismissing the dialog marks the task canceled;
                // the download itself keeps running.
                Utility.colorizeDialog(progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.dssviewfrag_downloadimage), true, true));
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        canceled = true;
                    }
                });
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                Log.i("DSSViewerFragment", "Downloading from: " + url);
                return Utility.downloadURL(url, localFile.getAbsolutePath(), null);
            }

            protected void onPostExecute(Boolean b) {
                // After a cancel the image is not shown and the cache is not trimmed, but the
                // downloaded file stays and is found on the next call.
                if (canceled)
                    return;
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (b)
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                    if (bitmap != null)
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                    else
                        Log.i("DSSViewerFragment", "bitmap is null");
                }
                else
                {
                    // getActivity is null once the fragment is detached, so the toast is skipped
                    // then.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.dssviewfrag_loadimagefailed, Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Trim the DSS cache after a download
                Utility.flushDSSCache(true);
            }
        }

        // Cached file names start with the object name followed by an underscore
        String name = String.format("%s_", downloadInfo.objectName);
        name = Utility.makeNameFileSystemSafe(name);
        name = name.replace(" ", "_");

        // The actual file may not be orignally named as we expect.  Go get the actual file name...
        String pathToCache = downloadInfo.imagePath;
        // Cuts imagePath just after the cache folder name to get the folder path.
        int lpos = pathToCache.indexOf(DSS_CACHE_NAME);
        if (lpos != -1)
        {
            lpos = lpos + DSS_CACHE_NAME.length();
            pathToCache = pathToCache.substring(0, lpos);

            File directory = new File(pathToCache);
            String[] fileList = directory.list();
            for (String file : fileList)
            {
                // Matches any file for this object whatever its field size; the first name that
                // parses wins.
                if (file.startsWith(name))
                {
                    // For example, M_31_60x40.gif loses its extension, then the prefix M_31_,
                    // leaving 60x40, which splits into 60 and 40.
                    String objectName = Utility.removeExtention(file);
                    objectName = objectName.replace(name, "");
                    String[] strArray = objectName.split("x");
                    if (strArray.length == 2)
                    {
                        String widthStr = strArray[0];
                        String heightStr = strArray[1];
                        int width, height;
                        try
                        {
                            width = Integer.parseInt(widthStr);
                            height = Integer.parseInt(heightStr);
                        }
                        catch (NumberFormatException e)
                        {
                            // A name whose parts are not integers is skipped, and the search moves
                            // to the next file.
                            continue;
                        }
                        // Switches to the cached file; its field size replaces the computed one in
                        // downloadInfo.
                        downloadInfo.imagePath = pathToCache +  File.separator + file;
                        downloadInfo.imageWidth = width;
                        downloadInfo.imageHeight = height;
                        break;
                    }
                }
            }
        }

        // If the image is not cached yet, download it now
        File localFile = new File(downloadInfo.imagePath);
        // If a cached file exists but does not decode, the view stays empty and nothing is
        // downloaded.
        if (localFile.exists())
        {
            String filePath = localFile.getAbsolutePath();
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);       // may be null
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
        }
        else
        {
            // Start an async task to download the file.  When it completes, it will display the image
            FileDownloader fd = new FileDownloader(downloadInfo.downloadUrl, localFile);
            fd.execute();
        }
    }
}
