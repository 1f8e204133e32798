/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and hands results to the
 * rest of the app through a static shared Playlist and local broadcasts. Each LOAD, EXPAND or SAVE
 * intent records a PlaylistStatus in shared preferences as the work moves on, so static helpers
 * such as isExpanding can check progress from any context. EXPAND and SAVE take their input from
 * the shared playlist, so a load or a setSharedPlaylist call has to come first. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it flags the running file store or expander
 * without waiting in the work queue.
 */
package teldedor.radioafrique;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio35472_PlaylistManager extends IntentService {
	/**
	 * The PlaylistFile used by the current load or save. It is volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker thread is using it.
	 */
	volatile private Playlist.PlaylistFile fileStore;
	/**
	 * The playlist most recently loaded or expanded. EXPAND and SAVE read it as their input, and
	 * the loaded and expanded broadcasts replace it.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * Set only by EXPAND. The cancel paths read it to stop an expansion that is running.
	 */
	volatile private Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus. The error and not-loaded broadcasts
	 * include it.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and not cleared, so once it is set, later LOAD or EXPAND intents handled by
	 * the same instance report cancellation.
	 */
	volatile private boolean cancelled = false;
	
	public static String getActionPrefix() {
		return "teldedor.radioafrique.Audio35472.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. saveStatus only ever writes enum names, so
	 * valueOf can turn the stored string back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(
				"teldedor.radioafrique.Audio35472.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value as soon as setStatus returns.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"teldedor.radioafrique.Audio35472.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the field and the persisted value in step. Broadcasts use the field, and the static
	 * queries use the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = null;
		
		intent = new Intent("teldedor.radioafrique.Audio35472.PlaylistManager.action.LOAD", null,
				context, Audio35472_PlaylistManager.class);
		intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
				
		return intent;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * The status name tells receivers which failure happened, for example CANCELLED_LOADING
	 * against ERROR_LOADING. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status instead of the instance field, so callers with no reference to
	 * the service can ask.
	 */
	static boolean isExpanding(ContextWrapper c) {
		boolean isExpanding = false;
		
		isExpanding = readStatus(c) == PlaylistStatus.EXPANDING;
		
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus s = readStatus(c);
		isLoadingOrExpanding = (s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING);
		
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus s = readStatus(c);
		isSavingOrExpanding = (s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING);
		
		return isSavingOrExpanding;
	}
	
	public Audio35472_PlaylistManager() {
		super("Audio35472_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if("teldedor.radioafrique.Audio35472.PlaylistManager.action.CANCEL".
					equals(intent.getAction())) {
				cancelled = true;
				if(fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but loads and expansions that are running or
		// pending are cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(fileStore != null) {
				if(fileStore.isRunning() || fileStore.isPending()) {
					fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("teldedor.radioafrique.Audio35472.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"teldedor.radioafrique.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default age limit is 86400000 ms, which is 24
				// hours.
				final long maxAge = intent.getLongExtra(
						"teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename goes straight to ERROR_LOADING without touching
				// storage.
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before success, so a run that was cancelled is
					// reported as cancelled even if it returned a playlist.
					if(cancelled || (fileStore != null && fileStore.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and that
						// status goes out with this broadcast.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("teldedor.radioafrique.Audio35472.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local so that the same playlist is used for the
				// whole expansion.
				Playlist source = sharedPlaylist;
				if(source != null) {
					Playlist expanded = null;
					final String playlistId = source.id;
					boolean saveResultOfExpand = false;
					// All four resource ids must be supplied. A missing extra gives 0, which is
					// not a valid resource id.
					final int filesResId = intent.getIntExtra(
							"teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String expandedFilename = intent.getStringExtra(
							"teldedor.radioafrique.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. savePlaylist then rejects it and
					// reports ERROR_SAVING after the expanded broadcast has been sent.
					saveResultOfExpand = !"".equals(expandedFilename) &&
							intent.getBooleanExtra(
									"teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if(source != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.genre = source.genre;
								expander.category = source.category;
								expander.imageUrl = source.imageUrl;
								expanded = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, as in LOAD, so an expansion
					// stopped part way reports CANCELLED_EXPANDING.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is broadcast and becomes the shared one before any
						// save starts. A save failure does not undo the EXPANDED broadcast, but it
						// replaces the status with ERROR_SAVING.
						AudioService.onPlaylistExpanded(source);
						broadcastPlaylistExpanded(expandedFilename, expanded);
						if(saveResultOfExpand) {
							savePlaylist(expanded, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("teldedor.radioafrique.Audio35472.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"teldedor.radioafrique.PlaylistManager.extra.FILENAME");
				// When there is no shared playlist yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if("teldedor.radioafrique.Audio35472.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads, is not cancelled and is fresh enough. In every
	 * other case it returns null with the status set, except after a cancel, where the status is
	 * left for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// A new store is created for each load and kept in the field so that a cancel can reach
		// it.
		fileStore = new Playlist.PlaylistFile();
		if(fileStore != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				final long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if(!fileStore.isCancelled() && !fileStore.hasFailed()) {
					final long age = now - fileStore.timestamp;
					// With maxAge 86400000 and a file written 3 hours earlier, age is 10800000, so
					// the file is FRESH. A timestamp later than now gives a negative age and
					// counts as STALE.
					if((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
						playlist = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(!fileStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void broadcastPlaylistLoaded(String filename, final Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before sending, so receivers that call
			// getSharedPlaylist see the new playlist.
			sharedPlaylist = playlist;
			intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(String filename, final Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("teldedor.radioafrique.Audio35472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the shared one before the broadcast, so receivers read
			// it and a later SAVE writes it.
			sharedPlaylist = playlist;
			intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * A successful save sets SAVED, broadcasts PLAYLIST_SAVED and returns early. Rejected input
	 * and IOException both fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if(p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the store from any earlier load, so a later cancel applies to this
			// save.
			fileStore = new Playlist.PlaylistFile(p);
			if(fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
}
