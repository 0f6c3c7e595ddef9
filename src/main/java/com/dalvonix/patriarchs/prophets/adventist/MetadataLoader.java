/*
 * Reads four tags off the main thread with a MediaMetadataRetriever and reports them to the
 * listener back on the main thread.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a uri (remote or a local path) and tells the listener.
 */
class MetadataLoader extends InfoLoadTask<String, TrackInfo> {
    private final Listener listener;

    MetadataLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network uris take the header-map overload, here with no headers; anything else is
            // read as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        tell(listener, info);
    }
}
