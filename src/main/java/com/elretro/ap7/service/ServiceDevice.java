/*
 * Runs as an Android service that finds or connects to a Bluetooth Classic peripheral over an
 * RFCOMM serial socket, exchanges a handshake key with it and then sends it encrypted pulse
 * patterns. Start commands enter through onStartCommand, which sets up state on the first start; a
 * scan hit or a given address leads to ConnectionThread, which opens the socket and starts
 * CommunicationThread for reads and writes. Replies parsed by CommunicationThread carry the
 * handshake through to Connected(), while ConnectionTimer ends attempts that run too long. The
 * static mState and isConnected are shared by the threads, receivers and handler callbacks. Status
 * changes reach a bound client's listener in order through CallbackSender on the handler thread.
 */
package com.elretro.ap7.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Base64;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.CustomInterface;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dto.dtoDevice;
import com.elretro.ap7.dto.dtoResult;
import com.elretro.ap7.util.UtilEncode;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.UtilCommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ServiceDevice extends Service
{
    /**
     * Timeout in milliseconds for a connect started by a CONNECT intent or after Bluetooth is
     * switched on for one; a connect started from a scan hit uses TIMER_DURATION instead.
     */
    private final long CONNECTION_DURATION = 20000;
    /**
     * Timeout in milliseconds for a whole scan, and for the connect that follows a scan hit.
     */
    private final long TIMER_DURATION      = 30000;
    private final int NOTIFICATION_ID      = 39974;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothSocket mBluetoothSocket;
    private BluetoothDevice mBluetoothDevice;
    private ConnectionThread mConnectionThread;
    private CommunicationThread mCommunicationThread;
    private BluetoothReceiver mBluetoothReceiver;
    private ChatReceiver mChatReceiver;
    private ConnectionTimer mTimer;
    private CustomInterface.OnConnectionCallBacks mListener;
    private UtilEncode oUtil;
    private AppSettings appSettings;
    private CallbackSender mCallbackSender;
    private Vibrator mPhone;
    private Handler mHandler;
    private dalDevice dbDevice;

    private boolean isSetup;
    /**
     * Static, as is mState below, so IsConnected and IsProcessing can read it without a service
     * instance; StopVibe and BTPause check it before they send anything.
     */
    private static boolean isConnected;

    public final static String SCAN     = "elretro.scan";
    public final static String CONNECT  = "elretro.connect";
    public final static String STOP     = "elretro.stop";

    public final static String TAG_ADRESS     = "elretro.tag_address";

    public final static String VIB_DEV          = "com.elretro.ap7.ServiceDevice.VIB_DEVICE";
    public final static String VIB_DEV_DURATION = "com.elretro.ap7.ServiceDevice.VIB_DEVICE_DURATION";
    public final static String VIB_DEV_STOP     = "com.elretro.ap7.ServiceDevice.VIB_DEVICE_STOP";

    public enum CALLBACK_STATE { IDLE, SCANNING, CONNECTING, CONNECTED, DISCONNECTED, ERROR, UPDATE }
    public enum STATE { IDLE, PAIRING, SCANNING, CONNECTING, SCAN_CONNECTING, CONNECTED }
    /**
     * The service moves through IDLE, SCANNING, CONNECTING or SCAN_CONNECTING, then CONNECTED.
     * Scan starts only from IDLE, Connect is skipped while CONNECTING, and ConnectionTimer picks
     * its branch from this value.
     */
    private static STATE mState = STATE.IDLE;

    /**
     * Called once, from onStartCommand, while mBluetoothManager is still null, so the fields used
     * by every other method exist only after a start command. mHandler binds to the thread that
     * calls this, and timers and callbacks run on that thread.
     */
    public void InitPage()
    {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothReceiver = new BluetoothReceiver();
        mPhone = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Cancels any phone vibration still running when the service starts.
        mPhone.cancel();

        appSettings = new AppSettings();
        appSettings.init(this);

        oUtil = new UtilEncode(false);

        mHandler = new Handler();
        mChatReceiver = new ChatReceiver();
        mState = STATE.IDLE;

        IntentFilter filter = new IntentFilter();
        filter.addAction(VIB_DEV);
        filter.addAction(VIB_DEV_DURATION);
        filter.addAction(VIB_DEV_STOP);
        UtilCommon.RegisterOwnReceiver(this, mChatReceiver, filter); // unregistered in Destroy

        // The adapter receiver hears power changes (to resume a pending scan or connect),
        // discovery hits, and ACL disconnects (to notice a device that left range).
        IntentFilter bilter = new IntentFilter();
        bilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bilter.addAction(BluetoothDevice.ACTION_FOUND);
        bilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mBluetoothReceiver, bilter);
    }

    /**
     * If Bluetooth is off, the request is stored in the receiver and Bluetooth is switched on; the
     * STATE_ON broadcast then calls Scan again. Otherwise the scan starts only from IDLE, so a
     * second call while busy does nothing.
     */
    public void Scan()
    {
        if(!mBluetoothAdapter.isEnabled())
        {
            mBluetoothReceiver.setParams(STATE.SCANNING, "");
            mBluetoothAdapter.enable(); //auto enable
        }
        else
        {
            if(mState == STATE.IDLE)
            {
                mState = STATE.SCANNING;
                StartTimer(TIMER_DURATION);
                // Scan-found devices go through the setup path: the HS reply asks for a serial
                // number, and the SN reply registers the device before Connected runs.
                isSetup = true;
                mBluetoothDevice = null;

                mBluetoothAdapter.startDiscovery(); //find device and auto connect
                SendCallback(CALLBACK_STATE.SCANNING, "");
            }

        }
    }

    /**
     * Like Scan, this defers to the STATE_ON broadcast when Bluetooth is off. A new
     * ConnectionThread is made only if none exists, so a call made while an earlier thread is
     * still alive restarts the timer but reuses that thread.
     */
    public void Connect(String device, long duration)
    {
        if(!mBluetoothAdapter.isEnabled())
        {
            mBluetoothReceiver.setParams(STATE.CONNECTING, device);
            mBluetoothAdapter.enable(); //auto enable
        }
        else
        {
            if(mState != STATE.CONNECTING)
            {
                mState = STATE.CONNECTING;
                StartTimer(duration);
                // A direct connect skips registration, so the HS reply calls Connected at once.
                isSetup = false;
                SendCallback(CALLBACK_STATE.CONNECTING, "");

                if(mConnectionThread == null)
                {
                    mConnectionThread = new ConnectionThread(device);
                    mConnectionThread.start();
                }
            }
        }
    }

    /**
     * Runs from the HS or SN reply handling on CommunicationThread. It cancels the pending timeout
     * and marks the link up before it sends the start pulse. After 1200 ms, StopVibe on the
     * handler sends the pause pulse. Exceptions are swallowed, so an interrupted join leaves
     * mConnectionThread set.
     */
    private void Connected()
    {
        try {
            if(mTimer != null)
            {
                mTimer.stop();
                mHandler.removeCallbacks(mTimer);
                mTimer = null;
            }

            mState = STATE.CONNECTED;
            isConnected = true;
            SendCallback(CALLBACK_STATE.CONNECTED, "");

            SendPulse("3300,0900");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StopVibe();
                }
            }, 1200);

            if(mConnectionThread != null)
            {
                mConnectionThread.interrupt();
                mConnectionThread.join();
                mConnectionThread = null;
            }

        } catch (Exception e) { }
    }

    /**
     * StopVibe runs before isConnected is cleared because StopVibe sends its pause pulse only
     * while connected. Each worker is told to stop, interrupted and joined before its field is
     * cleared. Closing the streams through stopCommunication makes the blocked read fail, which
     * ends CommunicationThread's loop so the join can return.
     */
    private void Disconnect()
    {
        try {
            StopVibe();
            mState = STATE.IDLE;
            isConnected = false;
            SendCallback(CALLBACK_STATE.DISCONNECTED, "");

            if (mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();

            if (mCommunicationThread != null)
            {
                mCommunicationThread.stopCommunication();
                mCommunicationThread.interrupt();
                mCommunicationThread.join();
                mCommunicationThread = null;
            }

            if (mConnectionThread != null)
            {
                mConnectionThread.interrupt();
                mConnectionThread.join();
                mConnectionThread = null;
            }

            if(mBluetoothSocket != null)
                mBluetoothSocket.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per setup connect, after the SN reply. The device stored in ConnectionThread's
     * constructor is saved through dalDevice, and only then does the connection count as
     * established.
     */
    private void RegisterDevice()
    {
        if(dbDevice == null) dbDevice = new dalDevice(this);

        AppSettings.setBLEMode(false);
        dtoDevice device = new dtoDevice();
        device.setAddress(mBluetoothDevice.getAddress());
        device.setName(mBluetoothDevice.getName());
        device.setBTVersion(21);

        dbDevice.AddDevice(device);

        Connected();
    }

    /**
     * A previous timer is both flagged stopped and removed from the handler. If it has already
     * been dequeued, the flag still keeps it from acting.
     */
    private void StartTimer(long duration)
    {
        if(mTimer != null)
        {
            mTimer.stop();
            mHandler.removeCallbacks(mTimer);
        }

        mTimer = new ConnectionTimer();
        mHandler.postDelayed(mTimer, duration);
    }

    /**
     * Each call queues exactly one Holder and posts the shared runnable once, and each run takes
     * one Holder. This keeps queue and posts matched, so callbacks come out on the handler thread
     * in the order they were sent, even when sent from worker threads.
     */
    private void SendCallback(CALLBACK_STATE state, String message)
    {
        if(mCallbackSender == null) mCallbackSender = new CallbackSender();
        mCallbackSender.add(new Holder(state, message));
        mHandler.post(mCallbackSender);
    }

    private String GetString(int id)
    {
        return getResources().getString(id);
    }

    public void setOnConnectionCallBacks(CustomInterface.OnConnectionCallBacks listener)
    {
        mListener = listener;
    }

    public static boolean IsConnected()
    {
        return isConnected;
    }

    /**
     * True during SCANNING, CONNECTING, SCAN_CONNECTING or PAIRING; false when idle or already
     * connected.
     */
    public static boolean IsProcessing()
    {
        return mState != STATE.IDLE && mState != STATE.CONNECTED;
    }

    /**
     * A null intent or action is ignored. CONNECT expects an extras bundle that holds the target
     * address under TAG_ADRESS.
     */
    private void HandleIntent(Intent intent)
    {
        if(intent == null) return;
        if(intent.getAction() == null) return;

        switch (intent.getAction())
        {
            case SCAN: Scan(); break;

            case CONNECT: {
                //get address
                String address = intent.getExtras().getString(TAG_ADRESS);
                Connect(address, CONNECTION_DURATION);
            }
            break;

            case STOP: Disconnect(); break;
        }
    }

    /**
     * Reached from both onTaskRemoved and onDestroy, so it can run twice. A second
     * unregisterReceiver throws IllegalArgumentException, which the empty catch absorbs.
     */
    private void Destroy()
    {

        try {
            Disconnect();

            if(mBluetoothReceiver != null)
                unregisterReceiver(mBluetoothReceiver);

            if(mChatReceiver != null)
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
        Destroy();
        super.onDestroy();
    }

    /**
     * Does nothing when not connected.
     */
    public void StopVibe()
    {
        if(isConnected)
        {
            BTPause();
        }
    }

    public void BTPause()
    {
        if(isConnected)
        {
            try {
                SendPulse("0100");
            } catch (Exception e) { }
        }
    }

    public void PhoneVibeStop()
    {
        try {
            mPhone.cancel();
        } catch (Exception e) { }

    }

    /**
     * A null pattern or "0" pauses instead. Otherwise up to ten pipe-separated parts each get
     * "200" appended, and the parts are joined by commas. For example, "0100|0300" becomes
     * "0100200,0300200" once the trailing comma is dropped, and that string goes to SendPulse.
     */
    public void BTVibe(String Patterns)
    {
        if ((Patterns == null) || (Patterns.equals("0")))
        {
            BTPause();
        }
        else
        {
            String[] parts = Patterns.split("\\|");
            int len = parts.length;
            if(len > 10) len = 10;
            String value = "";

            for (int s = 0; s < len; s++)
            {
                value = value + parts[s] + "200,";
            }

            String pattern = value.substring(0, value.length() - 1);//drop last comma

            if (pattern != "")
            {
                SendPulse(pattern);
            }
        }
    }

    /**
     * The pair "0|0" or null pauses instead. Otherwise the first two pipe-separated parts are
     * joined and ",0050" is added, so "1200|0300" sends "12000300,0050". Input with no pipe throws
     * ArrayIndexOutOfBoundsException to the caller.
     */
    public void BTVibeWithDuration(String Pattern)
    {
        if ((Pattern == null) || (Pattern.equals("0|0")))
        {
            BTPause();
        }
        else
        {
            String[] parts = Pattern.split("\\|");
            String value = parts[0] + parts[1] + ",0050";

            if (value != "")
            {
                SendPulse(value);
            }
        }
    }

    /**
     * Drives the phone's own vibrator, not the peripheral. Each pipe-separated part is parsed as a
     * long in milliseconds for Vibrator.vibrate(long[], int). There the first value is the delay
     * before starting and later values alternate on and off, and repeat is -1 for once or an index
     * to loop from. A non-numeric part throws NumberFormatException, and unlike BTVibe, a null
     * pattern is not checked.
     */
    public void PhoneVibePattern(String Patterns, int repeat)
    {
        if (Patterns.equals("0"))
        {
            PhoneVibeStop();
        }
        else
        {
            String[] parts = Patterns.split("\\|");
            int len = parts.length;
            long[] longparts = new long[len];

            for (int s = 0; s < len; s++)
                longparts[s] = Long.parseLong(parts[s]);

            mPhone.vibrate(longparts, repeat);
        }
    }

    public void SendPulse(String pattern)
    {
        // The pattern is framed as "*," + pattern + ",!" before encryption, so "0100" is encrypted
        // as "*,0100,!". Without a CommunicationThread the data is dropped silently.
        pattern = oUtil.Encrypt("*," + pattern + ",!");
        byte[] data = pattern.getBytes();

        if(mCommunicationThread != null)
        {
            if(data == null) return;
            boolean status = mCommunicationThread.write(data);
            if(!status)
            {
                // fallback stop pulse is sent unencrypted
                data = "*,0100,!".getBytes();
                mCommunicationThread.write(data);
            }
        }
    }

    public void SendCommand(String command)
    {
        // Commands are framed as "$" + command + "!" and encrypted, so "SN" is sent as the
        // encrypted form of "$SN!".
        command = oUtil.Encrypt("$" + command + "!");
        byte[] data = command.getBytes();

        if(mCommunicationThread != null)
            mCommunicationThread.write(data);
    }

    /**
     * The handshake is written unencrypted, ending in a newline. Option 1 sends the fixed nick
     * before the newline, and any other option sends only the newline. The device answers with an
     * HS line that carries its key.
     */
    public void SendHandshake(int option, int check)
    {
        String nick = "";
        String key = "";

        if(option == 1)
        {
            nick = "aGk=";
        }

        String message = nick + key + "\n";
        byte[] data = message.getBytes();

        if(mCommunicationThread != null)
            mCommunicationThread.write(data);
    }

    /**
     * Keeps one pending request, set by Scan or Connect when Bluetooth was off, so the request can
     * be replayed when the adapter reports STATE_ON.
     */
    private class BluetoothReceiver extends BroadcastReceiver //event based broadcast
    {
        private STATE currentState;
        private String address;

        public void setParams(STATE State, String Address)
        {
            currentState = State;
            address = Address;
        }

        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state)
                {
                    case BluetoothAdapter.STATE_ON:

                        if(mBluetoothManager != null)
                        {
                            // The adapter is fetched again from the manager after power-up before
                            // the stored request is replayed.
                            mBluetoothAdapter = mBluetoothManager.getAdapter();
                            if(currentState == STATE.SCANNING)
                            {
                                ServiceDevice.this.Scan();
                            }
                            else if(currentState == STATE.CONNECTING)
                            {
                                ServiceDevice.this.Connect(address, CONNECTION_DURATION);
                            }
                        }

                        break;
                }
            }
            else if ((intent.getAction().equals(BluetoothDevice.ACTION_FOUND)))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if((device.getName() != null) && (mState != null))
                {
                    if (mState == STATE.SCANNING)
                    {
                        String name = device.getName();
                        // Because the name must be exactly seven characters and contain a
                        // seven-character tag, only a name equal to the tag matches.
                        if ((name.length() == 7) && name.contains("ELRETRO")) {
                            //found a matching device: connect
                            SendCallback(CALLBACK_STATE.UPDATE, GetString(R.string.device_found)
                                    + ": "+ device.getName());

                            mBluetoothAdapter.cancelDiscovery();
                            // Connect sees mState SCANNING, so it proceeds and sets CONNECTING and
                            // isSetup false. The two lines after it then set SCAN_CONNECTING and
                            // put isSetup back to true, so this device goes through the
                            // registration path. If the timer expires in SCAN_CONNECTING, it takes
                            // the disconnect-and-error branch instead of retrying.
                            Connect(device.getAddress(), TIMER_DURATION);
                            mState = STATE.SCAN_CONNECTING;
                            isSetup = true;
                        }
                    }
                }
            }
            else if ((intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if(device.getName() != null)
                {
                    String name = device.getName();
                    if((name.length() == 7) && name.contains("ELRETRO"))
                    {
                        // Only a matching device that disconnects while connected triggers
                        // Disconnect, which also notifies the listener.
                        if (isConnected) //whenever device gets out of range
                        {
                            Disconnect();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once on the handler after the delay given to StartTimer. The stop flag lets a timer
     * already taken off the handler queue end without acting.
     */
    private class ConnectionTimer implements Runnable //handles connection timing
    {
        private boolean run = true;

        public void stop()
        {
            run = false;
        }

        @Override
        public void run()
        {
            if (run)
            {
                // A direct connect that is still pending when time runs out is dropped, and a scan
                // is started on ServiceBLE instead.
                if (mState == STATE.CONNECTING)
                {
                    mState = STATE.IDLE;
                    try {
                        if(mConnectionThread != null)
                        {
                            mConnectionThread.interrupt();
                            mConnectionThread.join();
                            mConnectionThread = null;
                        }
                    } catch (Exception ex) {
                    }

                    //start scanning
                    Intent service = new Intent(ServiceDevice.this, ServiceBLE.class);
                    service.setAction(SCAN);
                    startService(service);
                }
                else if (mState == STATE.CONNECTED)
                {
                    stop();
                    mHandler.removeCallbacks(mTimer);
                }
                else
                {
                    // Any other state, such as SCANNING with no hit or SCAN_CONNECTING without a
                    // handshake, counts as a failure: the service disconnects and reports a
                    // timed-out error.
                    Disconnect();
                    SendCallback(CALLBACK_STATE.ERROR, GetString(R.string.timed_out));
                }
            }
        }
    }

    /**
     * Relays vibration broadcasts. VIB_DEV and VIB_DEV_DURATION read a "Pattern" extra in the
     * formats BTVibe and BTVibeWithDuration expect.
     */
    private class ChatReceiver extends BroadcastReceiver //communication between activities and service
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            Bundle extras = intent.getExtras();

            if (intent.getAction().equals(VIB_DEV))
            {
                String pattern = extras.getString("Pattern"); //Getting extras
                BTVibe(pattern);
            }

            if (intent.getAction().equals(VIB_DEV_DURATION))
            {
                String pattern = extras.getString("Pattern"); //Getting extras
                BTVibeWithDuration(pattern);
            }

            if (intent.getAction().equals(VIB_DEV_STOP))
            {
                StopVibe();
            }
        }
    }

    /**
     * Must be created only after mBluetoothSocket has connected, because the constructor takes its
     * streams. If getting them fails, run stays false and the thread ends as soon as it starts.
     */
    private class CommunicationThread extends Thread //handles communication between android and bluetooth device
    {
        private OutputStream out;
        private InputStream in;
        private boolean run;

        private CommunicationThread()
        {
            try
            {
                in = mBluetoothSocket.getInputStream();
                out = mBluetoothSocket.getOutputStream();
                run = true;
            }
            catch (Exception ex)
            {
                stopCommunication();
            }
        }

        public void stopCommunication()
        {
            run = false;
            try
            {
                if (in != null)
                    in.close();
            } catch (Exception ex) {
            }

            try
            {
                if (out != null)
                    out.close();
            } catch (Exception ex) {
            }
        }

        @Override
        public void run() {
            // read blocks until data arrives. End of stream (-1) or any exception, including one
            // caused by stopCommunication closing the stream, ends the loop.
            while (run)
            {
                try
                {
                    byte[] buf = new byte[1024];
                    int read = in.read(buf);
                    if (read > 0) {
                        // Each read is handled on its own as one message, decoded with the
                        // platform default charset.
                        String buffer = new String(buf, 0, read);
                        ProcessIncomingMessage(buffer);
                    } else if (read < 0) {
                        run = false;
                    }
                } catch (Exception ex) {
                    VibeLog.e("CommunicationThread", ex);
                    run = false;
                }
            }
        }

        /**
         * Returns false after sleeping 500 ms if the write throws IOException. SendPulse uses that
         * result to send its fallback frame.
         */
        public boolean write(byte[] msgBuffer)
        {
            dtoResult result = new dtoResult();
            boolean status;
            int len = msgBuffer.length;

            {
                try
                {
                    out.write(msgBuffer);
                    status = true;
                } catch (IOException e)
                {
                    try
                    {
                        Thread.sleep(500);
                    } catch (Exception ex)
                    {
                    }

                    status = false;
                }
            }

            return status;
        }

        /**
         * The message is Base64-decoded and then decrypted: with the master key while no device
         * key is set (as after ConnectionThread clears it before the handshake), and with the
         * device key after the HS reply stores one. Each CRLF-separated line of the form
         * "#KEY=VALUE!" is split into key and value; for example, "#HS=AB5!" gives key "HS" and
         * value "AB5". Any failure is logged and the rest of the message is dropped.
         */
        private void ProcessIncomingMessage(String pResonse)
        {
            if (pResonse.length() == 0) return;

            try
            {
                byte[] encrypted = Base64.decode(pResonse, Base64.DEFAULT);

                String result = "";

                // no device key yet: decrypt with the master key
                if(CONST.GetDeviceKey().length() == 0)
                {
                    result = oUtil.DecryptMaster(encrypted);
                }
                else
                {
                    result = oUtil.Decrypt(encrypted);
                }

                String[] responses = result.split("\r\n");
                for (int c = 0; c < responses.length; c++)
                {
                    if (responses[c].startsWith("#"))
                    {
                        if (responses[c].endsWith("!"))
                        {
                            String key = responses[c].substring(1, responses[c].indexOf("="));
                            String value = responses[c].substring(responses[c].indexOf("=") + 1, responses[c].length() - 1);
                            ProcessCommandResult(key, value);
                        }
                    }
                }
            } catch (Exception ex) {
                VibeLog.e("IncomingBTMessage", ex);
            }
        }

        private void ProcessCommandResult(String pID, String pValue)
        {
            if (pID.equals("SN"))
            {
                // The flag is cleared after registering, so a repeated SN reply does not register
                // the device or call Connected again.
                if (isSetup)
                {
                    RegisterDevice();
                    isSetup = false;
                }
            }
            else if (pID.equals("VN"))
            {
                // no action
            }
            else if (pID.equals("BA"))
            {
                // no action
            }
            else if (pID.equals("HS"))
            {
                // On a setup connect, the key is stored, the thread waits 1200 ms and then asks
                // for the serial number. The later SN reply registers the device and calls
                // Connected. On a direct connect, Connected runs at once and the SN request only
                // follows. A failed check reports an error and leaves the state unchanged until
                // the timer fires.
                if(IsKeyParityChecked(pValue))
                {
                    if (isSetup)
                    {
                        try {
                            CONST.SetDeviceKey(pValue);
                            Thread.sleep(1200);
                            SendCommand("SN"); //get serial number when connected
                        } catch (Exception e) { }
                    }
                    else
                    {
                        CONST.SetDeviceKey(pValue);
                        AppSettings.setBLEMode(false);
                        Connected();
                        SendCommand("SN"); //get serial number when connected
                    }
                }
                else
                {
                    SendCallback(CALLBACK_STATE.ERROR, GetString(R.string.device_failed_initial_connection));
                }
            }
        }

        // last character is a check digit: sum of the other bytes modulo 9
        private boolean IsKeyParityChecked(String pValue)
        {
            // Example: "AB5" gives 'A' 65 + 'B' 66 = 131, 131 % 9 = 5, and '5' - 48 = 5, so it
            // passes. An empty value throws here, and the enclosing catch in
            // ProcessIncomingMessage logs it.
            byte[] bytes = pValue.getBytes();
            int checkdigit = bytes[bytes.length -1] - 48;
            int totbyte = 0;

            for (int i = 0; i < bytes.length -1; i++)
                totbyte += bytes[i];

            int vid = totbyte%9;
            if (vid != checkdigit) return false;
            return true;
        }
    }

    private class ConnectionThread extends Thread  //handles connection attempts
    {
        /**
         * Builds the RFCOMM socket for the Serial Port Profile UUID and stops discovery, since
         * discovery slows connects. It also stores the device for RegisterDevice. On failure the
         * socket stays as it was, and run then finds nothing to connect or retries an older
         * socket.
         */
        public ConnectionThread(String address)
        {
            try
            {
                UUID BTMODULEUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(BTMODULEUUID);
                mBluetoothAdapter.cancelDiscovery();
                mBluetoothDevice = device; //keep device
            } catch (Exception ex) {
                VibeLog.e("ConnectionThread", ex);
            }
        }

        @Override
        public void run()
        {
            boolean connected = false;
            long delaytime = 0;

            // startTime is moved back 2200 ms, so the first attempt comes about 300 ms after start
            // instead of 2500 ms.
            long startTime = System.currentTimeMillis() - 2200;

            // The loop spins and tries to connect once each time 2500 ms have passed since the
            // last attempt ended. Only those idle gaps add to delaytime, not the time a blocking
            // connect takes. At exactly 2500 ms per gap, the sum reaches 10000 after the fourth
            // attempt, which still passes the <= test, so there are at most five attempts; an
            // extra millisecond per gap cuts it to four.
            while (!connected && (delaytime <= 10000))//keep trying to connect
            {
                long difftime = System.currentTimeMillis() - startTime;

                if (difftime >= 2500)
                {
                    try {
                        //Do the actual connection part
                        if (mBluetoothSocket != null) {
                            if (mBluetoothSocket.isConnected() == false) {
                                mBluetoothSocket.connect();
                            }
                            connected = true;
                        }
                    } catch (IOException e) {
                    }

                    startTime = System.currentTimeMillis();
                    delaytime = delaytime + difftime;
                }
            }

            if (connected)
            {
                if(mCommunicationThread == null)
                {
                    mCommunicationThread = new CommunicationThread();
                    mCommunicationThread.start();
                }
                //continue connection process if communication is established
                CONST.SetDeviceKey("");
                startTime = System.currentTimeMillis();

                // Spins for one second before the handshake, which gives CommunicationThread time
                // to start reading.
                while ((System.currentTimeMillis() - startTime) < 1000) { } //wait

                //initial handshake
                SendHandshake(1, 0);
            }
            else
            {
                try {
                    if (mBluetoothSocket != null) mBluetoothSocket.close();
                } catch (Exception ex) { }
            }
        }
    }

    /**
     * Delivers queued states to the listener one per post. A Holder taken while no listener is set
     * is dropped, and IDLE has no case, so it is never delivered.
     */
    private class CallbackSender implements Runnable
    {
        private Queue<Holder> mQueue;

        public CallbackSender()
        {
            mQueue = new ConcurrentLinkedQueue<>();
        }

        public void add(Holder h)
        {
            mQueue.add(h);
        }

        @Override
        public void run()
        {
            if(!mQueue.isEmpty())
            {
                Holder holder = mQueue.remove();
                if(holder != null)
                {
                    if(mListener != null)
                    {
                        CALLBACK_STATE state = holder.state;
                        String extra = holder.extra;

                        switch (state)
                        {
                            case DISCONNECTED:
                                mListener.OnDisconnect();
                                break;

                            case SCANNING:
                                mListener.OnScan();
                                break;

                            case CONNECTED:
                                mListener.OnConnected();
                                break;

                            case CONNECTING:
                                mListener.OnConnect();
                                break;

                            case ERROR:
                                // Errors from this service always pass ServiceBLE's NONE error
                                // code along with the message text.
                                mListener.OnError(extra, ServiceBLE.CALLBACK_ERROR.NONE);
                                break;

                            case UPDATE:
                                mListener.OnUpdate(extra);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs a callback state with its message text while it waits in the CallbackSender queue.
     */
    public class Holder
    {
        public CALLBACK_STATE state;
        public String extra;

        public Holder(CALLBACK_STATE state, String extra)
        {
            this.state = state;
            this.extra = extra;
        }
    }

    //region Service Overrides
    private final IBinder basBinder = new ServiceDeviceBinder();

    /**
     * Gives bound clients this service instance, for example so they can set the connection
     * listener or send pulses directly.
     */
    public class ServiceDeviceBinder extends Binder
    {
        public ServiceDevice getService()
        {
            return ServiceDevice.this;
        }
    }

    public ServiceDevice()
    {

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return basBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(mBluetoothManager == null)
        {
            InitPage();
        }

        HandleIntent(intent);

        return START_NOT_STICKY;
    }

    //endregion
}
