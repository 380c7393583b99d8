package com.SelneTor.zongi;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True when the screen's layout size is large or more. */
    static boolean isLargeScreen(Context context) {
        // screenLayout packs several fields. The mask keeps only the size, whose constants rise
        // from small to xlarge, so >= LARGE also matches xlarge.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
