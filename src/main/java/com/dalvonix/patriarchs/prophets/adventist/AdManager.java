package com.dalvonix.patriarchs.prophets.adventist;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads.
 */
final class AdManager {
    private AdManager() {
    }

    /** Leaves the ad layout empty. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Shows no interstitial and runs the launcher at once. */
    static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    static void onActivityRestart() {
    }

    static void onStop(Activity activity) {
    }
}
