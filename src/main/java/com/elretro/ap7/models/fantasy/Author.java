package com.elretro.ap7.models.fantasy;

import com.google.gson.annotations.SerializedName;
import com.elretro.ap7.models.market.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * An author of market audiobooks ("AuthorDetail" of getaudiobookprofile, "AuthorProfile" of
 * getAuthorProfile). Texts default to "" and the comments to an empty list, because the screens
 * call isEmpty() on the image URL and hand the list on as it is.
 */
public class Author {

    @SerializedName("AuthorIdentifier")
    private String identifier = "";

    @SerializedName("Name")
    private String name = "";

    @SerializedName("FollowerCount")
    private int followerCount = 0;

    @SerializedName("TotalAudiobooks")
    private int totalAudioBooks = 0;

    @SerializedName("ProfileImageUrl")
    private String profileImageUrl = "";

    @SerializedName("About")
    private String about = "";

    @SerializedName("Facebook")
    private String facebook = "";

    @SerializedName("Youtube")
    private String youtube = "";

    @SerializedName("Twitter")
    private String twitter = "";

    @SerializedName("Comments")
    private List<Comment> listComments = new ArrayList<>();

    public Author() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getTotalAudioBooks() {
        return totalAudioBooks;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getAbout() {
        return about;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getTwitter() {
        return twitter;
    }

    public List<Comment> getListComments() {
        return listComments;
    }
}
