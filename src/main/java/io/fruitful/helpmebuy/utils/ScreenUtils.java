/*
 * Converts density-independent units to physical pixels and derives pixel sizes from the display
 * metrics of a Context's resources. Each method reads the metrics afresh on every call, so its
 * results follow configuration changes such as rotation.
 */
package io.fruitful.helpmebuy.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * This class helps working with Android screen
 * <p>
 * This class has static methods only. So at runtime we don't need additional objects.
 */
public class ScreenUtils {

    public static DisplayMetrics getMetrics(Context ctx) {
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics;
    }

    /**
     * dp: density-independent pixels
     *
     * @param dp density-independent pixels
     * @return physical pixels
     */
    public static float dpTopx(Context ctx, float dp) {
        DisplayMetrics metrics = getMetrics(ctx);
        // applyDimension multiplies by the display density, so 16 dp on a 2.0-density screen gives
        // 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static float screenPixels(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Gives the pixel area; the int product is computed before it is widened to float.
        return metrics.heightPixels * metrics.widthPixels;
    }

    public static float widthPixels(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static float heightPixels(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }


    public static float percentScreen(Context context, float percent) {

        float screenPx = screenPixels(context);

        // Divides the area by 10000 before scaling. On a 1080 x 1920 screen (2,073,600 px), a
        // percent of 50 gives 207.36 * 50 = 10368.
        return ((screenPx / 10000f) * percent);
    }

    public static float percentWidth(Context context, double percent) {

        float screenPx = widthPixels(context);

        // For a 1080 px wide screen, a percent of 50 gives 540 px.
        return (float) ((screenPx / 100f) * percent);
    }

    public static float percentHeight(Context context, double percent) {

        float screenPx = heightPixels(context);

        return (float) ((screenPx / 100f) * percent);
    }

}
