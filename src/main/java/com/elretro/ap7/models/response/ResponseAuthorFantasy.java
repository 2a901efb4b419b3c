/*
 * Carries one page of an author's albums from the server, plus a flag saying whether further pages
 * exist.
 */
package com.elretro.ap7.models.response;

import com.google.gson.annotations.SerializedName;
import com.elretro.ap7.dto.dtoMarketItem;

import java.util.ArrayList;

public class ResponseAuthorFantasy extends BaseResponse {

    @SerializedName("Albums")
    private ArrayList<dtoMarketItem> list = new ArrayList<>();

    /**
     * Defaults to false, so a response without this key reads as having no further pages.
     */
    @SerializedName("MoreAlbums")
    private boolean hasMore = false;

    public ArrayList<dtoMarketItem> getList() {
        return list;
    }

    public void setList(ArrayList<dtoMarketItem> list) {
        this.list = list;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

}
