/*
 * Runs on the IntentService worker thread: it takes a file name and a parcelled AudioCacheMap from
 * the intent, writes the map's record into the app's private file of that name, and broadcasts the
 * outcome with the file name echoed back. MODE_PRIVATE without append replaces any earlier
 * content.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an {@link AudioCacheMap} to a private file and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.dalvonix.patriarchs.prophets.adventist.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.dalvonix.patriarchs.prophets.adventist.extra.FILENAME";
    public static final String BROADCAST_SAVED = "com.dalvonix.patriarchs.prophets.adventist.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dalvonix.patriarchs.prophets.adventist.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_SAVED;
        // Try-with-resources closes the stream and flushes its buffer. An IOException from that
        // close is caught as well, so a failed final write still ends as ERROR.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.writeTo(out);
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        // The reply carries only the action and the file name, not the map.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
