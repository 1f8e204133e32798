/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist file and
 * checks its age, EXPAND rebuilds the loaded playlist from four string-array resources and may
 * then save it, and SAVE writes the loaded playlist to a file. Results go out as local broadcasts
 * whose actions start with getActionPrefix(). Each status set through setStatus is also committed
 * to private shared preferences, so other components can query it with readStatus and the is*
 * helpers. The current playlist lives in a static field shared across intents. CANCEL is acted on
 * in onStartCommand as soon as it arrives, and it flags and cancels the work in progress.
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

public class Podcast25176_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives one service instance. LOAD and EXPAND replace it, and SAVE and EXPAND
    * read it.
    */
   private static Playlist loadedPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set by onStartCommand on CANCEL and never cleared. After that, this instance reports every
    * later LOAD or EXPAND as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Volatile like status and store: onStartCommand and onDestroy read these on the main thread
    * while onHandleIntent writes them on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Holds the last value given to setStatus; the broadcasts copy its name into their STATUS
    * extra.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistFile store;

   public Podcast25176_PlaylistManager() {
      // The name given to super names the worker thread that runs onHandleIntent.
      super("Podcast25176_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The STATUS extra is always present. The file name and playlist id extras are added only when
    * non-null, so receivers must allow for either to be missing.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS", this.status.name());
      if(null != fileName) {
         intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", fileName);
      }

      if(null != playlistId) {
         intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Builds an explicit LOAD intent. Its max age of 0 turns off the staleness check in
    * loadPlaylist, whereas a LOAD intent without that extra gets the one-day default in
    * onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("teldedor.radioafrique.Podcast25176.PlaylistManager.action.LOAD", null, context, Podcast25176_PlaylistManager.class);
      intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public static String getActionPrefix() {
      return "teldedor.radioafrique.Podcast25176.PlaylistManager.";
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean expanding;
      if(PlaylistStatus.EXPANDING == readStatus(wrapper)) {
         expanding = true;
      } else {
         expanding = false;
      }

      return expanding;
   }

   /**
    * EXPANDING counts as loading here, as well as LOADING.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean loading;
      if(PlaylistStatus.LOADING != current && PlaylistStatus.EXPANDING != current) {
         loading = false;
      } else {
         loading = true;
      }

      return loading;
   }

   /**
    * EXPANDING counts as saving too, so during an expansion both isLoading and isSaving return
    * true.
    */
   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean saving;
      if(PlaylistStatus.SAVING != current && PlaylistStatus.EXPANDING != current) {
         saving = false;
      } else {
         saving = true;
      }

      return saving;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, or its open was cancelled or
    * failed. On a cancelled open the status is not changed here.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // The file object is put in store before loading starts, so a CANCEL that arrives during the
      // read can mark it cancelled.
      this.store = new Playlist.PlaylistFile();
      Playlist playlist = null;
      if(null != this.store) {
         PlaylistStatus failure;
         try {
            // The time is taken before the read, so the time spent loading is not counted in the
            // age.
            long now = System.currentTimeMillis();
            this.store.load(this, fileName);
            if(!this.store.isCancelled() && !this.store.hasFailed()) {
               // Example: with the default max age of 86400000 ms, a file stamped 90000000 ms ago
               // is STALE. A timestamp in the future gives a negative age and is STALE as well.
               long age = now - this.store.timestamp;
               // a max age of zero or less accepts a playlist of any age
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.store.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told here, before onHandleIntent checks for cancellation and
               // sends its broadcast.
               AudioService.onPlaylistLoaded(playlist);
            } else if(!this.store.isCancelled()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         } catch (FileNotFoundException notFound) {
            failure = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioException) {
            ioException.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failure);
      }

      return playlist;
   }

   /**
    * Works from any component holding a context and returns UNKNOWN when no status is stored.
    * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus current = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("teldedor.radioafrique.Podcast25176.PlaylistManager", Context.MODE_PRIVATE);
      if(null != preferences && preferences.contains("STATUS")) {
         current = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return current;
   }

   /**
    * Uses the same preference file as readStatus. commit() blocks the calling worker thread until
    * the write finishes.
    */
   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("teldedor.radioafrique.Podcast25176.PlaylistManager", Context.MODE_PRIVATE);
      if(null != preferences) {
         SharedPreferences.Editor editor = preferences.edit();
         if(null != editor) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   /**
    * A null playlist, or a null or empty name, skips straight to ERROR_SAVING with an ERROR
    * broadcast. An IOException from save falls through to that same ending.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && null != fileName && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // While status is SAVING, onDestroy leaves this file alone rather than marking it
         // cancelled.
         this.store = new Playlist.PlaylistFile(playlist);
         if(null == this.store) {
            return;
         }

         try {
            this.store.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Keeps the field and the stored preference in step. Only the constructor's UNKNOWN is set
    * without being stored.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The broadcast helpers depend on this manager, so they work only after onCreate.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // On shutdown, a file still running or pending is marked cancelled unless a save is under
      // way, and a running or pending expander is cancelled.
      if(this.status != PlaylistStatus.SAVING && null != this.store && (this.store.isRunning() || this.store.isPending())) {
         this.store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }

      if(null != this.expander && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("teldedor.radioafrique.Podcast25176.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so even an empty name passes
            // through LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME");
            // Without this extra, files older than 86400000 ms, which is 24 hours, are treated as
            // stale.
            long maxAgeMillis = intent.getLongExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(null != fileName && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation can come from the service flag, the file's own state or the
               // expander's state. Any one of them turns the outcome into CANCELLED_LOADING, even
               // when a playlist was read.
               if(!this.cancelled && (null == this.store || !this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loaded.addCategory("android.intent.category.DEFAULT");
                        // The static playlist changes only on a load that succeeded and was not
                        // cancelled.
                        loadedPlaylist = playlist;
                        loaded.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", fileName);
                        loaded.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                     }

                  } else {
                     Intent notLoaded = new Intent();
                     notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                     notLoaded.addCategory("android.intent.category.DEFAULT");
                     // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                     notLoaded.putExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS", this.status.name());
                     notLoaded.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoaded);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("teldedor.radioafrique.Podcast25176.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever LOAD, an earlier EXPAND or setLoadedPlaylist left here.
            // When it is null, the branch ends in ERROR_EXPANDING with neither extra.
            Playlist current = loadedPlaylist;
            if(null != current) {
               String playlistId = current.id;
               // Each id is 0 when its extra is absent. Id 0 names no resource, so getStringArray
               // would then throw Resources.NotFoundException.
               int filesResId = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // Saving needs the flag and a file name that is not empty. A null name passes this
               // test and is then refused by savePlaylist with ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  expanded = null;
               } else if(current != null) {
                  Resources resources = this.getResources();
                  if(null != resources) {
                     // The expander is put in its field before the arrays are read, so a CANCEL
                     // during expansion can reach it.
                     this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                     if(null != this.expander) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        // The expander starts from the loaded playlist's id and title and is given
                        // its description, language, author and image URL as well.
                        playlistExpander.description = current.description;
                        playlistExpander.language = current.language;
                        playlistExpander.author = current.author;
                        playlistExpander.imageUrl = current.imageUrl;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // A cancelled expander overrides any result: status becomes CANCELLED_EXPANDING and
               // nothing is saved.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(current);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     // The static playlist is replaced before the broadcast goes out, so receivers
                     // calling getLoadedPlaylist get the expanded one.
                     loadedPlaylist = expanded;
                     expandedIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // When a save follows, status moves on from EXPANDED to SAVING and then to SAVED
                  // or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
         } else if("teldedor.radioafrique.Podcast25176.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever is in the static field. With nothing loaded, savePlaylist ends
            // in ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String fileName = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
         } else {
            "teldedor.radioafrique.Podcast25176.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is handled here, not in onHandleIntent, because intents sent there wait in a queue
      // behind the running one. Acting on arrival lets it mark the running file and expander as
      // cancelled.
      if(null != intent && "teldedor.radioafrique.Podcast25176.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(null != this.store) {
            this.store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
         }

         if(null != this.expander) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still queued; when onHandleIntent reaches it, it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
