package com.dalvonix.patriarchs.prophets.adventist;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves Playlists in a background thread.
 */
@SuppressWarnings("WeakerAccess")
public class Podcast23073_PlaylistManager extends IntentService
{
    /**
     * current playlist in use.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Playlist loader to load or save a playlist file.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Builder that expands the current playlist.
     */
    private volatile Playlist.PlaylistBuilder builder = null;

    /**
     * {@code true} if loader or builder cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * {@link com.dalvonix.patriarchs.prophets.adventist.PlaylistStatus}
     * playlist status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructs the playlist manager service.
     */
    public Podcast23073_PlaylistManager()
    {
        // This is the worker thread name. IntentService handles intents one at a time on that
        // thread, so LOAD, EXPAND and SAVE run in the order they arrive.
        super("Podcast23073_PlaylistManager");
    }

    /**
     * Gets currrent playlist.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // This is static, so it outlives the service. It changes only after a successful load or
        // expansion, or through setCurrentPlaylist.
        return currentPlaylist;
    }

    /**
     * Sets current playlist.
     * @param playlist playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets status of playlist manager.
     * @param context (application) context to get status.
     * @return playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Status is read from shared preferences, not from the field, so callers see the last
        // status written even when no service is running. If the key is absent, the result is
        // UNKNOWN. valueOf throws IllegalArgumentException for a stored string that is not a
        // PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Check playlist to reload is expanding.
     * @param context (application) context to get status.
     * @return {@code true} if expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check playlist is loading or expanding or not.
     * @param context (application) context to get status.
     * @return {@code true} if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Check playlist is saving or expanding.
     * @param context (application) context to get status.
     * @return {@code true} if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop any loading or building still in progress:
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) ||
                        (loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))) {
            // While the status is SAVING the loader is left alone. Otherwise a loader still
            // loading or saving is marked CANCELLED.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The builder is cancelled only while it is STARTED or BUILDING.
        if ((builder != null) && ((builder.state == Playlist.PlaylistBuilder.BuilderState.STARTED) ||
                (builder.state == Playlist.PlaylistBuilder.BuilderState.BUILDING))) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.action.LOAD".equals(action))
            {
                // Load the playlist file.

                // Set the status to indicate the loading has started
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME");
                // The default maximum age is a day.
                long maxAge = intent.getLongExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A result is published only if no cancel arrived and neither the loader nor
                    // the builder still reports running. Otherwise even a loaded playlist is
                    // discarded as CANCELLED_LOADING.
                    if (!cancelled && ((loader == null) || !loader.isRunning()) &&
                            ((builder == null) || !builder.isRunning())) {
                        if (playlist != null) {
                            // Broadcast an intent indicating the load has finished:
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        } else {
                            // Broadcast an intent indicating the load was not successful:
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Set the status to indicate the loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Set the status to indicate the loading was not successful
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expand the current playlist with details from string array resources.

                // Set the status to indicate expansion has started
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the whole expansion works on one playlist even
                // if it is replaced meanwhile.
                Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null) {
                    String playlistID = currPlaylist.id;
                    // A missing ID extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for that ID.
                    int filesResID = intent.getIntExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist;
                    // cancelled is set by onStartCommand on another thread, and it is checked only
                    // once, before building starts. A cancelled expansion reports its one error and
                    // ends here.
                    if (cancelled) {
                        // Set the status to indicate the expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else if (currPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in the field so that onStartCommand and
                            // onDestroy can cancel it while build() runs.
                            builder = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.sortMode);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] types = res.getStringArray(trackTypesResID);
                                builder.title = currPlaylist.title;
                                builder.imageUrl = currPlaylist.imageUrl;
                                builder.description = currPlaylist.description;
                                builder.category = currPlaylist.category;
                                playlist = builder.setEntries(files, titles, descriptions, types).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;

                    // A builder still reporting running after build() is treated as cancelled, and
                    // any result it returned is dropped.
                    if ((builder != null) && builder.isRunning()) {
                        // Set the status to indicate the expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // Set the status to indicate the expanding has finished
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that expanding is finished with the expanded playlist:
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers read the
                        // expanded one.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);

                        // Saving runs after the EXPANDED broadcast, and its own status replaces
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist to a file:
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Set the status to indicate the expanding was not successful:
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // Set the status to indicate the expanding was not successful:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.action.SAVE".equals(action))
            {
                // Save the current playlist to a file.

                // Set the status to indicate the saving has started
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
                // Do nothing in this intent.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel is handled here because onStartCommand runs on the main thread, while
            // onHandleIntent would only see this intent after the current work has finished.
            if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel the load/save/expansion

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Stop this service after which onDestroy will be called
                stopSelf();
            }
        }

        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the Playlist from the file with the given filename.
     *
     * @param filename the name of the file to load the Playlist from
     * @param maxAge the maximum age in milliseconds of a fresh playlist, or 0 or less for any age
     * @return the loaded Playlist, or null if the Playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                // Only a finished load that did not fail is checked for age. Otherwise the result
                // is null, and a failed load ends as ERROR_LOADING.
                if (!this.loader.isRunning() &&
                        (this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    long loadedAge = now - loader.timestamp;
                    // For example, maxAge 86400000 and a timestamp 3600000 ms before now give an
                    // age of 3600000, which is fresh. A timestamp in the future counts as stale
                    // unless maxAge is 0 or less.
                    if ((maxAge <= 0) || ((loadedAge >= 0) && (loadedAge <= maxAge))) {
                        // Build the Playlist from the Playlist data:
                        playlist = new Playlist(loader, this);
                        // Set the status to indicate the loading has finished
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Set the status to indicate the loading was successful but that
                        // the loaded playlist was stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // The file was read but could not be parsed.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND apart from other errors.
                playlist = null;
                // Set the status to indicate the playlist file was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the given Playlist to the given filename in the app's private files directory.
     * @param filename the name of the file to save the playlist to
     * @param playlist the Playlist to save
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set the status to indicate the saving has started
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces any loading loader in the field, so cancel and onDestroy
            // act on the save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
                    DataOutputStream out = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of this name in the app's files
                        // directory.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.writeTo(out);
                        loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
                    } catch (IOException e) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                        // The exception is rethrown so the outer catch ends with ERROR_SAVING
                        // instead of SAVED. The finally block still flushes and closes the stream.
                        throw e;
                    } finally {
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    // Set the status to indicate the saving has finished
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that saving is finished
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                }
                // A successful save returns here and skips the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set the status to indicate the saving was not successful
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets and saves the status of the playlist manager in private preferences.
     * @param status playlist status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before the status is persisted. commit writes synchronously, so
        // getStatus sees the new value before any following broadcast.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error when the playlist could not be saved or loaded or expanded.
     *
     * @param filename playlist filename, or null
     * @param id playlist id, or null
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so it is the status set just before the call.
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

}
