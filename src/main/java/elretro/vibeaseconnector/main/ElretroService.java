/*
 * Drives a Bluetooth LE link to a matching device as a bound and started Android service. It steps
 * through a state machine of adapter power-cycle, scan, pairing, GATT connection and an encrypted
 * handshake before vibration patterns can be sent. Intents or bound clients start each step, and
 * adapter and bond broadcasts, GATT callbacks and a one-second countdown on the handler advance
 * it; each timeout that fails ends in Stop plus an error code. The field state and four flags
 * decide what each callback does, so Scan, Connect, Connected and Stop reset them. Outgoing text
 * is encrypted and split into frames, incoming frames are reassembled, Base64-decoded and
 * decrypted, and listener events are queued for the handler's thread.
 */
package elretro.vibeaseconnector.main;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import elretro.vibeaseconnector.main.adapter.OnScanListener;
import elretro.vibeaseconnector.main.adapter.ElretroCallbacks;
import elretro.vibeaseconnector.main.object.Holder;
import elretro.vibeaseconnector.main.util.AppUtil;
import elretro.vibeaseconnector.main.util.UtilEncode;

/**
 * Services Elretro connection, intensity of the vibration and pauses.
 */
public class ElretroService extends Service {
    // Elretro Bluetooth Characteristics (UUIDs)
    private final String BLE_UUID_SERVICE    = "DE3A0001-7100-57EF-9190-F1BE84232730";
    private final String BLE_UUID_CHARACTERISTIC   = "00002a4d-0000-1000-8000-00805f9b34fb";
    private final String BLE_UUID_CHARACTERISTIC27 = "803C3B1F-D300-1120-0530-33A62B7838C9";
    private final String BLE_DESCRIPTOR_NOTIFY     = "00002902-0000-1000-8000-00805f9b34fb";

    // Service actions
    public static final String ACTION_START     = "elretro.vibeaseconnector.action_scan";
    public static final String ACTION_STOP      = "elretro.vibeaseconnector.action_stop";
    public static final String ACTION_VIBRATE   = "elretro.vibeaseconnector.action_vibrate";
    public static final String ACTION_PAUSE     = "elretro.vibeaseconnector.action_pause";

    // Service extras
    public static final String EXTRA_PATTERN    = "elretro.vibeaseconnector.extra_pattern";

    // Service states
    public static final int STATE_IDLE       = 0;
    public static final int STATE_RESET_ON   = 1;
    public static final int STATE_RESET_OFF  = 2;
    public static final int STATE_SCANNING   = 3;
    public static final int STATE_PAIRING    = 4;
    public static final int STATE_CONNECTING = 6;
    public static final int STATE_CONNECTED  = 9;
    public static final int STATE_DISCONNECT =10;

    // Service Errors
    public static final int ERROR_RESET_ON   = 0;
    public static final int ERROR_RESET_OFF  = 1;
    public static final int ERROR_PAIR       = 2;
    public static final int ERROR_CONNECTING = 3;
    public static final int ERROR_NOT_FOUND  = 4;
    public static final int ERROR_NOT_COMPATIBLE  = 5;
    public static final int ERROR_PAIRED_OTHER    = 6;

    // Default speeds
    public final String DEFAULT_SPEED_REFERENCE = "0:200|1:50|2:100|3:150|4:200|5:250|6:300|7:350|8:400|9:450";

    /**
     * Timeout lengths passed to StartCountdown; each becomes a countdown that acts after that many
     * one-second ticks.
     */
    private final int TEN_SECONDS     = 10;
    private final int FIFTEEN_SECONDS = 15;
    private final int THIRTY_SECONSD  = 30;

    // Bluetooth Members
    private BluetoothPostLollipop mBluetoothPostLollipop;
    /**
     * Scan, FinishScan and Stop use only the scanner matching the API level reported by AppUtil;
     * both are built in onCreate.
     */
    private BluetoothPreLollipop  mBluetoothPreLollipop;
    /**
     * Kept after Stop; Connect disconnects and closes it again before opening a new one.
     */
    private BluetoothGatt  mBluetoothGatt;
    /**
     * Set by CheckDevice from the discovered service: the readable one gets notifications, and the
     * write-without-response one carries all outgoing frames.
     */
    private BluetoothGattCharacteristic mCharacteristicRead, mCharacteristicWrite;

    // Code encryption members
    private UtilEncode mUtilEncode;
    /**
     * Payload collected from incoming "#" and "<" frames; cleared by Scan and after a message is
     * processed, so a partial message survives until its closing "!" frame arrives.
     */
    private String msReceiveData;

    // Bluetooth base callbacks.
    private BluetoothReceiver       mBluetoothReceiver;
    private BluetoothCallback       mBluetoothCallback;
    /**
     * Created on the first Scan and reused by later scans.
     */
    private BluetoothScanListener   mBluetoothScanListener;
    /**
     * Only the latest timer is live; StartCountdown shuts down and unposts the previous one before
     * replacing this field.
     */
    private CountdownTimer          mCountdownTimer;
    /**
     * Set by bound clients; while it is null, no events are queued at all.
     */
    private ElretroCallbacks        mConnectionListener;
    /**
     * One queue for all event kinds, so state, error, tick and found events keep their relative
     * order.
     */
    private CallbacksQueue          mCallbacksQueue;
    /**
     * Created in onCreate, so timers, delayed posts and listener events all run on the thread that
     * created the service.
     */
    private Handler                 mHandler;

