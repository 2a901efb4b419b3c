/*
 * Binds each dtoFantasy in the list shared with FantasyMyList to a row showing title, description,
 * artist, duration, a liked marker and a cover image. Recycled rows keep their child views in a
 * ViewHolder tag, so the lookups happen once per row view. The entry's type decides where the
 * cover is looked for and whether the artist is shown. When no cover file exists, the default
 * drawable is loaded through Picasso instead.
 */
package com.elretro.ap7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.util.VibeLog;

import java.io.File;
import java.util.ArrayList;

public class FantasyMyListAdapter extends ArrayAdapter<dtoFantasy> {
    private ArrayList<dtoFantasy> maList;
    private Context context;

    private final String PAGENAME = "FantasyMyListAdapter";

    public FantasyMyListAdapter(Context context, int textViewResourceId,
                               ArrayList<dtoFantasy> objects) {
        super(context, textViewResourceId, objects);

        // This is the same list object the caller passes in, so the caller's changes appear after
        // notifyDataSetChanged.
        this.maList = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View oView, ViewGroup parent) {
        View view = oView;
        ViewHolder holder;

        // A null recycled view means a new row, whose views are cached in its tag; otherwise the
        // holder cached earlier is reused.
        if (oView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.item_list_fantasy_mine, null);

            holder = new ViewHolder();
            holder.imgCover = (ImageView) view.findViewById(R.id.imgEaseTunes);
            holder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            holder.txtDescription = (TextView) view.findViewById(R.id.txtDescription);
            holder.txtArtist = (TextView) view.findViewById(R.id.txtArtist);
            holder.txtDuration = (TextView) view.findViewById(R.id.txtDuration);
            holder.layoutLiked = (RelativeLayout) view.findViewById(R.id.layoutLiked);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        dtoFantasy easeTunes = maList.get(position);

        if (easeTunes != null) {
            holder.txtTitle.setText(easeTunes.getTitle());
            holder.txtDescription.setText(easeTunes.getDescription());
            holder.txtArtist.setText(easeTunes.getArtist());

            // A raw duration of 0 shows the infinity sign instead of the formatted duration.
            if (easeTunes.getRawDuration() == 0) {
                holder.txtDuration.setText("\u221E");
            } else {
                holder.txtDuration.setText(easeTunes.getDuration());
            }

            String sCoverPath = "";

            // Type 0 covers live under the my-tunes path and the artist is hidden; INVISIBLE keeps
            // the artist's space in the layout.
            if (easeTunes.getType() == 0) {
                sCoverPath = AppSettings.GetPathMyTunes() + easeTunes.getCoverImage();
                holder.txtArtist.setVisibility(view.INVISIBLE);
            }

            if (easeTunes.getType() == 1) {
                sCoverPath = AppSettings.GetPathDownloadedTunes() + easeTunes.getCoverImage();
                holder.txtArtist.setVisibility(view.VISIBLE);
            }

            // Type 2 uses the identifier itself as the cover path. Any other type leaves the path
            // empty, which never exists as a file, so the default image is shown.
            if (easeTunes.getType() == 2) {
                sCoverPath = easeTunes.getIdentifier();
                holder.txtArtist.setVisibility(view.VISIBLE);
            }

            // Visibility is set explicitly in each branch so a recycled row does not keep the
            // state of its previous item.
            if (easeTunes.getLiked() == 1) {
                holder.layoutLiked.setVisibility(view.VISIBLE);
            } else {
                holder.layoutLiked.setVisibility(view.INVISIBLE);
            }

            try {

                File sFile = new File(sCoverPath);

                // Picasso loads into the view asynchronously. A missing file falls back to the
                // bundled image, and any exception is logged without failing the row.
                if (sFile.exists()) {
                    Picasso.get()
                            .load(sFile)
                            .into(holder.imgCover);
                } else {
                    Picasso.get()
                            .load(R.drawable.img_fantasy)
                            .into(holder.imgCover);
                }

            } catch (Exception e) {
                VibeLog.e(PAGENAME, e);
            }
        }

        int iCount = maList.size();

        return view;
    }

    private class ViewHolder {
        public ImageView imgCover;
        public TextView txtTitle;
        public TextView txtDescription;
        public TextView txtArtist;
        public TextView txtDuration;
        public RelativeLayout layoutLiked;
    }
}
