/*
 * Binds each Playlist position to a row view built from the layout id the screen passes in, and
 * forwards taps and context-menu requests through two listener interfaces using the adapter
 * position at event time. The playlist can be swapped or null; a null playlist shows no rows. The
 * current track is shown through the row's activated state, and its context menu also gets pause,
 * stop and restart.
 */
package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title and description, with the current track marked. A tap
 * selects the track; a long press opens the track's context menu, which the screen fills and to
 * which the adapter adds its own items in groups 11-19.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface AudioItemListener {
        void onTrackSelected(int position);
    }

    public interface AudioItemMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final AudioItemListener itemListener;
    private final AudioItemMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; then getItemCount returns 0, so onBindViewHolder never reads it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, AudioItemListener itemListener, AudioItemMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which also refreshes the activated mark of the current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows rows that moved since binding;
                // it can be RecyclerView.NO_POSITION (-1), which is passed on as is.
                itemListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateContextMenu(menu, position);
                // The screen's items go in first, then the adapter's own.
                addOwnItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** Adds the items the screens handle for this row: item id is the position, group the action. */
    private void addOwnItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Example: a non-live remote file in row 3 gets groups 14, 15, 11, 12 and 19, all with
        // item id 3, plus 16 to 18 if it is the current track; an asset gets only 14.
        menu.add(14, position, 0, R.string.adapter_play);
        if (item.isCacheable() && !item.source.isLive()) {
            menu.add(15, position, 0, R.string.adapter_play_streamed);
            menu.add(11, position, 0, R.string.adapter_cache_track);
            menu.add(12, position, 0, R.string.adapter_cache_track_later);
            menu.add(19, position, 0, R.string.adapter_delete_cached_file);
        }
        // Pause, stop and restart are offered only on the current row.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.adapter_pause);
            menu.add(17, position, 0, R.string.adapter_stop);
            menu.add(18, position, 0, R.string.adapter_restart);
        }
    }
}
