/*
 * Owns one MediaPlayer at a time for the current entry of the Playlist given through setPlaylist,
 * and acts on PLAY, PAUSE, STOP, PREVIOUS and NEXT intents from startService. Each track goes
 * through play. It releases the old player, picks an asset, the cached file or the uri as source,
 * and prepares asynchronously. onPrepared then starts the track unless it was paused in the
 * meantime. Every state change passes through setState, which mirrors the state into the playlist
 * and the episode cache, broadcasts it, and starts or stops the once-a-second position broadcasts.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer for the screens that bind and start it,
 * broadcasts its state, position and track, and keeps the playback status of its episode in the cache.
 */
public class AudioService extends Service {

    /**
     * Preparing spans prepareAsync to onPrepared. Paused can also be entered from Preparing, which
     * keeps the prepared track from starting.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_START = "com.dalvonix.patriarchs.prophets.adventist.audio.action.START";
    private static final String ACTION_PLAY = "com.dalvonix.patriarchs.prophets.adventist.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dalvonix.patriarchs.prophets.adventist.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dalvonix.patriarchs.prophets.adventist.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dalvonix.patriarchs.prophets.adventist.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dalvonix.patriarchs.prophets.adventist.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.dalvonix.patriarchs.prophets.adventist.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dalvonix.patriarchs.prophets.adventist.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dalvonix.patriarchs.prophets.adventist.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvonix.patriarchs.prophets.adventist.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.dalvonix.patriarchs.prophets.adventist.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.dalvonix.patriarchs.prophets.adventist.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = "com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.dalvonix.patriarchs.prophets.adventist.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.dalvonix.patriarchs.prophets.adventist.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.dalvonix.patriarchs.prophets.adventist.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.dalvonix.patriarchs.prophets.adventist.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE";

    /**
     * Read from each PLAY intent's extra, keeping the old value when the extra is absent, and sent
     * with every state broadcast.
     */
    public int playerType;
    /**
     * Stays -1 until a track is chosen. PLAY compares it with the requested index to decide
     * between resuming and restarting.
     */
    public int currentTrackIndex = -1;
    public PlayerState playerState = PlayerState.Stopped;

