/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, time and
 * status texts and a download menu, and drives playback and caching through two bound services.
 * onStart binds AudioService and AudioCacheService and registers local broadcast receivers for the
 * audio service, the file downloader and the cache. onStop saves the cache, unbinds both services
 * and unregisters the receivers, so the service fields are null while the screen is stopped. The
 * playlist and trackIndex fields name the displayed item, and many helpers read the current file
 * through them and match service broadcasts against it. Seek bar positions are kept per item URI
 * in the cache service as resume points, which later PLAY intents send as SEEK_TO.
 */
package teldedor.radioafrique;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import teldedor.radioafrique.CacheItem.CacheState;

import java.util.Date;

/**
 * Extends AndromoActivity and overrides its hooks for the content view, toolbar colours, delayed
 * ads, analytics names and parent navigation; the inner listener, connection, task and receiver
 * classes all read and write this instance's fields.
 */
public class Podcast25176_Episode extends AndromoActivity {
    /**
     * Static, so shared by every instance of this screen; nothing in this class assigns it after
     * initialisation. It gates the download entries of the context menu and the three
     * download-related options items in onPrepareOptionsMenu.
     */
    private static boolean downloadsAllowed = true;
    /**
     * One navigator shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ParentNavigator reachabilityChecker = new AndromoActivity.ParentNavigator();
    /**
     * Set just before bindService and cleared in onStop, so onStart does not issue a second bind
     * while the first is still pending; startAudioService sets it too when it binds.
     */
    private boolean audioBindRequested;
    /**
     * Null until AudioServiceConnection delivers a non-null service, and null again after onStop
     * or a service disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * True once CacheServiceConnection has run, even when the binder yielded no service; cleared
     * together with cacheService in onStop and in onServiceDisconnected.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Phase of the time-text blink: TimeBlinkTask shows the text when this is true, hides it when
     * false, and then flips it.
     */
    private boolean statusBlinkOn;
    /**
     * Last toolbar colour other than -1 passed to onToolbarSwatchReady; it becomes the background
     * of the controls and header layouts.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate and used to register receivers in onStart and unregister them in
     * onStop, so these broadcasts stay inside the app's own process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The displayed playlist, taken from Podcast25176_PlaylistManager or adopted from AudioService
     * when the service holds the same or a matching playlist. While it is null most helpers return
     * without doing anything.
     */
    private Playlist playlist;
    /**
     * These four are null until onCreateOptionsMenu looks them up, so updateMenuItems,
     * updateGotoTrackItem and onPrepareOptionsMenu check each one for null before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The progress bar and the views below are found lazily with findViewById; statusText and
     * seekBar are reset to null in onStop and looked up again on next use.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioConnected;
    /**
     * -1 until onCreate resolves the id through AppInfo.getActivityId; it is used only to name the
     * podcast in the Show Track analytics event.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the displayed item, -1 when none. showTrack sets it only for an index
     * whose item exists, and onSaveInstanceState keeps it under "Track".
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * STREAM until onStart replaces it with the default from PodcastPreferences; the play button
     * and the Play context item pass it to playTrack.
     */
    private PlayerType playMode;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; the DELETED
     * cache broadcast uses it for the delayed status restore.
     */
    private final Handler handler;
    private int themeColor;
    private final PlayClickListener playClickListener;
    private final PauseClickListener pauseClickListener;
    private final ServiceConnection audioConnection;
    private final ServiceConnection cacheConnection;
    /**
     * Timer around TimeBlinkTask; stopBlinking starts it and startBlinking stops it.
     */
    private final BlinkTimer blinker;
    /**
     * Reposted every 1000 ms through seekBar.postDelayed while the service is playing this
     * screen's track.
     */
    private final Runnable progressUpdater;

    /**
     * Builds the listener, connection and task objects once per activity. They are inner classes
     * so each reaches this instance's fields, and the same connection objects must be handed to
     * both bindService and unbindService.
     */
    public Podcast25176_Episode() {
        this.playMode = PlayerType.STREAM;
        this.handler = new Handler();
        this.themeColor = -536870913;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioConnection = new AudioServiceConnection();
        this.cacheConnection = new CacheServiceConnection();
        this.blinker = new BlinkTimer(new TimeBlinkTask());
        this.progressUpdater = new ProgressUpdateTask();
    }

