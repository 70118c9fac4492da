package io.fruitful.helpmebuy;

import io.fruitful.helpmebuy.model.TimeObject;

/**
 * Holds the Quick Want form's picked deliver-before date (null: no preference) and which picker
 * the form opened last.
 */
public class ApplicationStore {
    private static ApplicationStore sInstance;
    private static int sQuichWantStatus;

    private TimeObject mTimeObject;

    public static ApplicationStore getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationStore();
        }
        return sInstance;
    }

    public static void setQuichWantStatus(int status) { sQuichWantStatus = status; }

    public TimeObject getTimeObject() {return mTimeObject;}
    public void setTimeObject(TimeObject timeObject) { mTimeObject = timeObject; }
}