    // Service states
    private int state;
    /**
     * Set once both characteristics are found; a connect timeout after that reports
     * ERROR_NOT_COMPATIBLE instead of ERROR_CONNECTING, because the version answer never came.
     */
    private boolean isVersionError;
    /**
     * False until a characteristic write completes; while false, each descriptor write completion
     * starts a handshake.
     */
    private boolean isReadyWrite;
    /**
     * Holds the result of createBond; bond broadcasts are acted on only when it is true.
     */
    private boolean isExecutedPairing;
    /**
     * Set when bonding falls back to none; it turns a pairing timeout into ERROR_PAIRED_OTHER.
     */
    private boolean isFailPairing;

    // Bluetooth internal receiver. Reacts to adapter state and bond state changes.
    private class BluetoothReceiver extends BroadcastReceiver {
        /**
         * The two adapter cases form the power cycle started by ResetBluetooth. Turning off in
         * RESET_OFF schedules ResetBluetooth again 1.2 seconds later, which then finds the adapter
         * off and enables it. Turning on in RESET_ON starts Scan.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (intent.getAction() == null) return;

            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // This local state shadows the service field, hence ElretroService.this.state
                    // for the service state.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if ( state == BluetoothAdapter.STATE_ON &&  ElretroService.this.state == STATE_RESET_ON) { Scan(); }
                    if ( state == BluetoothAdapter.STATE_OFF && ElretroService.this.state == STATE_RESET_OFF) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() { ResetBluetooth(); }
                        }, 1200);
                    }
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice modifiedDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bond changes matter only while pairing and only for a device whose name
                    // passes VerifyDevice.
                    if (ElretroService.this.state != STATE_PAIRING) return;
                    if (modifiedDev == null) return;
                    if (modifiedDev.getName() == null) return;
                    if (!VerifyDevice(modifiedDev.getName())) return;
                    switch (modifiedDev.getBondState()){
                        // A completed bond moves straight on to Connect; a bond that drops back to
                        // none only sets the flag and lets the pairing countdown report the error.
                        case BluetoothDevice.BOND_BONDED: if (ElretroService.this.isExecutedPairing) Connect(modifiedDev); break;
                        case BluetoothDevice.BOND_NONE:   if (ElretroService.this.isExecutedPairing) ElretroService.this.isFailPairing = true; break;
                        default: break;
                    }
                    break;

                default: break;
            }
        }
    }

    // Bluetooth Scan Listener, shared by the scanners for > Lollipop and < Lollipop.
    private class BluetoothScanListener implements OnScanListener{
        /**
         * Cleared by shutdown from Stop and set again by Scan, so scan results arriving after a
         * stop are dropped.
         */
        private boolean running;
        private ArrayList<BluetoothDevice> list;
        public BluetoothScanListener(){
            this.running = true;
            this.list = new ArrayList<BluetoothDevice>();
        }
        public void shutdown() { this.running = false; }
        public void reset(){ this.list.clear(); }
        /**
         * Deduplicates by hardware address, so each device is reported once per scan even if it
         * advertises repeatedly.
         */
        private boolean contains(String sAddress){
            for (BluetoothDevice mBluetoothDevice : list) if (mBluetoothDevice.getAddress().equals(sAddress)) return true;
            return false;
        }
        /**
         * Returns the first device, in discovery order, whose name passes VerifyDevice; devices
         * without a name are skipped, and null means nothing matched.
         */
        private BluetoothDevice getDevice(){
            BluetoothDevice theOne = null;
            if (list == null) return null;
            if (list.isEmpty()) return null;
            for (BluetoothDevice mBluetoothDevice : list)
                if (mBluetoothDevice.getName() != null && VerifyDevice(mBluetoothDevice.getName())) {
                    theOne = mBluetoothDevice;
                    break;
                }
            return theOne;
        }
        @Override
        public void OnScan(BluetoothDevice mBluetoothDevice) {
            if (!this.running) return;
            // Every new device is reported through a FOUND event, whether or not it matches;
            // matching happens later in FinishScan.
            if (!this.contains(mBluetoothDevice.getAddress())) {
                if (list == null) list = new ArrayList<BluetoothDevice>();
                list.add(mBluetoothDevice);
                SendFoundCallbacks(mBluetoothDevice.getName(), mBluetoothDevice.getAddress());
            }
        }
    }

