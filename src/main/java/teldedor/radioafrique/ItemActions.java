/*
 * Extends the shared track adapter: after the base class binds a row, this fills the row's date
 * and status views from the episode and the cache. Its two listener interfaces add nothing to the
 * base ones they extend.
 */
package teldedor.radioafrique;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * The rows of a podcast screen's episode list: besides the title and description, each shows its
 * episode's date and download state.
 */
public class ItemActions extends AudioListAdapter {

  public interface ItemClickListener extends AudioListAdapter.TrackClickListener {
  }

  public interface ItemLongPressListener extends AudioListAdapter.ContextMenuListener {
  }

  private final Context context;
  private AudioCacheOperations cache;

  public ItemActions(Context context, ItemClickListener clickListener, ItemLongPressListener menuListener,
      Playlist playlist, AudioCacheOperations cache, int rowLayout) {
    super(context, clickListener, menuListener, playlist, rowLayout);
    this.context = context;
    this.cache = cache;
  }

  /** Without the cache the rows show no download state. */
  public void setCacheOperations(AudioCacheOperations cache) {
    this.cache = cache;
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    AudioItem item = getItem(position);
    Date date = DateParser.parse(item.date);
    // A date that parses is shown in the device's default date style; any other text from the feed
    // is shown unchanged.
    holder.date.setText(date != null ? DateFormat.getDateInstance().format(date) : item.date);
    // The idle states NONE, READY and STOPPED show an empty status, so only work in progress and
    // results such as DOWNLOADED or ERROR get a label.
    CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getStatus(item.uri);
    holder.status.setText(state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
        || state == CacheItem.CacheState.STOPPED ? "" : state.getLabel(context));
  }
}
