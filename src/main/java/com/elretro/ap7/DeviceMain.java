/*
 * Shows and drives the connection to a vibration device that is reached through either a BLE
 * service or a classic device service. onCreateView inflates the layout and captures its context;
 * onActivityCreated then calls InitPage, which wires the views, starts and binds both services and
 * loads the sound-setting toggle. Service events arrive through one BluetoothConnectionListener,
 * which updates the message, progress bar, cover image and the sound-setting row. The connect
 * button stays disabled until at least one service binds, and onDestroy unbinds both.
 */
package com.elretro.ap7;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dto.dtoDevice;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.util.VibeLog;

public class DeviceMain extends Fragment {

  private MainTab oParent;
  private LinearLayout layoutButton;
  private Context context;
  private View rootView;
  private final String TAG = "DeviceMain";
  private ImageView imgCover;
  private SharedPreference sharedPreference;
  private TextView txtConnect, txtPulsation, txtSetupDevice, txtPurchase;
  private RelativeLayout txtDeviceSoundSetting;
  private View txtDeviceSoundSettingLine;
  private TextView txtMessage;
  private ProgressBar progressLoad;
  private AlphaAnimation mAnimAlpha;
  /**
   * One listener instance is shared by both services, so BLE and classic events update the same
   * widgets.
   */
  private BluetoothConnectionListener mConnectionListener;
  private ToggleButton btnToggle;
  /**
   * Mirrors the stored DeviceSoundSetting (true for 1) so the toggle click knows which value to
   * write next.
   */
  private Boolean btnCheck = true;
  private int soundSetting;
  private int mnFail;
  private ServiceBLE svcBLE;
  private ServiceConnection mConnBLE;
  private ServiceDevice svcDevice;
  private ServiceConnection mConnDev;
  public AppSettings appSettings;

