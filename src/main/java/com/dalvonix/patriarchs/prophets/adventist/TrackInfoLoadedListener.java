package com.dalvonix.patriarchs.prophets.adventist;

/**
 * Listener that gets TrackInfo and displays the track information.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    TrackInfoLoadedListener(Podcast23073 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    /**
     * Called when the track information has been loaded.
     *
     * @param trackInfo the track information, or null if there is none
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();

        podcast.trackInfoTitle = item.title;
        // With no loaded info, artist, album and year become empty strings, never null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.applyTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.resetTrackInfoTarget();
        // The dialog is shown last, after every field and the showingTrackInfo flag are set.
        podcast.showDialog(2);
    }

    final Podcast23073 podcast;
    final AudioItem item;
}
