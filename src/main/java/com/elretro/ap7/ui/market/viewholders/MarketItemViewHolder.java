/*
 * Shows one market item inside a horizontal section list that is nested in an outer list. bind
 * fills the title, artist and fit-centre cover from a dtoMarketItem, then picks a status icon from
 * the item's download state. The holder is built with its section's position in the outer list, so
 * a tap reports both that section position and the holder's own layout position to the child
 * listener.
 */
package com.elretro.ap7.ui.market.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elretro.ap7.CONST;
import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterChildClickListener;
import com.elretro.ap7.dto.dtoMarketItem;

public class MarketItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnAdapterChildClickListener listener;

    /**
     * This value is fixed at construction and gives the section's index; the item's own index
     * comes from getLayoutPosition when the tap happens.
     */
    private int parent_position;

    private ImageView imageView;
    private TextView txtTitle;
    private TextView txtArtist;
    private ImageView imgStatus;

    public MarketItemViewHolder(View itemView, int parent_position, OnAdapterChildClickListener listener) {
        super(itemView);
        this.listener = listener;
        this.parent_position = parent_position;
        this.imageView = itemView.findViewById(R.id.imageView);
        this.txtTitle = itemView.findViewById(R.id.txtTitle);
        this.txtArtist = itemView.findViewById(R.id.txtArtist);
        this.imgStatus = itemView.findViewById(R.id.imgStatus);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // For example, the third item of the second section reports (1, 2).
        listener.click(parent_position, getLayoutPosition());
    }

    private String getString(int resId) {
        return itemView.getContext().getResources().getString(resId);
    }

    public void bind(dtoMarketItem item) {
        txtTitle.setText(item.getTitle());
        txtArtist.setText(item.getArtist());

        Glide.with(itemView.getContext())
                .load(item.getImagePath())
                .fitCenter()
                .into(imageView);

        // Downloading, completed and purchased-redownload each show their own icon. Any other
        // state hides the icon, so a recycled holder does not keep an icon from an earlier item.
        if (item.getDownloadItem().getState() == CONST.STATE.DOWNLOADING) {
            imgStatus.setVisibility(View.VISIBLE);
            imgStatus.setImageResource(R.drawable.icon_market_downloading);
        } else if (item.getDownloadItem().getState() == CONST.STATE.COMPLETED) {
            imgStatus.setVisibility(View.VISIBLE);
            imgStatus.setImageResource(R.drawable.icon_market_installed);
        } else if (item.getDownloadItem().getState() == CONST.STATE.PURCHASED_REDOWNLOAD) {
            imgStatus.setVisibility(View.VISIBLE);
            imgStatus.setImageResource(R.drawable.icon_market_redownload);
        } else {
            imgStatus.setVisibility(View.GONE);
        }
    }


}
