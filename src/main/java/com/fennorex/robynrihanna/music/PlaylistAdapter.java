/*
 * Adapts a Playlist to a RecyclerView: the item count and each row's text come from the playlist
 * it holds, and each row's tap and context-menu creation become listener calls carrying that row's
 * adapter position. The playlist can be swapped with setPlaylist, which redraws every row. A null
 * playlist shows an empty list, since the count is then zero and no row is bound. Either listener
 * may be null, and then that gesture does nothing.
 */
package com.fennorex.robynrihanna.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold and activated. A tap
 * goes to onItemClick; a long press opens the window's context menu, filled by onItemContextMenu,
 * whose choices reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title, description;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
		}
	}

	// fields
	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextListener contextListener;
	private Playlist playlist;

	/**
	 * Constructor
	 */
	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn because the new playlist may differ from the old one in size, order
		// and current track.
		notifyDataSetChanged();
	}

	// the AudioItem at position, or null
	public AudioItem itemAt(int position) {
		return playlist != null ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the tap happens, not when the row was bound, so it
				// stays right after rows move; NO_POSITION during a data change is skipped.
				int position = holder.getAdapterPosition();
				if (clickListener != null && position != RecyclerView.NO_POSITION) {
					clickListener.onItemClick(position);
				}
			}
		});
		// makes the row long-clickable; the menu is built when the window shows it
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (contextListener != null && position != RecyclerView.NO_POSITION) {
					contextListener.onItemContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// itemAt gives null for a position outside the playlist, so the row then shows an empty
		// title and a hidden description.
		AudioItem item = playlist.itemAt(position);
		String description = item != null ? item.description : null;
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(description);
		// GONE rather than INVISIBLE, so a row without a description takes no space for it.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

		// currentIndex() is -1 when the stored index is out of range, so no row is bold then; a
		// new current track shows only once rows are rebound through a notify call or scrolling.
		boolean current = position == playlist.currentIndex();
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Both states are set on each bind because holders are reused for other positions and
		// would otherwise keep the old look.
		holder.itemView.setActivated(current);
	}
}
