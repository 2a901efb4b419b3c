package com.elretro.ap7.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to addaudiobookcomment / addauthorcomment: the id the server gave the new comment.
 */
public class ResponsePostComment extends BaseResponse {

    @SerializedName("CommentID")
    private long id = 0L;

    public long getId() {
        return id;
    }
}
