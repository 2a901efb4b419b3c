/*
 * Pairs a cached content string with a Date. Both start null when the no-argument constructor is
 * used.
 */
package com.elretro.ap7.dto;

import java.util.Date;

public class dtoDataCache {
    private String msContent;
    private String msType;
    private Date mdDate;

    public dtoDataCache() {

    }

    public dtoDataCache(String psContent, Date pdDate) {
        msContent = psContent;
        mdDate = pdDate;
    }

    public String getContent() {
        return msContent;
    }
    public void setContent(String psContent) {
        msContent = psContent;
    }
    /**
     * The Date is stored and returned as the same object, so changing it outside this class
     * changes the cache entry.
     */
    public Date getDate() {
        return mdDate;
    }
    public void setDate(Date pdDate) {
        mdDate = pdDate;
    }
}
