/*
 * Shows a comment thread, posts new comments and lets the user switch into replying to a single
 * comment. Posting goes through a controller of type T, which reports back through
 * CommentListener; the fragment then inserts the new comment into the list shown and into its own
 * backing list. currentComment marks the mode: id -1 means the top-level thread, and any other id
 * means the list shows that comment's child comments. listOriginalComments keeps the top-level
 * list so that cancelling a reply can restore it.
 */
package com.elretro.ap7.ui.market;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elretro.ap7.R;
import com.elretro.ap7.domains.listeners.OnAdapterClickListener;
import com.elretro.ap7.models.market.Comment;
import com.elretro.ap7.ui.BaseFragment;
import com.elretro.ap7.ui.market.adapters.MarketCommentRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MarketCommentFragment<T extends BaseCommentController> extends BaseFragment {

    private EditText inComment;
    private Button btnPost;
    private ImageButton btnReplyCancel;
    private TextView txtReply;
    private ConstraintLayout layoutReply;
    private ImageView imgView;

    private MarketCommentRecyclerAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Set through setController; postComment is called on it when Post is tapped, so it has to be
     * set before the user can post.
     */
    private T controller;

    /**
     * Starts as a Comment with id -1 and is reset to that on cancel; its id is what postComment
     * receives, so -1 stands for the top-level thread.
     */
    private Comment currentComment;
    private List<Comment> listOriginalComments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_fantasy_comment, container, false);
        listOriginalComments = new ArrayList<>();
        currentComment = new Comment(-1);
        imgView = (ImageView) view.findViewById(R.id.imgView);
        inComment = (EditText) view.findViewById(R.id.inComment);
        btnPost = (Button) view.findViewById(R.id.btnPost);
        btnReplyCancel = (ImageButton) view.findViewById(R.id.btnReplyCancel);
        txtReply = (TextView) view.findViewById(R.id.txtReply);
        layoutReply = (ConstraintLayout) view.findViewById(R.id.layoutReply);

        adapter = new MarketCommentRecyclerAdapter(new AdapterClickListener());
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        ClickListener clickListener = new ClickListener();
        btnPost.setOnClickListener(clickListener);
        btnReplyCancel.setOnClickListener(clickListener);

        return view;
    }

    /**
     * Copies the entries into listOriginalComments so that cancelling a reply can restore the
     * top-level list. A call before onCreateView is ignored, because the adapter and the backing
     * list are both still null then.
     */
    public void setComments(final List<Comment> comments) {
        if (adapter != null) {
            adapter.setAll(comments);
            listOriginalComments.clear();
            listOriginalComments.addAll(comments);
        }
    }

    /**
     * init runs before setListener and receives the fragment's context; the listener is how the
     * controller hands posted comments back to this fragment.
     */
    public void setController(T controller) {
        this.controller = controller;
        this.controller.init(getContext());
        this.controller.setListener(new CommentListener());
    }

    public void setPhoto(final String photo) {
        if (imgView != null) {
            Glide.with(getContext()).load(photo).centerCrop().circleCrop().into(imgView);
        }
    }

    /**
     * Tapping a comment enters reply mode: the list is replaced by that comment's child comments,
     * the adapter gets hideReply(true), the reply banner shows the chosen text and the input is
     * cleared.
     */
    private class AdapterClickListener implements OnAdapterClickListener {

        @Override
        public void click(int position) {
            currentComment = adapter.getList().get(position);
            adapter.setAll(currentComment.getListComment());
            adapter.hideReply(true);
            txtReply.setText(currentComment.getComment());
            layoutReply.setVisibility(View.VISIBLE);
            inComment.setText("");
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view == btnPost) {
                // Empty or whitespace-only input is rejected here.
                if (inComment.getText() == null || inComment.getText().toString().trim().isEmpty()) {
                    return;
                }

                final String cmt = inComment.getText().toString().trim();
                controller.postComment(currentComment.getId(), cmt);
            } else if (view == btnReplyCancel) {
                // Leaving reply mode restores the saved top-level list and resets the id to -1, so
                // the next post goes to the top level.
                currentComment = new Comment(-1);
                adapter.setAll(listOriginalComments);
                adapter.hideReply(false);
                layoutReply.setVisibility(View.GONE);
                inComment.setText("");
            }
        }
    }

    private class CommentListener implements BaseCommentController.OnCommentListener {

        @Override
        public void postSuccess(Comment comment) {
            // The new comment carries no time text of its own, so a fixed "few seconds ago" label
            // is set before it is shown.
            comment.setTimeLapsed(getString(R.string.few_seconds_ago));
            adapter.add(comment);
            recyclerView.scrollToPosition(0);
            inComment.setText("");
            // The comment is also stored in the backing list for the current mode, so it is still
            // there after a mode switch. Top-level posts go into listOriginalComments and replies
            // into the parent's child list, both at index 0, the position the view scrolls to.
            if (currentComment.getId() == -1) {
                listOriginalComments.add(0, comment);
            } else {
                currentComment.getListComment().add(0, comment);
            }
        }
    }
}
