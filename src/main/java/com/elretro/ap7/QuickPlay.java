/*
 * Turns touches on a touch pad into vibration patterns and sends them to a connected device
 * through one of two bound services, ServiceBLE or ServiceDevice, chosen by AppSettings.isBLE().
 * The touch listener appends "duration|interval" strings to a shared list. Every 500 ms, a Handler
 * runnable sends only the newest string and empties the list. Both services report connection
 * events to a single listener, which updates the signal icons, the blinking animation and the
 * tooltip text. Tapping the device area connects to the last stored device, or starts a scan when
 * there is none.
 */
package com.elretro.ap7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dto.dtoDevice;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;

import elretro.touchpad.TouchPad;

public class QuickPlay extends BaseActivity {

	private TouchPad mTouchPad;
	private AlphaAnimation mAnimAlpha;
	private Button btnBack;
	private ImageView imgBluetoothDeviceIcon, imgBluetoothSignalIcon;
	private LinearLayout linearLayoutBluetoothDevice;
	/**
	 * Filled by OnTouchPadListener.OnTouch and emptied by TouchPadHandler on the main thread;
	 * between two ticks, only the last entry is ever sent.
	 */
	private ArrayList<String> maPattern;
	private Handler mHandler;
	private TouchPadHandler mTouchPadRun;

