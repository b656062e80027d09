package com.fennetro.quran.FaresAbbad;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad. The banner
 * container stays hidden and an interstitial request runs its follow-up action at once.
 */
public class AdHelper {
    /**
     * A null container is skipped. Otherwise it is set to GONE, so it takes no space in the
     * layout.
     */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void showInterstitial(Activity activity, InterstitialAction action) {
        // The follow-up runs before this returns, on the caller's thread. A null action is
        // ignored.
        if (action != null)
            action.run();
    }

    public static void resetInterstitial() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
