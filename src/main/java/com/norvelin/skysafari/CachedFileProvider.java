package com.norvelin.skysafari;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from the app's cache directory read-only, so that a mail app can attach the
 * .skylist that ListSettingsFragment writes there. A URI is content://AUTHORITY/&lt;file name&gt;.
 */
public class CachedFileProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.norvelin.skysafari.provider";

    /** Only the last path segment's own name is used, so no file outside the cache is reached. */
    private File fileFor(Uri uri)
    {
        String name = new File(uri.getLastPathSegment()).getName();
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        return "application/x-skysafari_list";
    }

    /** Answers the display name and size that receiving apps ask for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File file = fileFor(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file.exists())
            cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
