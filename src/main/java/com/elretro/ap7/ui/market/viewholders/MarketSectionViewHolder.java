/*
 * Shows one titled section of the market home list, which holds its own horizontal RecyclerView of
 * items. bind sets the title and attaches a new MarketItemRecyclerAdapter built from the section's
 * list, this holder's layout position and the child listener, so taps on inner items can be traced
 * back to this section. The More button reports the section position through the outer listener.
 * refresh redraws a single inner item.
 */
package com.elretro.ap7.ui.market.viewholders;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterChildClickListener;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.market.HolderMarketList;
import com.elretro.ap7.ui.market.adapters.MarketItemRecyclerAdapter;

public class MarketSectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnAdapterClickListener listener;
    private OnAdapterChildClickListener childListener;

    private RecyclerView recyclerView;
    private TextView txtTitle;
    private Button btnMore;

    public MarketSectionViewHolder(View itemView, OnAdapterClickListener listener, OnAdapterChildClickListener childListener) {
        super(itemView);
        this.listener = listener;
        this.childListener = childListener;
        this.recyclerView = itemView.findViewById(R.id.recyclerView);
        // The horizontal, non-reversed layout manager is set once here; each later bind only swaps
        // the adapter.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        this.txtTitle = itemView.findViewById(R.id.txtTitle);
        this.btnMore = itemView.findViewById(R.id.btnMore);
        btnMore.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == btnMore) {
            listener.click(getLayoutPosition());
        }
    }

    public void bind(HolderMarketList item) {
        txtTitle.setText(item.getTitle());

        // The position passed here becomes parent_position for every inner item holder, so inner
        // clicks carry this section's index.
        MarketItemRecyclerAdapter adapter = new MarketItemRecyclerAdapter(item.getList(), getLayoutPosition(), childListener);

        recyclerView.setAdapter(adapter);

    }

    /**
     * bind must have attached an adapter before this is called. item_position is an index into the
     * inner list, not the outer one.
     */
    public void refresh(int item_position) {
        recyclerView.getAdapter().notifyItemChanged(item_position);
    }


}
