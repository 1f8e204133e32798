/*
 * Shows a podcast's track list in a RecyclerView and turns list actions into requests to an audio
 * playback service, an audio cache service and a playlist manager service. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves state, unbinds the
 * services and unregisters the receivers, so the bindings and receivers exist between those two
 * calls. The playlist is either built at once from resource arrays in onCreate or loaded or
 * expanded by the playlist manager, whose broadcast swaps it in, hands it to the audio service
 * through syncPlaylistWithService and redraws the rows through refreshList. The per-track context
 * menu drives playback, downloads, cache deletion, sharing, a two-step track info dialog and
 * ringtone assignment behind a settings-then-storage permission chain. CacheRefreshTask reconciles
 * the cache's per-track states with playback and with the files on storage in the background.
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own listener for the transport buttons through onClick, for row taps through
 * onTrackClick and for row context menus through onCreateTrackContextMenu; refreshList passes this
 * activity three times to the ItemActions constructor.
 */
public class Podcast25176 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuListener, ItemActions.ItemClickListener, ItemActions.ItemLongPressListener {

    /**
     * Extra put on the play intent in playFromIndex, carrying the resume position that the cache
     * service stored for the track; it is added only when that stored value is 0 or more.
     */
    private static final String EXTRA_SEEK_TO = "teldedor.radioafrique.extra.SEEK_TO" ;

    /**
     * Written to audioService.playerType and to the PLAYER_TYPE extra of the start and play
     * intents built in this class, so every request from this screen is marked with the same
     * player type.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 2 ;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism.
     * DIALOG_GETTING_TRACK_INFO is a spinner shown while a background task fetches details;
     * showTrackInfo then removes it and opens DIALOG_TRACK_INFO with the result.
     */
    private static final int DIALOG_TRACK_INFO = 2 ;
    private static final int DIALOG_GETTING_TRACK_INFO = 3 ;

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * and saveWithPermission; each one stands for a RingtoneManager type (ringtone, notification
     * sound, alarm sound).
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1 ;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2 ;
    private static final int REQUEST_PERMISSION_ALARM = 3 ;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult reacts to this code alone and passes all others straight to the superclass.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_PERMISSION = 50 ;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; the pending-fetch key
     * stores a Parcelable AudioItem, the other two store strings.
     */
    private static final String LAST_BAD_7HTML_KEY = "LastBad7Html" ;
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo" ;
    private static final String STATUS_KEY = "StatusText" ;

    /**
     * Preference key under which setRepeatMode stores the repeat mode's enum name, so the value
     * can be turned back into the enum with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE" ;

    /**
     * 86,400,000 ms, i.e. 24 hours, sent as the MAX_AGE extra of a playlist load; onCreate sends 0
     * instead while a track info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L ;

    /**
     * Group ids of the track context menu. onCreateTrackContextMenu adds each entry with one of
     * these as its group and the track index as its item id, so the values must stay distinct from
     * one another for onContextItemSelected to tell the actions apart.
     */
    private static final int GROUP_RINGTONE = 1 ;
    private static final int GROUP_NOTIFICATION = 2 ;
    private static final int GROUP_ALARM = 3 ;

    private static final int GROUP_SHARE = 4 ;
    private static final int GROUP_TRACK_INFO = 6 ;

    private static final int GROUP_PLAY = 15 ;
    private static final int GROUP_DOWNLOAD_PLAY = 11 ;
    private static final int GROUP_DOWNLOAD_ONLY = 12 ;
    private static final int GROUP_DOWNLOAD_CANCEL = 13 ;
    private static final int GROUP_STREAM_ONLY = 14 ;
    private static final int GROUP_PAUSE = 16 ;
    private static final int GROUP_STOP = 17 ;
    private static final int GROUP_REWIND = 18 ;
    private static final int GROUP_DELETE_CACHED = 19 ;

    /**
     * -1 means no permission flow is pending. Otherwise the field holds one of the
     * REQUEST_PERMISSION_* codes, and pendingTrackIndex holds the track index.
     */
    private int pendingRequestCode = -1 ;
    private int pendingTrackIndex = -1 ;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentNavigator parentResolver = new AndromoActivity.ParentNavigator() ;

    /**
     * Filled from the binder in audioConnection.onServiceConnected and set back to null in
     * onDestroy, so code that can run before the binding connects checks it for null first.
     */
    private AudioService audioService ;

    /**
     * Each receiver is created and registered with broadcastManager in onStart only when its field
     * is null, and unregistered and nulled in onStop, which keeps a receiver from being registered
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver ;
    private AudioServiceReceiver audioServiceReceiver ;
    private AudioCacheServiceReceiver cacheReceiver ;
    private SetRingtoneReceiver ringtoneReceiver ;

    private LocalBroadcastManager broadcastManager ;

    private PlayerType playbackType = PlayerType.STREAM ;

    private AudioCacheService cacheService ;

    /**
     * Holds the most recent CacheRefreshTask; a new task is started whenever either service
     * connects or the cache reports a LOADED file, and onStop cancels the one held here.
     */
    private CacheRefreshTask cacheTask ;

    /**
     * Filled from AppInfo.getAppId in onCreate and passed to AppInfo.getAppName to build the
     * fallback share text.
     */
    int themeIndex = -1  ;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none.
     * audioConnection or refreshList plays it and then resets it to -1, so it plays once per
     * launch.
     */
    private int autoPlayTrack = -1 ;

    /**
     * When set, the first track is played once the service and playlist are both present; onCreate
     * clears it, and the code that acts on it clears it again after use.
     */
    private boolean needsAutoPlay ;

    /**
     * Bound means the connection callback has run; pending means bindService has been called.
     * onStart binds only when both are false, so a bind already in flight is not repeated; onStop
     * clears both after unbinding.
     */
    private boolean audioBound = false ;
    private boolean audioBindPending = false ;
    private boolean cacheBound ;
    private boolean cacheBindPending ;

    /**
     * Whether the refresh menu item is kept; it is true when the playlist comes from the playlist
     * manager and is saved with the instance state.
     */
    private boolean needRefresh ;

    protected RecyclerView recyclerView ;

    protected LinearLayoutManager layoutManager ;

    /**
     * Remembers that a refresh animation was asked for while refreshItem was still null;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady ;

    /**
     * Last status or error text shown in the track title view; kept so onCreate can show it again
     * after recreation.
     */
    private String statusText ;
    private MenuItem refreshItem ;

    private int x = -536870913, y = -536870913 ;

    private TextView titleView ;

    private SeekBar seekBar ;

    private TextView currentTimeView ;

    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast behind it.
     */
    private Toast toast = null ;

    /**
     * Feature switches read by onContextItemSelected and onCreateTrackContextMenu; a context menu
     * group acts only when its switch is true.
     */
    private boolean ringtoneEnabled = false ;
    private boolean notificationEnabled = false ;
    private boolean alarmEnabled = false ;
    private boolean shareEnabled = true ;
    private boolean shareMenuEnabled = true ;

