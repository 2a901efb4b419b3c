/*
 * Shows one author row in a RecyclerView list. The constructor looks up the cover, name and
 * placeholder views once and makes the whole row clickable. bind fills those views from an Author,
 * and a tap reports the row's layout position to the supplied listener. Without a profile image
 * URL a tinted first-letter badge stands in for the photo; otherwise Glide loads a circle-cropped
 * photo and the badge is hidden.
 */
package com.elretro.ap7.ui.market.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.util.AppUtil;

public class AuthorFollowerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnAdapterClickListener listener;

    private ImageView imgCover;
    private TextView txtName;
    private TextView txtPlaceHolder;


    public AuthorFollowerViewHolder(View itemView, OnAdapterClickListener listener) {
        super(itemView);
        this.listener = listener;
        this.imgCover = itemView.findViewById(R.id.imgCover);
        this.txtName = itemView.findViewById(R.id.txtName);
        this.txtPlaceHolder = itemView.findViewById(R.id.txtPlaceHolder);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // A null listener makes taps do nothing instead of throwing.
        if (listener != null) {
            listener.click(getLayoutPosition());
        }
    }

    public void bind(Author item) {
        txtName.setText(item.getName());


        if (item.getProfileImageUrl().isEmpty()) {

            if (!item.getName().isEmpty()) {
                // For a name such as "Ana" the badge shows "A", and that same letter is passed to
                // AppUtil.getColorByName to pick the badge tint.
                String first_letter = item.getName().substring(0, 1);
                txtPlaceHolder.setText(first_letter);

                txtPlaceHolder.getBackground().setTint(AppUtil.getColorByName(first_letter));

                txtPlaceHolder.setVisibility(View.VISIBLE);
            }
        } else {

            Glide.with(imgCover.getContext())
                    .load(item.getProfileImageUrl())
                    .circleCrop()
                    .into(imgCover);

            // The badge is hidden here because a recycled holder may still show the badge from an
            // earlier author.
            txtPlaceHolder.setVisibility(View.GONE);

        }

    }

}
