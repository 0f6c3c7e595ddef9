/*
 * Drives the list screen Podcast23073 end to end under Robolectric, with the real playlist manager
 * and services. Each test builds a fresh Host, which serves the podcast files over loopback and
 * creates the audio and cache services. setUp clears the manager's current playlist and registers
 * a receiver that appends each manager broadcast to log. Tests start the screen, wait through
 * Host.runUntil for the expected broadcasts or rows, then act through views, toolbar items and
 * context menus. They check service state, saved files, shared preferences and started intents. To
 * force a failed request, some tests rename a file under stubs/podcast and rename it back in a
 * finally block.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The list screen (Podcast23073) with the real manager, services and stand-in podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * Prefix of the manager's action names: broadcasts are this plus "broadcast." plus a suffix,
     * and the cancel intent is this plus "action.CANCEL".
     */
    private static final String MANAGER = "com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.";
    /**
     * Name of the file in the app's files directory that holds the manager's saved playlist;
     * savePlaylist writes it to seed a load, and the first test checks it exists after a save.
     */
    private static final String PLAYLIST_FILE = "Podcast23073_playlist.json";
    /**
     * Row titles in order once the feed is expanded; its size of three is also the row count that
     * start and the list tests wait for.
     */
    private static final List<String> FEED_TITLES = Arrays.asList("Chapter 1: Why Was Sin Permitted?",
            "Chapter 2: The Creation", "Chapter 3: The Temptation and Fall");
    /**
     * URI of the first episode as Host serves it; the player and the cache are keyed by it.
     */
    private static final String EPISODE1 = Host.ROOT + "episode1.wav";

    private Host host;
    /**
     * Filled by the receiver on the main looper; tests clear it before the action whose broadcasts
     * they assert on.
     */
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        // The manager's current playlist is held statically, so it is reset before any screen
        // starts; otherwise one test's playlist would carry into the next.
        Podcast23073_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Only these five suffixes are recorded; the downloader's broadcasts are read from the
        // shadow instead, in aFailedDownloadShowsItsMessage.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // An intent matches a filter only if all of its categories are in the filter, so this lets
        // broadcasts sent with the default category reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records each manager broadcast with its status (the status of a load as it is loaded).
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so MANAGER + "broadcast.PLAYLIST_SAVED" is
                // logged as "PLAYLIST_SAVED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.STATUS");
                // For a load, the status is read from the manager at delivery time instead of from
                // the extra, so a fresh load logs "PLAYLIST_LOADED FRESH".
                if (action.equals("PLAYLIST_LOADED")) {
                    status = status(host).name();
                }
                // Entries read "ACTION STATUS", or just the action when there is no status, e.g.
                // "PLAYLIST_NOT_LOADED NOT_FOUND" then "PLAYLIST_EXPANDED".
                log.add(status != null ? action + " " + status : action);
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesIt() {
        // The request counter is static and shared with every earlier test in the JVM, so tests
        // compare against a snapshot instead of zero.
        int requests = Host.requests.get();
        Podcast23073 screen = start();
        // With no saved file, the load fails as NOT_FOUND, so the manager expands the playlist
        // from the feed and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertEquals(PlaylistStatus.SAVED, status(host));
        assertTrue(new File(host.app.getFilesDir(), PLAYLIST_FILE).isFile());
        assertEquals(FEED_TITLES, titles(screen));
        assertTrue(Host.requests.get() > requests);
    }

    @Test
    public void savedPlaylistIsFreshForADayThenStale() throws Exception {
        // Seeds a one-item playlist saved one hour (3600000 ms) ago.
        savePlaylist(System.currentTimeMillis() - 3600000L);
        int requests = Host.requests.get();
        // Built directly instead of through start(), because start waits for three rows and this
        // playlist has one.
        ActivityController<Podcast23073> controller = Robolectric.buildActivity(Podcast23073.class).setup();
        // The loaded playlist is saved again, and once more when the screen stops.
        assertTrue(host.runUntil(() -> log.contains("PLAYLIST_SAVED")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), log);
        assertEquals(Arrays.asList("Saved episode"), titles(controller.get()));
        // A fresh playlist is used as loaded, so no request reaches the server.
        assertEquals(requests, Host.requests.get());
        controller.pause().stop().destroy();
        // Stopping the screen saves once more, which makes the third log entry.
        assertTrue(host.runUntil(() -> log.size() == 3));

        log.clear();
        // Twenty-five hours old, past a day, so the load reports STALE and the feed is fetched.
        savePlaylist(System.currentTimeMillis() - 25 * 3600000L);
        Podcast23073 screen = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertEquals(FEED_TITLES, titles(screen));
        assertTrue(Host.requests.get() > requests);
    }

    @Test
    public void anUnreadableSavedPlaylistIsExpandedFromTheFeed() throws Exception {
        // A truncated JSON object exists but cannot be read, so the load fails with ERROR_LOADING
        // instead of NOT_FOUND.
        try (OutputStream out = host.app.openFileOutput(PLAYLIST_FILE, Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"Podcast23073".getBytes());
        }
        Podcast23073 screen = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertEquals(FEED_TITLES, titles(screen));
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedAndAFailedFeedHidesIt() {
        Podcast23073 screen = start();
        MenuItem refresh = menuItem(screen, R.id.refresh);
        int requests = Host.requests.get();
        log.clear();
        screen.onOptionsItemSelected(refresh);
        // A non-null action view is the progress spinner that replaces the refresh icon while the
        // playlist expands.
        assertNotNull(refresh.getActionView());
        assertTrue(host.runUntil(() -> log.contains("PLAYLIST_EXPANDED")));
        // Looked up again from the toolbar after the expansion; a null action view means the
        // spinner is gone.
        assertNull(menuItem(screen, R.id.refresh).getActionView());
        assertTrue(Host.requests.get() > requests);
        assertEquals(FEED_TITLES, titles(screen));

        // With feed.xml moved away, Host answers 404 for it, so the next expansion fails.
        File feed = new File("stubs/podcast/feed.xml");
        File moved = new File("stubs/podcast/feed.xml.moved");
        assertTrue(feed.renameTo(moved));
        try {
            MenuItem again = menuItem(screen, R.id.refresh);
            screen.onOptionsItemSelected(again);
            assertNotNull(again.getActionView());
            assertTrue(host.runUntil(() -> log.contains("ERROR ERROR_EXPANDING")));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(host));
            assertNull(menuItem(screen, R.id.refresh).getActionView());
        } finally {
            // Restoring in finally keeps the feed in place for later tests even when an assertion
            // above fails.
            assertTrue(moved.renameTo(feed));
        }
        // A failed expansion leaves the rows from the earlier one.
        assertEquals(FEED_TITLES, titles(screen));
    }

    @Test
    public void tapOpensTheEpisodeAndLongPressDownloadsAndDeletes() {
        Podcast23073 screen = start();
        // Rows are zero-based, so tapping the second row starts the episode screen with
        // TRACK_INDEX 1.
        rows(screen).get(1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast23073_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        ContextMenuBuilder menu = longPress(screen, 0);
        // An episode that is not yet downloaded offers four actions; after a download the menu
        // shrinks to three.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), menuTitles(menu));
        assertEquals("Chapter 1: Why Was Sin Permitted?", menu.getHeaderTitle().toString());
        screen.onContextItemSelected(menuItem(menu, "Share"));
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The share text holds the title, a parenthesised part that may take either of two forms,
        // then the URI; dots are escaped so they match only literal dots.
        assertTrue(text, text.matches("Listening to Chapter 1: Why Was Sin Permitted\\? \\(Nov 2(, 2026)?\\) "
                + EPISODE1.replace(".", "\\.")));
        // Taken before the download; Host keeps the same cache instance until restart is called,
        // so the checks below see the download.
        AudioCacheService cache = host.get(AudioCacheService.class);
        screen.onContextItemSelected(menuItem(menu, "Download"));
        assertTrue(host.runUntil(() -> "Downloaded".equals(status(rows(screen).get(0)))));
        assertTrue(cache.isCached(EPISODE1));
        File file = new File(cache.getPath(EPISODE1));
        // The cached file must have the same byte length as the file the server sent.
        assertEquals(new File("stubs/podcast/episode1.wav").length(), file.length());

        menu = longPress(screen, 0);
        assertEquals(Arrays.asList("Play", "Delete", "Share"), menuTitles(menu));
        screen.onContextItemSelected(menuItem(menu, "Delete"));
        // Delete is finished only when both the file and the cache entry are gone, so both are
        // awaited.
        assertTrue(host.runUntil(() -> !file.exists() && !cache.isCached(EPISODE1)));
    }

    @Test
    public void optionsShareStopRepeatGoToCurrentAndPreferences() {
        Podcast23073 screen = start();
        AudioService audio = host.get(AudioService.class);
        for (int i = 0; i < 2; i++) {
            // Each tap's intent is delivered before the next tap, so both steps reach the service
            // in order; the track index checked below is 1.
            screen.findViewById(R.id.next).performClick();
            host.deliver();
        }
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(audio::isPlaying));
        assertEquals(1, audio.currentTrackIndex);
        screen.onOptionsItemSelected(menuItem(screen, R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // This share comes from the playing item, and its text has no parenthesised part.
        assertEquals("Listening to Chapter 2: The Creation " + Host.ROOT + "episode2.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        // Ids and modes pair by index; each choice is both stored in preferences by name and
        // applied to the service's playlist.
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < ids.length; i++) {
            screen.onOptionsItemSelected(menuItem(screen, ids[i]));
            assertEquals(modes[i].name(), repeatPreference(screen));
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
        }

        // Go-to-current opens the episode screen at the playing track, index 1.
        screen.onOptionsItemSelected(menuItem(screen, R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast23073_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        screen.onOptionsItemSelected(menuItem(screen, R.id.stop));
        assertTrue(host.runUntil(audio::isStopped));

        screen.onOptionsItemSelected(menuItem(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerBarDrivesTheServiceAndTheRowsFollow() {
        Podcast23073 screen = start();
        AudioService audio = host.get(AudioService.class);
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(audio::isPlaying));
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        // A row follows playback: Streaming while its uncached episode plays, Paused when paused.
        assertTrue(host.runUntil(() -> "Streaming".equals(status(rows(screen).get(0)))));

        screen.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(audio::isPaused));
        assertTrue(host.runUntil(() -> "Paused".equals(status(rows(screen).get(0)))));
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(audio::isPlaying));

        screen.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> audio.currentTrackIndex == 1 && audio.isPlaying()));
        screen.findViewById(R.id.prev).performClick();
        assertTrue(host.runUntil(() -> audio.currentTrackIndex == 0 && audio.isPlaying()));
        screen.findViewById(R.id.stop).performClick();
        assertTrue(host.runUntil(audio::isStopped));
        // A stopped episode's row shows no status.
        assertTrue(host.runUntil(() -> status(rows(screen).get(0)).isEmpty()));

        // Each tap of the repeat indicator moves to the next mode in this order, updating the
        // service and the stored preference together.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, audio.getPlaylist().repeatMode);
            assertEquals(mode.name(), repeatPreference(screen));
        }
    }

    @Test
    public void aDownloadedEpisodeStaysPlayableWhileAnotherStreams() {
        Podcast23073 screen = start();
        AudioService audio = host.get(AudioService.class);
        // Downloading the first episode before streaming the second gives one cached and one
        // uncached item.
        screen.onContextItemSelected(menuItem(longPress(screen, 0), "Download"));
        assertTrue(host.runUntil(() -> "Downloaded".equals(status(rows(screen).get(0)))));
        screen.onContextItemSelected(menuItem(longPress(screen, 1), "Stream"));
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 1));
        // The status passes that the player's state changes started are over.
        AtomicBoolean passed = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> passed.set(true));
        assertTrue(host.runUntil(passed::get));

        ContextMenuBuilder menu = longPress(screen, 0);
        assertEquals(Arrays.asList("Play", "Delete", "Share"), menuTitles(menu));
        // Played from the context menu, the downloaded episode is read from the cache instead of
        // streamed.
        screen.onContextItemSelected(menuItem(menu, "Play"));
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.currentTrackIndex == 0));
        assertTrue(audio.isFromCache());
    }

    @Test
    public void aFailedDownloadShowsItsMessage() {
        Podcast23073 screen = start();
        // With the wav moved away, Host answers 404, so the download fails and the row shows
        // Error.
        File episode = new File("stubs/podcast/episode1.wav");
        File moved = new File("stubs/podcast/episode1.wav.moved");
        assertTrue(episode.renameTo(moved));
        try {
            screen.onContextItemSelected(menuItem(longPress(screen, 0), "Download"));
            assertTrue(host.runUntil(() -> "Error".equals(status(rows(screen).get(0)))));
        } finally {
            assertTrue(moved.renameTo(episode));
        }
        String message = null;
        // Scans every broadcast the app sent and keeps the last downloader error message.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().endsWith("FileDownloader.broadcast.ERROR")) {
                message = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE");
            }
        }
        assertNotNull(message);
        // The screen shows that same message as a toast.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnTheListThePlayingEpisodeKeepsItsPlace() {
        // A controller is kept, since the test must stop and restart the list around the episode
        // screen.
        ActivityController<Podcast23073> list = Robolectric.buildActivity(Podcast23073.class).setup();
        assertTrue(host.runUntil(() -> log.contains("PLAYLIST_SAVED") && rows(list.get()).size() == FEED_TITLES.size()));
        AudioService audio = host.get(AudioService.class);
        ActivityController<Podcast23073_Episode> episode = openEpisode(list, 1);
        episode.get().findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(audio::isPlaying));
        // Advances the main looper's clock 1.2 s so the playback position passes 1000 ms, which
        // the seek bar check below relies on.
        shadowMainLooper().idleFor(Duration.ofMillis(1200));
        backToList(episode, list);

        episode = openEpisode(list, 1);
        Podcast23073_Episode second = episode.get();
        second.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(audio::isPaused));
        // The reopened episode screen shows the position reached before going back.
        assertTrue(((SeekBar) second.findViewById(R.id.seekbar)).getProgress() >= 1000);
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        assertFalse(EpisodeScreenTest.visible(second, R.id.time_current));
        backToList(episode, list);

        Podcast23073_Episode first = openEpisode(list, 0).get();
        EpisodeScreenTest.choose(first, R.id.goto_current_track);
        // From the first episode, go-to-current jumps to the playing track, the second of three.
        assertEquals("2 of 3", EpisodeScreenTest.text(first, R.id.track_text));
    }

    @Test
    public void cancelDuringASlowExpansionKeepsTheRows() throws Exception {
        Podcast23073 screen = start();
        log.clear();
        // The socket sends a request line with no ending blank line; closing it at the end of the
        // try frees the server thread only after the cancel is delivered.
        try (Socket stall = new Socket("127.0.0.1", 47651)) {
            // An unfinished request holds the stub host's one thread: the feed waits for its answer.
            OutputStream out = stall.getOutputStream();
            out.write("GET / HTTP/1.1\r\n".getBytes());
            out.flush();
            // Gives the server time to accept the stalled request before the refresh is sent.
            Thread.sleep(200);
            screen.onOptionsItemSelected(menuItem(screen, R.id.refresh));
            assertTrue(host.runUntil(() -> status(host) == PlaylistStatus.EXPANDING));
            Thread.sleep(200); // the builder is on the feed by now
            // The cancel goes out as a started-service intent; host.deliver hands it to the
            // manager's onStartCommand, creating the service first if Host has none.
            host.app.startService(new Intent(MANAGER + "action.CANCEL", null, host.app, Podcast23073_PlaylistManager.class));
            host.deliver();
        }
        assertTrue(host.runUntil(() -> !log.isEmpty()));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), log);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(host));
        // A cancelled expansion keeps the rows from the first load.
        assertEquals(FEED_TITLES, titles(screen));
    }

    /** Taps the row and opens the episode screen that it starts above the list. */
    private static ActivityController<Podcast23073_Episode> openEpisode(ActivityController<Podcast23073> list, int position) {
        rows(list.get()).get(position).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped as it would be under a new activity, before the episode
        // screen is built from the intent the tap started.
        list.pause().stop();
        return Robolectric.buildActivity(Podcast23073_Episode.class, intent).setup();
    }

    /** Up from the episode screen: the list comes back and reloads its saved playlist. */
    private void backToList(ActivityController<Podcast23073_Episode> episode, ActivityController<Podcast23073> list) {
        EpisodeScreenTest.clickUp(episode.get());
        episode.pause().stop().destroy();
        log.clear();
        list.restart().resume();
        // dropWhile skips entries before the first PLAYLIST_LOADED, so only a save that follows
        // the reload counts.
        assertTrue(host.runUntil(() -> log.stream().dropWhile(e -> !e.startsWith("PLAYLIST_LOADED")).anyMatch("PLAYLIST_SAVED"::equals)));
    }

    /** Starts the list screen and waits until its rows are in and the manager has saved them. */
    private Podcast23073 start() {
        Podcast23073 screen = Robolectric.buildActivity(Podcast23073.class).setup().get();
        // Both must hold: the save is logged and all three feed rows are laid out.
        assertTrue(host.runUntil(() -> log.contains("PLAYLIST_SAVED") && rows(screen).size() == FEED_TITLES.size()));
        return screen;
    }

    private static PlaylistStatus status(Host host) {
        return Podcast23073_PlaylistManager.getStatus(host.app);
    }

    private void savePlaylist(long timestamp) throws Exception {
        // Builds a one-item playlist with the given timestamp and writes it in the manager's own
        // format via PlaylistLoader, so the next load reads it as saved.
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = EPISODE1;
        item.title = "Saved episode";
        item.type = AudioItem.Type.FILE;
        Playlist.Builder builder = new Playlist.Builder();
        builder.id = "Podcast23073/podcast_playlist_618896_580972_23073";
        builder.timestamp = timestamp;
        builder.items = new ArrayList<>(Arrays.asList(item.build()));
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(PLAYLIST_FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(builder.build()).writeTo(out);
        }
    }

    /** The rows of the list, laid out. */
    private static List<View> rows(Podcast23073 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView makes child views only when measured and laid out, so this fixed 1080x1920
        // pass is needed before reading rows; rows beyond that height would not be returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> titles(Podcast23073 screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen)) {
            titles.add(((TextView) row.findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.status_text)).getText().toString();
    }

    private static ContextMenuBuilder longPress(Podcast23073 screen, int position) {
        // Asks the row to fill a fresh menu builder, as a long press would, without any touch
        // events.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).get(position).createContextMenu(menu);
        return menu;
    }

    private static List<String> menuTitles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static MenuItem menuItem(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        // Fails with the menu's actual titles so a missing item is easy to see.
        throw new AssertionError("no " + title + " in " + menuTitles(menu));
    }

    /** The item of the screen's own options menu, as the toolbar holds it. */
    private static MenuItem menuItem(Podcast23073 screen, int id) {
        // Taken from the toolbar's menu, so the item is the one the screen inflated; assertNotNull
        // fails fast on a missing id.
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    private static String repeatPreference(Podcast23073 screen) {
        // The preferences file the screen stores the repeat mode in; null until a mode is chosen.
        return screen.getSharedPreferences("com.dalvonix.patriarchs.prophets.adventist.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null);
    }
}
