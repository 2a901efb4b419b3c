/*
 * Runs a Bluetooth connection diagnostic: it starts and binds the BLE and device services, asks
 * the BLE service to scan on demand, and shows their callbacks in a status text, a
 * connect/disconnect button and a progress dialog. One listener instance is registered with each
 * service as its binding completes, and it appends steps and errors to a running log. On a
 * successful connection, or on an error, that log is posted to a diagnostic web service on a
 * background thread, together with phone, OS and BLE-support details. Connect is enabled once a
 * service has bound, and both bindings are released in onDestroy.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import org.json.JSONObject;

public class DiagnosticDevice extends BaseActivity {
    private final String TAG = "DiagnosticDevice";

    /**
     * Running log of connection steps and messages, one per line, sent as the ConnectionMessage
     * field of each report; after InitPage it is only appended to, so later reports also carry
     * earlier attempts.
     */
    private String msDebugMessage;
    private BluetoothAdapter mBluetoothAdapter;
    private Button btnConnect, btnBack;
    private TextView txtMessage;
    private dalDevice dbDevice;
    private BluetoothConnectionListener mConnectionListener;
    /**
     * Error report started by SendDiagnosticData; it stays non-null while that report runs, so
     * repeated errors do not start duplicate reports. Success reports from OnConnected are not
     * tracked here.
     */
    private AsyncDiagnosticData oAsyncDiag;

    /**
     * Set by ResetBT to 2 when it turns the adapter on and to 1 when it turns it off; it stays
     * unchanged if the adapter was in a transitional state.
     */
    private int mnResetBT;
    /**
     * True while the support dialog is open, so ShowSupport shows at most one at a time; either
     * dialog button clears it.
     */
    private boolean mbShowSupport;

    private ProgressDialog mProgress;

    private ServiceBLE svcBLE;
    private ServiceConnection mConnBLE;
    private ServiceDevice svcDevice;
    private ServiceConnection mConnDev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_device);
        InitPage();
    }

    /**
     * BindServices runs last so that the listener and the views already exist when a binding
     * callback uses them.
     */
    private void InitPage() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        dbDevice = new dalDevice(this);
        mConnectionListener = new BluetoothConnectionListener();

        btnConnect = (Button) findViewById(R.id.btnConnect);
        btnBack = (Button) findViewById(R.id.btnBack);
        txtMessage = (TextView) findViewById(R.id.txtMessage);

        msDebugMessage = "";
        mnResetBT = 0;
        mbShowSupport = false;

        ClickListener listener = new ClickListener();
        btnConnect.setOnClickListener(listener);
        btnBack.setOnClickListener(listener);

        BindServices();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the UI from the services' static state on return: an attempt in progress hides
        // Connect, a live link on either service relabels it Disconnect, and otherwise Connect is
        // shown with an empty status.
        if (ServiceBLE.IsProcessing() || ServiceDevice.IsProcessing()) {
            btnConnect.setVisibility(View.INVISIBLE);
            txtMessage.setText(GetString(R.string.connecting));
        } else if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected()) {
            btnConnect.setText(GetString(R.string.disconnect));
            txtMessage.setText(GetString(R.string.connected));
        } else {
            btnConnect.setVisibility(View.VISIBLE);
            txtMessage.setText("");
        }
    }

    /**
     * Toggles the adapter. Off is switched on and records 2, on is switched off and records 1; the
     * turning-on and turning-off states are left alone.
     */
    private void ResetBT() {
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            mnResetBT = 2;
            mBluetoothAdapter.enable();
        } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            mnResetBT = 1;
            mBluetoothAdapter.disable();
        }
    }

    private void Connect() {
        // Clears the device stored through dalDevice first, then sends the elretro.scan action to
        // ServiceBLE; progress comes back through the listener callbacks.
        dbDevice.ClearDevice();
        Intent intent1 = new Intent(this, com.elretro.ap7.service.ServiceBLE.class);
        intent1.setAction("elretro.scan");
        startService(intent1);
    }

    private void Loading(String msg) {
        // If a progress dialog is visible, only its message is updated; otherwise a new one is
        // created and shown, replacing the old reference.
        if (mProgress != null && mProgress.isShowing()) {
            if (mProgress.isShowing()) {
                mProgress.setMessage(msg);
            }
        } else {
            mProgress = ProgressDialog.show(this, "", msg);
        }
    }

    private void ShowButton(String text) {
        btnConnect.setText(text);
        btnConnect.setVisibility(View.VISIBLE);
        // Also closes any progress dialog left by Loading; the null check covers a callback that
        // arrives before Connect was ever pressed.
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    private void ShowSupport() {
        if (!mbShowSupport) {
            mbShowSupport = true;
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(GetString(R.string.recommend_support))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            mbShowSupport = false;
                            dialog.dismiss();
                            // Opens MoreSupport with support category 1 and the unable-to-connect
                            // title as extras.
                            Intent support = new Intent(DiagnosticDevice.this, MoreSupport.class);
                            support.putExtra("SupportCategory", 1);
                            support.putExtra("SupportTitle", GetString(R.string.unable_connect_device));
                            startActivity(support);
                        }
                    })
                    .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            mbShowSupport = false;
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void BindServices(){
        // Bluetooth connection
        Intent intent = new Intent(getApplicationContext(), com.elretro.ap7.service.ServiceBLE.class);
        // Each service is started before it is bound, so it keeps running after onDestroy unbinds,
        // because a started service is not stopped when its last client unbinds.
        startService(intent);
        mConnBLE = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                svcBLE = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast expects the service to return its own binder type; registering the
                // shared listener routes that service's callbacks to this screen.
                svcBLE = ((com.elretro.ap7.service.ServiceBLE.ServiceBLEBinder) service).getService();
                svcBLE.setOnConnectionCallBacks(mConnectionListener);
                VibeLog.d(TAG, "BLE listener set");

                // Connect is enabled as soon as either binding completes.
                btnConnect.setEnabled(true);
            }
        };

        Intent intent1 = new Intent(getApplicationContext(), com.elretro.ap7.service.ServiceDevice.class);
        startService(intent1);
        mConnDev = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                svcDevice = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                svcDevice = ((com.elretro.ap7.service.ServiceDevice.ServiceDeviceBinder) service).getService();
                svcDevice.setOnConnectionCallBacks(mConnectionListener);
                VibeLog.d(TAG, "Device listener set");
                btnConnect.setEnabled(true);
            }
        };

        // Both connection objects exist before binding. BIND_AUTO_CREATE would create a service
        // even if the earlier startService had not.
        bindService(intent, mConnBLE, Context.BIND_AUTO_CREATE);
        bindService(intent1, mConnDev, Context.BIND_AUTO_CREATE);
    }

    private void UnBindServices(){
        // Exceptions from unbinding are ignored; an exception on the first call skips the second.
        try {
            unbindService(mConnBLE);
            unbindService(mConnDev);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UnBindServices();
    }

    /**
     * One listener is shared by both services. Every callback updates the status text, and every
     * callback except OnScan and OnDisconnect also appends to msDebugMessage.
     */
    private class BluetoothConnectionListener extends CustomInterface.OnConnectionCallBacks{
        @Override
        public void OnScan(){
            VibeLog.d(TAG, "Scanning");
            txtMessage.setText(GetString(R.string.scanning));
        }

        @Override
        public void OnConnect(){
            VibeLog.d(TAG, "Connecting");
            msDebugMessage += "- Connecting\n";
            txtMessage.setText(GetString(R.string.connecting));
        }

        @Override
        public void OnUpdate(String msg){
            VibeLog.d(TAG, msg);
            msDebugMessage += msg + "\n";
            txtMessage.setText(msg);
        }

        @Override
        public void OnError(String msg, ServiceBLE.CALLBACK_ERROR code){
            VibeLog.d(TAG, msg);
            msDebugMessage += msg + "\n";

            // The error path restores the Connect button, which also closes the progress dialog,
            // offers support and sends a failure report. SendDiagnosticData passes an empty
            // string, which doInBackground turns into ConnectionStatus Fail.
            ShowButton(GetString(R.string.connect));
            txtMessage.setText(msg);
            ShowSupport();
            SendDiagnosticData();
        }

        @Override
        public void OnConnected(){
            VibeLog.d(TAG, "Connected");
            msDebugMessage += "- Connected\n";
            ShowButton(GetString(R.string.disconnect));
            // The report started here passes "success", which yields ConnectionStatus Success; it
            // is not stored in oAsyncDiag, so it never blocks a later error report.
            txtMessage.setText(GetString(R.string.connected));
            (new AsyncDiagnosticData()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "success");
        }

        @Override
        public void OnDisconnect(){
            VibeLog.d(TAG, "Disconnect");
            ShowButton(GetString(R.string.connect));
            txtMessage.setText(GetString(R.string.disconnected));

        }
    }

    /**
     * Posts one diagnostic report off the UI thread. The single parameter is the status marker,
     * and it is also returned as the task's result; bStatus and sMessage collect the server's
     * Status and any error text.
     */
    private class AsyncDiagnosticData extends AsyncTask<String, String, String> {
        private boolean bStatus = true;
        private String sMessage = "";

        protected String doInBackground(String... param) {
            try {
                // An empty marker means Fail and anything else means Success: "" gives Fail,
                // "success" gives Success.
                String sStatus = param[0].length() == 0 ? "Fail" : "Success";
                PackageManager manager = getPackageManager();
                // BLE support is added to OSVersion, so the field reads as the release followed by
                // " , Support BLE" or " , Doesn't Support BLE".
                String sSupport = manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? "Support BLE" : "Doesn't Support BLE";

                JSONObject oParam = new JSONObject();
                oParam.put("Username", appSettings.getNickname());
                oParam.put("PhoneModel", Build.MODEL);
                oParam.put("OSVersion", Build.VERSION.RELEASE + " , " + sSupport);
                oParam.put("AppVersion", "2.60.7");
                oParam.put("ConnectionMessage", msDebugMessage);
                oParam.put("ConnectionStatus", sStatus);

                //Web service call
                WebService ws = new WebService(getApplicationContext());
                ws.SetRequestType(WebService.WebRequestType.SEND_DIAGNOSTIC);
                dtoHttpRequest request = ws.HttpPostGetJson(oParam);
                // Status is read only when the response parsed as JSON, and Message only when
                // Status is false. With org.json a missing key throws JSONException, which the
                // catch below handles.
                if (request.HasJSONResult()) {
                    JSONObject mJsonResult = request.GetJSONResult();

                    //Get result
                    bStatus = mJsonResult.getBoolean("Status");
                    if (!bStatus) {
                        sMessage += mJsonResult.getString("Message");
                    }
                }

            } catch (Exception e) {
                // Any failure, such as a JSON or network error, marks the report failed and keeps
                // the exception text; the task still returns its marker.
                bStatus = false;
                VibeLog.e(PAGENAME, e);
                sMessage += e.getLocalizedMessage();
            }
            return param[0];
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the tracked error report clears oAsyncDiag, which lets a later error send a new
            // report; the success task never matches.
            if (oAsyncDiag == this) {
                oAsyncDiag.cancel(true);
                oAsyncDiag = null;
            }
        }
    }

    /**
     * Sends a failure report unless one is already running; that task's onPostExecute clears the
     * field again.
     */
    private void SendDiagnosticData() {
        if (oAsyncDiag == null)
        {
            oAsyncDiag = new AsyncDiagnosticData();
            oAsyncDiag.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    private class ClickListener implements View.OnClickListener{
        public void onClick(View v){
            if(v == btnConnect){
                // The button acts as Disconnect when either service reports a link, sending
                // elretro.stop to the connected one, with BLE checked first. Otherwise it shows
                // the progress dialog, hides itself and starts a scan.
                if (ServiceBLE.IsConnected()) {
                    Intent intent = new Intent(DiagnosticDevice.this, com.elretro.ap7.service.ServiceBLE.class);
                    intent.setAction("elretro.stop");
                    startService(intent);
                } else if (ServiceDevice.IsConnected()) {
                    Intent intent = new Intent(DiagnosticDevice.this, com.elretro.ap7.service.ServiceDevice.class);
                    intent.setAction("elretro.stop");
                    startService(intent);
                } else {
                    Loading(GetString(R.string.processing));
                    btnConnect.setVisibility(View.INVISIBLE);
                    Connect();
                }
            } else if(v == btnBack){
                onBackPressed();
            }
        }
    }
}
