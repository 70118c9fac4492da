/*
 * Serves files from the app's cache directory read-only over content URIs. openFile resolves the
 * URI's last path segment inside getCacheDir and refuses any file whose canonical path lies
 * outside it. query reports that file's name and size.
 */
package io.fruitful.helpmebuy.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets other apps (a mail app) read a file of this app's cache directory, named by the URI's last
 * path segment (see HtmlFile).
 */
public class CacheFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        boolean inCacheDir;
        try {
            // The separator is appended so that a sibling directory whose name only begins with
            // the cache directory's name is refused: with /x/cache/ as prefix, /x/cacheOld/a does
            // not match.
            String dir = getContext().getCacheDir().getCanonicalPath() + File.separator;
            inCacheDir = file.getCanonicalPath().startsWith(dir);
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as outside the cache directory and
            // refused the same way.
            inCacheDir = false;
        }
        if (!inCacheDir) {
            throw new FileNotFoundException(uri.toString());
        }
        // Opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The projection is ignored; each query gives one row, and for a missing file File.length
        // reports 0.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as HTML.
        return "text/html";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
