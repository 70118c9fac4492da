package io.fruitful.helpmebuy.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Camera capability check.
 */
public class DeviceUtils {
    /**
     * Check if device support camera.
     */
    public static boolean isDeviceSupportCamera(Context ctx) {
        // Uses the application context, so any Context will do. FEATURE_CAMERA covers only the
        // camera facing away from the screen.
        if (ctx.getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }
}
