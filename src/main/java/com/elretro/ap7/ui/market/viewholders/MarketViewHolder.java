/*
 * Renders one market item card in a vertical list. The constructor caches the cover, text fields
 * and status icon and makes the whole card clickable. bind fills those views from a dtoMarketItem,
 * and a tap reports the card's layout position to the listener when one is set. Each card shows
 * either a price label or a status icon, chosen by the item's download state.
 */
package com.elretro.ap7.ui.market.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.util.AppUtil;

public class MarketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private OnAdapterClickListener listener;

    private ImageView imgCover;
    private TextView txtTitle;
    private TextView txtAuthor;
    private TextView txtDuration;
    private TextView txtLikes;
    private TextView txtDownloads;
    private TextView txtPrice;
    private ImageView imgStatus;


    public MarketViewHolder(View itemView, OnAdapterClickListener listener) {
        super(itemView);
        context = itemView.getContext();
        this.listener = listener;

        this.imgCover = itemView.findViewById(R.id.imgCover);
        this.txtTitle = itemView.findViewById(R.id.txtTitle);
        this.txtAuthor = itemView.findViewById(R.id.txtAuthor);
        this.txtDuration = itemView.findViewById(R.id.txtDuration);
        this.txtLikes = itemView.findViewById(R.id.txtLikes);
        this.txtDownloads = itemView.findViewById(R.id.txtDownloads);
        this.txtPrice = itemView.findViewById(R.id.txtPrice);
        this.imgStatus = itemView.findViewById(R.id.imgStatus);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.click(getLayoutPosition());
        }
    }

    public void bind(dtoMarketItem item) {
        txtTitle.setText(item.getTitle());
        txtAuthor.setText(item.getArtist());
        txtDuration.setText(item.getDurationText());
        // The love count is shown as a plain decimal number.
        txtLikes.setText(String.valueOf(item.getLoveCount()));
        // The raw download count is turned into display text by AppUtil.calculateDownloadCount
        // rather than shown directly.
        txtDownloads.setText(AppUtil.calculateDownloadCount(item.getDownloadCount()));
        Glide.with(context)
                .load(item.getImagePath())
                .fitCenter()
                .into(imgCover);

        // A price above zero fills the x_credits format string; for example, 50 fills it with 50.
        // A price of zero or below shows the free label instead.
        if (item.getPrice() > 0) {
            txtPrice.setText(context.getString(R.string.x_credits, item.getPrice()));
        } else {
            txtPrice.setText(context.getString(R.string.free));
        }

        // Every branch sets the visibility of both the price and the icon, because a recycled card
        // may still have the price hidden or the icon shown from the previous item.
        switch (item.getDownloadItem().getState()) {
            case DOWNLOADING:
                txtPrice.setVisibility(View.GONE);
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.drawable.icon_market_downloading);
                break;
            case COMPLETED:
                txtPrice.setVisibility(View.GONE);
                imgStatus.setVisibility(View.VISIBLE);
                imgStatus.setImageResource(R.drawable.icon_market_installed);
                break;
            case PURCHASED_REDOWNLOAD:
                imgStatus.setVisibility(View.VISIBLE);
                txtPrice.setVisibility(View.GONE);
                imgStatus.setImageResource(R.drawable.icon_market_redownload);
                break;
            // Any state other than the three above brings the price back and hides the status
            // icon.
            default:
                txtPrice.setVisibility(View.VISIBLE);
                imgStatus.setVisibility(View.GONE);
                break;
        }
    }
}
