/*
 * Binds a Playlist to a RecyclerView. Row count and texts come from the playlist, and the
 * current-row highlight comes from its current index and the playerState that AudioService mirrors
 * into it. Taps and long presses are passed on by adapter position to the two listeners given at
 * construction.
 */
package com.dalvito.ozunanewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (R.id.title in the row layout). The current track's row
 * is activated; while the player plays or prepares it, the row is also selected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface ItemClickListener {

        void onItemClick(int position);
    }

    /**
     * Fills the context menu that a long press on a row opens.
     */
    public interface ContextMenuListener {

        void onCreateContextMenu(ContextMenu menu, int position);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or right after a data change, so the listener may receive -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Follows the same position rule as onClick, so the menu listener may also receive -1.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;

    private final ItemClickListener clickListener;

    private final ContextMenuListener menuListener;

    private final int rowLayout;

    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the new playlist may differ in size and order; a null
        // playlist empties the list.
        notifyDataSetChanged();
    }

    /**
     * Returns the AudioItem at the position, or null if there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returns zero for a null playlist, which also stops onBindViewHolder, which reads
        // playlist without a null check, from being called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // For example, the current row while Paused is activated but not selected; while Preparing
        // it is both.
        holder.itemView.setSelected(current && (playlist.playerState == AudioService.State.Playing
                || playlist.playerState == AudioService.State.Preparing));
    }
}
