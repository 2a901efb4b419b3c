/*
 * Holds the market home content as six separate item lists, each filled by Gson from its own JSON
 * key: featured, new releases, recommended, weekly top downloads, what's hot and worth listening.
 * Each list starts empty, so a section missing from the response gives an empty list rather than
 * null, though a key sent as explicit null still sets it to null. Getters return the stored list
 * itself and setters replace the reference, with no copying either way.
 */
package com.elretro.ap7.models.response;

import com.google.gson.annotations.SerializedName;
import com.elretro.ap7.dto.dtoMarketItem;

import java.util.ArrayList;
import java.util.List;

public class ResponseMarket extends BaseResponse {

    /**
     * The field names differ from the JSON keys; the SerializedName values are what must match the
     * server.
     */
    @SerializedName("FeaturedAudiobooks")
    private List<dtoMarketItem> listFeatured = new ArrayList<>();

    @SerializedName("NewReleasedAudiobooks")
    private List<dtoMarketItem> listNew = new ArrayList<>();

    @SerializedName("RecommendedAudiobooks")
    private List<dtoMarketItem> listRecommended = new ArrayList<>();

    @SerializedName("WeeklyTopDownloadAudiobooks")
    private List<dtoMarketItem> listWeekly = new ArrayList<>();

    @SerializedName("WhatsHotAudiobooks")
    private List<dtoMarketItem> listHot = new ArrayList<>();

    @SerializedName("WorthListeningAudiobooks")
    private List<dtoMarketItem> listWorth = new ArrayList<>();

    public List<dtoMarketItem> getListFeatured() {
        return listFeatured;
    }

    public void setListFeatured(List<dtoMarketItem> listFeatured) {
        this.listFeatured = listFeatured;
    }

    public List<dtoMarketItem> getListNew() {
        return listNew;
    }

    public void setListNew(List<dtoMarketItem> listNew) {
        this.listNew = listNew;
    }

    public List<dtoMarketItem> getListRecommended() {
        return listRecommended;
    }

    public void setListRecommended(List<dtoMarketItem> listRecommended) {
        this.listRecommended = listRecommended;
    }

    public List<dtoMarketItem> getListWeekly() {
        return listWeekly;
    }

    public void setListWeekly(List<dtoMarketItem> listWeekly) {
        this.listWeekly = listWeekly;
    }

    public List<dtoMarketItem> getListHot() {
        return listHot;
    }

    public void setListHot(List<dtoMarketItem> listHot) {
        this.listHot = listHot;
    }

    public List<dtoMarketItem> getListWorth() {
        return listWorth;
    }

    public void setListWorth(List<dtoMarketItem> listWorth) {
        this.listWorth = listWorth;
    }
}
