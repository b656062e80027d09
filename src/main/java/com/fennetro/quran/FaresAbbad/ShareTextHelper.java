package com.fennetro.quran.FaresAbbad;

import android.content.Context;

/**
 * Titles used in share texts.
 */
public class ShareTextHelper {
    /**
     * The navigation title of the activity at the given index of activity_000_classes, or the
     * application's label when the index is not listed.
     */
    public static String getActivityTitle(Context context, int activityIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Negative or too-large indexes fall through to the application label.
        if (activityIndex >= 0 && activityIndex < titles.length)
            return titles[activityIndex];
        // toString drops any styling the label carries.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
