package com.dalvonix.patriarchs.prophets.adventist;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from the Shoutcast 7.html page of its host and tells the listener.
 */
class StreamInfoLoader extends InfoLoadTask<String, StreamStats> {
    /** The page can't be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page's text can't be read. */
    static final int ERROR_BAD_HTML = -3;

    /**
     * Told the stats, or the stream's uri and the error type when they can't be had.
     */
    interface Listener {
        void onStatsLoaded(StreamStats stats);

        void onError(String msg, int errorType);
    }

    private final Listener listener;
    private String uri;
    private int errorType;

    StreamInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            page = fetch(new URL(new URL(uri), "/7.html"));
        } catch (IOException e) {
            errorType = ERROR_FETCH;
            return null;
        }
        StreamStats stats = parse(page);
        if (stats == null) {
            errorType = ERROR_BAD_HTML;
        }
        return stats;
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (stats != null) {
            listener.onStatsLoaded(stats);
        } else {
            listener.onError(uri, errorType);
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Shoutcast answers with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * from the page's body; null when it isn't that.
     */
    private static StreamStats parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamStats(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
