/*
 * Binds each track of the playlist to a row inflated from the given layout, showing its title,
 * description and a state label. Row clicks and context-menu requests go to the two listeners with
 * the adapter position. The current track's row shows the player state and is marked activated;
 * other rows show their audio cache status when the cache has one.
 */
package com.mivorio.dev516441.app867202;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A station's tracks as rows of its row layout: title, description, and the track's state, that
 * of the player for the current track and that of the audio cache for the others.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/** The cache file the stations keep their downloads in. */
	private static final String CACHE_FILE = "audio_cache.dat";

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may have changed, so every row is rebound.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the count is 0, so onBindViewHolder, which reads playlist without a
		// null check, is never reached.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		String state = "";
		if (playlist.isCurrentIndex(position)) {
			state = playlist.playerState.name();
		} else {
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
			// A missing cache, a track not in it, or a status of NONE leaves the label empty.
			if (cache != null && cache.contains(item.uri) && cache.getStatus(item.uri) != CacheItem.CacheState.NONE) {
				state = cache.getStatus(item.uri).name();
			}
		}
		holder.state.setText(state);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is RecyclerView.NO_POSITION for a row that is being removed, and
			// that value is passed on unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
