/*
 * Keeps one in-memory cache map from remote audio URIs to local files, answers lookups from it,
 * and runs downloads, deletions, saves and loads of that map through helper services. Commands
 * arrive as intents in onStartCommand or as direct calls from clients bound through onBind.
 * Results come back as broadcasts from FileDownloader, AudioCacheSaver and AudioCacheLoader, which
 * three inner receivers turn into status updates and resend under AudioCache action names.
 * Switching caches runs in order: selectCache saves the loaded file first and records the new one
 * as pending, and the saver receiver loads it once that save ends in any way. onDestroy
 * unregisters the receivers, saves the loaded map and drops it, so the delegating getters then
 * return fallback values.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dalvonix.patriarchs.prophets.adventist.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Service for downloading and storing audio files in an {@link AudioCacheMap}.
 * Provides several broadcasts to update status of cache map items:
 * {@code AudioCache.broadcast.SAVED}: A cache map has been saved to disk.
 * {@code AudioCache.broadcast.LOADED}: A cache map has been loaded.
 * {@code AudioCache.broadcast.DOWNLOADING}: Downloading from the given URI
 * {@code AudioCache.broadcast.DOWNLOADED}: The file has been saved to local storage
 * {@code AudioCache.broadcast.DELETED}: The local copy of the file has been deleted
 * {@code AudioCache.broadcast.CANCELLED}: Saving or loading a cache map has been cancelled
 * {@code AudioCache.broadcast.ALREADY_IN_CACHE}: Item already downloaded
 * {@code AudioCache.broadcast.STATUS_CHANGE}: The status of an item has changed
 * {@code AudioCache.broadcast.ERROR}: An operation failed
 */
public class AudioCacheService extends Service implements CacheStore
{
    /** Does nothing besides starting this service */
    public static final String ACTION_START = "com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.START";
    /** Loads a cache map into this service  */
    public static final String ACTION_LOAD_CACHE = "com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.LOAD_CACHE";
    /** Saves a cache map to disk storage */
    public static final String ACTION_SAVE_CACHE = "com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.SAVE_CACHE";
    /** Accepted but ignored */
    public static final String ACTION_SET_ITEM = "com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.SET_ITEM";
    /** Downloads a file from the network and adds it to the cache map */
    public static final String ACTION_DOWNLOAD = "com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DOWNLOAD";
    /** Cancels a network download */
    public static final String ACTION_CANCEL = "com.dalvonix.patriarchs.prophets.adventist.FileDownloader.action.CANCEL";
    /** Deletes a downloaded file from storage */
    public static final String ACTION_DELETE = "com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DELETE";

    /** Specifies the filename used for loading or saving a cache map */
    public static final String EXTRA_FILENAME = "com.dalvonix.patriarchs.prophets.adventist.extra.FILENAME";
    /** Specifies the url of the file that should be downloaded */
    public static final String EXTRA_FROM_URI = "com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI";
    /** Specifies local file path after the file has been saved */
    public static final String EXTRA_TO_PATH = "com.dalvonix.patriarchs.prophets.adventist.extra.TO_PATH";
    /** True to autoplay the file after it has downloaded */
    public static final String EXTRA_AUTOPLAY = "com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY";
    /** True to download the file even if it is already cached */
    public static final String EXTRA_OVERWRITE = "com.dalvonix.patriarchs.prophets.adventist.extra.OVERWRITE";
    /** The file a broadcast refers to */
    public static final String EXTRA_FILE = "com.dalvonix.patriarchs.prophets.adventist.extra.FILE";
    /** An error message */
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE";
    /** The name of the new status of an item */
    public static final String EXTRA_STATUS = "com.dalvonix.patriarchs.prophets.adventist.extra.STATUS";

    /**
     * Fallback name used by onStartCommand when a save or load intent has no filename or an empty
     * one.
     */
    private final static String DEFAULT_FILENAME = "com.dalvonix.patriarchs.prophets.adventist_cache.dat";

