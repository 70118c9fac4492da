/*
 * Wraps a possibly null File and exposes its name as a content URI under the CacheFileProvider
 * authority.
 */
package io.fruitful.helpmebuy.utils;

import android.net.Uri;

import java.io.File;

/**
 * HTML file wrapper.
 */
public class HtmlFile {

    private final File file;

    public HtmlFile(File file) {
        this.file = file;
    }

    public boolean isValid() {
        return file != null;
    }

    private String getFileName() {
        return file.getName();
    }

    /**
     * Only the file name goes into the URI, and a null file throws here, so check isValid first.
     */
    public Uri getFilePath() {
        return Uri.parse("content://io.fruitful.helpmebuy.utils.CacheFileProvider/" + getFileName());
    }
}
