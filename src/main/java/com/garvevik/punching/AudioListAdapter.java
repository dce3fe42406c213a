/*
 * Binds each playlist position to a row inflated from audio_list_row, showing that item's title
 * and description. The position the playlist reports as current is activated and tinted. Clicks
 * and context-menu requests on a row go to the two listeners with the holder's adapter position.
 * setPlaylist swaps the source and redraws every row. With no playlist the list has no rows.
 */
package com.garvevik.punching;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its title and description, and the current track is marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final int currentColor;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        // The tint is resolved once, when the adapter is built.
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Every row is rebound, because positions from the old playlist no longer apply.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set; otherwise it is whatever the playlist gives for that
     * position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item shows empty texts rather than failing.
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        boolean current = playlist.isCurrentIndex(position);
        // Both branches set the activated state and the background because holders are recycled.
        // Without the else value of 0 (fully transparent), a row that was current would keep its
        // tint when rebound to another position.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? currentColor : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        /**
         * The holder registers itself as both listeners once, at creation, so binding never
         * re-registers them.
         */
        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.row_title);
            descriptionView = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at click time, not the position it had
            // when bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
