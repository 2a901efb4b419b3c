/*
 * Shows one featured author as an image tile. bind loads the item's image URL into the tile with
 * Glide, and a tap anywhere on the row reports its layout position to the listener given at
 * construction.
 */
package com.elretro.ap7.ui.market.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.market.FeaturedAuthor;

public class MarketFeatureAuthorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnAdapterClickListener listener;

    private ImageView imageView;

    public MarketFeatureAuthorViewHolder(View itemView, OnAdapterClickListener listener) {
        super(itemView);
        this.listener = listener;
        this.imageView = itemView.findViewById(R.id.imageView);

        itemView.setOnClickListener(this);
    }

    public void bind(FeaturedAuthor item) {

        Glide.with(imageView.getContext())
                .load(item.getImageUrl())
                .into(imageView);

    }

    @Override
    public void onClick(View view) {
        // The listener is called without a null check, so the adapter must pass a non-null one.
        listener.click(getLayoutPosition());
    }
}