    /**
     * Created and registered in onCreate and unregistered in onDestroy; null means not registered,
     * which both methods check to avoid registering or unregistering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The single outside listener, told about each status change right after its STATUS_CHANGE
     * broadcast; may be null.
     */
    private CacheStore.CacheListener listener;
    private final Handler handler = new Handler();
    private boolean saving;
    /**
     * Name of the save in flight, or empty; saveCache refuses a second save of the same name, and
     * the saver receiver ignores replies for any other name.
     */
    private String savingFile;
    private boolean loading;
    /**
     * Name of the load in flight, or empty; plays the same role for loadCache and the loader
     * receiver as savingFile does for saves.
     */
    private String loadingFile;
    /**
     * Name of the map now held in audioItems; it stays empty until the first LOADED reply, and
     * selectCache treats empty as "nothing loaded yet".
     */
    private String loadedFile = "";
    /**
     * Cache to load once the save in progress finishes; set by selectCache and used by the saver
     * receiver.
     */
    private String pendingFile = "";

    /**
     * Every CacheStore method delegates to this map; it is replaced by the map parcelled in a
     * LOADED reply and set to null in onDestroy, which is why each delegating method checks for
     * null.
     */
    private CacheStore audioItems = new AudioCacheMap();

    @Override
    public final boolean hasItem(String path)
    {
        return audioItems != null && audioItems.hasItem(path);
    }

    @Override
    public final boolean isCached(String path)
    {
        return audioItems != null && audioItems.isCached(path);
    }

    @Override
    public final int getProgress(String path)
    {
        // -1 stands for "no progress known" when the map has been dropped.
        return audioItems != null ? audioItems.getProgress(path) : -1;
    }

    @Override
    public final CacheItem.Status getStatus(String path)
    {
        return audioItems != null ? audioItems.getStatus(path) : Status.NONE;
    }

    @Override
    public final String getPath(String fileName)
    {
        return audioItems != null ? audioItems.getPath(fileName) : "";
    }

    @Override
    public final String getFileName(String path)
    {
        return audioItems != null ? audioItems.getFileName(path) : "";
    }

    @Override
    public final String createPath(String fileName)
    {
        return audioItems != null ? audioItems.createPath(fileName) : "";
    }

    /**
     * Sends the whole current map to AudioCacheSaver as a parcelable extra. Does nothing for a
     * null or empty name, a dropped map, or while a save of the same file is already running, so
     * calling saveCache("a.dat") twice before SAVED arrives starts only one save.
     */
    final void saveCache(String filename)
    {
        if(filename != null && filename.length() > 0 && audioItems != null && !filename.equals(savingFile))
        {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The field is typed as CacheStore, but the extra needs the concrete parcelable
            // AudioCacheMap, so the cast throws ClassCastException if another CacheStore is ever
            // stored.
            serviceIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.AUDIO_CACHE", (AudioCacheMap) audioItems);
            serviceIntent.putExtra(EXTRA_FILENAME, filename);
            // Marked before the service starts so a repeated call for the same file is blocked at
            // once; the saver receiver clears both fields.
            saving = true;
            savingFile = filename;
            startService(serviceIntent);
        }
    }

