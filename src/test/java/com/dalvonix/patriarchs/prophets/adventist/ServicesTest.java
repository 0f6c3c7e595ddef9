/*
 * Drives the three services the way the screens do. AudioService gets start intents built from its
 * own action names, AudioCacheService gets direct method calls, and SetRingtoneService gets a
 * start intent with extras. Each test instance makes a new Host and takes the services from it.
 * Results come from service state and from the broadcasts Robolectric records, matched by package
 * prefix plus action. play and send start the service and then call host.deliver, so each intent
 * is handled before the next assertion, and time only passes through idle on the main looper.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The services as the screens drive them (AudioService by intents, AudioCacheService by its calls,
 * SetRingtoneService by its start intent) against the stand-in podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Prefix shared by the intent actions and extra keys this test uses.
     */
    private static final String PKG = "com.dalvonix.patriarchs.prophets.adventist.";

    /**
     * Fields are created per test instance, so each test starts with its own host and services.
     */
    private final Host host = new Host();
    private final AudioService audio = host.get(AudioService.class);
    private final AudioCacheService cache = host.get(AudioCacheService.class);

    @Test
    public void audioMovesOnAtTheEndOfATrackAsTheRepeatModeSays() {
        audio.setPlaylist(feedPlaylist());
        // Starts track 0 at position 0; 2100 ms of looper time is enough here to finish the track,
        // and with repeat OFF it moves on to track 1.
        play(0, 0);
        idle(2100);
        assertTrue(audio.isPlaying());
        assertEquals(1, last("broadcast.TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        // At the last track with repeat OFF, completion stops instead of moving, and the index
        // stays at 2.
        play(2, 0);
        idle(2100);
        assertTrue(audio.isStopped());
        assertEquals(2, audio.currentTrackIndex);
        // ONE_TRACK restarts the same track, so the position is back under 1000 ms.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1, 0);
        idle(2100);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.getPosition() < 1000);
        // ALL_TRACKS wraps from the last track to 0.
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2, 0);
        idle(2100);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
    }

    @Test
    public void audioSkipsBroadcastsAndReportsWhatFails() {
        Playlist playlist = feedPlaylist();
        audio.setPlaylist(playlist);
        // The value set here comes back as the PLAYER_TYPE extra of the STATE_CHANGED broadcast.
        audio.playerType = 2;
        // Starts track 1 at 1000 ms; the state broadcast carries the item itself, which is
        // compared with isSameItem.
        play(1, 1000);
        assertEquals(1, last("broadcast.TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        Intent state = last("broadcast.STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(PKG + "extra.STATE"));
        assertEquals(2, state.getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
        assertTrue(playlist.getItem(1).isSameItem(state.getParcelableExtra(PKG + "extra.CURRENT_ITEM")));
        // After 500 ms, the position broadcast names the file and a position no earlier than the
        // 1000 ms seek.
        idle(500);
        Intent position = last("broadcast.POSITION_CHANGED");
        assertEquals(playlist.getUri(1), position.getStringExtra(PKG + "extra.FILE"));
        assertTrue(position.getIntExtra(PKG + "extra.SEEK_POSITION", -1) >= 1000);

        // Action names come from the service itself, so the test sends exactly the strings it
        // accepts.
        send(audio.getNextAction());
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.currentTrackIndex);
        send(audio.getPrevAction());
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);
        // After stop, previous still moves the index from 1 to 0, yet playback stays stopped, as
        // the last TRACK_CHANGED shows.
        send(audio.getStopAction());
        send(audio.getPrevAction());
        assertTrue(audio.isStopped());
        assertEquals(0, last("broadcast.TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));

        // An item appended at index 3 whose data source makes the media player throw IOException;
        // playing it leaves the service stopped, and the ERROR broadcast carries unable_to_play
        // with the item title.
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = Host.ROOT + "missing.wav";
        missing.title = "Missing chapter";
        playlist.items.add(missing.build());
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.uri), new IOException("404"));
        play(3, 0);
        assertTrue(audio.isStopped());
        assertEquals(host.app.getString(R.string.unable_to_play, "Missing chapter"),
                last("broadcast.ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cacheDownloadsAndKeepsItsMapOverARestart() {
        // The LOADED broadcast is awaited before download is called, so the selected map is in
        // place first.
        cache.selectCache("Podcast23073_cache.dat");
        assertTrue(host.runUntil(() -> !sent("AudioCache.broadcast.LOADED").isEmpty()));
        String uri = Host.ROOT + "episode2.wav";
        // download returns true when it starts; isCached turns true only once the file exists, and
        // its length must match the served file.
        assertTrue(cache.download(uri, false, false));
        assertTrue(host.runUntil(() -> cache.isCached(uri)));
        File file = new File(cache.getPath(uri));
        assertEquals(new File("stubs/podcast/episode2.wav").length(), file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));

        // The restart gives a new instance. The SAVED broadcast is awaited before selecting the
        // same cache file again, which then yields the same path for the download.
        AudioCacheService again = host.restart(AudioCacheService.class);
        assertTrue(host.runUntil(() -> !sent("AudioCacheSaver.broadcast.SAVED").isEmpty()));
        again.selectCache("Podcast23073_cache.dat");
        assertTrue(host.runUntil(() -> again.isCached(uri)));
        assertEquals(file.getPath(), again.getPath(uri));
    }

    @Test
    public void cacheRefusesToDownloadWithoutANetwork() {
        ConnectivityManager manager = host.app.getSystemService(ConnectivityManager.class);
        String uri = Host.ROOT + "episode1.wav";
        // A disconnected Wi-Fi network, and then no active network at all, each make download
        // return false. The status stays NONE and no downloader service is started.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(cache.download(uri, false, false));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.download(uri, false, false));
        assertEquals(CacheItem.Status.NONE, cache.getStatus(uri));
        // Drains each started service intent and checks that none targets a class ending in
        // FileDownloader.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("FileDownloader"));
        }
    }

    @Test
    public void ringtoneIsSetFromADownloadedEpisode() {
        Playlist playlist = feedPlaylist();
        // Only item 0 is downloaded, so setting item 2 ends in ERROR and the count of RINGTONE_SET
        // stays at 1.
        assertTrue(cache.download(playlist.getUri(0), false, false));
        assertTrue(host.runUntil(() -> cache.isCached(playlist.getUri(0))));
        setRingtone(playlist.getItem(0));
        assertTrue(host.runUntil(() -> !sent("SetRingtoneService.RINGTONE_SET").isEmpty()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        setRingtone(playlist.getItem(2));
        assertTrue(host.runUntil(() -> !sent("SetRingtoneService.ERROR").isEmpty()));
        assertEquals(1, sent("SetRingtoneService.RINGTONE_SET").size());
    }

    /**
     * Builds the start intent with the item and ringtone-type extras; the outcome is read back
     * from broadcasts.
     */
    private void setRingtone(AudioItem item) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        host.app.startService(intent);
    }

    /** The podcast's playlist as expanded from the stand-in feed. */
    private static Playlist feedPlaylist() {
        // Expands the single PODCAST entry at ROOT/feed.xml into its episodes; the tests expect
        // three of them.
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast23073", Playlist.SortMode.MANUAL)
                .setEntries(new String[]{Host.ROOT + "feed.xml"}, new String[]{"Feed"}, new String[]{""},
                        new String[]{"PODCAST"}).build();
        assertEquals(3, playlist.size());
        return playlist;
    }

    /**
     * Builds the play intent with a track index and a seek offset in ms, and has it handled at
     * once.
     */
    private void play(int index, int seekTo) {
        Intent intent = new Intent(audio.getPlayAction(), null, host.app, AudioService.class);
        intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        intent.putExtra(PKG + "extra.SEEK_TO", seekTo);
        host.app.startService(intent);
        host.deliver();
    }

    private void send(String action) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
        host.deliver();
    }

    private static void idle(long ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    /**
     * Every recorded broadcast with the given action, in the order sent; empty, not null, when
     * none match.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((PKG + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * The most recent broadcast of that action; the assertion fails with the action name when none
     * was sent.
     */
    private Intent last(String action) {
        List<Intent> found = sent(action);
        assertFalse(action, found.isEmpty());
        return found.get(found.size() - 1);
    }
}
