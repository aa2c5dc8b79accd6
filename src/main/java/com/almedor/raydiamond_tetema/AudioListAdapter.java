/*
 * Binds one row per track of the current Playlist, reading the playlist afresh on every bind, so
 * swapping it through setPlaylist redraws every row. Each bind also looks the track up in the
 * shared audio cache map and turns its record into a status word or hides the status view. Taps
 * and long presses on a row are passed on with the row's adapter position, so receivers map the
 * position back to a track through getItem.
 */
package com.almedor.raydiamond_tetema;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, marks the current track
 * and shows the track's download state. A tap goes to the ItemClickListener, a long press opens
 * the row's context menu through the ItemContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition and can be RecyclerView.NO_POSITION while the row
     * is being removed or rebound.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while the system builds the menu; the receiver adds its entries to contextMenu for
     * the row at position, which can be RecyclerView.NO_POSITION.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; it must contain the TextViews row_title, row_description and
     * row_status, which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * Indexed by CacheState ordinal, so the array must follow the enum's order and reach at least
     * the highest state that is shown.
     */
    private final String[] statusWords;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.statusWords = context.getResources().getStringArray(R.array.cache_status_words);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, because row count, titles and the current track may all
        // differ in the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder never runs without one and its
        // playlist call cannot meet null.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Marks the playlist's current track, which the row layout can style through its selected
        // state.
        holder.itemView.setSelected(this.playlist.isCurrentIndex(position));
        String status = item != null ? cacheStatus(item.uri) : null;
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so rows without a status take no space for it.
        holder.status.setVisibility(status != null ? View.VISIBLE : View.GONE);
    }

    /** The track's download state in the shared cache, or null when it has none. */
    private String cacheStatus(String uri) {
        // Fetched on every bind, so the word follows the cache's latest state without extra
        // notifications; the file name is the same one AudioService reads.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap == null || !cacheMap.isTracked(uri)) {
            return null;
        }
        CacheItem cacheItem = cacheMap.getItem(uri);
        // The finished flag wins over the state: a record still in DOWNLOADING but finished shows
        // the DOWNLOADED word.
        if (cacheItem.finished) {
            return this.statusWords[CacheItem.CacheState.DOWNLOADED.ordinal()];
        }
        // A DOWNLOADED record that is not finished lost its file: it shows nothing.
        if (cacheItem.state == CacheItem.CacheState.NONE || cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            return null;
        }
        // For example a QUEUED record shows statusWords[1], the second entry of the array.
        return this.statusWords[cacheItem.state.ordinal()];
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.row_title);
            this.description = (TextView) view.findViewById(R.id.row_description);
            this.status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps reach the listener with the position at tap time, not the one the row was bound
            // with.
            AudioListAdapter.this.clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            AudioListAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