  private static final int REQUEST_ACCESS_FINE_LOCATION = 105;
  private String AndroidVersion;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs here rather than in onCreateView because InitPage needs both rootView and context,
    // which onCreateView sets first.
    InitPage();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.device_main, container, false);
    context = rootView.getContext();

    return rootView;
  }

  private void InitPage() {

    // Requires the view's context to be a MainTab; any other host fails this cast with a
    // ClassCastException.
    oParent = ((MainTab) context);

    mAnimAlpha = new AlphaAnimation(1, 0);

    layoutButton = rootView.findViewById(R.id.layoutButton);
    progressLoad = rootView.findViewById(R.id.progressLoad);
    txtConnect = rootView.findViewById(R.id.txtConnect);
    txtMessage = rootView.findViewById(R.id.txtMessage);

    txtPulsation = rootView.findViewById(R.id.txtPulsation);
    txtSetupDevice = rootView.findViewById(R.id.txtSetupDevice);
    txtPurchase = rootView.findViewById(R.id.txtPurchase);
    txtDeviceSoundSetting = rootView.findViewById(R.id.txtDeviceSoundSetting);
    imgCover = rootView.findViewById(R.id.imgCover);
    txtDeviceSoundSettingLine = rootView.findViewById(R.id.txtDeviceSoundSettingLine);
    mConnectionListener = new BluetoothConnectionListener();

    ClickListener handler = new ClickListener();
    txtPulsation.setOnClickListener(handler);
    txtSetupDevice.setOnClickListener(handler);
    txtPurchase.setOnClickListener(handler);
    txtConnect.setOnClickListener(handler);
    txtDeviceSoundSetting.setOnClickListener(handler);
    // Enabled again only from a ServiceConnection callback, so connecting cannot be requested
    // before a service is bound.
    txtConnect.setEnabled(false);
    btnToggle = rootView.findViewById(R.id.btnToggle);
    btnToggle.setOnClickListener(new ToogleTouchListener());
    mnFail = 0;

    // Binding is asynchronous, so svcBLE and svcDevice stay null until their onServiceConnected
    // runs.
    BindServices();
    sharedPreference = new SharedPreference(getActivity());
    appSettings = (AppSettings) context.getApplicationContext();
    appSettings.init(context);
    // Any stored value other than 1 leaves the toggle off; for example 0 gives btnCheck false and
    // an unchecked button.
    soundSetting = appSettings.GetPreferenceInt("DeviceSoundSetting");
    if (soundSetting == 1) {
      btnCheck = true;
      btnToggle.setChecked(true);
    } else {
      btnCheck = false;
      btnToggle.setChecked(false);
    }

  }

  @Override
  public void onResume() {
    super.onResume();

    // A connection in progress on either service wins over the connected check, so the progress
    // bar shows even if the other service reports connected.
    if (ServiceBLE.IsProcessing() || ServiceDevice.IsProcessing()) {
      // started loading
      txtConnect.setVisibility(View.GONE);
      progressLoad.setVisibility(View.VISIBLE);
      txtMessage.setText(oParent.GetString(R.string.connecting));
      deviceNotConnected();
    } else {
      if (!ServiceDevice.IsConnected() && !ServiceBLE.IsConnected()) {
        // do not show loading button
        progressLoad.setVisibility(View.GONE);
        txtConnect.setVisibility(View.VISIBLE);
        // disconnect if bluetooth still connected
        oParent.DisconnectBluetooth();
        imgCover.setImageResource(R.drawable.img_device_not_connected);
        deviceNotConnected();
      } else {
        // not in the state of connecting, so show the disconnect button
        txtConnect.setVisibility(View.VISIBLE);
        txtConnect.setText(oParent.GetString(R.string.disconnect));
        txtMessage.setText(oParent.GetString(R.string.connected));
        progressLoad.setVisibility(View.GONE);
        imgCover.setImageResource(R.drawable.img_device_connected);
        deviceConnected();
      }
    }
    // Re-registers the shared listener on every resume; the null checks cover the window before
    // binding completes.
    if (svcBLE != null)
      svcBLE.setOnConnectionCallBacks(mConnectionListener);
    if (svcDevice != null)
      svcDevice.setOnConnectionCallBacks(mConnectionListener);
  }

  /**
   * Each connection callback resets mAnimAlpha and shows or hides the sound-setting row, so the
   * row is visible only in the connected state.
   */
  private class BluetoothConnectionListener extends CustomInterface.OnConnectionCallBacks {

    @Override
    public void OnScan() {
      VibeLog.d(TAG, "Scanning");
      txtMessage.setText(oParent.GetString(R.string.scanning));
      deviceNotConnected();
      mAnimAlpha.cancel();
      mAnimAlpha.reset();
    }

    @Override
    public void OnConnect() {
      VibeLog.d(TAG, "Connecting");
      txtMessage.setText(oParent.GetString(R.string.connecting));
      progressLoad.setVisibility(View.VISIBLE);
      deviceNotConnected();
      mAnimAlpha.cancel();
      mAnimAlpha.reset();
    }

    @Override
    public void OnError(String msMessage, ServiceBLE.CALLBACK_ERROR mnError) {
      ShowButton(oParent.GetString(R.string.connect));
      txtMessage.setText(msMessage);
      // Errors and disconnects also tell the parent to drop its Bluetooth link, keeping parent and
      // fragment in the same state.
      oParent.DisconnectBluetooth();
      deviceNotConnected();
      mAnimAlpha.cancel();
      mAnimAlpha.reset();
    }

    @Override
    public void OnConnected() {
      VibeLog.d(TAG, "connected");
      ShowButton(oParent.GetString(R.string.disconnect));
      txtMessage.setText(oParent.GetString(R.string.connected));
      imgCover.setImageResource(R.drawable.img_device_connected);
      deviceConnected();
      mAnimAlpha.cancel();
      mAnimAlpha.reset();
    }

    @Override
    public void OnDisconnect() {
      VibeLog.d(TAG, "disconnect");
      ShowButton(oParent.GetString(R.string.connect));
      txtMessage.setText(oParent.GetString(R.string.disconnected));
      oParent.DisconnectBluetooth();
      imgCover.setImageResource(R.drawable.img_device_not_connected);
      deviceNotConnected();
      mAnimAlpha.cancel();
      mAnimAlpha.reset();
    }

    @Override
    public void OnUpdate(String msMessage) {
      txtMessage.setText(msMessage);
    }

    @Override
    public void OnRSSIUpdate(int rssi) {
      // Signal strength is not shown here; it is forwarded to the parent tab.
      oParent.ReadRSSI(rssi);
    }

  }

  private class ClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      if (v == txtConnect) {
        // Connecting and device setup both need fine location; without it an alert is shown whose
        // OK button asks for the permission.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          ShowAlert("Please note", GetString(R.string.device_permission));
        } else {

          // The stored vibrate pattern is cleared before every connect or disconnect.
          appSettings.SetPreference("VibratePattern", "");
          // When a service is connected, elretro.stop goes to that service. Only with neither
          // connected is a new connection started.
          if (ServiceBLE.IsConnected()) {
            Intent i = new Intent(context, ServiceBLE.class);
            i.setAction("elretro.stop");
            context.startService(i);
          } else if (ServiceDevice.IsConnected()) {
            Intent i = new Intent(context, ServiceDevice.class);
            i.setAction("elretro.stop");
            context.startService(i);
          } else {
            Connect();
          }
        }

      } else if (v == txtDeviceSoundSetting) {
        // handled by the toggle button
      } else if (v == txtPulsation) {
        startActivity(new Intent(context, PulseNumberList.class));
      } else if (v == txtPurchase) {
        startActivity(new Intent(context, DevicePurchase.class));
      } else if (v == txtSetupDevice) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          ShowAlert("Please note", GetString(R.string.device_permission));
        } else {
          startActivity(new Intent(context, DeviceSetup.class));
        }
      }
    }

  }

  /**************************************************************************************************************************
   * functions
   **************************************************************************************************************************/

  private void Connect() {
    // Uses the most recently stored device; with none stored the user is sent to device setup
    // instead of connecting.
    dalDevice oDevice = new dalDevice(context);
    dtoDevice dto = oDevice.GetLastDevice();

    if (dto == null) {

      // If user have not set up the device, go to here!
      Intent intent = new Intent(context, DeviceSetup.class);
      context.startActivity(intent);

    } else {

      txtMessage.setText("");
      // The button is hidden and the progress bar shown until a callback calls ShowButton to bring
      // the button back.
      progressLoad.setVisibility(View.VISIBLE);
      txtConnect.setVisibility(View.GONE);
      // The stored device decides which service gets the connect action; both receive the same
      // address extra.
      if (dto.isBLE()) {
        Intent i = new Intent(context, ServiceBLE.class);
        i.setAction("elretro.connect");
        i.putExtra("elretro.tag_address", dto.getAddress());
        context.startService(i);
      } else {
        Intent i = new Intent(context, ServiceDevice.class);
        i.setAction("elretro.connect");
        i.putExtra("elretro.tag_address", dto.getAddress());
        context.startService(i);
      }
    }

  }

  private void ShowButton(String msText) {
    txtConnect.setText(msText);
    txtConnect.setVisibility(View.VISIBLE);
    progressLoad.setVisibility(View.GONE);
  }

  private void BindServices() {
    Intent mServiceBLE = new Intent(context, ServiceBLE.class);
    Intent mServiceDevice = new Intent(context, ServiceDevice.class);

    // Starting the services before binding keeps them running after this fragment unbinds, since
    // started services are not stopped by an unbind.
    context.startService(mServiceBLE);
    context.startService(mServiceDevice);

    mConnBLE = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        svcBLE = ((ServiceBLE.ServiceBLEBinder) rawBinder).getService();
        svcBLE.setOnConnectionCallBacks(mConnectionListener);
        VibeLog.d(TAG, "BLE listener set");
        // Either service binding enables the connect button.
        txtConnect.setEnabled(true);
      }

      @Override
      public void onServiceDisconnected(ComponentName classname) {
        svcBLE = null;
      }
    };

    mConnDev = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        svcDevice = ((ServiceDevice.ServiceDeviceBinder) rawBinder).getService();
        svcDevice.setOnConnectionCallBacks(mConnectionListener);
        VibeLog.d(TAG, "Device listener set");
        txtConnect.setEnabled(true);
      }

      @Override
      public void onServiceDisconnected(ComponentName classname) {
        svcDevice = null;
      }
    };

    context.bindService(mServiceBLE, mConnBLE, Context.BIND_AUTO_CREATE);
    context.bindService(mServiceDevice, mConnDev, Context.BIND_AUTO_CREATE);
  }

  protected void ShowAlert(String msTitle, String msMessage) {
    // A null or empty message shows no dialog, so no permission request follows either.
    if (msMessage == null || msMessage.length() == 0) {
      return;
    }
    new AlertDialog.Builder(context).setTitle(msTitle).setMessage(msMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Runtime permission requests exist only from API 23 on; older versions grant the
        // permission at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          requestPermissions(new String[]{
              Manifest.permission.ACCESS_FINE_LOCATION
          }, REQUEST_ACCESS_FINE_LOCATION);
        }
      }
    }).show();
  }

  protected String GetString(int iResource) {
    return context.getResources().getString(iResource);
  }


  private void UnBindServices() {
    // Exceptions from unbinding are ignored, for example when a connection was never bound.
    try {
      context.unbindService(mConnBLE);
      context.unbindService(mConnDev);
    } catch (Exception ex) {
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    UnBindServices();
  }

  public void deviceConnected() {
    txtDeviceSoundSettingLine.setVisibility(View.VISIBLE);
    txtDeviceSoundSetting.setVisibility(View.VISIBLE);
  }

  public void deviceNotConnected() {
    txtDeviceSoundSettingLine.setVisibility(View.GONE);
    txtDeviceSoundSetting.setVisibility(View.GONE);
  }

  private class ToogleTouchListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // The ToggleButton flips its own checked state on click, so writing the opposite of btnCheck
      // keeps the stored value in step with the button as long as InitPage set both from the same
      // preference.
      if (btnCheck) {
        appSettings.SetPreferenceInt("DeviceSoundSetting", 0);
        btnCheck = false;
      } else {
        appSettings.SetPreferenceInt("DeviceSoundSetting", 1);
        btnCheck = true;
      }
    }
  }

}
