/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, download cache, sharing
 * and ringtone use. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them again, so the service references
 * can be null whenever the activity is stopped or a bind is still pending. The playlist is either
 * built in onCreate from resource arrays or comes from the Podcast9946_PlaylistManager service,
 * which publishes it through a static setter and a broadcast that PlaylistManagerReceiver handles.
 * Context menu entries carry the action as group id and the track position as item id.
 * CacheSyncTask reconciles each track's cache state with the files on disk and with the service's
 * current track.
 */
package teldedor.radioafrique;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Lists the episodes of a podcast and controls their playback and caching.
 */
public class Podcast9946 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener,
        ItemActions.ItemClickListener, ItemActions.ItemLongPressListener
{
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     * PENDING_TRACK_INFO_DIALOG is the spinner shown while a background task gathers track
     * details. TRACK_INFO_DIALOG shows the gathered fields once showTrackInfo has stored them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PENDING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume or
     * drop the ringtone request saved in pendingRequestCode and pendingTrackIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Shared by every instance of this activity and used only by isParentReachable, which passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentNavigator sharedHelper = new AndromoActivity.ParentNavigator();

    // Enables the download entries of the context menu
    private static boolean downloadEnabled = true;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so onCreate must have run before either.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text written by setTrackTitle, kept even when the title view is missing; it goes into
     * the saved state and onCreate writes it back to the view after recreation.
     */
    private String statusText;
    /**
     * Set only by audioServiceConnection when the bind completes and cleared in onDestroy, so
     * every handler must cope with it being null before the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBindRequested is set as soon as onStart calls bindService and cacheServiceBound once
     * the connection arrives; onStart tests both so a second onStart during a pending bind does
     * not bind twice, and onStop resets both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Latest CacheSyncTask started by startCacheSync; each start replaces this reference, and
     * onStop cancels whichever task it holds.
     */
    private CacheSyncTask syncTask;

    /**
     * View inflated by onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset into trackInfoScrollY.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    int toolbarColor=-1;
    /**
     * Texts shown in the track info dialog, filled by showTrackInfo and carried through recreation
     * in the saved state; an empty or null value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * pendingItem is non-null from the moment the track info menu entry is chosen until
     * showTrackInfo or a failure clears it; it is saved in the bundle, and onCreate treats its
     * presence as a track info request in progress.
     */
    AudioItem pendingItem;  // Audio item for which track info is being gathered
    TrackInfoTask currentTask;  // Async task for gathering track info
    /**
     * Compared with a track URI by isNewBadTrackInfo and saved under "LastBad7Html"; volatile
     * because it is read while building track info for a live stream.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when Playlist.isExpandable reports that the playlist must come through
     * Podcast9946_PlaylistManager; onStop then saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only when needsRefreshAction kept the refresh entry in the menu.
     * refreshPending records a progress request that arrived before the menu was built, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needsRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel listener
     * clear it, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Current playlist of this screen; it is replaced when the manager broadcasts a loaded or
     * expanded playlist, and by the service's own object when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    private AudioCacheOperations cacheSource;
    private SeekBar seekBar;
    /**
     * Views looked up lazily on first use; onStop and playTrack reset titleView to null so the
     * next update searches the layout again.
     */
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;

    // Auto-play track index (taken from intent)
    private int autoPlayTrack=-1;

    // Request code and track index of a pending ringtone request
    private int pendingRequestCode=-1;
    private int pendingTrackIndex=-1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once by setRepeatMode and reused, so repeated repeat-mode changes replace the text
     * of one toast instead of queuing several.
     */
    private Toast toast=null;

    private int lastProgress = -536870913;
    private int lastDuration = -536870913;
    /**
     * audioBindRequestedFlag is set when bindService is called and audioServiceBoundFlag when the
     * connection arrives; both gate onStart's bind and are reset when onStop unbinds.
     */
    private boolean audioServiceBoundFlag=false;
    private boolean audioBindRequestedFlag=false;
    /**
     * While these stay false, onContextItemSelected ignores the matching set-as-sound actions.
     */
    private boolean ringtoneMenuEnabled=false;
    private boolean notificationMenuEnabled=false;
    private boolean alarmMenuEnabled=false;
    /**
     * shareEnabled governs the share entry of the track context menu and its handler;
     * showShareAction decides whether onCreateOptionsMenu pins the share action to the toolbar or
     * removes it.
     */
    private boolean shareEnabled=true;
    private boolean showShareAction=true;
    /**
     * Flipped by timeBlinker on each run to alternate the current time view between visible and
     * invisible.
     */
    private boolean titleVisible=false;

    /**
     * Created with the activity on the UI thread; track info results and errors are posted to it
     * so dialog changes run on that thread's queue.
     */
    private final Handler handler = new Handler();  // For posting work to the UI thread

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation=-1;


    /**
     * Wraps the play intent in a service PendingIntent with flags 0. Android reuses an existing
     * PendingIntent for an equal intent with the same request code, so callers pass a fresh code,
     * as the download-and-play handler does with IdGenerator.next(), to keep each request's
     * extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                     int requestCode)
    {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the AudioService PLAY intent for one track: track index, the player type 2 used
     * throughout this class, the playlist id when a playlist is given, the manager's action prefix
     * and a title only when non-empty. It also attaches, under PLAYLIST_LOAD_INTENT, a
     * PendingIntent for the manager's load intent on Podcast9946_playlist.json, the same file
     * loadPlaylist and savePlaylist use, with its own request code from IdGenerator.
     */
    private static Intent createPlayIntent(Context context, Playlist
                playlist, int trackIndex, String title) {
        Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("teldedor.radioafrique.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("teldedor.radioafrique.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast9946_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
                intent.putExtra("teldedor.radioafrique.extra.TITLE", title);

        Intent loadIntent = Podcast9946_PlaylistManager.createLoadIntent(context,
                "Podcast9946_playlist.json");
        PendingIntent playlistIntent = PendingIntent.getService(context, IdGenerator.next(),
                loadIntent,
                0
        );
        intent.putExtra("teldedor.radioafrique.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

        return intent;
    }

    /**
     * Builds the text passed to the listening_to string: the title, then artist, album and
     * abbreviated date in parentheses joined by ", " in that order, then a space and the URI. For
     * title "News", artist "Ann", no album and no date with URI "ep1.mp3" the argument is "News
     * (Ann) ep1.mp3". A date DateParser cannot parse is left out. Without a title only the URI is
     * used, and with neither, or with a null item, the argument is empty.
     */
    private String buildTrackTitle(AudioItem item) {
        String from = "";
        if (item != null) {
            String itemTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String pubDate = item.date;
            boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasPubDate = pubDate != null && pubDate.length() > 0;
            if (hasTitle) {
                from = itemTitle;
                if  (hasArtist || hasAlbum || hasPubDate) {
                    String details = " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasPubDate) {
                            // DateUtils renders the date in the device locale with an abbreviated
                            // month name, so the text differs between locales.
                            Date date = DateParser.parse(pubDate);
                            if (date != null) details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasPubDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasPubDate) {
                        Date date = DateParser.parse(pubDate);
                        if (date != null) details += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    details += ")";
                    from += details;
                }
                if (from.length() > 0)
                    from += " ";
                from += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                from = item.uri;
            }
        }
        return getString(R.string.listening_to, from);
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The playlist is
     * published through Podcast9946_PlaylistManager.setCurrentPlaylist before launch, and the
     * launch itself is handed to AdManager.showInterstitial as a runnable rather than started
     * here.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast9946_Episode.class);
        // CLEAR_TOP brings back an episode screen already in the task instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast9946_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityStarter startActivityRunnable = new ActivityStarter(this, intent);
        AdManager.showInterstitial(this, startActivityRunnable);
    }

    /**
     * Adds the per-track context menu. Each entry uses its action code as group id and the row
     * position as item id, the pair onContextItemSelected decodes, so the codes here must match
     * the ones there. Nothing is added for a missing playlist or invalid position; without a bound
     * cache service only the share entry can appear.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        final int MENU_SHARE = 4;
        final int MENU_DOWNLOAD_AND_PLAY = 11;
        final int MENU_DOWNLOAD = 12;
        final int MENU_CANCEL_DOWNLOAD = 13;
        final int MENU_STREAM = 14;
        final int MENU_PLAY = 15;
        final int MENU_PAUSE = 16;
        final int MENU_STOP = 17;
        final int MENU_REWIND = 18;
        final int MENU_DELETE = 19;

        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            AudioCacheService cacheService = this.cacheService;
            if (cacheService != null) {
                // Remote tracks that are not local and not fully cached get download, cancel and
                // stream entries; every other track gets the play controls and, if cached, a
                // delete entry.
                if (item != null && item.isRemote() && !item.isLocal()
                        && !cacheService.isFileCached(item.uri)) {
                    String uri;
                    CacheItem.CacheState status;
                    if (downloadEnabled) {
                        uri = item.uri;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing. For a track in NONE state both "download and play" and
                        // "download" appear; while it is STREAMING only "download" appears.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    uri = item.uri;
                    boolean downloading = cacheService != null &&
                            cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading)
                        menu.add(MENU_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);

                    uri = item.uri;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (status = cacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    AudioService audioService = this.audioService;
                    // A track counts as current only if the service holds this same playlist and
                    // the playlist's cursor is on that row.
                    boolean currentSelection = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = currentSelection && playlist.isCurrentIndex(position);
                    if (currentTrack && audioService.isPlaying())
                        menu.add(MENU_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    // Stop, and rewind when the service position is past 0, need the current track
                    // to be playing or paused; any other track gets rewind only if the cache
                    // service holds saved progress above 0 for its URI.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }

                } else {
                    AudioService audioService = this.audioService;
                    boolean currentSelection = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = currentSelection && playlist.isCurrentIndex(position);
                    // Here the playback state comes from the playlist's own playbackState field
                    // instead of asking the service, so Play is offered on every row except a
                    // current track already in Playing state.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!currentTrack || state != AudioService.PlaybackState.Playing)
                        menu.add(MENU_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    if (currentTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(MENU_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks whose file the cache service reports as
                    // cached.
                    if (item != null && cacheService.isFileCached(item.uri)) {
                        menu.add(MENU_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast9946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentNavigator with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View button) {
        if (button == null)
            return;
        int id = button.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The service receives the index both through setPlaylist and through the
                // TRACK_INDEX extra.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9946");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the action chosen from a track context menu. The item id is the row position and -1
     * goes to super, as does any group id without a case below; handled actions return true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {

        final int MENU_SET_AS_RINGTONE = 1;
        final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
        final int MENU_SET_AS_ALARM_SOUND = 3;
        final int MENU_SHARE = 4;
        final int MENU_TRACK_INFO = 6;
        final int MENU_DOWNLOAD_AND_PLAY = 11;
        final int MENU_DOWNLOAD = 12;
        final int MENU_CANCEL_DOWNLOAD = 13;
        final int MENU_STREAM = 14;
        final int MENU_PLAY = 15;
        final int MENU_PAUSE = 16;
        final int MENU_STOP = 17;
        final int MENU_REWIND = 18;
        final int MENU_DELETE = 19;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id carries the action and the item id carries the track position, as set up in
        // onCreateTrackContextMenu. These codes must match the ones used there and in the
        // permission handlers.
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog for
            // PENDING_TRACK_INFO_DIALOG is what starts the background lookup.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem itemAudio = playlist.getItem(position);
                    if (itemAudio != null) {
                        pendingItem = itemAudio;
                        showDialog(PENDING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            // The three set-as-sound actions share one path: without write-settings permission the
            // request is saved and the system screen is offered, otherwise
            // setRingtoneWithPermission continues to the storage permission check.
            case MENU_SET_AS_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_AS_RINGTONE, position);
                    }
                }
                break;
            }
            case MENU_SET_AS_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case MENU_SET_AS_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_SET_AS_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_AS_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case MENU_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // The shared text comes from buildTrackTitle, with the app name in the
                            // listening_to string only if that text is empty.
                            String title = buildTrackTitle(track);
                            if (title.length() == 0)
                                title = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, toolbarColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Queues a download that starts playback when done. Live streams are skipped. A fresh
            // request code keeps this PendingIntent separate from earlier ones. With a bound cache
            // service the download is requested directly; otherwise the cache service is started
            // with a DOWNLOAD intent carrying the URI, AUTOPLAY true and the PendingIntent, so it
            // works before the bind completes.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem itemAudio = playlist.getItem(position);
                    if (itemAudio != null && itemAudio.isRemote()) {
                        boolean isLiveStream = itemAudio.type.isLive();
                        if (!isLiveStream) {
                            int requestCode = IdGenerator.next();
                            PendingIntent intent = createPlayPendingIntent(this, playlist, position,
                                    itemAudio.title, requestCode);
                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(itemAudio.uri, false, true, intent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "teldedor.radioafrique.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI",
                                            itemAudio.uri);
                                    downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast9946");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Same as download-and-play but without a play intent and with AUTOPLAY false on the
            // intent path.
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem itemAudio = playlist.getItem(position);
                    if (itemAudio != null && itemAudio.isRemote()) {
                        boolean isLiveStream = itemAudio.type.isLive();
                        if (!isLiveStream) {
                            if (cacheService != null) {
                                cacheService.downloadFile(itemAudio.uri, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "teldedor.radioafrique.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI",
                                        itemAudio.uri);
                                downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the choice is ignored.
            case MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem itemAudio = playlist.getItem(position);
                    if (itemAudio != null) {
                        cacheService.cancelDownload(itemAudio.uri);
                    }
                }
                break;
            }
            // Play and stream share one path; playTrack decides nothing about streaming itself and
            // the cache state is updated later through the service.
            case MENU_PLAY:
            case MENU_STREAM: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast9946");
                break;
            }
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; the request is still delivered as a service intent.
            case MENU_PAUSE: {
                AudioService audioService = this.audioService;
                boolean currentTrack = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (currentTrack) {
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_STOP: {
                AudioService audioService = this.audioService;
                boolean currentTrack = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (currentTrack) {
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewinding the current track seeks the service to 0 and clears the cached progress;
            // for any other track only the cached progress is reset, which needs the cache
            // service. The list is redrawn only if one of these happened, so progress indicators
            // in the rows update.
            case MENU_REWIND: {
                AudioService audioService = this.audioService;
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean doRewind = false;
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        doRewind = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            doRewind = true;
                        }
                    }
                    if (doRewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to the cache service carrying the URI.
            case MENU_DELETE: {
                if (playlist != null) {
                    AudioItem itemAudio = playlist.getItem(position);
                    if (itemAudio != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(itemAudio.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "teldedor.radioafrique.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("teldedor.radioafrique.extra.FROM_URI",
                                    itemAudio.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved state and picks how the playlist is obtained: if the
     * manager is busy, its later broadcast delivers it; if it is expandable, a load is requested
     * from the saved JSON file; otherwise it is built here from resource arrays and shown at once.
     * It ends by loading a content ad and recording the display rotation.
     */
    @Override public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast9946_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Kept when a value other than -1 is already set; it is later passed to AppInfo.getAppName
        // for share texts.
        if (toolbarColor == -1)
            toolbarColor = AppInfo.getAppId(this);
        boolean gettingTrackInfo=false;
        boolean wasShowingTrackInfo;
        if (savedInstanceState != null) {
            // The saved flag feeds both the field and a local used below to choose the playlist
            // age limit.
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo=false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Expandability and the refresh flag are computed only on first creation; after recreation
        // the restored values are kept.
        if (Podcast9946_PlaylistManager.isLoading(this)) {

            // The PlaylistManager service is still working on the playlist; its broadcast
            // will deliver it.
            if (savedInstanceState == null)
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast9946_track_types, R.array.Podcast9946_track_files);
            // If the manager is expanding, the refresh spinner is started, or deferred through
            // refreshPending until the menu exists.
            if (Podcast9946_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }

        } else {

            boolean needsToExpand = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast9946_track_types, R.array.Podcast9946_track_files);
            if (needsToExpand) {

                // The PlaylistManager service loads the saved playlist unless it is too old,
                // otherwise it expands the playlist from the app resources.
                needsRefreshAction = true;

                // Maximum age passed to the manager is 24*60*60*1000 = 86,400,000 ms, one day; 0
                // is passed instead while the track info dialog was showing or its lookup was
                // under way before recreation.
                loadPlaylist(!wasShowingTrackInfo && !gettingTrackInfo
                        ? 24*60*60*1000
                        : 0
                );

            } else {

                // The playlist needs no processing, so build it here and show it right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id, source, modes and episode class name as
                // loadPlaylistFromResources, so both paths produce matching playlists.
                expander.id = "Podcast9946/podcast_playlist_11";
                Playlist.PlaylistExpander builder = expander.withResources(this,
                        R.array.Podcast9946_track_files,
                        R.array.Podcast9946_track_titles,
                        R.array.Podcast9946_track_descriptions,
                        R.array.Podcast9946_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "teldedor.radioafrique.Podcast9946_Episode";
                playlist = builder.build();
                setupAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the rotation of the display
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * TRACK_INFO_DIALOG inflates its view into trackInfoView for onPrepareDialog to fill, and both
     * OK and cancel clear showingTrackInfo. PENDING_TRACK_INFO_DIALOG is an indeterminate progress
     * dialog whose cancel stops the running lookup task and removes the dialog, so the next
     * showDialog builds a fresh one. Other ids go to super.
     */
    @Override protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case PENDING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(PENDING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action with its icon or removes it, and keeps the
     * refresh entry only when needsRefreshAction is set; a spinner request saved in refreshPending
     * is replayed now that the entry exists. The result comes from the three-argument super
     * variant.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                updateRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again into the same layout once the delayed ad load fires.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the track info lookup and drops the pending item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; the return value is true for handled items or whatever super
     * returns.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item){
        boolean done=false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Intent intent = null;
                // Jumping to the current track needs the service to hold this playlist and a valid
                // cursor; otherwise a "no current track" toast is shown.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isPlaying && index != -1) {
                        intent = new Intent(this, Podcast9946_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast9946_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null)
                    startActivity(intent);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done=true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                done=true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because the expanded playlist rebuilds the
                // adapter, and setupAdapter restores the saved row.
                saveScrollPosition();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast9946");
                Analytics.logEvent("Podcast", "Refresh", null);
                done=true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done=true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done=true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done=true;
                }
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text when the service is prepared,
                // skipping the no_track placeholder text, and appends the current item's URI; for
                // "Ep 2" playing "ep2.mp3" it is the listening_to text for "Ep 2" followed by "
                // ep2.mp3". Without a prepared service it uses buildTrackTitle on the playlist's
                // current item, and falls back to the app name.
                String title = "";
                AudioService service = this.audioService;
                if (service != null && service.isPrepared()) {
                    String displayName = service.getNowPlayingText();
                    if (displayName != null && displayName.length() > 0 &&
                            !displayName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, displayName);
                    }
                    AudioItem current = service.getCurrentItem();
                    if (current != null) {
                        if (title.length() > 0)
                            title += " ";
                        title += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    title = buildTrackTitle(current);
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to,
                            AppInfo.getAppName(this, toolbarColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                done=true;
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                done=true;
                break;
            }
            default:
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is stored on every pause so setupAdapter can restore it later.
     */
    @Override public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog or starts the lookup behind the progress dialog. For
     * TRACK_INFO_DIALOG each of the five sections shows heading, divider and text only when its
     * value is non-empty. For PENDING_TRACK_INFO_DIALOG the task is chosen by item kind: live
     * streams use MediaResolver, assets use AssetTrackInfoTask on an asset file descriptor, and
     * other items use StreamTrackInfoTask, each reporting through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out; scrolling right away would use the old content
                            // height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == PENDING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose URI equals lastBadTrackInfoHtml skips the lookup and
                    // shows the dialog straight away with TrackInfo.empty().
                    if (isNewBadTrackInfo(item.uri)) {
                        pendingItem = item;
                        TrackInfoCallback callbacks = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        MediaResolver resolver = new MediaResolver(callbacks);
                        currentTask = resolver;
                        String[] array = { item.uri };
                        resolver.execute(array);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        currentTask = assetTask;
                        try {
                            String key = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filename;
                            // The asset path joins the playlist folder and the item URI: folder
                            // "podcast" and URI "ep1.mp3" give "podcast/ep1.mp3"; a null or empty
                            // folder uses the URI alone.
                            if (folder == null || "".equals(folder))
                                filename = key;
                            else
                                filename = folder + '/' + key;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            AssetFileDescriptor[] array = { afd };
                            assetTask.execute(array);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Removal is posted rather than done here because this method runs
                                // inside showDialog, so the dialog is removed only after it has
                                // been shown.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PENDING_TRACK_INFO_DIALOG);
                                        Toast.makeText(
                                                Podcast9946.this,
                                                getString(R.string.
                                                                error_could_not_get_track_info,
                                                        item.title), Toast.LENGTH_LONG
                                        ).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callbacks);
                        currentTask = task;
                        String[] array = { item.uri };
                        task.execute(array);
                    }
                }
            } else {
                // With no pending item the dialog is removed on the next UI turn, a not-found
                // toast is shown and an analytics error event is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PENDING_TRACK_INFO_DIALOG);
                            Toast.makeText(
                                    Podcast9946.this,
                                    getString(R.string.
                                            error_track_info_not_found), Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                }
                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * The go-to-current-track entry is visible only while the service holds this playlist and the
     * playlist has a current index.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        if ((item = menu.findItem(R.id.goto_current_track)) != null) {
            boolean isPlaying=false;
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlayingPlaylist && index != -1)
                    isPlaying = true;
            }
            item.setVisible(isPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the set-as-sound menu codes 1 to 3 used by setRingtoneWithPermission. The
     * permission result does not carry the track, so the index comes from pendingTrackIndex. The
     * pending pair is cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        final int MENU_SET_AS_RINGTONE = 1;
        final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
        final int MENU_SET_AS_ALARM_SOUND = 3;
        boolean granted = grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case MENU_SET_AS_RINGTONE:
                if (granted)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_SET_AS_NOTIFICATION_SOUND:
                if (granted)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_SET_AS_ALARM_SOUND:
                if (granted)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: EXPANDED status triggers a fresh expansion from resources and
     * SAVED a load with the one-day age limit; other statuses change nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast9946_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                loadPlaylistFromResources();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read from the live scroll
     * view and stored only while the dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadTrackInfoHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needsRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and starts, then binds, the cache service;
     * starting it first keeps it running after onStop unbinds. If the cache service is still bound
     * it gets the same switchFile and mergeAndDelete calls, in the same order, as on connect.
     * Receivers are registered only while their fields are null, matching onStop, which
     * unregisters and clears them.
     */
    @Override public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBoundFlag && !audioBindRequestedFlag) {
            audioBindRequestedFlag = true;
            Intent intent = new Intent("teldedor.radioafrique.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("teldedor.radioafrique.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast9946_cache.dat");
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.LOADED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.radioafrique.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters all receivers. The adapter loses its cache operations
     * before the cache service is unbound, and requestSave gets the service reference before it is
     * cleared. Cached views are dropped and the refresh spinner collapsed.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast9946_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioServiceBoundFlag) {
            unbindService(audioServiceConnection);
            audioServiceBoundFlag = false;
            audioBindRequestedFlag=false;
        }

        ItemActions adapter = (ItemActions) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheOperations(null);
        }
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView=null;
        seekBar=null;
        stopRefreshProgress();

    }

    /**
     * A swatch color of -1 is ignored and the previous value kept.
     */
    @Override protected void onToolbarSwatchReady(int
            swatchMainColor,
            int swatchTextColor)
    {

        if (swatchMainColor != -1)
            toolbarSwatch = swatchMainColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
            if (order == null) {
                if (playlist != null)
                    order = playlist.shuffleMode;
                else if (audioService != null) {
                    order = audioService.getShuffleMode();
                }
                else
                    order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        return order;
    }

    /**
     * Asks the manager to load Podcast9946_playlist.json if it is no older than maxAgeMillis; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("teldedor.radioafrique.Podcast9946.PlaylistManager.action.LOAD",
                null, this, Podcast9946_PlaylistManager.class);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME",
                "Podcast9946_playlist.json");
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes a playlist carrying only id, source, modes and episode class through
     * setCurrentPlaylist before starting EXPAND, so the manager gets these settings together with
     * the four resource array ids. It asks for the result to be saved to the JSON file and starts
     * the refresh spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("teldedor.radioafrique.Podcast9946.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast9946_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast9946/podcast_playlist_11";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "teldedor.radioafrique.Podcast9946_Episode";
        Podcast9946_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast9946_track_files);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast9946_track_titles);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast9946_track_descriptions);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast9946_track_types);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Podcast9946_playlist.json");
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a user grant checked with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not live, and, for the ringtone type only, that the device has a phone; each
     * failure shows its own toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the type. On a device without telephony a notification sound passes
     * while a ringtone is refused.
     */
    private void setAsRingtone(int trackIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream, getRingtoneTypeName(type)
                                ),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("teldedor.radioafrique.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        String retVal = "Podcast";
        return retVal.toLowerCase() + "_event";
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True when the URI is non-null and differs from lastBadTrackInfoHtml; a null URI gives false.
     */
    private boolean isNewBadTrackInfo(String http) {
        return http != null && !http.equals(lastBadTrackInfoHtml);
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Checks that a file of the audio cache exists on disk
    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        // Needs a service and a non-empty name, then checks the path the cache service builds for
        // that name.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * The time view is looked up on first use and then reused.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Starts a new sync task each time; an earlier task keeps running and is no longer reachable
     * through syncTask.
     */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        if (syncTask != null)
            syncTask.execute(new Void[0]);
    }

    // Hands the given playlist to the audio service, keeping the track the service is on
    private void updateServicePlaylist(Playlist playlist) {
        // Gives the service a playlist while keeping its place. When the service already holds a
        // different object, it must be the same playlist or nothing changes. The service's index
        // is reused if it still points at the item the service reports as current; otherwise that
        // item is searched for in the new playlist, first as an item and then by URI. If the index
        // is -1 and the item has URI "ep5.mp3" at row 4, the new cursor becomes 4. The service's
        // playback state is copied before the handover.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Look for the same item first, then for the same URI
                            index = playlist.indexOf(item);
                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Moves the playlist cursor, then plays the adapter's item at that index once the service is
     * bound. The PLAY intent carries the index and, when the cache service knows the track, a
     * SEEK_TO position from its stored progress, 0 included, so playback resumes where it stopped.
     * If the audio service is not marked bound, it is bound again with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        ItemActions adapter = (ItemActions) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", progress);
            }
            startService(intent);

            // Force the title view to be looked up at next update
            titleView=null;
            if (!audioServiceBoundFlag) {
                audioBindRequestedFlag = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Saves the request, then shows a rationale whose OK opens the system write-settings screen
     * for this package with WRITE_SETTINGS_REQUEST; onActivityResult resumes from there. Cancel or
     * dismissal clears the saved request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:teldedor.radioafrique"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionRationale(message, clickListener, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's private preferences, row 0 if
     * none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleRow = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleRow);
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index. commit writes synchronously, so the value is in place before the next
     * restoreScrollPosition.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and is stored as row 0.
            int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == RecyclerView.NO_POSITION)
                firstVisibleRow = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent is sent, so the
     * manager finds it when it handles the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("teldedor.radioafrique.Podcast9946.PlaylistManager.action.SAVE",
                null, this, Podcast9946_PlaylistManager.class);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Podcast9946_playlist.json");
        Podcast9946_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies a repeat mode to the service and playlist and stores its name under REPEAT_MODE in
     * the "teldedor.radioafrique.SoundBoardActivity" preferences. The toast is shown only for a
     * non-empty message; the options menu passes null, so its changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode
                                       mode, String toastMessage)
    {
        AudioService service = audioService;
        if (service != null)
            service.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences pref = getSharedPreferences("teldedor.radioafrique.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Saves the request and checks storage permission. Without it the system request is made,
     * directly or after a rationale dialog, with the set-as-sound code as request code so
     * onRequestPermissionsResult can map the result back to a ringtone type. With the permission
     * already held it calls setAsRingtone at once and clears the saved request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
                ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast9946.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionRationale(message, clickListener, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            final int MENU_SET_AS_RINGTONE = 1;
            final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
            final int MENU_SET_AS_ALARM_SOUND = 3;

            switch (requestCode) {
                case MENU_SET_AS_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_AS_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_AS_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * shown after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist and, if bound,
     * the cache service, then restores the scroll row. With a playlist and a service, an auto-play
     * track is played when the service is stopped, or paused on a different playlist, since &&
     * binds tighter than ||; the index is then cleared. Without an auto-play index, nothing more
     * happens unless autoPlayPending is set, in which case row 0 is played under the same
     * condition.
     */
    private void setupAdapter() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ItemActions(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast9946));
        } else {
            ItemActions adapter = (ItemActions) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheOperations(cacheService);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * One listener serves OK and Cancel, which tell themselves apart by the button code;
     * dismissing the dialog calls cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(
                this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton
                (android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the running task and pending item at once, then on the UI thread removes the progress
     * dialog, stores the dialog texts and shows TRACK_INFO_DIALOG. Real info, meaning anything
     * other than the TrackInfo.empty() reference, adds the stream title after two line separators
     * and a five-line status block with online state, listeners and bitrate. Artist, album and
     * year are cleared, the description comes from the item and the scroll offset resets to 0.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PENDING_TRACK_INFO_DIALOG);

                    String shoutcast;
                    if (info != null && info != TrackInfo.empty()) {

                        String buffer;
                        String newLine = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                            buffer = item.title + newLine + newLine + info.getStreamTitle();
                        else
                            buffer = item.title;
                        trackInfoTitle = buffer;

                        int currCount = info.currentListeners;
                        int peakCount = info.peakListeners;
                        int maxCount = info.maxListeners;
                        int bitRate = info.bitrate;
                        int onlineStatus = R.string.metadata_status_online;
                        // An online value of 0 selects the offline text; any other value counts as
                        // online.
                        if (info.online == 0)
                            onlineStatus = R.string.metadata_status_offline;
                        shoutcast = getString(onlineStatus) + newLine +
                                getString(R.string.metadata_current_listeners, currCount,
                                        info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, peakCount) + newLine +
                                getString(R.string.metadata_max_listeners, maxCount) + newLine +
                                getString(R.string.metadata_bitrate, bitRate);
                    } else {
                        String buffer;
                        buffer = item.title;
                        trackInfoTitle = buffer;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    int scrollTo = 0;
                    trackInfoScrollY = scrollTo;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    String tab = "Show Track Info";
                    String category = "Podcast";
                    boolean isNewBad = isNewBadTrackInfo(item.uri);
                    String action;
                    if (isNewBad) {
                        action = "Valid 7.html";
                    } else
                        action = "Invalid 7.html";
                    Analytics.logEvent(category, tab, action);

                }
            });
        }
    }

    /**
     * Expands the refresh entry's action view, which serves as the spinner, and clears the pending
     * flag.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshPending=false;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending=false;
    }

    /**
     * Starts the spinner now if the refresh entry exists, otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void updateRefreshProgress() {
        if (refreshMenuItem != null) {
            startRefreshProgress();
        } else {
            refreshPending = true;
        }
    }

    /**
     * On connection the service reference is taken from the binder. When the service already holds
     * a non-empty copy of the same playlist, that object replaces this screen's and goes to the
     * adapter, so both share one cursor and state; when it holds none or an empty one, it gets
     * this playlist. A different non-empty playlist is left alone. A cache sync and any pending
     * auto-play follow, with autoPlayTrack taking precedence over autoPlayPending.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBoundFlag = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(true);

                        ItemActions adapter = (ItemActions)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                }
                startCacheSync();

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show the go-to-current-track entry now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBoundFlag = false;
        }
    };

    /**
     * On connection the cache service gets the same switchFile and mergeAndDelete calls, in the
     * same order, as onStart; it is then given to the adapter and a sync is started. On
     * disconnection the adapter loses its cache operations so rows stop querying the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast9946_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlayWhenReady(true);
            }
            ItemActions adapter = (ItemActions) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheOperations(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSource = null;
            ItemActions adapter = (ItemActions) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheOperations(null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Moves the seek bar along while a track is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(Podcast9946.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Broadcasts are ignored unless the service holds this playlist. Errors replace the track
     * title, state changes redraw the list, and position changes move the seek bar and time text
     * when the seek bar exists.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean result = isPlayingThisPlaylist();
            if (!result)
                return;

            if ("teldedor.radioafrique.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            } else if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("teldedor.radioafrique.extra.STATE");
                intent.getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "teldedor.radioafrique.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast only for URIs in this playlist. LOADED
     * for either cache file name restarts the sync and redraws. ERROR shows the message when it is
     * non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast9946.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (fileName != null && (
                        fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast9946_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                    Toast.makeText(Podcast9946.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's published playlist with repeat OFF and the current
     * playback order, hand it to the service through updateServicePlaylist and rebuild the
     * adapter; only LOADED saves it again. isStartup is computed before the field changes: it is
     * false without a service or when the service holds some other playlist, and true when the
     * service holds none or this one. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service also gets the new playlist if it has none or plays the old one
                boolean isStartup = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isStartup = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast9946_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    setupAdapter();
                    savePlaylist();

                    if (isStartup) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isStartup = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isStartup = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast9946_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    setupAdapter();

                    if (isStartup) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("teldedor.radioafrique.Podcast9946.PlaylistManager.broadcast.ERROR".equals(action)) {

                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant; only ERROR_EXPANDING stops the spinner.
                String statusName = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radioafrique.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("teldedor.radioafrique.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     *  An AsyncTask to synchronize the cache items in a Playlist to the current state of the
     *  AudioCacheService.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = Podcast9946.this.playlist;
            AudioCacheService cacheService = Podcast9946.this.cacheService;
            AudioService audioService = Podcast9946.this.audioService;
            boolean changed=false;
            if (playlist != null && cacheService != null) {

                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isQueueEnabled();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item for comparison.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step so onStop's cancel ends the scan
                    // between tracks.
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (cacheService.hasEntry(trackId)) {
                                CacheItem cacheItem = cacheService.getItem(trackId);
                                if (cacheItem.complete) {
                                    boolean isExisting = cacheEnabled
                                            && cachedFileExists(cacheService, cacheItem.fileName);
                                    if (!isExisting) {
                                        cacheService.setComplete(trackId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isExisting = cacheEnabled
                                            && cachedFileExists(cacheService, cacheItem.fileName);
                                    if (isExisting)
                                        cacheService.setComplete(trackId, true);
                                    else
                                        cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive())
                                        cacheService.downloadFile(item.uri, false);
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrent)) {
                                    cacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    cacheService.setStatus(
                                            trackId,
                                            streaming
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING
                                    );
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: complete entries with an
                    // existing file and incomplete entries not in DOWNLOADED state are skipped by
                    // continue, and every other entry counts as a change.
                    int count = playlist.size();
                    changed = false;
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            if (cacheService.hasEntry(trackId)) {
                                CacheItem cacheItem = cacheService.getItem(trackId);
                                if (cacheItem.complete) {
                                    if (cacheEnabled && cachedFileExists(cacheService, cacheItem.fileName))
                                        continue;
                                    cacheService.setComplete(trackId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && cachedFileExists(cacheService, cacheItem.fileName))
                                        cacheService.setComplete(trackId, true);
                                    else
                                        cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The boxed result says whether any entry changed; the list is redrawn only then, and not
         * after a cancel.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
