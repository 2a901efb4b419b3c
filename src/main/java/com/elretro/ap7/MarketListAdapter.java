/*
 * Renders market items as list rows, reusing recycled row views through a holder that caches each
 * row's child views. The constructor resolves the free and credits labels once. getView reads each
 * row's item straight from the list the caller passed in, so a caller that changes that list and
 * then calls notifyDataSetChanged sees the change drawn. Each row shows text fields, either a
 * price or a download status icon, and a cover image loaded through Picasso.
 */
package com.elretro.ap7;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.util.AppUtil;

import java.util.ArrayList;

public class MarketListAdapter extends ArrayAdapter<dtoMarketItem>
{
    private final String PAGENAME = "MarketListAdapter";
    private Context context;
    /**
     * Same list reference that is handed to the superclass; getView indexes it directly by
     * position.
     */
    private ArrayList<dtoMarketItem> maList;
    private String msFree;
    private String msCredit;


    public MarketListAdapter(Context context, int textViewResourceId, ArrayList<dtoMarketItem> mItems)
    {
        super(context, textViewResourceId, mItems);
        this.context = context;
        this.maList = mItems;

        // Resolved once so getView does no resource lookup per row; GetString needs context, so
        // this must run after context is assigned above.
        msFree         = GetString(R.string.free);
        msCredit         = GetString(R.string.credits);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // A null convertView means no recycled row is available, so a new one is inflated, its
        // child views are looked up once, and the holder is stored as the view's tag. Recycled
        // rows just read that tag back.
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_list_market_fantasy, null);

            holder = new ViewHolder();
            holder.imgCover        = (ImageView)convertView.findViewById(R.id.imgCover);
            holder.txtTitle        = (TextView)convertView.findViewById(R.id.txtTitle);
            holder.txtDescription   = (TextView)convertView.findViewById(R.id.txtDescription);
            holder.txtArtist        = (TextView)convertView.findViewById(R.id.txtArtist);
            holder.txtDuration      = (TextView)convertView.findViewById(R.id.txtDuration);
            holder.txtClimax       = (TextView)convertView.findViewById(R.id.txtClimax);
            holder.txtShare         = (TextView)convertView.findViewById(R.id.txtShare);
            holder.txtStatus        = (TextView)convertView.findViewById(R.id.txtStatus);
            holder.imgStatus        = (ImageView)convertView.findViewById(R.id.imgStatus);
            holder.txtPrice        = (TextView)convertView.findViewById(R.id.txtPrice);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        dtoMarketItem item = maList.get(position);
        if(item != null)
        {
            holder.txtTitle.setText(item.getTitle());
            holder.txtDescription.setText(item.getDescription());
            holder.txtArtist.setText(item.getArtist());
            holder.txtClimax.setText(String.valueOf(item.getLoveCount()));

            // A duration of 0 is shown as the infinity sign instead of formatted text.
            if(item.getDuration() == 0)
            {
                holder.txtDuration.setText("\u221E");
            }
            else
            {
                holder.txtDuration.setText(item.getDurationText());
            }


            // A positive price shows the number followed by the credits label; for example, 50
            // becomes "50 " plus that label. Zero or a negative price shows the free label.
            if(item.getPrice() > 0)
            {
                String sPrice = String.valueOf(item.getPrice()) + " " + msCredit;
                holder.txtPrice.setText(sPrice);
            }
            else
            {
                holder.txtPrice.setText(msFree);
            }

            // The downloading, completed and purchased-redownload states each replace the price
            // with their own icon, and any other state shows the price. Every branch sets both
            // visibilities because a recycled row may still carry the other state's settings.
            if(item.getDownloadItem().getState() == CONST.STATE.DOWNLOADING)
            {
                holder.txtPrice.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.VISIBLE);
                holder.imgStatus.setImageResource(R.drawable.icon_market_downloading);
            }
            else if(item.getDownloadItem().getState() == CONST.STATE.COMPLETED)
            {
                holder.txtPrice.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.VISIBLE);
                holder.imgStatus.setImageResource(R.drawable.icon_market_installed);
            }
            else if(item.getDownloadItem().getState() == CONST.STATE.PURCHASED_REDOWNLOAD)
            {
                holder.imgStatus.setVisibility(View.VISIBLE);
                holder.txtPrice.setVisibility(View.GONE);
                holder.imgStatus.setImageResource(R.drawable.icon_market_redownload);
            }
            else
            {
                holder.txtPrice.setVisibility(View.VISIBLE);
                holder.imgStatus.setVisibility(View.GONE);
            }

            holder.txtShare.setText(
                    AppUtil.calculateDownloadCount(item.getDownloadCount()));

            // An empty image path falls back to the bundled cover drawable. The ImageView gets a
            // new load in both cases, which replaces any earlier Picasso request made for the
            // recycled view.
            if(item.getImagePath().length() > 0)
            {
                Picasso.get().load(item.getImagePath()).into(holder.imgCover);
            }
            else
            {
                Picasso.get().load(R.drawable.img_fantasy).into(holder.imgCover);
            }
        }

        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private class ViewHolder
    {
        public ImageView imgCover;
        public TextView txtTitle;
        public TextView txtShare;
        public TextView txtArtist;
        public TextView txtDuration;
        public TextView txtClimax;
        public TextView txtPrice;
        public TextView txtStatus;
        public TextView txtDescription;
        public ImageView imgStatus;
    }

    /**
     * Resolves a string resource through the context captured in the constructor.
     */
    private String GetString(int string_res)
    {
        Resources res = context.getResources();
        return res.getString(string_res);
    }
}
