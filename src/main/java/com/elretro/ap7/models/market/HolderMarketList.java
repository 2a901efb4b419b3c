/*
 * Groups market items under a title and a fantasy type for one list section, with an optional
 * featured author; the type and author stay null until set.
 */
package com.elretro.ap7.models.market;

import com.elretro.ap7.CONST;
import com.elretro.ap7.dto.dtoMarketItem;

import java.util.ArrayList;
import java.util.List;

public class HolderMarketList {

    private String title = "";

    private CONST.FANTASY_TYPE type = null;

    private ArrayList<dtoMarketItem> list = new ArrayList<>();

    private FeaturedAuthor featuredAuthor = null;

    public void setType(CONST.FANTASY_TYPE type) {
        this.type = type;
    }

    public CONST.FANTASY_TYPE getType() {
        return this.type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Appends to the existing list rather than replacing it, so two calls keep both batches and
     * any duplicates; a null argument throws.
     */
    public void addList(List<dtoMarketItem> listCome) {
        list.addAll(listCome);
    }

    public ArrayList<dtoMarketItem> getList() {
        return list;
    }

    public FeaturedAuthor getFeaturedAuthor() {
        return featuredAuthor;
    }

    public void setFeaturedAuthor(FeaturedAuthor featuredAuthor) {
        this.featuredAuthor = featuredAuthor;
    }
}
