package com.dalvonix.patriarchs.prophets.adventist;

import android.os.Handler;

/**
 * Runs a runnable every interval while running, for example to blink the time of a paused track.
 */
public class BlinkTimer {
    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