    /**
     * Visibility to apply on the next blink; the runnable below applies it to the current-time
     * view and then flips it, so successive runs alternate visible and invisible.
     */
    private boolean timeVisible = false ;
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE ) ;
                timeVisible = !timeVisible ;
            }
        }
    } ) ;

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition() ;
                    // A position of -1 means the service has none; the bar still receives the
                    // value, and the time label shows "0:00" instead of a formatted position.
                    if ( position != -1 ) {
                        seekBar.setProgress( position ) ;
                        setCurrentTimeText( TimeFormatter.format( position ) ) ;
                    }
                    else {
                        seekBar.setProgress( position ) ;
                        setCurrentTimeText( "0:00" ) ;
                    }

                    // The runnable reposts itself with a 1000 ms delay only while the service is
                    // playing, so the update loop ends by itself once playback pauses or stops.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( Podcast25176.this.progressUpdater, 1000L ) ;
                    }
                }
            }
        }
    } ;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it can touch dialogs and views even when the track info callbacks run elsewhere.
     */
    private final Handler mainHandler = new Handler() ;

    private AudioCacheOperations fetchTask ;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and they are saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo ;
    private View trackInfoView ;

    String trackTitle ;
    String trackAlbum ;
    String trackArtist ;
    String trackYear ;
    String trackShoutcast ;
    String trackDescription ;

    /**
     * Item whose details are being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * so onPrepareDialog knows what to fetch, saved in the instance state so a fetch restarts
     * after recreation, and cleared when the result is shown or the spinner is cancelled.
     */
    AudioItem pendingAudioItem ;

    TrackInfoTask trackInfoTask ;

    /**
     * Scroll offset of the dialog's description, captured in onSaveInstanceState and applied again
     * in onPrepareDialog.
     */
    int trackInfoScrollY ;

    /**
     * Compared by isNewBadHtml against a track uri and restored from the saved state; volatile so
     * a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml ;

    /**
     * Display rotation read at the end of onCreate; stays -1 when no display is returned.
     */
    private int displayRotationValue = -1 ;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * selects the load path in onCreate and onRestart and makes onStop save the playlist.
     */
    private boolean playlistExpandable ;

    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance ;

    /**
     * Toolbar colour taken from the swatch callback; a swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor ;

    /**
     * Tracks shown by the list. It is replaced wholesale by PlaylistManagerReceiver and may be the
     * same object that the audio service and the adapter hold, so index changes made by one are
     * seen by the others.
     */
    private Playlist playlist ;

    /**
     * Static switch that decides whether the download entries are offered in the track context
     * menu.
     */
    private static boolean downloadEnabled = true ;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Android treats PendingIntents with equal
     * request codes and equal intents (extras ignored) as the same one, and flags 0 keeps the
     * existing extras, so callers pass a fresh code, as GROUP_DOWNLOAD_PLAY does with
     * IdGenerator.next(), to keep each track's index and title.
     */
    static PendingIntent pendingPlayIntent( Context context, Playlist playlist, int index, String title, int requestCode ) {
        Intent playIntent = buildPlayIntent( context, playlist, index, title ) ;

        return PendingIntent.getService( context, requestCode, playIntent, 0 ) ;
    }

    /**
     * Builds the service PLAY intent for a track: index, player type, playlist id when there is a
     * playlist, the playlist manager's action prefix, the title when non-empty, and a nested
     * PendingIntent that starts the playlist manager's load of the saved JSON file.
     */
    private static Intent buildPlayIntent( Context context, Playlist playlist, int index, String title ) {
        Intent intent = new Intent( "teldedor.radioafrique.audio.action.PLAY", null, context, AudioService.class ) ;

        intent.putExtra( "teldedor.radioafrique.extra.TRACK_INDEX", index ) ;
        intent.putExtra( "teldedor.radioafrique.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST ) ;
        if ( playlist != null ) {
            intent.putExtra( "teldedor.radioafrique.extra.PLAYLIST_ID", playlist.id ) ;
        }

        intent.putExtra( "teldedor.radioafrique.extra.PLAYLIST_MANAGER_PREFIX", Podcast25176_PlaylistManager.getActionPrefix() ) ;
        if ( title != null && !title.isEmpty() ) {
            intent.putExtra( "teldedor.radioafrique.extra.TITLE", title ) ;
        }

        // The nested load request gets its own IdGenerator value as request code so it is not
        // merged with an earlier PendingIntent of the same shape.
        Intent loadIntent = Podcast25176_PlaylistManager.createLoadIntent( context, "Podcast25176_playlist.json" ) ;
        PendingIntent pendingIntent = PendingIntent.getService( context, IdGenerator.next(), loadIntent, 0 ) ;

        intent.putExtra( "teldedor.radioafrique.extra.PLAYLIST_LOAD_INTENT", pendingIntent ) ;

        return intent ;
    }

    /**
     * Builds share text of the form "title (album, artist, date) uri" and wraps it in the
     * listening_to string. Example: title "Ep1", no album, artist "Host", no date, uri "ep1.mp3"
     * gives "Ep1 (Host) ep1.mp3". A date is added only when DateParser returns a value, formatted
     * as an abbreviated date.
     */
    private String describeItem( AudioItem item ) {
        String description = "" ;
        if ( item != null ) {
            String title = item.title ;
            if ( title != null && title.length() > 0 ) {
                String album = item.album ;
                String artist = item.artist ;
                String date = item.date ;

                boolean hasAlbum = ( album != null && album.length() > 0 ) ;
                boolean hasArtist = ( artist != null && artist.length() > 0 ) ;
                boolean hasDate = ( date != null && date.length() > 0 ) ;

                if ( hasAlbum || hasArtist || hasDate ) {
                    title += " (" ;

                    // Album comes first; artist and date follow it, each preceded by ", ". Without
                    // an album the artist leads, and without both the formatted date stands alone
                    // inside the brackets.
                    if ( hasAlbum ) {
                        title += album ;
                        if ( hasArtist ) {
                            title += ", " + artist ;
                        }
                        if ( hasDate ) {
                            Date releaseDate = DateParser.parse( date ) ;
                            if ( releaseDate != null ) title += ", " + DateUtils.formatDateTime( this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ) ;
                        }
                    }
                    else if ( hasArtist ) {
                        title += artist ;
                        if ( hasDate ) {
                            Date releaseDate = DateParser.parse( date ) ;
                            if ( releaseDate != null ) title += ", " + DateUtils.formatDateTime( this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ) ;
                        }
                    }
                    else if ( hasDate ) {
                        Date releaseDate = DateParser.parse( date ) ;
                        if ( releaseDate != null ) title += DateUtils.formatDateTime( this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL ) ;
                    }

                    title += ")" ;
                }

                if ( title.length() > 0 ) {
                    title += " " ;
                }

                // The uri is always appended after a space, so the shared text carries the link to
                // the track itself.
                title += item.uri ;

                description += title ;
            }
            else {
                // Without a title the description is just the uri; with neither, or with a null
                // item, it stays empty before being wrapped.
                String uri = item.uri ;
                if ( uri != null && uri.length() > 0 ) {
                    description = item.uri ;
                }
            }
        }

        return getString( R.string.listening_to, description ) ;
    }

    /**
     * Stores the action and track index first because the answer may come later through a dialog
     * or onRequestPermissionsResult. Without WRITE_EXTERNAL_STORAGE it asks for it, with a
     * rationale dialog when the system wants one; with it granted it applies the sound at once and
     * clears the pending pair.
     */
    private void saveWithPermission( int requestCode, int trackIndex ) {
        pendingRequestCode = requestCode ;
        pendingTrackIndex = trackIndex ;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showPermissionDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive button requests the permission with the
                                        // stored pendingRequestCode, so the result arrives in
                                        // onRequestPermissionsResult under the original action.
                                        ActivityCompat.requestPermissions( Podcast25176.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode ) ;
                                        break ;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other button, and the cancel listener below, clear
                                        // the pending pair so a later settings result does not
                                        // replay an abandoned request.
                                        pendingRequestCode = -1 ;
                                        pendingTrackIndex = -1 ;
                                        break ;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingRequestCode = -1 ;
                                pendingTrackIndex = -1 ;
                            }
                        }
                ) ;
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode ) ;
            }
        }
        else {
            // Permission has already been granted

            switch ( requestCode ) {
                // Each request code maps onto the matching RingtoneManager type; any other code
                // only clears the pending pair.
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE ) ;
                    break ;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION ) ;
                    break ;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM ) ;
                    break ;
            }

            pendingRequestCode = -1 ;
            pendingTrackIndex = -1 ;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expanding the resource arrays.
     */
    private void loadPlaylist( long maxAge ) {
        Intent intent = new Intent( "teldedor.radioafrique.Podcast25176.PlaylistManager.action.LOAD", null, this, Podcast25176_PlaylistManager.class ) ;

        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Podcast25176_playlist.json" ) ;
        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge ) ;

        startService( intent ) ;
    }

    /**
     * Final step of a track info fetch, called from the fetch callbacks and error paths. It clears
     * the task and pending item at once, so a state save afterwards does not restart the fetch,
     * and posts the dialog work to mainHandler so it runs on the main thread.
     */
    private void showTrackInfo( final AudioItem item, final TrackInfo info ) {
        trackInfoTask = null ;
        pendingAudioItem = null ;

        if ( mainHandler != null ) {
            mainHandler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( DIALOG_GETTING_TRACK_INFO ) ;

                    String shoutcast = "" ;
                    // Stream details are built only for a real result; the error paths pass
                    // TrackInfo.empty(), which leaves just the item's own title.
                    if ( info != null && info != TrackInfo.empty() ) {
                        String lineSeparator = System.getProperty( "line.separator" ) ;

                        // Example: item title "Morning show" and stream title "Song A" give
                        // "Morning show", a blank line, then "Song A"; an empty stream title
                        // leaves the item title alone.
                        trackTitle = ( info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title ) ;

                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, separated by
                        // the system line separator.
                        shoutcast += getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator
                                + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + lineSeparator
                                + getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineSeparator
                                + getString( R.string.metadata_max_listeners, info.maxListeners ) + lineSeparator
                                + getString( R.string.metadata_bitrate, info.bitrate ) ;
                    }
                    else {
                        trackTitle = item.title ;
                    }

                    trackShoutcast = shoutcast ;
                    // Artist, album and year are cleared because this path never fills them;
                    // onPrepareDialog then hides those sections.
                    trackArtist = "" ;
                    trackAlbum = "" ;
                    trackYear = "" ;
                    trackDescription = item.description ;
                    trackInfoScrollY = 0 ;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true ;
                    showDialog( DIALOG_TRACK_INFO ) ;

                    // The analytics label depends on whether the track uri differs from
                    // lastBadHtml.
                    String bad7Html = "Invalid 7.html" ;
                    if ( isNewBadHtml( item.uri ) ) {
                        bad7Html = "Valid 7.html" ;
                    }

                    Analytics.logEvent( "Podcast", "Show Track Info", bad7Html ) ;
                }
            } ) ;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; when lastBadHtml is null every
     * non-null uri counts as new, and a null uri never does.
     */
    private boolean isNewBadHtml( String uri ) {
        return ( uri != null && ( !uri.equals( lastBadHtml ) ) ) ;
    }

    /**
     * Applies the mode to the service, to the current playlist and to stored preferences; commit
     * writes synchronously. A toast is shown only for a non-empty message, so the menu entries,
     * which pass null, change the mode silently.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( mode ) ;
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode ;
        }

        SharedPreferences prefs = getSharedPreferences( "teldedor.radioafrique.SoundBoardActivity", Context.MODE_PRIVATE ) ;
        if ( prefs != null ) {
            SharedPreferences.Editor prefsEdit = prefs.edit() ;
            if ( prefsEdit != null ) {
                prefsEdit.putString( REPEAT_MODE_KEY, mode.name() ) ;
                prefsEdit.commit() ;
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast( message ) ;
        }
    }

    /**
     * Creates the Toast on first use and afterwards only changes its text and shows it again, so
     * repeated calls never stack toasts.
     */
    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT ) ;
            }

            if ( toast != null ) {
                toast.setText( message ) ;
                toast.show() ;
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value; the
     * cancel listener covers closing the dialog with back or by touching outside it.
     */
    private void showPermissionDialog( String description, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( description )
            .setPositiveButton(android.R.string.ok, onClickListener )
            .setNegativeButton(android.R.string.cancel, onClickListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show() ;
    }

    /**
     * Stores the action and index, then on OK opens the system screen that lets the user allow
     * this app to modify system settings, for this package, with
     * REQUEST_SYSTEM_SETTINGS_PERMISSION. onActivityResult picks the pending pair up again and
     * continues with the storage permission step.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int index ) {
        pendingRequestCode = requestCode ;
        pendingTrackIndex = index ;

        showPermissionDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS ) ;
                                intent.setData( Uri.parse( "package:teldedor.radioafrique" ) ) ;
                                startActivityForResult( intent, REQUEST_SYSTEM_SETTINGS_PERMISSION ) ;

                                break ;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1 ;
                                pendingTrackIndex = -1 ;
                                break ;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1 ;
                        pendingTrackIndex = -1 ;
                    }
                }
        ) ;
    }

    /**
     * Stores the text so it can be saved and restored, then writes it into the track title view.
     * The view is looked up lazily and cached; playFromIndex and onStop null the cache so the next
     * call looks it up again.
     */
    private void setStatusText( String status ) {
        statusText = status ;

        if ( titleView == null ) {
            titleView = ( TextView ) findViewById( R.id.track_title ) ;
        }

        if ( titleView != null ) {
            titleView.setText( status ) ;
        }
    }

    /**
     * Same lazy lookup and caching for the current-time view; nothing is written while the layout
     * has no such view.
     */
    private void setCurrentTimeText( String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = ( TextView ) findViewById( R.id.time_current ) ;
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText( text ) ;
        }
    }

    /**
     * True only when there is a service, a non-empty file name and a file at the path the service
     * gives for that name.
     */
    private boolean cachedFileExists( AudioCacheService service, String fileName ) {
        return ( service != null && fileName != null && fileName.length() > 0
                && new File( service.getFilePath( fileName ) ).exists() ) ;
    }

    /**
     * Makes the index current in the playlist, takes the item from the adapter, hands the playlist
     * to the service and sends a PLAY intent with the index and any stored resume position.
     * Without an adapter item or a bound service only the playlist index changes.
     */
    private void playFromIndex( int index ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( index ) ;
        }

        AudioItem item = null ;
        ItemActions adapter = ( ItemActions ) recyclerView.getAdapter() ;
        if ( adapter != null ) {
            item = adapter.getItem( index ) ;
        }

        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist ) ;
            audioService.playerType = PLAYER_TYPE_PLAYLIST ;
            audioService.setPlayWhenReady( true ) ;

            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() ) ;

            playIntent.putExtra( "teldedor.radioafrique.extra.TRACK_INDEX", index ) ;
            if ( cacheService != null ) {
                // Example: a stored value of 95000 for the track's uri is sent as EXTRA_SEEK_TO
                // 95000; a negative value means nothing stored and the extra is omitted.
                int resumePosition = cacheService.getProgress( item.uri ) ;
                if ( resumePosition >= 0 ) {
                    playIntent.putExtra( EXTRA_SEEK_TO, resumePosition ) ;
                }
            }

            startService( playIntent ) ;

            // Drops the cached title view so the next setStatusText looks it up again.
            titleView = null ;

            // When the service is not bound yet, binding with the same intent makes
            // audioConnection run, which also handles auto play and refreshes cache states.
            if ( !audioBound ) {
                audioBindPending = true ;
                bindService( playIntent, audioConnection, Context.BIND_AUTO_CREATE ) ;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and for TYPE_RINGTONE a device with telephony. Each failure shows its own
     * toast; success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone( int index, int type ) {
        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem item = null ;

                if ( playlist.isValidIndex( index ) ) {
                    item = playlist.getItem( index ) ;
                }

                if ( item != null ) {
                    if ( item.type.isLive() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show() ;
                    }
                    else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show() ;
                    }
                    else {
                        Intent intent = new Intent( this, SetRingtoneService.class ) ;
                        intent.putExtra( "teldedor.radioafrique.SetRingtoneService.AUDIO_ITEM", item ) ;
                        intent.putExtra( "teldedor.radioafrique.SetRingtoneService.AUDIO_FOLDER", playlist.folder ) ;
                        intent.putExtra( "teldedor.radioafrique.SetRingtoneService.RINGTONE_TYPE", type ) ;

                        startService( intent ) ;
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show() ;
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
            }
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show() ;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int type ) {
        int resourceId = 0 ;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone ;
                break ;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound ;
                break ;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound ;
                break ;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type ) ;
        }

        return getString( resourceId ) ;
    }

    /**
     * Returns the lower-cased activity type followed by "_event", i.e. "podcast_event".
     */
    private static String eventName() {
        return ( "Podcast" ).toLowerCase() + "_event" ;
    }

    /**
     * Counts a device as having telephony unless it reports PHONE_TYPE_NONE; when no
     * TelephonyManager is returned it also answers true. A Wi-Fi-only tablet reporting NONE gets
     * false, and setAsRingtone then refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE ) ;
        return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) ;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ;
    }

    /**
     * Takes the service from the binder. With a playlist loaded: if the service has no tracks it
     * receives ours; if it holds the same playlist, ours is replaced by the service's instance and
     * given to the adapter; any other playlist in the service is left alone. Then cache states are
     * refreshed, one-shot auto play runs and the menu is rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            ServiceBinder binder = ( ServiceBinder ) service ;
            audioService = ( AudioService ) binder.serviceReference.get() ;
            audioBound = true ;

            if ( playlist != null && audioService != null ) {
                Playlist currentPlaylist = audioService.getPlaylist() ;
                if ( currentPlaylist == null || currentPlaylist.size() == 0 ) {
                    audioService.setPlaylist( playlist ) ;
                    audioService.playerType = PLAYER_TYPE_PLAYLIST ;
                    audioService.setPlayWhenReady( true ) ;
                }
                else if ( playlist.isSamePlaylist( currentPlaylist ) ) {
                    // Adopting the service's instance makes the list and the service share one
                    // object, so the current index and state the service keeps are the ones the
                    // rows show.
                    playlist = currentPlaylist ;
                    audioService.playerType = PLAYER_TYPE_PLAYLIST ;
                    audioService.setPlayWhenReady( true ) ;

                    ItemActions adapter = ( ItemActions ) recyclerView.getAdapter() ;
                    if ( adapter != null ) {
                        adapter.setPlaylist( currentPlaylist ) ;
                    }
                }

                cacheTask = new CacheRefreshTask() ;
                if ( cacheTask != null ) {
                    cacheTask.execute() ;
                }

                // An explicit track from the launching intent takes precedence over playing the
                // first track; both requests are cleared so neither runs twice.
                if ( autoPlayTrack >= 0 ) {
                    playFromIndex( autoPlayTrack ) ;

                    autoPlayTrack = -1 ;
                    needsAutoPlay = false ;
                }
                else if ( needsAutoPlay ) {
                    playFromIndex( 0 ) ;

                    needsAutoPlay = false ;
                }
            }

            // goto_current_track depends on audioService, so the options menu is invalidated to
            // re-run onPrepareOptionsMenu.
            supportInvalidateOptionsMenu() ;
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            audioBound = false ;
        }
    };

    /**
     * On connection the cache service is pointed at the shared cache file, entries from this
     * screen's own cache file are merged into it and that file is removed; onStart repeats the
     * same two calls when the service is already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            ServiceBinder binder = ( ServiceBinder ) service ;
            cacheService = ( AudioCacheService ) binder.serviceReference.get() ;
            cacheBound = true ;

            cacheService.switchFile( "audio_cache.dat" ) ;
            cacheService.mergeAndDelete( "Podcast25176_cache.dat" ) ;

            // When the service is playing this playlist, it is told to play when ready.
            if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
                audioService.setPlayWhenReady( true ) ;
            }

            // Gives the adapter the cache service so rows can show each track's download state,
            // then reconciles those states in the background.
            ItemActions adapter = ( ItemActions ) recyclerView.getAdapter() ;
            if ( adapter != null ) {
                adapter.setCacheOperations( cacheService ) ;
            }

            cacheTask = new CacheRefreshTask() ;
            if ( cacheTask != null ) {
                cacheTask.execute() ;
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // The adapter loses its cache reference so rows stop querying a service that is gone.
            cacheBound = false ;
            fetchTask = null ;

            ItemActions adapter = ( ItemActions ) recyclerView.getAdapter() ;
            if ( adapter != null ) {
                adapter.setCacheOperations( null ) ;
            }
        }
    } ;

// Basic Activity Overrides

    @Override
    protected void onToolbarSwatchReady( int rgb, int titleTextColor ) {
        // -1 is treated as no swatch colour, keeping the previous toolbar colour.
        if ( rgb != -1 ) {
            toolbarColor = rgb ;
        }
    }

// Base Activity Overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Podcast25176_activity_title ) ;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast" ;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false ;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes ) ;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main ) ;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true ;
    }

    @Override
    protected boolean isDetailActivity() {
        return false ;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable( this, "material" ) ;
    }

    @Override
    protected void onUserLeaveHint() {
    }

// Activity Overrides

    @Override
    public void onBackPressed() {
        super.onBackPressed() ;
    }

    /**
     * Sets up the list, restores dialog and status state, reads the auto-play track, then picks
     * the playlist source: if the playlist manager is idle, an expandable playlist is loaded
     * through it and a plain one is built at once from the resource arrays; if it is busy, no
     * second request is made and its broadcast is awaited.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState ) ;

        broadcastManager = LocalBroadcastManager.getInstance( this ) ;

        setToolbarTitle( R.string.Podcast25176_activity_title ) ;

        recyclerView = ( RecyclerView ) findViewById( R.id.recycler ) ;
        recyclerView.setHasFixedSize( true ) ;

        layoutManager = new LinearLayoutManager( this ) ;
        recyclerView.setLayoutManager( layoutManager ) ;

        if ( themeIndex == -1 ) {
            themeIndex = AppInfo.getAppId( this ) ;
        }

        // True when a track info dialog was open or a fetch was pending at the time of the save;
        // it makes the playlist load below use a maximum age of 0.
        boolean restoringTrackInfo = false ;
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" ) ;
            restoringTrackInfo = showingTrackInfo ;

            lastBadHtml = savedInstanceState.getString( LAST_BAD_7HTML_KEY ) ;
            pendingAudioItem = ( AudioItem ) savedInstanceState.getParcelable( GETTING_TRACK_INFO_KEY ) ;
            if ( pendingAudioItem != null ) {
                restoringTrackInfo = true ;
            }

            trackTitle = savedInstanceState.getString( "TrackInfoTitle" ) ;
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" ) ;
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" ) ;
            trackYear = savedInstanceState.getString( "TrackInfoYear" ) ;
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" ) ;
            trackDescription = savedInstanceState.getString( "TrackInfoDescription" ) ;
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 ) ;

            statusText = savedInstanceState.getString( STATUS_KEY ) ;
            if ( statusText != null ) {
                setStatusText( statusText ) ;
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" ) ;
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" ) ;

            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" ) ;
        }

        Intent intent = getIntent() ;
        if ( intent != null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 ) ;

            intent.getBooleanExtra( "fromNotification", false ) ;
        }

        needsAutoPlay = false ;

        // Avoids starting another load while the playlist manager reports one in progress; the
        // outcome reaches PlaylistManagerReceiver once onStart has registered it.
        if ( !Podcast25176_PlaylistManager.isLoading( this ) ) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Podcast25176_track_types,
                            R.array.Podcast25176_track_files ) ;

            if ( playlistExpandable ) {
                needRefresh = true ;
                loadPlaylist( ( !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L ) ) ;
            }
            else {
                // Non-expandable path: the playlist is built in place from the files, titles,
                // descriptions and types arrays with a fixed id, manual source and repeat off, and
                // refreshList installs or updates the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this ) ;
                expander.id = "Podcast25176/podcast_playlist_7" ;
                expander = expander.withResources(
                        this,
                        R.array.Podcast25176_track_files,
                        R.array.Podcast25176_track_titles,
                        R.array.Podcast25176_track_descriptions,
                        R.array.Podcast25176_track_types
                ) ;
                expander.source = Playlist.PlaylistSource.MANUAL ;
                expander.shuffleMode = getShuffleMode() ;
                expander.repeatMode = Playlist.RepeatMode.OFF ;
                expander.activityClassName = "teldedor.radioafrique.Podcast25176_Episode" ;

                playlist = expander.build() ;

                refreshList() ;
            }
        }
        else {
            // After recreation these two flags come from the saved state, so only a fresh launch
            // recomputes them from the resources.
            if ( savedInstanceState == null ) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Podcast25176_track_types,
                                R.array.Podcast25176_track_files ) ;
            }

            // While the manager is expanding, the refresh spinner is shown; if the menu item does
            // not exist yet, startRefreshAnimation leaves a flag for onCreateOptionsMenu.
            if ( Podcast25176_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation() ;
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC ) ;

        AdManager.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) ) ;

        Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay() ;
        if ( display != null ) {
            displayRotationValue = display.getRotation() ;
        }
    }

    /**
     * Builds the two dialogs. The track info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its rows and scroll view; the spinner is removed after each
     * use, so every fetch gets a newly built one.
     */
    @Override
    protected Dialog onCreateDialog( int dialogId ) {
        Dialog dialog ;

        switch ( dialogId ) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null ) ;
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // Both ways of closing the dialog clear showingTrackInfo, so it is
                                // not saved and reopened after recreation.
                                showingTrackInfo = false ;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false ;
                            }
                        } )
                        .create() ;
                break ;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog( this ) ;
                dialog = progressDialog ;

                progressDialog.setMessage( getString( R.string.getting_track_info ) ) ;
                progressDialog.setIndeterminate( true ) ;
                // Cancelling the spinner cancels the fetch with interruption, forgets the pending
                // item and removes the dialog; without a running task the spinner just closes and
                // nothing is cleared.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true ) ;
                            trackInfoTask = null ;
                            pendingAudioItem = null ;
                            removeDialog( DIALOG_GETTING_TRACK_INFO ) ;
                        }
                    }
                } ) ;

                break ;
            default:
                dialog = super.onCreateDialog( dialogId ) ;
                break ;
        }

        return dialog ;
    }

    /**
     * Runs before each showing. For DIALOG_TRACK_INFO each optional section (artist, album, year,
     * stream details, description) shows heading, divider and text only for a non-empty value and
     * is GONE otherwise; an empty title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog( int dialogId, Dialog dialog ) {
        super.onPrepareDialog( dialogId, dialog ) ;
        switch ( dialogId ) {
            case DIALOG_TRACK_INFO:
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView trackTitleView = ( TextView ) trackInfoView.findViewById( R.id.title_text ) ;
                    if ( trackTitleView != null ) {
                        trackTitleView.setText( trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString( R.string.track_has_no_title ) ) ;
                    }

                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading ) ;
                    View artistLine = trackInfoView.findViewById( R.id.artist_line ) ;
                    TextView artistView = ( TextView ) trackInfoView.findViewById( R.id.artist_text ) ;
                    if ( trackArtist != null && trackArtist.length() > 0 ) {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.VISIBLE ) ;
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE ) ;
                        }
                        if ( artistView != null ) {
                            artistView.setText( trackArtist ) ;
                            artistView.setVisibility( View.VISIBLE ) ;
                        }
                    }
                    else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE ) ;
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.GONE ) ;
                        }
                        if ( artistView != null ) {
                            artistView.setVisibility( View.GONE ) ;
                        }
                    }

                    View albumHeading = trackInfoView.findViewById( R.id.album_heading ) ;
                    View albumLine = trackInfoView.findViewById( R.id.album_line ) ;
                    TextView albumView = ( TextView ) trackInfoView.findViewById( R.id.album_text ) ;
                    if ( trackAlbum != null && trackAlbum.length() > 0 ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE ) ;
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE ) ;
                        }
                        if ( albumView != null ) {
                            albumView.setText( trackAlbum ) ;
                            albumView.setVisibility( View.VISIBLE ) ;
                        }
                    }
                    else {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.GONE ) ;
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.GONE ) ;
                        }
                        if ( albumView != null ) {
                            albumView.setVisibility( View.GONE ) ;
                        }
                    }

                    View yearHeading = trackInfoView.findViewById( R.id.year_heading ) ;
                    View yearLine = trackInfoView.findViewById( R.id.year_line ) ;
                    TextView yearView = ( TextView ) trackInfoView.findViewById( R.id.year_text ) ;
                    if ( trackYear != null && trackYear.length() > 0 ) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE ) ;
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE ) ;
                        }
                        if ( yearView != null ) {
                            yearView.setText( trackYear ) ;
                            yearView.setVisibility( View.VISIBLE ) ;
                        }
                    }
                    else {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.GONE ) ;
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.GONE ) ;
                        }
                        if ( yearView != null ) {
                            yearView.setVisibility( View.GONE ) ;
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading ) ;
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line ) ;
                    TextView shoutcastView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text ) ;
                    if ( trackShoutcast != null && trackShoutcast.length() > 0 ) {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.VISIBLE ) ;
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE ) ;
                        }
                        if ( shoutcastView != null ) {
                            shoutcastView.setText( trackShoutcast ) ;
                            shoutcastView.setVisibility( View.VISIBLE ) ;
                        }
                    }
                    else {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.GONE ) ;
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE ) ;
                        }
                        if ( shoutcastView != null ) {
                            shoutcastView.setVisibility( View.GONE ) ;
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading ) ;
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line ) ;
                    TextView descriptionView = ( TextView ) trackInfoView.findViewById( R.id.description_text ) ;
                    if ( trackDescription != null && trackDescription.length() > 0 ) {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.VISIBLE ) ;
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE ) ;
                        }
                        if ( descriptionView != null ) {
                            descriptionView.setText( trackDescription ) ;
                            descriptionView.setVisibility( View.VISIBLE ) ;

                            // Restore the saved scroll position of the description
                            final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview ) ;
                            if ( scrollView != null ) {
                                scrollView.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY ) ;
                                    }
                                } ) ;
                            }
                        }
                    }
                    else {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.GONE ) ;
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE ) ;
                        }
                        if ( descriptionView != null ) {
                            descriptionView.setVisibility( View.GONE ) ;
                        }
                    }
                }
                break ;
            // Starts the fetch that suits the item: MediaResolver for a live stream whose uri
            // differs from lastBadHtml, empty info straight away for one that matches,
            // AssetTrackInfoTask for a bundled asset, and StreamTrackInfoTask otherwise. Every
            // callback ends in showTrackInfo, with TrackInfo.empty() on error.
            case DIALOG_GETTING_TRACK_INFO:
                if ( pendingAudioItem != null ) {
                    final AudioItem item = pendingAudioItem ;

                    if ( item.type.isLive() ) {
                        if ( isNewBadHtml( item.uri ) ) {
                            pendingAudioItem = item ;

                            TrackInfoCallback liveInfoListener = new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo( TrackInfo info ) {
                                    showTrackInfo( item, info ) ;
                                }

                                @Override
                                public void postError() {
                                    showTrackInfo( item, TrackInfo.empty() ) ;
                                }
                            } ;

                            MediaResolver task = new MediaResolver( liveInfoListener ) ;
                            trackInfoTask = task ;

                            task.execute( new String[]{ item.uri } ) ;
                        }
                        else {
                            showTrackInfo( item, TrackInfo.empty() ) ;
                        }
                    }
                    else {
                        pendingAudioItem = item ;

                        TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo( TrackInfo info ) {
                                showTrackInfo( item, info ) ;
                            }

                            @Override
                            public void postError() {
                                showTrackInfo( item, TrackInfo.empty() ) ;
                            }
                        } ;

                        if ( item.isAsset() ) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask( trackInfoListener ) ;
                            trackInfoTask = task ;

                            try {
                                String uri = item.uri ;
                                // Assets live under the playlist folder when it is set. Example:
                                // folder "podcast" and uri "ep1.mp3" open "podcast/ep1.mp3"; with
                                // a null or empty folder the uri is opened as is.
                                String folder = playlist != null ? playlist.folder : null ;
                                if ( folder != null && !( "".equals( folder ) ) ) {
                                    uri = folder + "/" + uri ;
                                }

                                task.execute( new AssetFileDescriptor[]{ getAssets().openFd( uri ) } ) ;
                            }
                            catch ( IOException e ) {
                                e.printStackTrace() ;

                                // openFd failed, so no task runs; the pending state is cleared and
                                // the removal of the spinner plus an empty result are posted for
                                // after the current dialog call.
                                trackInfoTask = null ;
                                pendingAudioItem = null ;

                                if ( mainHandler != null ) {
                                    mainHandler.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog( DIALOG_GETTING_TRACK_INFO ) ;
                                            showTrackInfo( item, TrackInfo.empty() ) ;
                                        }
                                    } ) ;
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask( trackInfoListener ) ;
                            trackInfoTask = task ;

                            task.execute( new String[]{ item.uri } ) ;
                        }
                    }
                }
                else {
                    // No item to fetch: the spinner is removed in a posted runnable, after
                    // showDialog has finished, and an error toast is shown.
                    if ( mainHandler != null ) {
                        mainHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                removeDialog( DIALOG_GETTING_TRACK_INFO ) ;
                                Toast.makeText( Podcast25176.this,
                                        Podcast25176.this.getString( R.string.error_unable_to_get_track_info ), Toast.LENGTH_LONG ).show() ;
                            }
                        } ) ;
                    }

                    Analytics.logEvent( "Podcast", "Show Track Info", "Error (AudioItem null)" ) ;
                }

                break ;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad() ;

        AdManager.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) ) ;
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true ) ;
            trackInfoTask = null ;
        }

        pendingAudioItem = null ;
        audioService = null ;

        super.onDestroy() ;
    }

    @Override
    public void onPause() {
        super.onPause() ;

        // Stores the list position and playback info in the activity's preferences each time the
        // screen loses the foreground.
        saveListState() ;
        retainingInstance = false ;
    }

    /**
     * For a manager-backed playlist, reads the manager's status on restart: EXPANDED triggers a
     * new expansion from the resources, SAVED a load of the file with the one-day limit, and any
     * other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart() ;

        if ( playlistExpandable ) {
            AdManager.onActivityRestart() ;

            PlaylistStatus status = Podcast25176_PlaylistManager.readStatus( this ) ;
            if ( status == PlaylistStatus.EXPANDED ) {
                loadPlaylistFromResources() ;
                return ;
            }

            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( PLAYLIST_MAX_AGE_MILLIS ) ;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState( state ) ;
    }

    @Override
    public void onResume() {
        super.onResume() ;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true ;

        return super.onRetainCustomNonConfigurationInstance() ;
    }

    /**
     * Saves the pending fetch item, the dialog flag and texts, the refresh flags and the status
     * text. The description scroll offset is stored only while the dialog is showing with its
     * scroll view, so onCreate otherwise reads the default 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState ) ;

        if ( pendingAudioItem != null ) {
            outState.putParcelable( GETTING_TRACK_INFO_KEY, pendingAudioItem ) ;
        }

        outState.putString( LAST_BAD_7HTML_KEY, lastBadHtml ) ;

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo ) ;
        if ( showingTrackInfo ) {
            if ( trackInfoView != null ) {
                View scrollView = trackInfoView.findViewById( R.id.scrollview ) ;
                if ( scrollView != null ) {
                    trackInfoScrollY = scrollView.getScrollY() ;
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY ) ;
                }
            }
        }

        outState.putString( "TrackInfoTitle", trackTitle ) ;
        outState.putString( "TrackInfoAlbum", trackAlbum ) ;
        outState.putString( "TrackInfoArtist", trackArtist ) ;
        outState.putString( "TrackInfoYear", trackYear ) ;
        outState.putString( "TrackInfoShoutcast", trackShoutcast ) ;
        outState.putString( "TrackInfoDescription", trackDescription ) ;

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady ) ;
        outState.putBoolean( "NeedRefreshAction", needRefresh ) ;

        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable ) ;

        outState.putString( STATUS_KEY, statusText ) ;
    }

    /**
     * Reads the default play mode, binds the audio service with a START intent, starts and binds
     * the cache service, and registers the cache, audio, ringtone and playlist receivers, each
     * with its own set of actions.
     */
    @Override
    public void onStart() {
        super.onStart() ;

        playbackType = PodcastPreferences.getDefaultPlayMode( this ) ;

        if ( !audioBound && !audioBindPending ) {
            audioBindPending = true ;

            // The audio service is only bound here, not started; it is started later by the PLAY
            // intents sent from this screen.
            Intent intent = new Intent( "teldedor.radioafrique.audio.action.START", null, this, AudioService.class ) ;
            intent.putExtra( "teldedor.radioafrique.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST ) ;

            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE ) ;
        }

        if ( !cacheBound && !cacheBindPending ) {
            cacheBindPending = true ;

            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent( "teldedor.radioafrique.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class ) ;
            startService( intent ) ;
            bindService( intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE ) ;
        }
        else if ( cacheBound && cacheService != null ) {
            cacheService.switchFile( "audio_cache.dat" ) ;
            cacheService.mergeAndDelete( "Podcast25176_cache.dat" ) ;
        }

        if ( cacheReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE" ) ;
            intentFilter.addAction( "teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE" ) ;
            intentFilter.addAction( "teldedor.radioafrique.AudioCache.broadcast.DELETED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.AudioCache.broadcast.LOADED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.AudioCache.broadcast.CANCELLED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.AudioCache.broadcast.ERROR" ) ;
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT ) ;

            cacheReceiver = new AudioCacheServiceReceiver() ;
            if ( cacheReceiver != null ) {
                broadcastManager.registerReceiver( cacheReceiver, intentFilter ) ;
            }
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "teldedor.radioafrique.broadcast.STATE_CHANGED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.broadcast.POSITION_CHANGED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.broadcast.TRACK_CHANGED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.broadcast.ERROR" ) ;
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT ) ;

            audioServiceReceiver = new AudioServiceReceiver() ;
            if ( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioServiceReceiver, intentFilter ) ;
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "teldedor.radioafrique.SetRingtoneService.RINGTONE_SET" ) ;
            intentFilter.addAction( "teldedor.radioafrique.SetRingtoneService.ERROR" ) ;
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT ) ;

            ringtoneReceiver = new SetRingtoneReceiver() ;
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver( ringtoneReceiver, intentFilter ) ;
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.PLAYLIST_LOADED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.PLAYLIST_SAVED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ) ;
            intentFilter.addAction( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.ERROR" ) ;
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT ) ;

            playlistReceiver = new PlaylistManagerReceiver() ;
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver( playlistReceiver, intentFilter ) ;
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache task, unbinds the
     * audio service, detaches and saves the cache before unbinding it, unregisters all four
     * receivers, forgets cached views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop() ;

        if ( playlistExpandable && !( Podcast25176_PlaylistManager.isSaving( this ) ) ) {
            savePlaylist() ;
        }

        if ( cacheTask != null ) {
            cacheTask.cancel( true ) ;
            cacheTask = null ;
        }

        if ( audioBound ) {
            unbindService( audioConnection ) ;
            audioBound = false ;
            audioBindPending = false ;
        }

        ItemActions adapter = ( ItemActions ) recyclerView.getAdapter() ;
        if ( adapter != null ) {
            adapter.setCacheOperations( null ) ;
        }

        // Called while cacheService still holds the bound instance, before the field is cleared
        // below.
        AudioCacheService.requestSave( this, cacheService ) ;

        if ( cacheBound ) {
            unbindService( cacheConnection ) ;
            cacheBound = false ;
            cacheBindPending = false ;

            cacheService = null ;
        }

        if ( cacheReceiver != null ) {
            broadcastManager.unregisterReceiver( cacheReceiver ) ;
            cacheReceiver = null ;
        }

        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver ) ;
            audioServiceReceiver = null ;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver ) ;
            ringtoneReceiver = null ;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver ) ;
            playlistReceiver = null ;
        }

        titleView = null ;
        seekBar = null ;

        stopRefreshAnimation() ;
    }

    /**
     * Continues a settings-permission request: if writing settings is now allowed and an action is
     * pending, the storage-permission step runs with the stored code and index; otherwise the
     * pending pair is cleared. The result is always passed on to the superclass.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if ( requestCode == REQUEST_SYSTEM_SETTINGS_PERMISSION ) {
            if ( canWriteSettings() ) {
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                    saveWithPermission( pendingRequestCode, pendingTrackIndex ) ;
                }
            }
            else {
                pendingRequestCode = -1 ;
                pendingTrackIndex = -1 ;
            }
        }

        super.onActivityResult( requestCode, resultCode, data ) ;
    }

    /**
     * grantResults is empty when the request was interrupted, which counts as denied. On a grant
     * the stored track index gets the matching sound type; in every case, including codes
     * forwarded to the superclass, the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case REQUEST_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE ) ;
                }

                break ;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION ) ;
                }

                break ;
            }
            case REQUEST_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM ) ;
                }

                break ;
            }
            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults ) ;

                break ;
            }
        }

        pendingRequestCode = -1 ;
        pendingTrackIndex = -1 ;
    }

    /**
     * Gives the playlist manager a playlist skeleton (id, manual source, shuffle and repeat modes,
     * episode screen class) and starts an EXPAND request with the four array resources, the JSON
     * file name and save-after-expanding. The result arrives as PLAYLIST_EXPANDED, whose handler
     * also stops the spinner started here.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent( "teldedor.radioafrique.Podcast25176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25176_PlaylistManager.class ) ;

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this ) ;
        expander.id = "Podcast25176/podcast_playlist_7" ;
        expander.source = Playlist.PlaylistSource.MANUAL ;
        expander.shuffleMode = getShuffleMode() ;
        expander.repeatMode = Playlist.RepeatMode.OFF ;
        expander.activityClassName = "teldedor.radioafrique.Podcast25176_Episode" ;

        Podcast25176_PlaylistManager.setLoadedPlaylist( expander.build() ) ;

        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25176_track_files ) ;
        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25176_track_titles ) ;
        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25176_track_descriptions ) ;
        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25176_track_types ) ;

        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Podcast25176_playlist.json" ) ;
        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true ) ;

        startService( intent ) ;

        startRefreshAnimation() ;
    }

    /**
     * Installs the adapter on first use or swaps in the current playlist and cache, restores the
     * saved scroll position, then handles one-shot auto play. Nothing happens while the view is
     * not set up.
     */
    private void refreshList() {
        if ( recyclerView == null ) {
            return ;
        }

        ItemActions adapter = ( ItemActions ) recyclerView.getAdapter() ;
        if ( adapter == null ) {
            recyclerView.setAdapter(
                    new ItemActions(
                            Podcast25176.this,
                            Podcast25176.this,
                            Podcast25176.this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast25176 ) ) ;
        }
        else {
            adapter = ( ItemActions ) recyclerView.getAdapter() ;
            if ( adapter != null ) {
                adapter.setPlaylist( playlist ) ;
                if ( cacheService != null ) {
                    adapter.setCacheOperations( cacheService ) ;
                }
            }
        }

        restoreListPosition() ;

        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean sameTracks = playlist.isSamePlaylist( audioService.getPlaylist() ) ;
                // Reads as isStopped() || (isPaused() && !sameTracks): a stopped service always
                // starts the track, a paused one only when it is paused on another playlist, so a
                // paused episode of this playlist is not restarted. autoPlayTrack is cleared
                // either way.
                if ( audioService.isStopped() || audioService.isPaused() && !sameTracks ) {
                    playFromIndex( autoPlayTrack ) ;
                }

                autoPlayTrack = -1 ;
            }
            else if ( needsAutoPlay ) {
                boolean sameTracks = playlist.isSamePlaylist( audioService.getPlaylist() ) ;
                if ( audioService.isStopped() || audioService.isPaused() && !sameTracks ) {
                    playFromIndex( 0 ) ;
                }
            }

            needsAutoPlay = false ;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL ;

        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode ;
            }
            else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode() ;
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL ;
            }
        }

        return shuffleMode ;
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences( MODE_PRIVATE ) ;
        if ( preferences != null ) {
            int listIndex = preferences.getInt( "listIndex", 0 ) ;

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex ) ;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (for example a single
     * row taller than the screen), together with the playlist's playback state name and current
     * index.
     */
    private void saveListState() {
        if ( layoutManager != null ) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition() ;
            if ( firstPosition == RecyclerView.NO_POSITION ) {
                firstPosition = 0 ;
            }

            SharedPreferences preferences = getPreferences( MODE_PRIVATE ) ;
            if ( preferences != null ) {
                SharedPreferences.Editor preferencesEditor = preferences.edit() ;

                if ( preferencesEditor != null ) {
                    preferencesEditor.putInt( "listIndex", firstPosition ) ;

                    if ( playlist != null ) {
                        preferencesEditor.putString( "playerState", playlist.playbackState.name() ) ;
                        preferencesEditor.putInt( "currentTrack", playlist.getCurrentIndex() ) ;
                    }

                    preferencesEditor.commit() ;
                }
            }
        }
    }

    /**
     * True when both objects exist and the service's playlist counts as the same playlist as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) ;
    }

    /**
     * Below API 23 no runtime check exists and the answer is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true ;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite( this ) ;
        }

        return result ;
    }

    // Moves the audio service over to a freshly loaded playlist, keeping its current track
    private void syncPlaylistWithService( Playlist newPlaylist ) {
        if ( audioService != null && newPlaylist != null ) {
            Playlist audioServicePlaylist = audioService.getPlaylist() ;

            if ( audioServicePlaylist != null ) {
                Playlist.prepareComparison() ;

                // The receivers set the playlist field to newPlaylist before calling, so this
                // branch runs when the service still holds another object; it must be the same
                // playlist, or the service is left untouched.
                if ( !audioServicePlaylist.isSameObject( playlist ) ) {
                    if ( !audioServicePlaylist.isSamePlaylist( newPlaylist ) ) {
                        return ;
                    }

                    // The service playlist's index is kept only when its item still matches the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri. Example: a re-ordered feed moves
                    // the playing episode from 3 to 5, and the uri lookup finds 5.
                    int currentIndex = audioServicePlaylist.getCurrentIndex() ;
                    if ( currentIndex == -1 || !AudioItem.areSame( audioServicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem audioItem = audioService.getCurrentItem() ;
                        if ( audioItem != null ) {
                            currentIndex = newPlaylist.indexOf( audioItem ) ;
                            if ( currentIndex == -1 ) {
                                currentIndex = newPlaylist.indexOfUri( audioItem.uri ) ;
                            }
                        }
                        else {
                            currentIndex = -1 ;
                        }
                    }

                    // An index not found stays -1, fails the validity check and leaves the new
                    // playlist's own current index unchanged.
                    if ( newPlaylist.isValidIndex( currentIndex ) ) {
                        newPlaylist.setCurrentIndex( currentIndex ) ;
                    }
                }

                // The new playlist takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState() ;
            }

            // Runs also when the service had no playlist at all, in which case the new one is
            // handed over without any index matching.
            audioService.setPlaylist( newPlaylist ) ;
            audioService.playerType = PLAYER_TYPE_PLAYLIST ;
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater() ;
        inflater.inflate( R.menu.podcast_list_options_menu, menu ) ;

        // The share item is shown as an action when enabled and removed otherwise.
        if ( shareMenuEnabled ) {
            MenuItem share = menu.findItem( R.id.share ) ;
            if ( share != null ) {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS ) ;

                if ( share != null ) {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS ) ;
                    share.setIcon( R.drawable.ic_share_black_24dp ) ;
                }
            }
        }
        else {
            menu.removeItem( R.id.share ) ;
        }

        // The refresh item is kept only for a manager-backed playlist; its reference lets start
        // and stop of the animation reach it, and a spinner requested earlier starts now.
        if ( needRefresh ) {
            refreshItem = menu.findItem( R.id.refresh ) ;

            if ( startProgressWhenReady ) {
                startRefreshAnimation() ;
            }
        }
        else {
            refreshItem = null ;
            menu.removeItem( R.id.refresh ) ;
        }

        return super.onCreateOptionsMenu( inflater, menu, true ) ;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // The jump-to-current-track item is visible only while the service plays this playlist and
        // the playlist has a current index.
        MenuItem gotoCurrentTrack = menu.findItem( R.id.goto_current_track ) ;
        if ( gotoCurrentTrack != null ) {
            boolean visible = false ;
            if ( playlist != null && audioService != null ) {
                boolean currentTrackVisible = playlist.isSamePlaylist( audioService.getPlaylist() ) ;
                int index = playlist.getCurrentIndex() ;

                visible = ( currentTrackVisible && index != -1 ) ;
            }

            gotoCurrentTrack.setVisible( visible ) ;
        }

        return super.onPrepareOptionsMenu( menu ) ;
    }

    /**
     * Collapsing the refresh item's action view ends the spinner; the deferred-start flag is
     * cleared so onCreateOptionsMenu will not start it again.
     */
    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem ) ;
        }

        startProgressWhenReady = false ;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; if the item does not exist yet,
     * startProgressWhenReady remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean animationStarted = false ;
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem ) ;
            animationStarted = true ;
        }

        startProgressWhenReady = !animationStarted ;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false ;
        Intent intent = null ;
        // Items not handled here leave handled false and fall through to the superclass; the
        // repeat items count as handled only when a playlist exists.
        switch ( item.getItemId() ) {
            default:
                break ;

            case R.id.goto_current_track:
                if ( playlist != null && audioService != null ) {
                    boolean sameTracks = playlist.isSamePlaylist( audioService.getPlaylist() ) ;
                    int currentIndex = playlist.getCurrentIndex() ;

                    if ( sameTracks && currentIndex != -1 ) {
                        // Opens the episode screen at the current index, clearing screens above
                        // it, and places the playlist where the playlist manager class can hand it
                        // to that screen.
                        intent = new Intent( this, Podcast25176_Episode.class ) ;
                        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) ;

                        intent.putExtra( "TRACK_INDEX", currentIndex ) ;

                        Podcast25176_PlaylistManager.setLoadedPlaylist( playlist ) ;
                    }
                }

                if ( intent != null ) {
                    startActivity( intent ) ;
                }
                else {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show() ;
                }

                handled = true ;
                break ;

            case R.id.stop:
                if ( audioService != null ) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) ;
                    startService( stopIntent ) ;
                }

                handled = true ;
                break ;

            case R.id.share:
                String description = "" ;

                // A prepared service provides the share text: its now-playing text wrapped in
                // listening_to, then the current item's uri. Without one, the playlist's current
                // item is described with describeItem; the app name is the last fallback.
                if ( audioService != null && audioService.isPrepared() ) {
                    String nowPlayingText = audioService.getNowPlayingText() ;
                    if ( nowPlayingText != null && nowPlayingText.length() > 0 && !( nowPlayingText ).equals( getString( R.string.no_track ) ) ) {
                        description = getString( R.string.listening_to, nowPlayingText ) ;
                    }

                    AudioItem audioItem = audioService.getCurrentItem() ;
                    if ( audioItem != null ) {
                        if ( description.length() > 0 ) {
                            description += " " ;
                        }
                        description += audioItem.uri ;
                    }
                }
                else {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        description = describeItem( playlist.getCurrentItem() ) ;
                    }
                }

                if ( description.length() == 0 ) {
                    description = getString( R.string.listening_to, AppInfo.getAppName( this, themeIndex ) ) ;
                }

                intent = new Intent( Intent.ACTION_SEND ) ;
                intent.setType( "text/plain" ) ;
                intent.putExtra( Intent.EXTRA_TEXT, description ) ;

                startActivity( intent ) ;

                handled = true ;
                break ;

            case R.id.refresh:
                // The list position is saved before reloading so refreshList scrolls back to the
                // same row when the expanded playlist arrives.
                saveListState() ;
                loadPlaylistFromResources() ;

                eventName() ;
                getActivityTitleForAnalytics() ;
                Analytics.logEvent( "Podcast", "Refresh", "Podcast25176" ) ;
                Analytics.logEvent( "Podcast", "Refresh", null ) ;

                handled = true ;
                break ;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null ) ;

                    handled = true ;
                }
                break ;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null ) ;

                    handled = true ;
                }
                break ;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null ) ;

                    handled = true ;
                }
                break ;
            case R.id.preferences:
                intent = new Intent( this, PodcastPreferences.class ) ;
                startActivity( intent ) ;

                handled = true ;
                break ;

            case R.id.shuffle_mode_off:
                break ;

            case R.id.shuffle_mode_on:
                break ;
        }

        return handled
                ||
                super.onOptionsItemSelected( item ) ;
    }

