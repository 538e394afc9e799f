/*
 * Shows a playlist in a RecyclerView, building each row from the layout resource passed in. Each
 * row holds a title and a description, and the current track's row is marked activated. Row taps
 * and long-press menus pass the row's adapter position to the two listeners. setPlaylist swaps the
 * data and redraws every row.
 */
package com.minoto.TravisScott;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, from the screen's row layout. The current track's row is marked; a tap and
 * a long press on a row reach the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnTrackSelectedListener
	{
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener clicks;
	private final OnItemContextMenuListener menus;
	private final int rowLayoutRes;
	private Playlist playlist;


	public PlaylistAdapter(Context context, OnTrackSelectedListener clicks, OnItemContextMenuListener menus, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.clicks = clicks;
		this.menus = menus;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}


	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A full refresh also moves the activated mark to the new current track.
		notifyDataSetChanged();
	}


	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}


	@Override
	public int getItemCount()
	{
		// Without a playlist there are no rows, so onBindViewHolder is never reached with a null
		// playlist.
		return playlist != null ? playlist.size() : 0;
	}


	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}


	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Activated state marks the current row; recycled rows lose it because it is set on every
		// bind.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}


	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;


		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}


		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION for a row that is no longer
			// bound; the value is passed on unchanged.
			clicks.onItemClick(getAdapterPosition());
		}


		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			menus.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
