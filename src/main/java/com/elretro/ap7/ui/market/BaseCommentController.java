/*
 * Contract for a comment controller bound to an item of type T: init it, set the listener and
 * data, then post comments; the listener gets each successful post.
 */
package com.elretro.ap7.ui.market;

import android.content.Context;

import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.models.market.Comment;

public abstract class BaseCommentController<T> {

    public abstract void init(Context context);

    public abstract void setListener(OnCommentListener listener);

    public abstract void setData(T data, dtoUserProfile user);

    public abstract void postComment(long id, String comment);

    public abstract void destroy();


    interface OnCommentListener {
        void postSuccess(Comment comment);
    }
}
