/*
 * Callbacks for found devices, connection status, signal strength readings and errors.
 */
package com.elretro.vibeaseconnection;

public interface OnDeviceConnectionListener {
    void onFound(String id, String type);
    void onStatus(int status);
    void onRssi(int rssi);
    void onError(int error);
}
