package com.tordenor.akhilsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows (title and description, the current track in bold); a tap and a long press
 * are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the taps on rows.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;

    private final ItemClickListener clickListener;

    private final ItemContextMenuListener contextMenuListener;

    private final int rowLayout;

    private Playlist playlist;

    /**
     * @param rowLayout The row layout, with the TextViews row_title and row_description.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size and content.
        notifyDataSetChanged();
    }

    /**
     * @return The AudioItem at index, or null.
     */
    public Object getItem(int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here: RecyclerView adds the row itself, and the parent only supplies the
        // layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int index) {
        // Only reached with a playlist set, since getItemCount is 0 without one.
        AudioItem item = playlist.getItem(index);
        // The row keeps the index it was last bound to, so a tap or long press reports the track
        // it shows now, even after the holder is recycled.
        holder.index = index;
        holder.title.setText(item.title);
        // The bold follows the current track only when rows are bound again, so a change of
        // current index needs a notify to show.
        holder.title.setTypeface(null, playlist.isCurrentIndex(index) ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        // Visibility is set both ways on every bind because recycled rows keep the previous
        // track's state; GONE lets the title take the description's space.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }

    /**
     * The views of a row and the index of the track it shows.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;

        final TextView description;

        int index;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // Set once per holder; the handlers read index when the event happens.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(index);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, index);
        }
    }
}
