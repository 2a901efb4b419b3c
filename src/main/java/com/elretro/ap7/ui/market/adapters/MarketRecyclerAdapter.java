/*
 * Backs a RecyclerView with one growing list of market items. Each row is inflated from
 * item_market_fantasy and handed the shared click listener through its MarketViewHolder, and bind
 * fills it from the item at that position. addAll appends a page and notifies only the new range.
 */
package com.elretro.ap7.ui.market.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.ui.market.viewholders.MarketViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list of full market rows; pages are appended with addAll, and a tap reports the row's
 * position to the listener.
 */
public class MarketRecyclerAdapter extends RecyclerView.Adapter<MarketViewHolder> {

	private OnAdapterClickListener listener;
	private List<dtoMarketItem> list = new ArrayList<>();

	public MarketRecyclerAdapter(OnAdapterClickListener listener) {
		this.listener = listener;
	}

	@Override
	public MarketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToRoot is false because the RecyclerView attaches the row itself; parent is still
		// passed so the row's layout parameters resolve.
		final View view = inflater.inflate(R.layout.item_market_fantasy, parent, false);
		return new MarketViewHolder(view, listener);
	}

	@Override
	public void onBindViewHolder(MarketViewHolder holder, int position) {
		holder.bind(list.get(position));
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	public void addAll(List<dtoMarketItem> items) {
		// The size is taken before the append so the notified range starts at the first new row:
		// 20 rows plus a page of 10 inserts positions 20 to 29.
		int start = list.size();
		list.addAll(items);
		notifyItemRangeInserted(start, items.size());
	}

	public List<dtoMarketItem> getList() {
		return list;
	}
}
