/*
 * Reads a track's tags with MediaMetadataRetriever from the part of the file that the
 * AssetFileDescriptor covers, then passes the result, or null, to the listener in onPostExecute.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, through its AssetFileDescriptor, and tells the listener.
 */
class TrackInfoLoader extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
    private final Listener listener;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, so the caller gives up
            // ownership of fd.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        tell(listener, info);
    }
}
