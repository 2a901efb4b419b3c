/*
 * Outer RecyclerView adapter whose rows are HolderMarketList entries: a row carrying a
 * FeaturedAuthor is drawn with MarketFeatureAuthorViewHolder, any other with
 * MarketSectionViewHolder, which also gets the child click listener. The type from getItemViewType
 * picks the layout in onCreateViewHolder, and the holder's class picks how it is bound.
 * setFeatureAuthor keeps the featured author at row 0, while addItem appends sections at the end.
 */
package com.elretro.ap7.ui.market.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterChildClickListener;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.market.FeaturedAuthor;
import com.elretro.ap7.models.market.HolderMarketList;
import com.elretro.ap7.ui.market.viewholders.MarketFeatureAuthorViewHolder;
import com.elretro.ap7.ui.market.viewholders.MarketSectionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MarketSectionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final int TYPE_FEATURED_AUTHOR = 1;
	private final int TYPE_RECYCLERVIEW = 0;

	private OnAdapterClickListener listener;
	private OnAdapterChildClickListener childListener;
	private ArrayList<HolderMarketList> list;

	public MarketSectionRecyclerAdapter(OnAdapterClickListener listener,
	                                    OnAdapterChildClickListener childListener) {
		list = new ArrayList<>();
		this.listener = listener;
		this.childListener = childListener;
	}

	@Override
	public int getItemViewType(int position) {
		// With an empty list the base class type is returned, which is not TYPE_FEATURED_AUTHOR
		// and so maps to a section layout.
		if (list.isEmpty())
			return super.getItemViewType(position);
		else
			return list.get(position).getFeaturedAuthor() != null ? TYPE_FEATURED_AUTHOR : TYPE_RECYCLERVIEW;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view;
		if (viewType != TYPE_FEATURED_AUTHOR) {
			view = inflater.inflate(R.layout.item_market_section, parent, false);
			return new MarketSectionViewHolder(view, listener, childListener);
		}
		else {
			view = inflater.inflate(R.layout.item_market_featured_author, parent, false);
			return new MarketFeatureAuthorViewHolder(view, listener);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Delegates with an empty payload list, which takes the full-bind branch.
		onBindViewHolder(holder, position, new ArrayList<Object>());
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
	                             List<Object> payloads) {
		if (holder instanceof MarketFeatureAuthorViewHolder)
			((MarketFeatureAuthorViewHolder) holder).bind(list.get(position).getFeaturedAuthor());
		else if (holder instanceof MarketSectionViewHolder) {
			MarketSectionViewHolder sectionHolder = (MarketSectionViewHolder) holder;
			// A non-empty payload means a partial update: only its first element, which must be an
			// Integer, is passed to refresh instead of rebinding the section.
			if (payloads.isEmpty())
				sectionHolder.bind(list.get(position));
			else
				sectionHolder.refresh((Integer) payloads.get(0));
		}
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	public void setFeatureAuthor(FeaturedAuthor author) {
		// Row 0 is updated in place only when it already holds a featured author; otherwise a new
		// holder row is inserted above all sections.
		if (!list.isEmpty() && list.get(0).getFeaturedAuthor() != null) {
			list.get(0).setFeaturedAuthor(author);
			notifyItemChanged(0);
		}
		else {
			HolderMarketList holder = new HolderMarketList();
			holder.setFeaturedAuthor(author);
			list.add(0, holder);
			notifyItemInserted(0);
			// Rebinds every row after the new one; with 3 sections the size becomes 4 and rows 1
			// to 3 are marked changed.
			if (list.size() >= 1) notifyItemRangeChanged(1, getItemCount() - 1);
		}
	}

	public void addItem(HolderMarketList item) {
		list.add(item);
		// The new item sits at getItemCount() - 1, for example index 5 when the list grows to 6.
		notifyItemInserted(getItemCount() - 1);
	}

	public List<HolderMarketList> getList() {
		return list;
	}
}
