/*
 * A process-wide singleton that binds to DeviceService and forwards vibration, scan, connection
 * and state calls to it. getInstance creates the engine on first use, which reads the app label
 * and starts binding; the service field is not assigned in this class, and while it is null every
 * forwarding method does nothing or returns false, 0 or null. The enable and disable methods write
 * static DeviceService flags directly, so they take effect even before binding. dispose unbinds
 * and clears the singleton so the next getInstance builds and binds a fresh engine.
 */
package com.elretro.vibeaseconnection;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.HashMap;

public class DeviceEngine {
    DeviceService service;
    private ServiceConnection serviceConnection;
    OnDeviceConnectionListener connectionListener;
    private static DeviceEngine instance;
    private Context context;
    HashMap<String, OnDeviceConnectionListener> listeners;

    public static String appName = "";

    /**
     * Returns the shared instance so calls chain, for example
     * getInstance(c).enableReconnection().disableRssiReading().
     */
    public DeviceEngine disableRssiReading(){
        DeviceService.flagRssi = false;
        return instance;
    }

    /**
     * When already bound, reading starts at once; otherwise only the flag is set.
     */
    public DeviceEngine enableRssiReading(){
        DeviceService.flagRssi = true;
        if(service != null)
            service.startRssiReading();
        return instance;
    }

    public DeviceEngine enableReconnection(){
        DeviceService.flagReconnect = true;
        return instance;
    }

    public DeviceEngine disableReconnection(){
        DeviceService.flagReconnect = false;
        return instance;
    }

    public DeviceEngine enableInstantConnect(){
        DeviceService.flagInstantConnect = true;
        return instance;
    }

    public DeviceEngine disableInstantConnect(){
        DeviceService.flagInstantConnect = false;
        return instance;
    }

    public void setRssiReadingDelay(long delay){
        if(service == null)
            return;

        service.setRssiReadingDelay(delay);
    }

    public void sendVibration(WeVibe.PATTERN pattern, int intensity, int duration){
        if(service == null)
            return;

        service.sendVibration(pattern, intensity, duration);
    }

    public void sendVibration(int intensity, int duration){
        if(service == null)
            return;

        service.sendVibration(intensity, duration);
    }

    public void sendVibration(String pattern){
        if(service == null)
            return;

        service.sendVibration(pattern);
    }

    public void sendVibration(String vid, String uri){
        if(service == null)
            return;

        service.sendVibration(vid, uri);
    }

    public void sendVibration(int[] pattern, String uri){
        if(service == null)
            return;

        service.sendVibration(pattern, uri);
    }

    public void pauseVibration(){
        if(service == null)
            return;

        service.pauseVibration();
    }

    public boolean isConnecting(){
        if(service == null)
            return false;

        return service.isConnecting();
    }

    public boolean isConnected(){
        if(service == null)
            return false;

        return service.isConnected();
    }

    public int getState(){
        if(service == null)
            return 0;

        return service.getState();
    }

    public TargetDevice getTargetDevice(){
        if(service == null)
            return null;

        return service.getTargetDevice();
    }

    public void scan(){
        if(service == null)
            return;

        service.scan();
    }

    public void disconnect(){
        if(service == null)
            return;

        service.disconnect();
    }

    /**
     * Listeners are keyed by tag; adding under an existing tag replaces the earlier listener, and
     * removing an unknown tag does nothing.
     */
    public void addOnDeviceConnectionListener(String tag, OnDeviceConnectionListener listener){
        if(listeners == null)
            return;

        listeners.put(tag, listener);
    }

    public void removeOnDeviceConnectionListener(String tag){
        if(listeners == null)
            return;

        listeners.remove(tag);
    }

    private DeviceEngine(Context context){
        this.context = context;
        connectionListener = new EngineListener(this);
        listeners = new HashMap<>();
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        bind();
    }

    /**
     * Only the first caller's context is kept; later calls return the existing engine whatever
     * context they pass.
     */
    public static DeviceEngine getInstance(Context context){
        if(instance == null){
            instance = new DeviceEngine(context);
        }

        return instance;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running, and the binding lasts until
     * unbind.
     */
    private void bind(){
        serviceConnection = new EngineServiceConnection(this);
        Intent intent = new Intent(context, DeviceService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbind(){
        if(context == null || serviceConnection == null)
            return;

        // The listener is cleared before unbinding so the service no longer holds a callback into
        // this engine.
        if(service != null)
            service.setOnDeviceConnectionListener((OnDeviceConnectionListener) null);

        context.unbindService(serviceConnection);
    }

    /**
     * Afterwards context is null, so a second dispose on the same object returns early in unbind.
     */
    public void dispose(){
        unbind();
        context = null;
        instance = null;
    }

    /**
     * Errors go to connectionListener, the EngineListener made in the constructor, not to the
     * tagged map.
     */
    private void notifyError(int error){
        if(connectionListener != null)
            connectionListener.onError(error);
    }
}
