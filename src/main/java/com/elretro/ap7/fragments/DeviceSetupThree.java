/*
 * Runs the device-connection page of the setup guide. Once the activity is created it wires views
 * and click handlers, then starts and binds ServiceBLE and ServiceDevice, registering one shared
 * listener with each as it binds. Pressing Connect clears the stored device and the saved vibrate
 * pattern and sends a scan command; the listener then writes scanning, connecting, progress,
 * errors or success into the page's texts, progress bar and layouts. The host calls Prepare, Stop
 * and setDevicePoint to show, reset and place the page, and onDestroy releases the bindings.
 */
package com.elretro.ap7.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CustomInterface;
import com.elretro.ap7.DeviceSetup;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dto.Point;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.util.VibeLog;

public class DeviceSetupThree extends Fragment
{	
	private ViewGroup rootView;
	private Context context;
	
	private DeviceSetup oParent;
	private ServiceBLE svcBLE;
	private ServiceDevice svcDevice;
	private dalDevice dbDevice;
	private AppSettings appSettings;
	
	private BluetoothConnectionListener mConnectionListener;
	private ServiceConnection mConnBLE;
	private ServiceConnection mConnDev;
	
	private ProgressBar progressError;
	
	private ScrollView layoutTwo;
	private LinearLayout layoutOne;	
	private TextView txtInst;
	private TextView txtError;
	private TextView txtFound;
	
	private ImageView imgDevice;
	private ImageView imgCirclePink;
	private ImageView imgCircleBlue;
	
