package com.garvevik.punching;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ads are fetched or shown, so the ad layout stays empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void onActivityRestart() {
    }
}
