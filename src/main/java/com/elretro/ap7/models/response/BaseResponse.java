package com.elretro.ap7.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * The "Status"/"Message" envelope that every backend reply carries.
 */
public class BaseResponse {

    @SerializedName("Status")
    private boolean status = false;

    /**
     * Never null: MarketTrending compares it with "local".
     */
    @SerializedName("Message")
    private String message = "";

    public boolean isSuccessful() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
