/*
 * Posts a comment for one market item through the market repository and, when the server accepts
 * it, builds a local Comment and hands it to the listener. The calls go in this order: init to get
 * the repository, setData to supply the item and the poster's profile, setListener, then
 * postComment; destroy ends pending requests. Network work runs on the io scheduler and results
 * arrive on the main thread, so the listener can update views directly.
 */
package com.elretro.ap7.ui.market;

import android.content.Context;

import com.elretro.ap7.data.repositories.market.MarketRepo;
import com.elretro.ap7.di.Injector;
import com.elretro.ap7.dto.dtoMarketItem;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.models.market.Comment;
import com.elretro.ap7.models.market.PostAudiobookComment;
import com.elretro.ap7.models.market.UserComment;
import com.elretro.ap7.models.response.ResponsePostComment;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MarketFantasyCommentController extends BaseCommentController<dtoMarketItem> {

    private MarketRepo repoMarket;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private dtoMarketItem data;
    private dtoUserProfile userProfile;
    private OnCommentListener listener;

    @Override
    public void init(Context context) {
        repoMarket = Injector.getMarketRepo(context);
    }

    @Override
    public void setListener(OnCommentListener listener) {
        this.listener = listener;
    }

    @Override
    public void setData(dtoMarketItem data, dtoUserProfile userProfile) {
        this.data = data;
        this.userProfile = userProfile;
    }

    @Override
    public void postComment(long id, final String comment) {
        final PostAudiobookComment cmt = new PostAudiobookComment();
        cmt.setComment(comment);
        cmt.setId(id);
        cmt.setIdentifier(data.getIdentifier());
        repoMarket.postAudiobookComment(cmt).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MaybeObserver<ResponsePostComment>() {

            @Override
            public void onSubscribe(Disposable d) {
                // Every subscription is kept, and destroy disposes them so no callback
                // reaches the listener afterwards.
                disposables.add(d);
            }

            @Override
            public void onSuccess(ResponsePostComment response) {
                // Only a successful response produces a comment. Its id comes from the server
                // response, while the text, item and time are filled locally: the time is read
                // from the device clock and the user comes from the stored profile.
                if(response.isSuccessful()) {
                    final UserComment user = new UserComment();
                    user.setName(userProfile.getNickname());
                    user.setProfileImageUrl(userProfile.getPhoto());

                    final Comment comment = new Comment();
                    comment.setId(response.getId());
                    comment.setComment(cmt.getComment());
                    comment.setAudioBookId(data.getID());
                    comment.setIdentifier(cmt.getIdentifier());
                    comment.setCommentTimeInMillis(System.currentTimeMillis());
                    comment.setUser(user);

                    // With no listener set, the built comment is simply dropped.
                    if (listener != null) {
                        listener.postSuccess(comment);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        });
    }

    @Override
    public void destroy() {
        // clear disposes every kept subscription but leaves the container usable, so postComment
        // can still subscribe after destroy.
        disposables.clear();
    }
}
