package com.elretro.ap7.models.market;

import com.google.gson.annotations.SerializedName;

/**
 * The featured author banner of the market home ("AuthorInfo" of getFeaturedAuthor).
 */
public class FeaturedAuthor {

    @SerializedName("AuthorIdentifier")
    private String identifier = "";

    @SerializedName("ImageUrl")
    private String imageUrl = "";

    public String getIdentifier() {
        return identifier;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
