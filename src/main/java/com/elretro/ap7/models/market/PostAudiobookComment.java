package com.elretro.ap7.models.market;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of addaudiobookcomment: a comment on a market item, or a reply to the comment whose id
 * is given (-1 for a top-level comment).
 */
public class PostAudiobookComment {

    @SerializedName("CommentID")
    private long id = -1L;

    @SerializedName("Comment")
    private String comment = "";

    @SerializedName("AudiobookIdentifier")
    private String identifier = "";

    public void setId(long id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
