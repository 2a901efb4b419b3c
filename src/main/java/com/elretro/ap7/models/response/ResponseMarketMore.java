/*
 * Carries a further batch of market items mapped from the AudiobookList key, starting empty so a
 * missing key yields no items rather than null.
 */
package com.elretro.ap7.models.response;

import com.google.gson.annotations.SerializedName;
import com.elretro.ap7.dto.dtoMarketItem;

import java.util.ArrayList;

public class ResponseMarketMore extends BaseResponse {

    @SerializedName("AudiobookList")
    private ArrayList<dtoMarketItem> list = new ArrayList<>();

    public ArrayList<dtoMarketItem> getList() {
        return list;
    }

    public void setList(ArrayList<dtoMarketItem> list) {
        this.list = list;
    }
}
