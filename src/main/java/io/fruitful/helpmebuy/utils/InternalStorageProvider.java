/*
 * openFile accepts a last path segment only when its canonical file sits directly in getFilesDir,
 * and opens it in the mode the caller asks for. The remaining provider operations do nothing.
 */
package io.fruitful.helpmebuy.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets a camera app write its photo into this app's files directory when there is no external
 * storage: CONTENT_URI opens the file named by its last path segment there, for reading and
 * writing.
 */
public class InternalStorageProvider extends ContentProvider {
    public static final String PHOTO_FILE_NAME = "camera_photo.jpg";
    /**
     * The URI resolves to this provider only if it is registered under this authority.
     */
    public static final Uri CONTENT_URI = Uri.parse(
            "content://io.fruitful.helpmebuy.utils.InternalStorageProvider/" + PHOTO_FILE_NAME);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File filesDir = getContext().getFilesDir();
        File file = new File(filesDir, uri.getLastPathSegment());
        try {
            // Compares the canonical parent with the canonical files directory, so only direct
            // children pass; a segment that resolves into a subdirectory or outside the directory
            // is refused.
            if (!filesDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            // A failure to canonicalise is reported as FileNotFoundException, the only checked
            // exception openFile may throw.
            throw new FileNotFoundException(e.getMessage());
        }
        // parseMode turns the mode string into flags, e.g. "rw" into read-write with create, so
        // the camera app can create the photo file and write it.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // No cursor is offered, so callers get neither the file's name nor its size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG, matching PHOTO_FILE_NAME.
        return "image/jpeg";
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
