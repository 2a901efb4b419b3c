/*
 * RecyclerView adapter for Comment rows inflated from item_market_comment, each bound by a
 * MarketCommentViewHolder holding the shared click listener. It keeps its own list, replaced
 * wholesale by setAll or grown at the top by add, plus one flag that every bound row receives
 * through hideReply.
 */
package com.elretro.ap7.ui.market.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.market.Comment;
import com.elretro.ap7.ui.market.viewholders.MarketCommentViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MarketCommentRecyclerAdapter extends RecyclerView.Adapter<MarketCommentViewHolder> {

	private OnAdapterClickListener listener;
	private ArrayList<Comment> list;
	private boolean isHideReply = false;

	public MarketCommentRecyclerAdapter(OnAdapterClickListener listener) {
		this.listener = listener;
		list = new ArrayList<>();
	}

	@Override
	public MarketCommentViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(R.layout.item_market_comment, parent, false);
		return new MarketCommentViewHolder(view, listener);
	}

	@Override
	public void onBindViewHolder(MarketCommentViewHolder holder, int position) {
		holder.bind(list.get(position));
		// Applied on every bind, so recycled rows pick up the current flag too.
		holder.hideReply(isHideReply);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Sends no notify call; rows already on screen keep the old setting until they are bound
	 * again.
	 */
	public void hideReply(boolean isHideReply) {
		this.isHideReply = isHideReply;
	}

	public void setAll(List<Comment> list) {
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public void add(Comment comment) {
		// New comments go to position 0 and only that insertion is announced, so existing rows
		// shift down instead of all redrawing.
		list.add(0, comment);
		notifyItemInserted(0);
	}

	public List<Comment> getList() {
		return list;
	}
}
