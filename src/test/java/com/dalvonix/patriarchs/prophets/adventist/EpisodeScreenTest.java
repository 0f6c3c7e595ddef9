/*
 * Drives the episode screen under Robolectric against a stub host that serves the podcast's files.
 * Each test builds the playlist from the app's resource arrays, makes it current, opens
 * Podcast23073_Episode with a TRACK_INDEX extra and waits for the cache's LOADED broadcast. It
 * then acts through the play buttons, the toolbar menu, the long-press menu and the seek bar.
 * Helpers idle the main looper after each action, and every host.runUntil wait is wrapped in
 * assertTrue, so a wait that never reaches its condition fails the test.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The episode screen with the real services (Host) and the stub host's feed and files.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Set up again before every test, so no test reuses another's playlist or service reference.
     */
    private Host host;
    private Playlist playlist;
    private AudioService audio;

    @Before
    public void setUp() {
        host = new Host();
        playlist = playlist(host);
        audio = host.get(AudioService.class);
    }

    /** The podcast's entries expanded from the stub host's feed, made the current playlist. */
    static Playlist playlist(Host host) {
        Resources r = host.app.getResources();
        // The four resource arrays are read in parallel, so index i of each array describes the
        // same episode; MANUAL keeps them in resource order.
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast23073", Playlist.SortMode.MANUAL).setEntries(
                r.getStringArray(R.array.Podcast23073_track_files), r.getStringArray(R.array.Podcast23073_track_titles),
                r.getStringArray(R.array.Podcast23073_track_descriptions),
                r.getStringArray(R.array.Podcast23073_track_types)).build();
        // The screen reads its track from this current playlist, so items a test later adds to
        // playlist.items can be opened by index, as tests do with indices 3 and 4.
        Podcast23073_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    /** Opens the screen as the list's tap does and waits until the episode cache is loaded. */
    static ActivityController<Podcast23073_Episode> open(Host host, int index) {
        // setup() takes the activity through create, start and resume; the screen is usable only
        // after the LOADED broadcast, which is waited for here.
        ActivityController<Podcast23073_Episode> c = Robolectric.buildActivity(Podcast23073_Episode.class,
                track(index)).setup();
        assertTrue(host.runUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("AudioCache.broadcast.LOADED"))));
        return c;
    }

    static Intent track(int index) {
        // TRACK_INDEX is zero-based: index 1 shows "2 of 3".
        return new Intent(RuntimeEnvironment.getApplication(), Podcast23073_Episode.class).putExtra("TRACK_INDEX", index);
    }

    static String text(Activity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity s, int id) {
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Every text that the status line shows from now on. */
    static List<String> statusLog(Activity s) {
        // Collects every text passed to onTextChanged, so a passing text such as "Downloading 1 kB
        // of 16 kB" can still be checked after "Downloaded" replaces it.
        final List<String> log = new ArrayList<>();
        ((TextView) s.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence t, int a, int b, int c) {
                log.add(t.toString());
            }

            public void afterTextChanged(Editable e) {
            }
        });
        return log;
    }

    static MenuItem menu(AppCompatActivity s, int id) {
        // The menu is invalidated and the looper idled so that visibility reflects the screen's
        // current state before the item is read.
        s.supportInvalidateOptionsMenu();
        shadowMainLooper().idle();
        return ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Chooses a visible item of the toolbar's options menu. */
    static void choose(AppCompatActivity s, int id) {
        // Checking visibility first makes a hidden item fail the test, instead of being triggered
        // anyway by performIdentifierAction.
        assertTrue(menu(s, id).isVisible());
        ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowMainLooper().idle();
    }

    static void clickUp(Activity s) {
        Toolbar toolbar = s.findViewById(R.id.toolbar);
        // The Up button is taken to be the toolbar's first ImageButton child; if there is none,
        // the test fails.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        fail("no Up button");
    }

    /** Long-presses the player buttons and gives the titles of the menu shown. */
    private static List<String> longPress(Activity s) {
        s.findViewById(R.id.buttons).performLongClick();
        shadowMainLooper().idle();
        // The long-press menu is read as the latest AlertDialog, whose list adapter holds
        // MenuItems in display order.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void pick(List<String> titles, String title) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, titles.indexOf(title), 0);
        shadowMainLooper().idle();
    }

    private static AudioItem item(String name, String album, String date) {
        AudioItem.Builder b = new AudioItem.Builder();
        // The item's uri is a file name under the stub host's root, with the name also used as its
        // title.
        b.uri = Host.ROOT + name;
        b.title = name;
        b.album = album;
        b.publishedDate = date;
        return b.build();
    }

    private void play(Activity s) {
        s.findViewById(R.id.play).performClick();
        // Returns only after AudioService reports that it is playing.
        assertTrue(host.runUntil(audio::isPlaying));
    }

    @Test
    public void showsTheEpisode() {
        ActivityController<Podcast23073_Episode> c = open(host, 1);
        Podcast23073_Episode s = c.get();
        assertEquals("Chapter 2: The Creation", text(s, R.id.title_text));
        assertEquals("2 of 3", text(s, R.id.track_text));
        // Accepts the date with or without the year part.
        assertTrue(text(s, R.id.date_text), text(s, R.id.date_text).matches("Nov \\d+(, 2026)?"));
        assertEquals("The second chapter.", text(s, R.id.description_text));
        assertEquals("0:02", text(s, R.id.time_total));
        // newIntent switches tracks on the same activity instance, so s keeps showing the new
        // track.
        c.newIntent(track(2));
        assertEquals("3 of 3", text(s, R.id.track_text));
        // For the third episode, 1:05:00 is 3900 seconds: 1 hour, 5 minutes, 0 seconds.
        assertEquals("1:05:00", text(s, R.id.time_total));
    }

    @Test
    public void openedWithoutATrackItOffersNoneUntilOneIsChosen() {
        // With no TRACK_INDEX, the download item stays hidden until newIntent supplies a track.
        ActivityController<Podcast23073_Episode> c = Robolectric.buildActivity(Podcast23073_Episode.class,
                new Intent(host.app, Podcast23073_Episode.class)).setup();
        assertTrue(host.runUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("AudioCache.broadcast.LOADED"))));
        assertFalse(menu(c.get(), R.id.download).isVisible());
        c.newIntent(track(1));
        assertEquals("2 of 3", text(c.get(), R.id.track_text));
        assertTrue(menu(c.get(), R.id.download).isVisible());
    }

    @Test
    public void upReturnsToTheList() {
        Podcast23073_Episode s = open(host, 0).get();
        clickUp(s);
        assertTrue(s.isFinishing());
    }

    @Test
    public void playStreamsThenPausePausesAndTheTimeBlinks() {
        Podcast23073_Episode s = open(host, 0).get();
        play(s);
        assertTrue(audio.isStreaming());
        assertEquals(playlist.getUri(0), audio.getCurrentItem().uri);
        assertEquals("Streaming", text(s, R.id.status_text));
        assertTrue(visible(s, R.id.pause));
        assertFalse(visible(s, R.id.play));
        s.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(audio::isPaused));
        assertTrue(visible(s, R.id.play));
        assertFalse(visible(s, R.id.pause));
        assertEquals("Paused", text(s, R.id.status_text));
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        assertFalse(visible(s, R.id.time_current));
        shadowMainLooper().idleFor(Duration.ofMillis(500));
        assertTrue(visible(s, R.id.time_current));

        play(s);
        assertEquals("Streaming", text(s, R.id.status_text));
        // While a stream is playing, the long-press menu does not offer Stream again.
        assertFalse(longPress(s).contains("Stream"));
        choose(s, R.id.stop);
        assertTrue(host.runUntil(audio::isStopped));
        assertEquals("", text(s, R.id.status_text));
    }

    @Test
    public void playPlaysALocalFileAsItIs() {
        AudioItem.Builder local = new AudioItem.Builder();
        // An absolute local path is played directly rather than streamed, so the status reads
        // "Playing".
        local.uri = new File("stubs/podcast/episode1.wav").getAbsolutePath();
        local.title = "Local chapter";
        playlist.items.add(local.build());
        Podcast23073_Episode s = open(host, 3).get();
        play(s);
        assertEquals(local.uri, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertEquals("Playing", text(s, R.id.status_text));
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() {
        Podcast23073_Episode s = open(host, 0).get();
        play(s);
        SeekBar bar = s.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // With fromUser true the player seeks to 1500 ms; the time shows "0:01" because 1500 ms is
        // one whole second. The same position is recorded as the cache service's progress.
        listener.onProgressChanged(bar, 1500, true);
        shadowMainLooper().idle();
        assertEquals(1500, audio.getPosition());
        assertEquals("0:01", text(s, R.id.time_current));
        assertEquals(1500, host.get(AudioCacheService.class).getProgress(playlist.getUri(0)));
        // With fromUser false the change is ignored, so the position stays at 1500.
        listener.onProgressChanged(bar, 500, false);
        shadowMainLooper().idle();
        assertEquals(1500, audio.getPosition());
    }

    @Test
    public void menuDownloadShowsProgressAndDeleteRemovesTheFile() {
        Podcast23073_Episode s = open(host, 0).get();
        AudioCacheService cache = host.get(AudioCacheService.class);
        String uri = playlist.getUri(0);
        assertFalse(menu(s, R.id.delete).isVisible());
        List<String> status = statusLog(s);
        choose(s, R.id.download);
        assertTrue(host.runUntil(() -> "Downloaded".equals(text(s, R.id.status_text))));
        // The log must hold at least one "Downloading … of …" text, even though the final text is
        // "Downloaded".
        assertTrue(status.toString(), status.stream().anyMatch(t -> t.matches("Downloading .+ of .+")));
        File file = new File(cache.getPath(uri));
        // 16044 is the size of the stub host's file for episode 0, so the whole file was saved.
        assertEquals(16044, file.length());
        assertFalse(menu(s, R.id.download).isVisible());
        choose(s, R.id.delete);
        assertTrue(host.runUntil(() -> "Deleted".equals(text(s, R.id.status_text))));
        assertFalse(file.exists());
        assertFalse(menu(s, R.id.delete).isVisible());
        assertTrue(menu(s, R.id.download).isVisible());
    }

    @Test
    public void menuCancelStopsARunningDownload() throws Exception {
        Podcast23073_Episode s = open(host, 0).get();
        AudioCacheService cache = host.get(AudioCacheService.class);
        try (Socket stall = new Socket("127.0.0.1", URI.create(Host.ROOT).getPort())) {
            // An unfinished request holds the stub host's one thread: the download waits for its answer.
            OutputStream out = stall.getOutputStream();
            out.write("GET / HTTP/1.1\r\n".getBytes());
            out.flush();
            // Gives the stub host time to take the stalled request before the download is started.
            Thread.sleep(200);
            choose(s, R.id.download);
            assertTrue(host.runUntil(() -> "Downloading".equals(text(s, R.id.status_text))));
            choose(s, R.id.cancel_download);
            // Closing the socket when the try block ends lets the host answer again after the
            // cancel.
            host.deliver();
        }
        assertTrue(host.runUntil(() -> "Cancelled".equals(text(s, R.id.status_text))));
        assertFalse(cache.isCached(playlist.getUri(0)));
        // Cancelling must leave no partial file in the cache directory.
        assertEquals(0, new File(cache.getDirectory()).list().length);
        assertFalse(menu(s, R.id.cancel_download).isVisible());
        assertTrue(menu(s, R.id.download).isVisible());
    }

    @Test
    public void menuShareSendsTheDateOnce() {
        AudioItem episode = playlist.getItem(1);
        // The added item shares episode 1's date and has the album "The Book". Both checks end
        // with the same date and uri, and the date must appear only once in each share text.
        playlist.items.add(item("episode2.wav", "The Book", episode.publishedDate));
        ActivityController<Podcast23073_Episode> c = open(host, 3);
        // Pattern.quote makes any regex characters in the uri and title match literally.
        String end = "Nov \\d+(, 2026)?\\) " + Pattern.quote(episode.uri);
        String text = share(c.get());
        assertTrue(text, text.matches("Listening to episode2.wav \\(The Book, " + end));
        c.newIntent(track(1));
        text = share(c.get());
        assertTrue(text, text.matches("Listening to " + Pattern.quote(episode.title) + " \\(" + end));
    }

    private static String share(AppCompatActivity s) {
        choose(s, R.id.share);
        // Share starts an ACTION_SEND activity; its text is read from the next activity the shadow
        // recorded.
        Intent share = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void menuGoesToTheCurrentTrackRewindsStopsAndOpensPreferences() {
        ActivityController<Podcast23073_Episode> c = open(host, 0);
        Podcast23073_Episode s = c.get();
        play(s);
        shadowMainLooper().idleFor(Duration.ofMillis(1200));
        // After 1200 ms of playback the position must be at least one second.
        assertTrue(audio.getPosition() >= 1000);
        // Go-to-current is hidden while the playing track is shown, and is available once track 1
        // is opened.
        assertFalse(menu(s, R.id.goto_current_track).isVisible());
        c.newIntent(track(1));
        assertEquals("2 of 3", text(s, R.id.track_text));
        choose(s, R.id.goto_current_track);
        assertEquals("1 of 3", text(s, R.id.track_text));
        choose(s, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, ((SeekBar) s.findViewById(R.id.seekbar)).getProgress());
        choose(s, R.id.stop);
        assertTrue(host.runUntil(audio::isStopped));
        assertTrue(visible(s, R.id.play));
        choose(s, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOffersDownloadsThenPlayAndDelete() {
        Podcast23073_Episode s = open(host, 0).get();
        List<String> titles = longPress(s);
        // Before a download, the menu offers Download and play, Download and Stream; Download and
        // play must then play from the cache.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), titles);
        pick(titles, "Download and play");
        assertTrue(host.runUntil(audio::isPlaying));
        assertTrue(audio.isFromCache());
        shadowMainLooper().idleFor(Duration.ofMillis(1000));
        titles = longPress(s);
        // Once the episode is cached and playing, the menu changes to playback controls plus
        // Delete; after Stop only Play and Delete remain.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete"), titles);
        pick(titles, "Stop");
        assertTrue(host.runUntil(audio::isStopped));
        assertEquals(Arrays.asList("Play", "Delete"), longPress(s));
        play(s);
        // A cached episode is played from the cache rather than streamed.
        assertTrue(audio.isFromCache());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void refusedTypeAndMissingFileEndInAnError() {
        // Index 3 points at the host's 7.html page and index 4 at a file the test expects the host
        // to lack; both must end in an "Error: " status with a message.
        playlist.items.add(item("7.html", null, null));
        playlist.items.add(item("missing.wav", null, null));
        for (int index = 3; index <= 4; index++) {
            Podcast23073_Episode s = open(host, index).get();
            choose(s, R.id.download);
            assertTrue(host.runUntil(() -> text(s, R.id.status_text).startsWith("Error")));
            assertTrue(text(s, R.id.status_text), text(s, R.id.status_text).matches("Error: .+"));
            assertFalse(host.get(AudioCacheService.class).isCached(playlist.getUri(index)));
            // Each screen is finished before the next one opens.
            s.finish();
        }
    }
}
