/*
 * Shows track info for an audio item using only its own title and description: it clears any
 * earlier info, blanks the artist, album, year and Shoutcast fields, applies them, and swaps
 * dialog 3 for dialog 2.
 */
package com.dalvonix.patriarchs.prophets.adventist;

/**
 * A runnable that shows the track info.
 */
final class ShowItemInfoRunnable implements Runnable {
    ShowItemInfoRunnable(Podcast23073 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.resetTrackInfoTarget();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.applyTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast23073 podcast;
    final AudioItem item;
}
