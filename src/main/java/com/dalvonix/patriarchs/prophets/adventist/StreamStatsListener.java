package com.dalvonix.patriarchs.prophets.adventist;

/**
 * Listener that gets stream stats and displays the track information.
 */
final class StreamStatsListener implements StreamInfoLoader.Listener {
    StreamStatsListener(Podcast23073 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }
    /**
     * Called when StreamStats have been loaded.
     *
     * @param stats the stream statistics retrieved
     */
    @Override
    public final void onStatsLoaded(StreamStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    /**
     * Called when the stream statistics could not be loaded.
     *
     * @param msg the error message
     * @param errorType the kind of error
     */
    @Override
    public final void onError(String msg, int errorType) {
        // Only a bad page or a failed fetch keeps the message, in lastBadHtml. Other errors are
        // dropped.
        // No track info is shown on any error: the lookup dialog makes way for a failure toast.
        switch (errorType) {
            case StreamInfoLoader.ERROR_BAD_HTML:
            case StreamInfoLoader.ERROR_FETCH:
                podcast.lastBadHtml = msg;
                break;
        }
        podcast.runOnUiThread(new TrackInfoFailedRunnable(podcast));
    }

    final Podcast23073 podcast;
    final AudioItem item;
}
