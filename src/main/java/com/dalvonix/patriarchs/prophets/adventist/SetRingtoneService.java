/*
 * Makes an episode a system sound in one background request. onHandleIntent reads the item, the
 * asset folder and the sound type from the intent. setSound opens the audio from the app's assets
 * or from its downloaded copy, copies it through MediaStore into the public Ringtones,
 * Notifications or Alarms folder, and makes the new entry the default of that type. The outcome is
 * always broadcast: RINGTONE_SET on success, or ERROR with the exception's message when setSound
 * throws an IOException.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an episode (an asset or its cached file) to public storage and makes it the default
 * ringtone, notification or alarm sound; broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the intent carries no type, the ringtone is used.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply starts as success and only an IOException switches it to ERROR; other
        // exceptions produce no reply.
        Intent reply = new Intent(BROADCAST_RINGTONE_SET);
        try {
            setSound(item, folder, type);
        } catch (IOException e) {
            reply.setAction(BROADCAST_ERROR);
            reply.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null) {
            throw new IOException("No episode");
        }
        InputStream in;
        // When the folder is non-empty it is put in front of the asset path: folder "audio" and
        // uri "ch1.mp3" open "audio/ch1.mp3". A null or empty folder opens the uri as it stands.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            File cached = new File(new AudioCacheMap().createPath(item.uri));
            // Only a copy that has already been downloaded can be used; nothing is fetched here.
            if (!cached.exists()) {
                throw new IOException("Not downloaded: " + item.uri);
            }
            in = new FileInputStream(cached);
        }

        try {
            // Notification and alarm types pick their own folders; every other type value, the
            // ringtone included, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last path segment, so feeds/ep1.mp3 gives ep1.mp3; when
            // no MIME type can be guessed from it, audio/mpeg is stored.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // At most one of the three flags is true; any type other than the three sets none of
            // them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore takes no path: it makes the file in the folder and hands it out to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Here the entry is inserted before the data is written; a null uri leaves nothing
                // written and is caught by the check below.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked, and a file with the same name is
                // overwritten.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Android 10 the file is written first and then registered by its absolute
                // path in the DATA column.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("Could not add " + name + " to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            // Once opened, the input is closed on every path; copy closes only the output.
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream; the caller owns the input and must close it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
