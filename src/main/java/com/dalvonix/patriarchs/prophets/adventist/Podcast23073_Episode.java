package com.dalvonix.patriarchs.prophets.adventist;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Podcast episode detail activity. Shows a single audio item of the current
 * playlist, which can be streamed or downloaded to the cache, and provides
 * the playback controls for it.
 */

public class Podcast23073_Episode extends AndromoActivity {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.LOADED".equals(action)) {
				// a cache file was loaded
				String filename = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FILENAME");
				// LOADED is sent for any cache file, so only this podcast's own cache file
				// refreshes the menu.
				if (filename != null && filename.equals("Podcast23073_cache.dat")) {
					updateDownloadMenuItems();
				}
			}

			else if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");

				// getCurrentUrl() returns "" when there is no playlist. The non-empty check keeps
				// an empty FROM_URI from matching that "" and updating a screen that shows no
				// track.
				if (fromUri != null
						&& fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					updateDownloadMenuItems();
				}
			}

			else if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					// the downloading is complete
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();

					boolean autoplay = intent.getBooleanExtra(
							"com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY", false);

					// if autoplay was requested, play the track
					if (autoplay) {
						// play the file immediately
						Intent i = new Intent(
								"com.dalvonix.patriarchs.prophets.adventist.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);

						// Shown as playing before the service confirms.
						showStatus(CacheItem.Status.PLAYING);

						// set the progress of the file in the cache to
						// the player position and set the status to playing
						if (fromUri != null && audioCache != null
								&& playlist != null) {

							// -1 marks "no player position available". In that case only the
							// status is stored and the cached progress is left untouched.
							int pos;

							if (audioService != null) {
								pos = audioService.getPosition();
							} else {
								pos = -1;
							}

							if (pos != -1) {
								// update both progress and status
								audioCache.setProgressAndStatus(
										fromUri,
										pos,
										CacheItem.Status.PLAYING);
							} else {
								audioCache.setStatus(fromUri,
										CacheItem.Status.PLAYING);
							}
						}

						i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX", trackIndex);
						// The value 2 is the player type this activity sends and checks
						// everywhere. STATE_CHANGED broadcasts with any other type are handled as
						// a different track.
						i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE", 2);
						startPlaybackService(i);
					} else {
						// Without autoplay, the item is shown and stored as downloaded.
						showStatus(CacheItem.Status.DOWNLOADED);

						if (fromUri != null && audioCache != null
								&& playlist != null) {
							int pos;

							if (audioService != null) {
								pos = audioService.getPosition();
							} else {
								pos = -1;
							}

							if (pos != -1) {
								// update both progress and status
								audioCache.setProgressAndStatus(
										fromUri,
										pos,
										CacheItem.Status.DOWNLOADED);
							} else {
								audioCache.setStatus(fromUri,
										CacheItem.Status.DOWNLOADED);
							}
						}

					}
				}
			}

			else if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {

					setStatusMessage(context.getString(R.string.status_deleted));

					// after a few seconds, reset the status according to
					// the playback status
					if (handler != null) {
						// The "deleted" message stays for 4.5 s. After that, the status is worked
						// out again from the service and cache at run time. If both are unbound by
						// then, only the menu items are refreshed.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheItem.Status.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheItem.Status.PAUSED);
									} else if (audioCache != null) {
										showStatus(audioCache
												.getStatus(getCurrentUrl()));
									}
								} else if (audioCache != null) {
									showStatus(audioCache.getStatus(getCurrentUrl()));
								}

								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast23073_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}

			else if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					showStatus(CacheItem.Status.CANCELLED);
					updateDownloadMenuItems();
				}
			}

			else if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					String errMsg = intent
							.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE");

					if (errMsg != null && errMsg.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message,
								errMsg));
					} else {
						showStatus(CacheItem.Status.ERROR);
					}

					updateDownloadMenuItems();
				}
			}

			else if ("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				String file = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FILE");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentUrl())) {
					String statusName = intent
							.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must be a CacheItem.Status constant name. valueOf
						// throws for any other non-null string.
						CacheItem.Status status = CacheItem.Status
								.valueOf(statusName);

						showStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvonix.patriarchs.prophets.adventist.broadcast.STATE_CHANGED".equals(action)) {
				// update the play/pause controls
				String playerStateName = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.STATE");

				int playerType = intent.getIntExtra(
						"com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent
						.getParcelableExtra("com.dalvonix.patriarchs.prophets.adventist.extra.CURRENT_ITEM");

				// only update the play/pause buttons if track being played is
				// the same as the track displayed in this activity
				if (playerType == 2
						&& playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameItem(playlist.getCurrentItem())) {

					// The STATE extra must be a valid PlayerState name. A missing or unknown name
					// makes valueOf throw inside onReceive.
					AudioService.PlayerState playerState = AudioService.PlayerState
							.valueOf(playerStateName);

					updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);

					// update the status for the new player state
					if (playerState == AudioService.PlayerState.Playing) {
						syncPlayerState();
						stopStatusBlink();
						showStatus(getCacheStatus(
								getCurrentUrl(),
								CacheItem.Status.PLAYING));
					} else if (playerState == AudioService.PlayerState.Paused) {
						startStatusBlink();
						showStatus(CacheItem.Status.PAUSED);
					} else if (playerState == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						stopStatusBlink();
						showStatus(getCacheStatus(
								getCurrentUrl(),
								CacheItem.Status.STOPPED));
					} else if (playerState == AudioService.PlayerState.Preparing) {
						stopStatusBlink();

						if (playlist != null) {
							AudioItem item = playlist
									.getItem(trackIndex);
							if (item != null
									&& item.canDownload()
									&& (audioCache == null || !audioCache
											.isCached(item.uri))) {

								// file's not downloaded yet, so we probably
								// need to buffer
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The state name is parsed again. Go-to-item visibility is updated only on a
					// switch to playing.
					if (AudioService.PlayerState.valueOf(playerStateName) == AudioService.PlayerState.Playing) {
						// user started playing a track
						updateGotoItemVisibility();
					}
				} else {
					// not the same track
					resetSeekBar();
					// Another track is active, so this screen shows the play button.
					updatePlayPauseButtons(false); // show the play button
					stopStatusBlink();
				}
			} else if ("com.dalvonix.patriarchs.prophets.adventist.broadcast.POSITION_CHANGED".equals(action)) {
				// update the seekbar and time label
				String fromUri = intent.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FILE");

				if (isCurrentFile(fromUri)) {
					int seekPosition = intent.getIntExtra(
							"com.dalvonix.patriarchs.prophets.adventist.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						// seekBar was just set by getSeekBar().
						seekBar.setProgress(seekPosition);

						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCache != null) {
						audioCache.setProgress(fromUri, seekPosition);
					}
				}
			} else if ("com.dalvonix.patriarchs.prophets.adventist.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// nothing to update for the now playing text
			} else if ("com.dalvonix.patriarchs.prophets.adventist.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra(
						"com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX", -1);
				// The screen is redrawn only when the service moved to a different index.
				if (trackIndex != Podcast23073_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.dalvonix.patriarchs.prophets.adventist.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound to the service.
				if (audioService != null) {
					showStatus(CacheItem.Status.ERROR);
				}
			}
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// play the current track
			playTrack(playbackMode);
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					long progressBytes = intent
							.getLongExtra(
									"com.dalvonix.patriarchs.prophets.adventist.extra.PROGRESS_BYTES",
									0);
					long totalBytes = intent.getLongExtra(
							"com.dalvonix.patriarchs.prophets.adventist.extra.TOTAL_BYTES", 0);
					// A total of 0 or less means the size is unknown. In that case only the byte
					// count so far is shown and the progress bar is left as it was.
					if (totalBytes > 0) {

						setStatusMessage(TimeFormatter.formatProgress(
								context,
								progressBytes,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// ProgressBar takes int values, so both byte counts pass through the same
						// scaleBytes before use. The bar hides once the scaled progress reaches
						// the scaled size.
						int progress = TimeFormatter.scaleBytes(progressBytes);
						int size = TimeFormatter.scaleBytes(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(size);
							downloadProgress.setProgress(progress);

							downloadProgress
									.setVisibility(progress < size ? View.VISIBLE
											: View.GONE);
						}

					} else {
						setStatusMessage(TimeFormatter.formatBytes(
								context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			} else if ("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					showStatus(CacheItem.Status.CANCELLED);

					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					String errMsg = intent
							.getStringExtra("com.dalvonix.patriarchs.prophets.adventist.extra.ERROR_MESSAGE");

					if (errMsg != null && errMsg.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message,
								errMsg));

					} else {
						showStatus(CacheItem.Status.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * These ids only need to be distinct from each other. onContextItemSelected dispatches on
	 * them, and anything else goes to super.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11,
			CONTEXT_MENU_DOWNLOAD_ONLY = 12, CONTEXT_MENU_CANCEL_DOWNLOAD = 13,
			CONTEXT_MENU_STREAM = 14, CONTEXT_MENU_PLAY = 15,
			CONTEXT_MENU_PAUSE = 16, CONTEXT_MENU_STOP = 17,
			CONTEXT_MENU_REWIND = 18, CONTEXT_MENU_DELETE = 19;

	/**
	 * When false, this hides the context download items and all options-menu download items.
	 */
	private static boolean downloadsEnabled = true;

	// checks whether the parent activity is reachable
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AudioService audioService;

	private boolean audioBound, audioBindPending;

	private AudioCacheService audioCache;

	private boolean cacheBound, cacheBindPending;

	private AudioServiceReceiver audioReceiver;

	private FileDownloaderReceiver downloadReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	// index of this activity in the activity classes array resource
	int activityIndex = -1;

	private Playlist playlist;

	private final Handler handler = new Handler();

	private int trackIndex = -1;

	private boolean shareEnabled = true;

	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	private ProgressBar downloadProgress;

	private boolean blinkVisible;

	private TextView statusText, currentTimeText, totalTimeText;

	private SeekBar seekBar;

	private View buttonsView;

	private ImageButton playButton, pauseButton;

	private MenuItem gotoTrackItem;

	private int accentColor = 0xDFFFFFFF; // default color for control accents

	private MenuItem downloadItem, cancelDownloadItem, deleteItem;

	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Each tick shows or hides the current time and flips blinkVisible. Starting from false, the
	 * first tick hides the text and the second shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get the service instance
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();

			if (audioService != null) {
				audioBound = true;

				syncPlayerState();

				// sync the playlist with the current playlist from the
				// audio service

				if (playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();

					// Playlist sync rules. If the service has no playlist, it gets this one. If it
					// has the same playlist, this activity adopts the service's instance so
					// current index and state agree. If it has a different playlist that is
					// preparing, playing or paused, it is left alone. Otherwise the service is
					// switched to this playlist.
					if (svcPlaylist == null
							|| svcPlaylist.size() == 0) {
						// player doesn't have a playlist so set it to this
						// activity's playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist.isSamePlaylist(svcPlaylist)) {
							// sync the playlist so the current track updates
							playlist = svcPlaylist;
						} else {
							if (svcPlaylist.state == AudioService.PlayerState.Preparing
									|| svcPlaylist.state == AudioService.PlayerState.Playing
									|| svcPlaylist.state == AudioService.PlayerState.Paused) {

								// player is playing/paused another playlist,
								// so leave it be.
							} else {
								// player is stopped; force the audioService to
								// the current playlist and player type
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					// Goto-item visibility in onPrepareOptionsMenu depends on audioService, which
					// has only just been set.
					supportInvalidateOptionsMenu(); // update the menu item
													// visibility

					if (audioService != null) {
						// update track if the service playing the same track.
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.playerState == AudioService.PlayerState.Paused) {
								// this track was same as the one active in the
								// audioService, so set ui accordingly.
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null) {
									if (currentItem
											.isSameItem(audioService.getCurrentItem())) {
										startStatusBlink();
									}
								}

							}
						}
					}
				} else {
					// there is no playlist in the activity. If service player
					// type is Podcast, then set the activity playlist to be
					// the current service playlist and show that track.
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() > 0
							&& audioService.getPlayerType() == 2) {
						// if the objects referenced are the same class or the
						// same class name hint, consider them equal.
						String myClassName = Podcast23073_Episode.this.getClass()
								.getName();

						// With no playlist of its own, the activity takes the service's playlist
						// only if the playlist was created for this class: an exact class name
						// match or a name containing the hint.
						if (myClassName.equals(svcPlaylist.detailClassName)
								|| myClassName
										.contains(svcPlaylist.activityClassHint)) {
							playlist = svcPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get the service instance
			audioCache = (AudioCacheService) ((LocalBinder) service).serviceReference.get();

			// cacheBound is set even if the reference is null, so onStop still unbinds.
			cacheBound = true;

			if (audioCache != null) {
				// select the cache file of this podcast
				String filename = "Podcast23073_cache.dat";
				// The cache file is selected before any status or progress is read below.
				audioCache.selectCache(filename);

				if (playlist != null) {
					// if there's a playlist, update the download options menu
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);

						// if the file being played is the same as the track
						// selected, keep the player's progress. Otherwise,
						// restore the progress value saved in the cache.

						boolean samePlaylist = false;
						boolean sameTrack = false;

						if (audioService != null) {
							samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							sameTrack = (audioService.currentTrackIndex == trackIndex);
						}

						// The service already reports the live position for this track, so the
						// saved position would only overwrite it.
						if (samePlaylist && sameTrack) {
							// don't change the progress...
						} else {
							restoreSavedPosition(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCache = null;
		}
	};

	// updates the seekbar and the current time while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null
						&& (audioService.isPlaying() || audioService
								.isPaused())) {

					// check to see whether player is playing the same
					// file as this activity
					boolean samePlaylist = false;
					boolean sameTrack = false;

					if (playlist != null) {
						samePlaylist = playlist
								.isSamePlaylist(audioService.getPlaylist());
						sameTrack = (audioService.currentTrackIndex == trackIndex);
					}

					if (samePlaylist && sameTrack) {
						// the audioService is playing the same file, so show
						// the current position
						int position = audioService.getPosition();

						// A position of 0 or less is shown as 0:00.
						if (position > 0) {
							seekBar.setProgress(position);

							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// Reposted after the check so one pending callback keeps the loop going.
					if (audioService.isPlaying()) {
						// repost the progress update handler
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Adds a context menu item if that item is not already in the menu.
	 * 
	 * @param menu
	 * @param itemId
	 * @param resourceId
	 */
	private static void addMenuItem(
			ContextMenu menu,
			int itemId,
			int resourceId
			) {
		// Items are added only once, even if the same id is requested more than once.
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(0, itemId, 0, resourceId);
		}
	}

	/**
	 * Returns the current cache status of the item, or the status value passed
	 * in if the item has no status in the cache.
	 * 
	 * @param fromUri
	 */
	private CacheItem.Status getCacheStatus(String fromUri, CacheItem.Status ifNoStatus) {
		CacheItem.Status status;
		if (audioCache != null) {
			status = audioCache.getStatus(fromUri);
		} else {
			status = CacheItem.Status.NONE;
		}

		// NONE counts as "no status". The fallback is also returned when the cache is unbound.
		return status != CacheItem.Status.NONE ? status : ifNoStatus;
	}

	/**
	 * The seekbar is looked up lazily because onStop clears the field.
	 */
	private SeekBar getSeekBar() {

		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	private void setCurrentTime(String timeString) {
		// set the current time text
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		// set the total time text
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void showStatus(CacheItem.Status status) {

		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY are the default states, so no text is shown for them.
			if (status == CacheItem.Status.STOPPED
					|| status == CacheItem.Status.READY) {
				// in the case of "Stopped", we will hide the text since that's
				// the default state
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Called from every broadcast. The menu is invalidated only when a visibility actually
	 * changed.
	 */
	private void updateDownloadMenuItems() {
		boolean menuChanged = false;

		if (audioCache != null && playlist != null) {
			String currentUrl = getCurrentUrl();

			boolean downloadable = false;

			// the item can be downloaded if it is downloadable and not yet
			// in the cache
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.canDownload() && !audioCache.isCached(currentUrl)) {
				downloadable = true;
			}

			// show download caption if the file is not cached and is
			// downloadable
			if (downloadItem != null) {
				boolean prevVisible = downloadItem.isVisible();
				// isDownloadable already excludes queued, downloading, downloaded and playing
				// items.
				boolean nowVisible = downloadable && isDownloadable(currentUrl);

				if (prevVisible != nowVisible) {
					downloadItem.setVisible(nowVisible);
					menuChanged = true;
				}
			}

			// show the cancel caption only while the file is downloading
			if (cancelDownloadItem != null) {
				boolean prevVisible = cancelDownloadItem.isVisible();

				// Cancel is shown here only while the status is DOWNLOADING.
				boolean nowVisible = downloadable
						&& audioCache != null
						&& audioCache.getStatus(currentUrl) == CacheItem.Status.DOWNLOADING;

				if (prevVisible != nowVisible) {
					cancelDownloadItem.setVisible(nowVisible);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean prevVisible = deleteItem.isVisible();
				boolean nowVisible = audioCache.isCached(getCurrentUrl());

				if (prevVisible != nowVisible) {
					deleteItem.setVisible(nowVisible);
					menuChanged = true;
				}
			}

		} else {
			// no cache or playlist, so don't show any of the download
			// menu items.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}

		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}

	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True only when the service holds this playlist and is on the displayed track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Returns true if the file is not already queued, downloading, downloaded
	 * or playing from the cache.
	 * 
	 * @param uri A file URI to request download for.
	 */
	private boolean isDownloadable(String uri) {

		if (audioCache != null) {
			CacheItem.Status status = audioCache.getStatus(uri);

			// Any other status, including NONE, ERROR and CANCELLED, allows a new download. With
			// the cache unbound, the answer is false.
			if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
					&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if the download of the file is queued or in progress.
	 * 
	 * @param uri A file URI to check.
	 */
	private boolean isDownloadPending(String uri) {
		if (audioCache != null) {
			CacheItem.Status status = audioCache.getStatus(uri);

			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				return true;
			}
		}

		return false;
	}

	private boolean isCurrentFile(String file) {
		return (file != null && file.length() > 0 && file.equals(getCurrentUrl()));
	}

	private String getCurrentUrl() {
		// Returns "" when there is no playlist or no track. Callers reject empty URIs, so "" never
		// matches.
		return (playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/*
	 * Enables the toolbar for this activity
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The activity finishes before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:

			// The third argument requests autoplay. It is true here and false for download-only.
			if (audioCache != null) {
				// download the file and autoplay it when the download is done
				audioCache.download(getCurrentUrl(), false, true);
			} else {
				// cache service is not bound, so start the service to
				// download the file and autoplay

				Intent i = new Intent(
						"com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DOWNLOAD",
						null, // no data URI
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI", getCurrentUrl());
				i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY", true);

				// AUTOPLAY true starts playback when the download finishes.
				startService(i);
			}
			break;
		case CONTEXT_MENU_DOWNLOAD_ONLY:
			if (audioCache != null) {
				// download the file and DO NOT autoplay it
				audioCache.download(getCurrentUrl(), false, false);
			} else {
				// cache service is not bound, so start the service to
				// download the file

				Intent i = new Intent(
						"com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DOWNLOAD",
						null, // no data URI
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI", getCurrentUrl());
				i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY", false);

				startService(i);
			}
			break;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			break;
		case CONTEXT_MENU_STREAM:
			// stream the file
			playTrack(PlaybackMode.STREAM);
			break;
		case CONTEXT_MENU_PLAY:
			// play or download any file according to the current playback mode
			playTrack(playbackMode);
			break;
		case CONTEXT_MENU_PAUSE:
			// Pause is sent only when the service is on this exact track.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case CONTEXT_MENU_STOP:
			if (isPlaylistActive()) {

				// send stop intent to the audio service
				Intent i = new Intent(
						"com.dalvonix.patriarchs.prophets.adventist.audio.action.STOP",
						null, // no data URI
						getApplicationContext(),
						AudioService.class);
				startService(i);
			}
			break;
		case CONTEXT_MENU_REWIND:
			if (isPlaylistActive()) {
				// Rewinds the player and clears the cached progress of the playlist's current
				// item. The displayed seekbar resets only if it shows that item.
				audioService.seekTo(0);

				if (audioCache != null && playlist != null) {
					AudioItem itemToRewind = playlist.getCurrentItem();
					if (itemToRewind != null) {
						audioCache.setProgress(itemToRewind.uri, 0);
					}
				}

				// If the displayed track is another one, its seekbar keeps its own saved position.
				if (getSeekBar() != null && isCurrentTrackActive()) {
					// reset seekbar to 0 immediately
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case CONTEXT_MENU_DELETE:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			} else {
				// cache service is not bound, so start the service to
				// delete the file

				Intent i = new Intent(
						"com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DELETE",
						null, // no data URI
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI", getCurrentUrl());

				startService(i);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(
			Bundle savedInstanceState
			) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast23073_activity_title);

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// only register context menu to support long-click
			registerForContextMenu(buttonsView);
		}

		// find the index of this activity in the activity classes array
		if (activityIndex == -1) {
			int foundIndex = -1;

			for (int categoryId : new int[] {
					R.array.activity_000_classes
			}) {
				String[] activityClassNames = getResources()
						.getStringArray(categoryId);

				String prefix = this.getPackageName() + ".";

				for (int index = 0; index < activityClassNames.length; index++) {
					// The match is against the fixed name Podcast23073, not this class.
					// activityIndex is the index of that entry, and showTrack passes it to
					// ActivityInfo.getLabel. Entries must be names relative to the package, since
					// the package prefix is added before comparing.
					if ("com.dalvonix.patriarchs.prophets.adventist.Podcast23073"
							.equals(prefix + activityClassNames[index])) {
						foundIndex = index;
						break;
					}
				}

				// Stops at the first array that contains the entry.
				if (foundIndex != -1) {
					break;
				}
			}

			activityIndex = foundIndex;
		}

		// The "Track" key is written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// restore saved data
			trackIndex = savedInstanceState.getInt("Track");

			// show the track saved in this instance state
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist == null && trackIndex == -1) {
			// if we didn't show the track from instance state, show it from
			// the intent
			Intent i = getIntent();

			if (i != null) {
				int index = i.getIntExtra("TRACK_INDEX",
						-1);
				// get the current playlist from the playlist manager
				playlist = Podcast23073_PlaylistManager.getCurrentPlaylist();

				// show the track passed in the intent
				showTrack(index);
			}
		}

		// load the ads for this activity
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// set up the media source for volume controls to the Music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set up the control colors
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null
						&& item.canDownload()
						&& !audioCache.isCached(getCurrentUrl())) {

					if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
						addMenuItem(
								menu,
								CONTEXT_MENU_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);

						addMenuItem(
								menu,
								CONTEXT_MENU_DOWNLOAD_ONLY,
								R.string.audio_context_menu_download);
					}

					// Cancel is offered while the download is queued or in progress.
					if (isDownloadPending(getCurrentUrl())) {
						addMenuItem(
								menu,
								CONTEXT_MENU_CANCEL_DOWNLOAD,
								R.string.audio_context_menu_cancel_download);
					}

					boolean isStreamable = true;

					String fromUrl = getCurrentUrl();

					if (audioCache != null) {
						CacheItem.Status status = audioCache.getStatus(fromUrl);

						// Offer streaming only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						if (status == CacheItem.Status.STREAMING
								|| status == CacheItem.Status.DOWNLOADING
								|| status == CacheItem.Status.DOWNLOADED
								|| status == CacheItem.Status.PLAYING
								|| status == CacheItem.Status.PAUSED) {
							isStreamable = false;
						}
					}

					if (isStreamable) {
						addMenuItem(
								menu,
								CONTEXT_MENU_STREAM,
								R.string.audio_context_menu_stream);
					}

					// isCurrentTrackActive() is true only when audioService is non-null, so the
					// isPlaying() call after && cannot run on a null service.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(
								menu,
								CONTEXT_MENU_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(
								menu,
								CONTEXT_MENU_STOP,
								R.string.audio_context_menu_stop);
					}

				} else {
					// if the file is downloaded, we show the Play and Stop
					// options.

					if (audioService != null) {
						// if the file is not currently playing, show the Play
						// option;

						if (!isCurrentTrackActive()
								|| !audioService.isPlaying()) {

							addMenuItem(
									menu,
									CONTEXT_MENU_PLAY,
									R.string.audio_context_menu_play);
						}

						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(
									menu,
									CONTEXT_MENU_PAUSE,
									R.string.audio_context_menu_pause);
						}

						if (isCurrentTrackActive()
								&& (audioService.isPlaying() || audioService
										.isPaused())) {
							addMenuItem(
									menu,
									CONTEXT_MENU_STOP,
									R.string.audio_context_menu_stop);
						}
					} else {
						// Here audioService is null, so isCurrentTrackActive() is false. The
						// condition short-circuits and Play is always added without touching the
						// service.
						if (!isCurrentTrackActive()
								|| !audioService.isPlaying()) {

							addMenuItem(
									menu,
									CONTEXT_MENU_PLAY,
									R.string.audio_context_menu_play);
						}
					}
				}

				// Rewind is offered only when the seekbar is past the start.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(
							menu,
							CONTEXT_MENU_REWIND,
							R.string.audio_context_menu_rewind);
				}

				if (audioCache.isCached(getCurrentUrl())) {
					addMenuItem(
							menu,
							CONTEXT_MENU_DELETE,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are null until the menu is created, which is why every visibility update
		// checks them.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the intent lets a later onStart read the new TRACK_INDEX.
			setIntent(intent);

			// get the current playlist (set it before calling showTrack)
			Playlist newPlaylist = Podcast23073_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int index = intent.getIntExtra(
					"TRACK_INDEX",
					-1);

			// An intent without a track index keeps the current track.
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			// show preferences screen
			Intent preferencesIntent = new Intent(Podcast23073_Episode.this,
					PodcastPreferences.class);
			startActivity(preferencesIntent);
			return true;
		case R.id.share:
			// share the item title, details and url
			String itemTitle = "";
			String podcastName = getTitle().toString();

			if (playlist != null) {
				AudioItem sharedItem = playlist.getItem(trackIndex);

				if (sharedItem != null) {
					String sharedTitle = sharedItem.title;

					String sharedArtist = sharedItem.artist;
					String sharedAlbum = sharedItem.album;
					String sharedDate = sharedItem.publishedDate;

					boolean showArtist = sharedArtist != null && sharedArtist.length() > 0;
					boolean showAlbum = sharedAlbum != null && sharedAlbum.length() > 0;
					boolean showDate = sharedDate != null && sharedDate.length() > 0;

					// Builds "title (artist, album)" or "title (album)" before the URL. For
					// example, title Ep, artist A and album B give "Ep (A, B) " followed by the
					// URL.
					if (showArtist || showAlbum || showDate) {
						sharedTitle += " (";

						if (showArtist) {
							sharedTitle += sharedArtist;

							if (showAlbum) {
								sharedTitle += ", " + sharedAlbum;
							}

							if (showDate) {
								Date date = DateParser.parse(sharedDate);

								if (date != null) {
									String datetime = DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);

									sharedTitle += ", " + datetime;
								}
							}
						} else if (showAlbum) {
							sharedTitle += sharedAlbum;

							if (showDate) {
								Date date = DateParser.parse(sharedDate);

								if (date != null) {
									String datetime = DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);

									sharedTitle += ", " + datetime;
								}
							}
						} else if (showDate) {
							Date date = DateParser.parse(sharedDate);

							if (date != null) {
								String datetime = DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);

								sharedTitle += datetime;
							}
						}

						sharedTitle += ")";
					}

					itemTitle = sharedTitle;

					itemTitle += " ";

					itemTitle += sharedItem.uri;
				}
			} else {
				// With no playlist, only the podcast name is shared. With a playlist but no item,
				// the shared text is empty.
				itemTitle = podcastName;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							getString(R.string.listening_to, itemTitle));
			startActivity(shareIntent);

			return true;
		case R.id.stop:
			// stop if an audio file is playing
			if (isPlaylistActive()) {
				// send stop intent to the audio service
				Intent i = new Intent(
						"com.dalvonix.patriarchs.prophets.adventist.audio.action.STOP",
						null, // no data URI
						getApplicationContext(),
						AudioService.class);
				startService(i);
			}

			return true;
		case R.id.download:
			if (audioCache != null) {
				audioCache.download(getCurrentUrl(), false, false);
			} else {
				// cache service is not bound, so start the service to
				// download the file

				Intent i = new Intent(
						"com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DOWNLOAD",
						null, // no data URI
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI", getCurrentUrl());
				i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.AUTOPLAY", false);

				startService(i);
			}
			return true;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}

			return true;
		case R.id.goto_current_track:
			// navigate to the current track in the playlist
			if (playlist != null) {
				int activeTrack = playlist.getCurrentIndex();
				if (activeTrack != -1) {
					// Jumps to the service's current track.
					showTrack(activeTrack);
				} else {
					// -1 means the playlist has no current track.
					Toast.makeText(
							this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (audioCache != null && playlist != null) {
					AudioItem itemToRewind = playlist.getCurrentItem();
					if (itemToRewind != null) {
						audioCache.setProgress(itemToRewind.uri, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackActive()) {
					// reset seekbar to 0 immediately
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			} else {
				// cache service is not bound, so need to start the service to
				// delete the file

				Intent i = new Intent(
						"com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.DELETE",
						null, // no data URI
						getApplicationContext(),
						AudioCacheService.class);
				i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FROM_URI", getCurrentUrl());

				startService(i);
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visible only when the service holds this playlist and its current track is a different
		// one.
		if (gotoTrackItem != null) {
			// show the "go to current track" menu item only if the current
			// track in the playlist is not the same as the track displayed in
			// this activity.

			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int activeTrack = playlist.getCurrentIndex();

				gotoTrackItem.setVisible(playlistMatches
						&& activeTrack != -1
						&& activeTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download items also require the downloads switch, a bound cache and a playlist.
		if (downloadsEnabled && audioCache != null && playlist != null) {
			String currentUrl = getCurrentUrl();

			boolean downloadable = false;

			// the item can be downloaded if it is downloadable and not yet
			// in the cache
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null
					&& item.canDownload()
					&& !audioCache.isCached(currentUrl)) {
				downloadable = true;
			}

			// show download caption if the file is not cached and is
			// downloadable
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable
						&& isDownloadable(currentUrl));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem
						.setVisible(downloadable
								&& isDownloadPending(currentUrl));
			}

			if (deleteItem != null) {

				deleteItem.setVisible(audioCache.isCached(getCurrentUrl()));
			}

		} else {
			// don't show any of the download menu items.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast23073_PlaylistManager.getCurrentPlaylist();
			// get the current playlist (set it before calling showTrack)
			playlist = Podcast23073_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A track index kept from an earlier start wins over the intent extra.
			if (trackIndex != -1) {
				// show the track saved in the bundle
				showTrack(trackIndex);
			} else {
				// show the track at the index specified in the
				// TRACK_INDEX extra, if any
				Intent i = getIntent();
				if (i != null) {
					int index = i.getIntExtra(
							"TRACK_INDEX",
							-1);

					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// retrieve the last playback setting
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The pending flags keep repeated onStart calls from binding twice before
		// onServiceConnected arrives. They are reset in onStop only after a completed bind.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;

			// bind to the audio service
			Intent i = new Intent(
					"com.dalvonix.patriarchs.prophets.adventist.audio.action.START",
					null, // no data URI
					getApplicationContext(),
					AudioService.class);
			// The same player type value used by every play intent here.
			i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;

			// bind to the audio cache service
			Intent i = new Intent(
					"com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.START",
					null, // no data URI
					getApplicationContext(),
					AudioCacheService.class);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers live from onStart to onStop. The null checks prevent registering the same
		// receiver twice, and onStop sets them back to null.
		if (audioReceiver == null) {
			// register to be notified when the audio service state changes
			IntentFilter filter = new IntentFilter(
					"com.dalvonix.patriarchs.prophets.adventist.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null) {
			// register to be notified of file download events
			IntentFilter filter = new IntentFilter(
					"com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();

			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			// register to be notified of audio cache events
			IntentFilter filter = new IntentFilter(
					"com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.LOADED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dalvonix.patriarchs.prophets.adventist.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// audioService is normally still null here because binding completes later. The full sync
		// runs from onServiceConnected. This call re-finds the seekbar cleared in onStop.
		syncPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the current audio cache state
		if (audioCache != null) {
			// The cache is saved on every stop. If the service is unbound, it is started with the
			// filename to do the save.
			audioCache.saveCache("Podcast23073_cache.dat");
		} else {
			Intent i = new Intent(
					"com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.SAVE_CACHE",
					null, // no data URI
					getApplicationContext(),
					AudioCacheService.class);
			String filename = "Podcast23073_cache.dat";
			i.putExtra("com.dalvonix.patriarchs.prophets.adventist.extra.FILENAME", filename);
			startService(i);
		}

		// unbind from the service
		if (audioBound) {
			// Clearing the flags and service lets the next onStart bind again. Code that runs
			// after this sees a null service.
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;

			audioService = null;
		}

		// unbind from the service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;

			audioCache = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These views are found again lazily after the next start.
		statusText = null;
		seekBar = null;

	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
		// -1 means no swatch color. The backgrounds stay as they are and the theme text color is
		// used.
		if (toolbarBgColor != -1) {
			toolbarColor = toolbarBgColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(toolbarTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * The service is started before binding so it keeps running after this activity unbinds. When
	 * already bound, the UI is synced at once.
	 */
	private void startPlaybackService(Intent i) {
		startService(i);

		if (!audioBound) {
			audioBindPending = true;
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		} else {
			// update the ui (play/pause buttons) according to current
			// player state
			syncPlayerState();
		}
	}

	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			// use the text color from the toolbar theme
			int themeId = ThemeResolver.resolveAttr(
					this,
					R.attr.toolbar_theme);

			// 0 means the theme attribute did not resolve, so the current accent color is kept.
			if (themeId != 0) {
				// Create a context for the toolbar theme
				Context newContext = ThemeResolver.getTheme(this, themeId);

				accentColor = ThemeResolver.getColor(newContext);
			}
		} else {
			// we'll use the text color of the toolbar for accent color
			accentColor = toolbarColor;
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			// SRC_IN tints the icon while keeping its shape.
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		TextView statusView = findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(accentColor);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	/**
	 * Shows the track at the given index of the playlist, its cache status and
	 * saved position, and syncs the controls with the player state.
	 * 
	 * @param trackIndex
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {

			AudioItem item = playlist.getItem(trackIndex);
			// An index without an item leaves the current track and screen unchanged.
			if (item != null) {
				// save as current track index
				this.trackIndex = trackIndex;

				String dateTitle = "";
				String description = item.description;
				String publishedDate = item.publishedDate;

				if (publishedDate != null && publishedDate.length() > 0) {
					// format the date for display
					Date date = DateParser.parse(publishedDate);
					Date now = new Date();

					if (date != null) {
						// Relative time with one-minute resolution. A date that fails to parse is
						// shown as written.
						dateTitle = DateUtils.getRelativeTimeSpanString(
								date.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// use the date as-is (it was not parsed properly)
						dateTitle = publishedDate;
					}
				}

				// artist name is not shown for podcasts
				String artistTitle = "";

				TextView titleText = findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(item.title);
				}

				TextView descriptionText = findViewById(R.id.description_text);

				if (this.trackIndex != -1 && playlist != null) {
					// The display is one-based. Index 0 in a playlist of 12 reads as 1 of 12.
					String trackDetail = getString(
							R.string.x_of_y,
							this.trackIndex + 1,
							playlist.size());

					TextView trackInfoText = findViewById(R.id.track_text);

					if (trackInfoText != null) {
						trackInfoText.setText(trackDetail);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					TextView trackInfoText = findViewById(R.id.track_text);
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}

				// update the date
				TextView dateText = findViewById(R.id.date_text);

				if (dateTitle != null && dateTitle.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateTitle);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				// update the description text
				if (descriptionText != null) {
					// A null description shows the no-description text.
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText
								.setText(getString(R.string.no_description));
					}
				}

				// update the artist
				TextView artistHeading = findViewById(R.id.artist_heading);
				// Artist views stay hidden while artistTitle is empty.
				View artistDivider = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);

				if (artistTitle.length() > 0) {
					// show the Artist elements
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(artistTitle);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					// hide the Artist elements
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				refreshCacheStatus(item.uri);
				// restore the seekbar progress
				restoreSavedPosition(item.uri);

				// set the total time for the item
				if (item.durationSeconds > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));

					if (getSeekBar() != null) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				// set visibility of the "go to current track" menu item.
				updateGotoItemVisibility();

				// Refreshes the download items for the newly shown track.
				updateDownloadMenuItems();

				if (audioService != null) {
					// update the ui to reflect playing state
					boolean isPlaying = audioService.isPlaying();
					updatePlayPauseButtons(isPlaying);

					AudioService.PlayerState playerState = audioService
							.getState();

					// update the status for the player state
					if (playerState == AudioService.PlayerState.Playing) {
						syncPlayerState();
						stopStatusBlink();
						showStatus(getCacheStatus(
								getCurrentUrl(),
								CacheItem.Status.PLAYING));

					} else if (playerState == AudioService.PlayerState.Paused) {
						startStatusBlink();
						showStatus(CacheItem.Status.PAUSED);

					} else if (playerState == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						stopStatusBlink();
						showStatus(getCacheStatus(
								getCurrentUrl(),
								CacheItem.Status.STOPPED));

					} else if (playerState == AudioService.PlayerState.Preparing) {
						stopStatusBlink();

						if (playlist != null) {
							// Buffering is shown only for downloadable items not yet in the cache.
							AudioItem audioItem = playlist.getItem(this.trackIndex);

							if (audioItem != null
									&& audioItem.canDownload()
									&& (audioCache == null || !audioCache
											.isCached(audioItem.uri))) {

								// file's not downloaded yet so we're going to
								// need to buffer
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				StringBuilder pageTitle = new StringBuilder("Podcast (");

				String categoryName = ActivityInfo.getLabel(
						this,
						activityIndex);

				// Built from the category label found by activityIndex.
				pageTitle.append(categoryName).append(")");

			}
		}
	}

	/**
	 * Shows the cache status of the given file.
	 * 
	 * @param fromUri
	 */
	private void refreshCacheStatus(String fromUri) {
		// With the cache unbound, the shown status is left as it is.
		if (audioCache != null) {
			showStatus(audioCache.getStatus(fromUri));
		}
	}

	/**
	 * Sets the seekbar to the progress saved in the cache service, if it
	 * exists.
	 * 
	 * @param fromUri
	 */
	private void restoreSavedPosition(String fromUri) {
		if (audioCache != null) {

			int progress = audioCache.getProgress(fromUri);

			// A saved progress of 0 leaves the seekbar where it is.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	private void syncPlayerState() {
		// Always looked up again because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {

			boolean playlistMatches = false;
			boolean trackMatches = false;

			if (playlist != null) {
				playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			}

			if (playlistMatches) {
				// make sure the current track is the one in this activity
				trackMatches = audioService.currentTrackIndex == trackIndex;
			}

			// If the player is not ready or is on another track, the seekbar shows this track's
			// saved progress. It shows 0 when nothing is saved or the cache is unbound.
			if (!audioService.isReady() || !trackMatches) {

				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				// reset the seekbar to the last saved value (if any)
				if (audioCache != null && audioItem != null) {
					int position = audioCache
							.getProgress(audioItem.uri);

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter
								.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// No cached progress to restore, so the seekbar starts at 0.
					seekBar.setProgress(0);
				}
			} else {

				// get the media player position and update the seekbar

				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();

				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the once-a-second refresh only while playing. A paused player is
					// drawn once.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}

			// The listener is replaced on each sync so it always reads the current fields.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				/** Fired when seek bar changed by touch */
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromTouch) {

					// Only touch changes act here. setProgress calls from broadcasts and
					// progressRunnable also fire this listener, and without the fromTouch check
					// they would feed their own position back into seekTo.
					if (fromTouch && audioService != null) {
						boolean samePlaylist = false;
						// sameTrack starts true but is only read after being overwritten when the
						// service holds the same playlist. So the seek below happens only when the
						// service is on this exact track.
						boolean sameTrack = true;

						if (playlist != null) {
							samePlaylist = playlist
									.isSamePlaylist(audioService.getPlaylist());
						}

						if (samePlaylist) {
							// make sure the current track is the one in this
							// activity
							sameTrack = audioService.currentTrackIndex == trackIndex;
						}

						if (samePlaylist && sameTrack) {
							// If the service is on another track, the drag only updates the label
							// and the cached progress. playTrack later sends getSeekProgress() as
							// SEEK_TO, so playback starts from the dragged spot.
							audioService.seekTo(progress);
						}

						// update the current time text for the position on
						// the track
						setCurrentTime(TimeFormatter.formatTime(progress));

						// also update the cache save state for the current
						// item
						if (audioCache != null) {
							audioCache.setProgress(getCurrentUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only while playing this same track.
			updatePlayPauseButtons(audioService != null && audioService.isPlaying() && trackMatches);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// The whole buttons area toggles along with the visible button.
			buttonsView
					.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
		}

		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
		}
	}

	private void startStatusBlink() {
		// The running flag prevents stacking a second chain of posted ticks.
		if (blinkTimer != null && !blinkTimer.running) {
			blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
			blinkTimer.running = true;
		}
	}

	private void stopStatusBlink() {
		// Leaves the time visible so a stop during a hidden phase does not keep it hidden.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Updates visibility of the "go to item" menu item, based on whether the
	 * current item is the one playing and whether that item is displayed.
	 */
	private void updateGotoItemVisibility() {
		if (gotoTrackItem != null) {
			boolean prevVisible = gotoTrackItem.isVisible();

			boolean nowVisible;

			// Visible when the service plays this playlist and its current track is not the one
			// displayed.
			nowVisible = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (prevVisible != nowVisible) {
				gotoTrackItem.setVisible(nowVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Starts playing the displayed track and updates the status UI. Live
	 * streams, placeholders, local files and assets are played directly; cached files are played
	 * from the cache. Other downloadable files are streamed in STREAM mode,
	 * otherwise they are downloaded and played when the download is done.
	 */
	private void playTrack(PlaybackMode playbackMode) {
		// Nothing happens for an index the playlist does not accept.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			// ensure that the correct playlist and player type is set
			if (audioService != null) {

				// The playlist is set before the play intent so TRACK_INDEX refers to this
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				// Live streams, placeholders and items that are not downloaded (local files and
				// assets) skip the cache and are sent straight to the player.
				if (item.type.isLiveStream() || item.isPlaceholder() || item.isDirectFile() || !item.canDownload()) {

					// play the item using the audio service
					Intent i = new Intent(
							"com.dalvonix.patriarchs.prophets.adventist.audio.action.PLAY",
							null, // no data URI
							getApplicationContext(),
							AudioService.class);

					i.putExtra(
							"com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX",
							trackIndex);
					i.putExtra(
							"com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE",
							2);
					// Playback starts from the seekbar position, which is also stored as the
					// item's progress.
					int position = getSeekProgress();
					i.putExtra(
							"com.dalvonix.patriarchs.prophets.adventist.extra.SEEK_TO",
							position);

					// remember the start position in the cache
					if (audioCache != null) {
						audioCache.setProgress(item.uri, position);
					}

					showStatus(CacheItem.Status.PLAYING);

					startPlaybackService(i);

				} else if (audioCache != null) {
					boolean isCached = audioCache.isCached(item.uri);

					if (isCached) {
						// play the cached file
						Intent i = new Intent(
								"com.dalvonix.patriarchs.prophets.adventist.audio.action.PLAY",
								null, // no data URI
								getApplicationContext(),
								AudioService.class);

						i.putExtra(
								"com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX",
								trackIndex);
						i.putExtra(
								"com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE",
								2);
						int position = getSeekProgress();
						i.putExtra(
								"com.dalvonix.patriarchs.prophets.adventist.extra.SEEK_TO",
								position);

						// remember the start position in the cache
						audioCache.setProgress(item.uri, position);

						// Shows STREAMING if the service is already streaming this same file.
						if (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {

							showStatus(CacheItem.Status.STREAMING);

						} else {
							showStatus(CacheItem.Status.PLAYING);
						}

						startPlaybackService(i);

					} else if (playbackMode == PlaybackMode.STREAM) {
						// stream the file using the audio service
						Intent i = new Intent(
								"com.dalvonix.patriarchs.prophets.adventist.audio.action.PLAY",
								null, // no data URI
								getApplicationContext(),
								AudioService.class);

						i.putExtra(
								"com.dalvonix.patriarchs.prophets.adventist.extra.TRACK_INDEX",
								trackIndex);
						i.putExtra(
								"com.dalvonix.patriarchs.prophets.adventist.extra.PLAYER_TYPE",
								2);
						int position = getSeekProgress();
						i.putExtra(
								"com.dalvonix.patriarchs.prophets.adventist.extra.SEEK_TO",
								position);

						// remember the start position in the cache
						audioCache.setProgress(item.uri, position);

						// Shows PLAYING if the service is already playing this file from the
						// cache.
						if (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isFromCache()) {

							showStatus(CacheItem.Status.PLAYING);

						} else {
							showStatus(CacheItem.Status.STREAMING);
						}

						startPlaybackService(i);
					} else if (isDownloadable(item.uri)) {

						// the player is set to download playback mode.
						// Download the file and play it when done.

						String fromUri = item.uri;

						if (fromUri != null && fromUri.length() > 0) {
							if (ConnectivityChecker.isConnected()) {
								audioCache
										.setProgress(
												item.uri,
												getSeekProgress());
								// A false result means no new download entry was created.
								boolean newEntry = audioCache.download(
												fromUri,
												false,
												true);

								if (!newEntry) {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(
										this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// user can't download at the moment
					Toast.makeText(
							this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns the current seekbar progress, or 0 if there is no seekbar.
	 */
	private int getSeekProgress() {
		// 0 when the seekbar cannot be found.
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * Pauses playback of the current file.
	 */
	private void pausePlayback() {
		// pause the media player
		if (audioService != null && playlist != null) {

			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = false;

			if (samePlaylist) {
				// make sure the current track is the one in this activity
				sameTrack = audioService.currentTrackIndex == trackIndex;
			}

			// Pause is sent only when the service's playlist and track both match this screen.
			boolean isSameTrack = samePlaylist && sameTrack;

			if (isSameTrack) {
				// The cache is marked PAUSED before the pause intent, so a status read before the
				// service replies already shows it.
				if (audioCache != null) {
					audioCache.setStatus(getCurrentUrl(), CacheItem.Status.PAUSED);
				}

				// send pause intent to the audio service
				Intent i = new Intent(
						"com.dalvonix.patriarchs.prophets.adventist.audio.action.PAUSE",
						null, // no data URI
						getApplicationContext(),
						AudioService.class);
				startService(i);
			}
		}
	}

}