    /**
     * Asks AudioCacheLoader to read the file; audioItems is swapped only when a LOADED reply for
     * loadingFile arrives, so the old map keeps serving calls until then.
     */
    final void loadCache(String filename)
    {
        if(filename != null && filename.length() > 0 && audioItems != null && !filename.equals(loadingFile))
        {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFile = filename;
            startService(serviceIntent);
            // Clears the pending name when it is the file being loaded, so the saver receiver does
            // not start the same load again.
            if(filename.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * Method that activities can call once the cache file for the current audio context has been
     * determined. This will save the current cache file and load the new cache with the specified
     * filename.
     * @param filename The filename of the new cache to be loaded
     */
    public final void selectCache(String filename)
    {
        // Empty names are ignored; filename must not be null.
        if(filename.length() > 0)
        {
            // Current cache is empty, so just load the given cache
            if(loadedFile == null || loadedFile.length() == 0)
            {
                loadCache(filename);
            }
            // Another cache is loaded: save it first, the new one is loaded once saving ends
            else if(!filename.equals(loadedFile))
            {
                // Example: with "a.dat" loaded, selectCache("b.dat") stores "b.dat" as pending and
                // saves "a.dat"; the SAVED, CANCELLED or ERROR reply for "a.dat" then calls
                // loadCache("b.dat").
                pendingFile = filename;
                saveCache(loadedFile);
            }
            // The given cache is already loaded, nothing is pending
            else if(filename.equals(loadedFile))
                pendingFile = "";
        }
    }

    /**
     * Resends a FileDownloader DOWNLOADING event under the AudioCache action name, carrying the
     * source URI and the local target path.
     */
    final void broadcastDownloading(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        sendBroadcast(intent);
    }

    /**
     * Resends a finished download under the AudioCache name, passing the autoplay flag on so a
     * receiver can start playback.
     */
    final void broadcastDownloaded(String from, String to, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; the extra holds the cache file name, not an audio
     * path.
     */
    final void broadcastCancelled(String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        sendBroadcast(intent);
    }

    final void broadcastStatus(String path, Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so a receiver can turn it back with
        // Status.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, path);
        sendBroadcast(intent);
    }

    /**
     * @param uri Remote path of the episode that failed, or null
     * @param message The error message, or null
     */
    final void broadcastError(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Cancels download of the audio file located at the specified uri
     * @param uri Remote path of the audio file to cancel
     */
    public final void cancelDownload(String uri)
    {
        // A missing map or empty URI makes this a no-op.
        if(audioItems == null || uri == null || uri.length() <= 0) return;

        Status current = audioItems.getStatus(uri);

        // Only a DOWNLOADING item gets a cancel request; QUEUED and every other status return
        // without change.
        if(current == Status.QUEUED)
        {
            // Queued items are left as they are
        }
        else if(current == Status.DOWNLOADING)
        {
            // The reply to this request arrives as a FileDownloader CANCELLED broadcast, which
            // FileDownloaderReceiver turns into the CANCELLED status.
            Intent serviceIntent = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
            serviceIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
            startService(serviceIntent);
        }
    }

    /**
     * Returns false, doing nothing, for a missing map, an empty URI, no network connection, or a
     * URI that is not cached. Otherwise returns true before the file is gone: the real deletion
     * runs in FileDeleter, and the outcome is reported later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String uri)
    {
        if(audioItems == null || uri == null || uri.length() <= 0) return false;

        if(!ConnectivityChecker.isConnected()) return false;

        if(!audioItems.isCached(uri)) return false;
        final String path = audioItems.getPath(uri);
        // No local path recorded, so there is nothing to delete; reported as success with no state
        // change.
        if(path == null || path.length() <= 0) return true;
        File file = new File(path);
        // The file is already gone: the item is marked unavailable and READY right away, and no
        // DELETED broadcast is sent.
        if(!file.exists())
        {
            audioItems.setAvailable(uri, false);
            audioItems.setStatus(uri, Status.READY);
            return true;
        }

        // Runs when FileDeleter finishes; only on success does the item become unavailable and
        // READY, so a failed delete leaves it cached.
        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override
            public void onDeleted(boolean success)
            {
                if(success)
                {
                    audioItems.setAvailable(uri, false);
                    audioItems.setStatus(uri, Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    sendBroadcast(intent);
                }
                else
                {
                    // The error text comes from a string resource formatted with the local path.
                    broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleter.execute(path);
        return true;
    }

    /**
     * Returns true when the file is already cached and on disk, answered with ALREADY_IN_CACHE and
     * no download, or when a download has been handed to FileDownloader. Returns false for a
     * missing map, an empty URI, or no connection. A cached entry whose file is missing falls
     * through to a fresh download, and overwrite skips the cache check entirely.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay)
    {
        if(audioItems == null || uri == null || uri.length() <= 0) return false;

        // Check to see first if the file exists in the cache
        if(!overwrite && audioItems.isCached(uri))
        {
            // get the path to check if the file exists
            String path = audioItems.getPath(uri);
            File file = new File(path);
            if(file.exists())
            {
                // Store the status of the file (ready to play)
                audioItems.setStatus(uri, Status.READY);

                // Broadcast that the file exists
                Intent intent = new Intent();
                intent.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, path);
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(intent);

                return true;
            }
        }

        if(!ConnectivityChecker.isConnected()) return false;

        // Store the status of the file (waiting in queue)
        audioItems.setStatus(uri, Status.QUEUED);

        // Create the save directory if it doesn't exist, and get the full path of the file.
        File directory = new File(audioItems.getDirectory());
        // The result is not checked; mkdirs also returns false when the directory already exists.
        directory.mkdirs();
        String path = audioItems.createPath(uri);
        // The path is stored before the download starts, so getPath, and the cache check on later
        // calls, find the same file.
        audioItems.setPath(uri, path);

        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra(EXTRA_FROM_URI, uri);
        serviceIntent.putExtra(EXTRA_TO_PATH, audioItems.getPath(uri));
        // The request asks only for audio; together with the list below, an HTML page sent in
        // place of audio is refused.
        serviceIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        // The downloader always gets false here; the caller's overwrite flag only decides whether
        // the cache check above is skipped.
        serviceIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.dalvonix.patriarchs.prophets.adventist.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        startService(serviceIntent);

        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get this instance back and call its public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        // Replace a missing or empty cache map
        if(audioItems == null || audioItems == AudioCacheMap.EMPTY) audioItems = new AudioCacheMap();

        // Each status change of the map is sent as a STATUS_CHANGE broadcast and then passed to
        // the outside listener, if one is set.
        audioItems.setListener(new CacheListener()
        {
            @Override
            public void onStatusChanged(String key, Status status)
            {
                broadcastStatus(key, status);
                if(listener != null) listener.onStatusChanged(key, status);
            }
        });

        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.ERROR");
            // FileDownloader's broadcasts carry CATEGORY_DEFAULT, and the filter must list that
            // category to match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvonix.patriarchs.prophets.adventist.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // Any earlier save state is cleared, since a reply to it can no longer be matched.
                saving = false;
                savingFile = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvonix.patriarchs.prophets.adventist.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From Android 13 the flag is passed so only broadcasts from this app reach these
        // receivers; older versions have no such parameter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so replies from helper services arriving after this
        // point are not handled.
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here keeps the in-flight check in saveCache from blocking the
            // final save below.
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Must run while audioItems is still set, since saveCache does nothing without a map; with
        // no loaded file it also does nothing.
        saveCache(loadedFile);
        // The listener is detached so later changes to the map, if it is still referenced
        // elsewhere, send no broadcasts.
        if(audioItems != null) audioItems.setListener(null);
        audioItems = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action; an unknown action falls through all branches and only the
        // return runs.
        String action = intent.getAction();
        if(action.equals(ACTION_START))
        {
            // Nothing to do
        }
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty filename falls back to DEFAULT_FILENAME.
            saveCache(filename == null || filename.length() == 0 ? DEFAULT_FILENAME : filename);
        }
        else if(action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            loadCache(filename == null || filename.length() == 0 ? DEFAULT_FILENAME : filename);
        }
        else if(action.equals(ACTION_SET_ITEM))
        {
            // Nothing to do
        }
        else if(action.equals(ACTION_DOWNLOAD))
        {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overwrite, autoplay);
        }
        else if(action.equals(ACTION_DELETE))
        {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteItem(uri);
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public final CacheItem getItem(String path)
    {
        // Falls back to CacheItem.empty() once the map is dropped.
        return audioItems != null ? audioItems.getItem(path) : CacheItem.empty();
    }

    @Override
    public final String getDirectory()
    {
        return audioItems != null ? audioItems.getDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        // Only one listener is kept; a new call replaces the previous one.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String path, int percent)
    {
        if(audioItems != null) audioItems.setProgress(path, percent);
    }

    @Override
    public final void setProgressAndStatus(String path, int percent, Status status)
    {
        if(audioItems != null) audioItems.setProgressAndStatus(path, percent, status);
    }

    @Override
    public final void setStatus(String path, Status status)
    {
        if(audioItems != null) audioItems.setStatus(path, status);
    }

    @Override
    public final void setPath(String remotePath, String localPath)
    {
        if(audioItems != null) audioItems.setPath(remotePath, localPath);
    }

    @Override
    public final void setAvailable(String path, boolean available)
    {
        if(audioItems != null) audioItems.setAvailable(path, available);
    }

    /**
     * Turns FileDownloader broadcasts into status changes on the map and resends some under
     * AudioCache names. URIs the map does not know are ignored, so downloads started elsewhere
     * create no entries. Each setStatus also sends STATUS_CHANGE through the map listener.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This check stands apart from the chain below, which is harmless because an intent
            // has only one action.
            if("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if(uri != null && uri.length() > 0 && audioItems.hasItem(uri))
                {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    audioItems.setStatus(uri, Status.DOWNLOADING);
                    broadcastDownloading(uri, to);
                }
            }

            if("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if(uri != null && uri.length() > 0 && audioItems.hasItem(uri))
                {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is marked available before its status changes, so anything reacting
                    // to the DOWNLOADED status change already sees it available.
                    audioItems.setAvailable(uri, true);
                    audioItems.setStatus(uri, Status.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(uri, to, autoPlay);
                }
            }
            else if("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if(uri != null && uri.length() > 0 && audioItems.hasItem(uri))
                    audioItems.setStatus(uri, Status.CANCELLED);
            }
            else if("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if(uri != null && uri.length() > 0 && audioItems.hasItem(uri))
                {
                    audioItems.setStatus(uri, Status.ERROR);
                    // The downloader's error message is passed along unchanged and may be null.
                    broadcastError(uri, intent.getStringExtra(EXTRA_ERROR_MESSAGE));
                }
            }
        }
    }

    /**
     * Handles replies only for the file in savingFile. Each outcome (saved, cancelled, or failed)
     * clears the save state and then loads any pending file, so a cache switch started by
     * selectCache goes ahead even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dalvonix.patriarchs.prophets.adventist.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(savingFile))
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    // SAVED is resent under the AudioCache action so clients listen to one name
                    // space.
                    sendBroadcast(broadcast);

                    saving = false;
                    savingFile = "";

                    // Load a pending cache file
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        // loadCache already clears the pending name when it matches; clearing here
                        // also drops it when loadCache refused to run.
                        pendingFile = "";
                    }
                }
            }
            else if("com.dalvonix.patriarchs.prophets.adventist.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFile = "";

                    // Load a pending cache file
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if("com.dalvonix.patriarchs.prophets.adventist.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(savingFile))
                {
                    // Save failures carry no URI or message.
                    broadcastError(null, null);

                    saving = false;
                    savingFile = "";

                    // Load a pending cache file
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies only for the file in loadingFile. A LOADED reply replaces the whole map and
     * records its name; cancelled or failed loads leave the previous map and loadedFile as they
     * were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dalvonix.patriarchs.prophets.adventist.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(loadingFile))
                {
                    loadedFile = fileName;
                    // The map parcelled by AudioCacheLoader becomes the live map; every delegating
                    // method uses it from here on.
                    audioItems = (AudioCacheMap) intent.getParcelableExtra("com.dalvonix.patriarchs.prophets.adventist.extra.AUDIO_CACHE");

                    // Drops the pending name when it is the file that just loaded, so it is not
                    // loaded twice.
                    if(fileName.equals(pendingFile)) pendingFile = "";

                    // The new map gets the same forwarding listener as in onCreate, so its status
                    // changes keep reaching broadcasts and the outside listener.
                    audioItems.setListener(new CacheListener()
                    {
                        @Override
                        public void onStatusChanged(String key, Status status)
                        {
                            broadcastStatus(key, status);
                            if(listener != null) listener.onStatusChanged(key, status);
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);

                    loading = false;
                    loadingFile = "";
                }
            }
            else if("com.dalvonix.patriarchs.prophets.adventist.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFile = "";
                }
            }
            else if("com.dalvonix.patriarchs.prophets.adventist.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if(fileName != null && fileName.equals(loadingFile))
                {
                    // Load failures carry no URI or message.
                    broadcastError(null, null);

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
