/*
 * Holds a podcast's tracks and the current position, and moves that position by the repeat and
 * shuffle modes. A playlist comes from one of two paths. PlaylistBuilder turns the podcast's
 * entries into tracks, fetching and parsing each RSS feed entry over HTTP. PlaylistLoader reads a
 * saved playlist back from a JSON file in the app's private storage, and writes one out. Both
 * paths fill a Builder, whose fields the Playlist constructor takes over. The state fields of both
 * are volatile, so another thread can stop a load or build by changing them, and their loops check
 * this between reads and parser events.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a podcast with the current index and the playback modes.
 */
public class Playlist {

    /**
     * ONE_TRACK replays only after a track completes; a manual skip still moves on, as moveToNext
     * shows.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortMode { MANUAL }

    /**
     * Why the playlist moves on: the user asked, or the track came to its end.
     */
    public enum AdvanceTrigger { MANUAL, COMPLETION }

    private static final Random random = new Random();

    public final String id;
    public final String name;
    public final String url;
    public final String folder;
    public final String detailClassName;
    public final String activityClassHint;
    public final int startIndex;
    public final long timestamp;
    public final List<AudioItem> items;
    public String title;
    public String description;
    public String imageUrl;
    public String category;
    public SortMode sortMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    /**
     * -1 means no track is current; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        url = builder.url;
        folder = builder.folder;
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
        category = builder.category;
        detailClassName = builder.detailClassName;
        activityClassHint = String.valueOf(detailClassName);
        sortMode = builder.sortMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        startIndex = builder.startIndex;
        timestamp = builder.timestamp;
        // The builder's list object itself is kept, not copied, so later changes through either
        // show in both. A builder without items gets a fresh empty list.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
    }

    /**
     * The playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader's builder exists only once load has got past reading the file, so load must
        // have run first. The stored current index is applied as is, with no range check.
        this(loader.builder);
        setCurrentIndex(loader.builder.currentIndex);
    }

    /**
     * Playlists of this version need no migration; kept as the step before comparing two.
     */
    static void checkVersion() {
    }

