package com.eldevio.masterkicauburungoffline;

/** When an interstitial's pending action runs, as InterstitialHelperBase.getState() gives it. */
public class AdState {

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int AFTER_DISMISS = 2;
    public static final int AFTER_DISMISS_OR_FAIL = 3;
}
