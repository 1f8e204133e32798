/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading reads a stored playlist file and rejects
 * it as STALE when it is older than the requested maximum age. Expanding rebuilds the shared
 * currentPlaylist from four string-array resources, and saving writes currentPlaylist to a file.
 * Each status change is kept in a field and also committed to SharedPreferences, so other
 * components can poll it through getStatus and its helpers. CANCEL is handled in onStartCommand on
 * the main thread, which marks the running loader or expander cancelled while the worker is busy.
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

public class Audio35435_PlaylistManager extends IntentService {
   /**
    * Process-wide playlist. LOAD and EXPAND replace it before broadcasting, and EXPAND and SAVE
    * read it; being static, it outlives any one service instance.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
    * Nothing resets it, so after a cancel it stays true for this instance.
    */
   private volatile boolean cancelled;
   /**
    * Reassigned by both load and save, so CANCEL and onDestroy act on whichever of them ran last.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, so
    * the status must be set before they send.
    */
   private volatile PlaylistStatus status;

   // A max age of 0 skips the staleness check when loading.
   static Intent createLoadIntent(Context context, String filename) {
      // Action and broadcast names use the Audio35435.PlaylistManager prefix, but extra keys use
      // the shorter teldedor.radioafrique.PlaylistManager.extra. prefix.
      Intent intent = new Intent("teldedor.radioafrique.Audio35435.PlaylistManager.action.LOAD", null, context, Audio35435_PlaylistManager.class);
      intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public Audio35435_PlaylistManager() {
      super("Audio35435_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Returns null when stale, cancelled, failed or missing. A cancelled read leaves the status at
    * LOADING.
    */
   private Playlist load(final String filename, final long maxAgeMillis) {
      this.loader = new Playlist.PlaylistFile();
      if(this.loader != null) {
         try {
            // The clock is read before the read starts, so time spent loading does not count
            // toward the age.
            long loadStart = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Age of the stored playlist, measured from the start of this load.
               long age = loadStart - this.loader.timestamp;
               // Example: loadStart 100000 and timestamp 40000 give age 60000, which is STALE with
               // maxAgeMillis 50000. A timestamp later than loadStart gives a negative age, which
               // is also STALE. A maxAgeMillis of 0 or less skips the check.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               } else {
                  Playlist playlist = this.loader.toPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is notified here, before onHandleIntent sets currentPlaylist and
                  // broadcasts.
                  AudioService.onPlaylistLoaded(playlist);
                  return playlist;
               }
            } else {
               // A cancelled read sets no status here; onHandleIntent turns it into
               // CANCELLED_LOADING.
               if(!this.loader.isCancelled()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }
         } catch (FileNotFoundException e) {
            // A missing file gets its own status, so receivers can tell it apart from a read
            // error.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return null;
   }

   /**
    * Returns the status committed by setStatus, or UNKNOWN if none was stored. Enum.valueOf throws
    * IllegalArgumentException if the stored name no longer matches a constant.
    */
   static PlaylistStatus getStatus(ContextWrapper c) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = c.getSharedPreferences("teldedor.radioafrique.Audio35435.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         String status_str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(status_str);
      }

      return status;
   }

   /**
    * Matches the start of the action and broadcast names, but not the extra keys.
    */
   public static String getPrefix() {
      return "teldedor.radioafrique.Audio35435.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * SAVE and EXPAND act on whatever was set here or by the last successful LOAD or EXPAND.
    */
   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Audio35435_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * A null playlist, a null filename or an empty filename skips the write and ends in
    * ERROR_SAVING with an error broadcast. A successful write ends in SAVED and a PLAYLIST_SAVED
    * broadcast.
    */
   private void save(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing loader means a later CANCEL or onDestroy sees this save rather than an
         // earlier load.
         this.loader = new Playlist.PlaylistFile(playlist);
         if(this.loader == null) {
            return;
         }
         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached both for rejected arguments and after an IOException. The filename may be null
      // here, and broadcastError then leaves it out.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   static boolean isExpanding(ContextWrapper c) {
      return getStatus(c) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper c) {
      PlaylistStatus status = getStatus(c);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper c) {
      PlaylistStatus status = getStatus(c);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Every status change after construction passes through here, which keeps the field and the
    * stored preference in step.
    */
   private void setStatus(PlaylistStatus status_val) {
      this.status = status_val;
      this.saveStatus("STATUS", status_val);
   }

   private void broadcastSaved(String playlist_filename) {
      Intent intent = new Intent();
      intent.setAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", playlist_filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String status_key, PlaylistStatus status_val) {
      SharedPreferences prefs = this.getSharedPreferences("teldedor.radioafrique.Audio35435.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(status_key, status_val.name());
            // commit() writes synchronously, so the stored status already matches before any
            // broadcast that follows is sent.
            editor.commit();
         }
      }

   }

   /**
    * Sends this.status, so callers set the specific error status first. Filename and playlist id
    * are added only when non-null.
    */
   private void broadcastError(String playlist_filename, String playlist_id) {
      Intent intent = new Intent();
      intent.setAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS", this.status.name());
      if(playlist_filename != null) {
         intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", playlist_filename);
      }

      if(playlist_id != null) {
         intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
      }

      localBroadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Obtained here rather than in the constructor, because the service's Context is not
      // attached until onCreate.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish. Only a pending or running load is marked cancelled,
      // and a pending or running expander is cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String playlist_filename;
         String action = intent.getAction();
         if("teldedor.radioafrique.Audio35435.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            playlist_filename = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME");
            // Without this extra the max age is 86400000 ms (24 hours); createLoadIntent sends 0,
            // which turns the check off.
            long maxAgeMillis = intent.getLongExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(playlist_filename != null && !"".equals(playlist_filename)) {
               Playlist playlist = this.load(playlist_filename, maxAgeMillis);
               // Checked after load returns, so a cancel that landed mid-read wins over any
               // result. An expander cancelled during an earlier EXPAND also counts.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(playlist_filename, null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Set before sending, so receivers that call getCurrentPlaylist already see
                     // the new playlist.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", playlist_filename);
                     loadedIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.localBroadcastManager.sendBroadcast(loadedIntent);
                  }

                  return;
               }

               // The STATUS extra says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory("android.intent.category.DEFAULT");
               notLoadedIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", playlist_filename);
               this.localBroadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            // A null or empty filename means nothing was read.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(playlist_filename, null);
            return;
         }

         if("teldedor.radioafrique.Audio35435.PlaylistManager.action.EXPAND".equals(action)) {
            // Status becomes EXPANDING before the null check, so a missing playlist ends in
            // ERROR_EXPANDING with neither filename nor id broadcast.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist != null) {
               Playlist expanded = null;
               String playlist_id = playlist.id;
               // Resource ids of the four string arrays handed to expand; each defaults to 0 when
               // its extra is missing.
               int file_names_res_id = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID", 0);
               int item_titles_res_id = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID", 0);
               int item_descriptions_res_id = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int item_track_types_res_id = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               playlist_filename = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // Only the empty string is excluded, so a null filename can still request a save;
               // save then rejects it with ERROR_SAVING.
               if(!"".equals(playlist_filename)) {
                  saveAfterExpanding = intent.getBooleanExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
               } else if(playlist != null) {
                  Resources res = this.getResources();
                  if(res != null) {
                     // Kept in the field rather than a local, so CANCEL and onDestroy can reach it
                     // while expand runs.
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if(this.expander != null) {
                        String[] file_names = res.getStringArray(file_names_res_id);
                        String[] item_titles = res.getStringArray(item_titles_res_id);
                        String[] item_descriptions = res.getStringArray(item_descriptions_res_id);
                        String[] item_track_types = res.getStringArray(item_track_types_res_id);
                        this.expander.description = playlist.description;
                        this.expander.category = playlist.category;
                        this.expander.author = playlist.author;
                        this.expander.imageUrl = playlist.imageUrl;
                        expanded = this.expander.expand(file_names, item_titles, item_descriptions, item_track_types).build();
                     }
                  }
               }

               // A cancel during expand wins over any result that was built.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist_id);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if(expanded != null) {
                     Intent broadcast_intent = new Intent();
                     broadcast_intent.setAction("teldedor.radioafrique.Audio35435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast_intent.addCategory("android.intent.category.DEFAULT");
                     // Replaced only after a successful expand, and before the broadcast so
                     // receivers see the new playlist.
                     Audio35435_PlaylistManager.currentPlaylist = expanded;
                     broadcast_intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.localBroadcastManager.sendBroadcast(broadcast_intent);
                  }

                  // The save runs after the EXPANDED broadcast, moving status on to SAVING and
                  // then SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.save(expanded, playlist_filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlist_id);
               }
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("teldedor.radioafrique.Audio35435.PlaylistManager.action.SAVE".equals(action)) {
            // save sets SAVING again itself. It uses the shared currentPlaylist, so a null
            // playlist ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.save(currentPlaylist, intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME"));
            return;
         }

         // Cancel requests are handled in onStartCommand.
         "teldedor.radioafrique.Audio35435.PlaylistManager.action.CANCEL".equals(action);
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a cancel reaches the worker's
      // current loader or expander at once instead of waiting its turn.
      if(intent != null) {
         String action = intent.getAction();
         if("teldedor.radioafrique.Audio35435.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf asks the service to stop; onDestroy then repeats the cancellation for any
            // pending or running loader or expander.
            this.stopSelf();
         }
      }

      // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
