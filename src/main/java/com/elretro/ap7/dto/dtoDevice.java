/*
 * Mutable record of a Bluetooth device: name, address, version string, connection state, RSSI, and
 * a numeric Bluetooth version that also decides the BLE flag.
 */
package com.elretro.ap7.dto;

public class dtoDevice {

    private String msName;
    private String msAddress;
    private String msDeviceVersion;
    private boolean mbConnected;
    private int mnRSSI;
    private int mnBTVersion;
    private boolean mbIsBLE;

    public dtoDevice() {
        msName = "";
        msAddress = "";
        msDeviceVersion = "";
        mnBTVersion = 0;
        mnRSSI = 0;
        mbIsBLE = false;
        mbConnected = false;
    }

    /**
     * This constructor leaves the RSSI, version number, BLE and connection fields at their Java
     * defaults of 0 and false.
     */
    public dtoDevice(String pName, String pAddress) {
        msDeviceVersion = "";
        msName = pName;
        msAddress = pAddress;
    }

    public String getName() {
        return msName;
    }

    public void setName(String psName) {
        msName = psName;
    }

    public String getAddress() {
        return msAddress;
    }

    public void setDeviceVersion(String pDeviceVersion) {
        msDeviceVersion = pDeviceVersion;
    }

    public String getDeviceVersion() {
        return msDeviceVersion;
    }

    public void setBTVersion(int pBTVersion) {
        // Versions are compared as integers, so 40 or above counts as BLE: 42 sets the flag and 21
        // clears it.
        if (pBTVersion >= 40) {
            mbIsBLE = true;
        } else {
            mbIsBLE = false;
        }

        mnBTVersion = pBTVersion;
    }

    public int getBTVersion() {
        return mnBTVersion;
    }

    public boolean isBLE() {
        return (mbIsBLE);
    }

    public void setAddress(String psAddress) {
        msAddress = psAddress;
    }

    public boolean isConnected() {
        return mbConnected;
    }

    public void setIsConnected(boolean pbIsConnected) {
        mbConnected = pbIsConnected;
    }

    /**
     * RSSI is stored unchanged, with no range enforced.
     */
    public void setRSSI(int pRSSI) {
        mnRSSI = pRSSI;
    }

    public int getRSSI() {
        return mnRSSI;
    }
}
