/*
 * Checks the settings activity through Robolectric. The first preference in its fragment is the
 * play-mode list, and picking its second entry in the list dialog changes both the summary and the
 * value that PodcastPreferences.getDefaultPlayMode reads back. An episode screen opened afterwards
 * then plays its track from the downloaded cache. The playMode helper fetches the preference from
 * the fragment again on each call, so it needs the fragment to be attached once setup() has run.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The preferences screen: the default play mode, stored and used by the next episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Assumes the play-mode list is preference 0 of the screen; a preference added ahead of it
     * would make the cast fail or return the wrong item.
     */
    private static ListPreference playMode(PodcastPreferences screen) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.getPreferenceScreen().getPreference(0);
    }

    @Test
    public void showsThePlayModeAndUpClosesIt() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(screen.getString(R.string.options_menu_preferences), screen.getSupportActionBar().getTitle());
        ListPreference mode = playMode(screen);
        assertEquals("DEFAULT_PLAY_MODE", mode.getKey());
        // Stream is the summary while nothing is stored, so this expects a fresh preference store
        // for each test.
        assertEquals("Stream", mode.getSummary());
        EpisodeScreenTest.clickUp(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theChosenModeIsStoredAndTheNextEpisodePlaysByIt() {
        Host host = new Host();
        EpisodeScreenTest.playlist(host);
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        playMode(screen).performClick();
        // Lets the click post its dialog on the main looper before the latest dialog is fetched.
        shadowMainLooper().idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Runs the pending selection, so the summary and the stored value are updated before they
        // are read.
        shadowMainLooper().idle();
        assertEquals("Download first", playMode(screen).getSummary());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(host.app));

        Podcast23073_Episode episode = EpisodeScreenTest.open(host, 0).get();
        List<String> status = EpisodeScreenTest.statusLog(episode);
        episode.findViewById(R.id.play).performClick();
        AudioService audio = host.get(AudioService.class);
        // The test passes only if playback starts; isFromCache then shows the downloaded copy was
        // played, and the status log shows the episode went through Downloaded on the way.
        assertTrue(host.runUntil(audio::isPlaying));
        assertTrue(audio.isFromCache());
        assertTrue(status.toString(), status.contains("Downloaded"));
        assertEquals("Playing", EpisodeScreenTest.text(episode, R.id.status_text));
    }
}
