package com.fennetro.quran.FaresAbbad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every 500 ms on the main thread between start() and stop(). Calling start()
 * again restarts the timing rather than adding a second timer.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blinkStep;
    /**
     * Volatile because start() and stop() may be called off the main thread while tick reads the
     * flag there.
     */
    private volatile boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                blinkStep.run();
                // Re-checked, since the step itself may have stopped the blinking.
                if (running) {
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        }
    };

    public BlinkController(final Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }

    public void start() {
        // Drops a tick already queued, so a second start() leaves only one timer.
        this.handler.removeCallbacks(this.tick);
        this.running = true;
        this.handler.postDelayed(this.tick, INTERVAL_MS);
    }

    public void stop() {
        // Cleared before removing the callback, so a tick already running on the main thread sees
        // false at its re-check and does not post itself again.
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