	/**
	 * Both stay null until the matching onServiceConnected runs, and go back to null on
	 * disconnect; sentVibration dereferences whichever one AppSettings.isBLE() picks.
	 */
	private ServiceBLE svcBLE;
	private ServiceDevice svcDevice;
	private ServiceConnection mConnBLE, mConnDev;
	private BluetoothConnectionListener mConnectionListener;
	/**
	 * Text shown when the device area is tapped and the signal is not low; it is set while
	 * connecting and cleared on connect or on a plain disconnect.
	 */
	private String tooltipsMessage = null;
	/**
	 * Mirrors the drawable currently shown in imgBluetoothSignalIcon, so the click handler can
	 * detect signal levels 1 and 2; -1 until the first callback.
	 */
	private int btnConnectImageResource = -1;
	/**
	 * onReconnect is true between OnConnect and OnConnected; onConnect records that a connection
	 * succeeded. OnDisconnect uses both to decide on a tooltip.
	 */
	private boolean onReconnect = false, onConnect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_play);
		InitPage();
		BindService();
	}

	/**
	 * Each service is started as well as bound, so the unbind in onDestroy does not by itself stop
	 * them. The same BluetoothConnectionListener is registered with both services as soon as each
	 * binds.
	 */
	public void BindService() {
		mConnectionListener = new BluetoothConnectionListener();
		Intent ServiceBLE = new Intent(QuickPlay.this, ServiceBLE.class);
		Intent ServiceDevice = new Intent(QuickPlay.this, ServiceDevice.class);
		startService(ServiceBLE);
		startService(ServiceDevice);

		mConnBLE = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The cast requires the service to return its local binder class, so both services
				// must run in this process.
				ServiceBLE.ServiceBLEBinder binder = (ServiceBLE.ServiceBLEBinder) service;
				svcBLE = binder.getService();
				svcBLE.setOnConnectionCallBacks(mConnectionListener);
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				svcBLE = null;
			}
		};

		mConnDev = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceDevice.ServiceDeviceBinder binder = (ServiceDevice.ServiceDeviceBinder) service;
				svcDevice = binder.getService();
				svcDevice.setOnConnectionCallBacks(mConnectionListener);
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				svcDevice = null;
			}
		};

		bindService(ServiceBLE, mConnBLE, Context.BIND_AUTO_CREATE);
		bindService(ServiceDevice, mConnDev, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds every connection created by BindService, whether or not its service is currently
	 * connected.
	 */
	private void UnBindService() {
		if (mConnBLE != null)
			unbindService(mConnBLE);
		if (mConnDev != null)
			unbindService(mConnDev);
	}

	private void InitPage() {

		// The animation is configured in StartButtonAnimation each time it starts; the same
		// instance is cancelled and reset when the signal becomes steady.
		mAnimAlpha = new AlphaAnimation(1f, 0f);
		mTouchPadRun = new TouchPadHandler();
		mHandler = new Handler();

		btnBack = (Button) findViewById(R.id.btnBack);
		imgBluetoothDeviceIcon = (ImageView) findViewById(R.id.imgBluetoothDeviceIcon);
		imgBluetoothSignalIcon = (ImageView) findViewById(R.id.imgBluetoothSignalIcon);
		linearLayoutBluetoothDevice = (LinearLayout) findViewById(R.id.linearLayoutBluetoothDevice);

		ClickListener clistener = new ClickListener();

		btnBack.setOnClickListener(clistener);
		linearLayoutBluetoothDevice.setOnClickListener(clistener);

		mTouchPad = (TouchPad) findViewById(R.id.layoutTouchPad);

		// Three RGB colours are each given at three alpha levels, making nine entries: 35, 130 and
		// 70 for the first colour, 25, 40 and 55 for the second, and 25, 45 and 60 for the third.
		mTouchPad.SetParticleColors(new int[] { Color.argb(35, 39, 121, 130), Color.argb(130, 39, 121, 130), Color.argb(70, 39, 121, 130), Color.argb(25, 230, 230, 230), Color.argb(40, 230, 230, 230), Color.argb(55, 230, 230, 230), Color.argb(25, 107, 205, 240), Color.argb(45, 107, 205, 240), Color.argb(60, 107, 205, 240) });

		mTouchPad.SetParticleSize(10, 80);

		mTouchPad.SetBackgroundGradient(Color.argb(255, 0, 0, 0), Color.argb(255, 0, 0, 0));
		mTouchPad.SetOnTouchPadListener(new OnTouchPadListener());

		maPattern = new ArrayList<String>();
		// Starts the send loop; the first tick runs after 500 ms, and every later tick reposts
		// itself from TouchPadHandler.run.
		mHandler.postDelayed(mTouchPadRun, 500);

	}

	@Override
	public void onBackPressed() {
		// Sends "0|0", the same pattern a 1|6 touch is mapped to, at once (onDestroy ends the
		// send loop before its next tick), and clears the stored VibratePattern preference.
		sentVibration("0|0");
		appSettings.SetPreference("VibratePattern", "");
		super.onBackPressed();
	}

	/**
	 * Does nothing while either service is busy or connected; these checks are static, so they do
	 * not need the bindings. With no last device stored, ServiceBLE is asked to scan. Otherwise,
	 * the icon starts blinking and a connect action carrying the stored address goes to the
	 * service that matches dto.isBLE().
	 */
	private void ConnectDevice() {
		if (ServiceDevice.IsProcessing() || ServiceBLE.IsProcessing() || ServiceBLE.IsConnected() || ServiceDevice.IsConnected()) {
			return;
		}

		// Clears the stored pattern before any new connection attempt, the same way onBackPressed
		// does.
		appSettings.SetPreference("VibratePattern", "");
		dalDevice dal = new dalDevice(QuickPlay.this);
		dtoDevice dto = dal.GetLastDevice();

		if (dto == null) {
			Intent intent = new Intent(QuickPlay.this, ServiceBLE.class);
			intent.setAction("elretro.scan");
			startService(intent);
		} else {
			StartButtonAnimation();
			if (dto.isBLE()) {
				Intent intent = new Intent(QuickPlay.this, ServiceBLE.class);
				intent.setAction("elretro.connect");
				intent.putExtra("elretro.tag_address", dto.getAddress());
				startService(intent);
			} else {
				Intent intent = new Intent(QuickPlay.this, ServiceDevice.class);
				intent.setAction("elretro.connect");
				intent.putExtra("elretro.tag_address", dto.getAddress());
				startService(intent);
			}
		}
	}

	/**
	 * Fades the signal icon from fully visible to invisible over 400 ms, then back again, with no
	 * end. Calling it again restarts the same animation instance.
	 */
	private void StartButtonAnimation() {
		mAnimAlpha.setDuration(400);
		mAnimAlpha.setRepeatCount(Animation.INFINITE);
		mAnimAlpha.setRepeatMode(Animation.REVERSE);
		imgBluetoothSignalIcon.startAnimation(mAnimAlpha);
	}

	/**
	 * Sends only while either service reports a connection. The binding used is picked by
	 * AppSettings.isBLE(), so that binding must already be set.
	 */
	public void sentVibration(String pattern) {
		if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected()) {
			if (AppSettings.isBLE())
				svcBLE.BTVibeWithDuration(pattern);
			else
				svcDevice.BTVibeWithDuration(pattern);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// stop() makes a tick that is already running return early, and removeCallbacks drops the
		// tick that is queued, so no send happens after unbinding.
		if (mTouchPadRun != null) {
			mTouchPadRun.stop();
			mHandler.removeCallbacks(mTouchPadRun);
		}
		UnBindService();
	}

	private class OnTouchPadListener implements elretro.touchpad.OnTouchPadListener {

		@Override
		public void OnTouch(int duration, int interval) {
			Log.i("QuickPlay", duration + "|" + interval);

			// The interval is scaled by 50. For example, duration 3 and interval 2 give "3|100",
			// and duration 1 with interval 6 gives "1|300", which becomes "0|0".
			String pattern = duration + "|" + interval * 50;
			if (pattern.equals("1|300"))
				pattern = "0|0";

			maPattern.add(pattern);
		}

	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == btnBack) {
				onBackPressed();
			} else if (v == linearLayoutBluetoothDevice) {
				ConnectDevice();

				// Signal levels 1 and 2 (RSSI of -80 or lower) override any pending message with
				// the low-signal hint. Otherwise, a message such as "connecting" is shown if one
				// is set.
				if (btnConnectImageResource == R.drawable.icon_signal_1 || btnConnectImageResource == R.drawable.icon_signal_2) {
					Tooltips(linearLayoutBluetoothDevice, GetString(R.string.low_signal));
				} else if (tooltipsMessage != null) {
					// Show tooltips text
					Tooltips(linearLayoutBluetoothDevice, tooltipsMessage);
				}
			}
		}
	}

	private class BluetoothConnectionListener extends CustomInterface.OnConnectionCallBacks {

		@Override
		public void OnConnect() {
			imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
			imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_searching);
			btnConnectImageResource = R.drawable.icon_signal_searching;
			tooltipsMessage = getString(R.string.connecting);
			StartButtonAnimation();
			onReconnect = true;
		}

		@Override
		public void OnConnected() {
			mAnimAlpha.cancel();
			mAnimAlpha.reset();
			imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
			imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_4);
			btnConnectImageResource = R.drawable.icon_signal_4;
			Tooltips(linearLayoutBluetoothDevice, GetString(R.string.connected));
			onConnect = true;
			onReconnect = false;
			tooltipsMessage = null;
		}

		@Override
		public void OnDisconnect() {

			imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
			imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_disconnect);
			btnConnectImageResource = R.drawable.icon_signal_disconnect;
			// Shows the "disconnected" tooltip only when a connection had succeeded and a new
			// OnConnect came afterwards without a matching OnConnected. In every other case, the
			// pending message is dropped.
			if (onConnect && onReconnect) {
				Tooltips(linearLayoutBluetoothDevice, GetString(R.string.disconnected));
				onConnect = false;
			} else {
				tooltipsMessage = null;
			}
			onReconnect = false;
		}

		@Override
		public void OnError(String errorMessage, ServiceBLE.CALLBACK_ERROR Error) {
			imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
			imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_disconnect);
			btnConnectImageResource = R.drawable.icon_signal_disconnect;

			mAnimAlpha.cancel();
			mAnimAlpha.reset();
		}

		@Override
		public void OnRSSIUpdate(int RSSI) {
			// The bounds are strict: -60 gives level 4, exactly -68 gives level 3, -85 gives level
			// 2 and -90 gives level 1. Only levels 1 and 2 make the icon blink.
			if (RSSI > -68) {
				imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
				imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_4);
				btnConnectImageResource = R.drawable.icon_signal_4;
				mAnimAlpha.cancel();
				mAnimAlpha.reset();
			} else if (RSSI > -80) {
				imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
				imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_3);
				btnConnectImageResource = R.drawable.icon_signal_3;
				mAnimAlpha.cancel();
				mAnimAlpha.reset();
			} else if (RSSI > -88) {
				imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
				imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_2);
				btnConnectImageResource = R.drawable.icon_signal_2;
				StartButtonAnimation();
			} else {
				imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
				imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_1);
				btnConnectImageResource = R.drawable.icon_signal_1;
				StartButtonAnimation();
			}
		}

	}

	/**
	 * Self-rescheduling send loop that runs on mHandler's thread; the run flag lets onDestroy stop
	 * it even when a tick has already been dequeued.
	 */
	private class TouchPadHandler implements Runnable {
		private boolean run = true;

		public void stop() {
			run = false;
		}

		@Override
		public void run() {
			if (!run)
				return;

			try {
				// If three touches arrive within one 500 ms window, only the third pattern is
				// sent, and the other two are discarded by clear().
				if (maPattern.size() > 0) {
					String pattern = maPattern.get(maPattern.size() - 1);
					sentVibration(pattern);

					maPattern.clear();
				}

				// The repost is inside the try block, so an exception thrown earlier in the tick
				// is caught below and no further tick is scheduled.
				mHandler.postDelayed(mTouchPadRun, 500);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Function to show the information inside tooltips
	 */
	public void Tooltips(View anchor, String text) {
		// Close on Tap
		Tooltip.Gravity gravity = Tooltip.Gravity.BOTTOM;
		// Every tooltip uses the same id, 101, and is anchored below the given view, with an
		// arrow, no overlay and a maximum width of 600.
		Tooltip.make(this, new Tooltip.Builder(101).anchor(anchor, gravity).closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 2000).activateDelay(9).showDelay(4).text(text).maxWidth(600).withArrow(true).withOverlay(false).build()).show();

	}
}