    // Bluetooth Callback GATT, delivers events after connection using a GATT instance.
    private class BluetoothCallback extends BluetoothGattCallback{
        /**
         * Cleared by Stop so events from a GATT that is being torn down no longer drive the state
         * machine; onServicesDiscovered and onCharacteristicWrite do not check it.
         */
        private boolean running = true;
        public void shutdown() { this.running = false; }
        // Callback when when the device state changed state (connecting/connected/disconnecting/disconnected).
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // newState values 2 and 0 are the connected and disconnected profile states. Only a
            // drop while already connected ends in Disconnect; drops during connecting are left to
            // the countdown.
            if (!this.running) return;
            switch (status) {
                case 22: // Re-pair the device
                    // Removing the bond and then creating it again puts the service into pairing,
                    // so the bond broadcast leads back to Connect.
                    UnPairDevice(gatt.getDevice());
                    PairDevice(gatt.getDevice());
                    break;
                case 19:
                    Fail(ElretroService.ERROR_PAIRED_OTHER);
                    break;
                case 0: // BluetoothGatt.GATT_SUCCESS
                    if (newState == 2) { gatt.discoverServices(); }
                    if (newState == 0 && ElretroService.this.state == STATE_CONNECTED) Disconnect();
                    break;
                default:
                    if (newState == 0 && ElretroService.this.state == STATE_CONNECTED) Disconnect();
                    break;
            }
        }
        // Callback invoked when the list of remote services, characteristics and descriptors for the remote device
        // have been updated, ie new services have been discovered. 0 GATT SUCCESS
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery moves on; on failure nothing happens until the 30-second
            // countdown fails.
            if (status == 0) CheckDevice();
        }
        // Callback triggered as a result of a remote characteristic notification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic mCharacteristic) {
            if (!this.running) return;
            // ReceivedData returns true only for a version answer, which is what completes the
            // connection.
            if (ElretroService.this.ReceivedData(mCharacteristic.getValue())) Connected();
        }
        // Callback reporting the result of a characteristic write operation.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic mCharacteristic, int status) {
            // Any write completion, successful or not, marks the link as ready, so later
            // descriptor writes no longer start a handshake.
            if (!ElretroService.this.isReadyWrite) ElretroService.this.isReadyWrite = true;
        }
        // Callback reporting the result of a descriptor write operation.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
            // The descriptor write from CheckDevice completes here, so the handshake is sent only
            // after notifications are set up and replies can arrive.
            if (!this.running) return;
            if (!ElretroService.this.isReadyWrite) {
                AsyncHandShake shakeTask = new AsyncHandShake();
                shakeTask.execute();
            }
        }
    }

    // Time Controller (Count present).
    private class CountdownTimer implements Runnable {
        /**
         * Cleared by StopCountdown so a run already posted does nothing.
         */
        private boolean running;
        private int seconds;
        public CountdownTimer(){ this.running = true; }
        public void setTimer(int seconds) { this.seconds = seconds; }
        public void shutdown() { this.running = false; }
        @Override
        public void run() {
            // setTimer stores one more than requested and the first run is immediate. So
            // StartCountdown(10) ticks 10, 9, ..., 0 over ten seconds and acts on the tick that
            // reaches 0.
            if (!this.running) return;
            this.seconds--;
            SendTickCallbacks(this.seconds);
            if (this.seconds > 0) {
                mHandler.postDelayed(mCountdownTimer, 1000);
            }else{
                // What a timeout means depends on the state: scanning simply ends and picks a
                // device, the reset, pairing and connecting states fail, and any other state just
                // stops the timer.
                switch (ElretroService.this.state){
                    case STATE_RESET_ON:  Fail(ERROR_RESET_ON); break;
                    case STATE_RESET_OFF: Fail(ERROR_RESET_OFF); break;
                    case STATE_PAIRING:
                        if (ElretroService.this.isFailPairing) { Fail(ERROR_PAIRED_OTHER); }
                        else { Fail(ERROR_PAIR); }
                        break;
                    case STATE_SCANNING:    FinishScan(); break;
                    case STATE_CONNECTING:
                        if (ElretroService.this.isVersionError) { Fail(ERROR_NOT_COMPATIBLE); }
                        else { Fail(ERROR_CONNECTING); }
                        break;
                    default: StopCountdown(); break;
                }
            }
        }
    }

    // Callbacks queue, delivers the queued state, error, tick and found events to the listener
    // on the handler's thread.
    private class CallbacksQueue implements Runnable {
        /**
         * Concurrent, so events queued from Bluetooth callback threads and read on the handler
         * thread need no further locking.
         */
        private Queue<Holder> queue;
        public CallbacksQueue(){ this.queue = new ConcurrentLinkedQueue<Holder>(); }
        public void add(Holder mHolder) { this.queue.add(mHolder); }
        @Override
        public void run() {
            // Each run delivers one event, matching the one post made per queued item, so events
            // arrive in the order they were queued. If the listener is gone, the item stays queued
            // for a later run.
            if (this.queue == null) return;
            if (this.queue.isEmpty()) return;
            if (ElretroService.this.mConnectionListener == null) return;
            Holder holder = this.queue.poll();
            switch (holder.position) {
                case STATE: ElretroService.this.mConnectionListener.OnStateChanged(holder.extras[0]); break;
                case ERROR: ElretroService.this.mConnectionListener.OnFail(holder.extras[0]); break;
                case TICK:  ElretroService.this.mConnectionListener.OnTick(holder.extras[0]); break;
                case FOUND: ElretroService.this.mConnectionListener.OnFound(holder.params[0], holder.params[1]); break;
            }
        }
    }

    // *********************************************************************************************
    // SERVICE Implementation
    // *********************************************************************************************
    public ElretroService(){}

    /**
     * The receiver is registered here for the life of the service, so the adapter power cycle and
     * bond results are seen even before any client binds.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.mBluetoothPostLollipop = new BluetoothPostLollipop();
        this.mBluetoothPreLollipop  = new BluetoothPreLollipop();
        this.mBluetoothReceiver     = new BluetoothReceiver();
        this.mHandler               = new Handler();
        this.mCallbacksQueue        = new CallbacksQueue();

        this.mUtilEncode = new UtilEncode(true);
        this.state = STATE_IDLE;
        this.isVersionError = false;
        this.isReadyWrite = false;
        this.isExecutedPairing = false;
        this.isFailPairing = false;
        this.msReceiveData = "";

        // Register internal bluetooth broadcast
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered here and unregistered in onTaskRemoved or onDestroy.
        this.registerReceiver(this.mBluetoothReceiver, mFilter);
    }

    // -- PUBLIC API ---------------------------------------------------------------------------- //

    // Methods
    public void ResetBluetooth(){
        // Either branch starts a ten-second timeout. The receiver continues once the adapter
        // reaches the requested state; otherwise the countdown fails with ERROR_RESET_ON or
        // ERROR_RESET_OFF.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()){
            this.state = STATE_RESET_ON;
            StartCountdown(TEN_SECONDS);
            SendCallbacks(STATE_RESET_ON);
            BluetoothAdapter.getDefaultAdapter().enable();
        }else{
            this.state = STATE_RESET_OFF;
            StartCountdown(TEN_SECONDS);
            SendCallbacks(STATE_RESET_OFF);
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }
    /**
     * Clears all flags and partial data left from an earlier attempt, then scans for fifteen
     * seconds; results are judged only when the countdown ends and calls FinishScan.
     */
    public void Scan(){
        this.state = STATE_SCANNING;
        this.isFailPairing = false;
        this.isExecutedPairing = false;
        this.isReadyWrite = false;
        this.isVersionError = false;
        this.msReceiveData = "";
        if (this.mBluetoothScanListener == null) this.mBluetoothScanListener = new BluetoothScanListener();
        // Set directly because Stop may have shut the reused listener down.
        this.mBluetoothScanListener.running = true;
        this.mBluetoothScanListener.reset();
        if (AppUtil.IsGreaterOrEqualToLollipop()){
            if (this.mBluetoothPostLollipop == null) this.mBluetoothPostLollipop = new BluetoothPostLollipop();
            this.mBluetoothPostLollipop.Scan(BluetoothAdapter.getDefaultAdapter(), this.mBluetoothScanListener);
        }else{
            if (this.mBluetoothPreLollipop == null) this.mBluetoothPreLollipop = new BluetoothPreLollipop();
            this.mBluetoothPreLollipop.Scan(BluetoothAdapter.getDefaultAdapter(), this.mBluetoothScanListener);
        }
        StartCountdown(FIFTEEN_SECONDS);
        SendCallbacks(STATE_SCANNING);
    }
    /**
     * A bonded device connects at once; an unbonded one goes through PairDevice, whose bond
     * broadcast later leads to Connect. No match fails with ERROR_NOT_FOUND.
     */
    private void FinishScan(){
        if (AppUtil.IsGreaterOrEqualToLollipop()) this.mBluetoothPostLollipop.Stop();
        else this.mBluetoothPreLollipop.Stop();
        // getDevice walks the list on each call; both calls return the same first match.
        if (this.mBluetoothScanListener.getDevice() != null) {
            BluetoothDevice mBluetoothDevice = this.mBluetoothScanListener.getDevice();
            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){ Connect(mBluetoothDevice); }
            else { PairDevice(mBluetoothDevice); }
        }else{
            this.Fail(ERROR_NOT_FOUND);
        }
    }
    /**
     * Any earlier GATT is disconnected and closed first, so only one connection uses the shared
     * callback. The 30-second countdown covers connecting, discovery and the handshake.
     */
    private void Connect(BluetoothDevice mBluetoothDevice){
        this.state = STATE_CONNECTING;
        this.isExecutedPairing = false;
        this.isFailPairing = false;
        if (this.mBluetoothCallback == null) this.mBluetoothCallback = new BluetoothCallback();
        if (this.mBluetoothGatt != null) {this.mBluetoothGatt.disconnect(); this.mBluetoothGatt.close();}
        // autoConnect is false, so this is a direct connection attempt; progress arrives in
        // BluetoothCallback.
        this.mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, this.mBluetoothCallback);
        StartCountdown(THIRTY_SECONSD);
        SendCallbacks(STATE_CONNECTING);
    }
    /**
     * Called from a GATT callback thread. The first command goes out through AsyncSendData, and
     * the pause is posted one second later on the handler so it follows that command.
     */
    private void Connected(){
        this.state = STATE_CONNECTED;
        this.isVersionError = false;
        this.isReadyWrite = false;
        this.isExecutedPairing = false;
        this.isFailPairing = false;
        StopCountdown();
        SendData("3300,0900");
        mHandler.postDelayed(new Runnable(){ @Override public void run() { PauseVibration(); } }, 1000);
        SendCallbacks(STATE_CONNECTED);
    }
    /**
     * createBond is called through reflection, and its result decides whether later bond
     * broadcasts are acted on. If reflection throws, the state is already PAIRING but no countdown
     * starts and no event is sent.
     */
    private void PairDevice(BluetoothDevice mBluetoothDevice) {
        try {
            this.state = STATE_PAIRING;
            Method createBondMethod = Class.forName("android.bluetooth.BluetoothDevice").getMethod("createBond");
            this.isExecutedPairing = (Boolean)createBondMethod.invoke(mBluetoothDevice);
            StartCountdown(TEN_SECONDS);
            SendCallbacks(STATE_PAIRING);
        } catch (IllegalAccessException e) {e.printStackTrace();
        } catch (InvocationTargetException e) {e.printStackTrace();
        } catch (NoSuchMethodException e) {e.printStackTrace();
        } catch (ClassNotFoundException e) {e.printStackTrace(); }
    }
    /**
     * Blocks the calling thread for 1.2 seconds after removeBond, so the following PairDevice call
     * starts after the removal.
     */
    private void UnPairDevice(BluetoothDevice mBluetoothDevice) {
        try {
            this.state = STATE_PAIRING;
            Boolean returnValue = (Boolean) mBluetoothDevice.getClass().getMethod("removeBond", (Class[]) null).invoke(mBluetoothDevice, (Object[]) null);
            SendCallbacks(STATE_PAIRING);
            Thread.sleep(1200);
        } catch (IllegalAccessException e) {e.printStackTrace();
        } catch (InvocationTargetException e) {e.printStackTrace();
        } catch (NoSuchMethodException e) {e.printStackTrace(); }
        catch (InterruptedException e) {e.printStackTrace(); }
    }
    /**
     * Shared teardown for Disconnect and Fail: it stops the timer, silences the GATT callback
     * before closing the GATT, stops the scanner matching the API level, and silences the scan
     * listener.
     */
    private void Stop(){
        this.state = STATE_IDLE;
        this.isVersionError = false;
        this.isExecutedPairing = false;
        this.isFailPairing = false;
        StopCountdown();
        // Nulling the callback makes the next Connect create a fresh one with running set to true.
        if (this.mBluetoothCallback != null) { this.mBluetoothCallback.shutdown(); this.mBluetoothCallback = null; }
        if (this.mBluetoothGatt != null) {this.mBluetoothGatt.disconnect(); this.mBluetoothGatt.close(); }
        if (AppUtil.IsGreaterOrEqualToLollipop()) this.mBluetoothPostLollipop.Stop();
        else this.mBluetoothPreLollipop.Stop();
        if (this.mBluetoothScanListener != null) this.mBluetoothScanListener.shutdown();
    }
    /**
     * Stops first, then reports the disconnected state, so the listener sees STATE_DISCONNECT
     * after the link is down.
     */
    public void Disconnect(){ Stop(); SendCallbacks(STATE_DISCONNECT); }
    /**
     * Failure paths end here, so the listener gets one error code, queued after teardown.
     */
    private void Fail(int mError){ Stop(); SendErrorCallbacks(mError); }
    /**
     * Ignored unless connected. Sent on the caller's thread through SendDataSync, which sleeps
     * between frames when the encrypted text needs more than one.
     */
    public void SendPattern(String sPattern){
        if (sPattern == null) return;
        if (sPattern.length() == 0) return;
        if (this.state != STATE_CONNECTED) return;
        String sPat = "";
        // A five-character pattern with two values is treated as a first and last value. For
        // example, "12|34" sends "1234,0050".
        if (sPattern.length() == 5 && sPattern.split("\\|").length == 2){ // Two values: first and last
            String[] sFirstLast = sPattern.split("\\|");
            if (sFirstLast.length >= 2) {
                sPat = sFirstLast[0] + sFirstLast[1] + ",0050";
                if (sPat != "") SendDataSync(sPat);
            }
        }else{
            // Other patterns keep up to ten values, each followed by "200" and a comma, with the
            // last comma removed. For example "3|5|7" gives "3200,5200,7200"; "1|2" is only three
            // characters, so it also takes this path and gives "1200,2200".
            String[] sNewPattern    = sPattern.split("\\|");
            int iParts              = sNewPattern.length > 10 ? 10 : sNewPattern.length;
            sPat = "";
            for (int iP = 0; iP < iParts; iP++) sPat += sNewPattern[iP] + "200,";
            sPat = sPat.substring(0, sPat.length() - 1);
            if (sPat != "") SendDataSync(sPat);
        }
    }
    /**
     * Does nothing unless connected; sent in the background through AsyncSendData.
     */
    public void PauseVibration(){ if (this.state == STATE_CONNECTED) SendData("0500,0500"); }

    // Service Internal Methods
    private boolean VerifyDevice(String sDeviceName){
        // Case-insensitive substring test on the advertised name; callers must pass a non-null
        // name.
        return sDeviceName.toLowerCase().contains("elretro") || sDeviceName.toLowerCase().contains("esthesia"); }
    /**
     * The previous timer is stopped first so two countdowns never run at once. The extra second
     * pairs with the immediate first run, which decrements before ticking.
     */
    private void StartCountdown(int iSeconds){
        StopCountdown();
        this.mCountdownTimer = new CountdownTimer();
        this.mCountdownTimer.setTimer(iSeconds + 1);
        this.mHandler.post(this.mCountdownTimer);
    }
    /**
     * removeCallbacks drops a pending post, and shutdown covers a run already in progress.
     */
    private void StopCountdown(){
        if (this.mCountdownTimer != null) { this.mCountdownTimer.shutdown(); this.mHandler.removeCallbacks(this.mCountdownTimer); this.mCountdownTimer = null;}
    }
    /**
     * Each Send*Callbacks method queues one event and posts the queue runner once, so listener
     * calls happen on the handler thread rather than on Bluetooth callback threads.
     */
    private void SendCallbacks(int iState){
        if (this.mConnectionListener != null) {
            this.mCallbacksQueue.add(new Holder(Holder.POS.STATE, new int[]{iState}));
            this.mHandler.post(this.mCallbacksQueue);
        }
    }
    private void SendErrorCallbacks(int iError){
        if (this.mConnectionListener != null) {
            this.mCallbacksQueue.add(new Holder(Holder.POS.ERROR, new int[]{iError}));
            this.mHandler.post(this.mCallbacksQueue);
        }
    }
    private void SendTickCallbacks(int iTick){
        if (this.mConnectionListener != null) {
            this.mCallbacksQueue.add(new Holder(Holder.POS.TICK, new int[]{iTick}));
            this.mHandler.post(this.mCallbacksQueue);
        }
    }
    private void SendFoundCallbacks(String sDevice, String sDeviceId){
        if (this.mConnectionListener != null) {
            this.mCallbacksQueue.add(new Holder(Holder.POS.FOUND, new String[]{sDevice, sDeviceId}));
            this.mHandler.post(this.mCallbacksQueue);
        }
    }

    // Public API Setters / Getters
    public void      setOnConnectionListener(ElretroCallbacks mConnectionListener) { this.mConnectionListener = mConnectionListener; }
    /**
     * True only once the handshake's version answer has arrived, not merely when the GATT link is
     * up.
     */
    public boolean   IsConnected() { return this.state == STATE_CONNECTED; }
    /**
     * Returns one of the STATE_ constants.
     */
    public int       getState(){ return this.state; }

    // -----------------------------------------------------------------------------------------
    private void HandleIntent(Intent mIntent){
        // The four actions map directly onto the public API; ACTION_START begins with the adapter
        // power cycle rather than a scan.
        if (mIntent.getAction() == null) return;

        switch (mIntent.getAction()) {
            case ACTION_START: /*  Call to start the connection, scan and connect. */ ResetBluetooth(); break;
            case ACTION_STOP: /*  Call to stop the sevice, disconnects and stops the scan. */  Disconnect(); break;
            case ACTION_VIBRATE: /*  Call to send a pattern to vibaease */ SendPattern(mIntent.getStringExtra(EXTRA_PATTERN)); break;
            case ACTION_PAUSE: /*  Call to pause current pattern. */ PauseVibration(); break;
        }
    }

    /**
     * START_STICKY lets the system restart the service with a null intent, which is ignored.
     */
    @Override
    public int onStartCommand(Intent mIntent, int flags, int startId) {
        if (mIntent != null) HandleIntent(mIntent);
        return START_STICKY;
    }

    /**
     * Unregistering here and nulling the field keeps onDestroy from unregistering the same
     * receiver twice.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Make sure to stop any ongoing process and close the connection.
        Stop();
        // Unregister BroadcastReceiver.
        if (this.mBluetoothReceiver != null) { this.unregisterReceiver(this.mBluetoothReceiver); this.mBluetoothReceiver = null; }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Same teardown as onTaskRemoved; the null guard on the receiver makes whichever runs second
     * skip unregistering.
     */
    @Override
    public void onDestroy() {
        Stop();
        if (this.mBluetoothReceiver != null) { this.unregisterReceiver(this.mBluetoothReceiver); this.mBluetoothReceiver = null; }
        super.onDestroy();
    }


    // ----------------------------------------------------------------------------------------- ///
    // Begin Elretro Service: Binds service // Allowing you to send and receive data from Elretro
    // ----------------------------------------------------------------------------------------- ///
    /**
     * Binder handed out to bound clients.
     */
    private IBinder myBinder = new ElretroBinder();
    /**
     * This class allows the interface code to reach the service methods.
     */
    public class ElretroBinder extends Binder {
        /**
         * Returns the bound service.
         * @return the service itself.
         */
        public ElretroService getService() {
            // Gives bound clients direct access to the public methods and setOnConnectionListener.
            return ElretroService.this;
        }
    }
    /**
     * Every bind gets the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent){
        return myBinder;
    }
    // ----------------------------------------------------------------------------------------- ///
    // Bluetooth Service and GATT
    // ----------------------------------------------------------------------------------------- ///

    private void CheckDevice(){
        // Cleared first so characteristics from an earlier connection are never reused.
        mCharacteristicRead = null;
        mCharacteristicWrite = null;

        BluetoothGattService mService = mBluetoothGatt.getService(UUID.fromString(BLE_UUID_SERVICE));
        if (mService != null){
            for (BluetoothGattCharacteristic mCharacteristic : mService.getCharacteristics()) {
                // A characteristic matching either UUID counts. Readable ones become the read
                // side, and otherwise write-without-response ones become the write side, so one
                // with both properties is taken as read.
                if (mCharacteristic.getUuid().equals(UUID.fromString(BLE_UUID_CHARACTERISTIC))
                        || mCharacteristic.getUuid().equals(UUID.fromString(BLE_UUID_CHARACTERISTIC27))){
                    if ((mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
                        mCharacteristicRead = mCharacteristic;
                    else if ((mCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                        mCharacteristicWrite = mCharacteristic;
                }
            }
        }

        // If either side is missing, nothing more happens and the connect countdown ends in
        // ERROR_CONNECTING.
        if (mCharacteristicRead != null && mCharacteristicWrite != null){
            this.isVersionError = true;
            mBluetoothGatt.setCharacteristicNotification(mCharacteristicRead, true);
            BluetoothGattDescriptor descriptor = mCharacteristicRead.getDescriptor(UUID.fromString(BLE_DESCRIPTOR_NOTIFY));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Writing the client configuration descriptor asks the device to send notifications;
            // its completion in onDescriptorWrite starts the handshake.
            mBluetoothGatt.writeDescriptor(descriptor);

            this.isReadyWrite = false; // Reset
        }
    }

    // Handshake version answer is  %...!  (returns true then); other messages are collected until "!"
    private boolean ReceivedData(byte[] mMessageData){
        // A message that fails to decode stays empty and is ignored. Trimming keeps surrounding
        // whitespace from hiding the end markers.
        String msMessage = "";
        String msDeviceCommandResult = "";
        try {
            msMessage = new String(mMessageData, "UTF-8");
            msMessage = msMessage.trim();
        } catch (Exception e) {}

        if (msMessage.length() == 0) return false;

        // A "%...!" frame is the version answer and ends handling at once, without touching the
        // collected payload.
        if (msMessage.startsWith("%") && msMessage.endsWith("!")) {
            msDeviceCommandResult = msMessage.substring(1, msMessage.length() - 1);
            if (msDeviceCommandResult.contains("-")) msDeviceCommandResult = msDeviceCommandResult.split("-")[0];
            return true;
        }

        // "#" starts a new payload, replacing what was collected, and "<" appends; either is
        // stored only when it ends in ">" or "!", with the markers stripped. For example "#abc>"
        // then "<def!" collects "abcdef" and processes it on the second frame.
        if (msMessage.startsWith("#")) {
            if (msMessage.endsWith(">") || msMessage.endsWith("!")) msReceiveData = msMessage.substring(1, msMessage.length() - 1);
        } else if (msMessage.startsWith("<")) msReceiveData += (msMessage.endsWith(">") || msMessage.endsWith("!")) ? msMessage.substring(1, msMessage.length() - 1) : "";
        // Any frame ending in "!" hands the collected payload on, including a single "#...!"
        // frame.
        if (msMessage.endsWith("!")) ProcessIncomingMessage(msReceiveData);
        return false;
    }

    // Decodes and decrypts a complete message, then handles each "KEY=VALUE" line.
    private final void ProcessIncomingMessage(String mRawMessage){
        // Each decrypted line is split at its first "=" into command and value. A line without "="
        // throws, and the catch then leaves msReceiveData uncleared.
        if (mRawMessage.length() == 0) return;
        try {
            byte[] encodedMessage = Base64.decode(mRawMessage, Base64.DEFAULT);
            this.mUtilEncode.GetDeviceKey().length();
            String sDecryptedResult = this.mUtilEncode.DecryptMaster(encodedMessage);
            // Lines must be separated by CR LF.
            String[] separatedResult = sDecryptedResult.split("\r\n");
            for (int i = 0; i < separatedResult.length; i++) {
                ProcessCommandResult(separatedResult[i].substring(0, separatedResult[i].indexOf("=")), separatedResult[i].substring(separatedResult[i].indexOf("=") + 1, separatedResult[i].length()));
            }
            msReceiveData = "";
        } catch (Exception ex) { }
    }

    // Stores the device key from the handshake answer and requests "SN".
    private final void ProcessCommandResult(String mCommandIss, String mCommandValue){
        // Only the "HS" result is acted on; other commands are ignored. A key that passes the
        // check becomes the device key used by later encryption, and then "SN" is requested.
        if (mCommandIss.equals("HS")) {
            if (IsKeyParityChecked(mCommandValue)) {
                mUtilEncode.SetDeviceKey(mCommandValue);
                SendCommand("SN");
            }
            else FailedHandshake();
        }
    }

    // The last digit of the key must equal the sum of the other bytes modulo 9.
    private boolean IsKeyParityChecked(String msKey){
        // The last byte is read as an ASCII digit and the others are summed as byte values. For
        // example, for "AB5" the sum is 65 + 66 = 131, and 131 % 9 = 5 matches the check digit. An
        // empty key throws, which the caller's catch absorbs.
        byte[] mKey = msKey.getBytes();
        int mCheck = mKey[mKey.length - 1] - 48;
        int mResult = 0;
        for (int mI = 0; mI < mKey.length - 1; mI++) mResult += mKey[mI];
        if (mResult % 9 == mCheck) return true;
        else return false;
    }
    /**
     * Does nothing, so a rejected key changes no state.
     */
    private void FailedHandshake(){ }
    /**
     * trim removes the appended newline again, along with any surrounding whitespace, so the bytes
     * sent are the trimmed text. Returns the result of writeCharacteristic, or false if the call
     * throws because nothing is connected yet.
     */
    public boolean SendRawData(String msData) {
        boolean result = false;
        try {
            byte[] bytes = (msData + "\n").trim().getBytes();
            mCharacteristicWrite.setValue(bytes);
            result = mBluetoothGatt.writeCharacteristic(mCharacteristicWrite);
        } catch (Exception ex) { }
        return result;
    }
    /**
     * Reports true whenever the write call returns without throwing, whatever writeCharacteristic
     * itself returns.
     */
    public boolean SendRawData(byte[] bytes) {
        boolean result = false;
        try {
            mCharacteristicWrite.setValue(bytes);
            mBluetoothGatt.writeCharacteristic(mCharacteristicWrite);
            result = true;
        } catch (Exception ex) { }
        return result;
    }
    /**
     * Commands go out as a single "$...!" frame, without splitting.
     */
    public void SendCommand(String msCommand){
        SendRawData("$" + mUtilEncode.Encrypt(msCommand.trim()).replace("\n", "") + "!");
    }
    /**
     * Runs the same framing as SendDataSync on an AsyncTask thread; only the first argument is
     * used.
     */
    public void SendData(String msData){ new AsyncSendData().execute(msData, "", ""); }

    // Encrypts the data and sends it in parts of 16 characters: "*...>", "<...>", ..., "<...!".
    public synchronized void SendDataSync(String msData){
        // Synchronized on the service, the same monitor AsyncSendData takes, so frames from the
        // two paths never interleave.
        int MAX_MESSAGE_LENGTH  = 16;
        String msMessageEncrypted = msData.trim();
        msMessageEncrypted = mUtilEncode.Encrypt(msMessageEncrypted).replace("\n", "");
        String msPart;
        // Integer division already floors. For example, 32 characters give 2 full parts and no
        // remainder, sent as "*" plus the first 16 and ">", then "<" plus the last 16 and "!".
        int mParts = (int) Math.floor(msMessageEncrypted.length() / MAX_MESSAGE_LENGTH);
        int mLastPartLength = (msMessageEncrypted.length() % MAX_MESSAGE_LENGTH);
        // One more part for the remainder
        if (mLastPartLength != 0) mParts++;
        if (mParts > 1) {
            for (int mF = 0; mF < mParts; mF++) {
                if (mF < mParts - 1) msPart = (mF == 0) ? "*" + msMessageEncrypted.substring(mF * MAX_MESSAGE_LENGTH, mF * MAX_MESSAGE_LENGTH + MAX_MESSAGE_LENGTH) + ">" :
                        "<" + msMessageEncrypted.substring(mF * MAX_MESSAGE_LENGTH, mF * MAX_MESSAGE_LENGTH + MAX_MESSAGE_LENGTH) + ">";
                else msPart = "<" + msMessageEncrypted.substring(mF * MAX_MESSAGE_LENGTH, msMessageEncrypted.length()) + "!";
                if (msPart.length() > 0) {
                    try {
                        // The 120 ms pause before each frame spaces out writes, since each
                        // writeCharacteristic is issued without waiting for the previous
                        // completion.
                        Thread.sleep(120);
                        SendRawData(msPart);
                    } catch (Exception ex) { ex.getMessage(); }
                }
            }
        }else{
            // Text of 16 characters or fewer, including exactly 16, goes out as one frame; empty
            // encrypted text gives "*!".
            msMessageEncrypted = "*" + msMessageEncrypted + "!";
            if (msMessageEncrypted.length() > 0) SendRawData(msMessageEncrypted);
        }
    }
    // Sends the encrypted data in parts of 16 characters from a background thread.
    private class AsyncSendData extends AsyncTask<String, String, String> {
        /**
         * Locks the same monitor as SendDataSync, so one message's frames finish before another
         * starts.
         */
        @Override protected String doInBackground(String... arg0) {
            synchronized (ElretroService.this) {
            int MAX_MESSAGE_LENGTH  = 16;
            int MESSAGE_DELAY       = 120;
            String msMessageEncrypted = (arg0.length > 0) ? arg0[0].trim() : "";
            msMessageEncrypted = mUtilEncode.Encrypt(msMessageEncrypted).replace("\n", "");
            String msPart;
            // One part is added for any remainder, so each frame carries at most 16 characters.
            // For example, 40 characters give 3 parts, "*16>", "<16>" and "<8!", and 16 or fewer
            // go out as one "*...!" frame.
            int mParts = (int) Math.floor(msMessageEncrypted.length() / MAX_MESSAGE_LENGTH);
            int mLastPartLength = (msMessageEncrypted.length() % MAX_MESSAGE_LENGTH);
            if (mLastPartLength != 0) mParts++;
            if (mParts > 1) {
                for (int mF = 0; mF < mParts; mF++) {
                    if (mF < mParts - 1) msPart = (mF == 0) ? "*" + msMessageEncrypted.substring(mF * MAX_MESSAGE_LENGTH, mF * MAX_MESSAGE_LENGTH + MAX_MESSAGE_LENGTH) + ">" :
                            "<" + msMessageEncrypted.substring(mF * MAX_MESSAGE_LENGTH, mF * MAX_MESSAGE_LENGTH + MAX_MESSAGE_LENGTH) + ">";
                    else msPart = "<" + msMessageEncrypted.substring(mF * MAX_MESSAGE_LENGTH, msMessageEncrypted.length()) + "!";
                    if (msPart.length() > 0) {
                        try {
                            Thread.sleep(MESSAGE_DELAY);
                            SendRawData(msPart);
                        } catch (Exception ex) { }
                    }
                }
            }else{
                msMessageEncrypted = "*" + msMessageEncrypted + "!";
                if (msMessageEncrypted.length() > 0) SendRawData(msMessageEncrypted);
            }
            }
            return "";
        }
    }
    // Sends the handshake request to the device.
    private class AsyncHandShake extends AsyncTask<String, String, String> {
        /**
         * Sends one fixed handshake frame after a short delay; the reply arrives through
         * onCharacteristicChanged.
         */
        @Override protected String doInBackground(String... arg0) {
            try {
                Thread.sleep(200);
                SendRawData("$aGk=!");
                Thread.sleep(500);
            } catch (InterruptedException e) { e.printStackTrace(); }
            return null;
        }
    }
}