    /**
     * Whether the podcast's entries name a feed that must be expanded into its episodes first.
     */
    static boolean isExpandable(Context context) {
        // True as soon as one configured track type names PODCAST. A type string that is not an
        // AudioItem.Type constant makes valueOf throw IllegalArgumentException.
        for (String type : context.getResources().getStringArray(R.array.Podcast23073_track_types)) {
            if (AudioItem.Type.valueOf(type).equals(AudioItem.Type.PODCAST)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Out-of-range indexes, including -1, give null rather than throwing, which getUri and
     * getCurrentItem rely on.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first match; items without a uri never match, and a null uri finds nothing.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is selected and currentIndex is -1 as well.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Playlists match by id alone; two null ids count as the same.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the track that follows per the repeat and shuffle modes.
     *
     * @return false when there is no next track (the end of a list that does not repeat)
     */
    public boolean moveToNext(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats under ONE_TRACK. A MANUAL advance falls through to the
        // shuffle or sequential rules, and so returns false at the end of the list.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == AdvanceTrigger.COMPLETION && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Any index may come up, including the current one. Repeat mode is ignored here, so
            // shuffle never ends the list.
            currentIndex = random.nextInt(items.size());
            return true;
        }
        // Example with 3 tracks: index 0 goes to 1, and an unset index of -1 goes to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last index, ALL_TRACKS wraps to 0; otherwise false comes back and the index stays
        // on the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Example with 3 tracks: 2 goes to 1. From 0 or -1, ALL_TRACKS wraps to 2 and any other
        // mode goes to 0. Any non-empty list returns true.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
        return true;
    }

    /**
     * Mutable holder that both loaders fill before build. Its defaults are manual sort, sequential
     * order, no repeat and no current track.
     */
    public static class Builder {
        public enum State { IN_PROGRESS, CANCELLED, COMPLETE }

        public String id;
        public String name;
        public String url;
        public String folder;
        public String title;
        public String description;
        public String imageUrl;
        public String category;
        public String detailClassName;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int startIndex;
        public int currentIndex = -1;
        public long timestamp;
        /**
         * Set to COMPLETE by PlaylistBuilder once a build finishes; the Playlist constructor does
         * not read it.
         */
        public State state = State.IN_PROGRESS;
        public ArrayList<AudioItem> items;

        public Builder() {
        }

        public Builder(Context context) {
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Reads a playlist from, and writes it to, the JSON file among the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread may change it while load runs; load stops reading once
         * it is no longer LOADING.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;
        private Builder builder;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        /** Also true once cancelled, so that the manager drops what a cancelled load read. */
        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING || state == LoaderState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // The file is opened before the state changes, so a missing file throws while the
            // loader is still IDLE.
            InputStream in = context.openFileInput(filename);
            state = LoaderState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state == LoaderState.LOADING; ) {
                    bytes.write(buffer, 0, n);
                }
                // A load stopped from outside returns without parsing, leaving builder as it was
                // and the state as it was set.
                if (state != LoaderState.LOADING) {
                    return;
                }
                // The whole file is decoded as UTF-8, the encoding writeTo uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                builder = new Builder();
                // Absent text keys come back as null. writeTo omits keys whose value is null,
                // because JSONObject.put removes a key given a null value, and these defaults
                // restore them.
                builder.id = json.optString("id", null);
                builder.name = json.optString("name", null);
                builder.url = json.optString("url", null);
                builder.folder = json.optString("folder", null);
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.category = json.optString("category", null);
                builder.detailClassName = json.optString("detailClassName", null);
                // The modes, indexes, timestamp and items are required. A missing key throws
                // JSONException and an unknown enum name throws IllegalArgumentException; both end
                // in FAILED.
                builder.sortMode = SortMode.valueOf(json.getString("sortMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.startIndex = json.getInt("startIndex");
                builder.currentIndex = json.getInt("currentIndex");
                builder.timestamp = timestamp = json.getLong("timestamp");
                builder.items = new ArrayList<>();
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = item.optString("uri", null);
                    itemBuilder.title = item.optString("title", null);
                    itemBuilder.description = item.optString("description", null);
                    itemBuilder.artist = item.optString("artist", null);
                    itemBuilder.album = item.optString("album", null);
                    itemBuilder.publishedDate = item.optString("publishedDate", null);
                    itemBuilder.durationSeconds = item.optInt("durationSeconds");
                    itemBuilder.type = AudioItem.Type.valueOf(item.getString("type"));
                    builder.items.add(itemBuilder.build());
                }
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        /**
         * Needs the playlist given to the constructor and a type on every item. The whole playlist
         * goes out as one UTF-8 JSON text, the form load reads back.
         */
        public void writeTo(DataOutputStream out) throws IOException {
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("publishedDate", item.publishedDate).put("durationSeconds", item.durationSeconds)
                            .put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("url", playlist.url).put("folder", playlist.folder).put("title", playlist.title)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category).put("detailClassName", playlist.detailClassName)
                        .put("sortMode", playlist.sortMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("startIndex", playlist.startIndex)
                        .put("currentIndex", playlist.getCurrentIndex()).put("timestamp", playlist.timestamp)
                        .put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are rethrown wrapped, so callers see only IOException.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the playlist from the podcast's entries, expanding each feed entry into the episodes
     * of its RSS feed.
     */
    public static class PlaylistBuilder {
        public enum BuilderState { IDLE, STARTED, BUILDING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by build, which checks it between
         * entries and between parser events.
         */
        public volatile BuilderState state = BuilderState.IDLE;
        /**
         * Channel-level details, set by the caller or overwritten by the channel tags of each feed
         * read during build; the last feed to set one wins.
         */
        public String title;
        public String imageUrl;
        public String description;
        public String category;
        private final String id;
        private final SortMode sortMode;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistBuilder(String id, SortMode sortMode) {
            this.id = id;
            this.sortMode = sortMode;
        }

        /**
         * The four arrays are parallel, read at the same index for each entry, and each type must
         * be an AudioItem.Type constant name. Setting them arms the builder for one build.
         */
        public PlaylistBuilder setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            state = BuilderState.STARTED;
            return this;
        }

        /** Also true once cancelled, so that the manager drops what a cancelled build made. */
        public boolean isRunning() {
            return state == BuilderState.STARTED || state == BuilderState.BUILDING || state == BuilderState.CANCELLED;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        /**
         * @return the playlist, or null when a feed can't be read or the build was cancelled
         */
        public Playlist build() {
            // Only a builder armed by setEntries and not yet built or cancelled may build;
            // anything else gets null.
            if (state != BuilderState.STARTED) {
                return null;
            }
            state = BuilderState.BUILDING;
            Builder builder = new Builder();
            builder.id = id;
            builder.sortMode = sortMode;
            builder.items = new ArrayList<>();
            try {
                // Entries keep their order, and each feed entry is replaced in place by its
                // episodes in feed order.
                for (int i = 0; i < files.length && state != BuilderState.CANCELLED; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        readFeed(files[i], builder.items);
                    } else {
                        AudioItem.Builder item = new AudioItem.Builder();
                        item.uri = files[i];
                        item.title = titles[i];
                        item.description = descriptions[i];
                        item.type = type;
                        builder.items.add(item.build());
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One unreadable feed fails the whole build, and the items gathered so far are
                // dropped.
                state = BuilderState.FAILED;
                return null;
            }
            // A cancel seen mid-loop leaves partial items; they are dropped here.
            if (state == BuilderState.CANCELLED) {
                return null;
            }
            builder.title = title;
            builder.description = description;
            builder.imageUrl = imageUrl;
            builder.category = category;
            // The build time becomes the playlist's timestamp, which the loader saves and reads
            // back.
            builder.timestamp = System.currentTimeMillis();
            builder.state = Builder.State.COMPLETE;
            state = BuilderState.DONE;
            return builder.build();
        }

        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status but 200 fails the build with an IOException naming the code and the
                // feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns prefixed names such as
                // "itunes:image" as they stand, which the tag checks below rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(connection.getInputStream(), null);
                // A null item marks a tag as channel-level; inImage marks the channel's image
                // block.
                AudioItem.Builder item = null;
                boolean inImage = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state != BuilderState.CANCELLED;
                        event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        // An episode is kept only if its enclosure gave a url; others are dropped.
                        if ("item".equals(tag) && item != null) {
                            if (item.uri != null) {
                                items.add(item.build());
                            }
                            item = null;
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    } else if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            item = new AudioItem.Builder();
                        } else if ("enclosure".equals(tag) && item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if ("itunes:image".equals(tag) && item == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if ("category".equals(tag) || "itunes:category".equals(tag)) {
                            String text = parser.getAttributeValue(null, "text");
                            // The text attribute wins, and without it the element's text is read.
                            // Only a channel-level category is kept, and a later one replaces an
                            // earlier one.
                            text = text != null ? text : parser.nextText();
                            if (item == null) {
                                category = text;
                            }
                        } else if ("title".equals(tag) || "description".equals(tag) || "pubDate".equals(tag)
                                || "itunes:duration".equals(tag) || "url".equals(tag)) {
                            // nextText moves the parser to this element's end tag, so the loop
                            // never sees that END_TAG.
                            String text = parser.nextText().trim();
                            if (item != null) {
                                if ("title".equals(tag)) {
                                    item.title = text;
                                } else if ("description".equals(tag)) {
                                    item.description = text;
                                } else if ("pubDate".equals(tag)) {
                                    item.publishedDate = text;
                                } else if ("itunes:duration".equals(tag)) {
                                    item.durationSeconds = parseDuration(text);
                                }
                            } else if (inImage) {
                                // Inside the image block only its url counts, so the image's own
                                // title does not replace the channel title.
                                if ("url".equals(tag)) {
                                    imageUrl = text;
                                }
                            } else if ("title".equals(tag)) {
                                // At channel level outside the image block, only title and
                                // description are kept; url, pubDate and duration there are
                                // ignored.
                                title = text;
                            } else if ("description".equals(tag)) {
                                description = text;
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Seconds from "h:mm:ss", "mm:ss" or "ss"; 0 when it can't be read.
         */
        static int parseDuration(String text) {
            // Each part shifts the total one place in base 60: "1:02:03" gives ((1*60)+2)*60+3 =
            // 3723, "45:10" gives 2710 and "90" gives 90.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // A non-numeric part, or an empty text, gives 0 instead of a partial sum.
                return 0;
            }
            return seconds;
        }
    }
}