// AndromoActivity Overrides

    @Override
    public void onClick( View view ) {
        // Transport buttons. Play sends the playlist's current index to the service; prev and next
        // go to the service when it plays this playlist, otherwise they only move the playlist's
        // own cursor and redraw the rows so the highlight follows.
        if ( view != null ) {
            int id = view.getId() ;
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist ) ;
                    audioService.playerType = PLAYER_TYPE_PLAYLIST ;

                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() ) ;
                    // Without a playlist the play request asks for track 0.
                    int fromTrack = ( playlist != null ? playlist.getCurrentIndex() : 0 ) ;
                    playIntent.putExtra( "teldedor.radioafrique.extra.TRACK_INDEX", fromTrack ) ;
                    playIntent.putExtra( "teldedor.radioafrique.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST ) ;
                    startService( playIntent ) ;

                    eventName() ;
                    getActivityTitleForAnalytics() ;
                    Analytics.logEvent( "Podcast", "Play", "Podcast25176" ) ;
                }
            }
            else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) ;
                    startService( pauseIntent ) ;
                }
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) ;
                    startService( stopIntent ) ;
                }
            }
            else if ( id == R.id.prev ) {
                if ( isPlayingThisPlaylist() ) {
                    Intent previousIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) ;
                    startService( previousIntent ) ;
                }
                else if ( playlist != null ) {
                    playlist.previous() ;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged() ;
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
                }
            }
            else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) ;
                    startService( nextIntent ) ;
                }
                else if ( playlist != null ) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL ) ;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged() ;
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
                }
            }
            else if ( id == R.id.indicator_shuffle ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode() ;
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE ;

                    getString( R.string.audio_shuffle_is_on ) ;
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL ;

                    getString( R.string.audio_shuffle_is_off ) ;
                }
            }
            else if ( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF ;

                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) ) ;
                        break ;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) ) ;
                        return ;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) ) ;
                        break ;
                    default:
                        break ;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // onCreateTrackContextMenu adds each entry with the track index as the item id and the action
        // as the group id. The switch below relies on both.
        int index = item.getItemId() ;
        // Every entry added by onCreateTrackContextMenu carries a track index of 0 or more as its
        // item id.
        if ( index != -1 ) {
            int groupId = item.getGroupId() ;

            switch ( groupId ) {
                case GROUP_TRACK_INFO:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index ) ;

                        if ( audioItem != null ) {
                            // The item is stored before showDialog because onPrepareDialog of the
                            // spinner reads it to start the fetch.
                            pendingAudioItem = audioItem ;
                            showDialog( DIALOG_GETTING_TRACK_INFO ) ;
                        }
                    }
                    break ;
                case GROUP_RINGTONE:
                    if ( ringtoneEnabled ) {
                        // Assigning a sound takes two permissions in turn: first the ability to
                        // write system settings (API 23 and up), then storage access through
                        // saveWithPermission.
                        if ( canWriteSettings() ) {
                            saveWithPermission( REQUEST_PERMISSION_RINGTONE, index ) ;
                        }
                        else {
                            requestWriteSettingsPermission( REQUEST_PERMISSION_RINGTONE, index ) ;
                        }
                    }
                    break ;
                case GROUP_NOTIFICATION:
                    if ( notificationEnabled ) {
                        if ( canWriteSettings() ) {
                            saveWithPermission( REQUEST_PERMISSION_NOTIFICATION, index ) ;
                        }
                        else {
                            requestWriteSettingsPermission( REQUEST_PERMISSION_NOTIFICATION, index ) ;
                        }
                    }
                    break ;
                case GROUP_ALARM:
                    if ( alarmEnabled ) {
                        if ( canWriteSettings() ) {
                            saveWithPermission( REQUEST_PERMISSION_ALARM, index ) ;
                        }
                        else {
                            requestWriteSettingsPermission( REQUEST_PERMISSION_ALARM, index ) ;
                        }
                    }
                    break ;
                case GROUP_SHARE:
                    if ( shareEnabled ) {
                        String description = "" ;

                        Intent intent = null ;
                        if ( playlist != null ) {
                            AudioItem selectedItem = playlist.getItem( index ) ;
                            if ( selectedItem != null ) {
                                // The share text for a row is built from that row's item, with the
                                // app name as fallback text.
                                description = describeItem( selectedItem ) ;
                                if ( description.length() == 0 ) {
                                    description = getString( R.string.listening_to, AppInfo.getAppName( this, themeIndex ) ) ;
                                }

                                intent = new Intent( Intent.ACTION_SEND ) ;
                                intent.setType( "text/plain" ) ;
                                intent.putExtra( Intent.EXTRA_TEXT, description ) ;
                            }
                            else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show() ;
                            }
                        }
                        else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show() ;
                        }

                        if ( intent != null ) {
                            startActivity( intent ) ;
                        }
                    }

                    break ;
                case GROUP_DOWNLOAD_PLAY:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index ) ;
                        // Only remote, non-live tracks can be downloaded. Each download-and-play
                        // gets a new PendingIntent request code so earlier requests keep their own
                        // track index and title.
                        if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLive() ) {
                            int id = IdGenerator.next() ;
                            PendingIntent pendingIntent = pendingPlayIntent( this, playlist, index, audioItem.title, id ) ;
                            if ( pendingIntent != null ) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request is sent to the service as a DOWNLOAD
                                // intent with the autoplay flag and the play PendingIntent.
                                if ( cacheService != null ) {
                                    cacheService.downloadFile( audioItem.uri, false, true, pendingIntent ) ;
                                }
                                else {
                                    Intent intent = new Intent( "teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class ) ;
                                    intent.putExtra( "teldedor.radioafrique.extra.FROM_URI", audioItem.uri ) ;
                                    intent.putExtra( "teldedor.radioafrique.extra.AUTOPLAY", true ) ;
                                    intent.putExtra( "teldedor.radioafrique.extra.AUTOPLAY_INTENT", pendingIntent ) ;

                                    startService( intent ) ;
                                }

                                eventName() ;
                                getActivityTitleForAnalytics() ;
                                Analytics.logEvent( "Podcast", "Play", "Podcast25176" ) ;
                            }
                            else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show() ;
                            }
                        }
                    }
                    break ;
                case GROUP_DOWNLOAD_ONLY:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index ) ;
                        if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLive() ) {
                            // Download without playing: the bound service is called directly,
                            // otherwise a DOWNLOAD intent with autoplay off is sent.
                            if ( cacheService != null ) {
                                cacheService.downloadFile( audioItem.uri, false ) ;
                            }
                            else {
                                Intent intent = new Intent( "teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class ) ;
                                intent.putExtra( "teldedor.radioafrique.extra.FROM_URI", audioItem.uri ) ;
                                intent.putExtra( "teldedor.radioafrique.extra.AUTOPLAY", false ) ;

                                startService( intent ) ;
                            }
                        }
                    }
                    break ;
                case GROUP_DOWNLOAD_CANCEL:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if ( playlist != null && cacheService != null ) {
                        AudioItem audioItem = playlist.getItem( index ) ;
                        if ( audioItem != null ) {
                            cacheService.cancelDownload( audioItem.uri ) ;
                        }
                    }
                    break ;
                // Stream-only and play both go through playFromIndex with the row's index.
                case GROUP_STREAM_ONLY:
                case GROUP_PLAY:
                    playFromIndex( index ) ;

                    eventName() ;
                    getActivityTitleForAnalytics() ;
                    Analytics.logEvent( "Podcast", "Play", "Podcast25176" ) ;

                    break ;
                case GROUP_PAUSE: {
                    // Pause acts only when the row is the current track of the playlist the
                    // service is playing; the service is set to this player type and to
                    // play-when-ready before the pause action is sent.
                    boolean sameTracks = false ;
                    if ( audioService != null && playlist != null ) {
                        sameTracks = playlist.isSamePlaylist( audioService.getPlaylist() ) ;
                    }

                    boolean thisTrack = sameTracks && playlist.isCurrentIndex( index ) ;

                    if ( thisTrack ) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST ;
                        audioService.setPlayWhenReady( true ) ;

                        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) ;
                        startService( intent ) ;
                    }

                    break ;
                }
                case GROUP_STOP: {
                    boolean sameTracks = false ;
                    if ( audioService != null && playlist != null ) {
                        sameTracks = playlist.isSamePlaylist( audioService.getPlaylist() ) ;
                    }

                    boolean thisTrack = sameTracks && playlist.isCurrentIndex( index ) ;

                    if ( thisTrack ) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST ;
                        audioService.setPlayWhenReady( true ) ;

                        Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) ;
                        startService( intent ) ;
                    }

                    break ;
                }
                // For the playing track both the player and the stored progress go back to 0; for
                // any other track only the stored progress is reset, which needs the cache
                // service. Rows are redrawn when something changed.
                case GROUP_REWIND: {
                    if ( audioService != null && playlist != null ) {
                        boolean thisTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ;

                        boolean updateView = false ;

                        if ( thisTrack ) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST ;
                            audioService.setPlayWhenReady( true ) ;
                            audioService.seekTo( 0 ) ;

                            if ( cacheService != null ) {
                                cacheService.setProgress( playlist.getUri( index ), 0 ) ;
                            }

                            updateView = true ;
                        }
                        else if ( cacheService != null ) {
                            cacheService.setProgress( playlist.getUri( index ), 0 ) ;

                            updateView = true ;
                        }

                        if ( updateView ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged() ;
                            }
                        }
                    }

                    break ;
                }
                case GROUP_DELETE_CACHED:
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index ) ;
                        if ( audioItem != null ) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when it is not bound.
                            if ( cacheService != null ) {
                                cacheService.deleteCachedFile( audioItem.uri ) ;
                            }
                            else {
                                Intent intent = new Intent( "teldedor.radioafrique.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class ) ;
                                intent.putExtra( "teldedor.radioafrique.extra.FROM_URI", audioItem.uri ) ;

                                startService( intent ) ;
                            }
                        }
                    }
                    break ;
                // An unknown group goes to the superclass; any known group returns true even when
                // its conditions left nothing to do.
                default:
                    return super.onContextItemSelected( item ) ;
            }

            return true ;
        }

        return super.onContextItemSelected( item ) ;
    }

    /**
     * Places the current playlist where the playlist manager class can reach it, then starts the
     * SAVE request for the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "teldedor.radioafrique.Podcast25176.PlaylistManager.action.SAVE", null, this, Podcast25176_PlaylistManager.class ) ;
        intent.putExtra( "teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Podcast25176_playlist.json" ) ;

        Podcast25176_PlaylistManager.setLoadedPlaylist( playlist ) ;
        startService( intent ) ;
    }

    @Override
    public void onTrackClick( int index ) {
        // Negative indices are ignored; otherwise the episode screen opens at that index after
        // AdManager.showInterstitial, which receives an ActivityStarter for the intent.
        if ( index < 0 ) {
            return ;
        }

        Intent intent = new Intent( this, Podcast25176_Episode.class ) ;
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) ;

        intent.putExtra( "TRACK_INDEX", index ) ;

        Podcast25176_PlaylistManager.setLoadedPlaylist( playlist ) ;

        AdManager.showInterstitial( this, new ActivityStarter( this, intent ) ) ;
    }

    /**
     * Builds the menu for one row. Without a playlist or with an invalid index nothing is added;
     * without a cache service only the share entry can appear. Remote tracks without a cached file
     * get download and stream entries chosen by cache state; local or cached tracks get playback
     * entries chosen by playlist.playbackState, plus delete when cached.
     */
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int index ) {
        if ( playlist == null || !playlist.isValidIndex( index ) ) {
            return ;
        }

        AudioItem item = playlist.getItem( index ) ;
        if ( item != null ) {
            menu.setHeaderTitle( item.title ) ;
        }
        else {
            menu.setHeaderTitle( R.string.audio_context_menu_title ) ;
        }

        if ( cacheService != null ) {
            if ( item != null && item.isRemote() && !item.isLocal() && !cacheService.isFileCached( item.uri ) ) {
                if ( downloadEnabled ) {
                    String uri = item.uri ;
                    CacheItem.CacheState downloadState = cacheService.getStatus( uri ) ;

                    // Example: state NONE offers Download and Play, Download and Stream; STREAMING
                    // offers Download only; QUEUED offers only Stream; DOWNLOADING offers Cancel
                    // Download.
                    boolean showDownloadOnlyOption = (
                            ( downloadState != CacheItem.CacheState.QUEUED )
                            &&
                            ( downloadState != CacheItem.CacheState.DOWNLOADING )
                            &&
                            ( downloadState != CacheItem.CacheState.DOWNLOADED )
                            &&
                            ( downloadState != CacheItem.CacheState.PLAYING )
                            ) ;

                    if ( showDownloadOnlyOption ) {
                        if ( cacheService.getStatus( item.uri ) != CacheItem.CacheState.STREAMING ) {
                            // Download and Play
                            menu.add( GROUP_DOWNLOAD_PLAY, index, 0, R.string.audio_context_menu_download_and_play ) ;
                        }

                        // Download Only
                        menu.add( GROUP_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download ) ;
                    }
                }

                // Cancel Download
                String uri = item.uri ;
                if ( cacheService.getStatus( uri ) == CacheItem.CacheState.DOWNLOADING ) {
                    menu.add( GROUP_DOWNLOAD_CANCEL, index, 0, R.string.audio_context_menu_cancel_download ) ;
                }

                // Stream Only
                uri = item.uri ;
                CacheItem.CacheState streamState = cacheService.getStatus( uri ) ;

                boolean showStreamOnlyOption = (
                        ( streamState != CacheItem.CacheState.STREAMING )
                        &&
                        ( streamState != CacheItem.CacheState.DOWNLOADING )
                        &&
                        ( streamState != CacheItem.CacheState.DOWNLOADED )
                        &&
                        ( streamState != CacheItem.CacheState.PLAYING )
                        ) ;

                if ( showStreamOnlyOption ) {
                    menu.add( GROUP_STREAM_ONLY, index, 0, R.string.audio_context_menu_stream ) ;
                }

                // Here the current-track entries follow the service's live state, while the local
                // branch below follows playlist.playbackState.
                boolean currentTrack = ( audioService != null
                        &&
                        playlist.isSamePlaylist( audioService.getPlaylist() )
                        &&
                        playlist.isCurrentIndex( index )
                        ) ;

                if ( currentTrack && audioService.isPlaying() ) {
                    menu.add( GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause ) ;
                }

                // Stop is offered while the current track is playing or paused, Rewind when its
                // position is past 0; for other tracks Rewind appears when the cache holds
                // progress above 0.
                if ( currentTrack && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                    menu.add( GROUP_STOP, index, 0, R.string.audio_context_menu_stop ) ;

                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add( GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind ) ;
                    }
                }
                else if ( cacheService.getProgress( item.uri ) > 0 ) {
                    menu.add( GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind ) ;
                }
            }
            else {
                boolean currentTrack = ( audioService != null
                        &&
                        playlist.isSamePlaylist( audioService.getPlaylist() )
                        &&
                        playlist.isCurrentIndex( index )
                        ) ;

                // Play
                AudioService.PlaybackState playbackState = playlist.playbackState ;
                // Play is offered for any row that is not the current track, and for the current
                // track unless it is playing.
                if ( !currentTrack || playbackState != AudioService.PlaybackState.Playing ) {
                    menu.add( GROUP_PLAY, index, 0, R.string.audio_context_menu_play ) ;
                }

                if ( currentTrack ) {
                    if ( playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing ) {
                        menu.add( GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause ) ;
                    }

                    if ( playbackState != AudioService.PlaybackState.Stopped ) {
                        menu.add( GROUP_STOP, index, 0, R.string.audio_context_menu_stop ) ;
                    }

                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add( GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind ) ;
                    }
                }
                else if ( cacheService.getProgress( item.uri ) > 0 ) {
                    menu.add( GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind ) ;
                }

                if ( item != null && cacheService.isFileCached( item.uri ) ) {
                    menu.add( GROUP_DELETE_CACHED, index, 0, R.string.audio_context_menu_delete ) ;
                }
            }
        }

        if ( shareEnabled ) {
            // Share
            menu.add( GROUP_SHARE, index, 0, R.string.audio_context_menu_share ) ;
        }
    }

    /**
     * STATUS_CHANGE redraws all rows; DELETED shows a toast when the uri belongs to this playlist;
     * LOADED for the shared or this screen's cache file reruns the cache reconciliation and
     * redraws; ERROR shows the message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction() ;

            if ( "teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged() ;
                }
            }
            else if ( "teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
                    "teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                String uri = intent.getStringExtra( "teldedor.radioafrique.extra.FROM_URI" ) ;
                if ( uri != null && uri.length() > 0 && playlist != null ) {
                    playlist.indexOfUri( uri ) ;
                }
            }
            else if ( "teldedor.radioafrique.AudioCache.broadcast.DELETED".equals( action ) ) {
                String uri = intent.getStringExtra( "teldedor.radioafrique.extra.FROM_URI" ) ;
                if ( uri != null && uri.length() > 0 && playlist != null ) {
                    int index = playlist.indexOfUri( uri ) ;

                    if ( index != -1 ) {
                        Toast.makeText( Podcast25176.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show() ;
                    }
                }
            }
            else if ( "teldedor.radioafrique.AudioCache.broadcast.LOADED".equals( action ) ) {
                String fileName = intent.getStringExtra( "teldedor.radioafrique.extra.FILENAME" ) ;
                if ( fileName != null ) {
                    if ( fileName.equals( "audio_cache.dat" ) ||
                            fileName.equals( "Podcast25176_cache.dat" ) ) {

                        cacheTask = new CacheRefreshTask() ;
                        if ( cacheTask != null ) {
                            cacheTask.execute() ;
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged() ;
                        }
                    }
                }
            }
            else if ( "teldedor.radioafrique.AudioCache.broadcast.CANCELLED".equals( action ) ) {
            }
            else if ( "teldedor.radioafrique.AudioCache.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "teldedor.radioafrique.extra.ERROR_MESSAGE" ) ;
                if ( errorMessage != null && errorMessage.length() > 0 ) {
                    Toast.makeText( Podcast25176.this, errorMessage, Toast.LENGTH_LONG ).show() ;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction() ;

            if ( !"teldedor.radioafrique.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "teldedor.radioafrique.SetRingtoneService.ERROR".equals( action ) ;
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
     * redraws rows, POSITION_CHANGED moves the seek bar and the time label when the bar exists,
     * and ERROR shows the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction() ;

            if ( !isPlayingThisPlaylist() ) {
                return ;
            }

            if ( "teldedor.radioafrique.broadcast.STATE_CHANGED".equals( action ) ) {
                intent.getStringExtra( "teldedor.radioafrique.extra.STATE" ) ;
                intent.getIntExtra( "teldedor.radioafrique.extra.PLAYER_TYPE", 0 ) ;

                RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged() ;
                }
            }
            else if ( "teldedor.radioafrique.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar == null ) {
                    return ;
                }

                int seekPosition = intent.getIntExtra( "teldedor.radioafrique.extra.SEEK_POSITION", 0 ) ;

                seekBar.setProgress( seekPosition ) ;

                setCurrentTimeText( TimeFormatter.format( seekPosition ) ) ;
            }
            else if ( "teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            }
            else if ( "teldedor.radioafrique.broadcast.TRACK_CHANGED".equals( action ) ) {
            }
            else if ( "teldedor.radioafrique.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "teldedor.radioafrique.extra.ERROR_MESSAGE" ) ;

                if ( errorMessage != null ) {
                    setStatusText( errorMessage ) ;
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat off and the shuffle mode,
     * sync it with the service, redraw, and re-invalidate the menu; LOADED also saves it back, and
     * EXPANDED ends the spinner. NOT_LOADED falls back to expanding the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction() ;

            if ( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; true also when the service has no playlist yet.
                boolean isPlaying = ( audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) ) ;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF ;
                Playlist.ShuffleMode shuffleMode = getShuffleMode() ;

                Playlist newPlaylist = Podcast25176_PlaylistManager.getLoadedPlaylist() ;

                if ( newPlaylist != null ) {
                    playlist = newPlaylist ;
                    playlist.repeatMode = repeatMode ;
                    playlist.shuffleMode = shuffleMode ;

                    syncPlaylistWithService( playlist ) ;

                    refreshList() ;

                    savePlaylist() ;

                    if ( isPlaying ) {
                        audioService.setPlaylist( playlist ) ;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST ;
                    }

                    supportInvalidateOptionsMenu() ;
                }
            }
            else if ( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals( action ) ) {
                loadPlaylistFromResources() ;
            }
            else if ( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean isPlaying = ( audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) ) ;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF ;
                Playlist.ShuffleMode shuffleMode = getShuffleMode() ;

                Playlist newPlaylist = Podcast25176_PlaylistManager.getLoadedPlaylist() ;

                if ( newPlaylist != null ) {
                    playlist = newPlaylist ;
                    playlist.repeatMode = repeatMode ;
                    playlist.shuffleMode = shuffleMode ;

                    syncPlaylistWithService( playlist ) ;

                    refreshList() ;

                    if ( isPlaying ) {
                        audioService.setPlaylist( playlist ) ;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST ;
                    }

                    supportInvalidateOptionsMenu() ;
                }

                stopRefreshAnimation() ;
            }
            else if ( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            }
            else if ( "teldedor.radioafrique.Podcast25176.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusString = intent.getStringExtra( "teldedor.radioafrique.PlaylistManager.extra.STATUS" ) ;
                if ( statusString != null ) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here, ending
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString ) ;
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation() ;
                            break ;
                        default:
                            break ;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and the files on storage
    final class CacheRefreshTask extends AsyncTask< Object, Object, Boolean > {
        @Override
        protected Boolean doInBackground( Object... params ) {
            boolean result = false ;
            // The service field is copied into a local once, so a later change of the field by
            // onStop does not affect this run.
            final AudioCacheService cacheService = Podcast25176.this.cacheService ;

            if ( playlist != null && cacheService != null ) {
                // keepFiles decides whether cached files count at all, and autoPrefetch whether
                // queued entries are downloaded during the pass.
                boolean keepFiles = CachePolicy.isCacheEnabled() ;
                boolean autoPrefetch = CachePolicy.isQueueEnabled() ;

                if ( audioService != null ) {
                    boolean hasCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist() ) ;
                    // When the service plays another playlist, no item counts as the current track
                    // and the current-track block below never runs.
                    AudioItem currentTrackAudioItem = ( hasCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty() ) ;

                    int count = playlist.size() ;

                    // isCancelled is checked per item, so a cancel from onStop ends the pass
                    // early; the result then reports only the changes made so far.
                    for ( int i = 0 ; i < count && !isCancelled() ; ++i ) {
                        AudioItem audioItem = playlist.getItem( i ) ;
                        if ( audioItem == null ) {
                            continue ;
                        }

                        String uri = audioItem.uri ;
                        boolean isCurrentTrack = ( audioItem.isSameItem( currentTrackAudioItem ) ) ;

                        if ( cacheService.hasEntry( uri ) ) {
                            CacheItem cacheItem = cacheService.getItem( uri ) ;
                            // A complete entry stays complete only while files are kept and its
                            // file exists. Example: keepFiles false marks it incomplete even
                            // though the file is still there.
                            if ( cacheItem.complete ) {
                                if ( !( keepFiles && cachedFileExists( cacheService, cacheItem.fileName ) ) ) {
                                    cacheService.setComplete( uri, false ) ;
                                    result = true ;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                if ( keepFiles && cachedFileExists( cacheService, cacheItem.fileName ) ) {
                                    cacheService.setComplete( uri, true ) ;
                                }
                                else {
                                    cacheService.setStatus( uri, CacheItem.CacheState.NONE ) ;
                                }

                                result = true ;
                            }

                            CacheItem.CacheState state = cacheItem.state ;
                            if ( autoPrefetch && state == CacheItem.CacheState.QUEUED ) {
                                if ( audioItem.isRemote() && !audioItem.type.isLive() ) {
                                    cacheService.downloadFile( audioItem.uri, false ) ;
                                }
                            }
                            else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                    && ( !hasCurrentTrack || !isCurrentTrack ) ) {
                                cacheService.setStatus( uri, CacheItem.CacheState.STOPPED ) ;
                                result = true ;
                            }
                        }

                        if ( hasCurrentTrack && isCurrentTrack ) {
                            CacheItem.CacheState playState ;

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is skipped and keeps what the
                            // checks above left.
                            if ( audioService.isPlaying() ) {
                                if ( audioService.isStreaming() ) {
                                    playState = CacheItem.CacheState.STREAMING ;
                                }
                                else {
                                    playState = CacheItem.CacheState.PLAYING ;
                                }
                            }
                            else {
                                if ( !audioService.isPaused() ) {
                                    continue ;
                                }

                                playState = CacheItem.CacheState.PAUSED ;
                            }

                            cacheService.setStatus( uri, playState ) ;
                            result = true ;
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; no playback states are
                    // touched and nothing is prefetched.
                    int count = playlist.size() ;

                    for ( int i = 0 ; i < count && !isCancelled() ; ++i ) {
                        AudioItem audioItem = playlist.getItem( i ) ;
                        if ( audioItem == null ) {
                            continue ;
                        }

                        String uri = audioItem.uri ;

                        if ( cacheService.hasEntry( uri ) ) {
                            CacheItem cacheItem = cacheService.getItem( uri ) ;
                            if ( cacheItem.complete ) {
                                if ( keepFiles && cachedFileExists( cacheService, cacheItem.fileName ) ) {
                                    continue ;
                                }

                                cacheService.setComplete( uri, false ) ;
                            }
                            else {
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                    continue ;
                                }

                                if ( keepFiles && cachedFileExists( cacheService, cacheItem.fileName ) ) {
                                    cacheService.setComplete( uri, true ) ;
                                }
                                else {
                                    cacheService.setStatus( uri, CacheItem.CacheState.NONE ) ;
                                }
                            }

                            result = true ;
                        }
                    }
                }
            }

            return result ;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute( Boolean result ) {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if ( !isCancelled() && result && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged() ;
                }
            }
        }
    }
}
