package com.eldevio.masterkicauburungoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread from start() until stop().
 */
final class BlinkRunner implements Runnable {

    private static final long INTERVAL = 500;

    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());

    BlinkRunner(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first keeps a single pending tick, so repeated start calls do not speed it up.
        handler.removeCallbacks(this);
        // The first tick comes half a second after start.
        handler.postDelayed(this, INTERVAL);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL);
    }
}
