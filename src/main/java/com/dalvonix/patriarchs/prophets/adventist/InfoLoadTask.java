package com.dalvonix.patriarchs.prophets.adventist;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's info for the track-info dialog; the screen keeps it to cancel it.
 */
abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Told the title, artist, album and year of a track, each null when it can't be read.
     */
    interface Listener {
        void onInfoLoaded(String title, String artist, String album, String year);
    }

    /**
     * Reads the four tags from a retriever whose source is set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the listener the info, or nulls when there is none.
     */
    static void tell(Listener listener, TrackInfo info) {
        if (info != null) {
            listener.onInfoLoaded(info.title, info.artist, info.album, info.year);
        } else {
            listener.onInfoLoaded(null, null, null, null);
        }
    }
}
