/*
 * Inner RecyclerView adapter showing dtoMarketItem entries, inflating item_market_fantasy_section
 * per row and binding it through MarketItemViewHolder. It holds the caller's list reference rather
 * than a copy, and gives every view holder the parent position it was built with plus a child
 * click listener.
 */
package com.elretro.ap7.ui.market.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterChildClickListener;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.ui.market.viewholders.MarketItemViewHolder;

import java.util.ArrayList;

public class MarketItemRecyclerAdapter extends RecyclerView.Adapter<MarketItemViewHolder> {

	private OnAdapterChildClickListener listener;
	/**
	 * Fixed at construction; every holder this adapter creates carries this same value.
	 */
	private int parent_position;
	private ArrayList<dtoMarketItem> list;

	public MarketItemRecyclerAdapter(ArrayList<dtoMarketItem> list, int parent_position, OnAdapterChildClickListener listener) {
		this.list = list;
		this.parent_position = parent_position;
		this.listener = listener;
	}

	@Override
	public MarketItemViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(R.layout.item_market_fantasy_section, parent, false);
		return new MarketItemViewHolder(view, parent_position, listener);
	}

	@Override
	public void onBindViewHolder(MarketItemViewHolder holder, int position) {
		holder.bind(list.get(position));
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Swaps the reference without notifying, so the caller must trigger a notify method for the
	 * new list to appear.
	 */
	public void setList(ArrayList<dtoMarketItem> list) {
		this.list = list;
	}
}
