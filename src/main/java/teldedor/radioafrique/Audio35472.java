/*
 * Runs a screen that lists audio tracks in a RecyclerView, with play, pause, stop, previous, next,
 * shuffle and repeat controls, a seek bar and a context menu for each track. In onStart it binds
 * to AudioService for playback and to AudioCacheService for downloads, registers local broadcast
 * receivers for the player, the ringtone service and Audio35472_PlaylistManager, and onStop undoes
 * all of this. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by the playlist manager service; its broadcasts swap the shared playlist in
 * and hand it to the player. Shuffle and repeat modes live in shared preferences and are applied
 * to both the local and the service playlist. Setting a track as a ringtone, notification or alarm
 * sound passes through write-settings and storage permission steps that carry the request in
 * permissionRequestCode and pendingTrackIndex.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track-click and
 * context-menu callback, so list rows and buttons all route back into the handlers below.
 */
public class Audio35472 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.TrackClickListener,
               AudioListAdapter.ContextMenuListener,
               ItemActions.ItemClickListener,
               ItemActions.ItemLongPressListener {

  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate; a key changed on one
   * side only would make the restored value silently fall back to null, false or 0.
   */
  private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Intent extra read in onCreate; it names a track index to start once the player service is
   * connected or the playlist view is refreshed.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
  /**
   * Ids for the managed dialog flow: DIALOG_GET_TRACK_INFO is a progress dialog shown while
   * metadata is fetched, and showTrackInfo replaces it with DIALOG_SHOW_TRACK_INFO when the fetch
   * reports back.
   */
  private static final int DIALOG_SHOW_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  private static boolean initialFlag = true;
  /**
   * Static and shared by every instance; it is used only by isParentReachable.
   */
  private static AndromoActivity.ParentNavigator themeHelper = new AndromoActivity.ParentNavigator();
  /**
   * Set by onToolbarSwatchReady when it gets a background other than -1, and used to paint the
   * music controls bar.
   */
  private int toolbarColor;
  private String statusText; // main status text, when not an error.
  /**
   * Filled from the binder in onServiceConnected and cleared in onDestroy; it stays null before
   * the first connection, so most handlers check it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache service's onServiceConnected until onStop or onServiceDisconnected;
   * onStart binds the cache service only while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop so its loop and its onPostExecute stop touching this activity.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated in onCreateDialog for DIALOG_SHOW_TRACK_INFO; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info text; captured in onSaveInstanceState, reset to 0 for each new
   * dialog and applied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by updateTrackInfoFields, saved and restored with the
   * instance state, and read by onPrepareDialog, which hides any section whose string is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while track info is being fetched; it is saved as a parcelable so a recreated
   * activity knows a fetch was under way and can run it again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata task; it is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by showTrackInfo when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a live item's uri in isNewBadHtml; a match makes onPrepareDialog show empty
   * info instead of starting a resolver. Volatile because it is also read inside a runnable posted
   * from task callbacks.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that the playlist manager service must load
   * or expand instead of building it in place.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next refreshPlaylistView or service connection starts track 0; both places
   * clear it after acting.
   */
  private boolean refreshPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingState;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The toolbar refresh item; it is null until onCreateOptionsMenu runs or when the refresh action
   * is removed, and then startRefreshAnimation only records startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can start it;
   * it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo; // requested showing; cleared on dismiss
  private Playlist playlist;
  private AudioCacheOperations helper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves it through AppInfo.getAppId; share text uses it to look up the app
   * name.
   */
  int themeId = -1;
  /**
   * -1 means no ringtone request is pending, for this field and for pendingTrackIndex.
   */
  private int permissionRequestCode = -1;
  /**
   * Both pending fields are set together by the two request methods and reset together on refusal,
   * cancel or completion, so callbacks can test either one.
   */
  private int pendingTrackIndex = -1;
  /**
   * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode each time the activity
   * becomes visible.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Reused by showToast, so a new message replaces the text of the toast already on screen instead
   * of queuing another one.
   */
  private Toast toast = null;
  /**
   * Starting colors; applyToolbarColors replaces them, and the shuffle and repeat indicators
   * choose between accentColor and iconColor by mode.
   */
  private int accentColor = -536870913;
  private int iconColor = -536870913;
  /**
   * serviceBound follows the connection callbacks; bindRequested stops onStart from binding a
   * second time while a bind is waiting for onServiceConnected. onStop resets both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate both the entries added in onCreateTrackContextMenu and their handling in
   * onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blink tick, so the elapsed time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks may
   * touch views.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; it stays -1 when no default display is returned.
   */
  private int rotation = -1;
  /**
   * Track index from the launch intent; it is consumed once by onServiceConnected or
   * refreshPlaylistView and then reset to -1.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the running service; the result is checked for null
      // before playlist work below.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Reset the playing indicator based on playing state
      refreshPlaybackUi();

      // Paused playback of this screen's playlist makes the elapsed time blink, the same as a
      // Paused state broadcast does.
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      // Reconciles playlists: an empty service gets this playlist without starting playback, and a
      // service already holding the same playlist becomes the source, so this screen and the
      // adapter share its current index and state. A service holding some other playlist is left
      // alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setPlayWhenReady(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 0;
            audioService.setPlayWhenReady(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // The intent's auto-play track wins over refreshPending; both are cleared here so each
        // fires only once per connection.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // Indicators are redrawn from the saved modes because the service may hold modes that differ
      // from the icons drawn before it connected.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      // Runs on every connection, so both calls are repeated each time the activity starts and
      // binds the cache service again.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio35472_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // helper is cleared along with the flag when the cache service goes away.
      cacheBound = false;
      helper = null;
    }
  };

  /**
   * Blinks the elapsed time while paused: each tick toggles visibility, and resetBlink stops the
   * timer and forces the text visible again.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(
      new Runnable() {

        @Override
        public void run() {
          // Ticks before setCurrentTimeText has looked the view up do nothing, and blinkVisible
          // does not flip.
          if (currentTimeView != null) {
            currentTimeView.setVisibility((blinkVisible)?View.VISIBLE:View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }

      }
  );

  /**
   * Polls the service once a second and copies the position into the seek bar and time label; it
   * reposts itself only while the service reports playing, so polling stops by itself after pause
   * or stop.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // -1 means the service has no position; the bar receives -1, which ProgressBar clamps to
        // 0, and the label reads 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }

  };

  @Override
  protected String getActivityTitleForAnalytics() {
    // Titles and types below feed the base activity's analytics and toolbar handling.
    return getString(R.string.Audio35472_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // Provides the parent navigation hierarchy for this activity
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Parent navigation is reachable only when the shared helper accepts the material theme for
    // this activity.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * True only when the cache service is bound, the file name is non-empty and a file exists at the
   * path the service gives; it is static and takes the activity so CacheSyncTask can call it from
   * its background thread.
   */
  protected static boolean isCached(Audio35472 activity, String fileName) {
    return activity.audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(activity.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Null input gives false. With lastBadHtml null and a uri "u", it gives true; once lastBadHtml
   * holds "u", the same uri gives false.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First step for ringtone requests when the app cannot write system settings: it records the
   * request, asks for confirmation, and on OK opens the system write-settings screen with request
   * code 50, which onActivityResult handles.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = position;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri must name this app, or the settings screen would manage a different
            // app's permission.
            intent.setData(Uri.parse("package:teldedor.radioafrique"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            // Negative, or any other button, drops the pending request so later callbacks ignore
            // it.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Second step: with storage access already granted it sets the sound at once, mapping codes 1, 2
   * and 3 to ringtone, notification and alarm. Otherwise it shows a rationale dialog or asks
   * directly, and the grant returns through onRequestPermissionsResult with the same request code.
   */
  private void requestStoragePermissionThenSet(int requestCode, int position) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the field, not the parameter; the two are equal unless another request
                // replaced the pending one while the dialog was open.
                ActivityCompat.requestPermissions(Audio35472.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // The grant arrives in onRequestPermissionsResult, which reads pendingTrackIndex, so the
        // pending fields stay set here.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Any code other than 1, 2 or 3 sets nothing but still clears the pending request.
      switch (requestCode) {
        case 1: {
          startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          startSetRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Only code 50 is handled here; if write-settings access was granted and a request is still
   * pending, the flow resumes at the storage step, otherwise the request is dropped. The base
   * class always receives the result as well.
   */
  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Handle click events from audio player controls
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      Intent serviceIntent;
      if (id == R.id.play) {
        if (audioService != null) {
          // The service is given this screen's playlist before the play intent, so the index in
          // the intent refers to this list; with no playlist the index sent is 0.
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = (playlist != null)?playlist.getCurrentIndex():0;
          serviceIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", index);
          serviceIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio35472");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        // When the service holds this playlist it moves to the previous track itself; otherwise
        // only the local cursor moves and the list is redrawn, and nothing starts playing.
        if (isCurrentPlaylistPlaying()) {
          serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as not sequential
        // and switches to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio35472");
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
    // Each entry's group id selects the action and its item id carries the track position, so
    // onContextItemSelected can recover both from the chosen item. Invalid positions produce no
    // menu entries.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        String title = audioItem.title;
        contextMenu.setHeaderTitle(title);
        // Track info is offered only when the item exists; a null item gets a generic header
        // instead.
        contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony; see hasTelephony for how a device without a
      // TelephonyManager counts.
      if (ringtoneMenuEnabled && hasTelephony()) {
        contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
      AudioListAdapter.addTrackActions(contextMenu, position, playlist, audioService, audioCacheService);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position; -1 marks items this screen did not create, which go to
    // the base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    boolean logPlay = false;
    switch (item.getGroupId()) {
      case 1: { // ringtone
        // Each of the three sound cases goes straight to the storage step when settings can be
        // written, otherwise to the write-settings step first; both record the request code so the
        // later callbacks resume the right type.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      }
      case 2: { // notification sound
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      }
      case 3: { // alarm sound
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      }
      case 4: { // send
        // Shares a plain-text description of the chosen track; a missing playlist or item shows a
        // toast and starts no activity.
        if (shareMenuEnabled) {
          Intent send = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String sendText = buildNowPlayingText(audioItem);
              if (sendText.length() == 0) {
                sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
              }
              send = new Intent(Intent.ACTION_SEND);
              send.setType("text/plain");
              send.putExtra(Intent.EXTRA_TEXT, sendText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (send != null) {
            startActivity(send);
          }
        }
        break;
      }
      case 6: { // track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // The item is kept in pendingTrackItem, and showDialog leads to onPrepareDialog, which
            // starts the fetch for it.
            pendingTrackItem = audioItem;
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;
      }
      case 11: { // download, then play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Only remote, non-live items can be downloaded; other items fall through with no
          // action.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
            // Each PendingIntent gets its own request code from IdGenerator, because
            // PendingIntents that differ only in extras would otherwise resolve to one existing
            // intent that keeps the old extras.
            int requestId = IdGenerator.next();
            Playlist queuePlaylist = playlist;
            String queueTitle = audioItem.title;
            Intent playIntent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", position);
            playIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
            if (queuePlaylist != null) {
              playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_ID", queuePlaylist.id);
            }
            playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_MANAGER_PREFIX", Audio35472_PlaylistManager.getActionPrefix());
            if (queueTitle != null && !queueTitle.isEmpty()) {
              playIntent.putExtra("teldedor.radioafrique.extra.TITLE", queueTitle);
            }
            // The play intent also carries a PendingIntent that reloads the saved playlist file,
            // so the service can rebuild this playlist when the download finishes.
            Intent loadIntent = Audio35472_PlaylistManager.createLoadIntent(this, "Audio35472_playlist.json");
            playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
            if (autoplayIntent != null) {
              // A bound cache service takes the download directly; otherwise a DOWNLOAD intent
              // with the same uri and autoplay data starts the service.
              if (audioCacheService != null) {
                audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
              } else {
                Intent intent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("teldedor.radioafrique.extra.FROM_URI", audioItem.uri);
                intent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", true);
                intent.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              logPlay = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: { // download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
            // Same routing as above, but with AUTOPLAY false and no playback intent attached.
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.downloadFile(audioItem.uri, false);
            }
          }
        }
        break;
      }
      case 13: { // cancel download
        // Cancelling needs a bound cache service; without one the entry does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Groups 14 and 15 both play the track at the position and count as a play for analytics.
      case 14:
      case 15: { // play
        playTrackAt(position);
        logPlay = true;
        break;
      }
      case 16: { // pause
        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track; for any other row they do nothing.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 0;
          audioService.setPlayWhenReady(false);
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      }
      case 17: { // stop
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 0;
          audioService.setPlayWhenReady(false);
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      }
      case 18: { // reset position
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          // For the current track the player also seeks to 0; for any other track only the stored
          // progress in the cache is reset, which needs a bound cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 0;
            audioService.setPlayWhenReady(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: { // delete cached file
        if (playlist != null) {
          AudioItem cachedItem = playlist.getItem(position);
          if (cachedItem != null) {
            // Like downloads, deletion goes through the bound service when there is one and
            // through a DELETE intent otherwise.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", cachedItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCachedFile(cachedItem.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }

    // Only the play, and download-then-play, actions reach this analytics event.
    if (logPlay) {
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio35472");
    }

    return true;
  }

  @Override
  public void onCreate(Bundle bundle) {

    super.onCreate(bundle);

    // Receivers registered in onStart go through this manager, so only broadcasts from inside the
    // app reach them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio35472_activity_title);

    // Inflates the music controls into the stub; NO_ID below makes the inflated root keep its own
    // id, which onToolbarSwatchReady looks up.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are cached in fields because updatePlayPauseButtons swaps their visibility on every
    // state change.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The list uses a vertical LinearLayoutManager; saveListPosition and restoreListPosition read
    // and move it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppInfo.getAppId(this);
    }

    // True when the restored state had the info dialog open or a fetch pending; it makes
    // loadPlaylist use a max age of 0 instead of 86400000 ms (24 hours).
    boolean showTrackInfo = false;
    if (bundle != null) {
      showTrackInfo = bundle.getBoolean(SHOW_TRACK_INFO);
      showingTrackInfo = showTrackInfo;
      lastBadHtml = bundle.getString(LAST_BAD_7_HTML);
      // A pending item in the bundle means a fetch was interrupted, so it counts as showing track
      // info too.
      pendingTrackItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        showTrackInfo = true;
      }
      trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
      trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
      // The saved status text is shown again at once, before the service connects and
      // refreshPlaybackUi may replace it.
      statusText = bundle.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    // Handle intent that started this activity
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, which means no auto-play.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;
    // When the playlist manager is idle, the playlist is built here: expandable lists load
    // asynchronously and arrive through PlaylistManagerReceiver, and the rest are built at once
    // from the resource arrays and shown.
    if (!Audio35472_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio35472_track_types, R.array.Audio35472_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // async load
        long maxAge = (!showingTrackInfo && !showTrackInfo)?86400000L:0L;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // expandPlaylist builds its playlist with this same id and activity class name.
        builder.id = "Audio35472/playlist_6";
        builder = builder.withResources(this, R.array.Audio35472_track_files, R.array.Audio35472_track_titles,
                                  R.array.Audio35472_track_descriptions, R.array.Audio35472_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist's activity class, and expandPlaylist uses the same
        // value.
        builder.activityClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, the result comes later as a broadcast; on a fresh start the
      // flags are recomputed here because no bundle supplied them.
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio35472_track_types, R.array.Audio35472_track_files);
        needRefreshAction = playlistExpandable;
      }
      // In progress. Wait for initialization to finish in broadcast receiver
      if (Audio35472_PlaylistManager.isExpanding(this)) {
        // Only an expansion in progress shows the spinner; a load in progress does not.
        startRefreshAnimation();
      }
    }

    // Volume keys on this screen control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Colors come from the toolbar theme first; onToolbarSwatchReady may repaint them later with a
    // palette color.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Managed dialogs are created once per id and reused; onPrepareDialog refreshes their contents
    // before each showing.
    switch (id) {
      case DIALOG_SHOW_TRACK_INFO: {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so a later save does not reopen the
                // dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_GET_TRACK_INFO: {
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling stops the task, forgets the pending item and removes the dialog so the next
        // request builds a fresh one; with no running task, cancel changes nothing here.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is pinned to the toolbar when sharing is enabled and removed from the menu
    // otherwise.
    if (shareActionEnabled) {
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
    // The refresh item is kept only for expandable playlists; a spinner requested before this
    // point is started now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * The fetch is cancelled and the service reference cleared, so callbacks arriving after
   * destruction see no service.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled stays false for the shuffle items, so after the mode changes the base class also
    // gets the selection.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off: {
        // Repeat items need a playlist; without one they are passed on to the base class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        handled = false;
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        handled = false;
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.share: {
        handled = true;
        String sendText = "";
        // A prepared service supplies the now-playing text, skipped when it equals the no_track
        // placeholder, and a remote item's uri is appended after a space. Otherwise the current
        // playlist item is described, and if both give nothing the text names the app.
        if (audioService != null && audioService.isPrepared()) {
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
            sendText = getString(R.string.listening_to, currentTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (sendText.length() > 0) {
              sendText += " ";
            }
            sendText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          sendText = buildNowPlayingText(audioItem);
        }
        if (sendText.length() == 0) {
          sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, sendText);
        startActivity(send);
        break;
      }
      case R.id.refresh: {
        handled = true;
        // The scroll position is saved first so the rebuilt list can return to it; the expanded
        // playlist arrives later as a PLAYLIST_EXPANDED broadcast.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio35472");
        Analytics.logEvent("Audio", "Refresh", null);
        break;
      }
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.stop: {
        handled = true;
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      }
      default:
        break;
    }
    return (handled) || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the scroll position, and the playlist's playback state and current index, each time
    // the activity leaves the foreground.
    saveListPosition();
    retainingState = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_SHOW_TRACK_INFO:
        // Fills the info dialog: the title falls back to a placeholder, and the artist, album,
        // year, shoutcast and description sections each show their heading, divider and text only
        // when the string is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Restore the saved scroll position once the text is laid out
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new text has been laid out; scrolling
                // at once would be clamped to the old content height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
              return;
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_GET_TRACK_INFO: {
        // Chooses the fetch by item kind: live streams use MediaResolver unless their uri matches
        // lastBadHtml, assets read metadata from an asset file descriptor, and other items use
        // StreamTrackInfoTask on the uri. Every path reports to showTrackInfo.
        final AudioItem audioItem = pendingTrackItem;
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            if (isNewBadHtml(audioItem.uri)) {
              pendingTrackItem = audioItem;
              TrackInfoCallback callback = new TrackInfoCallback() {

                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                  showTrackInfo(audioItem, trackInfo);
                }

              };
              MediaResolver resolver = new MediaResolver(callback);
              trackInfoTask = resolver;
              resolver.execute(new String[] {audioItem.uri});
            } else {
              // A uri recorded as bad skips the network step and shows the dialog with empty info.
              showTrackInfo(audioItem, TrackInfo.empty());
            }
          } else {
            pendingTrackItem = audioItem;
            TrackInfoCallback callback = new TrackInfoCallback() {

              @Override
              public void onTrackInfo(TrackInfo trackInfo) {
                showTrackInfo(audioItem, trackInfo);
              }

            };
            if (audioItem.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String uri = audioItem.uri;
                String folder = playlist.folder;
                // A playlist folder is put before the asset path; folder "audio" and uri "a.mp3"
                // open "audio/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                // openFd throws IOException when the asset is missing or cannot be opened as a
                // descriptor, which leads to the warning below.
                AssetFileDescriptor afd = getAssets().openFd(uri);
                assetTask.execute(new AssetFileDescriptor[] {afd});
              } catch (IOException e) {
                e.printStackTrace();
                // On failure the fetch state is cleared and a toast names the playlist folder and
                // uri.
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {

                    @Override
                    public void run() {
                      Playlist pl = playlist;
                      String playlistFolder = "";
                      if (pl != null) {
                        String folder = pl.folder;
                        if (folder != null) {
                          playlistFolder = folder;
                        }
                      }
                      String error = "Playlist: " + playlistFolder + "; uri: " + audioItem.uri;
                      String warning = getString(R.string.missing_file_warning, error);
                      Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG).show();
                    }

                  }
                  );
                }
              }
            } else {
              StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
              trackInfoTask = streamTask;
              streamTask.execute(new String[] {audioItem.uri});
            }
          }
        } else {
          // A null pending item, for example after the fetch was cancelled, gives a toast and an
          // analytics error event instead of a fetch.
          if (handler != null) {
            handler.post(new Runnable() {

              @Override
              public void run() {
                String warning = getString(R.string.error_getting_track_info);
                Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG).show();
              }

            }
            );
          }
          Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    // opens.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
        item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Codes 1, 2 and 3 match the ones passed to requestPermissions; on a grant the sound is set
    // for the stored pendingTrackIndex, so a grant for code 2 sets the pending track as the
    // notification sound.
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Pending state is cleared for every code, including those passed to the base class.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED status makes the manager expand again, SAVED
    // reloads the file with a 24-hour (86400000 ms) max age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio35472_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          long maxAge = 86400000L;
          loadPlaylist(maxAge);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being retained across a configuration change; onPause clears it
    // again.
    retainingState = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the in-progress fetch item, the dialog flag, the live scroll offset of an open info
    // dialog, the info strings and the UI flags that onCreate restores.
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The default play mode is read again on every start so a preference change takes effect.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // bindRequested keeps repeated starts from binding twice while a connection is still pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent serviceIntent = new Intent("teldedor.radioafrique.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
      bindService(new Intent("teldedor.radioafrique.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field, so registration pairs one to one with onStart and onStop.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("teldedor.radioafrique.broadcast.STATE_CHANGED");
      audioFilter.addAction("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("teldedor.radioafrique.broadcast.POSITION_CHANGED");
      audioFilter.addAction("teldedor.radioafrique.broadcast.TRACK_CHANGED");
      audioFilter.addAction("teldedor.radioafrique.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("teldedor.radioafrique.SetRingtoneService.RINGTONE_SET");
      audioFilter.addAction("teldedor.radioafrique.SetRingtoneService.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter pmFilter = new IntentFilter("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_LOADED");
      pmFilter.addAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      pmFilter.addAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_SAVED");
      pmFilter.addAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      pmFilter.addAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.ERROR");
      pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
      }
    }

    // Draws the player state right away; before the service connects this shows the stopped,
    // no-track state.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable && !Audio35472_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Both services are unbound while the activity is hidden; onStart binds them again.
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // View references are dropped so they are looked up again after restart; refreshPlaybackUi
    // also uses a null trackTitleView as a sign to rewrite the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int bg, int fg) {
    // A background of -1 leaves the controls bar color unchanged, while the foreground is always
    // passed on to applyToolbarColors.
    if (bg != -1) {
      toolbarColor = bg;
      LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
      if (mediaControls != null) {
        mediaControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(fg);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // fg of -1 means: derive the colors from the toolbar theme.
  private void applyToolbarColors(int fg) {
    // With fg -1 the toolbar theme's primary color is used. If no theme resolves (toolbarTheme
    // 0), accentColor keeps its previous value.
    if (fg == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        fg = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        accentColor = fg;
      }
    } else {
      accentColor = fg;
    }
    // iconColor starts equal to accentColor and is then replaced by the theme's secondary text
    // color, derived with accentColor as an argument, whenever a toolbar theme resolves.
    iconColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }
    // Transport buttons, title and time labels get accentColor, and the shuffle and repeat icons
    // get iconColor; the two update methods further down re-tint those icons by mode.
    ImageView buttonView = (ImageView) findViewById(R.id.play);
    if (buttonView != null) {
      buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView) findViewById(R.id.pause);
    if (buttonView != null) {
      buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(accentColor);
    }
    buttonView = (ImageView) findViewById(R.id.prev);
    if (buttonView != null) {
      buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView) findViewById(R.id.next);
    if (buttonView != null) {
      buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (buttonView != null) {
      buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView = (ImageView) findViewById(R.id.indicator_repeat);
    if (buttonView != null) {
      buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(accentColor);
    }
  }

  /**
   * True when the service is connected and holds the same playlist as this screen, whether or not
   * audio is actually playing.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Below API 23 settings writes need no runtime grant, so this is always true there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    boolean result;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only a manager reporting
    // PHONE_TYPE_NONE gives false.
    result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return result;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private void startRefreshAnimation() {
    // Without the menu item yet, the request is stored in startProgressWhenReady and
    // onCreateOptionsMenu starts the spinner later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and
   * telephony for the ringtone type, with a toast for each failure; then SetRingtoneService does
   * the work with the item, folder and type. The type must be one of the three RingtoneManager
   * types, because getRingtoneTypeLabel throws for any other.
   */
  private void startSetRingtone(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = (playlist.isValidIndex(position))?playlist.getItem(position):null;
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else {
            boolean hasTelephony = hasTelephony();
            if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("teldedor.radioafrique.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
          .show();
    }
  }

  private void refreshPlaybackUi() {
    // The seek bar is looked up again each time, since onStop drops the reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // When the service holds this playlist, the bar is enabled and synced; otherwise every
      // control is reset to the stopped, no-track state and the list is redrawn.
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when it was never set, its view must be looked up again,
          // or it shows the no_track placeholder, so an error or status message already shown
          // stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String timeText;
          int position = audioService.getPosition();
          // A -1 position or duration means unknown and is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = audioService.getDuration();
          timeText = (duration != -1)?TimeFormatter.format(duration):"0:00";
          setTotalTimeText(timeText);
          // Starts the once-a-second poller; it keeps itself going only while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Seeks only for user drags, and only while the service holds this playlist; the label
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }

        }
        );
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Each text setter looks its view up once and caches it; onStop clears some of these caches.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is recorded even when the view is missing, so the text is saved and restored with
    // the instance state.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void resetBlink() {
    // Does nothing until setCurrentTimeText has looked up the time view.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Playing means both the flag and this screen's playlist being in the service; when the
    // service plays another playlist, the play button shows.
    boolean playing = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
    // May be called from a task callback; the fetch state is cleared at once, and the dialog work
    // is posted to the main thread.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          // The progress dialog is removed before the info fields are filled and the info dialog
          // is shown; the scroll is reset to the top for new content.
          removeDialog(DIALOG_GET_TRACK_INFO);
          updateTrackInfoFields(audioItem, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);
          // Checked after the fetch, so a uri that lastBadHtml now matches is logged as invalid.
          String eventDetail = isNewBadHtml(audioItem.uri)?"Valid 7.html":"Invalid 7.html";
          Analytics.logEvent("Audio", "Show Track Info", eventDetail);
        }

      }
      );
    }
  }

  private void showToast(String message) {
    // Null or empty messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons; it tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int color;
      // SEQUENTIAL restores the plain icon in iconColor; SHUFFLE keeps the current drawable and
      // uses accentColor.
      switch (shuffleMode) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconColor;
          break;
        }
        case SHUFFLE: {
          color = accentColor;
          break;
        }
        default: {
          imageButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // Switching to SHUFFLE reshuffles the local playlist; SEQUENTIAL only changes the mode.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service's playlist gets the same mode and is reshuffled only when it is a different
    // object, so a shared object is not shuffled twice.
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service may hold its own copy; reshuffle it unless it already matches this playlist.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.isSameObject(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // The mode's name is stored under PLAYLIST_MODE; commit writes it before returning, so
        // getShuffleMode sees it at once.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (repeatMode) {
        case OFF: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconColor;
          break;
        }
        case ONE_TRACK: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        }
        case ALL_TRACKS: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        }
        default: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service is updated first, then the local playlist, the indicator and the saved
    // preference under REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // A missing key defaults to OFF; valueOf throws IllegalArgumentException if a stored name is
      // not a RepeatMode constant.
      String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(mode);
    }
    return result;
  }

  private SharedPreferences getPrefs() {
    // A named preference file holding the modes, separate from the activity's own getPreferences
    // file that holds the list position.
    return getSharedPreferences("teldedor.radioafrique.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The saved mode comes first; the fallbacks are the local playlist, then the service, then
    // OFF.
    Playlist.RepeatMode result = getSavedRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else {
        result = (audioService != null)?audioService.getRepeatMode(): Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // Same pattern as repeat: a missing key gives SEQUENTIAL, and an unknown stored name makes
      // valueOf throw.
      String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(mode);
    }
    return result;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = getSavedShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else {
        result = (audioService != null)?audioService.getShuffleMode(): Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Builds the share text: title, then artist, album and year in parentheses, then the uri for
   * remote items, all wrapped in listening_to. Title "Song", artist "A", year "1999", remote uri
   * "u" gives "Song (A, 1999) u"; with no title only the uri is used.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String result = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title == null || title.length() <= 0) {
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          result = audioItem.uri;
        }
      } else {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        result = title;
        if (hasArtist || hasAlbum || hasYear) {
          result += " (";
          if (hasArtist) {
            result += artist;
            if (hasAlbum) {
              result +=  ", " + album;
            }
            if (hasYear) {
              result +=  ", " + year;
            }
          } else if (hasAlbum) {
            result += album;
            if (hasYear) {
              result +=  ", " + year;
            }
          } else if (hasYear) {
            result += year;
          }
          result += ")";
        }
        if (audioItem.isRemote()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += audioItem.uri;
        }
      }
    }
    String nowPlaying = getString(R.string.listening_to, result);
    return nowPlaying;
  }

  // Hands the given playlist to the service, carrying over the service's current track and state.
  private void syncPlaylist(Playlist repositoryPlaylist) {
    // When the service holds another object for the same playlist, its current track is located in
    // the new one: the service's index is kept if its item matches the service's current item;
    // otherwise the item is searched for, then its uri. A service holding a different playlist is
    // left unchanged, and one with no playlist simply receives the new one.
    if (audioService != null && repositoryPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareComparison();
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.isSamePlaylist(repositoryPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = repositoryPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = repositoryPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (repositoryPlaylist.isValidIndex(index)) {
            repositoryPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied so the new playlist reports the same paused or playing
        // state as the one it replaces.
        repositoryPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(repositoryPlaylist);
      audioService.playerType = 0;
    }
  }

  private void updateTrackInfoFields(AudioItem audioItem, TrackInfo trackInfo) {
    String shoutcast = "";
    // TrackInfo.empty() is compared by identity; an empty result shows only the item's title.
    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
      trackInfoTitle = audioItem.title;
    } else {
      String nl = System.getProperty("line.separator");
      // A stream title is placed below the item title after a blank line; the shoutcast section
      // lists online status, current and unique listeners, peak and max listeners and bitrate, one
      // per line.
      trackInfoTitle = (trackInfo.getStreamTitle().length() > 0)?(audioItem.title + nl + nl + trackInfo.getStreamTitle()):audioItem.title;
      int statusId = (trackInfo.online != 0)?R.string.metadata_status_online:R.string.metadata_status_offline;
      shoutcast = getString(statusId);
      shoutcast += nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
      shoutcast += nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
      shoutcast += nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
      shoutcast += nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections for every
    // track.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  private String getRingtoneTypeLabel(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        // Any type other than the three RingtoneManager constants is rejected with an exception.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    String result = getString(id);
    return result;
  }

  private static String getEventName() {
    // Always returns "audio_event".
    String eventName = "Audio".toLowerCase() + "_event";
    return eventName;
  }

  private void expandPlaylist() {
    // A fresh playlist with the same id and modes as onCreate's is placed in the manager's shared
    // slot, then the service expands it from the resource arrays and saves it to the JSON file;
    // the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
    Intent intent = new Intent("teldedor.radioafrique.Audio35472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio35472_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio35472/playlist_6";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio35472_PlaylistManager.setSharedPlaylist(builder.build());
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID", R.array.Audio35472_track_files);
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio35472_track_titles);
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio35472_track_descriptions);
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio35472_track_types);
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Audio35472_playlist.json");
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter; later calls only swap its playlist, which keeps the
    // list's scroll state.
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio35472);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      // Auto-play starts only when the service is stopped, or paused on a different playlist, so
      // it never interrupts playback of this one; autoPlayTrack is cleared even when nothing
      // plays.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (refreshPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
      } else {
        // With no pending request, refreshPending is left untouched.
        return;
      }
      refreshPending = false;
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("teldedor.radioafrique.Audio35472.PlaylistManager.action.SAVE", null, this, Audio35472_PlaylistManager.class);
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Audio35472_playlist.json");
    // The playlist is passed through the manager's static shared slot, since the intent carries
    // only the file name.
    Audio35472_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("teldedor.radioafrique.Audio35472.PlaylistManager.action.LOAD", null, this, Audio35472_PlaylistManager.class);
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Audio35472_playlist.json");
    // The manager receives the max age in milliseconds; onCreate passes 86400000 (24 hours) or 0,
    // and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // A missing key restores to the top of the list, position 0.
      int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleItemIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // Uses the first fully visible row; NO_POSITION, for example with an empty list, is stored
      // as 0.
      int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
        firstVisibleItemIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItemIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void playTrackAt(int position) {
    if (playlist != null) {
      // The playlist cursor moves first, so the playlist given to the service already points at
      // the chosen track.
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    // The item comes from the adapter; without an adapter or service nothing plays, though the
    // cursor has already moved.
    AudioItem audioItem = (adapter != null)?adapter.getItem(position):null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setPlayWhenReady(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", position);
        startService(serviceIntent);
        // The title view is dropped so refreshPlaybackUi rewrites the title for the new track.
        trackTitleView = null;
        // If the service is not bound, the play intent is also used to bind, and
        // onServiceConnected refreshes the UI; otherwise it is refreshed now.
        if (!serviceBound) {
          bindRequested = true;
          bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"teldedor.radioafrique.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "teldedor.radioafrique.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced, so it checks whether the service was empty or
        // held the old playlist.
        boolean notifyService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read before the swap and applied to the loaded playlist, so a reload does
        // not bring back modes stored in the file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio35472_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved straight back through the manager.
          savePlaylist();
          if (notifyService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          refreshPlaybackUi();
          // As on service connection, paused playback of this playlist restarts the blink after
          // the UI refresh.
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
      } else if ("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist means it must be expanded from the resource arrays.
        expandPlaylist();
      } else if ("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean notifyService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio35472_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (notifyService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        // The spinner stops whether or not a playlist was delivered.
        stopRefreshAnimation();
      } else if ("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws if the status string is not a PlaylistStatus name; only ERROR_EXPANDING
          // changes anything here.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors player broadcasts into the controls; every broadcast is ignored while the service
   * holds a different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("teldedor.radioafrique.extra.STATE");
        intent.getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; valueOf throws for anything else, and for
        // null.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the bar and buttons and blanks the title, unless it already shows the
          // no_track placeholder.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          }
          // Paused swaps the buttons and starts the blinking time; Playing's refreshPlaybackUi
          // restarts the progress poller.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list so the rows' playing markers follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("teldedor.radioafrique.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("teldedor.radioafrique.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder; new text that arrives while stopped, with a
        // real title showing, blanks the title instead.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("teldedor.radioafrique.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("teldedor.radioafrique.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
        if (error != null) {
          // Player errors replace the title text; they are not shown as toasts.
          setTrackTitle(error);
        }
      }
    }
  }

  // Reconciles the cache entries of the playlist's tracks with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Must be set before execute; doInBackground reads its playlist and services without a null
     * check.
     */
    Audio35472 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Returns true if any cache row changed so onPostExecute can redraw. With the player: a
      // complete entry whose file is gone, or whose cache is disabled, becomes incomplete; an
      // incomplete DOWNLOADED entry becomes complete if its file exists and NONE otherwise; QUEUED
      // remote non-live items start downloading when the queue is enabled; stale PLAYING or
      // STREAMING rows become STOPPED; and the current track gets STREAMING, PLAYING or PAUSED.
      boolean setRows = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CachePolicy.isCacheEnabled();
        boolean autoDownload = CachePolicy.isQueueEnabled();
        if (activity.audioService != null) {
          boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, tracks are compared against AudioItem.empty()
          // instead of a real current item.
          AudioItem currentTrack = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on each pass, so a cancel from onStop stops it between
          // items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrentTrack = (audioItem.isSameItem(currentTrack));
              if (activity.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.complete) {
                  boolean cached = (cacheEnabled && isCached(activity, cacheItem.fileName));
                  if (!cached) {
                    activity.audioCacheService.setComplete(uri, false);
                    setRows = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cached = (cacheEnabled && isCached(activity, cacheItem.fileName));
                    if (cached) {
                      activity.audioCacheService.setComplete(uri, true);
                    } else {
                      activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                    setRows = true;
                  }
                }
                CacheItem.CacheState status = cacheItem.state;
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLive()) {
                    activity.audioCacheService.downloadFile(audioItem.uri, false);
                  }
                } else {
                  if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                    if (!currentPlaylistPlaying || !isCurrentTrack) {
                      activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                      setRows = true;
                    }
                  }
                }
              }
              if (currentPlaylistPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  setRows = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  setRows = true;
                }
              }
            }
          }
        } else {
          // Without the player only completeness is repaired; continue skips entries that need no
          // change, so setRows marks real changes only.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.complete) {
                  boolean cached = (cacheEnabled && isCached(activity, cacheItem.fileName));
                  if (!cached) {
                    activity.audioCacheService.setComplete(uri, false);
                  } else {
                    continue;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cached = (cacheEnabled && isCached(activity, cacheItem.fileName));
                    if (cached) {
                      activity.audioCacheService.setComplete(uri, true);
                    } else {
                      activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                  } else {
                    continue;
                  }
                }
                setRows = true;
              }
            }
          }
        }
      }
      return setRows;
    }

    @Override
    protected void onPostExecute(Boolean setRows) {
      // A cancelled task does not touch the list, even if it finished its loop.
      if (!isCancelled()) {
        if (setRows) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

  }
}
