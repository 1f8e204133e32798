package teldedor.radioafrique;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The rows of a podcast screen's episode list: each shows its episode's title, date, description
 * and download state. A tap and a long press go to the screen.
 */
public class ItemActions extends RecyclerView.Adapter<ItemActions.ViewHolder> {

  public interface ItemClickListener extends AudioListAdapter.TrackClickListener {
  }

  public interface ItemLongPressListener extends AudioListAdapter.ContextMenuListener {
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView date;
    final TextView description;
    final TextView status;

    ViewHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.title_text);
      date = (TextView) view.findViewById(R.id.date_text);
      description = (TextView) view.findViewById(R.id.description_text);
      status = (TextView) view.findViewById(R.id.status_text);
    }
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ItemLongPressListener menuListener;
  private final int rowLayout;
  private Playlist playlist;
  private AudioCacheOperations cache;

  public ItemActions(Context context, ItemClickListener clickListener, ItemLongPressListener menuListener,
      Playlist playlist, AudioCacheOperations cache, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.cache = cache;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** Without the cache the rows show no download state. */
  public void setCacheOperations(AudioCacheOperations cache) {
    this.cache = cache;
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
    final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    holder.itemView.setOnClickListener(v -> clickListener.onTrackClick(holder.getAdapterPosition()));
    holder.itemView.setOnCreateContextMenuListener(
        (menu, v, info) -> menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item.title);
    Date date = DateParser.parse(item.date);
    holder.date.setText(date != null ? DateFormat.getDateInstance().format(date) : item.date);
    holder.description.setText(item.description);
    CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getStatus(item.uri);
    holder.status.setText(state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
        || state == CacheItem.CacheState.STOPPED ? "" : state.getLabel(context));
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }
}