	private Button btnConnect;
	private Button btnDone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		rootView = (ViewGroup) inflater.inflate(R.layout.device_setup_three, container, false);
		// Cached because InitPage and the service calls use it later; InitPage casts it to the
		// DeviceSetup activity.
		context = rootView.getContext();
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// InitPage runs only after onCreateView has filled rootView, since it looks every view up
		// there.
		InitPage();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The services were started as well as bound, so unbinding drops this page's bindings
		// without stopping them.
		UnBindServices();
	}
		
	private void InitPage()
	{	
		// The application object must be an AppSettings; it is initialised here before the Connect
		// handler writes a preference through it.
		appSettings = (AppSettings)context.getApplicationContext();
		appSettings.init(context);
		
		oParent = (DeviceSetup)context;	
		progressError = (ProgressBar)rootView.findViewById(R.id.progressError);
		
		layoutOne = (LinearLayout)rootView.findViewById(R.id.layoutOne);
		layoutTwo = (ScrollView)rootView.findViewById(R.id.layoutTwo);
		txtInst = (TextView)rootView.findViewById(R.id.txtInst);	
		txtError = (TextView)rootView.findViewById(R.id.txtError);
		txtFound = (TextView)rootView.findViewById(R.id.txtFound);
		
		imgDevice = (ImageView)rootView.findViewById(R.id.imgDevice);
		imgCirclePink = (ImageView)rootView.findViewById(R.id.imgCirclePink);
		imgCircleBlue = (ImageView)rootView.findViewById(R.id.imgCircleBlue);
		
		btnConnect = (Button)rootView.findViewById(R.id.btnConnect);
		btnDone = (Button)rootView.findViewById(R.id.btnDone);

		// One listener instance is shared by both services, so callbacks from either update the
		// same views.
		mConnectionListener = new BluetoothConnectionListener();
		ClickListener clkListener = new ClickListener();
		btnConnect.setOnClickListener(clkListener);
		btnDone.setOnClickListener(clkListener);	
		
		dbDevice = new dalDevice(context);
		
		// Binding comes last because its callbacks use mConnectionListener and btnConnect, which
		// must already be set.
		BindServices();	
	}
	
	/**
	 * Chooses one of three states from the services' static flags, checked in order: a connection
	 * in progress disables Connect and shows the connecting text; an existing connection swaps to
	 * the second layout and locks the host's touch; otherwise the idle page shows the blue circle
	 * and an enabled Connect. Processing wins when both flags are set.
	 */
	public void Prepare()
	{	
		imgDevice.setVisibility(View.VISIBLE);

		if (ServiceBLE.IsProcessing() || ServiceDevice.IsProcessing())
		{
			btnConnect.setEnabled(false);
			btnConnect.setBackgroundResource(R.drawable.lay_btn_guide_disabled);
			txtError.setText(oParent.GetString(R.string.connecting));
			progressError.setVisibility(View.VISIBLE);			
		}
		else if (ServiceBLE.IsConnected() || ServiceDevice.IsConnected())
		{
			layoutOne.setVisibility(View.GONE);
			layoutTwo.setVisibility(View.VISIBLE);

			oParent.SetTouchEnable(false);
			progressError.setVisibility(View.GONE);
		}
		else
		{
			imgCircleBlue.setVisibility(View.VISIBLE);
			imgCirclePink.setVisibility(View.INVISIBLE);
			
			txtError.setText("");
			btnConnect.setEnabled(true);
			btnConnect.setBackgroundResource(R.drawable.lay_btn_guide);
			progressError.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * Returns the page to its hidden look and restores the first instruction text; it neither
	 * unbinds nor cancels a scan.
	 */
	public void Stop()
	{	
		imgDevice.setVisibility(View.INVISIBLE);
		imgCircleBlue.setVisibility(View.INVISIBLE);
		imgCirclePink.setVisibility(View.INVISIBLE);
		progressError.setVisibility(View.GONE);
		txtError.setText("");
		txtInst.setText(oParent.GetString(R.string.device_setup_3a));
	}
	
	/**
	 * Places the device image at the point and centres both circles on its right edge: for x=100,
	 * width=50 and a 20-pixel circle, x = 100 + 50 - 10 = 140; with height 40 the blue circle sits
	 * 60 and the pink 72 below y. Widths read 0 before layout, which removes the centring offset.
	 */
	public void setDevicePoint(Point point)
	{
		imgDevice.setX(point.x);
		imgDevice.setY(point.y);
		imgDevice.setScaleX(1.6f);
		imgDevice.setScaleY(1.6f);
		
		imgCirclePink.setX(point.x + point.width - (imgCirclePink.getWidth()/2));
		imgCirclePink.setY(point.y + (point.height*1.8f));
		
		imgCircleBlue.setX(point.x + point.width - (imgCircleBlue.getWidth()/2));
		imgCircleBlue.setY(point.y + (point.height*1.5f));	
	}
	
	/**
	 * Switches the Connect button and the host's touch handling together, with the matching
	 * background.
	 */
	@SuppressWarnings("deprecation")
	private void EnableTouch(boolean enable)
	{
		btnConnect.setEnabled(enable);
		
		if (enable)
			btnConnect.setBackground(oParent.getResources().getDrawable(R.drawable.lay_btn_guide));
		else
			btnConnect.setBackground(oParent.getResources().getDrawable(R.drawable.lay_btn_guide_disabled));
		
		oParent.SetTouchEnable(enable);
	}
	
	private void BindServices()
	{
		Intent svcIntentBLE = new Intent(context, ServiceBLE.class);
		Intent svcIntentDev = new Intent(context, ServiceDevice.class);
		context.startService(svcIntentBLE);
		context.startService(svcIntentDev);	
		
		mConnBLE = new ServiceConnection() 
		{
			// Runs on the main thread once bound: it registers the shared listener and enables
			// Connect, so Connect becomes usable as soon as either service binds.
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				svcBLE = ((ServiceBLE.ServiceBLEBinder) binder).getService();
				svcBLE.setOnConnectionCallBacks(mConnectionListener);
				VibeLog.d("DeviceGuide", "BLE listener set");
				btnConnect.setEnabled(true);
			}

			public void onServiceDisconnected(ComponentName className)
			{
				svcBLE = null;
			}
		};
		
		mConnDev = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				svcDevice = ((ServiceDevice.ServiceDeviceBinder) binder).getService();
				svcDevice.setOnConnectionCallBacks(mConnectionListener);
				VibeLog.d("DeviceGuide", "Device listener set");
				btnConnect.setEnabled(true);
			}

			public void onServiceDisconnected(ComponentName className)
			{
				svcDevice = null;
			}
		};
		
		context.bindService(svcIntentBLE, mConnBLE, Context.BIND_AUTO_CREATE);
		context.bindService(svcIntentDev, mConnDev, Context.BIND_AUTO_CREATE);
	}
	
	private void UnBindServices()
	{	
		try
		{
			// Every connection that was bound is unbound, whether or not it is connected now.
			// unbindService throws on a connection that is not registered, and any exception here is ignored.
			if (mConnBLE != null)
			{
				context.unbindService(mConnBLE);
			}
		}
		catch(Exception ex){}
		
		try
		{
			if (mConnDev != null)
			{
				context.unbindService(mConnDev);
			}
		}
		catch(Exception ex){}
	}
	
	private class ClickListener implements View.OnClickListener
	{
		public void onClick (View v)
		{
			if (v == btnConnect)
			{
				// Before scanning, the saved vibrate pattern is set to empty, touch is locked
				// (only OnError unlocks it on this page) and the stored device record is cleared.
				appSettings.SetPreference("VibratePattern", "");
				EnableTouch(false);
				
				dbDevice.ClearDevice();
				
				txtInst.setText(oParent.GetString(R.string.device_setup_3b));
				txtError.setText("");
				txtFound.setText("");
				progressError.setVisibility(View.VISIBLE);	

				// Sent as a start command with action "elretro.scan" rather than through svcBLE,
				// so it works even while svcBLE is still null.
				Intent svcIntent = new Intent(context, ServiceBLE.class);
				svcIntent.setAction("elretro.scan");
				context.startService(svcIntent);
			}
			else if (v == btnDone)
			{
				// Done closes the whole host activity, not just this page.
				oParent.finish();
			}
		}
	}
		
	/**
	 * Receives callbacks from both services and shows them on this page; a disconnect changes
	 * nothing here.
	 */
	private class BluetoothConnectionListener extends CustomInterface.OnConnectionCallBacks
	{	
		@Override
		public void OnConnect()
		{
			txtError.setText(oParent.GetString(R.string.connecting));
		}
		
		@Override
		public void OnScan()
		{
			txtError.setText(oParent.GetString(R.string.scanning));
		}		
		
		@Override
		public void OnDisconnect(){}
		
		/**
		 * Any error hides the progress bar, shows the message and unlocks touch so Connect can be
		 * pressed again; an incompatible device also calls the host's ShowSupport with the
		 * not-compatible texts.
		 */
		@Override
		public void OnError(String message, ServiceBLE.CALLBACK_ERROR errorType)
		{
			progressError.setVisibility(View.GONE);
			txtError.setText(message);	
			EnableTouch(true);
			imgCirclePink.setVisibility(View.INVISIBLE);
			
			if (errorType ==  ServiceBLE.CALLBACK_ERROR.NOT_COMPATIBLE)
			{
				oParent.ShowSupport(oParent.GetString(R.string.device_not_compatible_support_message), 1, 
						oParent.GetString(R.string.device_not_compatible));
			}
		}
		
		@Override
		public void OnUpdate(String message)
		{
			txtFound.setText(message);
		}
		
		/**
		 * Touch stays locked and Connect disabled after a connection; the page switches to the
		 * second layout and the connection is reported through the host's trackEvent.
		 */
		@Override
		public void OnConnected()
		{		
			EnableTouch(false);
			layoutOne.setVisibility(View.GONE);
			layoutTwo.setVisibility(View.VISIBLE);
			
			progressError.setVisibility(View.GONE);
			
			oParent.trackEvent("DeviceGuide", "Setup BTConnected", "");
		}
	}
	
}
