/*
 * Checks the list screen's track-info action, called through onContextItemSelected with menu items
 * in group 6. Progress dialog 3 shows first and is replaced by dialog 2, filled from file tags or
 * from a stream's status page. Before each test the current playlist is cleared, the screen is
 * opened and the test waits for its three feed items; stream items are appended to that playlist.
 * A failed lookup stores its URI in lastBadHtml and shows a toast, and asking again for that URI
 * opens dialog 2 at once with no lookup task.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * The list screen's track info (long-press group 6): dialog 3 while looking up, then dialog 2 with the
 * tags of an episode file or the stats of a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Podcast23073 screen;
    private Playlist playlist;

    @Before
    public void openList() {
        // Clearing the static current playlist makes the screen load the feed afresh, so items
        // added by an earlier test do not carry over.
        Podcast23073_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        screen = Robolectric.buildActivity(Podcast23073.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits until the list holds the three feed items before the playlist is read.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        playlist = Podcast23073_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void showsTheTagsOfAnEpisodeFile() {
        String uri = playlist.getUri(0);
        // Metadata is keyed by the exact data source the retriever is given: the URI plus an empty
        // header map.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Why Sin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "E. G. White");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Patriarchs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1890");
        Dialog dialog = askTrackInfo(0);
        assertEquals("Why Sin", text(dialog, R.id.title_text));
        assertEquals("E. G. White", text(dialog, R.id.artist_text));
        assertEquals("Patriarchs", text(dialog, R.id.album_text));
        assertEquals("1890", text(dialog, R.id.year_text));
        // The description is not among the registered tags, so it comes from the playlist item.
        assertEquals("The first chapter.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsTheStatsOfEachLiveStream() throws IOException {
        // A stream's title line starts with the item title and ends with the song from its status
        // page; the artist view is hidden and the stats show status, listeners and bitrate.
        Dialog dialog = askTrackInfo(addStream(Host.ROOT + "stream", "Live"));
        assertTrue(text(dialog, R.id.title_text).startsWith("Live"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Hymn of the Week"));
        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        dialog.dismiss();
        // Swaps the served status page for the second lookup and restores it in finally, so the
        // file is left as it was even if the lookup fails; the changed listeners, bitrate and song
        // show the new page was read.
        Path page = Paths.get("stubs/podcast/7.html");
        byte[] first = Files.readAllBytes(page);
        Files.write(page, "<html><body>3,1,40,100,2,64,Evening Psalm</body></html>".getBytes(StandardCharsets.UTF_8));
        try {
            dialog = askTrackInfo(addStream(Host.ROOT + "other", "Second"));
        } finally {
            Files.write(page, first);
        }
        assertTrue(text(dialog, R.id.title_text).startsWith("Second"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Evening Psalm"));
        stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void aFailedStreamLookupIsNotTriedAgain() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket leaves a local port with nothing listening, so the
        // lookup cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + closedPort + "/stream";
        int position = addStream(uri, "Live");
        screen.onContextItemSelected(menuItem(position));
        assertTrue(host.runUntil(() -> screen.lastBadHtml != null));
        assertEquals(uri, screen.lastBadHtml);
        // After the failure, no dialog 3 remains and a toast shows unable_to_get_track_info.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Asking again for the same URI skips the lookup: no task is kept, and dialog 2 shows
        // straight away with the item title and no stats.
        screen.onContextItemSelected(menuItem(position));
        shadowMainLooper().idle();
        assertNull(screen.infoTask);
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Appends a stream item to the screen's current playlist and returns its position, which the
     * menu item then carries as its id.
     */
    private int addStream(String uri, String title) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = title;
        item.description = "The station";
        item.type = AudioItem.Type.STREAM;
        playlist.items.add(item.build());
        return playlist.size() - 1;
    }

    /** Asks for the row's track info; dialog 3 shows first, then dialog 2 replaces it. */
    private Dialog askTrackInfo(int position) {
        ShadowActivity shadow = shadowOf(screen);
        screen.onContextItemSelected(menuItem(position));
        // Dialog 3 is already shown when the menu call returns, before any looper run.
        assertEquals(Integer.valueOf(3), shadow.getLastShownDialogId());
        assertTrue(shadow.getDialogById(3) instanceof ProgressDialog);
        assertTrue(host.runUntil(() -> shadow.getLastShownDialogId() == 2));
        // Null here means dialog 3 was removed once dialog 2 came up.
        assertNull(shadow.getDialogById(3));
        assertTrue(shadow.getDialogById(2).isShowing());
        return shadow.getDialogById(2);
    }

    /**
     * The id carries the row position, and group 6 selects track info.
     */
    private static RoboMenuItem menuItem(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        return item;
    }

    /**
     * Assumes the view with that id is a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
