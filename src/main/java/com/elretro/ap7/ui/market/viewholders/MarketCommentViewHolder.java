/*
 * Renders one market comment row. The constructor caches the avatar, user, comment, date,
 * placeholder and reply-button views, and it listens only on the reply button. bind fills those
 * views from a Comment, and hideReply lets the caller show or remove that button. The avatar is a
 * Glide circle-cropped photo when the commenter has a profile URL, otherwise a tinted first-letter
 * badge. Tapping reply passes the row's layout position to the listener; taps elsewhere on the row
 * are not reported.
 */
package com.elretro.ap7.ui.market.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.market.Comment;
import com.elretro.ap7.models.market.UserComment;
import com.elretro.ap7.util.AppUtil;

public class MarketCommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The context is cached once for the Glide loads and the string lookups in bind.
     */
    private Context context;
    private OnAdapterClickListener listener;

    private ImageView imgView;
    private TextView txtUser;
    private TextView txtComment;
    private TextView txtDate;
    private TextView txtPlaceHolder;
    private Button btnReply;

    public MarketCommentViewHolder(View itemView, OnAdapterClickListener listener) {
        super(itemView);
        context = itemView.getContext();
        this.listener = listener;
        this.imgView = itemView.findViewById(R.id.imgView);
        this.txtUser = itemView.findViewById(R.id.txtUser);
        this.txtComment = itemView.findViewById(R.id.txtComment);
        this.txtDate = itemView.findViewById(R.id.txtDate);
        this.txtPlaceHolder = itemView.findViewById(R.id.txtPlaceHolder);
        this.btnReply = itemView.findViewById(R.id.btnReply);
        btnReply.setOnClickListener(this);


    }

    public void bind(Comment item) {

        // A comment may have no user; in that case the name view keeps whatever text it already
        // had.
        if (item.getUser() != null )
        txtUser.setText(item.getUser().getName());

        txtComment.setText(item.getComment());
        txtDate.setText(item.getTimeLapsed());
        UserComment user = item.getUser();
        // A null user and an empty URL both take the badge branch. The inner check makes sure a
        // user and a non-empty name exist before substring(0, 1), which would throw on an empty
        // name.
        if (user == null || user.getProfileImageUrl().isEmpty()) {

            if (user != null && !user.getName().isEmpty()) {
                String first_letter = user.getName().substring(0, 1);
                txtPlaceHolder.setText(first_letter);

                txtPlaceHolder.getBackground().setTint(AppUtil.getColorByName(first_letter));

                txtPlaceHolder.setVisibility(View.VISIBLE);
            }
        } else {

            Glide.with(context)
                    .load(user.getProfileImageUrl())
                    .circleCrop()
                    .into(imgView);

            txtPlaceHolder.setVisibility(View.GONE);

        }

        // The button label depends on the number of nested replies. With 0 it shows the plain
        // reply string; with 3 it shows the replies format string filled with 3.
        int replies_count = item.getListComment().size();

        if (replies_count == 0) {
            btnReply.setText(context.getString(R.string.reply));
        } else {
            btnReply.setText(context.getString(R.string.replies, replies_count));
        }


    }

    /**
     * GONE is used so that a hidden button also gives up its layout space.
     */
    public void hideReply(boolean hide) {
        if (hide) {
            btnReply.setVisibility(View.GONE);
        } else {
            btnReply.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }

        // Only the reply button is registered with this listener, and this check keeps any other
        // view from firing a click.
        if (view == btnReply) {
            listener.click(getLayoutPosition());
        }
    }
}
