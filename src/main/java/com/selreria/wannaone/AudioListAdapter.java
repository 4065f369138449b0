/*
 * RecyclerView adapter over a Playlist that can be swapped. Each row shows a track's title and
 * description, and the current track gets a bold title and a tinted background. The listeners are
 * attached once per holder and look up the row's position when they fire, so they stay correct
 * after rows move or the playlist changes.
 */
package com.selreria.wannaone;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a Playlist: a tap plays, a long press opens the track's context menu, and the
 * current track's row stands out.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The views are looked up once per holder, so binding a row does not search the
			// layout.
			title = (TextView) row.findViewById(R.id.title_text);
			description = (TextView) row.findViewById(R.id.description_text);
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
		// The new playlist may differ in every row, so the whole list is rebound.
		notifyDataSetChanged();
	}

	/** The row's AudioItem, null when there is no such row. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the click happens rather than kept from binding;
				// NO_POSITION, for a row being removed or data changed before the next layout, is
				// ignored.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) clickListener.onItemClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				// With no position nothing is added, and the menu stays empty.
				if (position != RecyclerView.NO_POSITION) menuListener.onCreateItemContextMenu(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// The typeface and the background are set in both cases, because a recycled row keeps its
		// earlier look; a background of 0 clears the tint.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.itemView.setBackgroundColor(current ? 0x333F51B5 : 0);
	}
}