    /**
     * Created with the service, so its callbacks, positionTask included, run on the thread that
     * created the service.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.none();
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. getDuration, seekTo and resume
     * depend on it.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    /**
     * Milliseconds to seek to once the player is prepared. onPrepared applies it if it is positive
     * and then clears it.
     */
    private int pendingSeek;
    private boolean active;
    private boolean autoPlay = true;
    /**
     * The last now-playing text that was broadcast. It starts null, so the first setState always
     * announces the text.
     */
    private String nowPlayingText;
    private CacheStore cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is used only if it is a LocalBinder whose referenced service implements
            // CacheStore. Anything else, like a disconnect, leaves cache null.
            Object service = binder instanceof LocalBinder ? ((LocalBinder<?>) binder).serviceReference.get() : null;
            // While cache is null, play ignores cached copies and setState skips the status
            // updates.
            cache = service instanceof CacheStore ? (CacheStore) service : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while Playing, so leaving that state ends the
            // loop.
            if (playerState == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed, and the binding lasts until
        // onDestroy unbinds it.
        bindService(new Intent("com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this service, which gives the caller a reference
        // for calling the public methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing except return START_NOT_STICKY, which
        // tells the system not to recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // With no TRACK_INDEX extra the playlist's current index is used, and an invalid index
            // falls back to startIndex. Example: asking a 3-track playlist for index 5 plays
            // startIndex.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            if (playlist != null && !playlist.isValidIndex(index)) {
                index = playlist.startIndex;
            }
            AudioItem item = playlist != null ? playlist.getItem(index) : null;
            // PLAY for the track already loaded only resumes a pause; while Playing or Preparing
            // it is ignored, so the track does not restart. A different track, or no player, goes
            // through play with the requested seek.
            if (item != null && player != null && index == currentTrackIndex && item.isSameItem(currentItem)) {
                if (playerState == PlayerState.Paused) {
                    resume();
                }
            } else if (item != null) {
                play(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the position loop, frees the player and then drops the cache binding. No state
        // broadcast is sent, since releasePlayer does not go through setState.
        handler.removeCallbacks(positionTask);
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether a screen of the podcast is showing this service's playlist. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether the screen asked for the track to play as soon as it is ready. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The player's position in ms, -1 when there is no player. */
    public int getPosition() {
        if (player == null) {
            return -1;
        }
        // Reports 0 while the player exists but is not yet prepared.
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** The track's length in ms, -1 when no track is ready. */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isReady() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isFromCache() {
        return player != null && fromCache;
    }

    public boolean hasTrack() {
        return currentItem.uri != null;
    }

    public String getNowPlayingText() {
        // Example: when Stopped, or holding the empty item, this is the no_track string. When
        // Paused on a track titled "Ep 1" it is "Ep 1".
        return playerState != PlayerState.Stopped && hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist this reports SEQUENTIAL, and setRepeatMode below does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * On a prepared player the seek happens and is broadcast at once. Before preparation it is
     * stored for onPrepared, replacing the seek from the PLAY intent. With no player it is
     * dropped.
     */
    public void seekTo(int position) {
        if (isReady()) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (player != null) {
            pendingSeek = position;
        }
    }

    /**
     * These getters let callers build control intents for onStartCommand without reaching the
     * private action names.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Starts the track at that index of the playlist from the cached file, its remote uri or an asset.
     */
    private void play(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // Worked out before currentTrackIndex and currentItem are replaced, so replaying the same
        // entry at the same index sends no TRACK_CHANGED.
        boolean trackChanged = index != currentTrackIndex || !item.isSameItem(currentItem);
        // The old player is released first, so only one MediaPlayer exists at a time. This also
        // resets prepared, streaming and fromCache for the new source.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        if (trackChanged) {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(intent);
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Applies the seek stored from the PLAY intent, or from a seekTo call made during
                // preparation, once the player is prepared.
                if (pendingSeek > 0) {
                    mp.seekTo(pendingSeek);
                }
                pendingSeek = 0;
                // Starts only if the state is still Preparing. A pause during preparation leaves
                // the track prepared but paused, and resume starts it later.
                if (playerState == PlayerState.Preparing) {
                    mp.start();
                    setState(PlayerState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of a track the playlist decides, with the COMPLETION trigger, whether
                // to advance. If it does not, playback stops.
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceTrigger.COMPLETION)) {
                    play(playlist.getCurrentIndex(), 0);
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                fail();
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // An asset path is relative to the playlist's folder when there is one. Example:
                // folder "audio" with uri "ep1.mp3" opens "audio/ep1.mp3".
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getPath(item.uri));
                fromCache = true;
            } else {
                player.setDataSource(item.uri);
                // Only a non-local uri counts as streaming, which makes setState report STREAMING
                // instead of PLAYING to the cache.
                streaming = !item.isLocal();
            }
        } catch (IOException e) {
            // A source that cannot be opened goes to fail, so the state never reaches Preparing
            // for it.
            fail();
            return;
        }
        // Preparing is set before prepareAsync because onPrepared checks for it before starting
        // the track.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    private void resume() {
        // An unprepared player is only marked Preparing, so onPrepared starts it once it is ready.
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        // From Preparing only the state changes, which stops onPrepared from starting playback.
        // Paused and Stopped are left as they are.
        if (playerState == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /**
     * Moves to the next or previous track; it plays when something was playing or paused.
     */
    private void skip(boolean next) {
        if (playlist == null) {
            return;
        }
        // The playlist decides through moveToNext or moveToPrevious whether a move is possible,
        // and nothing changes if it is not.
        boolean moved = next ? playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL) : playlist.moveToPrevious();
        if (!moved) {
            return;
        }
        int index = playlist.getCurrentIndex();
        // When stopped, only the current track is changed and announced. No player is created
        // until the next PLAY.
        if (playerState != PlayerState.Stopped) {
            play(index, 0);
        } else {
            currentTrackIndex = index;
            currentItem = playlist.getItem(index);
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(intent);
        }
    }

    private void fail() {
        // The title is read before the player is released. An entry without a title is named by
        // its uri in the unable_to_play message.
        String title = currentItem.title != null ? currentItem.title : currentItem.uri;
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The flags are reset even when there is no player, so isReady, isStreaming and
        // isFromCache are false from here on.
        prepared = false;
        streaming = false;
        fromCache = false;
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        // Preparing is never written to the cache, and nothing is written without a track or a
        // cache connection. Example: Playing from a remote uri maps to STREAMING, Playing from a
        // cached file or an asset to PLAYING, Paused to PAUSED and Stopped to STOPPED.
        if (cache != null && hasTrack() && state != PlayerState.Preparing) {
            cache.setStatus(currentItem.uri, state == PlayerState.Paused ? CacheItem.Status.PAUSED
                    : state == PlayerState.Stopped ? CacheItem.Status.STOPPED
                    : isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
        // Any pending position loop is removed and posted again only for Playing, so at most one
        // loop is scheduled.
        handler.removeCallbacks(positionTask);
        if (state == PlayerState.Playing) {
            handler.post(positionTask);
        }
        String text = getNowPlayingText();
        // Sent only when the text differs from the last one sent. The broadcast carries no extras,
        // so the text itself is read through getNowPlayingText.
        if (!ObjectUtils.equal(text, nowPlayingText)) {
            nowPlayingText = text;
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast from this service gets CATEGORY_DEFAULT before sendBroadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
