package com.bravorio.lagufirmanoffline;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A tablet has a smallest screen width of 600dp or more.
     */
    static boolean isTablet(Context context) {
        // A device configuration value, so it is the same in either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        // Follows the current orientation, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
