package com.elretro.ap7.models.market;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of addauthorcomment: a comment on an author, or a reply to the comment whose id
 * is given (-1 for a top-level comment).
 */
public class PostAuthorComment {

    @SerializedName("CommentID")
    private long id = -1L;

    @SerializedName("Comment")
    private String comment = "";

    @SerializedName("AuthorIdentifier")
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
