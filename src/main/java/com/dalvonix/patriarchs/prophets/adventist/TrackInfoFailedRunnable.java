package com.dalvonix.patriarchs.prophets.adventist;

import android.widget.Toast;

/**
 * A runnable that shows a toast indicating failure to get the track info.
 */
final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(Podcast23073 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here as on the success paths, and then a long toast reports the
        // failure.
        podcast.removeDialog(3);
        // Display the error message in a toast.
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Podcast23073 podcast;
}
