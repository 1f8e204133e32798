/*
 * Binds a Playlist to RecyclerView rows inflated from a given layout, and passes taps and
 * context-menu requests back to the screen by adapter position. The static addTrackActions builds
 * that context menu from the playlist, the playing service and the cache. It chooses download
 * actions by cache state and playback actions by whether the row is the service's current track.
 */
package teldedor.radioafrique;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a radio screen's track list: each shows its track's title and description, and the
 * current track is marked. A tap and a long press go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

  public interface TrackClickListener {
    void onTrackClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  /** Podcast rows also have a date and a download state. */
  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;
    final TextView date;
    final TextView status;

    ViewHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.title_text);
      description = (TextView) view.findViewById(R.id.description_text);
      date = (TextView) view.findViewById(R.id.date_text);
      status = (TextView) view.findViewById(R.id.status_text);
    }
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;

  public AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
      Playlist playlist, int rowLayout) {
    inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * Adds the playback and download actions that the radio screens' onContextItemSelected handles
   * by group: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause,
   * 17 stop, 18 rewind and 19 delete. The track's position is the item id.
   */
  static void addTrackActions(ContextMenu menu, int position, Playlist playlist, AudioService service,
      AudioCacheService cache) {
    AudioItem item = playlist.getItem(position);
    // A row counts as current only when the service holds the same playlist and that row is its
    // current index; with a null service nothing is current.
    boolean current = service != null && playlist.isSamePlaylist(service.getPlaylist())
        && playlist.isCurrentIndex(position);
    // Download actions appear only for remote, non-live tracks and only when a cache is given;
    // assets, local files and streams get the playback actions alone. Example: an uncached, idle
    // remote file that is not current gets download and play, download, stream, and play.
    if (item != null && item.isRemote() && !item.type.isLive() && cache != null) {
      if (cache.isFileCached(item.uri)) {
        menu.add(19, position, 0, R.string.audio_context_menu_delete);
      } else if (cache.getStatus(item.uri) == CacheItem.CacheState.QUEUED
          || cache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      } else {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(14, position, 0, R.string.audio_context_menu_stream);
      }
    }
    // current is false whenever service is null, so these service calls are never made on a null
    // service.
    if (current && service.isPlaying())
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
    else
      menu.add(15, position, 0, R.string.audio_context_menu_play);
    if (current && !service.isStopped()) {
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
      menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    }
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // The whole list is rebound, since the new playlist may differ in every row.
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist == null ? null : playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
    // The position is read at tap time, so it follows any moves since binding; it is
    // RecyclerView.NO_POSITION (-1) when the row has no adapter position.
    holder.itemView.setOnClickListener(v -> clickListener.onTrackClick(holder.getAdapterPosition()));
    holder.itemView.setOnCreateContextMenuListener(
        (menu, v, info) -> menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // Activated marks the current track, so rows rebound after a track change show the new one.
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }
}
