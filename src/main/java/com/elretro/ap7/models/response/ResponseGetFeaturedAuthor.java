/*
 * Wraps the single featured author returned by the server; the field has no default, so it is null
 * if the AuthorInfo key is absent.
 */
package com.elretro.ap7.models.response;

import com.google.gson.annotations.SerializedName;
import com.elretro.ap7.models.market.FeaturedAuthor;

public class ResponseGetFeaturedAuthor extends BaseResponse {

    @SerializedName("AuthorInfo")
    private FeaturedAuthor featuredAuthor;

    public FeaturedAuthor getFeaturedAuthor() {
        return featuredAuthor;
    }

    public void setFeaturedAuthor(FeaturedAuthor featuredAuthor) {
        this.featuredAuthor = featuredAuthor;
    }

}
