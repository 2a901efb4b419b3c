/*
 * Runs an Android service that can be started or bound, and that finds, bonds with and connects to
 * a BLE device, then drives it with encrypted text commands. SCAN, CONNECT and STOP intents enter
 * through HandleIntent. A scan result leads to an unpair or pair step, and the bond-state receiver
 * then calls Connect. GATT callbacks discover services, enable notifications and start a
 * handshake, and notification frames are reassembled, decrypted and parsed until the device is
 * registered and Connected runs. The static mState and isConnected fields are shared by all these
 * paths and by the static queries, and a ConnectionTimer posted on mHandler ends any step that
 * stalls. Outgoing data is encrypted and split into marked frames of up to 16 characters, and
 * listener callbacks are queued and delivered on mHandler's thread.
 */
package com.elretro.ap7.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.CustomInterface;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dto.dtoDevice;
import com.elretro.ap7.util.UtilEncode;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.UtilCommon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ServiceBLE extends Service {

    /**
     * Broadcast actions that ChatReceiver handles: VIB_BLE passes its "Pattern" extra to
     * SendPattern, VIB_BLE_DURATION passes it to BTVibeWithDuration, and VIB_BLE_STOP pauses the
     * vibration.
     */
    public static final String VIB_BLE = "com.elretro.ap7.ServiceBLE.VIB_BLE",
    VIB_BLE_DURATION = "com.elretro.ap7.ServiceBLE.VIB_BLE_DURATION",
    VIB_BLE_STOP = "com.elretro.ap7.ServiceBLE.VIB_BLE_STOP";

    /**
     * The service UUID is used both as the scan filter and for the GATT service lookup.
     * CheckDevice accepts either characteristic UUID, and the descriptor UUID is the standard
     * client characteristic configuration descriptor used to turn on notifications.
     */
    private final String BLE_UUID_SERVICE = "DE3A0001-7100-57EF-9190-F1BE84232730",
    BLE_UUID_CHARACTERISTIC = "00002a4d-0000-1000-8000-00805f9b34fb",
    BLE_UUID_CHARACTERISTIC27 = "803C3B1F-D300-1120-0530-33A62B7838C9",
    BLE_DESCRIPTOR_NOTIFY = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Intent actions dispatched by HandleIntent; for CONNECT the device address travels in the
     * TAG_ADRESS extra.
     */
    public static final String SCAN = "elretro.scan", STOP = "elretro.stop", CONNECT = "elretro.connect";
    public static final String TAG_ADRESS = "elretro.tag_address";

    /**
     * Timeouts in milliseconds. CONNECTION_DURATION covers intent-driven connects and connects
     * replayed after the adapter is enabled; TIMER_DURATION covers scans and connects started by a
     * completed bond.
     */
    private final long CONNECTION_DURATION = 20000, TIMER_DURATION = 30000;
    private final int NOTIFICATION_ID = 39974;

    /**
     * Created in InitPage, played only when the "DeviceSoundSetting" preference is 1, and released
     * in onDestroy.
     */
    public MediaPlayer sound_fail, sound_success, sound_alert;

    /**
     * Event kinds queued for the listener; CallbackSender maps each one to a single listener
     * method, and IDLE to none.
     */
    public enum CALLBACK_STATE {
        IDLE,
        SCANNING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        ERROR,
        UPDATE,
        UPDATERSSI
    }

    /**
     * NOT_COMPATIBLE is sent only by ConnectionTimer, when isBondError was left set by
     * CheckDevice.
     */
    public enum CALLBACK_ERROR {
        NONE,
        NOT_COMPATIBLE
    }

    /**
     * Internal progress of the scan, bond and connect sequence; IsProcessing treats every value
     * except IDLE and CONNECTED as busy.
     */
    public enum STATE {
        IDLE,
        PAIRING,
        UNPAIR,
        SCANNING,
        CONNECTING,
        SCAN_CONNECTING,
        CONNECTED
    }

    /**
     * One queued listener event; extra holds a message, or the RSSI as decimal text for
     * UPDATERSSI.
     */
    public class Holder {
        public CALLBACK_STATE state;
        public String extra;
        public CALLBACK_ERROR status;

        public Holder(CALLBACK_STATE state, String extra, CALLBACK_ERROR status) {
            super();
            this.state = state;
            this.extra = extra;
            this.status = status;
        }
    }

    @SuppressWarnings("unused")
    private class CallbackSender implements Runnable {
        private Queue<Holder> mQueue;

        public CallbackSender() {
            mQueue = new ConcurrentLinkedQueue<Holder>();
        }

        public void add(Holder o) {
            mQueue.add(o);
        }

        @Override
        public void run() {
            if (!mQueue.isEmpty()) {
                Holder holder = mQueue.remove();
                if (holder != null && mListener != null) {
                    CALLBACK_STATE state = holder.state;
                    String extra = holder.extra;
                    CALLBACK_ERROR status = holder.status;
                    switch (state) {
                        default:
                        case IDLE:
                            break;
                        case SCANNING:
                            mListener.OnScan();
                            break;
                        case CONNECTING:
                            mListener.OnConnect();
                            break;
                        case CONNECTED:
                            mListener.OnConnected();
                            break;
                        case DISCONNECTED:
                            mListener.OnDisconnect();
                            break;
                        case ERROR:
                            mListener.OnError(extra, status);
                            break;
                        case UPDATE:
                            mListener.OnUpdate(extra);
                            break;
                        case UPDATERSSI:
                            // The extra must be decimal text; onReadRemoteRssi builds it from an
                            // int, for example "-72".
                            mListener.OnRSSIUpdate(Integer.parseInt(extra));
                            break;
                    }
                }
            }
        }
    }

    private CallbackSender mCallbackSender;
    private CustomInterface.OnConnectionCallBacks mListener;
    private dalDevice dbDevice;
    private ScanSettings mScanSettings;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothLeScanner mBluetoothScanner;
    private BluetoothManager mBluetoothManager;
    private BluetoothScanListener mBluetoothScanListener;
    private BluetoothGattListener mBluetoothGattListener;
    private AppSettings appSettings;
    private BluetoothRssiTimer bluetoothRssiTimer;
    private BluetoothReceiver mBluetoothReceiver;
    private ConnectionTimer mTimer;
    private Handler mHandler, delayHandler;
    private Handler bluetoothRssiTimerHandler;
    private BluetoothGattCharacteristic mGattCharRead, mGattCharWrite;
    private boolean isHandShake;
    /**
     * Static, so the static IsProcessing can read it and its value outlives this instance.
     */
    private static STATE mState = STATE.IDLE;
    /**
     * Set only by Connected and cleared only by Disconnect; the static IsConnected exposes it.
     */
    private static boolean isConnected;
    private boolean isReadyWrite;
    /**
     * Left true only if setCharacteristicNotification throws in CheckDevice, which makes
     * ConnectionTimer report NOT_COMPATIBLE instead of a plain timeout.
     */
    private boolean isBondError;
    /**
     * Buffer for an encrypted message split over several notifications; reset by Connect and after
     * a message decodes without error.
     */
    private String msReceiveData;
    private UtilEncode oUtil;
    private ChatReceiver mChatReceiver;
    /**
     * Alert sounds played during a run of weak RSSI readings; it stops at 2 and resets on the
     * first stronger reading.
     */
    private int alertCounting = 0;

    /**
     * Set when an established link drops; Connected then resends the stored vibration pattern once
     * and clears it.
     */
    private boolean reconnectChecker = false;

    public ServiceBLE() {
    }

    /**
     * onStartCommand calls this while mBluetoothManager is null. If the device has no Bluetooth
     * adapter, it returns after creating only the sounds and the manager, so the handlers,
     * listeners and receivers stay null.
     */
    public void InitPage() {
        sound_fail = MediaPlayer.create(ServiceBLE.this, R.raw.sound_fail);
        sound_success = MediaPlayer.create(ServiceBLE.this, R.raw.sound_success);
        sound_alert = MediaPlayer.create(ServiceBLE.this, R.raw.sound_alert);

        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }

        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mBluetoothScanListener = new BluetoothScanListener();
        mBluetoothGattListener = new BluetoothGattListener();
        mBluetoothReceiver = new BluetoothReceiver();
        mScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        // initialize the app interface classes
        appSettings = new AppSettings();
        appSettings.init(this);
        oUtil = new UtilEncode(true);
        // Handlers are bound to the looper of the thread running this, which is the main thread
        // when it is called from onStartCommand. mHandler runs timers, callback deliveries and the
        // post-connect pause, and delayHandler runs only the delayed pattern resend.
        mHandler = new Handler();
        delayHandler = new Handler();

        bluetoothRssiTimerHandler = new Handler();

        mChatReceiver = new ChatReceiver();
        mState = STATE.IDLE;

        IntentFilter chatFilter = new IntentFilter();
        chatFilter.addAction(VIB_BLE);
        chatFilter.addAction(VIB_BLE_DURATION);
        chatFilter.addAction(VIB_BLE_STOP);
        UtilCommon.RegisterOwnReceiver(this, mChatReceiver, chatFilter);

        IntentFilter btStateFilter = new IntentFilter();
        btStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        btStateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Watches adapter power and bond changes; Destroy unregisters it together with
        // mChatReceiver.
        this.registerReceiver(mBluetoothReceiver, btStateFilter);
    }

    /**
     * Cancels any pending poll and schedules a new one in 5000 ms. BluetoothRssiTimer calls this
     * again after each read, so RSSI is read about every 5 s until stopScanBluetoothRssi.
     */
    private void startScanBluetoothRssi() {
        //Clear old scan
        if (bluetoothRssiTimer != null) {
            bluetoothRssiTimer.stop();
            bluetoothRssiTimerHandler.removeCallbacks(bluetoothRssiTimer);
        }
        Log.i("startScanBluetoothRssi", "scan");
        //Scan again
        bluetoothRssiTimer = new BluetoothRssiTimer();
        bluetoothRssiTimerHandler.postDelayed(bluetoothRssiTimer, 5000);
    }

    public void stopScanBluetoothRssi() {
        // Both the stop flag and removeCallbacks are used, so a poll that has already been
        // dequeued does nothing as well.
        if (bluetoothRssiTimer != null) {
            bluetoothRssiTimer.stop();
            bluetoothRssiTimerHandler.removeCallbacks(bluetoothRssiTimer);
        }
    }

    /**
     * The scan flag lets only the first accepted result act, because results can still arrive
     * after stopScan is requested.
     */
    private class BluetoothScanListener extends ScanCallback {
        private boolean scan;

        public void startScan() {
            scan = true;
        }

        public void stopScan() {
            scan = false;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getDevice() != null) {
                if (mState == STATE.SCANNING && scan) {
                    // Results with no name, or with a trimmed name of exactly seven characters,
                    // are skipped and scanning goes on.
                    if (result.getDevice().getName() == null || result.getDevice().getName().trim().length() == 7)
                        return;
                    // The flag is cleared before stopScan so a result delivered in the meantime is
                    // ignored.
                    scan = false;
                    mBluetoothScanner.stopScan(mBluetoothScanListener);
                    mBluetoothDevice = result.getDevice();
                    SendCallback(CALLBACK_STATE.UPDATE, GetString(R.string.device_found) + ": " + mBluetoothDevice.getName());

                    // An already bonded device is unbonded first. BluetoothReceiver then sees
                    // BOND_NONE in UNPAIR and pairs it again, and the later BOND_BONDED triggers
                    // Connect, so every scanned device goes through a fresh bond.
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        UnpairDevice(mBluetoothDevice);
                    } else {
                        PairDevice(mBluetoothDevice);
                    }
                }
            }
        }
    }

    private class BluetoothGattListener extends BluetoothGattCallback {
        public BluetoothGattListener() {
            super();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Status 19 closes the link and reports R.string.paired_before; the newState switch
            // below still runs afterwards.
            if (status == 19) {
                Disconnect();
                SendCallback(CALLBACK_STATE.ERROR, GetString(R.string.paired_before));
            }

            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED: // connected
                    // discover services and characteristics
                    gatt.discoverServices();
                    break;
                case BluetoothGatt.STATE_DISCONNECTED: // disconnected
                    // Only a drop after Connected has run leads to a reconnect; drops during setup
                    // are left to ConnectionTimer.
                    if (isConnected) {
                        Log.i(ServiceBLE.class.getSimpleName(), "device disconnect");
                        reconnectChecker = true;
                        // Reconnect starts with Disconnect, which clears isConnected, so further
                        // disconnect callbacks from the closed link do not reconnect again.
                        Reconnect();
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == 19) {
                Disconnect();
                SendCallback(CALLBACK_STATE.ERROR, GetString(R.string.paired_before));
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                CheckDevice();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Readings below -80 play the alert at most twice in a row. For example, -85, -90 and
            // -88 play two sounds, and a following -70 resets the count so the next weak reading
            // plays again.
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i("onReadRemoteRssi", rssi + "");
            SendCallback(CALLBACK_STATE.UPDATERSSI, rssi + "");
            if (rssi < -80) {
                // * play sound
                if (appSettings.GetPreferenceInt("DeviceSoundSetting") ==1 && alertCounting < 2 ) {
                    sound_alert.start();
                    alertCounting ++;
                }

            } else {
                alertCounting = 0;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Marks that at least one write has completed; Scan, Connect and CheckDevice reset it.
            if (!isReadyWrite)
                isReadyWrite = true;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // A registration frame makes RegisterDevice set mState to CONNECTED, so the check
            // below runs Connected on the same notification.
            ReceivedData(characteristic.getValue());

            // check if state is connected - completely
            // a connected status is received successfully, done and completed (once: later
            // notifications of a connected toy do not connect it again)
            if(mState == STATE.CONNECTED && !isConnected) {
                Connected();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // Completion of the notification descriptor write from CheckDevice starts the
            // handshake on the thread pool. isHandShake becomes true only when a valid HS reply is
            // processed.
            super.onDescriptorWrite(gatt, descriptor, status);

            // descriptor write is done, start the handshake and wait for reply

            if (!isHandShake)
                new AsyncHandShake().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
    }

    /**
     * With the adapter off, the request is stored in BluetoothReceiver and replayed when STATE_ON
     * arrives. A scan starts only from IDLE, and calls in any other state are ignored.
     */
    private void Scan() {
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothReceiver.setParams(STATE.SCANNING, "");
            mBluetoothAdapter.enable();
            return;
        }
        if (mState == STATE.IDLE) {
            mState = STATE.SCANNING;

            // * a new timer
            StartTimer(TIMER_DURATION);
            isBondError = false;
            isReadyWrite = false;
            isHandShake = false;

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(BLE_UUID_SERVICE))
                    .build();
            filters.add(filter);
            // The listener flag is set before the scan starts so that the first matching result is
            // accepted.
            mBluetoothScanListener.startScan();


            mBluetoothScanner.startScan(filters, mScanSettings, mBluetoothScanListener);
            SendCallback(CALLBACK_STATE.SCANNING, "");
        }
    }

    /**
     * Ignored while CONNECTING or CONNECTED, but allowed from PAIRING, SCAN_CONNECTING, SCANNING
     * and IDLE. An exception, for example from an invalid address, is swallowed and leaves the
     * state CONNECTING until the timer fires.
     */
    private void Connect(String deviceAddress, long duration) {
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothReceiver.setParams(STATE.CONNECTING, deviceAddress);
            mBluetoothAdapter.enable();
            return;
        }
        if (mState == STATE.CONNECTING || mState == STATE.CONNECTED)
            return;

        // Clears the stored device key, so a new one must come from the handshake before the
        // session counts as keyed.
        CONST.SetDeviceKey("");
        mState = STATE.CONNECTING;

        StartTimer(duration);

        // * reset values
        isBondError = false;
        isReadyWrite = false;
        isHandShake = false;
        msReceiveData = "";
        try {
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
            // Blocks the calling thread for 300 ms before the GATT connection is requested.
            Thread.sleep(300);
            // autoConnect false asks for a direct connection; the result arrives in
            // onConnectionStateChange.
            mBluetoothGatt = mBluetoothDevice.connectGatt(ServiceBLE.this, false, mBluetoothGattListener);
            SendCallback(CALLBACK_STATE.CONNECTING, "");
        } catch (Exception e) {

        }
    }

    /**
     * Reconnects to the last stored device with a 30000 ms timeout. dbDevice is created only in
     * RegisterDevice, which always runs before isConnected can become true.
     */
    private void Reconnect() {
        Disconnect();
        Connect(dbDevice.GetLastDevice().getAddress(), 30000);
    }

    /**
     * The connect timer is cancelled first so it cannot report a timeout or restart scanning after
     * success. Then come the feedback vibration, the sound, the callback, the status broadcast and
     * RSSI polling, and after a reconnect the stored pattern is sent again.
     */
    private void Connected() {
        isConnected = true;
        mState = STATE.CONNECTED;
        AppSettings.setBLEMode(true);
        if (mTimer != null) {
            mTimer.stop();
            mHandler.removeCallbacks(mTimer);
            mTimer = null;
        }

        // initial vibration for feedback to user
        SendData("3300,0900");

        // pause the vibration after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PauseVibration();
            }
        }, 1000);

        if (appSettings.GetPreferenceInt("DeviceSoundSetting") ==1) {
            sound_success.start();
        }

        SendCallback(CALLBACK_STATE.CONNECTED, "");
        sendBluetoothBoardcast("true");
        startScanBluetoothRssi();

        if(reconnectChecker) {
            Log.i("ServiceBLE","inside");
            // "VibratePattern" holds whatever SendDataSync last sent, and the resend stores it
            // again. The 2000 ms delay lets the feedback vibration and its pause go out first.
            if (appSettings.GetPreference("VibratePattern") != null && !appSettings.GetPreference("VibratePattern").equals("")) {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SendDataSync(appSettings.GetPreference("VibratePattern"));
                    }
                }, 2000);
            }
            reconnectChecker = false;
        }
    }

    private void sendBluetoothBoardcast(String status) {
       // Receivers of this action read the "Status" extra, which is "true" after Connected and
       // "false" after Disconnect.
       Intent intent = new Intent("com.elretro.ap7.filter.bluetooth.status");
       intent.putExtra("Status",status);
       this.sendBroadcast(intent);
    }

    private void Disconnect() {
        if (mState != STATE.IDLE) {
            if (isConnected)
                SendDataWithoutExecute("0500,0500");
            // The stop is sent here, before isConnected is cleared and the link closed (an
            // AsyncTask would write it after the close). The IDLE check makes repeated calls no-ops.
            mState = STATE.IDLE;
            isHandShake = false;
            isConnected = false;
            StopConnection();
            stopScanBluetoothRssi();

            // The callback, broadcast and sound happen for any teardown from a non-IDLE state,
            // including failures before the link was ever connected.
            SendCallback(CALLBACK_STATE.DISCONNECTED, "");
            sendBluetoothBoardcast("false");
            if (appSettings.GetPreferenceInt("DeviceSoundSetting") == 1) {
                sound_fail.start();
            }

        }
    }

    /**
     * Stops scanning, cancels the connect timer so it cannot fire after teardown, and disconnects
     * and closes the GATT before dropping the reference.
     */
    private void StopConnection() {
        mBluetoothScanListener.stopScan();
        mBluetoothScanner.stopScan(mBluetoothScanListener);

        if (mTimer != null) {
            mTimer.stop();
            mHandler.removeCallbacks(mTimer);
            mTimer = null;
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    @SuppressWarnings("rawtypes")
    public void PairDevice(BluetoothDevice device) {
        try {
            // create bond
            mState = STATE.PAIRING;
            Class cl = Class.forName(BluetoothDevice.class.getName());
            Method m = cl.getMethod("createBond");
            m.invoke(device);
            Thread.sleep(1200);
        } catch (Exception e) {

            try {
                device.createBond();
                Thread.sleep(1200);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    public void UnpairDevice(BluetoothDevice device) {
        try {
            mState = STATE.UNPAIR;
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Thread.sleep(1200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the GATT callback thread and sleeps 1000 ms there before looking up the service. If
     * no readable matching characteristic is found, nothing more happens and the connect timer
     * eventually fires.
     */
    private void CheckDevice() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(UUID
                .fromString(BLE_UUID_SERVICE));

        mGattCharRead = null;
        mGattCharWrite = null;

        if (gattService != null) {
            for (BluetoothGattCharacteristic gattChar : gattService
                    .getCharacteristics()) {
                if (!gattChar.getUuid()
                        .equals(UUID.fromString(BLE_UUID_CHARACTERISTIC))
                        && !gattChar.getUuid()
                        .equals(UUID
                                .fromString(BLE_UUID_CHARACTERISTIC27)))
                    continue;

                // A characteristic with the read property is always taken as the read side, even
                // if it is also writable. If several match, the last one of each kind wins.
                if ((gattChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    mGattCharRead = gattChar;
                    continue;
                }
                if ((gattChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    mGattCharWrite = gattChar;
                    continue;
                }
            }
        }

        if (mGattCharRead != null) {
            isBondError = true; // this should be true by default so that if an
            // exception occur then it is assumed to be
            // error. it will be overriden to false if all
            // goes well up to this part.

            mBluetoothGatt.setCharacteristicNotification(mGattCharRead, true);
            isBondError = false;

            // Writing ENABLE_NOTIFICATION_VALUE to this descriptor lets the device send
            // notifications, and completion of the write triggers the handshake in
            // onDescriptorWrite.
            BluetoothGattDescriptor descriptor = mGattCharRead.getDescriptor(UUID.fromString(BLE_DESCRIPTOR_NOTIFY));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            mBluetoothGatt.writeDescriptor(descriptor);
            isReadyWrite = false;
        }

    }

    /**
     * Replaces any pending timer, so only one timeout is live at a time, measured from this call.
     */
    private void StartTimer(long adDuration) {

        if (mTimer != null) {

            mTimer.stop();
            mHandler.removeCallbacks(mTimer);
        }

        mTimer = new ConnectionTimer();
        mHandler.postDelayed(mTimer, adDuration);

    }

    // * * STOP VIBRATION
    public void PauseVibration() {
        // Sent asynchronously via SendData, and only while connected.
        if (isConnected) {
            SendData("0500,0500");
        }
    }

    /**
     * Null or "0|0" sends the stop at once on this thread. Three or more fields are joined without
     * separators, for example "a|b|c" gives "abc"; two fields get ",0050" appended, so "0800|0200"
     * gives "08000200,0050".
     */
    public void BTVibeWithDurationForFantasyEditor(String CommandText) {
        if (CommandText == null || CommandText.equals("0|0")) {
            SendDataWithoutExecute("0500,0500");
            return;
        } else {

            //split pattern
            String[] strPatternSplit = CommandText.split("\\|");

            if (strPatternSplit.length >= 3) {

                String strCommand = strPatternSplit[0] + strPatternSplit[1] + strPatternSplit[2];

                if (strCommand != "")
                    SendDataSync(strCommand);

            } else {

                // Input with no "|" yields one field, and indexing the second throws
                // ArrayIndexOutOfBoundsException.
                String strCommand = strPatternSplit[0] + strPatternSplit[1] + "," + "0050";

                if (strCommand != "")
                    SendDataSync(strCommand);
            }
        }
    }

    public void BTVibeWithDuration(String CommandText) {
        if (CommandText == null || CommandText.equals("0|0")) {
            // one stop only: a second one sent at the same time (AsyncTask) mixes its chunks
            SendDataWithoutExecute("0500,0500");
            return;
        } else {
            //split pattern
            String[] strPatternSplit = CommandText.split("\\|");
            String lastIntensity = "0000";
            // Expects "intensity|duration". Field [1] is parsed before the length check, so input
            // without "|" throws. For example, "0800|0200" gives 200 / 50 = 4, then 3 * 10 = 30,
            // so the command is "08000200,0030". Duration 50-99 keeps "0000". The field is
            // zero-padded to four characters, and durations under 50 give "0000".
            int duration = Integer.parseInt(strPatternSplit[1]);

            int segmentCount = duration / 50;
            int segmentCountSubtractOne = segmentCount - 1;

            if (segmentCountSubtractOne != 0) {
                lastIntensity = String.format(Locale.US, "%04d", Math.max(0, segmentCountSubtractOne * 10));
            }

            if (strPatternSplit.length >= 2) {

                String strCommand = strPatternSplit[0] + strPatternSplit[1] + "," + lastIntensity;

                if (strCommand != "")
                    SendDataSync(strCommand);

            }

        }
    }

    /**
     * Null or "0" pauses instead. For other input, up to 12 fields are sent, each with "200"
     * appended and joined by commas, for example "0500|0900" gives "0500200,0900200".
     */
    public void SendPattern(String Pattern) {
        if (Pattern == null || Pattern.equals("0")) {
            PauseVibration();
            return;
        } else {

            String[] split = Pattern.split("\\|");

            // * max 12
            int max = split.length > 12 ? 12 : split.length;

            String strCommand = "";

            for (int i = 0; i < max; i++) {

                strCommand += split[i] + "200,";
            }
            // Drops the trailing comma; input made only of "|" splits to an empty array, and this
            // substring then throws.
            strCommand = strCommand.substring(0, strCommand.length() - 1);

            if (strCommand != "")
                SendDataSync(strCommand);
        }
    }

    @SuppressWarnings({"unchecked", "unused"})
    private void SendCallback(CALLBACK_STATE state, String extra) {
        if (mCallbackSender == null)
            mCallbackSender = new CallbackSender();
        mCallbackSender.add(new Holder(state, extra, CALLBACK_ERROR.NONE));
        mHandler.post(mCallbackSender);
    }

    private void SendCallback(CALLBACK_STATE state, String extra, CALLBACK_ERROR status) {
        if (mCallbackSender == null)
            mCallbackSender = new CallbackSender();
        mCallbackSender.add(new Holder(state, extra, status));
        mHandler.post(mCallbackSender);
    }

    private String GetString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Without a listener, queued events are discarded as they run.
     */
    public void setOnConnectionCallBacks(CustomInterface.OnConnectionCallBacks listener) {
        mListener = listener;
    }

    public static boolean IsConnected() {
        return isConnected;
    }

    public static boolean IsProcessing() {
        // For example, PAIRING, UNPAIR and SCAN_CONNECTING all return true.
        return !(mState == STATE.IDLE || mState == STATE.CONNECTED);
    }

    /**
     * Holds a scan or connect request made while the adapter was off and replays it on STATE_ON.
     * The stored request is never cleared, so a later off and on cycle replays it again.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        private STATE currentState;
        private String address;

        public void setParams(STATE state, String addr) {
            currentState = state;
            address = addr;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        if(mBluetoothManager == null)
                            return;
                        // The adapter and scanner are fetched again now that the adapter is on,
                        // replacing the references taken earlier.
                        mBluetoothAdapter = mBluetoothManager.getAdapter();
                        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        if (currentState == STATE.SCANNING)
                            Scan();
                        else if (currentState == STATE.CONNECTING)
                            Connect(address, CONNECTION_DURATION);

                        break;
                    case BluetoothAdapter.STATE_OFF:
                        break;
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                // Only device names longer than seven characters that contain one of the two
                // marker strings are handled; bond events for other devices are ignored.
                if (device.getName() != null && mState != null) {
                    String name = device.getName();

                    if (name.length() <= 7)
                        return;

                    if (name.contains("ELRETRO") || name.contains("ESTHESIA")) {
                        if (mState == STATE.PAIRING) {
                            if (state == BluetoothDevice.BOND_BONDED) {
                                // Connect sets CONNECTING, and it is then overwritten with
                                // SCAN_CONNECTING. A timeout in that state therefore ends in the
                                // error branch of ConnectionTimer instead of a rescan, and
                                // RegisterDevice later moves it to CONNECTED.
                                Connect(device.getAddress().toString(), TIMER_DURATION);
                                mState = STATE.SCAN_CONNECTING;
                            }
                        } else if (mState == STATE.UNPAIR) {
                            if (state == BluetoothDevice.BOND_NONE) {
                                // The UNPAIR step started from the scan result is complete, so the
                                // device is bonded again; PairDevice also sets PAIRING itself.
                                PairDevice(device);
                                mState = STATE.PAIRING;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The outcome depends on the state when it fires. SCANNING hands scanning to ServiceDevice,
     * CONNECTING closes the GATT and scans again, and CONNECTED just ends. PAIRING reports a
     * pairing failure, and any other state reports either incompatibility or a timeout.
     */
    private class ConnectionTimer implements Runnable {
        private boolean run;

        public ConnectionTimer() {
            run = true;
        }

        public void stop() {
            run = false;
        }

        @Override
        public void run() {
            if (run) {

                if (mState == STATE.SCANNING) {
                    mState = STATE.IDLE;
                    Intent _Intent = new Intent(ServiceBLE.this, ServiceDevice.class);
                    _Intent.setAction("elretro.scan");
                    startService(_Intent);

                    mBluetoothScanListener.stopScan();
                    mBluetoothScanner.stopScan(mBluetoothScanListener);

                    // The runnable is already executing, so this only prevents it from acting if
                    // it is posted again.
                    stop();
                    mHandler.removeCallbacks(mTimer);
                }

                else if (mState == STATE.CONNECTING) {
                    mState = STATE.IDLE;

                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                    }
                    // mState is IDLE at this point, so Scan starts a new filtered scan with its
                    // own timer, or first enables the adapter.
                    Scan();
                }

                else if (mState == STATE.CONNECTED) {
                    stop();
                    mHandler.removeCallbacks(mTimer);
                }
                else if (mState == STATE.PAIRING) {
                    Disconnect();
                    SendCallback(CALLBACK_STATE.ERROR, GetString(R.string.fail_to_pair));
                } else {
                    // Clearing the reconnect flag means a later successful connect does not resend
                    // the stored pattern.
                    reconnectChecker = false;
                    Disconnect();
                    if (isBondError) {
                        SendCallback(CALLBACK_STATE.ERROR, GetString(R.string.phone_not_compatible_with_device), CALLBACK_ERROR.NOT_COMPATIBLE);
                        isBondError = false;
                    } else
                        SendCallback(CALLBACK_STATE.ERROR, GetString(R.string.timed_out));
                }
            }
        }
    }

    /**
     * Each run asks for an RSSI read, whose result arrives in onReadRemoteRssi, and then schedules
     * the next poll.
     */
    private class BluetoothRssiTimer implements Runnable {
        private boolean run;

        public BluetoothRssiTimer() {
            run = true;
        }

        public void stop() {
            Log.i("BluetoothRssiTimer", "stop");
            run = false;
        }

        @Override
        public void run() {
            if (run) {
                Log.i("BluetoothRssiTimer", "scan");
                mBluetoothGatt.readRemoteRssi();
                startScanBluetoothRssi();
            }
        }
    }

    private class ChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // VIB_BLE and VIB_BLE_DURATION expect a "Pattern" string extra; each action goes to
            // exactly one handler.
            Bundle extra = intent.getExtras();

            if (intent.getAction().equals(VIB_BLE)) {
                String share = (String) extra.getString("Pattern");
                SendPattern(share);
            }


            if (intent.getAction().equals(VIB_BLE_DURATION)) {
                String share = (String) extra.getString("Pattern");
                BTVibeWithDuration(share);
            }


            if (intent.getAction().equals(VIB_BLE_STOP)) {
                PauseVibration();
            }
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return basBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // InitPage runs once per instance, while the manager is still null. START_NOT_STICKY means
        // the system does not recreate the service after killing it.
        if(mBluetoothManager == null)
            InitPage();
        HandleIntent(intent);
        return START_NOT_STICKY;
    }

    private final IBinder basBinder = new ServiceBLEBinder();

    public class ServiceBLEBinder extends Binder {
        public ServiceBLE getService() {
            return ServiceBLE.this;
        }
    }

    /**
     * Null intents or actions are ignored. CONNECT uses the address in TAG_ADRESS with the
     * CONNECTION_DURATION timeout.
     */
    private void HandleIntent(Intent intent) {
        if (intent == null)
            return;

        if (intent.getAction() == null)
            return;

        switch (intent.getAction()) {
            case SCAN:
                Scan();
                break;
            case CONNECT:
                String tmp = intent.getExtras().getString(TAG_ADRESS);
                Connect(tmp, CONNECTION_DURATION);
                break;
            case STOP:
                Disconnect();
                break;
        }
    }

    /**
     * May run twice, from onTaskRemoved and then onDestroy. Disconnect is a no-op once IDLE, and
     * the catch absorbs the exception from unregistering a receiver a second time.
     */
    private void Destroy() {
        try {
            Disconnect();
            if (mBluetoothReceiver != null)
                unregisterReceiver(mBluetoothReceiver);

            if (mChatReceiver != null)
                unregisterReceiver(mChatReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Destroy();
    }

    @Override
    public void onDestroy() {
        // The players are released only here, after Destroy has disconnected, which may still
        // start sound_fail.
        Destroy();
        if (sound_fail != null)
            sound_fail.release();
        if (sound_success != null)
            sound_success.release();
        if (sound_alert != null)
            sound_alert.release();
        super.onDestroy();
    }

    /**
     * Writes the fixed handshake frame unencrypted, 200 ms after the descriptor write completes.
     * The device's reply comes back as an HS line handled by ProcessCommandResult.
     */
    private class AsyncHandShake extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            try {
            /* wait for 200 miliseconds for the previous message to be sure that is already
            written/sent(delay) and for the characteristics to initialize(mission) */
                Thread.sleep(200);
                SendRawData("$aGk=!");
                Thread.sleep(500);
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A frame of the form "%...!" carries the registration text, with any "-" suffix dropped, so
     * "%ABC-12!" registers "ABC". A frame starting with "#" starts a new buffer and one starting
     * with "<" appends to it. A trailing "!" ends the message and triggers decoding.
     */
    private void ReceivedData(byte[] bytes) {
        String data = "";
        try {
            data = new String(bytes, "UTF-8").trim();
            VibeLog.d("IncomingData", data);
        } catch (Exception ignored) {

        }

        if (data.length() == 0)
            return;

        if (data.startsWith("%") && data.endsWith("!")) {
            String mack = data.substring(1, data.length() - 1);

            if (mack.contains("-")) {
                mack = mack.split("-")[0];
            }

            RegisterDevice(mack);
            return;
        }

        if (data.startsWith("#")) {
            if (data.endsWith(">") || data.endsWith("!")) {
                msReceiveData = data.substring(1, data.length() - 1);
            }
        } else if (data.startsWith("<")) {
            if (data.endsWith(">") || data.endsWith("!")) {
                msReceiveData += data.substring(1, data.length() - 1);
            }
        }

        // Any frame ending in "!" triggers this, even one without a recognised start marker, and
        // the buffer as it stands is then decoded.
        if (data.endsWith("!")) {
            ProcessIncomingMessage(msReceiveData);
        }

    }

    /**
     * The buffer is Base64-decoded, decrypted, split on CRLF into key=value lines and dispatched
     * line by line. A line without "=" throws, which ends the loop and leaves the buffer
     * unchanged, and the error is logged.
     */
    private final void ProcessIncomingMessage(String pData) {
        String data = "";

        if (pData.length() == 0)
            return;


        try {
            byte[] bytes = Base64.decode(pData, Base64.DEFAULT);

            String sDecrypted;
            if (CONST.GetDeviceKey().length() != 0)
                sDecrypted = oUtil.DecryptMaster(bytes);
            else
                sDecrypted = oUtil.DecryptMaster(bytes);

            data = sDecrypted;

            String[] lines = data.split("\r\n");

            for (int i = 0; i < lines.length; i++) {

                String key = lines[i].substring(0, lines[i].indexOf("="));
                String value = lines[i].substring(lines[i].indexOf("=") + 1, lines[i].length());

                ProcessCommandResult(key, value);
            }
            msReceiveData = "";

        } catch (Exception ex) {
            VibeLog.e("IncomingBTMessage", ex.getMessage());
        }
    }

    /**
     * Only "HS" is acted on. A key that passes the parity check is stored, marks the handshake
     * done and triggers the encrypted "SN" command, and any other key disconnects.
     */
    private final void ProcessCommandResult(String pKey, String pValue) {
        if (pKey.equals("HS")) {
            if (IsKeyParityChecked(pValue)) {
                CONST.SetDeviceKey(pValue);
                isHandShake = true;
                SendCommand("SN");
            } else {
                FailedHandshake();
            }
        }
    }

    /**
     * The last character must be a digit equal to the sum of the other byte values modulo 9. For
     * "AB5", 65 + 66 = 131 and 131 % 9 = 5, so it passes, while "AB3" fails. An empty key throws
     * on the index -1.
     */
    private boolean IsKeyParityChecked(String pKey) {
        boolean rv = true;

        // get parity
        byte[] by = pKey.getBytes();
        int parity = by[by.length - 1] - 48;
        int sum = 0;

        // get summation of previous bytes of parity bytes
        for (int i = 0; i < by.length - 1; i++) {
            sum += (int) by[i];
        }


        // check parity
        if ((sum % 9) != parity)
            rv = false;

        return rv;
    }

    private void FailedHandshake() {
        Disconnect();
    }

    /**
     * Stores the device with the version text from the registration frame and the address and name
     * of the device being connected. Setting CONNECTED makes onCharacteristicChanged call
     * Connected right after this.
     */
    private void RegisterDevice(String sMac) {
        if (dbDevice == null)
            dbDevice = new dalDevice(this);

        dtoDevice _dtoDevice = new dtoDevice();
        _dtoDevice.setDeviceVersion(sMac);
        _dtoDevice.setAddress(mBluetoothDevice.getAddress());
        _dtoDevice.setName(mBluetoothDevice.getName());
        _dtoDevice.setBTVersion(40);
        AppSettings.setBLEMode(true);
        dbDevice.AddDevice(_dtoDevice);
        mState = STATE.CONNECTED;
    }

    /**
     * execute() runs these tasks one after another on AsyncTask's serial executor, so SendData
     * calls don't interleave with each other, but they can interleave with writes from the
     * synchronous senders.
     */
    private class AsyncSendData extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            String pData = "";
            if (uri.length > 0)
                pData = uri[0].trim();

            String sEncrypted = oUtil.Encrypt(pData).replace("\n", "");
            // Chunked as in SendDataSync: the remainder adds a part, so no frame is longer than
            // 16 characters plus its two markers.
            int _totalPart = (int) (Math.floor(sEncrypted.length() / 16));
            int _remaining = sEncrypted.length() % 16;
            if (_remaining != 0)
                _totalPart++;
            // Frames are marked "*...>" for the first, "<...>" for middle ones and "<...!" for the
            // last, and a message that fits in one frame becomes "*...!". For example, 40
            // characters give 2 full parts plus 8 left over, so 3 frames of 16, 16 and 8.
            if (_totalPart > 1) {
                for (int i = 0; i < _totalPart; i++) {

                    String sToSend = "";
                    if (i < (_totalPart - 1)) {
                        if (i == 0)
                            sToSend += "*" + sEncrypted.substring((i * 16), (i * 16) + 16) + ">";
                        else
                            sToSend += "<" + sEncrypted.substring((i * 16), (i * 16) + 16) + ">";
                    } else {
                        sToSend += "<" + sEncrypted.substring((i * 16), sEncrypted.length()) + "!";
                    }

                    if (sToSend.length() > 0) {
                        try {
                            // Every multi-frame send, including the first frame, waits 120 ms
                            // before writing.
                            Thread.sleep(120);
                            SendRawData(sToSend);
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                    }
                }
            } else {
                String sToSend = "";
                sToSend += "*" + sEncrypted + "!";
                if (sToSend.length() > 0)
                    SendRawData(sToSend);
            }

            return "";
        }
    }


    /**
     * The appended newline is removed again by trim, so the bytes written are the trimmed text in
     * the platform default charset. Returns the result of writeCharacteristic, or false if
     * anything throws, for example before CheckDevice has found a write characteristic.
     */
    public boolean SendRawData(String data) {
        boolean rv = false;

        try {
            data = data + "\n";
            byte[] bytes = data.trim().getBytes();
            mGattCharWrite.setValue(bytes);
            rv = mBluetoothGatt.writeCharacteristic(mGattCharWrite);

        } catch (Exception e) {
        }

        return rv;
    }

    /**
     * Returns true whenever no exception occurs, whatever writeCharacteristic reports.
     */
    public boolean SendRawData(byte[] aData) {
        boolean rv = false;

        try {
            mGattCharWrite.setValue(aData);
            mBluetoothGatt.writeCharacteristic(mGattCharWrite);
            rv = true;

        } catch (Exception e) {
        }

        return rv;
    }

    /**
     * The command is encrypted and sent as one "$...!" frame with no splitting, however long it
     * is.
     */
    public void SendCommand(String command) {
        command = oUtil.Encrypt(command.trim()).replace("\n", "");
        SendRawData("$" + command + "!");
    }

    public void SendData(String pData) {
        // Runs in the background, so the call returns before any frame is written.
        new AsyncSendData().execute(pData, "", "");
    }

    /**
     * Stores the untrimmed pattern as "VibratePattern" for the resend after a reconnect, then
     * encrypts and frames it on the caller's thread. Each frame of a multi-frame message blocks
     * that thread for 120 ms.
     */
    public void SendDataSync(String pData) {

        Log.i(ServiceBLE.class.getSimpleName(), pData);

        appSettings.SetPreference("VibratePattern" , pData);

        pData = pData.trim();
        String sEncrypted = oUtil.Encrypt(pData).replace("\n", "");

        int _totalPart = (int) (Math.floor(sEncrypted.length() / 16));
        int _remaining = sEncrypted.length() % 16;
        if (_remaining != 0)
            _totalPart++;

        if (_totalPart > 1) {
            for (int i = 0; i < _totalPart; i++) {
                String sToSend = "";

                if (i < (_totalPart - 1)) {
                    if (i == 0)
                        sToSend += "*" + sEncrypted.substring((i * 16), (i * 16) + 16) + ">";
                    else
                        sToSend += "<" + sEncrypted.substring((i * 16), (i * 16) + 16) + ">";
                } else {
                    sToSend += "<" + sEncrypted.substring((i * 16), sEncrypted.length()) + "!";
                }

                if (sToSend.length() > 0) {
                    try {
                        Thread.sleep(120);
                        boolean done = SendRawData(sToSend);
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
        } else {
            String sToSend = "";
            sToSend += "*" + sEncrypted + "!";

            if (sToSend.length() > 0) {
                try {
                    boolean done = SendRawData(sToSend);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }

    /**
     * Same framing as SendDataSync, on the caller's thread, but null becomes an empty string and
     * nothing is stored. The stop paths use it so the write happens before the caller continues.
     */
    public void SendDataWithoutExecute(String pData) {

        pData = pData == null ? "" : pData.trim();
        String sEncrypted;
        sEncrypted = oUtil.Encrypt(pData).replace("\n", "");

        int _totalPart = (int) (Math.floor(sEncrypted.length() / 16));
        int _remaining = sEncrypted.length() % 16;
        if (_remaining != 0)
            _totalPart++;

        if (_totalPart > 1) {
            for (int i = 0; i < _totalPart; i++) {
                String sToSend = "";

                if (i < (_totalPart - 1)) {
                    if (i == 0)
                        sToSend += "*" + sEncrypted.substring((i * 16), (i * 16) + 16) + ">";
                    else
                        sToSend += "<" + sEncrypted.substring((i * 16), (i * 16) + 16) + ">";
                } else {
                    sToSend += "<" + sEncrypted.substring((i * 16), sEncrypted.length()) + "!";
                }

                if (sToSend.length() > 0) {
                    try {
                        Thread.sleep(120);
                        boolean done = SendRawData(sToSend);
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
        } else {
            String sToSend = "";
            sToSend += "*" + sEncrypted + "!";

            if (sToSend.length() > 0) {
                try {
                    boolean done = SendRawData(sToSend);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }
}
