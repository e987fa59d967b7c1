/*
 * Base class for interstitial helpers that runs a caller's action before the ad, after it is
 * shown, after it is dismissed, or after dismissal or failure, depending on the AdState returned
 * by getState. show stores the action and either runs it at once or leaves it for onDismissed or
 * onFailed. Each of these paths then calls AdManager.onInterstitialHandled. Static fields shared
 * by all helpers track playback through one receiver for the STATE_CHANGED broadcast, which stores
 * the paused item while awaitingItem is set.
 */
package com.eldevio.masterkicauburungoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    static AudioItem currentItem;
    static boolean awaitingItem;
    static boolean paused;

    private static AudioServiceReceiver audioReceiver;
    static Context appContext;

    /**
     * Registers at most one receiver across all helpers, since later calls do nothing while
     * audioReceiver is set, so each call should be paired with unregisterReceiver.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /**
     * audioReceiver is cleared even if unregistering throws IllegalArgumentException, so a later
     * registerReceiver can register again.
     */
    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.eldevio.masterkicauburungoffline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.eldevio.masterkicauburungoffline.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant or valueOf
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Remember the item that was playing when playback got paused
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.eldevio.masterkicauburungoffline.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Action passed to show, held until the ad state says when it runs.
     */
    private Runnable pendingAction;

    /**
     * Clears the action after running it, so it runs at most once per show call.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean isAdLoaded();

    protected abstract boolean checkAvailable(Activity context);

    protected abstract boolean tryShow(Activity context);

    protected void onAttach(Activity context) {}

    /**
     * Dismissal runs the action only under AFTER_DISMISS or AFTER_DISMISS_OR_FAIL, and AdManager
     * is notified either way.
     */
    protected final void onDismissed() {
        if (getState() == AdState.AFTER_DISMISS || getState() == AdState.AFTER_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    /**
     * Under AFTER_DISMISS a failure leaves the action pending, and only AFTER_DISMISS_OR_FAIL runs
     * it here.
     */
    protected final void onFailed() {
        if (getState() == AdState.AFTER_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    /**
     * Example: with AFTER_DISMISS, if tryShow returns true, show returns true and the action waits
     * for onDismissed; if it returns false, the action runs now and show returns false.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // The state decides when the caller's action runs relative to the ad
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        boolean shown = tryShow(activity);
        if (!shown || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return shown;
    }

    boolean canShow = true;
}
