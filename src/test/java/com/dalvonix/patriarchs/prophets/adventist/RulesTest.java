/*
 * Checks the logic beneath the screens without any activity. It covers Playlist index moves under
 * each repeat and shuffle mode, and the PlaylistLoader file round trip with its failure states. It
 * also runs DateParser and TimeFormatter on sample strings and sends AudioCacheMap through a
 * Parcel and its binary file format. Small helpers build a playlist of n items and assert one move
 * at a time, so each playlist line reads as: start index, trigger, expected result, expected
 * index.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import static com.dalvonix.patriarchs.prophets.adventist.Playlist.AdvanceTrigger.COMPLETION;
import static com.dalvonix.patriarchs.prophets.adventist.Playlist.AdvanceTrigger.MANUAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The rules the screens and services rest on: playlist moves, the playlist file, feed
 * dates, times and the cache map's round trips.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric's application gives private file storage for the playlist file tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playlistMovesPerRepeatAndShuffleMode() {
        Playlist list = playlist(3);
        // With repeat OFF, a completed track moves from 0 to 1, and a manual next at the last
        // index returns false and stays at 2. Previous at 0 stays at 0 yet still returns true.
        next(list, 0, COMPLETION, true, 1);
        next(list, 2, MANUAL, false, 2);
        previous(list, 0, 0);
        // With ONE_TRACK, completion replays the same index, while a manual next still advances
        // and still stops at the end.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        next(list, 1, COMPLETION, true, 1);
        next(list, 1, MANUAL, true, 2);
        next(list, 2, MANUAL, false, 2);
        // ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous at 0 goes to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        next(list, 2, COMPLETION, true, 0);
        previous(list, 0, 2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle picks at random, so only the outcome is checked: over ten tries from the last
        // index, each move succeeds and lands on a valid index.
        for (int i = 0; i < 10; i++) {
            list.setCurrentIndex(2);
            assertTrue(list.moveToNext(COMPLETION));
            assertTrue(list.isValidIndex(list.getCurrentIndex()));
        }
        // An empty playlist has nowhere to go, even by hand.
        assertFalse(playlist(0).moveToNext(MANUAL));
    }

    @Test
    public void playlistFileGivesBackWhatWasSaved() throws IOException {
        Playlist saved = playlist(2);
        saved.title = "Patriarchs and Prophets";
        saved.setCurrentIndex(1);
        // Mode 0 is Context.MODE_PRIVATE; json() below reads the same writer's output as UTF-8
        // text.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", 0))) {
            new Playlist.PlaylistLoader(saved).writeTo(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // load reports its outcome in loader.state instead of throwing, except when the file is
        // absent.
        loader.load(context, "list.json");
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
        Playlist loaded = new Playlist(loader, context);
        // Comparing the written form of both playlists checks every saved field at once; the lines
        // after spot-check the title, the index and one item's album.
        assertEquals(json(saved), json(loaded));
        assertEquals("Patriarchs and Prophets", loaded.title);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Album 1", loaded.getItem(1).album);
        try {
            // A missing file raises FileNotFoundException rather than setting FAILED, so a caller
            // has two outcomes to handle.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // no saved playlist
        }
        try (OutputStream out = context.openFileOutput("bad.json", 0)) {
            // A JSON prefix cut off inside the items array; reusing the same loader also shows its
            // state moving from DONE to FAILED.
            out.write("{\"id\": \"P\", \"items\": [".getBytes("UTF-8"));
        }
        loader.load(context, "bad.json");
        assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
    }

    @Test
    public void feedDatesAndTimesAreRead() {
        // The three strings below name the same instant: with the weekday, without it, and with a
        // one-digit day at 09:00 in +0100, which is 08:00 UTC.
        long expected = 1793606400000L; // 2026-11-02T08:00:00Z
        assertEquals(expected, DateParser.parse("Mon, 02 Nov 2026 08:00:00 +0000").getTime());
        assertEquals(expected, DateParser.parse("02 Nov 2026 08:00:00 +0000").getTime());
        assertEquals(expected, DateParser.parse("Mon, 2 Nov 2026 09:00:00 +0100").getTime());
        // Text the parser cannot read, and null, give null rather than an exception.
        assertNull(DateParser.parse("next Monday"));
        assertNull(DateParser.parse(null));
        // Milliseconds are cut off, not rounded: 65999 ms is 65 s, shown as 1:05, and 3900000 ms
        // is 3900 s, or 1 h 5 min, shown with hours as 1:05:00.
        assertEquals("0:05", TimeFormatter.formatTime(5000));
        assertEquals("1:05", TimeFormatter.formatTime(65999));
        assertEquals("1:05:00", TimeFormatter.formatTime(3900000));
    }

    @Test
    public void cacheMapSurvivesParcelAndFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        String uri = Host.ROOT + "episode1.wav";
        // The first URI gets a path from createPath, a DOWNLOADED status and progress 1500; the
        // second has only a CANCELLED status, so both kinds of entry go through the round trips.
        map.setPath(uri, map.createPath(uri));
        map.setAvailable(uri, true);
        map.setProgressAndStatus(uri, 1500, CacheItem.Status.DOWNLOADED);
        map.setStatus(Host.ROOT + "episode2.wav", CacheItem.Status.CANCELLED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        byte[] file = bytes(map);
        // The parcel copy and the file copy must write identical bytes, which checks every entry
        // without naming fields.
        assertArrayEquals(file, bytes(AudioCacheMap.CREATOR.createFromParcel(parcel)));
        AudioCacheMap read = AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(file)));
        assertArrayEquals(file, bytes(read));
        assertTrue(read.isCached(uri));
        assertEquals(1500, read.getProgress(uri));
        assertEquals(map.getPath(uri), read.getPath(uri));
        assertEquals(CacheItem.Status.CANCELLED, read.getStatus(Host.ROOT + "episode2.wav"));
        // With byte 3 overwritten, readFrom throws IOException instead of returning a map.
        file[3] = 9;
        try {
            AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(file)));
            fail();
        } catch (IOException expected) {
            // another version
        }
    }

    /**
     * Sets the index, moves once, then checks the returned flag and where the index ended up;
     * setting the index first keeps each check independent of the one before.
     */
    private static void next(Playlist list, int from, Playlist.AdvanceTrigger trigger, boolean moved, int to) {
        list.setCurrentIndex(from);
        assertEquals(moved, list.moveToNext(trigger));
        assertEquals(to, list.getCurrentIndex());
    }

    /**
     * Like next, but here moveToPrevious is expected to return true in every case used above.
     */
    private static void previous(Playlist list, int from, int to) {
        list.setCurrentIndex(from);
        assertTrue(list.moveToPrevious());
        assertEquals(to, list.getCurrentIndex());
    }

    /**
     * The written playlist decoded as UTF-8 text, so two playlists can be compared as strings.
     */
    private static String json(Playlist playlist) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistLoader(playlist).writeTo(new DataOutputStream(bytes));
        return bytes.toString("UTF-8");
    }

    private static byte[] bytes(AudioCacheMap map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Builds a playlist with a fixed id and timestamp, whose items carry their index: index 0 is
     * episode1.wav, Chapter 0, Album 0, with durations counting up from 60. The day in
     * publishedDate is "0" followed by i+1, which is a two-digit day only while size is at most 9.
     */
    private static Playlist playlist(int size) {
        Playlist.Builder builder = new Playlist.Builder();
        builder.id = "Podcast23073";
        builder.timestamp = 1234L;
        builder.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = Host.ROOT + "episode" + (i + 1) + ".wav";
            item.title = "Chapter " + i;
            item.album = "Album " + i;
            item.publishedDate = "Mon, 0" + (i + 1) + " Nov 2026 08:00:00 +0000";
            item.durationSeconds = 60 + i;
            builder.items.add(item.build());
        }
        return builder.build();
    }
}
