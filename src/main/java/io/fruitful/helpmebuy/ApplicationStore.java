package io.fruitful.helpmebuy;

import io.fruitful.helpmebuy.model.TimeObject;

/**
 * Holds the Quick Want form's picked deliver-before date (null: no preference) and which picker
 * the form opened last.
 */
public class ApplicationStore {
    private static ApplicationStore mInstance;
    private static int mQuichWantStatus;

    private TimeObject mTimeObject;

    public static ApplicationStore getInstance() {
        if (mInstance == null) {
            mInstance = new ApplicationStore();
        }
        return mInstance;
    }

    public static void setQuichWantStatus(int status) { mQuichWantStatus = status; }

    public TimeObject getTimeObject() {return mTimeObject;}
    public void setTimeObject(TimeObject timeObject) { mTimeObject = timeObject; }
}
