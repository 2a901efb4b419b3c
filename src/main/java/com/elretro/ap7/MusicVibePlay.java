/*
 * Plays a music track through a bound vibe-play service and turns it into vibration patterns sent
 * to a Bluetooth device. The screen also shows title, artist, cover, a seek bar and a timer that
 * refresh each second. onCreate sets up the views, then starts and binds four services. When the
 * vibe-play connection arrives, it either prepares the track named in the extras or rebuilds the
 * screen from the track the service already holds. Patterns come from two sources: touch pad
 * events queued in maPattern and flushed every 500 ms, and waveform captures that step a level
 * between 1 and 5. Bluetooth callbacks drive the signal icons and tooltips, and the save dialog
 * copies the track into the music folder and records it.
 */
package com.elretro.ap7;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dto.dtoDevice;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.service.ServicePlay;
import com.elretro.ap7.service.ServiceVibePlay;
import com.elretro.ap7.util.Analytics;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicVibePlay extends BaseActivity implements CustomInterface.interfaceTouchPad {

	/**
	 * Pixel heights read from dimension resources in InitPage; TriggerAnimation compares the panel
	 * height against their midpoint to choose which one to head for.
	 */
	private int MAX_LAYOUT_HEIGHT;
	private int MIN_LAYOUT_HEIGHT;

	// ===========================================================
	// FIELD FOR UI
	// ===========================================================
	private Analytics analytics;

	/**
	 * Collapsible panel that holds most of the player controls, so most lookups in InitPage search
	 * inside it rather than the whole activity.
	 */
	private PlayScreenView mPlayView;

	private ImageView imgBluetoothDeviceIcon;
	private ImageView imgBluetoothSignalIcon;
	private LinearLayout linearLayoutBluetoothDevice;

	private Button btnBack;
	private ImageView imgCover;
	/**
	 * Touch surface whose events are turned into pattern strings and queued in maPattern.
	 */
	private elretro.touchpad.TouchPad mTouchPad;

	private LinearLayout layoutExtra;
	private ImageButton btnAuto;
	private ImageButton btnFoward;
	private ImageButton btnRewind;
	private ImageButton btnPlay;
	private ImageButton btnLike;
	private LinearLayout layoutContent;

	private RelativeLayout layoutSeekBar;
	private SeekBar seekBarPlayer;
	private TextView txtTitle;
	private TextView txtArtist;

	private TextView txtTimer;
	private TextView txtTotalTimer;
	private Chronometer chronoTimer;
	private Button btnSave;
	private RelativeLayout layoutDetail;
	private Visualizer mVisualizer;

	// ===========================================================
	// CONSTANT FOR UI
	// ===========================================================
	private int ANIMATION_DURATION = 300;
	/**
	 * Java runs field initializers in order, so ANIMATION_DURATION is already 300 here and
	 * FRAME_PER_DELAY becomes 300 / 15 = 20, the divisor TriggerAnimation uses.
	 */
	private int DELAY = 15;
	private int FRAME_PER_DELAY = ANIMATION_DURATION / DELAY;
	/**
	 * Latest FFT capture, stored by updateFFT and returned by getFFT.
	 */
	public byte[] fft;

	private int mnTimer;

	// ===========================================================
	// SERVICE
	// ===========================================================
	private ServiceBLE svcBLE;
	/**
	 * Each service field stays null until its connection callback runs and is set back to null on
	 * disconnect, so calls made before binding completes reach a null reference.
	 */
	private ServiceDevice svcDevice;
	private ServicePlay svcPlay;
	private ServiceVibePlay svcVibePlay;

	// ===========================================================

	private int mnTenMargin;
	/**
	 * A single fade animation shared by StartButtonAnimation and the connection callbacks, so
	 * cancel and reset on it stop the signal icon from blinking.
	 */
	private AlphaAnimation mAnimAlpha;
	/**
	 * One listener instance registered with both svcBLE and svcDevice, so both transports update
	 * the same icons and flags.
	 */
	private BluetoothConnectionListener mConnectionListener;

	/**
	 * Pattern strings queued by the touch pad callbacks; TouchPadHandler sends only the newest one
	 * every 500 ms and discards the rest.
	 */
	private ArrayList<String> maPattern;
	/**
	 * Carries the repeating seek bar refresh and the touch pad poll; onDestroy clears every
	 * callback on it, which ends both loops.
	 */
	private Handler mHandler;
	/**
	 * Posts AnimRunnable for the panel snap in TriggerAnimation.
	 */
	private Handler mHandler2;

	/**
	 * Positions of the panel's children, plus the play button's scale under SCALE, recorded once
	 * by the first PrepareDragging call.
	 */
	private HashMap<VIEW_TAG, CustomPoint> mMap;
	private TouchPadHandler mTouchPadRun;

	private boolean mbEnableDrag;
	/**
	 * Guards the one-time capture in PrepareDragging; once true, the recorded positions are never
	 * refreshed.
	 */
	private boolean mbInit;

	private boolean mbIsAnimating;
	private float mnDragY;
	/**
	 * Per-frame height step computed by TriggerAnimation; AnimRunnable only looks at its sign to
	 * pick the end state.
	 */
	private float mnHeightDiff;
	private float mnInitialHeight;

	// ===========================================================
	// FIELD OF PLAY SCREEN
	// ===========================================================
	private String music_path = null;
	/**
	 * Local player whose current position updateWAVE reads to detect a new second; play, pause and
	 * seek requests go to svcVibePlay instead.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Mirrors the service's pause state; it is written by the play button, by the vibe-play
	 * listener and by the sync done at bind time.
	 */
	private boolean mPause = false;
	/**
	 * When true, waveform captures drive vibration; btnAuto toggles it and pushes the value to the
	 * service.
	 */
	private boolean mbAuto;

	/**
	 * Track length in whole seconds, shown in txtTotalTimer and stored with a saved track.
	 */
	private int duration;
	private Bundle extra;
	private String title;
	private String artist;
	private String imgPath;
	/**
	 * Normalized amplitude from the previous waveVibrate call; the next reading is compared
	 * against it to move vibrateLevel.
	 */
	private float amplitude = 0;
	private Vibrator vibrator;

	private boolean soundWaveChecking = true;
	/**
	 * Second-of-minute (0 to 59) last handled by updateWAVE, used to act at most once per second.
	 */
	private int tempSeconds = 0;
	private boolean pauseChecking = true;
	// ===========================================================
	private int vibrateLevel = 3;
	private float minAmp = 0;

	/**
	 * Drawable of the last signal state set by a connection callback, or -1 before any callback;
	 * the click handler uses it to pick a tooltip.
	 */
	private int btnConnectImageResource = -1;
	/**
	 * Message shown when the Bluetooth area is tapped and the signal isn't low; null means no
	 * tooltip is shown.
	 */
	private String tooltipsMessage = null;
	/**
	 * Together with onConnect, decides whether a disconnect shows the disconnected tooltip: it is
	 * shown only after a connection was made and a new connect attempt has since begun.
	 */
	private boolean onReconnect = false;
	private boolean onConnect = false;

	/**
	 * Value of the "sample" extra; non-zero shows the save button and hides the Bluetooth area,
	 * and 1 makes leaving the screen shut down the vibe-play service.
	 */
	private int sampleNum = 0;
	/**
	 * Ensures svcVibePlay.onDestroy runs at most once, whether back is pressed, finish is called,
	 * or both.
	 */
	private boolean mbVibeClosed = false;

	/**
	 * Kept as fields so UnBindService can unbind each one in onDestroy.
	 */
	private ServiceConnection mConnPlay;
	private ServiceConnection mConnBLE;
	private ServiceConnection mConnDev;
	private ServiceConnection mConnVibePlay;

	/**
	 * Set once a save succeeds; onBackPressed then reports "true" under the savedMessage extra.
	 */
	private String savedMessage = null;

	/**
	 * Runs once per TriggerAnimation call and jumps straight to the end state chosen by the sign
	 * of mnHeightDiff; a zero step leaves the state as it was and only relayouts and clears
	 * mbIsAnimating.
	 */
	private Runnable AnimRunnable = new Runnable() {

		@Override
		public void run() {

			// A negative step means the panel is collapsing, so drag state is reset before the
			// minimum state is applied.
			if (mnHeightDiff < 0) {
				mPlayView.PrepareDragging();
				mPlayView.SetEndMINState();
			} else if (mnHeightDiff > 0) {
				mPlayView.SetEndMAXState();
			}

			mPlayView.requestLayout();
			mbIsAnimating = false;

			// Drops any pending copy of this runnable from mHandler; the current run is posted
			// through mHandler2.
			mHandler.removeCallbacks(this);
		}

	};

	/**
	 * extra is read before BindService because the vibe-play connection compares extra's "path"
	 * with the service's loaded track.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fantasy_play);
		extra = this.getIntent().getExtras();

		// Views must exist before binding, since the connection callbacks set btnPlay images and
		// fill the text fields.
		InitPage();
		BindService();
	}

	/**
	 * Each service is started as well as bound, so it keeps running independently of this binding;
	 * the four connection callbacks then arrive later on the main thread in any order.
	 */
	public void BindService() {
		mConnectionListener = new BluetoothConnectionListener();

		Intent intentPlayService = new Intent(this, ServicePlay.class);
		Intent intentBLEService = new Intent(this, ServiceBLE.class);
		Intent intentDeviceService = new Intent(this, ServiceDevice.class);
		Intent intentVibePlayService = new Intent(this, ServiceVibePlay.class);

		startService(intentPlayService);
		startService(intentBLEService);
		startService(intentDeviceService);
		startService(intentVibePlayService);

		mConnPlay = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				svcPlay = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// If the play service still holds a current fantasy, it is closed as soon as the
				// connection arrives.
				svcPlay = ((ServicePlay.PlayBinder) service).getService();

				if (svcPlay.getCurrentFantasy() != null)
					svcPlay.Close();

			}
		};

		mConnBLE = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				svcBLE = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				svcBLE = ((ServiceBLE.ServiceBLEBinder) service).getService();

				// Same listener as the device service, so either transport updates the shared
				// Bluetooth UI.
				svcBLE.setOnConnectionCallBacks(mConnectionListener);

			}
		};

		mConnDev = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				svcDevice = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				svcDevice = ((ServiceDevice.ServiceDeviceBinder) service).getService();

				svcDevice.setOnConnectionCallBacks(mConnectionListener);

			}
		};

		mConnVibePlay = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				svcVibePlay = null;

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				svcVibePlay = ((ServiceVibePlay.PlayVibeBinder) service).getService();
				// The listener is attached before the pause state is read below, so later play and
				// pause events also update btnPlay.
				svcVibePlay.setOnVibePlayerListener(new ServicePlayListener());

				// A service with no track, or a different one, gets the extras' track prepared;
				// for example, returning to the same path keeps playback going and only rebuilds
				// the UI via reloadMusicPlayer.
				if (svcVibePlay.getMusic_path() == null
						|| !svcVibePlay.getMusic_path().equals(
								extra.getString("path"))) {
					MusicPlayer();
				} else {
					reloadMusicPlayer();
				}

				// sync the play button with the service's pause state
				if (svcVibePlay.getPause()) {
					// Clears the stored vibrate pattern, as every pause path in this class does.
					appSettings.SetPreference("VibratePattern", "");
					mPause = true;
					btnPlay.setImageResource(R.drawable.btn_play);
				} else {
					mPause = false;
					btnPlay.setImageResource(R.drawable.btn_pause);
				}
			}
		};

		// BIND_AUTO_CREATE creates a service if needed; sentVibration and the click handlers
		// depend on these fields being filled by the callbacks.
		bindService(intentPlayService, mConnPlay, Context.BIND_AUTO_CREATE);
		bindService(intentBLEService, mConnBLE, Context.BIND_AUTO_CREATE);
		bindService(intentDeviceService, mConnDev, Context.BIND_AUTO_CREATE);
		bindService(intentVibePlayService, mConnVibePlay,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Every connection that BindService created is unbound, whether or not it has connected.
	 */
	private void UnBindService() {
		if (mConnPlay != null)
			unbindService(mConnPlay);

		if (mConnBLE != null)
			unbindService(mConnBLE);

		if (mConnDev != null)
			unbindService(mConnDev);

		if (mConnVibePlay != null)
			unbindService(mConnVibePlay);

	}

	/**
	 * Sets up flags, helpers, view references, touch pad styling, listeners and dimension values;
	 * mbAuto starts true, so waveform-driven vibration is on by default.
	 */
	private void InitPage() {
		analytics = new Analytics(this);
		mbInit = false;
		mbIsAnimating = false;
		mbAuto = true;
		PAGENAME = "MusicVibePlay";

		// PAGENAME was just set to a non-empty name, so the page view is always tracked here.
		if (PAGENAME.length() > 0) {
			analytics.trackPageView("/" + PAGENAME);
		}

		// Fades from fully visible to invisible; StartButtonAnimation adds the timing and repeat
		// that turn it into a blink.
		mAnimAlpha = new AlphaAnimation(1.0f, 0.0f);
		mMap = new HashMap<VIEW_TAG, CustomPoint>();
		maPattern = new ArrayList<String>();
		mTouchPadRun = new TouchPadHandler();
		mHandler = new Handler();
		mHandler2 = new Handler();

		mPlayView = (PlayScreenView) findViewById(R.id.layoutPlayView);

		btnBack = (Button) findViewById(R.id.btnBack2);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnPlay = (ImageButton) mPlayView.findViewById(R.id.btnPlay);
		txtTitle = (TextView) mPlayView.findViewById(R.id.txtTitle);
		txtArtist = (TextView) mPlayView.findViewById(R.id.txtArtist);

		imgCover = (ImageView) mPlayView.findViewById(R.id.imgCover);

		seekBarPlayer = (SeekBar) mPlayView.findViewById(R.id.seekBarPlayer);
		txtTotalTimer = (TextView) mPlayView.findViewById(R.id.txtTotalTimer);
		chronoTimer = (Chronometer) mPlayView.findViewById(R.id.chronoTimer);

		btnFoward = (ImageButton) mPlayView.findViewById(R.id.btnFoward);
		btnRewind = (ImageButton) mPlayView.findViewById(R.id.btnRewind);

		mTouchPad = (elretro.touchpad.TouchPad) findViewById(R.id.layoutTouchPad);
		imgBluetoothDeviceIcon = (ImageView) findViewById(R.id.imgBluetoothDeviceIcon);
		imgBluetoothSignalIcon = (ImageView) findViewById(R.id.imgBluetoothSignalIcon);
		layoutExtra = (LinearLayout) findViewById(R.id.layoutExtra);
		layoutSeekBar = (RelativeLayout) mPlayView
				.findViewById(R.id.layoutSeekBar);
		layoutContent = (LinearLayout) mPlayView
				.findViewById(R.id.layoutContent);
		layoutDetail = (RelativeLayout) mPlayView
				.findViewById(R.id.layoutDetail);
		linearLayoutBluetoothDevice = (LinearLayout) findViewById(R.id.linearLayoutBluetoothDevice);
		btnAuto = (ImageButton) mPlayView.findViewById(R.id.btnAuto);
		btnLike = (ImageButton) mPlayView.findViewById(R.id.btnLike);
		btnLike.setVisibility(View.GONE);
		btnAuto.setVisibility(View.VISIBLE);

		// Nine ARGB particle colors: three alpha levels for each of three base tints.
		mTouchPad.SetParticleColors(new int[] {

		Color.argb(35, 39, 121, 130), Color.argb(130, 39, 121, 130),
				Color.argb(70, 39, 121, 130), Color.argb(25, 230, 230, 230),
				Color.argb(40, 230, 230, 230), Color.argb(55, 230, 230, 230),
				Color.argb(25, 107, 205, 240), Color.argb(45, 107, 205, 240),
				Color.argb(60, 107, 205, 240)

		});

		mTouchPad.SetParticleSize(10, 80);
		mTouchPad.SetBackgroundGradient(Color.argb(255, 0, 0, 0),
				Color.argb(255, 0, 0, 0));
		mTouchPad.SetOnTouchPadListener(new OnTouchPadListener());

		// getDimension returns pixels as a float, so the cast truncates any fraction.
		MAX_LAYOUT_HEIGHT = (int) mPlayView.getContext().getResources()
				.getDimension(R.dimen.playscreenview_max_height);
		MIN_LAYOUT_HEIGHT = (int) mPlayView.getContext().getResources()
				.getDimension(R.dimen.playscreenview_min_height);
		mnTenMargin = (int) mPlayView.getContext().getResources()
				.getDimension(R.dimen.playscreenview_ten_margin);
		imgCover.setImageResource(R.drawable.img_fantasy);

		ClickListener onClickListener = new ClickListener();
		btnAuto.setOnClickListener(onClickListener);
		btnBack.setOnClickListener(onClickListener);
		btnSave.setOnClickListener(onClickListener);
		btnPlay.setOnClickListener(onClickListener);
		btnFoward.setOnClickListener(onClickListener);
		btnRewind.setOnClickListener(onClickListener);
		layoutExtra.setOnClickListener(onClickListener);
		linearLayoutBluetoothDevice.setOnClickListener(onClickListener);

		seekBarPlayer.setOnSeekBarChangeListener(new SeekBarListener());

		// Radius in pixels of the radial background gradient.
		float distance = 250f;

		// Delayed one second so the touch pad has been laid out; before measuring,
		// getMeasuredWidth and getMeasuredHeight return 0 and the gradient would be centered at
		// the corner.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				RadialGradient radialGradient = new RadialGradient(
						mTouchPad.getMeasuredWidth() / 2,
						mTouchPad.getMeasuredHeight() / 2, distance,
						Color.argb(180, 39, 121, 130), Color.argb(255, 0, 0, 0),
						Shader.TileMode.CLAMP);
				Paint paint = new Paint();
				paint.setDither(true);
				paint.setShader(radialGradient);
				mTouchPad.SetBackgroundPaint(paint);
			}
		}, 1000);

	}

	/**
	 * Rebuilds the screen from the service's state for a track it already holds, without preparing
	 * it again.
	 */
	private void reloadMusicPlayer() {

		if (extra != null) {
			sampleNum = extra.getInt("sample");
		}
		if (sampleNum != 0) {
			btnSave.setVisibility(View.VISIBLE);
			linearLayoutBluetoothDevice.setVisibility(View.GONE);
		}
		title = svcVibePlay.getName();
		music_path = svcVibePlay.getMusic_path();
		txtTitle.setText(title);
		// Durations come in milliseconds and are cut to whole seconds, e.g. 245900 ms gives 245,
		// shown as "04:05".
		seekBarPlayer.setMax(svcVibePlay.getMediaPlayerDuration() / 1000);
		duration = svcVibePlay.getMediaPlayerDuration() / 1000;
		txtTotalTimer.setText(ParseTimeToString(duration));

		if (svcVibePlay.getAlbumImage() != null
				&& !svcVibePlay.getAlbumImage().equals("")) {
			imgPath = svcVibePlay.getAlbumImage();
			Drawable d = Drawable.createFromPath(imgPath);
			imgCover.setImageDrawable(d);

		}
		if (svcVibePlay.getArtist() != null) {
			artist = svcVibePlay.getArtist();
			if (!artist.equals("<unknown>"))
				txtArtist.setText(artist);
			else
				txtArtist.setText("Unknown artist");
		}

		// refresh the seek bar and timer every second
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The service can disconnect between ticks, so the position is read only while it
				// is bound; the loop keeps going either way.
				if (svcVibePlay != null) {
					int currentPosition = svcVibePlay
							.getMediaPlayerCurrentDuration() / 1000;
					seekBarPlayer.setProgress(currentPosition);
					chronoTimer.setText(ParseTimeToString(currentPosition));
				}
				// Reposts itself every second until onDestroy clears mHandler.
				mHandler.postDelayed(this, 1000);
			}
		});

		// Starts the touch pad poll, which then reposts itself every 500 ms.
		mHandler.postDelayed(mTouchPadRun, 500);
		Connect();

		// The auto icon follows the service's flag, not the local mbAuto.
		if (!svcVibePlay.getMbAuto()) {
			btnAuto.setImageResource(R.drawable.icon_auto2);

		} else {
			btnAuto.setImageResource(R.drawable.icon_auto1);
		}
	}

	/**
	 * Copies the extras' name, artist, cover and sample number into the service, then asks it to
	 * prepare the track.
	 */
	private void MusicPlayer() {

		if (extra != null) {
			music_path = extra.getString("path");
			sampleNum = extra.getInt("sample");
			svcVibePlay.setSampleNumber(sampleNum);
			svcVibePlay.setName(extra.getString("name"));
			title = extra.getString("name");
			txtTitle.setText(title);

			if (extra.getString("albumImage") != null
					&& !extra.getString("albumImage").equals("")) {
				svcVibePlay.setAlbumImage(extra.getString("albumImage"));
				imgPath = extra.getString("albumImage");
				Drawable d = Drawable.createFromPath(imgPath);
				imgCover.setImageDrawable(d);

			}
			if (extra.getString("artist") != null) {
				svcVibePlay.setArtist(extra.getString("artist"));
				artist = extra.getString("artist");
				if (!artist.equals("<unknown>"))
					txtArtist.setText(artist);
				else
					txtArtist.setText("Unknown artist");
			}

			// On failure the method returns right after the alert, so the seek bar range, the
			// refresh loop, the touch pad poll and Connect are not started.
			if (!svcVibePlay.prepareVibe(music_path)) {
				ShowAlert(getString(R.string.error),
						getString(R.string.fail_to_load_music));
				return;
			}
		}
		if (sampleNum != 0) {
			btnSave.setVisibility(View.VISIBLE);
			linearLayoutBluetoothDevice.setVisibility(View.GONE);
		}

		seekBarPlayer.setMax(svcVibePlay.getMediaPlayerDuration() / 1000);
		duration = svcVibePlay.getMediaPlayerDuration() / 1000;
		txtTotalTimer.setText(ParseTimeToString(duration));

		// refresh the seek bar and timer every second
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (svcVibePlay != null) {
					int currentPosition = svcVibePlay
							.getMediaPlayerCurrentDuration() / 1000;
					seekBarPlayer.setProgress(currentPosition);
					chronoTimer.setText(ParseTimeToString(currentPosition));
				}
				mHandler.postDelayed(this, 1000);
			}
		});

		mHandler.postDelayed(mTouchPadRun, 500);
		Connect();
	}

	private void ConnectDevice() {

		// Nothing is done while either service is busy or already connected, so repeated taps
		// don't start overlapping attempts.
		if (ServiceDevice.IsProcessing() || ServiceBLE.IsProcessing())
			return;

		if (ServiceBLE.IsConnected() || ServiceDevice.IsConnected())
			return;
		appSettings.SetPreference("VibratePattern", "");

		dtoDevice mDevice = new dalDevice(this).GetLastDevice();

		Intent intent;
		// With no stored device a scan is requested; otherwise the icon blinks and a connect
		// request with the saved address goes to the BLE or classic service, depending on the
		// device type.
		if (mDevice == null) {
			intent = new Intent(this, ServiceBLE.class);
			intent.setAction("elretro.scan");
			this.startService(intent);
		} else {
			StartButtonAnimation();
			if (mDevice.isBLE()) {
				intent = new Intent(this, ServiceBLE.class);
				intent.setAction("elretro.connect");
				intent.putExtra("elretro.tag_address", mDevice.getAddress());
				this.startService(intent);
			} else {
				intent = new Intent(this, ServiceDevice.class);
				intent.setAction("elretro.connect");
				intent.putExtra("elretro.tag_address", mDevice.getAddress());
				this.startService(intent);
			}
		}
	}

	private void StartButtonAnimation() {
		// A 400 ms fade repeated forever in reverse makes one full blink every 800 ms.
		mAnimAlpha.setDuration(400);
		mAnimAlpha.setRepeatCount(Animation.INFINITE);
		mAnimAlpha.setRepeatMode(Animation.REVERSE);
		imgBluetoothSignalIcon.startAnimation(mAnimAlpha);
	}

	// ===========================================================
	// EVENT OF PLAY SCREEN
	// ===========================================================
	public void setFFT(MediaPlayer mp) {
		// The Visualizer attaches to the player's audio session; capture size and listener are set
		// while it is disabled, since the capture size can only be changed in that state.
		int id = mp.getAudioSessionId();

		mVisualizer = new Visualizer(id);
		mVisualizer.setEnabled(false);
		// Index 1 of the capture size range is the largest size supported.
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		mVisualizer
				.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
					@Override
					public void onWaveFormDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {

						// Waveform captures drive vibration only while playing and in auto mode;
						// FFT data is stored regardless.
						if (!mPause && mbAuto) {
							updateWAVE(bytes);
						}

					}

					@Override
					public void onFftDataCapture(Visualizer visualizer,
							byte[] bytes, int samplingRate) {
						updateFFT(bytes);
					}
				}, Visualizer.getMaxCaptureRate(), true, true);
		mVisualizer.setEnabled(true);
	}

	public void updateFFT(byte[] fft) {
		this.fft = fft;
	}

	public byte[] getFFT() {
		return fft;
	}

	// waveform
	public byte[] wave;

	/**
	 * Throttles vibration updates to one per distinct second of playback, taken as seconds modulo
	 * 60; for example, 61500 ms gives second 1, and any later capture still at second 1 returns
	 * early.
	 */
	public void updateWAVE(byte[] wave) {
		this.wave = wave;

		int second = (int) ((mMediaPlayer.getCurrentPosition() / 1000) % 60);
		// Any int modulo 1 is 0, and soundWaveChecking is set true just before the test, so every
		// new second reaches waveVibrate.
		int mod = second % 1;

		if (second == tempSeconds) {
			return;
		}
		tempSeconds = second;
		soundWaveChecking = true;
		if (mod == 0 && soundWaveChecking) {

			waveVibrate();
			soundWaveChecking = false;

		}

	}

	public byte[] getWAVE() {
		return wave;
	}

	/**
	 * Requires wave to be set; updateWAVE stores it before calling here.
	 */
	public void waveVibrate() {
		float totalAbove = 0;
		// 128 is maximum value
		for (int i = 0; i < wave.length - 1; i++) {
			totalAbove += Math.abs(wave[i]);
		}

		// Mean absolute value scaled to about 0..1; e.g. 1024 bytes with every summed term 64 give
		// 65472 / 131072, about 0.4995.
		float amp = totalAbove / (wave.length * 128);

		// A louder reading steps the level down toward 1 and a quieter one steps it up toward 5,
		// and the level is sent as "level|100"; e.g. level 3 with amplitude rising from 0.30 to
		// 0.42 sends "2|100". Equal readings send the stop pattern instead, and since amplitude
		// starts at 0, the first non-silent reading counts as a rise.
		if (amp == amplitude) {
			StopVibe();
			pauseChecking = false;
		} else if (amp > amplitude) {
			if (vibrateLevel > 1) {
				vibrateLevel -= 1;
			}
			sentVibration(vibrateLevel + "|100");
			pauseChecking = true;
		} else if (amp < amplitude) {
			if (vibrateLevel < 5) {
				vibrateLevel += 1;
			}
			sentVibration(vibrateLevel + "|100");
			pauseChecking = true;
		}
		amplitude = amp;
	}

	private void StopVibe() {
		Log.i("STOP", "stop");
		// "0|0" is the stop pattern also produced by the touch pad handlers.
		sentVibration("0|0");
	}

	// ============================
	// EVENT ON TOUCH PAD
	// ============================

	@Override
	public void OnUpdateTouchPadListener(String vibratePad, String duration) {

		// Builds "pad|duration" and replaces "1|300" with the stop pattern "0|0"; the message is
		// only queued, and TouchPadHandler sends it later.
		String message = vibratePad + "|" + duration;

		if (message.equals("1|300")) {
			message = "0|0";
		}

		maPattern.add(message);

	}

	/**
	 * Unlike ConnectDevice, this neither checks for a busy or connected service nor scans or
	 * blinks; with no stored device it does nothing.
	 */
	private void Connect() {
		dtoDevice mDevice = new dalDevice(this).GetLastDevice();
		if (mDevice != null) {
			Intent intent;
			if (mDevice.isBLE()) {
				intent = new Intent(this, ServiceBLE.class);
				intent.setAction("elretro.connect");
				intent.putExtra("elretro.tag_address", mDevice.getAddress());
				this.startService(intent);
			} else {
				intent = new Intent(this, ServiceDevice.class);
				intent.setAction("elretro.connect");
				intent.putExtra("elretro.tag_address", mDevice.getAddress());
				this.startService(intent);
			}
		}
	}

	/**
	 * Polling runnable posted on mHandler; each run sends the newest queued pattern, empties the
	 * queue and reposts itself after 500 ms.
	 */
	private class TouchPadHandler implements Runnable {

		private boolean run = true;

		public void stop() {
			run = false;
		}

		@Override
		public void run() {
			// After stop(), a run neither sends nor reposts, which ends the loop even if a post is
			// still pending.
			if (run) {
				try {

					String mVibrate;
					if (maPattern.size() > 0) {
						mVibrate = maPattern.get(maPattern.size() - 1);
						sentVibration(mVibrate);
						maPattern.clear();
					}

					// Running this thread after 500 milliseconds
					mHandler.postDelayed(mTouchPadRun, 500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Formats seconds as mm:ss, adding an hh: prefix only when hours is non-zero; e.g. 65 gives
	 * "01:05" and 3725 gives "01:02:05".
	 */
	private String ParseTimeToString(int duration) {
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		int seconds = duration % 60;

		String mTime = (minutes < 10 ? "0" : "") + minutes + ":";
		mTime += (seconds < 10 ? "0" : "") + seconds;

		if (hours != 0)
			mTime = (hours < 10 ? "0" : "") + hours + ":" + mTime;

		return mTime;
	}

	/**
	 * Step sizes use integer division before being stored as a float; e.g. with MIN 200, MAX 600
	 * and height 300, 300 is below the 400 midpoint and the step is (600 - 300) / 20 = 15.
	 */
	public void TriggerAnimation() {
		mbIsAnimating = true;
		PrepareDragging();

		int mnHeight = mPlayView.getLayoutParams().height;

		// below the midpoint: expand towards max height, else collapse towards min height
		if (mnHeight < ((MAX_LAYOUT_HEIGHT - MIN_LAYOUT_HEIGHT) / 2)
				+ MIN_LAYOUT_HEIGHT) {
			mnHeightDiff = (MAX_LAYOUT_HEIGHT - mnHeight) / FRAME_PER_DELAY;
		} else {
			mnHeightDiff = (MIN_LAYOUT_HEIGHT - mnHeight) / FRAME_PER_DELAY;
		}

		// Posting lets AnimRunnable run on the main thread after the current click handling
		// returns.
		mHandler2.post(AnimRunnable);
	}

	/**
	 * Resets the drag start to the panel's current height; on the first call it also records each
	 * child's position and the play button's scale, which later calls keep.
	 */
	private void PrepareDragging() {
		mnInitialHeight = mPlayView.getHeight();
		mnDragY = 0;
		mbEnableDrag = true;

		if (!mbInit) {
			mMap.put(VIEW_TAG.DETAILS, new CustomPoint(layoutDetail.getX(),
					layoutDetail.getY()));
			mMap.put(VIEW_TAG.CONTENT, new CustomPoint(layoutContent.getX(),
					layoutContent.getY()));
			mMap.put(VIEW_TAG.SEEKBAR, new CustomPoint(layoutSeekBar.getX(),
					layoutSeekBar.getY()));
			mMap.put(VIEW_TAG.BTNPLAY,
					new CustomPoint(btnPlay.getX(), btnPlay.getY()));
			mMap.put(VIEW_TAG.BTNBACK,
					new CustomPoint(btnBack.getX(), btnBack.getY()));
			mMap.put(VIEW_TAG.BTNFF, new CustomPoint(btnFoward.getX(),
					btnFoward.getY()));
			mMap.put(VIEW_TAG.BTNREW, new CustomPoint(btnRewind.getX(),
					btnRewind.getY()));
			mMap.put(VIEW_TAG.SCALE, new CustomPoint(btnPlay.getScaleX(),
					btnPlay.getScaleY()));

			mbInit = true;
		}
	}

	@Override
	public void onBackPressed() {
		// The stored vibrate pattern is cleared 500 ms later on a new handler, independent of
		// mHandler, which onDestroy clears.
		new Handler().postDelayed(new Runnable() {
			public void run() {

				appSettings.SetPreference("VibratePattern", "");
			}
		}, 500);
		// The result is always RESULT_OK, with savedMessage set to the string "true" after a
		// successful save and "false" otherwise.
		if (savedMessage != null) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("savedMessage", "true");
			setResult(RESULT_OK, returnIntent);
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("savedMessage", "false");
			setResult(RESULT_OK, returnIntent);
		}
		// For sample number 1 the play service is shut down once on leaving, here or in finish().
		if (sampleNum == 1 && svcVibePlay != null && !mbVibeClosed) {
			mbVibeClosed = true;
			svcVibePlay.onDestroy();
		}
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Shares the mbVibeClosed check with onBackPressed, so the service is shut down at most
		// once.
		super.finish();
		if (sampleNum == 1 && svcVibePlay != null && !mbVibeClosed) {
			mbVibeClosed = true;
			svcVibePlay.onDestroy();
		}
	}

	// =====================================================================
	// Private Class
	// =====================================================================

	private class CustomPoint {
		/**
		 * Holds either a view position or, for the SCALE entry, the play button's x and y scale.
		 */
		public float x;
		public float y;

		public CustomPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Keys of mMap; SCALE stores a scale pair instead of a position.
	 */
	private enum VIEW_TAG {
		SEEKBAR, CONTENT, DETAILS, BTNPLAY, BTNBACK, BTNREW, BTNFF, SCALE
	}

	// ===========================================================
	// Private Class on object listener
	// ===========================================================
	/**
	 * Seekbar listener.
	 */
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		/**
		 * True only while the user drags the thumb, so only then do progress changes update the
		 * timer text and the chosen position.
		 */
		private boolean mbTouched = false;
		/**
		 * Seconds chosen by the drag; onStopTrackingTouch seeks to it in milliseconds, e.g. 95
		 * becomes seekTo(95000).
		 */
		private int tempTimes = 0;

		@Override
		public void onProgressChanged(SeekBar sBar, int progress,
				boolean fromTouch) {
			if (sBar == seekBarPlayer && mbTouched) {
				chronoTimer.setText(ParseTimeToString(progress));
				tempTimes = (int) progress;

			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (seekBar == seekBarPlayer) {
				mbTouched = true;
				tempTimes = seekBar.getProgress();
			}

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar == seekBarPlayer) {
				mbTouched = false;
				svcVibePlay.seekTo(tempTimes * 1000);
			}
		}

	}

	/**
	 * Produces full-size, center-cropped ImageViews for a ViewSwitcher.
	 */
	private class ImageFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			ImageView imageView = new ImageView(MusicVibePlay.this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			return imageView;

		}
	}

	// ============================
	// CLICK LISTENER
	// ============================
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Views are matched by identity against the fields set in InitPage.
			if (v == btnBack) {
				MusicVibePlay.this.onBackPressed();
			} else if (v == btnPlay) {
				// Play toggles: pausing updates the icon, pauses the service and clears the stored
				// pattern; resuming restores the pause icon and resumes the service.
				if (!mPause) {
					btnPlay.setImageResource(R.drawable.btn_play);
					mPause = true;
					svcVibePlay.pauseVibe();
					appSettings.SetPreference("VibratePattern", "");
				} else {
					btnPlay.setImageResource(R.drawable.btn_pause);
					mPause = false;
					svcVibePlay.playVibe();
				}
			} else if (v == btnFoward) {
				// Skips 10 s ahead only if the target is still before the end; e.g. at 235000 of
				// 240000 ms the target 245000 is ignored.
				long last = svcVibePlay.getMediaPlayerCurrentDuration();
				last += 10000;
				if (last < svcVibePlay.getMediaPlayerDuration())
					svcVibePlay.seekTo((int) last);
			} else if (v == btnRewind) {
				// Skips back 10 s only if the target is above 1 ms, so within the first 10 s the
				// tap does nothing.
				long last1 = svcVibePlay.getMediaPlayerCurrentDuration();
				last1 -= 10000;
				if (last1 > 1)
					svcVibePlay.seekTo((int) last1);
			} else if (v == layoutExtra) {
				TriggerAnimation();
			} else if (v == btnAuto) {
				// Turning auto off also stops any vibration the service is currently sending.
				if (mbAuto) {
					btnAuto.setImageResource(R.drawable.icon_auto2);
					svcVibePlay.StopVibe();
					mbAuto = false;
					svcVibePlay.setMbAuto(mbAuto);
				} else {
					btnAuto.setImageResource(R.drawable.icon_auto1);
					mbAuto = true;
					svcVibePlay.setMbAuto(mbAuto);
				}
			} else if (v == linearLayoutBluetoothDevice) {
				ConnectDevice();

				// The tooltip reflects the last connection callback, since ConnectDevice only
				// sends intents and changes no icon state itself; signal levels 1 and 2 show the
				// low-signal message.
				if (btnConnectImageResource == R.drawable.icon_signal_1
						|| btnConnectImageResource == R.drawable.icon_signal_2) {
					Tooltips(linearLayoutBluetoothDevice,
							GetString(R.string.low_signal));
				} else {
					if (tooltipsMessage != null) {
						Tooltips(linearLayoutBluetoothDevice, tooltipsMessage);
					}
				}
			} else if (v == btnSave) {
				ShowAlert(getString(R.string.save_to_playlist));
			}

		}
	}

	private class OnTouchPadListener implements
			elretro.touchpad.OnTouchPadListener {

		@Override
		public void OnTouch(int vibratePad, int duration) {

			// Duration is scaled by 50 for the pattern and by 10 for a zero-padded suffix, e.g.
			// pad 4, duration 3 gives "4|150|0030"; pad 1, duration 6 gives "1|300", which is
			// replaced by the stop pattern "0|0".
			String checkVibratePad = vibratePad + "|" + (duration * 50);
			String checkDuration = "";
			if (duration == 0)
				checkDuration = "0000";
			else
				checkDuration = "00" + (duration * 10);

			String message = checkVibratePad.equals("1|300") ? "0|0"
					: checkVibratePad + "|" + checkDuration;

			maPattern.add(message);

		}

	}

	// ============================
	// BLUETOOTH HANDLER
	// ============================
	private class BluetoothConnectionListener extends CustomInterface.OnConnectionCallBacks {

		@Override
		public void OnConnect() {
			// A connect attempt has begun: the searching icon blinks, and onReconnect arms the
			// disconnected tooltip in case the link drops.
			imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
			imgBluetoothSignalIcon
					.setImageResource(R.drawable.icon_signal_searching);
			btnConnectImageResource = R.drawable.icon_signal_searching;
			tooltipsMessage = getString(R.string.connecting);
			StartButtonAnimation();
			onReconnect = true;

		}

		@Override
		public void OnError(String Message, ServiceBLE.CALLBACK_ERROR errorType) {
			// Shows the disconnected icon and stops the blink, but leaves tooltipsMessage
			// unchanged, so a tap still shows the last message.
			imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
			imgBluetoothSignalIcon
					.setImageResource(R.drawable.icon_signal_disconnect);
			btnConnectImageResource = R.drawable.icon_signal_disconnect;
			mAnimAlpha.cancel();
			mAnimAlpha.reset();

		}

		@Override
		public void OnDisconnect() {
			imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
			imgBluetoothSignalIcon
					.setImageResource(R.drawable.icon_signal_disconnect);
			btnConnectImageResource = R.drawable.icon_signal_disconnect;
			// The disconnected tooltip is shown only after an earlier successful connection
			// followed by a connect attempt; otherwise the tap message is cleared.
			if (onConnect && onReconnect) {
				Tooltips(linearLayoutBluetoothDevice,
						GetString(R.string.disconnected));
				onConnect = false;
			} else {
				tooltipsMessage = null;
			}
			onReconnect = false;

		}

		@Override
		public void OnConnected() {
			// Stops the searching blink, shows full signal and clears the pending message, so
			// later taps show no tooltip until another callback sets one.
			mAnimAlpha.cancel();
			mAnimAlpha.reset();
			imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
			imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_4);
			btnConnectImageResource = R.drawable.icon_signal_4;
			Tooltips(linearLayoutBluetoothDevice,
					GetString(R.string.connected));
			onConnect = true;
			onReconnect = false;
			tooltipsMessage = null;
		}

		@Override
		public void OnRSSIUpdate(int iRssi) {

			// Thresholds in dBm choose four bars above -68, three above -80, two above -88 and one
			// otherwise; e.g. -75 gives three bars, and the two weakest levels also blink.
			if (iRssi > -68) {
				imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
				imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_4);
				btnConnectImageResource = R.drawable.icon_signal_4;
				mAnimAlpha.cancel();mAnimAlpha.reset();
			} else if (iRssi > -80) {
				imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
				imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_3);
				btnConnectImageResource = R.drawable.icon_signal_3;
				mAnimAlpha.cancel();mAnimAlpha.reset();
			} else if (iRssi > -88) {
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
	 * Keeps mPause and the play button in step with play and pause events coming from the service.
	 */
	private class ServicePlayListener implements CustomInterface.VibePlayerListener {

		@Override
		public void OnMediaPlayerPlay() {

			mPause = false;
			btnPlay.setImageResource(R.drawable.btn_pause);

		}

		@Override
		public void OnMediaPlayerPause() {

			appSettings.SetPreference("VibratePattern", "");
			mPause = true;
			btnPlay.setImageResource(R.drawable.btn_play);

		}
	}

	public void sentVibration(String pattern) {
		// Patterns are dropped unless one transport reports a connection; AppSettings.isBLE() then
		// picks the service, and the matching field must already be bound.
		if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected()) {
			// SEND VALUE TO SERVICE

			if (AppSettings.isBLE()) {
				svcBLE.BTVibeWithDuration(pattern);
			} else {
				svcDevice.BTVibeWithDuration(pattern);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The touch pad loop is stopped before all mHandler callbacks are cleared, which also ends
		// the per-second refresh; the services are unbound last.
		if (mTouchPadRun != null) {
			mTouchPadRun.stop();
			mHandler.removeCallbacks(mTouchPadRun);
		}
		mHandler.removeCallbacksAndMessages(null);
		UnBindService();
	}

	@Override
	protected void ShowAlert(String title1, String message) {
		// Simple message dialog whose OK button only dismisses it.
		new AlertDialog.Builder(this).setTitle(title1).setMessage(message)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();

	}

	protected void ShowAlert(String message) {
		// The name field starts with the current title, which the rename path below changes before
		// reopening the dialog.
		final EditText input = new EditText(this);
		input.setText(title);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.save))
				.setMessage(message)
				.setView(input)
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Builds the record for the saved track with type 2 and no like;
								// its folder is the music folder path joined with the entered
								// title.
								dtoFantasy fantasy = new dtoFantasy();
								fantasy.setTitle(input.getText().toString());
								fantasy.setDescription("");
								fantasy.setArtist(artist);
								fantasy.setAuthor(AppSettings
										.getNicknameStatic());
								fantasy.setIdentifier(imgPath);
								fantasy.setFolder(AppSettings.GetPathMyMusic()
										+ "" + fantasy.getTitle());
								fantasy.setDuration(duration);
								fantasy.setLiked(0);
								fantasy.setType(2);

								File inFile = new File(music_path);

								File f = new File(AppSettings.GetPathMyMusic()
										+ "" + fantasy.getTitle());

								// The name counts as taken when the destination is an existing
								// file or is readable; only otherwise is the copy attempted.
								if (!f.isFile() && !f.canRead()) {
									boolean isCopySuccess = false;
									// Any exception from the copy is swallowed, leaving
									// isCopySuccess false, so the error alert is shown.
									try {
										isCopySuccess = copyFile(inFile, f,
												fantasy);
									} catch (Exception ex) {
									}

									if (isCopySuccess) {
										ShowAlert("", getString(R.string.save));
										btnSave.setVisibility(View.GONE);
										linearLayoutBluetoothDevice
												.setVisibility(View.VISIBLE);
										savedMessage = "saved";
									} else
										ShowAlert("",
												getString(R.string.error));
								} else {
									// name taken: append or increment a "-(n)" suffix and ask again
									String newTitle = input.getText()
											.toString();
									// Suffix examples: "Song" becomes "Song-(1)" and "Song-(1)"
									// becomes "Song-(2)"; "A-(x)" doesn't match the digit pattern
									// and becomes "A-(x)-(1)", and a suffix at index 0 is not
									// counted because position must be above 0.
									if (newTitle != null) {
										int position = newTitle
												.lastIndexOf("-(");
										if (position > 0 && newTitle.matches(".*-\\(\\d+\\)")) {
											String firstPart = newTitle
													.substring(0, position);
											String count = newTitle.substring(
													position + 2,
													newTitle.length() - 1);
											int intcount = Integer
													.parseInt(count) + 1;
											newTitle = firstPart + "-("
													+ intcount + ")";
										} else {
											newTitle = newTitle + "-(1)";
										}
									}
									// The new title pre-fills the reopened dialog, so the user can
									// accept or edit the suggested name.
									title = newTitle;
									ShowAlert(getString(R.string.fantasy_name_has_been_used));
								}
							}
						}).create().show();

	}

	private boolean copyFile(File src, File dst, dtoFantasy fantasy)
			throws IOException {
		// Source and destination with the same path count as success, without copying and without
		// calling SaveInfo.
		if (src.getAbsolutePath().toString()
				.equals(dst.getAbsolutePath().toString())) {
			return true;
		}

		FileInputStream inStream = new FileInputStream(src);
		try {
			FileOutputStream outStream = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[1024];
				int length;

				// Copies in 1 KB chunks until read returns -1 at end of stream; both streams are
				// closed in finally blocks even when a write fails.
				while ((length = inStream.read(buffer)) > 0) {
					outStream.write(buffer, 0, length);
				}
			} finally {
				outStream.close();
			}
		} finally {
			inStream.close();
		}
		// The database record is written only after the copy finishes without an exception.
		SaveInfo(fantasy);
		return true;

	}

	public void SaveInfo(dtoFantasy fantasy) {
		dalFantasy mFantasy = new dalFantasy(this);
		// Records the saved track through dalFantasy.CreateMyTunes.
		mFantasy.CreateMyTunes(fantasy);

	}

	public void Tooltips(View v, String Message) {
		mPlayView.getHeightChecking();

		// The tooltip sits below the anchor view, uses fixed id 101, and closes on a touch inside
		// or outside it or after 2000 ms.
		Tooltip.Gravity location = Tooltip.Gravity.BOTTOM;

		Tooltip.make(
				this,
				new Tooltip.Builder(101)
						.anchor(v, location)
						.closePolicy(
								new Tooltip.ClosePolicy()

										.insidePolicy(true, false)
										.outsidePolicy(true, false), 2000)
						.activateDelay(9).showDelay(4).text(Message)
						.maxWidth(600).withArrow(true).withOverlay(false)
						.build()).show();

	}

}
