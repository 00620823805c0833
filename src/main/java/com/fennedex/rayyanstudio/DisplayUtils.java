/*
 * Converts the 360dp base width to pixels with the display density, and reports whether the screen
 * is wider than that.
 */
package com.fennedex.rayyanstudio;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Measures for the tracks grid. Its column count is set for the base width, a phone's portrait
 * width of 360dp, and adjusted on displays wider than that.
 */
final class DisplayUtils {
    private static final int BASE_WIDTH_DP = 360;

    static int getBaseWidth(Context context) {
        // For example, at density 2.0 the base is 720 pixels, so a screen 1080 pixels wide needs
        // its columns adjusted.
        return Math.round(BASE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    static boolean shouldAdjustColumns(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > getBaseWidth(context);
    }
}
