/*
 * Copies the content a picker returned into a local file, streaming it in 8 KB chunks.
 */
package io.fruitful.helpmebuy.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Copies the content a picker returned (the Intent's data URI) into file and returns file.
     */
    public static File copyFileFromIntent(Context context, File file, Intent data) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(data.getData());
        OutputStream out;
        try {
            // When the output file cannot be opened, the input stream is closed here before
            // rethrowing, because the finally below only covers the copy.
            out = new FileOutputStream(file);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; each pass writes only the bytes actually read, so
            // a short last chunk is not padded.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
