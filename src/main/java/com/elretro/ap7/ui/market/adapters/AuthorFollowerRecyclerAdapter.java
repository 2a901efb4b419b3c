/*
 * RecyclerView adapter that shows Author rows, each inflated from item_author_follower and bound
 * by an AuthorFollowerViewHolder that is given the shared click listener. Data enters only through
 * setAll, which replaces the whole list and redraws every row.
 */
package com.elretro.ap7.ui.market.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.ui.market.viewholders.AuthorFollowerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AuthorFollowerRecyclerAdapter extends RecyclerView.Adapter<AuthorFollowerViewHolder> {

	private OnAdapterClickListener listener;
	private ArrayList<Author> list;

	public AuthorFollowerRecyclerAdapter(OnAdapterClickListener listener) {
		this.listener = listener;
		list = new ArrayList<>();
	}

	@Override
	public AuthorFollowerViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(R.layout.item_author_follower, parent, false);
		return new AuthorFollowerViewHolder(view, listener);
	}

	@Override
	public void onBindViewHolder(AuthorFollowerViewHolder holder, int position) {
		holder.bind(list.get(position));
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Copies the entries into the held list after clearing it, so later changes to the argument do
	 * not show here; passing the list from getList itself leaves the adapter empty.
	 */
	public void setAll(List<Author> list) {
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public List<Author> getList() {
		return list;
	}
}
