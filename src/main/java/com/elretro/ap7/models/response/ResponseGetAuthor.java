/*
 * Carries an author's profile and a following flag, as mapped by Gson from the server's JSON.
 */
package com.elretro.ap7.models.response;

import com.google.gson.annotations.SerializedName;
import com.elretro.ap7.models.fantasy.Author;

public class ResponseGetAuthor extends BaseResponse {

    /**
     * Has no initializer, so it is null when the AuthorProfile key is absent.
     */
    @SerializedName("AuthorProfile")
    private Author author;

    @SerializedName("IsFollowing")
    private boolean isFollowing;

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }
}
