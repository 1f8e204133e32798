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

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;

    ViewHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.title_text);
      description = (TextView) view.findViewById(R.id.description_text);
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

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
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
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }
}
