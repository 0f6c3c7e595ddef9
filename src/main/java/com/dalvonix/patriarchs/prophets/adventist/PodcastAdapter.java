/*
 * Turns the playlist into list rows: each row shows an item's title and, when a CacheStore is set,
 * a label for that item's cache status. Taps and long-press menus go to the two listeners, with
 * the row's position read at the moment of the event. setPlaylist and setSource swap the data and
 * redraw every row, so either can be replaced after construction.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list screen's rows: each episode of the playlist with its title and cache status.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {

    /**
     * Told of a tap on a row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The views of one row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so binding a recycled row does not search its view tree
         * again.
         */
        final TextView titleText;
        final TextView statusText;

        ViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.title_text);
            statusText = view.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private CacheStore source;
    public Playlist playlist;

    public PodcastAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
            Playlist playlist, CacheStore source) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.source = source;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    public void setSource(CacheStore source) {
        this.source = source;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.podcast_row, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not bind time, so it follows later moves; for
                // a row whose item is gone it can be RecyclerView.NO_POSITION (-1).
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleText.setText(item.title);

        // Reset on every bind because holders are recycled: without it, a row would keep the label
        // of the episode it showed before.
        String label = "";
        if (source != null) {
            CacheItem.Status status = source.getStatus(item.uri);
            // NONE, READY and STOPPED show no label; every other status shows its own text, and
            // with no source no row shows any.
            if (status != CacheItem.Status.NONE && status != CacheItem.Status.READY
                    && status != CacheItem.Status.STOPPED) {
                label = status.getLabel(context);
            }
        }
        holder.statusText.setText(label);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is not asked to bind any.
        return playlist != null ? playlist.size() : 0;
    }
}
