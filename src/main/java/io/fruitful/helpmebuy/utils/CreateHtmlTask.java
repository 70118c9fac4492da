package io.fruitful.helpmebuy.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes an HTML text to a new file in the given directory off the UI thread, then hands the
 * file to the listener (an invalid HtmlFile when writing failed).
 */
public class CreateHtmlTask extends AsyncTask<String, Void, HtmlFile> {
    private final File mDirectory;
    private final OnTaskFinishedListener mListener;

    public CreateHtmlTask(File directory, OnTaskFinishedListener listener) {
        mDirectory = directory;
        mListener = listener;
    }

    @Override
    protected HtmlFile doInBackground(String... html) {
        File file = new File(mDirectory, "purchase_order_" + System.currentTimeMillis() + ".html");
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(html[0]);
            } finally {
                writer.close();
            }
            return new HtmlFile(file);
        } catch (IOException e) {
            return new HtmlFile(null);
        }
    }

    @Override
    protected void onPostExecute(HtmlFile htmlFile) {
        mListener.onHtmlCreated(htmlFile);
    }

    public interface OnTaskFinishedListener {
        void onHtmlCreated(HtmlFile htmlFile);
    }
}
