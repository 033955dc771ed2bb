/*
 * Adapts a Playlist to RecyclerView rows and passes taps and long presses back out as positions.
 * The adapter holds no tracks of its own: counts, titles and the current-track mark are read from
 * the playlist on each bind, so after changing the current index the caller must request a rebind
 * for the mark to move. Tapping and long pressing go to the two listeners given at construction,
 * which decide what a position means.
 */
package com.mivorio.dev230101.app214383;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The soundboard's rows: one per track, with its title and a mark on the current one. A tap plays
 * the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null, in which case the list shows no rows; replaced only through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Rebinds every row, since the old and new playlists may differ in both length and current
     * index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a null playlist or an out-of-range position, as Playlist.getItem returns null for
     * an invalid index.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only reached when getItemCount is above zero, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE rather than GONE keeps the mark's space, so rows stay aligned whether or not
        // they are current.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View current;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            current = view.findViewById(R.id.row_current);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position can be RecyclerView.NO_POSITION (-1) while the list is
            // changing; it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
