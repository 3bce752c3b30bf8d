package com.lorberia.adella;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the context's resources.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A tablet is a screen whose smallest width is at least 600dp. */
    static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