    /**
     * Looks the seek bar up only when the cached field is null. Callers that get a non-null result
     * then use the seekBar field directly, which this call has just filled.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = findViewById(teldedor.radioafrique.R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache's own status for the file and falls back only when the cache service is
     * unbound or reports NONE. For example, a file the cache reports as DOWNLOADED shows that
     * label even while playing, while a file with no cache entry shows the fallback, such as
     * PLAYING.
     */
    private CacheState resolveState(final String file, final CacheState fallback) {
        final CacheState status;
        if (this.cacheService != null) {
            status = this.cacheService.getStatus(file);
        } else {
            status = CacheState.NONE;
        }
        if (status != CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * A themeColor of -1 asks for the text colour of the theme's toolbar_theme attribute; if that
     * attribute resolves to 0 the field keeps its earlier value. Any other value is stored as
     * given. The resulting colour tints the play and pause icons and recolours the time, status,
     * track and date texts, skipping any view the layout lacks.
     */
    private void applyToolbarColor(int themeColor) {
        if (themeColor == -1) {
            final int attr = ThemeUtils.resolveThemeAttr(this, teldedor.radioafrique.R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        final ImageView playIcon = findViewById(teldedor.radioafrique.R.id.play);
        // SRC_IN paints the icon's visible pixels with the colour while keeping the icon's alpha
        // shape.
        if (playIcon != null) {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = findViewById(teldedor.radioafrique.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTimeView = findViewById(teldedor.radioafrique.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }
        final TextView statusView = findViewById(teldedor.radioafrique.R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.themeColor);
        }
        final TextView totalTimeView = findViewById(teldedor.radioafrique.R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.themeColor);
        }
        final TextView trackView = findViewById(teldedor.radioafrique.R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.themeColor);
        }
        final TextView dateView = findViewById(teldedor.radioafrique.R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.themeColor);
        }
    }

    /**
     * The service is started before binding so it keeps running after this activity unbinds in
     * onStop.
     */
    private void startAudioService(final Intent intent) {
        this.startService(intent);
        // When already bound, the PLAY intent alone reaches the service, so the progress UI is
        // refreshed here; otherwise AudioServiceConnection refreshes it once the bind completes.
        if (!this.audioConnected) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updateProgressUi();
    }

    /**
     * Keeps one entry per id even if the same id is offered twice while building the menu; group
     * and order are both Menu.NONE.
     */
    private static void addMenuItemIfMissing(final ContextMenu menu, final int itemId, final int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its label from
     * CacheState.getLabel. The view is looked up lazily because onStop clears the field.
     */
    private void showCacheStatus(final CacheState status) {
        if (this.statusText == null) {
            this.statusText = findViewById(teldedor.radioafrique.R.id.status_text);
        }
        if (this.statusText != null) {
            if (status != CacheState.STOPPED && status != CacheState.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * Starts playback of the displayed item along one of four paths. Local and asset items are
     * played directly. A remote, non-stream item is played from the cache when cached, streamed
     * when playerType is STREAM, and otherwise handed to downloadFile with true as second
     * argument. Each PLAY intent carries the track index, player type 2 and the seek bar position
     * as SEEK_TO, and that position is also stored as the item's resume point. Nothing happens
     * without a playlist or a valid trackIndex.
     */
    private void playTrack(final PlayerType playerType) {
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // Hands the service this playlist before any PLAY intent, so the intent's TRACK_INDEX
        // indexes the same list; player type 2 matches the value every PLAY intent here carries.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlayWhenReady(true);
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) {
            return;
        }
        // Remote items need the cache service to tell cached from uncached files, so without it a
        // long toast is shown and nothing plays.
        if (!item.isLocal() && !item.isAsset()) {
            if (!item.isStream() && item.isRemote()) {
                if (this.cacheService == null) {
                    Toast.makeText(this, teldedor.radioafrique.R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                // A cached file is played from the cache. The label is STREAMING only when the
                // service is already streaming this same file, otherwise PLAYING.
                if (this.cacheService.isFileCached(item.uri)) {
                    final Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                    // The seek bar holds milliseconds (showTrack sets its max to duration * 1000),
                    // so SEEK_TO resumes where the bar stands, and the same value becomes the
                    // stored resume point.
                    final int seekProgress = this.getSeekProgress();
                    intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekProgress);
                    this.cacheService.setProgress(item.uri, seekProgress);
                    CacheState cacheState;
                    if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                        cacheState = CacheState.STREAMING;
                    } else {
                        cacheState = CacheState.PLAYING;
                    }
                    this.showCacheStatus(cacheState);
                    this.startAudioService(intent);
                    return;
                }
                // Stream mode plays the remote file without downloading it; the label stays
                // PLAYING only when the service is already playing this file from local storage.
                if (playerType == PlayerType.STREAM) {
                    final Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                    final int seekProgress = this.getSeekProgress();
                    intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekProgress);
                    this.cacheService.setProgress(item.uri, seekProgress);
                    CacheState cacheState;
                    if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
                        cacheState = CacheState.PLAYING;
                    } else {
                        cacheState = CacheState.STREAMING;
                    }
                    this.showCacheStatus(cacheState);
                    this.startAudioService(intent);
                    return;
                }
                // Stops here when the file is already queued, downloading, downloaded or playing,
                // so a second tap does not start a duplicate download.
                if (!this.canDownload(item.uri)) {
                    return;
                }
                if (item.uri != null && item.uri.length() > 0) {
                    // External storage must be available first; the resume point is saved before
                    // the download starts, and a download that fails to start is reported in a
                    // long toast.
                    if (CachePolicy.isStorageAvailable()) {
                        this.cacheService.setProgress(item.uri, this.getSeekProgress());
                        if (!this.cacheService.downloadFile(item.uri, true)) {
                            Toast.makeText(this, teldedor.radioafrique.R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, teldedor.radioafrique.R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return;
        }
        // Local or asset item: played directly. The cache service is optional on this path and
        // only records the resume point.
        final Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
        intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", this.trackIndex);
        intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
        final int seekProgress = this.getSeekProgress();
        intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekProgress);
        if (this.cacheService != null) {
            this.cacheService.setProgress(item.uri, seekProgress);
        }
        this.showCacheStatus(CacheState.PLAYING);
        this.startAudioService(intent);
    }

    /**
     * Playing shows the pause button and hides play (8 is View.GONE, 0 is View.VISIBLE) and makes
     * a tap on the buttons container pause; not playing does the reverse. Views are looked up
     * lazily and any missing one is skipped.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = findViewById(teldedor.radioafrique.R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(teldedor.radioafrique.R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(teldedor.radioafrique.R.id.buttons);
        }
        if (this.buttonsView != null) {
            View.OnClickListener listener;
            if (playing) {
                listener = this.pauseClickListener;
            } else {
                listener = this.playClickListener;
            }
            this.buttonsView.setOnClickListener(listener);
        }
        if (this.playButton != null) {
            int visibility;
            if (playing) {
                visibility = 8;
            } else {
                visibility = 0;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton != null) {
            int pauseVisibility;
            if (playing) {
                pauseVisibility = 0;
            } else {
                pauseVisibility = 8;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Without the cache service nothing is downloadable. Otherwise every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(final String file) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheState status = this.cacheService.getStatus(file);
        return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
    }

    /**
     * Fills the header for the item at index and makes it the displayed track; an index with no
     * item leaves everything, trackIndex included, unchanged. After the texts it refreshes the
     * cache status, the download bar, the resume point, the seek bar range, the menus and the
     * playback state, and logs a Show Track event.
     */
    private void showTrack(final int index) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                final String title = item.title;
                final String description = item.description;
                String dateText;
                if (item.date != null && item.date.length() > 0) {
                    final Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (date != null) {
                        // The date is shown relative to now with one-minute resolution, with
                        // abbreviated relative and month text. A date that DateParser cannot read
                        // is shown as its raw text.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                } else {
                    dateText = "";
                }
                final TextView titleView = this.findViewById(teldedor.radioafrique.R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                final TextView trackView = this.findViewById(teldedor.radioafrique.R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The track text is 1-based: index 2 in a 10-item playlist gives x_of_y with 3
                    // and 10.
                    final String trackText = this.getString(teldedor.radioafrique.R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                final TextView dateView = this.findViewById(teldedor.radioafrique.R.id.date_text);
                // An empty date hides the date row entirely rather than leaving a blank line.
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                final TextView descriptionView = this.findViewById(teldedor.radioafrique.R.id.description_text);
                if (descriptionView != null) {
                    String descriptionText;
                    // Only a null description falls back to the no_description string; an empty
                    // one is shown as it is.
                    if (description == null) {
                        descriptionText = this.getString(teldedor.radioafrique.R.string.no_description);
                    }
                    else {
                        descriptionText = description;
                    }
                    descriptionView.setText(descriptionText);
                }
                final TextView artistHeading = this.findViewById(teldedor.radioafrique.R.id.artist_heading);
                final View artistLine = this.findViewById(teldedor.radioafrique.R.id.artist_line);
                final TextView artistView = this.findViewById(teldedor.radioafrique.R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // The download bar is hidden unless this item is downloading, so a bar left from
                // another track's download does not carry over; syncCacheProgress then restores
                // this item's stored resume point.
                this.refreshCacheState(item.uri);
                if (this.getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }
                this.syncCacheProgress(item.uri);
                // Item duration is in seconds while the seek bar works in milliseconds: 1800 s
                // gives a max of 1,800,000. A duration of 0 or less leaves the total text and the
                // bar's max as they were.
                if (item.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                this.updateGotoTrackItem();
                this.updateMenuItems();
                this.updatePlaybackState();
                this.getActivityTitleForAnalytics();
                // The event category names the podcast through AppInfo.getActivityName for
                // podcastId, and the label is the episode title.
                Analytics.logEvent("Podcast (" + AppInfo.getActivityName(this, this.podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the bound service holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isDownloading(final String file) {
        return this.cacheService != null && this.cacheService.getStatus(file) == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's, with the displayed track.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(final String file) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheState status = this.cacheService.getStatus(file);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Tests only that the bound service holds this playlist and sits on the displayed track;
     * callers add isPlaying or isPaused where the actual state matters.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
    }

    /**
     * A null or empty file never matches, so broadcasts without a file extra are ignored, and
     * nothing matches while no item is displayed.
     */
    private boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(this.getCurrentFile());
    }

    private CacheState getCacheState(final String file) {
        if (this.cacheService != null) {
            return this.cacheService.getStatus(file);
        }
        return CacheState.NONE;
    }

    /**
     * Acts only when the service is on this playlist and on the displayed track; it marks the
     * current file PAUSED in the cache, then sends PAUSE through startService.
     */
    private void pausePlayback() {
        if (this.audioService == null || this.playlist == null) {
            return;
        }
        if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex)) {
            return;
        }
        if (this.cacheService != null) {
            this.cacheService.setStatus(this.getCurrentFile(), CacheState.PAUSED);
        }
        this.startService(new Intent("teldedor.radioafrique.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
    }

    /**
     * Without a seek bar the result is 0, so playback and stored resume points start from the
     * beginning.
     */
    private int getSeekProgress() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(final String text) {
        if (this.statusText == null) {
            this.statusText = findViewById(teldedor.radioafrique.R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Returns the displayed item's URI, or an empty string when there is no playlist or item,
     * which isCurrentFile never matches.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void refreshCacheState(final String file) {
        if (this.cacheService != null) {
            this.showCacheStatus(this.cacheService.getStatus(file));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = findViewById(teldedor.radioafrique.R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position moves the bar and the time text; 0 leaves whatever is
     * already shown.
     */
    private void syncCacheProgress(final String file) {
        if (this.cacheService != null) {
            final int progress = this.cacheService.getProgress(file);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTimeText(TimeFormatter.format(progress));
            }
        }
    }

    /**
     * Shows the item when the service runs this playlist on a different track than the displayed
     * one, and invalidates the options menu only when its visibility really changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoCurrentTrackItem != null) {
            final boolean visible = this.gotoCurrentTrackItem.isVisible();
            final boolean show = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
            if (visible != show) {
                this.gotoCurrentTrackItem.setVisible(show);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = findViewById(teldedor.radioafrique.R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Sets the visibility of download, cancel and delete, and invalidates the menu when any of
     * them changed. With cache service and playlist: download shows for a remote, uncached file
     * that canDownload allows; cancel for a remote, uncached file in state DOWNLOADING; delete for
     * a cached file. Example: a remote file in state DOWNLOADING shows only cancel. Without
     * either, all three are hidden.
     */
    private void updateMenuItems() {
        // Starts true and drops to itemsChanged whenever delete did not change, so it ends true
        // exactly when at least one of the three items changed visibility.
        boolean changed = true;
        if (this.cacheService != null && this.playlist != null) {
            final String currentFile = this.getCurrentFile();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean downloadable = item != null && item.isRemote() && !this.cacheService.isFileCached(currentFile);
            boolean itemsChanged = false;
            if (this.downloadItem != null) {
                final boolean visible = this.downloadItem.isVisible();
                final boolean show = downloadable && this.canDownload(currentFile);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    itemsChanged = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean visible = this.cancelDownloadItem.isVisible();
                final boolean show = downloadable && this.isDownloading(currentFile);
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    itemsChanged = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean visible = this.deleteItem.isVisible();
                final boolean show = !downloadable && this.cacheService.isFileCached(this.getCurrentFile());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                }
                else {
                    changed = itemsChanged;
                }
            }
            else {
                changed = itemsChanged;
            }
        }
        else {
            boolean itemsChanged = false;
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (this.deleteItem == null || !this.deleteItem.isVisible()) {
                changed = itemsChanged;
            }
            else {
                this.deleteItem.setVisible(false);
            }
        }
        if (changed) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = findViewById(teldedor.radioafrique.R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * This maps the service state onto buttons, blinking and status. Only Paused blinks the time
     * text; Playing, Stopped and Preparing hold it still.
     */
    private void updatePlaybackState() {
        if (this.audioService == null) {
            return;
        }
        // The buttons follow isPlaying alone, without checking which track the service is on.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
        final AudioService.PlaybackState state = this.audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            this.updateProgressUi();
            this.startBlinking();
            this.showCacheStatus(this.resolveState(this.getCurrentFile(), CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            this.stopBlinking();
            this.showCacheStatus(CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            this.resetSeekBar();
            this.startBlinking();
            this.showCacheStatus(this.resolveState(this.getCurrentFile(), CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            this.startBlinking();
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item == null) {
                    return;
                }
                // Buffering is shown only for remote items not yet in the cache; cached and local
                // files skip the message.
                if (item.isRemote() && (this.cacheService == null || !this.cacheService.isFileCached(item.uri))) {
                    this.setStatusMessage(this.getString(teldedor.radioafrique.R.string.buffering));
                }
            }
        }
    }

    /**
     * Used on Stopped. It looks the bar up when onStop has cleared the field and writes "0:00"
     * even when no bar exists.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(teldedor.radioafrique.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again. When the service is prepared and on this track, the bar
     * takes the service's duration and position and the texts follow; while playing,
     * progressUpdater is scheduled one second later and keeps itself going. Otherwise the bar
     * shows the resume point stored in the cache, or 0. The change listener is installed again on
     * each call, and the buttons show pause only when this track is playing.
     */
    private void updateProgressUi() {
        this.seekBar = findViewById(teldedor.radioafrique.R.id.seekbar);
        if (this.seekBar == null || this.audioService == null) {
            return;
        }
        // Same test as isCurrentTrackPlaying, kept in a local for the button update at the end.
        final boolean isCurrent = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
        if (this.audioService.isPrepared() && isCurrent) {
            this.seekBar.setMax(this.audioService.getDuration());
            final int position = this.audioService.getPosition();
            if (position > 0) {
                this.seekBar.setProgress(position);
                this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTimeText("0:00");
            }
            final int duration = this.audioService.getDuration();
            String formatTime;
            if (duration > 0) {
                formatTime = TimeFormatter.format(duration);
            } else {
                formatTime = "0:00";
            }
            this.setTotalTimeText(formatTime);
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            AudioItem item;
            if (this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            } else {
                item = null;
            }
            // When this track is not loaded in the service, the bar shows the stored resume point,
            // which is where the next playTrack call will send SEEK_TO.
            if (this.cacheService != null && item != null) {
                final int progress = this.cacheService.getProgress(item.uri);
                String currentTime;
                if (progress > 0) {
                    this.seekBar.setProgress(progress);
                    currentTime = TimeFormatter.format(progress);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTimeText(currentTime);
            }
            else {
                this.seekBar.setProgress(0);
            }
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                // Only user drags act. A drag seeks the service only when it is on this track, but
                // always updates the time text and stores the position as resume point, which the
                // next PLAY intent sends as SEEK_TO.
                if (fromUser && Podcast25176_Episode.this.audioService != null) {
                    if (Podcast25176_Episode.this.playlist != null && Podcast25176_Episode.this.playlist.isSamePlaylist(Podcast25176_Episode.this.audioService.getPlaylist()) && Podcast25176_Episode.this.audioService.currentIndex == Podcast25176_Episode.this.trackIndex) {
                        Podcast25176_Episode.this.audioService.seekTo(progress);
                    }
                    Podcast25176_Episode.this.setCurrentTimeText(TimeFormatter.format(progress));
                    if (Podcast25176_Episode.this.cacheService != null) {
                        Podcast25176_Episode.this.cacheService.setProgress(Podcast25176_Episode.this.getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar bar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrent);
    }

    /**
     * Starts the blinker so TimeBlinkTask toggles the time text; the pause paths and the
     * paused-on-connect case call this.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void startBlinking() {
        // Used while playing, stopped or preparing: halts the blink and leaves the time shown. It
        // needs currentTimeText, which only setCurrentTimeText fills; before that it does nothing.
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(teldedor.radioafrique.R.string.Podcast25176_activity_title);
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
        // Parent class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(teldedor.radioafrique.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigator with the "material" key.
        return Podcast25176_Episode.reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity explicitly before the default back handling runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the context items that onCreateContextMenu adds, by id: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Only 11
     * when it reaches its download, 14 and 15 leave the switch and log a Play analytics event; the
     * others return straight away, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        PlayerType playMode;
        switch (menuItem.getItemId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Bound, the cache service deletes the file directly; unbound, a DELETE intent to
            // AudioCacheService carries the URI in FROM_URI.
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFile());
                }
                else {
                    final Intent intent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radioafrique.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                    return true;
                }
                return true;
            }
            // Rewind seeks the service to 0 and zeroes the stored resume point of the playlist's
            // current item, which may differ from the displayed one; the bar resets only when the
            // service is on the displayed track.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                        return true;
                    }
                    return true;
                }
                return true;
            }
            // Stop is sent whenever the service holds this playlist, whichever track it is on.
            case 17: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("teldedor.radioafrique.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    return true;
                }
                return true;
            }
            case 16: {
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                    return true;
                }
                return true;
            }
            // Play uses the preferred mode read from PodcastPreferences in onStart, whereas 14
            // forces streaming.
            case 15: {
                playMode = this.playMode;
                this.playTrack(playMode);
                break;
            }
            case 14: {
                playMode = PlayerType.STREAM;
                this.playTrack(playMode);
                break;
            }
            case 13: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            }
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(this.getCurrentFile(), false);
                    return true;
                }
                // The unbound fallback mirrors downloadFile with AUTOPLAY false.
                final Intent downloadIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", this.getCurrentFile());
                downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item == null) {
                    return true;
                }
                // The pending intent, built with a fresh id from IdGenerator.next(), names this
                // playlist, track and title. It goes to downloadFile with autoplay true, or,
                // unbound, into the DOWNLOAD intent's AUTOPLAY_INTENT extra.
                final PendingIntent pendingPlayIntent = Podcast25176.pendingPlayIntent(this, this.playlist, this.trackIndex, item.title, IdGenerator.next());
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(this.getCurrentFile(), false, true, pendingPlayIntent);
                    break;
                }
                final Intent autoplayIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                autoplayIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", this.getCurrentFile());
                autoplayIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", true);
                autoplayIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                this.startService(autoplayIntent);
                break;
            }
        }
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast25176");
        return true;
    }

    /**
     * Inflates the episode controls into the music_controls stub, wires the buttons and their
     * long-press menus, resolves podcastId and the saved track, loads the content ad and applies
     * the theme colour. Services, receivers and the playlist are set up in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(teldedor.radioafrique.R.string.Podcast25176_activity_title);
        final ViewStub viewStub = findViewById(teldedor.radioafrique.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(teldedor.radioafrique.R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(teldedor.radioafrique.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Long presses on play, pause or the buttons container open the menu built in
            // onCreateContextMenu.
            this.registerForContextMenu((View)this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(teldedor.radioafrique.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu((View)this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(teldedor.radioafrique.R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.podcastId == -1) {
            this.podcastId = AppInfo.getActivityId(this, "teldedor.radioafrique.Podcast25176");
        }
        // getInt returns 0 when "Track" is missing; the value normally comes from
        // onSaveInstanceState. With no playlist yet, onStart shows the track later.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast25176_PlaylistManager.getLoadedPlaylist();
                this.showTrack(intExtra);
            }
        }
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(teldedor.radioafrique.R.id.contentAdLayout));
        // Volume keys adjust stream 3, AudioManager.STREAM_MUSIC, while this screen is in front.
        this.setVolumeControlStream(3);
        // -1 makes applyToolbarColor take the toolbar theme's text colour until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Offers only the actions that fit the current file and service state, and adds nothing beyond
     * the header until the cache service is bound and a playlist exists. A remote, uncached file
     * gets download, download-and-play, cancel and stream as its cache state allows, plus pause
     * and stop; other items get play, pause and stop. Rewind needs a positive seek position and
     * delete a cached file.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(teldedor.radioafrique.R.string.audio_context_menu_title);
        if (this.cacheService != null && this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.cacheService.isFileCached(this.getCurrentFile())) {
                if (Podcast25176_Episode.downloadsAllowed && this.canDownload(this.getCurrentFile())) {
                    addMenuItemIfMissing(contextMenu, 11, teldedor.radioafrique.R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(contextMenu, 12, teldedor.radioafrique.R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(this.getCurrentFile())) {
                    addMenuItemIfMissing(contextMenu, 13, teldedor.radioafrique.R.string.audio_context_menu_cancel_download);
                }
                final String currentFile = this.getCurrentFile();
                boolean canStream;
                if (this.cacheService != null) {
                    final CacheState status = this.cacheService.getStatus(currentFile);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused, for example in state NONE or
                    // CANCELLED.
                    if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                }
                else {
                    canStream = false;
                }
                if (canStream) {
                    addMenuItemIfMissing(contextMenu, 14, teldedor.radioafrique.R.string.audio_context_menu_stream);
                }
                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, teldedor.radioafrique.R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, teldedor.radioafrique.R.string.audio_context_menu_stop);
                }
            }
            else if (this.audioService == null) {
                if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 15, teldedor.radioafrique.R.string.audio_context_menu_play);
                }
            }
            else {
                if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 15, teldedor.radioafrique.R.string.audio_context_menu_play);
                }
                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, 16, teldedor.radioafrique.R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, 17, teldedor.radioafrique.R.string.audio_context_menu_stop);
                }
            }
            // Reads the field directly, so rewind is not offered while the seek bar has not been
            // looked up since onStop.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(contextMenu, 18, teldedor.radioafrique.R.string.audio_context_menu_rewind);
            }
            if (this.cacheService.isFileCached(this.getCurrentFile())) {
                addMenuItemIfMissing(contextMenu, 19, teldedor.radioafrique.R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps the four items for later visibility changes; onPrepareOptionsMenu then sets their
     * visibility. Share is pinned to the toolbar with a share icon when showShareItem is true,
     * which nothing in this class changes, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(teldedor.radioafrique.R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(teldedor.radioafrique.R.id.goto_current_track);
        this.downloadItem = menu.findItem(teldedor.radioafrique.R.id.download);
        this.cancelDownloadItem = menu.findItem(teldedor.radioafrique.R.id.cancel_download);
        this.deleteItem = menu.findItem(teldedor.radioafrique.R.id.delete);
        if (this.showShareItem) {
            final MenuItem item = menu.findItem(teldedor.radioafrique.R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(teldedor.radioafrique.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(teldedor.radioafrique.R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into contentAdLayout after the superclass handling.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(teldedor.radioafrique.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as in onStart, see the new extras. A
            // loaded playlist replaces the current one, and a TRACK_INDEX of -1 keeps the
            // displayed track.
            this.setIntent(intent);
            final Playlist loadedPlaylist = Podcast25176_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }
            final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (intExtra != -1) {
                this.showTrack(intExtra);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Share and preferences set intent and break to the startActivity at the end; every other
        // item acts and returns at once.
        Intent intent = null;
        switch (itemId) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.share: {
                String trackText = "";
                // The screen title is the default share text; with a playlist it is replaced by
                // the track text, which stays empty when no item is displayed.
                String sharedText = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String title = item.title;
                        final String artist = item.artist;
                        final String album = item.album;
                        final String date = item.date;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;
                        // Builds "title (details)" where details join artist, album and a
                        // formatted date with ", ", leaving out missing parts. For example, artist
                        // "A" and album "B" with an unparseable date give "T (A, B)", and a date
                        // alone gives "T (date)". The URI is appended after a space, and the
                        // listening_to string wraps the result.
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    final Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    final Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                final Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        trackText = title + " " + item.uri;
                    }
                    sharedText = trackText;
                }
                // A plain-text ACTION_SEND is started directly at the end of the method, letting
                // the system pick the receiving app.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(teldedor.radioafrique.R.string.listening_to, sharedText));
                intent = shareIntent;
                break;
            }
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("teldedor.radioafrique.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    return true;
                }
                return true;
            }
            // Same rewind as context item 18: the service seeks to 0 and the playlist's current
            // item loses its resume point.
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                        return true;
                    }
                    return true;
                }
                return true;
            }
            case R.id.preferences: {
                // Opens the podcast preferences, where the default play mode read in onStart is
                // kept.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.goto_current_track: {
                int messageId;
                // Jumps to the playlist's current track; it toasts no_current_track when the
                // playlist has none and error_no_playlist when there is no playlist.
                if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }
                    messageId = teldedor.radioafrique.R.string.no_current_track;
                }
                else {
                    messageId = teldedor.radioafrique.R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFile());
                }
                else {
                    final Intent deleteIntent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", this.getCurrentFile());
                    this.startService(deleteIntent);
                    return true;
                }
                return true;
            }
            case R.id.cancel_download: {
                // Cancelling needs the bound cache service; while unbound the item only consumes
                // the click.
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                    return true;
                }
                return true;
            }
            case R.id.download: {
                // Download without autoplay; the unbound fallback sends a DOWNLOAD intent with
                // AUTOPLAY false.
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(this.getCurrentFile(), false);
                    return true;
                }
                final Intent downloadIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", this.getCurrentFile());
                downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
        }
        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs whenever the menu is shown or invalidated and sets item visibility from scratch. Go to
     * current track shows when the service holds this playlist and the playlist's current index is
     * set and differs from the displayed one. The download items follow the same rules as
     * updateMenuItems, except that cancel also shows while QUEUED, and all three hide when
     * downloads are not allowed or the cache service or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(matches && currentIndex != -1 && currentIndex != this.trackIndex);
            }
            else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (Podcast25176_Episode.downloadsAllowed && this.cacheService != null && this.playlist != null) {
            final String currentFile = this.getCurrentFile();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean downloadable = item != null && item.isRemote() && !this.cacheService.isFileCached(currentFile);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.canDownload(currentFile));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(currentFile));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(!downloadable && this.cacheService.isFileCached(this.getCurrentFile()));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the displayed index under "Track"; onCreate reads it back after recreation.
        bundle.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        // Restores the displayed track, reads the play mode and binds both services and registers
        // the receivers, all undone by onStop. The audio service is only bound here;
        // startAudioService starts it when playTrack sends PLAY. The cache service is both started
        // and bound, with BIND_IMPORTANT.
        super.onStart();
        // The playlist field survives stop and start, so it is fetched only while still null.
        if (this.playlist == null) {
            this.playlist = Podcast25176_PlaylistManager.getLoadedPlaylist();
        }
        if (this.playlist != null) {
            // trackIndex comes from an earlier showTrack or the saved bundle; otherwise the
            // launching intent's TRACK_INDEX is used, and -1 shows nothing.
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intExtra != -1) {
                        this.showTrack(intExtra);
                    }
                }
            }
        }
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioConnected && !this.audioBindRequested) {
            this.audioBindRequested = true;
            final Intent audioIntent = new Intent("teldedor.radioafrique.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheConnected && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            final Intent cacheIntent = new Intent("teldedor.radioafrique.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheConnected && this.cacheService != null) {
            // When already bound, switches to the shared audio_cache.dat and merges the podcast's
            // own cache file into it, as CacheServiceConnection does on connect.
            this.cacheService.switchFile("audio_cache.dat");
            this.cacheService.mergeAndDelete("Podcast25176_cache.dat");
        }
        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so repeated start and stop never stack registrations.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("teldedor.radioafrique.broadcast.STATE_CHANGED");
            audioFilter.addAction("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("teldedor.radioafrique.broadcast.POSITION_CHANGED");
            audioFilter.addAction("teldedor.radioafrique.broadcast.TRACK_CHANGED");
            audioFilter.addAction("teldedor.radioafrique.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.audioReceiver, audioFilter);
            }
        }
        if (this.downloadReceiver == null) {
            final IntentFilter downloadFilter = new IntentFilter("teldedor.radioafrique.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("teldedor.radioafrique.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("teldedor.radioafrique.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.downloadReceiver, downloadFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("teldedor.radioafrique.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("teldedor.radioafrique.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("teldedor.radioafrique.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.cacheReceiver, cacheFilter);
            }
        }
        // Draws the bar from whatever is bound now; the connection callbacks redraw it once the
        // binds complete.
        this.updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks AudioCacheService to save while cacheService is still set, then unbinds both
        // services and clears the bind flags so the next onStart binds again. The receivers are
        // unregistered and the statusText and seekBar references dropped so they are looked up
        // afresh.
        AudioCacheService.requestSave(this, this.cacheService);
        if (this.audioConnected) {
            this.unbindService(this.audioConnection);
            this.audioConnected = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheConnected) {
            this.unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloadReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.downloadReceiver);
            this.downloadReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // A toolbarColor of -1 leaves the backgrounds alone; the text colour always reaches
        // applyToolbarColor, where -1 again means the theme's toolbar text colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controlsLayout = findViewById(teldedor.radioafrique.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout headerLayout = findViewById(teldedor.radioafrique.R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(teldedor.radioafrique.R.layout.audio_episode_main);
    }

    /**
     * Receives the cache service once bound, switches it to the shared audio_cache.dat and merges
     * Podcast25176_cache.dat into it. It then refreshes the displayed item's status and, when the
     * audio service is not on this track, its stored resume point, and updates the menu items.
     */
    class CacheServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Podcast25176_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Set even when the binder yields no service, so onStart neither rebinds nor merges
            // until onStop clears it.
            Podcast25176_Episode.this.cacheConnected = true;
            if (Podcast25176_Episode.this.cacheService != null) {
                Podcast25176_Episode.this.cacheService.switchFile("audio_cache.dat");
                Podcast25176_Episode.this.cacheService.mergeAndDelete("Podcast25176_cache.dat");
                if (Podcast25176_Episode.this.playlist != null) {
                    final AudioItem item = Podcast25176_Episode.this.playlist.getItem(Podcast25176_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast25176_Episode.this.refreshCacheState(item.uri);
                        boolean isCurrent;
                        if (Podcast25176_Episode.this.audioService != null && Podcast25176_Episode.this.playlist.isSamePlaylist(Podcast25176_Episode.this.audioService.getPlaylist()) && Podcast25176_Episode.this.audioService.currentIndex == Podcast25176_Episode.this.trackIndex) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }
                        // When the audio service sits on this track, updateProgressUi shows its
                        // live position instead, so the stored value is skipped.
                        if (!isCurrent) {
                            Podcast25176_Episode.this.syncCacheProgress(item.uri);
                        }
                    }
                    Podcast25176_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Podcast25176_Episode.this.cacheConnected = false;
            Podcast25176_Episode.this.cacheService = null;
        }
    }

    class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // serviceReference.get() may yield null. In that case audioConnected stays false, so the
            // next onStart or startAudioService binds again instead of treating the screen as
            // connected.
            Podcast25176_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (Podcast25176_Episode.this.audioService == null) {
                return;
            }
            Podcast25176_Episode.this.audioConnected = true;
            Podcast25176_Episode.this.updateProgressUi();
            if (Podcast25176_Episode.this.playlist != null) {
                final Playlist playlist = Podcast25176_Episode.this.audioService.getPlaylist();
                // Four cases: an empty service takes this playlist; the same playlist is adopted
                // from the service, so both share one instance; a different one is replaced only
                // when the service is not preparing, playing or paused; a busy different playlist
                // is left alone.
                if (playlist == null || playlist.size() == 0) {
                    Podcast25176_Episode.this.audioService.setPlaylist(Podcast25176_Episode.this.playlist);
                    Podcast25176_Episode.this.audioService.playerType = 2;
                }
                else if (Podcast25176_Episode.this.playlist.isSamePlaylist(playlist)) {
                    Podcast25176_Episode.this.playlist = playlist;
                }
                else if (playlist.playbackState != AudioService.PlaybackState.Preparing && playlist.playbackState != AudioService.PlaybackState.Playing && playlist.playbackState != AudioService.PlaybackState.Paused) {
                    Podcast25176_Episode.this.audioService.setPlaylist(Podcast25176_Episode.this.playlist);
                    Podcast25176_Episode.this.audioService.playerType = 2;
                }
                // Rebuilding the options menu updates go-to-current-track and the download items
                // now that the service is known.
                Podcast25176_Episode.this.supportInvalidateOptionsMenu();
                if (Podcast25176_Episode.this.audioService != null && Podcast25176_Episode.this.playlist.getCurrentIndex() == Podcast25176_Episode.this.trackIndex && Podcast25176_Episode.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    final AudioItem currentItem = Podcast25176_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(Podcast25176_Episode.this.audioService.getCurrentItem())) {
                        // When the paused item is the displayed one, the time blinks as on a
                        // pause.
                        Podcast25176_Episode.this.stopBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist when the
                // service runs player type 2 and that playlist names this activity, by exact class
                // name or by a class name containing its activityKey, and shows its current track.
                final Playlist servicePlaylist = Podcast25176_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast25176_Episode.this.audioService.getPlayerType() == 2) {
                    final String className = Podcast25176_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityKey)) {
                        Podcast25176_Episode.this.playlist = servicePlaylist;
                        Podcast25176_Episode.this.showTrack(Podcast25176_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Podcast25176_Episode.this.audioConnected = false;
            Podcast25176_Episode.this.audioService = null;
        }
    }

    /**
     * Run repeatedly by the blinker. statusBlinkOn starts false, so the first run hides the time,
     * the second shows it, and so on; nothing happens before currentTimeText has been set.
     */
    class TimeBlinkTask implements Runnable {
        @Override
        public final void run() {
            if (Podcast25176_Episode.this.currentTimeText != null) {
                if (Podcast25176_Episode.this.statusBlinkOn) {
                    Podcast25176_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE (4) keeps the time text's layout space, so blinking does not shift
                    // neighbouring views.
                    Podcast25176_Episode.this.currentTimeText.setVisibility(4);
                }
                Podcast25176_Episode.this.statusBlinkOn = !Podcast25176_Episode.this.statusBlinkOn;
            }
        }
    }

    /**
     * Updates the bar while the service is playing or paused; only while playing does it schedule
     * itself again one second later, so a pause ends the loop after this run. Positions of another
     * track are not drawn, but the loop still continues while playing.
     */
    class ProgressUpdateTask implements Runnable {
        @Override
        public final void run() {
            if (Podcast25176_Episode.this.seekBar != null && Podcast25176_Episode.this.audioService != null && (Podcast25176_Episode.this.audioService.isPlaying() || Podcast25176_Episode.this.audioService.isPaused())) {
                boolean isCurrent;
                if (Podcast25176_Episode.this.playlist != null && Podcast25176_Episode.this.playlist.isSamePlaylist(Podcast25176_Episode.this.audioService.getPlaylist()) && Podcast25176_Episode.this.audioService.currentIndex == Podcast25176_Episode.this.trackIndex) {
                    isCurrent = true;
                } else {
                    isCurrent = false;
                }
                if (isCurrent) {
                    final int position = Podcast25176_Episode.this.audioService.getPosition();
                    if (position > 0) {
                        Podcast25176_Episode.this.seekBar.setProgress(position);
                        Podcast25176_Episode.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Podcast25176_Episode.this.seekBar.setProgress(0);
                        Podcast25176_Episode.this.setCurrentTimeText("0:00");
                    }
                }
                if (Podcast25176_Episode.this.audioService.isPlaying()) {
                    Podcast25176_Episode.this.seekBar.postDelayed(Podcast25176_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            // Tap on the pause button, or on the buttons container while playing.
            Podcast25176_Episode.this.pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            // Tap on the play button, or on the buttons container while not playing; logs the same
            // Play event as the Play context items.
            Podcast25176_Episode.this.playTrack(Podcast25176_Episode.this.playMode);
            Podcast25176_Episode.this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast25176");
        }
    }

    /**
     * Follows the audio service's local broadcasts. STATE_CHANGED updates controls only for player
     * type 2 and an item matching the playlist's current item while that is the displayed track;
     * any other state change shows this screen as stopped. POSITION_CHANGED for the displayed file
     * moves the bar and stores the resume point. NOW_PLAYING_TEXT_CHANGED is ignored,
     * TRACK_CHANGED is followed, and ERROR shows the error status while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("teldedor.radioafrique.extra.STATE");
                final int playerType = intent.getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = intent.getParcelableExtra("teldedor.radioafrique.extra.CURRENT_ITEM");
                if (playerType == 2 && Podcast25176_Episode.this.playlist != null && audioItem != null && Podcast25176_Episode.this.playlist.getCurrentIndex() == Podcast25176_Episode.this.trackIndex && audioItem.isSameItem(Podcast25176_Episode.this.playlist.getCurrentItem())) {
                    // The state extra holds a PlaybackState constant name, turned back into the
                    // enum by valueOf.
                    final AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(state);
                    Podcast25176_Episode.this.updatePlayPauseButtons(value == AudioService.PlaybackState.Playing);
                    if (value == AudioService.PlaybackState.Playing) {
                        Podcast25176_Episode.this.updateProgressUi();
                        Podcast25176_Episode.this.startBlinking();
                        Podcast25176_Episode.this.showCacheStatus(Podcast25176_Episode.this.resolveState(Podcast25176_Episode.this.getCurrentFile(), CacheState.PLAYING));
                        Podcast25176_Episode.this.updateGotoTrackItem();
                    }
                    else if (value == AudioService.PlaybackState.Paused) {
                        Podcast25176_Episode.this.stopBlinking();
                        Podcast25176_Episode.this.showCacheStatus(CacheState.PAUSED);
                    }
                    else if (value == AudioService.PlaybackState.Stopped) {
                        Podcast25176_Episode.this.resetSeekBar();
                        Podcast25176_Episode.this.startBlinking();
                        Podcast25176_Episode.this.showCacheStatus(Podcast25176_Episode.this.resolveState(Podcast25176_Episode.this.getCurrentFile(), CacheState.STOPPED));
                    }
                    else {
                        if (value == AudioService.PlaybackState.Preparing) {
                            Podcast25176_Episode.this.startBlinking();
                            if (Podcast25176_Episode.this.playlist != null) {
                                final AudioItem item = Podcast25176_Episode.this.playlist.getItem(Podcast25176_Episode.this.trackIndex);
                                if (item != null && item.isRemote() && (Podcast25176_Episode.this.cacheService == null || !Podcast25176_Episode.this.cacheService.isFileCached(item.uri))) {
                                    Podcast25176_Episode.this.setStatusMessage(Podcast25176_Episode.this.getString(R.string.buffering));
                                }
                            }
                            return;
                        }
                        return;
                    }
                }
                else {
                    // Another track, playlist or player changed state, so this screen shows its
                    // own item as stopped: bar at 0, play button visible, time text held steady.
                    Podcast25176_Episode.this.resetSeekBar();
                    Podcast25176_Episode.this.updatePlayPauseButtons(false);
                    Podcast25176_Episode.this.startBlinking();
                }
            }
            else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (Podcast25176_Episode.this.isCurrentFile(file)) {
                    // The position is in milliseconds like the seek bar; storing it as the resume
                    // point lets the next PLAY resume there.
                    final int position = intent.getIntExtra("teldedor.radioafrique.extra.SEEK_POSITION", 0);
                    if (Podcast25176_Episode.this.getSeekBar() != null) {
                        Podcast25176_Episode.this.seekBar.setProgress(position);
                        Podcast25176_Episode.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (Podcast25176_Episode.this.cacheService != null) {
                        Podcast25176_Episode.this.cacheService.setProgress(file, position);
                    }
                }
            }
            else if (!"teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("teldedor.radioafrique.broadcast.TRACK_CHANGED".equals(action)) {
                    final int index = intent.getIntExtra("teldedor.radioafrique.extra.TRACK_INDEX", -1);
                    // Following TRACK_CHANGED moves the screen along with playback when the
                    // service advances to another track of this playlist.
                    if (index != Podcast25176_Episode.this.trackIndex && Podcast25176_Episode.this.isPlaylistActive()) {
                        Podcast25176_Episode.this.showTrack(index);
                    }
                }
                else if ("teldedor.radioafrique.broadcast.ERROR".equals(action) && Podcast25176_Episode.this.audioService != null) {
                    Podcast25176_Episode.this.showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows cache events for the displayed file, matched by URI against getCurrentFile; events
     * for other files are ignored. CANCELLED carries the URI in FILENAME, ERROR and STATUS_CHANGE
     * in FILE, the rest in FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("teldedor.radioafrique.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                // LOADED refreshes the menus only when the loaded cache file is the shared one or
                // this podcast's own.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast25176_cache.dat"))) {
                    Podcast25176_Episode.this.updateMenuItems();
                }
            }
            else if ("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    Podcast25176_Episode.this.updateMenuItems();
                }
            }
            else if ("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    // A finished or already cached download hides the bar, refreshes the menus and
                    // shows DOWNLOADED.
                    Podcast25176_Episode.this.hideDownloadProgress();
                    Podcast25176_Episode.this.updateMenuItems();
                    Podcast25176_Episode.this.showCacheStatus(CacheState.DOWNLOADED);
                    if (Podcast25176_Episode.this.cacheService != null && Podcast25176_Episode.this.playlist != null) {
                        int position;
                        // While the service plays or pauses on this track, its position is stored
                        // along with the new status.
                        if (Podcast25176_Episode.this.isCurrentTrackPlaying() && (Podcast25176_Episode.this.audioService.isPlaying() || Podcast25176_Episode.this.audioService.isPaused())) {
                            position = Podcast25176_Episode.this.audioService.getPosition();
                        }
                        else {
                            position = -1;
                        }
                        // position is -1 unless the bound service is playing or paused on this
                        // track. In that case only the status is stored and any saved resume point
                        // stays as it was.
                        if (position != -1) {
                            Podcast25176_Episode.this.cacheService.setProgressStatus(uri, position, CacheState.DOWNLOADED);
                        }
                        else {
                            Podcast25176_Episode.this.cacheService.setStatus(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("teldedor.radioafrique.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    Podcast25176_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast25176_Episode.this.handler != null) {
                        // The deleted message stays for 4.5 s; then the status returns to the
                        // playback state, or to the file's cache state, and the menus are
                        // refreshed.
                        Podcast25176_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast25176_Episode.this.audioService != null) {
                                    if (Podcast25176_Episode.this.audioService.isPlaying()) {
                                        Podcast25176_Episode.this.showCacheStatus(CacheState.PLAYING);
                                    }
                                    else if (Podcast25176_Episode.this.audioService.isPaused()) {
                                        Podcast25176_Episode.this.showCacheStatus(CacheState.PAUSED);
                                    }
                                    else if (Podcast25176_Episode.this.cacheService != null) {
                                        Podcast25176_Episode.this.showCacheStatus(Podcast25176_Episode.this.cacheService.getStatus(Podcast25176_Episode.this.getCurrentFile()));
                                    }
                                }
                                else if (Podcast25176_Episode.this.cacheService != null) {
                                    Podcast25176_Episode.this.showCacheStatus(Podcast25176_Episode.this.cacheService.getStatus(Podcast25176_Episode.this.getCurrentFile()));
                                }
                                Podcast25176_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast appears right away, independent of the delayed status restore.
                    Toast.makeText(Podcast25176_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("teldedor.radioafrique.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    Podcast25176_Episode.this.showCacheStatus(CacheState.CANCELLED);
                    Podcast25176_Episode.this.updateMenuItems();
                }
            }
            else if ("teldedor.radioafrique.AudioCache.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through the error_message string;
                    // otherwise the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast25176_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        Podcast25176_Episode.this.showCacheStatus(CacheState.ERROR);
                    }
                    Podcast25176_Episode.this.updateMenuItems();
                }
            }
            else if ("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    final String statusName = intent.getStringExtra("teldedor.radioafrique.extra.STATUS");
                    if (statusName != null) {
                        // The extra holds a CacheState constant name, turned back into the enum by
                        // valueOf.
                        final CacheState status = CacheState.valueOf(statusName);
                        Podcast25176_Episode.this.showCacheStatus(status);
                        Podcast25176_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress and outcome for the displayed file; other files' events are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    final long progressBytes = intent.getLongExtra("teldedor.radioafrique.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("teldedor.radioafrique.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows progress of total and the bar gets both
                    // values through the same toProgressUnits, so max and progress share units;
                    // the bar hides once progress reaches the total. A total of 0 or less shows
                    // only the byte count so far.
                    if (totalBytes > 0L) {
                        Podcast25176_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int scaledProgress = TimeFormatter.toProgressUnits(progressBytes);
                        final int scaledTotal = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast25176_Episode.this.downloadProgress == null) {
                            Podcast25176_Episode.this.downloadProgress = (ProgressBar)Podcast25176_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast25176_Episode.this.downloadProgress != null) {
                            Podcast25176_Episode.this.downloadProgress.setMax(scaledTotal);
                            Podcast25176_Episode.this.downloadProgress.setProgress(scaledProgress);
                            int visibility;
                            if (scaledProgress < scaledTotal) {
                                visibility = 0;
                            }
                            else {
                                visibility = 8;
                            }
                            Podcast25176_Episode.this.downloadProgress.setVisibility(visibility);
                        }
                    }
                    else {
                        Podcast25176_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast25176_Episode.this.updateMenuItems();
                }
            }
            else if ("teldedor.radioafrique.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    // A cancelled download shows CANCELLED, hides the bar and lets the menus offer
                    // download again where canDownload allows.
                    Podcast25176_Episode.this.showCacheStatus(CacheState.CANCELLED);
                    Podcast25176_Episode.this.hideDownloadProgress();
                    Podcast25176_Episode.this.updateMenuItems();
                }
            }
            else if ("teldedor.radioafrique.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast25176_Episode.this.getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message is shown through error_message; otherwise the
                        // ERROR label, and in both cases the bar is hidden.
                        Podcast25176_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        Podcast25176_Episode.this.showCacheStatus(CacheState.ERROR);
                    }
                    Podcast25176_Episode.this.hideDownloadProgress();
                    Podcast25176_Episode.this.updateMenuItems();
                }
            }
        }
    }
}
