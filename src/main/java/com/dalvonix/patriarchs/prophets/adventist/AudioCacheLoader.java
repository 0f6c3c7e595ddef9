/*
 * Runs on the IntentService worker thread, one request at a time: it takes a file name from the
 * intent, parses that private file with AudioCacheMap.readFrom, and broadcasts the map or an
 * error. The reply always echoes the same file name, so a receiver can tell which file it is
 * about.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an {@link AudioCacheMap} from a private file and broadcasts LOADED with it, or ERROR.
 * A file that doesn't exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.dalvonix.patriarchs.prophets.adventist.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.dalvonix.patriarchs.prophets.adventist.extra.FILENAME";
    public static final String BROADCAST_LOADED = "com.dalvonix.patriarchs.prophets.adventist.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.dalvonix.patriarchs.prophets.adventist.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The reply starts as LOADED and becomes ERROR on failure, so an ERROR reply carries only
        // the file name. IllegalArgumentException is caught because readFrom passes on
        // Enum.valueOf's failure on an unknown status name.
        Intent reply = new Intent(BROADCAST_LOADED);
        try {
            reply.putExtra(EXTRA_AUDIO_CACHE, read(filename));
        } catch (IOException | IllegalArgumentException e) {
            reply.setAction(BROADCAST_ERROR);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }

    private AudioCacheMap read(String filename) throws IOException {
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        // The stream is closed in finally even when parsing throws, and that exception then
        // reaches onHandleIntent.
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
