/*
 * Mutable record of a purchasable credit pack: an ID, credit and price held as display strings,
 * plus the credit amount as an int.
 */
package com.elretro.ap7.dto;

public class dtoCreditItem {
    private String csID;
    private String csCredit;
    private String csPrice;
    private int cnCredit;

    public dtoCreditItem() {
        csPrice = "";
        csCredit = "";
        csID = "";
        cnCredit = 0;
    }

    public void setID(String psID) {
        csID = psID;
    }

    public String getID() {
        return csID;
    }

    public void setCredit(String psCredit) {
        csCredit = psCredit;
    }

    public String getCredit() {
        return csCredit;
    }

    public void setPrice(String psPrice) {
        csPrice = psPrice;
    }

    public String getPrice() {
        return csPrice;
    }

    /**
     * The raw int is kept separately from the credit string, so setting one does not change the
     * other.
     */
    public void setRawCredit(int pnCredit) {
        cnCredit = pnCredit;
    }

    public int getRawCredit() {
        return cnCredit;
    }

}
