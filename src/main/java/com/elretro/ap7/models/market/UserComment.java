package com.elretro.ap7.models.market;

import com.google.gson.annotations.SerializedName;

/**
 * The writer of a comment ("UserInfo" of Comment). Both texts default to "", because the view
 * holder calls isEmpty() and substring(0, 1) on them.
 */
public class UserComment {

    @SerializedName("Name")
    private String name = "";

    @SerializedName("ProfileImageUrl")
    private String profileImageUrl = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
