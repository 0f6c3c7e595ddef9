/*
 * Queues HTTP downloads as intents and runs them one at a time on the service's worker thread.
 * Each body goes to a temporary ".part" file that is renamed to the target path only once it is
 * complete. Every stage is reported by a broadcast carrying the source uri. Cancel requests are
 * marked in a shared set on the main thread as they arrive, and the worker checks that set before
 * starting a download and before each read.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, with DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR broadcasts. CANCEL takes effect at once, also on a running
 * download.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.dalvonix.patriarchs.prophets.adventist.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalvonix.patriarchs.prophets.adventist.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalvonix.patriarchs.prophets.adventist.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvonix.patriarchs.prophets.adventist.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalvonix.patriarchs.prophets.adventist.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dalvonix.patriarchs.prophets.adventist.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE";
    public static final String BROADCAST_DOWNLOADING = "com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.ERROR";

    /**
     * Progress goes out after 64 KiB more data or after 250 ms, whichever comes first, so a fast
     * download doesn't flood receivers and a slow one still updates.
     */
    private static final int PROGRESS_BYTES_STEP = 64 * 1024;
    private static final long PROGRESS_NANOS_STEP = 250_000_000L;

    /** Uris cancelled while running or queued; each cancel intent clears its uri once it is reached. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The name is given to the worker thread that handles the queue.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, while the worker may be reading the
     * cancelled set; that is why the set is synchronized.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded here so the running download sees it between reads; the intent still goes
            // to the queue, where it ends the record and lets the service stop when idle.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // By the time a cancel intent is handled, every earlier intent for its uri has been
        // handled too. Any mark left over is removed here, so it can't cancel a later request for
        // the same uri.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        // A download queued before its cancel arrived finds the mark here and ends with CANCELLED
        // without opening a connection.
        if (cancelled.remove(uri)) {
            send(BROADCAST_CANCELLED, uri);
            return;
        }
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // The body is written here first, so the target path never holds a partial download.
        File temp = new File(path + ".part");
        Intent downloading = new Intent(BROADCAST_DOWNLOADING);
        downloading.putExtra(EXTRA_TO_PATH, path);
        send(downloading, uri);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status but 200 is an error, reported with the server's reason phrase, or "HTTP
            // 404" style text when it has none.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                sendError(uri, message != null && message.length() > 0 ? message : "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped: "audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing type becomes "". The refused list must hold lower-case types without
            // parameters to match.
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mime)) {
                sendError(uri, "Unacceptable type " + mime);
                return;
            }
            // A total of -1 is passed on unchanged when the server gives no length. A cancelled
            // copy leaves a partial temp file, which is deleted before CANCELLED is sent.
            if (!copy(connection.getInputStream(), temp, uri, connection.getContentLengthLong())) {
                temp.delete();
                send(BROADCAST_CANCELLED, uri);
                return;
            }
            if (!temp.renameTo(new File(path))) throw new IOException("Unable to save " + path);
        } catch (IOException e) {
            // An exception without a message is reported by its class's simple name, so the error
            // text is never null.
            temp.delete();
            sendError(uri, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return;
        } finally {
            if (connection != null) connection.disconnect();
        }
        Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
        downloaded.putExtra(EXTRA_TO_PATH, path);
        downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        send(downloaded, uri);
    }

    /** Copies the body into the file with PROGRESS broadcasts; false when cancelled. */
    private boolean copy(InputStream in, File file, String uri, long total) throws IOException {
        // Both streams, including the connection's input, are closed however the copy ends.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0, lastBytes = 0, lastTime = System.nanoTime();
            int count;
            while (true) {
                // Checked before every read, so a cancel stops the copy within one 8 KiB buffer.
                // Removing the mark consumes it, so it doesn't also cancel a later download of the
                // uri.
                if (cancelled.remove(uri)) return false;
                if ((count = input.read(buffer)) == -1) break;
                out.write(buffer, 0, count);
                done += count;
                long now = System.nanoTime();
                // Example: with 8 KiB reads arriving quickly, a PROGRESS goes out every eighth
                // read, at 65536 bytes; on a slow link the 250 ms clock fires first.
                if (done - lastBytes >= PROGRESS_BYTES_STEP || now - lastTime >= PROGRESS_NANOS_STEP) {
                    sendProgress(uri, done, total);
                    lastBytes = done;
                    lastTime = now;
                }
            }
            // A last PROGRESS after the end of the stream, so receivers see the final byte count
            // even when the last step was under both thresholds.
            sendProgress(uri, done, total);
            return true;
        }
    }

    private void sendProgress(String uri, long done, long total) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent, uri);
    }

    private void sendError(String uri, String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent, uri);
    }

    private void send(String action, String uri) {
        send(new Intent(action), uri);
    }

    /**
     * Every broadcast gets the default category and the source uri.
     */
    private void send(Intent intent, String uri) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        sendBroadcast(intent);
    }
}
