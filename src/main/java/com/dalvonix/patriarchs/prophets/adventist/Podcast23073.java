/*
 * Runs a podcast episode screen: one playlist's episodes are listed through PodcastAdapter, played
 * by a bound AudioService and downloaded, streamed or deleted through a bound AudioCacheService.
 * The playlist either comes from Podcast23073_PlaylistManager, driven by LOAD, EXPAND and SAVE
 * intents and answering with broadcasts to PlaylistManagerReceiver, or is built in onCreate from
 * four string arrays. onStart binds both services and registers four receivers, and onStop undoes
 * each, so the two must stay paired. The connections, receivers and CacheStatusTask share and
 * replace the playlist and service fields. Setting a sound carries its request in
 * pendingRequestType and pendingRequestIndex.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast23073 extends AndromoActivity implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.ItemMenuListener {

    /**
     * Static, so every instance shares the value; onCreateItemContextMenu offers the download
     * entries (groups 11 and 12) only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker for all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Filled by audioConnection when the binding connects and set to null in onDestroy, so each
     * user here checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheStarted is set when onStart asks to bind and audioCacheBound when cacheConnection
     * connects; onStop unbinds if either is set and clears both, so a binding that never connected
     * is still released.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recently started CacheStatusTask; startCacheTask overwrites it on every call,
     * and onStop cancels whichever task it holds at that moment.
     */
    private CacheStatusTask cacheTask;
    /**
     * The inflated body of dialog 2, created in onCreateDialog and read by applyTrackInfo,
     * showTrackInfoSection and onSaveInstanceState; null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog: read from its scroll view in onSaveInstanceState,
     * restored in onCreate, applied by applyTrackInfo, and reset to 0 before a new item's info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text of dialog 2. fillTrackInfo or the metadata listener
     * in onPrepareDialog fills them, applyTrackInfo hides the section of any that is null or
     * empty, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. Context group 6 sets it before showing the dialog,
     * onPrepareDialog reads it to pick a loader, and it is saved as "GettingTrackInfo" so a
     * recreated screen resumes the lookup; it is cleared once the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    InfoLoadTask infoTask;
    /**
     * Uri compared by isNewHtml: when a live stream's uri equals it, onPrepareDialog skips the
     * stream lookup and shows the dialog without stats. Being volatile, a write from another
     * thread is seen on the main thread. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable. When true the playlist is loaded or expanded by the
     * playlist manager, written back in onStop and reloaded in onRestart; when false onCreate
     * builds it from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or audio connection starts playback at track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null while the menu has none; showProgress and hideProgress put the
     * spinner on it or take it off.
     */
    private MenuItem refreshItem;
    /**
     * Set when showProgress runs before the menu exists, so onCreateOptionsMenu can show the
     * spinner once refreshItem is found; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only for
     * an expandable playlist.
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 is meant to be up; its OK button and cancel listener clear it, and it is
     * saved so onPrepareDialog refills a restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. onCreate builds it, the PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * handlers replace it, and audioConnection swaps in the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private CacheStore playlistSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.resolveColor, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * A pending set-as-sound request: type 1 ringtone, 2 notification, 3 alarm, with the list
     * position in pendingRequestIndex; -1 in either means none. The type doubles as the permission
     * request code, and each path that ends the request resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart.
     */
    private PlaybackMode streamingMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;
    /**
     * audioServiceBinding is set before bindService and audioServiceBound when the connection
     * arrives. bindAudioService binds only when both are false, and onStop unbinds when either is
     * true and clears both, which pairs each bindService with one unbindService.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These three gate context groups 1, 2 and 3; while a flag is false its selection does nothing
     * but is still reported as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the share entry (group 4) to each row's context menu and lets it run;
     * shareMenuVisible keeps the share action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Which way blinkTimer turns time_current on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so each runnable posted to it, such as the
     * dialog swaps after a lookup, runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder and the service taken from its serviceReference;
            // if that yields null the playlist handover below is skipped, but the bound flag is
            // still set.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: the activity adopts the
                // service's instance only when it is the same playlist, so the list shows the
                // service's index and state, and otherwise leaves the service's playlist
                // untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // With no playlist, or an empty one, in the service, the activity's playlist
                    // is handed over and the service marked active. playerType 2 is the value this
                    // screen writes on every handover and sends as PLAYER_TYPE in its intents.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // With the service state now known, a CacheStatusTask refreshes the item statuses,
                // and a deferred autoplay of track 0 runs if one is pending.
                startCacheTask();
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether
            // goto_current_track is visible against the service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference, and
            // audioServiceBinding stays as it was, so onStop still unbinds.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same LocalBinder pattern as the audio connection; from here on the cache service is
            // called directly instead of through DOWNLOAD and DELETE intents.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // This file name must match the one that AudioCacheServiceReceiver checks on the LOADED
            // broadcast. Otherwise the list will not refresh when this cache finishes loading.
            audioCacheService.selectCache("Podcast23073_cache.dat");
            // If the audio service already holds this screen's playlist, it is marked active
            // again, as the audio connection does.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads cache states through its source, so it gets the service as soon as
            // it is bound; before the first refreshList there is no adapter, and refreshList
            // passes the service in itself.
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setSource(audioCacheService);
            }

            // Runs after selectCache, so the task checks statuses against this screen's cache.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter loses its source, so rows stop reading cache state from a service that
            // is gone.
            audioCacheBound = false;
            playlistSource = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setSource(null);
            }
        }
    };
    /**
     * Each tick flips time_current between shown and hidden; nothing happens until
     * setTimeCurrentText has looked the view up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    // INVISIBLE, not GONE, so the blinking text keeps its space in the layout.
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Flipped only when the view exists, so the blink phase resumes where it stopped.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service directly. A position of -1 means there is none and the time then
            // reads 0:00; any other value is formatted by TimeFormatter.
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeCurrentText("0:00");
                }

                // Reposts itself every 1000 ms while playing, so updates stop by themselves on
                // pause or stop and need a fresh post to resume.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item as listening_to around "title (artist, album, date) uri". Each
     * detail is used only when non-empty, commas join those present, and the parentheses are
     * dropped when none is. Example: title "Ep 4", artist "Choir", no album and no date give "Ep 4
     * (Choir) " followed by the uri. An item without a title falls back to its uri, and a null
     * item or one without title and uri to an empty argument.
     */
    private String describeItem(AudioItem item) {
        String text;
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String date = item.publishedDate;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;

            if (hasArtist || hasAlbum || hasDate) {
                String details = title + " (";
                if (hasArtist) {
                    details = details + artist;
                    if (hasAlbum) {
                        details += ", " + album;
                    }

                    if (hasDate) {
                        // DateParser turns the stored text into a date, and FORMAT_SHOW_DATE with
                        // FORMAT_ABBREV_ALL prints it as a short date without the time, in the
                        // device's locale.
                        details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasAlbum) {
                    details = details + album;
                    if (hasDate) {
                        details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasDate) {
                    details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }

                title = details + ")";
            }

            // Title and uri are joined by one space.
            text = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }
        else {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, reached from the context menu or from onActivityResult.
     * Without WRITE_EXTERNAL_STORAGE it asks for it, first through an explanatory dialog when
     * Android says a rationale is due, and onRequestPermissionsResult finishes the request.
     */
    private void requestStoragePermission(int requestType, int requestIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = requestIndex;
        // When the permission is already held, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any choice other than the two buttons drops the pending request like
                            // Cancel does.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast23073.this.pendingRequestType = -1;
                                Podcast23073.this.pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart; the row stays in pendingRequestIndex.
                                ActivityCompat.requestPermissions(Podcast23073.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast23073.this.pendingRequestType);
                                break;
                            default:
                                Podcast23073.this.pendingRequestType = -1;
                                Podcast23073.this.pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast23073.this.pendingRequestType = -1;
                        Podcast23073.this.pendingRequestIndex = -1;
                    }
                });
            }
            else {
                // No rationale is due, so the system prompt appears straight away with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Types map to RingtoneManager: 1 TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3 TYPE_ALARM;
            // any other type sets nothing.
            switch (requestType) {
                case 1: {
                    this.setAsSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // Cleared here because no permission result will follow for a request finished at
            // once.
            this.pendingRequestType = -1;
            this.pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMs as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand it from resources.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.action.LOAD", null, this, Podcast23073_PlaylistManager.class);
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME", "Podcast23073_playlist.json");
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    /**
     * Swaps the progress dialog for the info dialog of item, with stream stats or
     * StreamStats.none() when there are none; onPrepareDialog calls it for a stream whose uri is
     * not new.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // These are cleared before the dialog swap, so the progress dialog's cancel listener in
        // onCreateDialog finds no task to cancel.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posted to the main-thread handler, so the dialog calls run on the main thread
            // whichever thread called this; removeDialog(3) discards the progress dialog so the
            // next lookup gets a new one.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast23073.this.removeDialog(3);
                    Podcast23073.this.fillTrackInfo(item, stats);
                    Podcast23073.this.trackInfoScrollY = 0;
                    Podcast23073.this.applyTrackInfo();
                    Podcast23073.this.showingTrackInfo = true;
                    Podcast23073.this.showDialog(2);
                    Podcast23073.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE,
     * where getRepeatMode finds it when a loaded or expanded playlist arrives. A null or empty
     * message shows no toast, which is how the options menu sets modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.dalvonix.patriarchs.prophets.adventist.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is reused, so rapid taps replace its text instead of queueing several
                // toasts.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and, for a stream, its stats. With a song title the
     * title becomes the item title, a blank line and the song, e.g. "Live" and "Hymn" give "Live",
     * two line separators, "Hymn"; an empty song title keeps the item title alone.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        // Compared by identity, so only the very object StreamStats.none() returns counts as no
        // stats.
        if ((stats != null) && (stats != StreamStats.none())) {
            String separator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline and any other value as online, followed by one line
            // each for current and unique listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = (stats.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    + separator + this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + separator + this.getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + separator + this.getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + separator + this.getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked, so applyTrackInfo hides those rows. Only the
        // metadata loaders of onPrepareDialog fill them in.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup in flight.
     */
    void clearTrackInfo() {
        // The task is not cancelled here; its one caller, the metadata listener, runs after the
        // lookup has delivered its result.
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * Resets the scroll position that the track info dialog restores.
     */
    void resetTrackInfoTarget() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Puts the trackInfo fields into the track info dialog's views, once it has them.
     */
    void applyTrackInfo() {
        if (this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows track_has_no_title instead of a blank line.
                if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                    titleText.setText(this.trackInfoTitle);
                }
                else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }

            this.showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
            this.showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
            this.showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
            this.showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
            // The stored scroll offset is restored only when the description section is shown;
            // post defers scrollTo until the current message has finished, so the new text is in
            // the view before scrolling.
            if (this.showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription)) {
                final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Podcast23073.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a section of the track info dialog with its value, or hides it (View.GONE, so it takes
     * no space) when the value is empty.
     *
     * @return true when the section's text view shows the value
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        boolean shown = (value != null) && (value.length() > 0);
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = this.trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }

        View line = this.trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }

        TextView text = this.trackInfoView.findViewById(textId);
        // Without the text view the section counts as not shown, so applyTrackInfo does not
        // restore the scroll for it.
        if (text == null) {
            return false;
        }

        // An empty value leaves the old text in place, since the view is hidden anyway.
        if (shown) {
            text.setText(value);
        }
        text.setVisibility(visibility);
        return shown;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only with a bound cache service and a non-empty path whose file, at the location the
     * service maps the uri to, exists right now; CacheStatusTask calls it from its background
     * thread.
     */
    private boolean isFileCached(String path) {
        return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(this.audioCacheService.getPath(path)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml, so only a new live-stream uri is looked up
     * again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not write system settings. OK opens the
     * system's manage-write-settings screen for this package with request code 50, and
     * onActivityResult resumes from there; Cancel, back or any other outcome drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int requestIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = requestIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast23073.this.pendingRequestType = -1;
                        Podcast23073.this.pendingRequestIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvonix.patriarchs.prophets.adventist"));
                        Podcast23073.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Podcast23073.this.pendingRequestType = -1;
                        Podcast23073.this.pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast23073.this.pendingRequestType = -1;
                Podcast23073.this.pendingRequestIndex = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the track the service is currently on.
    private void syncPlayback(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service holds no playlist
        // yet, the new one is handed over with its own index and state.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkVersion();
                Playlist activityPlaylist = this.playlist;
                boolean same;
                // If the activity's playlist is the one the service holds, or equals it field by
                // field, the new playlist takes the service's own index as it is.
                if (activityPlaylist == current) {
                    same = true;
                }
                else if (activityPlaylist instanceof Playlist) {
                    same = ObjectUtils.equal(current.title, activityPlaylist.title)
                            && ObjectUtils.equal(current.detailClassName, activityPlaylist.detailClassName)
                            && ObjectUtils.equal(current.url, activityPlaylist.url)
                            && ObjectUtils.equal(current.folder, activityPlaylist.folder)
                            && ObjectUtils.equal(current.shuffleMode, activityPlaylist.shuffleMode)
                            && ObjectUtils.equal(current.sortMode, activityPlaylist.sortMode)
                            && ObjectUtils.equal(current.repeatMode, activityPlaylist.repeatMode)
                            && ObjectUtils.equal(current.startIndex, activityPlaylist.startIndex)
                            && ObjectUtils.equal(current.items, activityPlaylist.items)
                            && ObjectUtils.equal(current.name, activityPlaylist.name);
                }
                else {
                    same = false;
                }

                // The activity's playlist differs from the service's, so the service's index is
                // not copied as it is; a new playlist that is not the same playlist as the
                // service's is not handed over at all.
                if (!same) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept while it still points at the item the
                    // service is playing; otherwise that item is searched in the new list, first
                    // by equals and then by uri. Example: the service's index no longer holds its
                    // playing episode, and the new list has that episode at 6, so 6 becomes the
                    // index.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areEqual(current.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new playlist's own index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                else {
                    newPlaylist.setCurrentIndex(current.getCurrentIndex());
                }

                // The player state is copied too, so the new playlist reports the same state as
                // the service.
                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text in statusText so onSaveInstanceState keeps it, and looks the view up
     * lazily; playTrack and onStop null the cached view, so the next call finds it again.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The item comes from the
     * adapter's playlist, so before the adapter exists, or without a bound service, only the
     * playlist's index moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PodcastAdapter adapter = (PodcastAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }
        else {
            item = null;
        }

        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                // getProgress gives the saved position for the uri; 0 or more is sent as SEEK_TO
                // so playback resumes there, and a negative value sends no seek.
                int seekPosition = this.audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.SEEK_TO", seekPosition);
                }
            }

            // Sent with startService, so the service keeps running after this screen unbinds; the
            // cached title view is then dropped so setTrackTitle looks track_title up again.
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                // The same play intent is used to bind. The binding flag stops bindAudioService
                // from binding a second time.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of setting a sound: external storage must be mounted, the index must name an
     * item, the item must not be a live stream, and a ringtone needs a device with telephony; each
     * failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes
                        // isPhone false. Example: a tablet reporting PHONE_TYPE_NONE is refused a
                        // ringtone but may still set a notification or alarm sound.
                        boolean isPhone = !((telManager != null) && (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
                        if ((!isPhone) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(intent);
                        }
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The repeat mode that setRepeatMode stored, OFF if none; the PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED handlers apply it to the new playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.dalvonix.patriarchs.prophets.adventist.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types are accepted; setAsSound passes its own
                // type here for its error toasts.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays. The manager
     * gets an empty descriptor with this screen's playlist id, manual sorting, shuffle from
     * getShuffleMode, repeat off and the episode detail class through setCurrentPlaylist, while
     * the intent carries only the resource ids, file name and save flag. It answers with
     * PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast23073_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast23073/podcast_playlist_618896_580972_23073";
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.dalvonix.patriarchs.prophets.adventist.Podcast23073_Episode";
        // Set before startService, so the descriptor is in place when the manager handles the
        // intent.
        Podcast23073_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23073_track_files);
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23073_track_titles);
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23073_track_descriptions);
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23073_track_types);
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME", "Podcast23073_playlist.json");
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showProgress();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as click
     * and menu listener and the cache service as source; later calls swap the playlist and, when
     * bound, the source. It then scrolls to the row savePlaylistState stored as listIndex.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PodcastAdapter(this, this, this, this.playlist, this.audioCacheService));
            }
            else {
                PodcastAdapter adapter = (PodcastAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setSource(this.audioCacheService);
                    }
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // A pending autoplay starts track 0 only when the service is stopped, or paused on
            // another playlist, so playback already under way on this list is not restarted.
            if ((this.pendingRefresh) && (this.playlist != null) && (this.audioService != null)) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Yields SEQUENTIAL; onCreate, expandPlaylist and the playlist receiver put this value on each
     * playlist they build or install.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, with -1 turned into 0 (for example when the
     * list is empty), plus the playlist's state name and current index, in this activity's own
     * preferences; refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks time_current up on first use; the blink timer and seek updater reach the view through
     * this cached field.
     */
    private void setTimeCurrentText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * True when the service is bound and holds this screen's playlist; AudioServiceReceiver and
     * the prev and next buttons use it to choose between the service and the local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M the WRITE_SETTINGS permission is granted at install, so only
     * newer versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Puts an indeterminate spinner in the refresh item's place. Before the menu exists the
     * request is kept in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request for it.
     */
    private void hideProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.progressPending = false;
    }

    /**
     * Has the manager write the current playlist to the JSON file; the playlist travels through
     * setCurrentPlaylist, set before startService, and the PLAYLIST_SAVED reply needs no handling
     * here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.action.SAVE", null, this, Podcast23073_PlaylistManager.class);
        intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.FILENAME", "Podcast23073_playlist.json");
        Podcast23073_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if it is not running, using the START
     * action and player type 2. Skipped while a binding exists or is under way, so playTrack and
     * the receivers can call it repeatedly.
     */
    private void bindAudioService() {
        if ((!this.audioServiceBound) && (!this.audioServiceBinding)) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.dalvonix.patriarchs.prophets.adventist.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Starts a fresh CacheStatusTask; execute queues it on AsyncTask's shared serial executor, so
     * passes run one after another rather than at once.
     */
    private void startCacheTask() {
        this.cacheTask = new CacheStatusTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute();
        }
    }

    /**
     * Opens the episode screen for a row; negative positions such as RecyclerView.NO_POSITION are
     * ignored. The playlist goes through the manager's static setCurrentPlaylist, since the intent
     * carries only the index, and the launch is wrapped in an ActivityLauncher handed to
     * AdManager.showInterstitial.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast23073_Episode.class);
            // An Episode screen already open above this one is reused instead of stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast23073_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id is the action and its item id the row
     * position, which onContextItemSelected switches on: 4 share, 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     * An invalid position leaves the menu empty, and without a bound cache service only share can
     * appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        boolean isCurrent = true;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // This branch covers a remote item that can be downloaded and is not cached yet;
                // the else branch covers local, undownloadable or cached items.
                if (item != null && item.canDownload() && !item.isLocal() && !this.audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.Status status;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is also left out while it
                        // streams.
                        boolean canDownload = this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(item.uri)) != CacheItem.Status.QUEUED
                                && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.Status status;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = this.audioCacheService != null
                            && (status = this.audioCacheService.getStatus(item.uri)) != CacheItem.Status.STREAMING
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent stays true only when the service holds this playlist and the row
                    // is its current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // For the current row, pause needs playing, stop needs playing or paused, and
                    // rewind a position past 0; any other row offers rewind when the cache keeps a
                    // saved position past 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    // This branch reads the state stored on the playlist, not the service: play
                    // appears unless the row is current and Playing, pause for Playing or
                    // Preparing, stop unless Stopped.
                    AudioService.PlayerState state = this.playlist.state;
                    if (!isCurrent || state != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache holds.
                    if (item != null && this.audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker about the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen. If the app may write settings now and a request is
     * pending, the storage step follows; otherwise the request is dropped. Every result still goes
     * to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestType != -1) && (this.pendingRequestIndex != -1)) {
                    this.requestStoragePermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist over and plays its current index, or 0 without a playlist,
            // sending PLAYER_TYPE with the intent.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist it moves itself; otherwise only the local
                // cursor moves and the list is redrawn, so nothing starts playing.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 carries none, so super handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set the row as ringtone, notification or alarm sound: without
        // write-settings access the settings screen comes first, otherwise the storage permission
        // step.
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String description = this.describeItem(audioItem);
                            // An empty description falls back to listening_to with the app name.
                            String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor))
                                    : description;
                            // ACTION_SEND with text/plain lets the user pick any app that accepts
                            // plain text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem tells onPrepareDialog(3) which item to look up, and
                        // showDialog(3) shows the progress dialog while it loads.
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.canDownload() && !audioItem.type.isLiveStream()) {
                        // When bound the cache service is called directly; otherwise the DOWNLOAD
                        // intent starts it, with AUTOPLAY true so the DOWNLOADED broadcast plays
                        // the item.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.canDownload() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            // Same as group 11, but the download does not autoplay.
                            this.audioCacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                this.playTrack(position);
                break;
            case 15:
                this.playTrack(position);
                break;
            case 16:
                // Pause and stop act only on the row the service is playing from this playlist;
                // other rows are ignored but still reported as handled.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean updated;
                    // Rewinding the playing row seeks the service to 0 and clears the saved
                    // progress; any other row only has its saved progress cleared, which needs the
                    // cache service. The list is redrawn when something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }

                        updated = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        updated = true;
                    }
                    else {
                        updated = false;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Each listed group reports the selection as handled, even when its checks let nothing
        // happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast23073_activity_title);
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; -1 means not yet set.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.resolveColor(this);
        }

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; the keys must match those used there.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into track_title.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // No autoplay is pending after creation.
        this.pendingRefresh = false;
        // While the manager is already loading or expanding, no new request is sent; the running
        // one's broadcast installs the playlist.
        if (!Podcast23073_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // While the track info dialog is being restored the load is requested with age 0;
                // otherwise with a day.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable playlist is built here from the four track arrays, one item per
                // index in array order.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast23073/podcast_playlist_618896_580972_23073";
                builder.state = Playlist.Builder.State.IN_PROGRESS;
                Resources resources = this.getResources();
                String[] files = resources.getStringArray(R.array.Podcast23073_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast23073_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast23073_track_descriptions);
                String[] types = resources.getStringArray(R.array.Podcast23073_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.IN_PROGRESS;
                build: {
                    // The arrays must all be present and of equal length; otherwise items stays
                    // null, yet the build still gets a timestamp and COMPLETE. Example: three
                    // files and two titles yield a complete playlist with no items.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int count = files.length;
                        for (int i = 0; i < count; i++) {
                            // a cancelled build leaves out the timestamp and completion state
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break build;
                            }

                            String file = files[i];
                            // valueOf throws IllegalArgumentException for a type string that is
                            // not an AudioItem.Type name.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.COMPLETE;
                }

                builder.sortMode = Playlist.SortMode.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailClassName = "com.dalvonix.patriarchs.prophets.adventist.Podcast23073_Episode";
                this.playlist = builder.build();
                // The built list is shown at once, without waiting for a service.
                this.refreshList();
            }
        }
        else {
            // On recreation the flags restored from the bundle are kept.
            if (savedInstanceState == null) {
                this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this);
            }

            // A running expansion gets its spinner back; PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // error hides it.
            if (Podcast23073_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }

        // The volume keys change media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. showDialog creates a dialog once and calls onPrepareDialog
     * before every showing, and removeDialog(3) forces a new progress dialog next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, which the fill and save code reads.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                Podcast23073.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                Podcast23073.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling interrupts the running lookup and discards the dialog; with
                        // no task the dialog simply closes.
                        if (Podcast23073.this.infoTask != null) {
                            Podcast23073.this.infoTask.cancel(true);
                            Podcast23073.this.infoTask = null;
                            Podcast23073.this.pendingItem = null;
                            Podcast23073.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced onto the toolbar with its icon when shareMenuVisible, removed
     * otherwise. The refresh item stays only while refreshPending and is remembered, so a deferred
     * spinner can be shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and drops the pending item and the service reference; the
        // bindings were released in onStop.
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Share text prefers the service: listening_to with its now-playing text, unless empty
            // or equal to no_track, then the current item's uri after a space. Without a track it
            // describes the playlist's current item, and empty text falls back to the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    // A null message makes setRepeatMode change the mode without a toast; without
                    // a playlist the item is left to super.
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                if ((this.playlist != null) && (this.audioService != null)) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    // Opens the episode screen at the service's track only when it plays this
                    // playlist and has a current index; otherwise a no_current_track toast.
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast23073_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast23073_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list position and player state are stored before the screen
        // can go away.
        this.savePlaylistState();
        this.retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown, if it should be showing.
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                this.applyTrackInfo();
            }
        }
        else if (id == 3) {
            // The lookup is chosen by item kind: live streams by StreamInfoLoader, assets by
            // TrackInfoLoader on an asset file descriptor, other items by MetadataLoader on the
            // uri.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml is not looked up again; the dialog shows
                    // without stats.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoLoader.Listener streamListener = new StreamStatsListener(this, item);
                        StreamInfoLoader loader = new StreamInfoLoader(streamListener);
                        this.infoTask = loader;
                        loader.execute(item.uri);
                    }
                    else {
                        this.showTrackInfo(item, StreamStats.none());
                    }
                }
                else {
                    this.pendingItem = item;
                    // On completion the listener stores the tags, uses the item's title when the
                    // loaded one is null or empty, and posts the swap from progress to info dialog
                    // to the main thread.
                    InfoLoadTask.Listener metadataListener = new InfoLoadTask.Listener() {
                        @Override
                        public void onInfoLoaded(String title, String artist, String album, String year) {
                            Podcast23073.this.clearTrackInfo();
                            Podcast23073.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            Podcast23073.this.trackInfoArtist = artist;
                            Podcast23073.this.trackInfoAlbum = album;
                            Podcast23073.this.trackInfoYear = year;
                            Podcast23073.this.trackInfoShoutcast = "";
                            Podcast23073.this.trackInfoDescription = item.description;
                            if (Podcast23073.this.handler != null) {
                                Podcast23073.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast23073.this.removeDialog(3);
                                        Podcast23073.this.resetTrackInfoTarget();
                                        Podcast23073.this.applyTrackInfo();
                                        Podcast23073.this.showingTrackInfo = true;
                                        Podcast23073.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        TrackInfoLoader loader = new TrackInfoLoader(metadataListener);
                        this.infoTask = loader;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            // Folder and uri are joined with a slash when the folder is non-empty,
                            // e.g. folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null
                            // or empty folder gives "ep1.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            loader.execute(this.getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowItemInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        MetadataLoader loader = new MetadataLoader(metadataListener);
                        this.infoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Podcast23073.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only while the service holds this playlist with a current
        // index; the connection and playlist receiver call supportInvalidateOptionsMenu so this
        // runs again.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if ((this.playlist != null) && (this.audioService != null)) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                gotoItem.setVisible(isCurrentPlaylist && currentIndex != -1);
            }
            else {
                gotoItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the pending types, and the row comes from pendingRequestIndex. Other
        // codes go to super, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted. Only an explicit
                // grant sets the sound.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status reruns the
        // expansion and a SAVED one reloads with a day's max age. AdManager.onActivityRestart is
        // called only on this path.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast23073_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending, so a restored null means none.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start rereads the default play mode from PodcastPreferences into streamingMode.
        this.streamingMode = PodcastPreferences.getDefaultPlayMode(this);
        this.bindAudioService();
        // audioCacheStarted is set before bindService, so a second onStart before the connection
        // arrives does not bind twice.
        if ((!this.audioCacheBound) && (!this.audioCacheStarted)) {
            this.audioCacheStarted = true;
            this.bindService(new Intent("com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, keeping one registration per start.
        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvonix.patriarchs.prophets.adventist.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is busy saving or expanding.
        if ((this.playlistExpandable) && (!Podcast23073_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }

        // A cancelled AsyncTask reports to onCancelled instead of onPostExecute, so this pass does
        // not redraw the list.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A binding that has not connected yet, or has disconnected, is still registered.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // The adapter drops its cache source before the cache is unbound.
        PodcastAdapter adapter = (PodcastAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setSource(null);
        }

        if (this.audioCacheBound || this.audioCacheStarted) {
            this.unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
        }

        if (this.audioCacheReceiver != null) {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are forgotten so the setters look them up afresh after the next start, and
        // the spinner is removed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int accentSwatchColor) {
        // -1 means no primary swatch color, and the previous toolbarColor is kept.
        if (primarySwatchColor != -1) {
            this.toolbarColor = primarySwatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the recycler, track title, time and ad views
        // looked up elsewhere.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvonix.patriarchs.prophets.adventist.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists reported by the manager. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored repeat mode and getShuffleMode, sync it with the service and
     * redraw; LOADED also saves it back. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean loadedPlaylistIsCurrent = true;
            String action = intent.getAction();
            if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: false when no service is
                // bound or the service holds a different playlist, while a service with no
                // playlist counts as current.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    loadedPlaylistIsCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded list in a static slot, read here; a null leaves the
                // current playlist as it is.
                Playlist loaded = Podcast23073_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlayback runs before the redraw, so the new playlist already carries the
                    // service's index and state when the adapter gets it.
                    syncPlayback(playlist);
                    refreshList();
                    // Writing the loaded list back stores the repeat and shuffle modes just
                    // applied.
                    savePlaylist();
                    // The flag can only still be true here with a non-null audioService; the new
                    // playlist then replaces the one the service holds.
                    if (loadedPlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the file, the playlist is expanded from
                // resources instead, and the result returns as PLAYLIST_EXPANDED.
                Podcast23073.this.expandPlaylist();
            }
            else if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    loadedPlaylistIsCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast23073_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayback(playlist);
                    refreshList();
                    if (loadedPlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner ends even when the manager had no playlist to offer.
                hideProgress();
            }
            else if (!"com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvonix.patriarchs.prophets.adventist.Podcast23073.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of all error statuses, only ERROR_EXPANDING ends the spinner. valueOf throws if
                // the extra is not a PlaylistStatus name.
                String statusName = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: STATUS_CHANGE redraws the list, DELETED shows a toast for items
     * of this list, LOADED of this screen's cache file reruns the status pass and redraws, ERROR
     * shows its message, and DOWNLOADED or ALREADY_IN_CACHE may start playback.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ((!"com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DOWNLOADED".equals(action))
                    && (!"com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // Inside this branch the action is neither DOWNLOADED nor ALREADY_IN_CACHE; those
                // two reach the final else below, and CANCELLED does nothing.
                if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");
                    // The toast appears only for uris in this playlist, so deletions of other
                    // lists' items stay silent.
                    if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOf(uri) != -1)) {
                        Toast.makeText(Podcast23073.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
                else if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FILENAME");
                    // Only the cache selected in cacheConnection counts; loads of other cache
                    // files are ignored.
                    if (fileName != null && fileName.equals("Podcast23073_cache.dat")) {
                        startCacheTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else if (!"com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Toast.makeText(Podcast23073.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                String uri = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int index = playlist != null ? playlist.indexOf(uri) : -1;
                    // Playback starts only for an item of this list whose download was asked with
                    // AUTOPLAY, as group 11 does.
                    if (index != -1
                            && intent.getBooleanExtra("com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(true);
                        }

                        // The PLAY intent is sent even without a bound service, and
                        // bindAudioService then binds if no binding exists or is under way.
                        Intent playIntent = new Intent("com.dalvonix.patriarchs.prophets.adventist.audio.action.PLAY", null, Podcast23073.this, AudioService.class);
                        playIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE", 2);
                        Podcast23073.this.startService(playIntent);
                        Podcast23073.this.bindAudioService();
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist, so playback of
     * another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.dalvonix.patriarchs.prophets.adventist.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.STATE");
                    intent.getIntExtra("com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE", 0);
                    // A state change reruns the cache status pass, which marks the current item
                    // playing, streaming or paused, and redraws the list.
                    startCacheTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dalvonix.patriarchs.prophets.adventist.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION, or 0 when the extra is missing, goes to the seek bar and
                        // the formatted time, provided the seek bar exists.
                        int position = intent.getIntExtra("com.dalvonix.patriarchs.prophets.adventist.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.dalvonix.patriarchs.prophets.adventist.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing to update in the list
                }
                else if (!"com.dalvonix.patriarchs.prophets.adventist.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dalvonix.patriarchs.prophets.adventist.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // An error message replaces the track title text and is kept in statusText
                        // for saving.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with storage and playback.
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        /**
         * Runs on a background thread. With a playlist and a bound cache it checks each item: a
         * downloaded file that is gone or on unmounted storage is marked unavailable, queued items
         * start downloading when online, items marked playing or streaming that are not the
         * service's current item become STOPPED, and the current item takes STREAMING, PLAYING or
         * PAUSED from the service. Without a service only the availability check runs. Returns
         * whether any status was written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once, so the whole pass works on the same playlist and services
            // even if the main thread replaces or clears them meanwhile.
            Playlist playlist = Podcast23073.this.playlist;
            AudioCacheService audioCacheService = Podcast23073.this.audioCacheService;
            AudioService audioService = Podcast23073.this.audioService;
            boolean updated = false;
            if ((playlist != null) && (audioCacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // Read-only mounted storage counts as available too. Example: with the storage
                // removed the state is neither, so each downloaded item is marked unavailable.
                boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(storageState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean online = ConnectivityChecker.isConnected();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.none(),
                    // and the isCurrentPlaylist checks keep every row of this list from being
                    // treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.none();
                    int count = playlist.size();
                    updated = false;
                    // isCancelled is checked before each item, so onStop's cancel ends a long pass
                    // early.
                    for (int position = 0; position < count && !this.isCancelled(); ++position) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && isFileCached(uri))) {
                                    audioCacheService.setAvailable(uri, false);
                                    updated = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // A queued item starts downloading only when online, downloadable
                                // and not a live stream, with the last argument false as in group
                                // 12, so it does not play when done.
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (item.canDownload() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    updated = false;
                    for (int position = 0; position < count && !this.isCancelled(); ++position) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && isFileCached(uri))) {
                                audioCacheService.setAvailable(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground's boolean arrives boxed as a Boolean.
            Boolean updated = (Boolean) result;
            // onPostExecute runs on the main thread; the list is redrawn only when the pass
            // changed something and was not cancelled.
            if ((!this.isCancelled()) && updated && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
