package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's RecyclerView, one row per track with its title and
 * description; the current track's row is activated. Taps and context-menu requests on a row go
 * to the screen's listeners with the track's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told when a track's row is tapped. */
    public interface PlaylistItemListener {
        void onItemClick(int index);
    }

    /** Asked to fill the context menu of a track's row. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist, or the same one after its tracks or current index changed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at index, or null. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** A row's views; it passes the row's taps and context-menu requests on. */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
