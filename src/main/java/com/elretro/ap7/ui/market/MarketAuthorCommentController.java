/*
 * Posts comments on an author and turns each successful post into a displayable Comment for the
 * listener. init supplies the repository, and setData supplies the author and current user; both
 * are needed before postComment. The request uses the author's identifier, and the local Comment
 * uses the user's nickname and photo.
 */
package com.elretro.ap7.ui.market;

import android.content.Context;

import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.models.fantasy.Author;
import com.elretro.ap7.models.market.Comment;
import com.elretro.ap7.models.market.PostAuthorComment;
import com.elretro.ap7.models.market.UserComment;
import com.elretro.ap7.models.response.ResponsePostComment;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MarketAuthorCommentController extends BaseCommentController<Author> {

    private MarketRepo repoMarket;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private OnCommentListener listener;
    private Author data;
    private dtoUserProfile userProfile;

    @Override
    public void init(Context context) {
        repoMarket = Injector.getMarketRepo(context);
    }

    @Override
    public void setListener(OnCommentListener listener) {
        this.listener = listener;
    }

    @Override
    public void setData(Author data, dtoUserProfile user) {
        this.data = data;
        userProfile = user;
    }

    @Override
    public void postComment(long id, String commentText) {
        // id is passed through to the request unchanged, alongside the text and the author's
        // identifier.
        final PostAuthorComment comment = new PostAuthorComment();
        comment.setComment(commentText);
        comment.setId(id);
        comment.setIdentifier(data.getIdentifier());

        repoMarket.postAuthorComment(comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<ResponsePostComment>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Every post is tracked, and destroy disposes them all.
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(ResponsePostComment response) {
                        if (response.isSuccessful()) {
                            // Only the id comes from the response. The rest of the Comment is
                            // built locally: the posted text and identifier, the device's current
                            // time, and the poster from the stored profile.
                            UserComment user = new UserComment();
                            user.setName(userProfile.getNickname());
                            user.setProfileImageUrl(userProfile.getPhoto());

                            Comment commentAuthor = new Comment();
                            commentAuthor.setId(response.getId());
                            commentAuthor.setComment(comment.getComment());
                            commentAuthor.setIdentifier(comment.getIdentifier());
                            commentAuthor.setCommentTimeInMillis(System.currentTimeMillis());
                            commentAuthor.setUser(user);

                            // Without a listener the new comment is built and dropped.
                            if (listener != null)
                                listener.postSuccess(commentAuthor);
                        }
                    }

                    // A failed post or an empty completion produces no callback, so the listener
                    // only hears of successes.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void destroy() {
        // clear disposes the pending posts but leaves the container usable, so the controller can
        // still post after destroy.
        disposables.clear();
    }
}
