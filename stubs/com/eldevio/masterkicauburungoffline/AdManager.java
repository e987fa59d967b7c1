/*
 * Stand-in for the app's ad service, which is not rebuilt here: it loads and shows nothing. Only
 * the members the app calls.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Leaves the banner container empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void onInterstitialHandled() {
    }
}
