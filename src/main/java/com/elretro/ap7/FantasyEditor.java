/*
 * Records and plays back a timed scenario of scenes, where each scene can carry an ambience track,
 * a voice clip, a background image and a vibration pulse. Picking an ambience, pressing a vibe
 * button or touching the pad builds moCurrentScene, stamped with the chronometer text. While
 * recording, AddToScenario merges that scene into the time-ordered moScenario list. PlayEaseTunes
 * toggles playback: PlayScenarioAsync polls elapsed time and fires scenes that are due, and
 * seeking goes through JumpToScene, which restores whatever was active at the target time. Saving
 * writes the scenario as XML, encrypts it, adds a cover image and stores the session through
 * dalFantasy. Pulses go to ServiceBLE or ServiceDevice, both bound in onCreate, chosen by
 * AppSettings.isBLE.
 */
package com.elretro.ap7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dal.dalPulse;
import com.elretro.ap7.dto.dtoAmbience;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoPulsation;
import com.elretro.ap7.dto.dtoPulseProfileNumber;
import com.elretro.ap7.dto.dtoScene;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.util.AESCrypt;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Handles button clicks through onClick, supplies the ImageSwitcher's views through makeView, and
 * lets the user scrub the timeline through the SeekBar callbacks.
 */
public class FantasyEditor extends BaseActivity implements View.OnClickListener, ViewSwitcher.ViewFactory, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Request codes that onActivityResult uses to tell an ambience pick from a save-info result.
	 */
	private final int RESULT_SELECT_AMBIENCE = 1;
	private final int RESULT_SAVE_INFO = 2;
	private final int BUTTON_BASE_ID = 1000;
	/**
	 * Voice names that do not start with "/" are resolved against this folder by PlayVoice and
	 * PlaySeekVoice; names that do start with "/" are used as they are.
	 */
	private final String PATH_VOICE = AppSettings.GetPathMyTunes() + "recording/voice/";
	private final String PATH_AMBIENCE = AppSettings.GetPathAmbience();
	private final String PATH_MYTUNES = AppSettings.GetPathMyTunes();
	
	private MediaPlayer mediaAmbience, mediaVoice;
	private AmbienceListAdapter moAmbienceAdapter;
	private ArrayList<dtoPulseProfileNumber> maButtonPulse;
	private dtoFantasy moMyTunes;
	private boolean mbBoundService = false;
	private ServiceDevice svcDevice;
	private ServiceBLE svcBLE;
	private TouchVibe touchVibe;
	private TextView txtTimer, lblPulsation, txtTitle;
	private ImageButton btnPlay;
	private Button btnSave;
	private ImageSwitcher imageSwitcherArtist;
	private dalPulse dbPulse;
	private dalFantasy dbFantasy;
	/**
	 * mnStartTime is an elapsedRealtime base chosen so that now minus mnStartTime gives the
	 * playback position; the background loop compares that value with mnNextSceneTime.
	 */
	private long mnStartTime, mnElapsedTime, mnNextSceneTime;
	private int mnPosX, mnPosY, mnOffsetX, mnOffsetY, mnButtonID, WIDTH, HEIGHT, thumbWidth, thumbHeight;
	/**
	 * Indices into moScenario found by JumpToScene; -1 means no earlier scene carries that
	 * element.
	 */
	private int nPrevImage, nPrevAmbience, nPrevVoice, nPrevVibe;
	/**
	 * mnNextScene is the index the player fires next, or -1 when none is left; mnNextSceneTemp
	 * copies it just before a manual pulse scene is built.
	 */
	private int mnNextScene, mnNextSceneTemp, mnMyTunesType;
	/**
	 * LoadScenario sets this to true when no saved session id is given, so new scenes go into
	 * moScenario as they are made.
	 */
	private boolean mbIsRecording = false;
	private ImageView imgBluetooth, imgPulse;
	private float ScreenScaleDP = (float) 1.0;
	private int mnProfileID = 0;
	ArrayList<dtoPulsation> pulseList;
	/**
	 * Kept ordered by scene time by AddToScenario; the UI thread and PlayScenarioAsync's
	 * background thread both read it.
	 */
	private ArrayList<dtoScene> moScenario = new ArrayList<dtoScene>();
	private ArrayList<dtoAmbience> asListAmbience = new ArrayList<dtoAmbience>();
	private dtoScene moCurrentScene;
	private Bundle extra;
	private SeekBar seekBarPlay;
	private Chronometer chronoPlay;
	private asyncLoadScenario oAsyncLoadScenario;
	private PlayScenarioAsync oPlayScenarioAsync;
	/**
	 * msPlayAmbience, msPlayVoice and msPlayImage hold the file now loaded, so a repeated request
	 * does not reload it; resetting one to "" forces the next request to reload. msOldSpeed and
	 * msOldStrength hold the last touch-pad values for de-duplication.
	 */
	private String msPlayAmbience = "", msPlayVoice = "", msPlayImage = "", msFirstAmbience = "", msOldSpeed, msOldStrength;
	/**
	 * mbPlayEaseTunes is the loop condition of PlayScenarioAsync; mbProgressChanged is true only
	 * while the seek bar is being dragged; mbIsStartedChronoPlay false makes the next play start
	 * from time zero.
	 */
	private boolean mbPlayEaseTunes = false, mbProgressChanged = false, mbIsStartedChronoPlay = false, mbIsLiking = false;
	private boolean mbCreateButtons = false, doubleBackToExitPressedOnce = false;
	private TouchPadThread tpThread;
	/**
	 * Becomes non-null after a save, so onBackPressed reports RESULT_OK to the caller.
	 */
	private String savedMessage = null;
	private elretro.touchpad.TouchPad mTouchPad;
	private dtoFantasy oFantasy;
	private PlayScreenView mPlayView;
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * 0 means a new session, which is saved through the save-info dialog; a positive id means a
	 * loaded session, which is rewritten in place by UpdateInfo.
	 */
	private int mnMyTunesID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// PAGENAME is set before super.onCreate so the base activity and trackEvent already see
		// this page name.
		PAGENAME = "FantasyEditor";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fantasy_editor_new);
		// InitPage must run before intentData, which uses btnSave, txtTitle, chronoPlay and
		// moCurrentScene created there.
		InitPage();
		Intent svcIntent = new Intent(this, ServiceDevice.class);
		// The service is started as well as bound, so unbinding in onDestroy does not by itself
		// end it.
		startService(svcIntent);
		bindService(svcIntent, serviceConnectionDevice, Context.BIND_AUTO_CREATE);

		Intent svcIntent2 = new Intent(this, ServiceBLE.class);
		startService(svcIntent2);
		// The BLE service is bound through the application context, and onDestroy unbinds it
		// through that same context.
		getApplicationContext().bindService(svcIntent2, serviceConnectionBLE, Context.BIND_AUTO_CREATE);

		intentData();
	}

	/**
	 * Applies an ambience passed in the launch extras, the same way onActivityResult applies one
	 * picked from AmbienceList. LoadScenario, which sets mbIsRecording, runs only after onCreate
	 * returns, via asyncLoadScenario.onPostExecute.
	 */
	private void intentData()
	{
		extra = getIntent().getExtras();
		if (extra != null)
		{
			// 0 is View.VISIBLE.
			btnSave.setVisibility(0);
			// Ambience specified
			int nID = extra.getInt("ID", 0);
			String vFilename = extra.getString("Filename");
			String vTitle = extra.getString("Title");
			txtTitle.setText(vTitle);
			String vImage = extra.getString("Image");
			msFirstAmbience = vTitle;
			// A missing or zero ID stops after the title is shown, and no scene changes.
			if (nID == 0) { return; }
			if (mbIsRecording == true)
			{
				// Recording
				moCurrentScene = new dtoScene();
				// The scene time is the chronometer's current text, for example "01:23".
				moCurrentScene.setSeconds(chronoPlay.getText().toString());
				moCurrentScene.setAmbience(vFilename);
				moCurrentScene.setAmbienceTitle(vTitle);
				moCurrentScene.setAmbienceImage(vImage);
				if (vImage.length() > 0)
				{
					Drawable drawable = LoadImage(vImage);
					imageSwitcherArtist.setImageDrawable(drawable);
					moCurrentScene.setImage(vImage);
				}
				AddToScenario(moCurrentScene);
				PlayAmbience(moCurrentScene);
			}
			else
			{
				// Outside recording the pending moCurrentScene is edited instead; PlayEaseTunes
				// then toggles playback, and when starting it merges this non-empty scene into
				// moScenario.
				moCurrentScene.setAmbience(vFilename);
				moCurrentScene.setAmbienceTitle(vTitle);
				moCurrentScene.setAmbienceImage(vImage);
				if (vImage.length() > 0)
				{
					moCurrentScene.setImage(vImage);
				}
				PlayEaseTunes();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reset flag
		doubleBackToExitPressedOnce = false;

		if (touchVibe != null)
		{
			// Clears the pad's play flag so the next touch goes through the first-press path in
			// touch_listener again.
			touchVibe.setPlay(false);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// onWindowFocusChanged can fire many times; the flag makes sure TouchVibe is created only
		// once.
		if (!mbCreateButtons)
		{
			InitTouchVibe();
			mbCreateButtons = true;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Clears the VibratePattern preference on leaving, as the stop branch of PlayEaseTunes
		// also does.
		appSettings.SetPreference("VibratePattern", "");
		if (savedMessage != null)
		{
			// The caller receives savedMessage "true" only if a save happened during this visit.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("savedMessage", "true");
			setResult(RESULT_OK, returnIntent);
		}
		super.onBackPressed();
	}

	/**
	 * Finds the views, sets up the media players, timeline and databases, schedules LoadScenario
	 * through asyncLoadScenario and takes the wake lock.
	 */
	private void InitPage()
	{
		SetupMedia();
		imageSwitcherArtist = (ImageSwitcher) findViewById(R.id.imageSwitcherArtist);
		imageSwitcherArtist.setFactory(this);

		getWindowManager().getDefaultDisplay();
		Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		// Both animations last 1000 ms, so an image change is a one-second crossfade.
		fadeIn.setDuration(1000);
		Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fadeOut.setDuration(1000);

		txtTimer = (TextView) findViewById(R.id.txtTimer);
		txtTimer.setText("01:00");
		txtTimer.setVisibility(View.GONE);

		imageSwitcherArtist.setInAnimation(fadeIn);
		imageSwitcherArtist.setOutAnimation(fadeOut);
		imageSwitcherArtist.setImageResource(R.drawable.img_fantasy_splash);

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		imgBluetooth = (ImageView) findViewById(R.id.imgBluetooth);
		imgPulse = (ImageView) findViewById(R.id.imgPulse);
		lblPulsation = (TextView) findViewById(R.id.lblPulsation);
		// Init seekbar and play button
		mPlayView = (PlayScreenView)findViewById(R.id.layoutPlayView);
		// This second lookup replaces the txtTitle found above with the one inside mPlayView.
		txtTitle = (TextView) mPlayView.findViewById(R.id.txtTitle);
		seekBarPlay = (SeekBar) findViewById(R.id.seekBarPlay);
		// Progress is measured in seconds (see ConvertTimeToInt), so the timeline starts with room
		// for 160 seconds.
		seekBarPlay.setMax(10 * 16);
		seekBarPlay.setOnSeekBarChangeListener(this);
		chronoPlay = (Chronometer) findViewById(R.id.chronoPlay);
		chronoPlay.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
		{
			public void onChronometerTick(Chronometer cArg)
			{
				// Each tick moves the seek bar to the chronometer's seconds, so the bar follows
				// playback.
				seekBarPlay.setProgress(ConvertTimeToInt(cArg.getText().toString()));
				// The range grows by 10 once the time passes max minus 5: at 156 of 160 the
				// maximum becomes 170, so the thumb never reaches the end during playback.
				if (ConvertTimeToInt(cArg.getText().toString()) > seekBarPlay.getMax() - 5)
				{
					// Update MAX
					seekBarPlay.setMax(seekBarPlay.getMax() + 10);
				}
			}
		});
		btnSave = (Button) findViewById(R.id.btnSave);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		// Scale dpi
		ScreenScaleDP = getResources().getDisplayMetrics().density;

		// Get DB
		dbFantasy = new dalFantasy(this);
		dbPulse = new dalPulse(this);
		// onClickVibe looks up pulse patterns under this profile id.
		mnProfileID = dbPulse.GetLastPulseProfileID();
		pulseList = dbPulse.GetPulseList();

		// A blank scene stamped with the start time waits to collect the first ambience or pulse.
		moCurrentScene = new dtoScene();
		moCurrentScene.setSeconds(chronoPlay.getText().toString());
		if (oAsyncLoadScenario == null)
		{
			oAsyncLoadScenario = new asyncLoadScenario();
		}
		// Defers LoadScenario until after onCreate has returned, onto the main thread.
		oAsyncLoadScenario.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen dimmed but on during a session; onDestroy releases the lock.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		mWakeLock.acquire();
		mTouchPad = (elretro.touchpad.TouchPad) findViewById(R.id.layoutTouchPad);
		// Nine ARGB particle colours drawn by the touch pad: three teal, three light grey and
		// three light blue, each at rising alpha.
		mTouchPad.SetParticleColors(
				new int[] { Color.argb(35, 39, 121, 130), Color.argb(130, 39, 121, 130), Color.argb(70, 39, 121, 130),
						Color.argb(25, 230, 230, 230), Color.argb(40, 230, 230, 230), Color.argb(55, 230, 230, 230),
						Color.argb(25, 107, 205, 240), Color.argb(45, 107, 205, 240), Color.argb(60, 107, 205, 240) });

		mTouchPad.SetParticleSize(10, 80);

		mTouchPad.SetBackgroundGradient(Color.argb(255, 0, 0, 0),
				Color.argb(255, 0, 0, 0));
		// Pad touches arrive in OnTouchPadListener.OnTouch, which turns them into touch-pad pulse
		// scenes.
		mTouchPad.SetOnTouchPadListener(new OnTouchPadListener());
	}

	/**
	 * Decides between recording and playback. No extras means a new recording. An "ID" string that
	 * parses to a positive number loads that saved session from dalFantasy and FantasyLoader into
	 * moScenario and starts playback at once; a failed load closes the activity. Any other case
	 * records.
	 */
	private void LoadScenario()
	{

		Bundle extras = getIntent().getExtras();
		if (extras == null)
		{
			mbIsRecording = true;
			return;
		}
		else
		{
			if (extras.containsKey("ID"))
			{
				String strMyTunesId = extras.getString("ID");
				int mnMyTunesType = extras.getInt("Type");
				if (strMyTunesId != "" && strMyTunesId != null)
				{
					try
					{
						// A non-numeric id lands in the catch block and leaves mnMyTunesID at 0,
						// which falls through to recording below.
						mnMyTunesID = Integer.parseInt(strMyTunesId);
						this.mnMyTunesType = mnMyTunesType;

					}
					catch (Exception ex)
					{
						mnMyTunesID = 0;
					}

				}
			}
		}

		if (mnMyTunesID > 0)
		{
			mbIsRecording = false;
			oFantasy = dbFantasy.GetMyTunes(mnMyTunesID);
			oFantasy.getLiked();
			int mnIsPurchased = this.mnMyTunesType;

			if (ServiceBLE.IsConnected())
			{
				imgBluetooth.setVisibility(View.VISIBLE);
			}

			// LoadMyTunesScenario
			moMyTunes = new FantasyLoader(this).LoadMyTunes(mnMyTunesID);
			if (moMyTunes != null)
			{
				// The loaded scenes are appended as given; later inserts through AddToScenario
				// assume they are already in time order.
				moScenario.addAll(moMyTunes.getScenes());
				PlayEaseTunes();
			}
			else
			{
				finish();
			}
		}
		else
		{
			// Play
			mbIsRecording = true;

		}
	}

	@Override
	public View makeView()
	{
		// ImageSwitcher factory: each view is transparent, fills the parent and is centre-cropped,
		// so the two views crossfade over the same area.
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0x00000000);
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}

	private void InitTouchVibe()
	{
		touchVibe = new TouchVibe(getBaseContext(), WIDTH, HEIGHT);
		touchVibe.setOnTouchListener(touch_listener);
	}

	/**
	 * On the first press it starts pad play and a single TouchPadThread; each press also resets
	 * msOldSpeed and msOldStrength to "0", so the next pad value is not skipped as a duplicate.
	 */
	private View.OnTouchListener touch_listener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				if (touchVibe.getPlay() == false)
				{
					trackEvent(PAGENAME, "Touch Pad", "");
					touchVibe.setPlay(true);
					if (tpThread == null)
					{
						tpThread = new TouchPadThread();
						tpThread.start();
					}
				}
				touchVibe.setClick(true);
				touchVibe.setAlpha(100);

				// Values
				msOldSpeed = "0";
				msOldStrength = "0";

				touchVibe.detectPulse(event);
				break;
			case MotionEvent.ACTION_MOVE:
				touchVibe.detectPulse(event);
				break;
			case MotionEvent.ACTION_UP:
				touchVibe.setClick(false);
				break;
			}
			touchVibe.invalidate();
			// Returning true takes the whole gesture, so the performClick call keeps click
			// handling for accessibility.
			v.performClick();
			return true;
		}
	};

	// Builds a pattern alternating "0" and the first value of the given pattern
	private String ParseToPhonePattern(String p_vPattern)
	{
		// Only the first value is used; for "5|3" the loop gives "0|5|0|5|0|5|0|5|0|" and the
		// return adds "5", making ten alternating values.
		String[] aValues = p_vPattern.split("\\|");
		String vPhonePattern = "";
		for (int i = 0; i < 9; i++)
		{
			if (i % 2 == 0)
			{
				vPhonePattern = vPhonePattern + "0|";
			}
			else
			{
				vPhonePattern = vPhonePattern + aValues[0] + "|";
			}
		}
		return vPhonePattern + aValues[0];
	}

	/**
	 * Turns a vibe button into a pulse scene stamped with the current time. A profile entry with
	 * an empty pattern does nothing. The scene is recorded only while recording, but it is played
	 * in either case.
	 */
	public void onClickVibe(int p_vibeID)
	{

		dtoPulseProfileNumber p_oProfileNumber = dbPulse.GetProfileNumber(mnProfileID, p_vibeID);
		if (p_oProfileNumber.getPulsePattern().length() > 0)
		{
			// Stores the player's next-scene index before moCurrentScene is replaced.
			mnNextSceneTemp = mnNextScene;
			moCurrentScene = new dtoScene();
			moCurrentScene.setID(p_vibeID);
			moCurrentScene.setSeconds(chronoPlay.getText().toString());
			moCurrentScene.setPulseName(p_oProfileNumber.getPulseName());
			moCurrentScene.setPulse(p_oProfileNumber.getPulsePattern());
			moCurrentScene.setPulseSpeedRef(p_oProfileNumber.getPulseSpeedRef());
			if (mbIsRecording == true)
			{
				// Recording
				AddToScenario(moCurrentScene);
			}
			PlayVibe(moCurrentScene);
		}

	}

	private void SetupMedia()
	{
		// Both players are created once and reused: the play methods reset them before each new
		// source, and only StopEaseTunes releases them.
		mediaAmbience = new MediaPlayer();
		mediaAmbience.setVolume(1.0f, 1.0f);
		mediaVoice = new MediaPlayer();
		mediaVoice.setVolume(5.0f, 5.0f);
	}

	/**
	 * Releases both players and nulls them, after which no play method can use them; onDestroy is
	 * the caller.
	 */
	private void StopEaseTunes()
	{
		if (mediaVoice != null)
		{
			if (mediaVoice.isPlaying())
			{
				mediaVoice.stop();
			}
			mediaVoice.release();
			mediaVoice = null;
		}
		if (mediaAmbience != null)
		{
			if (mediaAmbience.isPlaying())
			{
				mediaAmbience.stop();
			}
			mediaAmbience.release();
			mediaAmbience = null;
		}
	}

	/**
	 * Pausing keeps the playback position, so PlayEaseTunes can resume with start().
	 */
	private void PauseEaseTunes()
	{
		if (mediaVoice != null)
		{
			if (mediaVoice.isPlaying())
			{
				mediaVoice.pause();
			}

		}
		if (mediaAmbience != null)
		{
			if (mediaAmbience.isPlaying())
			{
				mediaAmbience.pause();
			}

		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnLiked:
			// The flag stops overlapping like requests; AsyncLikeFantasy clears it when its
			// request finishes.
			if (mbIsLiking == false)
			{
				mbIsLiking = true;
				new AsyncLikeFantasy().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oFantasy.getIdentifier());
			}
			break;

		case R.id.btnPlay:
			PlayEaseTunes();
			break;
		case R.id.btnSave:
			ShowSaveInfoDialog();
			break;
		case R.id.txtTitle:
			// The ambience's title: pick another ambience (handled in onActivityResult)
			startActivityForResult(new Intent(this, AmbienceList.class), RESULT_SELECT_AMBIENCE);
			break;
		default:
			break;

		}

	}

	/**
	 * Reloads only when the file differs from msPlayAmbience, so scenes that repeat the same
	 * ambience keep it playing without a restart. PlayScene also calls this from the background
	 * thread.
	 */
	private void PlayAmbience(dtoScene p_oScene)
	{
		if (p_oScene.getAmbience().equals(msPlayAmbience) == false)
		{
			trackEvent(PAGENAME, "Ambience", p_oScene.getAmbienceTitle());
			msPlayAmbience = p_oScene.getAmbience();
			mediaAmbience.reset();
			try
			{
				// The file is opened as a stream and passed by descriptor; the stream is closed
				// only after prepare() has read it. Any failure becomes a RuntimeException.
				FileInputStream fis = new FileInputStream(msPlayAmbience);
				mediaAmbience.setDataSource(fis.getFD());
				mediaAmbience.prepare();
				fis.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException("Error play ambience", e);
			}
			mediaAmbience.start();
			// Looping is turned on after start, so the ambience repeats until it is replaced,
			// paused or reset.
			mediaAmbience.setLooping(true);
		}

	}

	/**
	 * Unlike PlayAmbience, this always resets and restarts the voice, even for the file already
	 * playing.
	 */
	private void PlayVoice(dtoScene p_oScene)
	{

		if (p_oScene.getVoice().startsWith("/") == true)
		{
			msPlayVoice = p_oScene.getVoice();
		}
		else
		{
			msPlayVoice = PATH_VOICE + p_oScene.getVoice();
		}
		mediaVoice.reset();
		try
		{
			mediaVoice.setDataSource(msPlayVoice);
			mediaVoice.prepare();
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error play voice", e);
		}
		mediaVoice.start();
	}

	private void PlayVibe(dtoScene p_oScene)
	{
		// Vibe animation
		int mnVibeID = getPulseID(p_oScene);
		
		if (mnVibeID != -1)
		{
			AlphaAnimation grow = new AlphaAnimation(0, 1);
			AlphaAnimation shrink = new AlphaAnimation(1, 0);

			grow.setDuration(800);
			grow.setFillAfter(true);
			shrink.setDuration(800);
			shrink.setFillAfter(true);
			shrink.setStartOffset(grow.getStartOffset() + grow.getDuration());
		}

		// Nothing is sent unless one of the device services reports a connection. Touch-pad scenes
		// use the duration-based call; other pulses are sent as patterns. AppSettings.isBLE picks
		// the service.
		if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected())
		{
			if (p_oScene.getPulseName().equals("TouchVibe#123!"))
			{
				// TouchVibe
				if (AppSettings.isBLE())
				{
					svcBLE.BTVibeWithDuration(p_oScene.getPulse());
				}
				else
				{
					svcDevice.BTVibeWithDuration(p_oScene.getPulse());
				}
			}
			else
			{
				if (AppSettings.isBLE())
				{
					svcBLE.SendPattern(p_oScene.getPulse());
				}
				else
				{
					svcDevice.BTVibe(p_oScene.getPulse());
				}
			}
		}
	}

	/**
	 * Pauses vibration on whichever service AppSettings.isBLE selects, but only when one reports a
	 * connection.
	 */
	private void StopVibe()
	{
		if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected())
		{
			if (AppSettings.isBLE())
			{
				svcBLE.PauseVibration();
			}
			else
			{
				svcDevice.BTPause();
			}
		}
	}

	/**
	 * Same handling as the ambience branch of onActivityResult, but it takes a dtoAmbience and
	 * also copies its type into the scene.
	 */
	private void InsertAmbience(dtoAmbience p_oAmbience)
	{
		if (mbIsRecording == true)
		{
			// Recording
			moCurrentScene = new dtoScene();
			moCurrentScene.setSeconds(chronoPlay.getText().toString());
			moCurrentScene.setAmbience(p_oAmbience.getFilename());
			moCurrentScene.setAmbienceTitle(p_oAmbience.getName());
			moCurrentScene.setAmbienceImage(p_oAmbience.getImage());
			moCurrentScene.setAmbienceType(p_oAmbience.getType());
			if (p_oAmbience.getImage().length() > 0)
			{
				String vImage = p_oAmbience.getImage();
				Drawable drawable = LoadImage(vImage);
				imageSwitcherArtist.setImageDrawable(drawable);
				moCurrentScene.setImage(vImage);
			}
			AddToScenario(moCurrentScene);
			PlayAmbience(moCurrentScene);
		}
		else
		{
			moCurrentScene.setAmbience(p_oAmbience.getFilename());
			moCurrentScene.setAmbienceTitle(p_oAmbience.getName());
			moCurrentScene.setAmbienceImage(p_oAmbience.getImage());
			moCurrentScene.setAmbienceType(p_oAmbience.getType());
			if (p_oAmbience.getImage().length() > 0)
			{
				String vImage = p_oAmbience.getImage();
				moCurrentScene.setImage(vImage);
			}
		}
	}

	private void ChangeImage(dtoScene p_oScene)
	{
		String vImage = (p_oScene.getImage());
		// Skips the switch when the path is the image already shown, so repeated scenes do not
		// retrigger the crossfade.
		if (vImage.equals(msPlayImage) == false && vImage != "")
		{
			msPlayImage = vImage;
			Drawable drawable = LoadImage(msPlayImage);
			imageSwitcherArtist.setImageDrawable(drawable);
		}
	}

	/**
	 * Decodes in two passes. The first reads only the bounds. The second decodes with a sample
	 * size aimed at roughly 480x300, taking the smaller of the two rounded ratios so neither side
	 * falls far below that size.
	 */
	private BitmapDrawable LoadImage(String vImage)
	{
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(vImage, bmOptions);
		int photoHeight = bmOptions.outHeight;
		int photoWidth = bmOptions.outWidth;

		int photoMaxWidth = 480;
		int photoMaxHeight = 300;

		int scaleFactor = 1;
		if ((photoWidth > photoMaxWidth) || (photoHeight > photoMaxHeight))
		{
			int heightRatio = Math.round((float) photoHeight / (float) photoMaxHeight);
			int widthRatio = Math.round((float) photoWidth / (float) photoMaxWidth);
			// Example: for 1920x1080 the width ratio is round(4.0) = 4 and the height ratio is
			// round(3.6) = 4, so the factor is 4 and the decode is about 480x270.
			scaleFactor = (heightRatio < widthRatio) ? heightRatio : widthRatio;
			if (scaleFactor < 1)
			{
				scaleFactor = 1;
			}
		}

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;

		// Estimates 4 bytes per pixel for the sampled bitmap; for 480x270 that is 518400 bytes.
		int nImageSize = (photoWidth / scaleFactor) * (photoHeight / scaleFactor) * 4;

		// Returns null when the heap's free memory is not above the estimate; callers pass the
		// result straight to the image switcher.
		if (java.lang.Runtime.getRuntime().freeMemory() <= nImageSize) { return null; }

		Bitmap bitmap = BitmapFactory.decodeFile(vImage, bmOptions);
		BitmapDrawable _drawable = new BitmapDrawable(this.getResources(), bitmap);
		return _drawable;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		int nID;
		String vFilename, vTitle, vImage;
		switch (requestCode)
		{
		case RESULT_SELECT_AMBIENCE:
			if (resultCode == RESULT_OK)
			{
				// Ambience
				btnSave.setVisibility(0);
				// Same handling as intentData: a zero ID stops after the title, a recording adds
				// and plays a new scene, and otherwise the pending scene is edited and playback
				// toggled.
				nID = data.getIntExtra("ID", 0);
				vFilename = data.getStringExtra("Filename");
				vTitle = data.getStringExtra("Title");
				vImage = data.getStringExtra("Image");
				msFirstAmbience = vTitle;
				if (nID == 0) { return; }
				if (mbIsRecording == true)
				{
					// Recording
					moCurrentScene = new dtoScene();
					moCurrentScene.setSeconds(chronoPlay.getText().toString());
					moCurrentScene.setAmbience(vFilename);
					moCurrentScene.setAmbienceTitle(vTitle);
					moCurrentScene.setAmbienceImage(vImage);
					if (vImage.length() > 0)
					{
						Drawable drawable = LoadImage(vImage);
						imageSwitcherArtist.setImageDrawable(drawable);
						moCurrentScene.setImage(vImage);
					}
					AddToScenario(moCurrentScene);
					PlayAmbience(moCurrentScene);
				}
				else
				{
					moCurrentScene.setAmbience(vFilename);
					moCurrentScene.setAmbienceTitle(vTitle);
					moCurrentScene.setAmbienceImage(vImage);
					if (vImage.length() > 0)
					{
						moCurrentScene.setImage(vImage);
					}
					PlayEaseTunes();
				}
			}
			break;

		case RESULT_SAVE_INFO:
			if (resultCode == RESULT_OK)
			{
				String vTitle2 = data.getStringExtra("Title");
				String vDesc = data.getStringExtra("Description");
				// The title and description come from FantasySaveInfo; the author is the stored
				// nickname.
				dtoFantasy p_oFantasy = new dtoFantasy();
				p_oFantasy.setTitle(vTitle2);
				p_oFantasy.setDescription(vDesc);
				p_oFantasy.setAuthor(appSettings.getNickname());
				SaveInfo(p_oFantasy);
				trackEvent(PAGENAME, "saved", "");
				// Set after SaveInfo returns, whether or not the save succeeded, so onBackPressed
				// will return RESULT_OK.
				savedMessage = "saved";
			}
			break;
		}
	}

	/**
	 * Inserts a scene by time or merges it into a scene already at that time. The loop walks back
	 * from the end and stops at the last scene whose time is no later than the new one; before the
	 * first scene it stops at index -1, where nTime is MIN_VALUE.
	 */
	private void AddToScenario(dtoScene p_oScene)
	{
		int nScene = mnNextSceneTemp;
		int nPosTime = p_oScene.getTime();
		int nSize = moScenario.size();
		int nTime;
		if (moScenario.size() > 0)
		{
			// Test if already having a scene at same time
			do
			{
				nSize--;
				nTime = nSize >= 0 ? moScenario.get(nSize).getTime() : Integer.MIN_VALUE;
			} while (nPosTime < nTime);
			// Same time: only the new scene's non-empty parts overwrite the existing scene, so one
			// moment can gather an ambience, a pulse, an image and a voice.
			if (nPosTime == nTime)
			{
				// Test if update ambience/image
				if (p_oScene.getAmbience().length() > 0)
				{
					// Replace by new ambience
					moScenario.get(nSize).setAmbience(p_oScene.getAmbience());
					moScenario.get(nSize).setAmbienceTitle(p_oScene.getAmbienceTitle());
					moScenario.get(nSize).setAmbienceType(p_oScene.getAmbienceType());
					moScenario.get(nSize).setAmbienceImage(p_oScene.getAmbienceImage());
				}
				if (p_oScene.getPulse().length() > 0)
				{
					moScenario.get(nSize).setPulse(p_oScene.getPulse());
					moScenario.get(nSize).setPulseName(p_oScene.getPulseName());
					moScenario.get(nSize).setPulseSpeedRef(p_oScene.getPulseSpeedRef());
				}
				if (p_oScene.getImage().length() > 0)
				{
					moScenario.get(nSize).setImage(p_oScene.getImage());
				}
				if (p_oScene.getVoice().length() > 0)
				{
					moScenario.get(nSize).setVoice(p_oScene.getVoice());
					moScenario.get(nSize).setVoiceTitle(p_oScene.getVoiceTitle());
				}

			}
			else
			{
				// Add scene to scenario
				moScenario.add(nSize + 1, p_oScene);
			}
		}
		else
		{
			// Add scene to scenario
			moScenario.add(p_oScene);
		}
	}

	/**
	 * Toggles playback. Stopping cancels the player and pauses audio and vibration but keeps
	 * mbIsStartedChronoPlay, so the next start resumes from the seek bar position. Starting either
	 * begins from zero or resumes, depending on that flag.
	 */
	private void PlayEaseTunes()
	{
		if (mbPlayEaseTunes == true)
		{
			// Stop
			if (oPlayScenarioAsync != null)
			{
				try
				{
					oPlayScenarioAsync.cancel(true);
					oPlayScenarioAsync = null;
				}
				catch (Exception ex)
				{
				}
			}
			PauseEaseTunes();
			StopVibe();
			appSettings.SetPreference("VibratePattern", "");
			mbPlayEaseTunes = false;

			// A fresh scene stamped with the pause time collects edits made while paused.
			moCurrentScene = new dtoScene();
			moCurrentScene.setSeconds(chronoPlay.getText().toString());
			chronoPlay.stop();
			btnPlay.setImageResource(R.drawable.btn_play);
		}
		else
		{
			// Start
			if (!moCurrentScene.isEmpty())
			{
				AddToScenario(moCurrentScene);
			}
			btnPlay.setImageResource(R.drawable.btn_pause);
			if (mbIsStartedChronoPlay == false)
			{
				// Stop current and play from begin

				msPlayImage = "";
				msPlayAmbience = "";
				mediaAmbience.stop();
				mediaAmbience.reset();
				mediaVoice.stop();
				mediaVoice.reset();
				chronoPlay.stop();
				seekBarPlay.setProgress(0);

				mbIsStartedChronoPlay = false;
				mnElapsedTime = 0;
				mnNextScene = 0;
				mnNextSceneTime = 0;
				trackEvent(PAGENAME, "Play", "");

				// Add a scene at time 0 if no scenario
				if (moScenario.size() == 0)
				{
					dtoScene p_oScene = new dtoScene();
					p_oScene.setSeconds("00:00");
					AddToScenario(p_oScene);
				}
				if (moScenario.size() > 0)
				{
					mbPlayEaseTunes = true;
					if (oPlayScenarioAsync == null)
					{
						oPlayScenarioAsync = new PlayScenarioAsync();
						// The start time is taken just before launch so the first poll sees an
						// elapsed time of about 0; PlayScene's mode-1 update then starts the
						// chronometer.
						mnStartTime = SystemClock.elapsedRealtime();
						oPlayScenarioAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
			}
			else
			{
				// Start current
				mbPlayEaseTunes = true;
				// Only players that still hold a prepared source report a positive duration, so
				// only those are restarted.
				if (mediaAmbience.getDuration() > 0)
				{
					mediaAmbience.start();
				}
				if (mediaVoice.getDuration() > 0)
				{
					mediaVoice.start();
				}

				// Start timer
				int millis = seekBarPlay.getProgress() * 1000;
				long base = SystemClock.elapsedRealtime() - millis;

				JumpToScene(millis);
				setProgress(seekBarPlay.getProgress());

				chronoPlay.setBase(base);
				mnStartTime = SystemClock.elapsedRealtime() - millis;
				mnElapsedTime = SystemClock.elapsedRealtime() - mnStartTime;
				chronoPlay.start();

				if (oPlayScenarioAsync == null)
				{
					oPlayScenarioAsync = new PlayScenarioAsync();
					oPlayScenarioAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			}

		}
	}

	/**
	 * Stops playback as PlayEaseTunes does, but also ends recording and rewinds the chronometer
	 * and seek bar to zero, so the next play starts from the beginning.
	 */
	private void StopEaseTunes2()
	{
		// Stop Ambience, Voice
		if (oPlayScenarioAsync != null)
		{
			try
			{
				oPlayScenarioAsync.cancel(true);
				oPlayScenarioAsync = null;
			}
			catch (Exception ex)
			{
			}
		}
		PauseEaseTunes();

		// Stop vibe
		StopVibe();

		mbIsRecording = false;
		mbPlayEaseTunes = false;

		moCurrentScene = new dtoScene();
		moCurrentScene.setSeconds(chronoPlay.getText().toString());
		chronoPlay.stop();
		chronoPlay.setText("00:00");
		seekBarPlay.setProgress(0);
		mbIsStartedChronoPlay = false;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Example: 75 gives "1:15" and 65 gives "1:5", since neither part is zero-padded.
		String vText = ConvertIntToTime(progress);
		// The chronometer text follows the bar only while the user drags it; tick-driven changes
		// leave the text alone.
		if (seekBar == seekBarPlay && mbProgressChanged == true)
		{
			// Change text time on chrono play
			chronoPlay.setText(vText);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (seekBar == seekBarPlay)
		{
			// Stop Timer
			chronoPlay.stop();
			mbProgressChanged = true;
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (seekBar == seekBarPlay)
		{
			// Start current
			int nStartTime = seekBarPlay.getProgress();
			mbProgressChanged = false;
			// Play
			PlaySceneFrom(nStartTime);
		}
	}

	/**
	 * Seeks to a given second: JumpToScene restores the media state, then chronometer and
	 * mnStartTime are aligned the same way as in PlayEaseTunes, and the chronometer starts
	 * whatever the play flag is.
	 */
	private void PlaySceneFrom(final int p_nStartTime)
	{
		// Start timer
		int millis = p_nStartTime * 1000;
		JumpToScene(millis);
		setProgress(p_nStartTime);

		long base = SystemClock.elapsedRealtime() - millis;
		chronoPlay.setBase(base);
		mnStartTime = SystemClock.elapsedRealtime() - millis;
		mnElapsedTime = SystemClock.elapsedRealtime() - mnStartTime;
		chronoPlay.start();
	}

	/**
	 * Message passed from PlayScenarioAsync's background thread to onProgressUpdate. Mode 1 starts
	 * the chronometer, 2 changes the image, 3 carries the scene time as text and 4 plays a pulse;
	 * onProgressUpdate acts on 1, 2 and 4.
	 */
	private class SceneProgress
	{
		private int mnMode = 0;
		private dtoScene moScene = null;
		private String sText = "";

		public int getMode()
		{
			return mnMode;
		}

		public void setMode(int mnMode)
		{
			this.mnMode = mnMode;
		}

		public dtoScene getScene()
		{
			return moScene;
		}

		public void setScene(dtoScene moScene)
		{
			this.moScene = moScene;
		}

		public String getText()
		{
			return sText;
		}

		public void setText(String sText)
		{
			this.sText = sText;
		}

	}

	class PlayScenarioAsync extends AsyncTask<String, SceneProgress, String>
	{
		Thread thread = new Thread();

		@Override
		protected String doInBackground(String... params)
		{
			// Polls every 500 ms until mbPlayEaseTunes becomes false; cancel(true) interrupts the
			// sleep, and the loop then checks the flag again. A scene can therefore fire up to
			// about half a second late.
			while (mbPlayEaseTunes == true)
			{
				mnElapsedTime = SystemClock.elapsedRealtime() - mnStartTime;
				if (mnElapsedTime >= mnNextSceneTime)
				{
					PlayScene(moScenario.get(mnNextScene));
				}
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Runs on the background thread: audio is started here directly, while chronometer, image
		 * and pulse work go through publishProgress to the main thread. It then moves mnNextScene
		 * on by one, or sets it to -1 when no scene is left.
		 */
		public void PlayScene(dtoScene p_oScene)
		{
			// Only the first scene after a start from zero starts the chronometer, so it counts
			// from the moment playback really begins.
			if (mbIsStartedChronoPlay == false)
			{
				mbIsStartedChronoPlay = true;
				SceneProgress scenePro = new SceneProgress();
				scenePro.setMode(1);
				publishProgress(scenePro);
			}
			// Timer
			SceneProgress scenePro = new SceneProgress();
			scenePro.setMode(3);
			String textDuration = p_oScene.getTime() + "";
			scenePro.setText(textDuration);
			publishProgress(scenePro);

			if (p_oScene.getAmbience().length() > 0)
			{
				PlayAmbience(p_oScene);
			}
			if (p_oScene.getVoice().length() > 0)
			{
				PlayVoice(p_oScene);
			}
			if (p_oScene.getPulse().length() > 0)
			{
				scenePro = new SceneProgress();
				scenePro.setMode(4);
				scenePro.setScene(p_oScene);
				publishProgress(scenePro);
			}
			if (p_oScene.getImage().length() > 0)
			{
				scenePro = new SceneProgress();
				scenePro.setMode(2);
				scenePro.setScene(p_oScene);
				publishProgress(scenePro);
			}
			// Calc next scene
			int nScene = mnNextScene + 1;
			if (moScenario.size() > nScene)
			{
				// Test if scene not null
				if (moScenario.get(nScene) != null)
				{
					// The following scene's time becomes the next trigger point.
					mnNextScene = nScene;
					mnNextSceneTime = moScenario.get(mnNextScene).getTime();
				}
				else
				{
					// With no usable next scene, the index becomes -1 and the trigger time a large
					// constant, so the polling loop fires nothing more.
					mnNextSceneTime = 9000000;
					mnNextScene = -1;
				}
			}
			else
			{
				// No more scene
				mnNextSceneTime = 9000000;
				mnNextScene = -1;
			}

		}

		protected void onProgressUpdate(SceneProgress... scenePro)
		{
			if (scenePro[0].getMode() == 1)
			{
				// Play
				chronoPlay.setBase(SystemClock.elapsedRealtime());
				chronoPlay.start();
			}
			else if (scenePro[0].getMode() == 2)
			{
				ChangeImage(scenePro[0].getScene());
			}
			else if (scenePro[0].getMode() == 4)
			{
				// Vibe
				if (scenePro[0].getScene().getPulseName().equals("TouchVibe#123!"))
				{
					touchVibe.animateTouchPad(scenePro[0].getScene().getPulse());
				}
				PlayVibe(scenePro[0].getScene());
			}
		}

		protected void onPostExecute()
		{
			if (thread != null)
			{
				thread.stop();
				thread = null;
			}
		}

		@Override
		protected void onCancelled()
		{
			if (thread != null)
			{
				try
				{
					thread.stop();
				}
				catch (Exception ex)
				{
				}
				thread = null;
			}
		}

	}

	/**
	 * Restores what is active at nPlayFrom, in the same unit as getTime(). It scans backwards and
	 * keeps the latest scene at or before that time that has an ambience, a voice title, an image
	 * or a pulse name, and stops early once all four are found. Elements that are never found are
	 * stopped or cleared.
	 */
	private void JumpToScene(int nPlayFrom)
	{
		// Check for lasting ambience
		nPrevAmbience = -1;
		nPrevVoice = -1;
		nPrevImage = -1;
		nPrevVibe = -1;
		dtoScene p_oScene;
		int nScene = moScenario.size() - 1;
		while (nScene >= 0)
		{
			p_oScene = moScenario.get(nScene);
			if (p_oScene.getTime() <= nPlayFrom)
			{
				// TEST AMBIENCE
				if (p_oScene.getAmbience().length() > 0 && nPrevAmbience == -1)
				{
					nPrevAmbience = nScene;
				}
				// TEST VOICE
				if (p_oScene.getVoiceTitle().length() > 0 && nPrevVoice == -1)
				{
					nPrevVoice = nScene;
				}
				// TEST IMAGE
				if (p_oScene.getImage().length() > 0 && nPrevImage == -1)
				{
					nPrevImage = nScene;
				}
				// TEST VIBE
				if (p_oScene.getPulseName().length() > 0 && nPrevVibe == -1)
				{
					nPrevVibe = nScene;
				}
				// Example: scenes at 0 (ambience), 5000 (image) and 12000 (pulse) with a jump to
				// 8000: scene 2 is skipped, image index becomes 1, ambience index 0, and voice and
				// vibe stay -1.
				if (nPrevImage > -1 && nPrevAmbience > -1 && nPrevVoice > -1 && nPrevVibe > -1)
				{
					break;
				}
			}
			nScene--;
		}
		if (nPrevAmbience != -1)
		{
			PlayAmbience(moScenario.get(nPrevAmbience));
		}
		else
		{
			mediaAmbience.stop();
			mediaAmbience.reset();
			msPlayAmbience = "";
		}
		if (nPrevImage != -1)
		{
			ChangeImage(moScenario.get(nPrevImage));
		}
		else
		{
			imageSwitcherArtist.setImageResource(R.drawable.img_fantasy_splash);
			msPlayImage = "";
		}
		if (nPrevVoice != -1)
		{
			PlaySeekVoice(moScenario.get(nPrevVoice), nPlayFrom);
		}
		else
		{
			mediaVoice.stop();
			mediaVoice.reset();
		}
		if (nPrevVibe != -1)
		{
			PlayVibe(moScenario.get(nPrevVibe));
		}
		else
		{
			StopVibe();
		}

		// Expect next scene
		int nGreatest = nPrevVoice <= nPrevImage ? nPrevImage : nPrevVoice;
		nGreatest = nPrevAmbience <= nGreatest ? nGreatest : nPrevAmbience;
		nGreatest = nPrevVibe <= nGreatest ? nGreatest : nPrevVibe;

		if (moScenario.size() > nGreatest + 1)
		{
			mnNextScene = nGreatest + 1;
			mnNextSceneTime = moScenario.get(mnNextScene).getTime();
		}
		else
		{
			mnNextSceneTime = 9000000;
			mnNextScene = -1;
		}
	}

	private void PlaySeekVoice(dtoScene p_oScene, int nPlayFrom)
	{
		// Start from second
		int nSeekVoice = nPlayFrom - p_oScene.getTime();

		String vVoice;
		if (p_oScene.getVoice().startsWith("/"))
		{
			vVoice = p_oScene.getVoice();
		}
		else
		{
			vVoice = PATH_VOICE + p_oScene.getVoice();
		}
		String vMode = "";
		// If the same file is already playing it only seeks; otherwise it reloads, starts and then
		// seeks.
		if (vVoice.equals(msPlayVoice) && mediaVoice.isPlaying())
		{
			mediaVoice.seekTo(nSeekVoice);
			vMode = "Seek";
		}
		else
		{
			msPlayVoice = vVoice;
			mediaVoice.reset();
			try
			{
				mediaVoice.setDataSource(msPlayVoice);
				mediaVoice.prepare();
			}
			catch (Exception e)
			{
				throw new RuntimeException("Error play voice", e);
			}
			mediaVoice.start();
			mediaVoice.seekTo(nSeekVoice);
			vMode = "Reload";
		}

		String vDebug = "tPlayFrom=" + String.valueOf(nSeekVoice) + "\tSeekTo=" + String.valueOf(nPlayFrom) + "\tGetTime="
				+ String.valueOf(p_oScene.getTime()) + "\tNew=" + vMode;
	}

	private void ShowSaveInfoDialog()
	{
		// A new session opens FantasySaveInfo, with the first ambience title as a hint; a loaded
		// session is rewritten in place.
		if (mnMyTunesID == 0)
		{
			Intent intent = new Intent(FantasyEditor.this, FantasySaveInfo.class);
			intent.putExtra("Ambience", msFirstAmbience);
			startActivityForResult(intent, RESULT_SAVE_INFO);
		}
		else
		{
			// Update
			UpdateInfo();
		}
	}

	/**
	 * The folder name is the hash of nickname plus title, with '-' turned into '0' so a negative
	 * hash still gives a plain name: -12345 becomes "012345". The same nickname and title reach
	 * the same folder, whose files are deleted first, so saving again overwrites. Then come the
	 * XML, the cover and the database record.
	 */
	private void SaveInfo(dtoFantasy p_oFantasy)
	{
		String nMyTunesID = (appSettings.getNickname() + p_oFantasy.getTitle()).hashCode() + "";
		nMyTunesID = nMyTunesID.replace("-", "0");
		String vFolder = PATH_MYTUNES + nMyTunesID + "/";
		// Create folder
		File dir = new File(vFolder);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		else
		{
			// Delete files
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				new File(dir, children[i]).delete();
			}
		}
		p_oFantasy.setFolder(nMyTunesID);

		// Create xml file
		if (SaveAsXML(p_oFantasy, 0))
		{
			SaveCoverImage(vFolder);
			// Save MyTunes in DB
			dbFantasy.CreateMyTunes(p_oFantasy);
			ShowToast("Session has been saved");
		}
		else
		{
			ShowAlert(GetString(R.string.error), GetString(R.string.error));
		}
	}

	/**
	 * Copies each scene's image and ambience file into the folder; copy errors are printed and
	 * skipped, and the method returns true in every case.
	 */
	private boolean CopyFiles(String p_vFolder)
	{
		for (dtoScene p_oScene : moScenario)
		{
			// Test if Image exists
			if (p_oScene.getImage().length() > 0)
			{
				try
				{
					copyFile(p_oScene.getImage(), p_vFolder);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (p_oScene.getAmbience().length() > 0)
			{
				try
				{
					copyFile(p_oScene.getAmbience(), p_vFolder);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	private boolean copyFile(String p_vFilename, String p_vFolder) throws IOException
	{
		byte[] buffer = new byte[1024 * 4];
		String vDest = p_vFolder + GetFileName(p_vFilename);
		// Test if file exists
		try
		{
			File file = new File(vDest);
			// An existing destination file counts as already copied and is not overwritten.
			if (file.exists()) { return true; }
			InputStream in = new FileInputStream(p_vFilename);
			OutputStream out = new FileOutputStream(vDest);
			int read = 0;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			// Close the streams
			in.close();
			out.flush();
			out.close();
			return true;
		}
		catch (Exception e)
		{
			VibeLog.e(PAGENAME, e);
		}
		return false;
	}

	/**
	 * "dir/a.mp3" gives "a.mp3". A path with no '/' or only a leading one, such as "/a.mp3", is
	 * returned unchanged, since nPos must be above 0.
	 */
	private String GetFileName(String p_vFilename)
	{
		int nPos = p_vFilename.lastIndexOf("/");
		if (nPos > 0)
		{
			p_vFilename = p_vFilename.substring(nPos + 1, p_vFilename.length());
		}
		return p_vFilename;
	}

	/**
	 * Writes the current scenario into the loaded session's existing folder and regenerates the
	 * cover; the database record is left as it is.
	 */
	private void UpdateInfo()
	{
		if (SaveAsXML(moMyTunes, 1))
		{
			AppSettings oAppSetting = appSettings;
			String vFolder = oAppSetting.GetPathMyTunes() + moMyTunes.getFolder() + "/";
			SaveCoverImage(vFolder);
			Toast.makeText(getApplicationContext(), "Session has been saved", Toast.LENGTH_SHORT).show();
		}
		else
		{
			ShowAlert(GetString(R.string.error), GetString(R.string.error));
		}
	}

	/**
	 * Uses the first scene that has an image as the cover, otherwise the splash drawable, and
	 * writes it as JPEG at quality 70.
	 */
	private void SaveCoverImage(String p_vFolder)
	{
		String vImage = "";
		boolean bFound = false;
		// Search for one image
		for (dtoScene p_oScene : moScenario)
		{
			if (p_oScene.getImage().length() > 0)
			{
				vImage = p_oScene.getImage();
				bFound = true;
				break;
			}
		}
		// Save cover from the first scene image
		if (bFound == true)
		{
			try
			{
				// Resize picture and create cover.jpg directly
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(vImage, bmOptions);

				// Landscape or portrait
				int nImageWidth = 140;
				int nImageHeight = 90;
				// Compares how far each side is from 140x90. For 1400x900 the height is off by 810
				// and the width by 1260, so bLandscape is false and the width is used for
				// sampling.
				Boolean bLandscape = (Math.abs((bmOptions.outHeight - nImageHeight)) < Math
						.abs((bmOptions.outWidth - nImageWidth))) ? false : true;

				if ((bmOptions.outHeight * bmOptions.outWidth * 2) >= 1024 * 4)
				{
					// Calculate inSampleSize
					int in_sample_size = (int) Math.pow(2, Math.floor(Math.log(bLandscape ? bmOptions.outHeight / nImageHeight : bmOptions.outWidth / nImageWidth) /
							Math.log(2.0)));
					bmOptions.inSampleSize = in_sample_size;
				}

				bmOptions.inJustDecodeBounds = false;
				bmOptions.inTempStorage = new byte[1024 * 4];
				Bitmap bImage = BitmapFactory.decodeFile(vImage, bmOptions);

				// Save Image
				InputStream in = new FileInputStream(vImage);
				OutputStream out = new FileOutputStream(p_vFolder + "cover.jpg");
				bImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
				// Close the streams
				in.close();
				out.flush();
				out.close();
			}
			catch (Exception ex)
			{
				VibeLog.e(PAGENAME, ex);
			}
		}
		else
		{
			// Create cover.jpg
			Bitmap logo = ((BitmapDrawable) getResources().getDrawable(R.drawable.img_fantasy_splash)).getBitmap();
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(p_vFolder + "/cover.jpg");
				logo.compress(Bitmap.CompressFormat.JPEG, 70, out);
				out.close();
			}
			catch (Exception ex)
			{
				VibeLog.e(PAGENAME, ex);
			}
		}

		// Create .nomedia to avoid adding file to media gallery
		try
		{
			File f = null;
			f = new File(p_vFolder + ".nomedia");
			f.createNewFile();
		}
		catch (Exception ex)
		{
			VibeLog.e(PAGENAME, ex);
		}

	}

	/**
	 * Writes the XML in plain form to a file named by the title's hash, encrypts it into main.xml
	 * in the same folder with AESCrypt, then deletes the plain file. Any exception deletes the
	 * plain file and returns false.
	 */
	private boolean SaveAsXML(dtoFantasy p_oFantasy, int nMode)
	{
		String vPortFilename = PATH_MYTUNES + p_oFantasy.getFolder() + "/" + String.valueOf(p_oFantasy.getTitle().hashCode());
		String vPrivFilename = PATH_MYTUNES + p_oFantasy.getFolder() + "/main.xml";
		File file = new File(vPortFilename);
		FileOutputStream fos = null;
		boolean result = true;

		try
		{
			file.createNewFile();
		}
		catch (IOException e)
		{
			VibeLog.e(PAGENAME, "exception in createNewFile() method");
			result = false;
		}

		// we have to bind the new file with a FileOutputStream
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			VibeLog.e(PAGENAME, "Can't create FileOutputStream");
			result = false;
		}

		// we create a XmlSerializer in order to write xml data
		XmlSerializer serializer = Xml.newSerializer();
		try
		{
			// we set the FileOutputStream as output for the serializer,
			// using
			// UTF-8 encoding
			serializer.setOutput(fos, "UTF-8");
			// Write <?xml declaration with encoding (if encoding not null)
			// and standalone flag (if standalone not null)
			serializer.startDocument(null, Boolean.valueOf(true));
			// set indentation option
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			// root tag
			serializer.startTag(null, "easetunes");
			// Tag info
			serializer.startTag(null, "info");
			// The _id element holds the title, as does title.
			serializer.startTag(null, "_id");
			serializer.text(p_oFantasy.getTitle());
			serializer.endTag(null, "_id");

			serializer.startTag(null, "title");
			serializer.text(p_oFantasy.getTitle());
			serializer.endTag(null, "title");
			serializer.startTag(null, "author");
			serializer.text(p_oFantasy.getAuthor());
			serializer.endTag(null, "author");
			serializer.startTag(null, "language");
			serializer.text("English");
			serializer.endTag(null, "language");
			serializer.startTag(null, "accent");
			serializer.text("American");
			serializer.endTag(null, "accent");
			serializer.startTag(null, "category");
			serializer.text("");
			serializer.endTag(null, "category");
			serializer.startTag(null, "description");
			serializer.text(p_oFantasy.getDescription());
			serializer.endTag(null, "description");

			serializer.endTag(null, "info");

			// Tag scenario
			serializer.startTag(null, "scneario");
			serializer.startTag(null, "scenes");
			for (dtoScene p_oScene : moScenario)
			{
				serializer.startTag(null, "scene");
				// Each scene becomes one element whose attributes hold its time and all its parts,
				// with empty parts written as empty strings.
				serializer.attribute(null, "time", String.valueOf(p_oScene.getTime()));
				serializer.attribute(null, "ambience", p_oScene.getAmbience());
				serializer.attribute(null, "ambience_title", p_oScene.getAmbienceTitle());
				serializer.attribute(null, "voice", p_oScene.getVoice());
				serializer.attribute(null, "voice_title", p_oScene.getVoiceTitle());
				serializer.attribute(null, "image", p_oScene.getImage());
				serializer.attribute(null, "pulse", p_oScene.getPulse());
				serializer.attribute(null, "pulse_name", p_oScene.getPulseName());
				serializer.attribute(null, "pulse_speed", p_oScene.getPulseSpeedRef());
				serializer.endTag(null, "scene");
			}
			serializer.endTag(null, "scenes");
			serializer.endTag(null, "scneario");

			serializer.endTag(null, "easetunes");
			serializer.endDocument();
			serializer.flush();
			fos.close();

			// Encrypt XML
			AESCrypt crypto = new AESCrypt();
			crypto.encryptFile(vPortFilename, vPrivFilename);
			File f = new File(vPortFilename);
			if (f.exists())
			{
				f.delete();
			}

		}
		catch (Exception e)
		{
			VibeLog.e(PAGENAME, "error occurred while creating xml file");
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
			file.delete();
			result = false;
		}
		return result;
	}

	/**
	 * Turns chronometer text "mm:ss" into seconds: "01:23" gives 83. Text that does not split into
	 * exactly two parts gives 0.
	 */
	private int ConvertTimeToInt(String p_vTime)
	{
		String nTime[] = p_vTime.split(":");
		int p_nTime = 0;
		if (nTime.length == 2)
		{
			p_nTime = Integer.parseInt(nTime[0]) * 60 + Integer.parseInt(nTime[1]);
		}
		return p_nTime;
	}

	private String ConvertIntToTime(int p_nTime)
	{
		return String.valueOf(p_nTime / 60) + ":" + String.valueOf(p_nTime % 60);
	}

	// convert from pixels to DP
	private int getDP(int p_pixels)
	{
		// Adding 0.5 rounds to the nearest pixel: 3 at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (p_pixels * ScreenScaleDP + 0.5f);
	}

	/**
	 * Finds the pulse whose name matches the scene's and returns its ID minus one as a zero-based
	 * index, or -1 when no pulse matches.
	 */
	private int getPulseID(dtoScene p_oScene)
	{
		for (dtoPulsation oButtonPulse : pulseList)
		{
			if (oButtonPulse.getName().equals(p_oScene.getPulseName()))
			{
				return oButtonPulse.getID() - 1;
			}
		}
		return -1;
	}

	public String getImagePath(Uri uri)
	{
		// Reads the file path from the MediaStore DATA column of the first row; managedQuery ties
		// the cursor's life to this activity.
		Cursor cursor = managedQuery(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);

	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Shuts down in order: wake lock, pad thread, pad view, then clears the play flag so the
	 * background loop can exit, then vibration and media, and finally the services. StopVibe runs
	 * while both services are still bound.
	 */
	@Override
	public void onDestroy()
	{
		mWakeLock.release();
		if (tpThread != null)
		{
			try
			{
				tpThread.shutdown();
				tpThread.interrupt();
				tpThread.join();
				tpThread = null;
			}
			catch (Exception ex)
			{
			}
		}

		if (touchVibe != null)
		{
			touchVibe.setPlay(false);
			touchVibe.onStop();
		}
		mbPlayEaseTunes = false;
		StopVibe();
		StopEaseTunes();
		try
		{
			Thread.sleep(50);
		}
		catch (Exception ex)
		{

		}
		// Load scenario async
		if (oAsyncLoadScenario != null)
		{
			oAsyncLoadScenario.cancel(true);
			oAsyncLoadScenario = null;
		}
		if (moCurrentScene != null)
		{
			moCurrentScene = null;
		}
		// Stop play scene async
		if (oPlayScenarioAsync != null)
		{
			mbPlayEaseTunes = false;
			try
			{
				oPlayScenarioAsync.cancel(true);
				oPlayScenarioAsync = null;
			}
			catch (Exception ex)
			{
			}
		}
		// Only the device connection records a successful bind, so only that unbind is guarded;
		// the BLE one is unbound through the application context it was bound with.
		if (mbBoundService == true)
		{
			svcDevice.BTPause();
			unbindService(serviceConnectionDevice);
		}
		getApplicationContext().unbindService(serviceConnectionBLE);

		try
		{
			Thread.sleep(50);
		}
		catch (Exception ex)
		{

		}

		super.onDestroy();
	}

	/**
	 * Sleeps briefly so that onPostExecute, and with it LoadScenario, runs on the main thread
	 * after onCreate has finished.
	 */
	class asyncLoadScenario extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{

			try
			{
				Thread.sleep(10);
			}
			catch (Exception ex)
			{

			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url)
		{
			LoadScenario();
			if (oAsyncLoadScenario != null)
			{
				oAsyncLoadScenario.cancel(true);
				oAsyncLoadScenario = null;
			}
		}
	}

	/**
	 * Sends a like or unlike request for the given identifier, then stores the returned state
	 * locally and announces it.
	 */
	private class AsyncLikeFantasy extends AsyncTask<String, String, String>
	{
		JSONObject jsonResult;
		boolean bStatus;
		int bType;

		@Override
		protected String doInBackground(String... params)
		{
			if (AppSettings.hasInternet() == false)
			{
				ShowAlert(GetString(R.string.error), GetString(R.string.no_internet_connection));
				mbIsLiking = false;
				return "";
			}
			try
			{
				WebService oWebService = new WebService(FantasyEditor.this);
				oWebService.SetRequestType(WebService.WebRequestType.LOVE_FANTASY_ITEM);
				// The identifier goes after the service's page path as one more segment.
				oWebService.setURLPage(oWebService.GetURLPage() + "/" + params[0]);
				dtoHttpRequest oHttpRequest = oWebService.HTTPGetJson();
				if (oHttpRequest.HasJSONResult() == true)
				{
					jsonResult = oHttpRequest.GetJSONResult();
					bStatus = jsonResult.getBoolean("Status");
					bType = jsonResult.getInt("Type");
				}

			}
			catch (Exception ex)
			{
				VibeLog.e(PAGENAME, ex);
			}
			finally
			{
				// Clears the guard in every outcome, so the like button works again.
				mbIsLiking = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				if (!bStatus)
				{
					String message = jsonResult.getString("Message");
					ShowAlert(GetString(R.string.error), message);
				}
				else
				{
					// Change button
					if (bType == 1)
					{
						// Like
						oFantasy.setLiked(1);
					}
					else
					{
						// Dislike
						oFantasy.setLiked(0);
					}
					dbFantasy.UpdateMyTunes(oFantasy);

					// The broadcast carries the identifier, so receivers can update that item.
					Intent broadCastIntent = new Intent(CONST.LOVE_FANTASY);
					broadCastIntent.putExtra(CONST.MESSAGE, oFantasy.getIdentifier());
					sendBroadcast(broadCastIntent);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Started on the first pad press in touch_listener and ended in onDestroy through shutdown,
	 * interrupt and join.
	 */
	private class TouchPadThread extends Thread
	{
		boolean isRunning = true;

		public TouchPadThread()
		{
		}

		public void shutdown()
		{
			isRunning = false;
		}

		@Override
		public void run()
		{
		}
	}

	private ServiceConnection serviceConnectionDevice = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			svcDevice = ((ServiceDevice.ServiceDeviceBinder) service).getService();
			// mbBoundService gates the device-side pause and unbind in onDestroy.
			mbBoundService = true;
		}

		public void onServiceDisconnected(ComponentName className)
		{
			svcDevice = null;
		}
	};

	private ServiceConnection serviceConnectionBLE = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			svcBLE = ((ServiceBLE.ServiceBLEBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			svcBLE = null;
		}
	};

	/**
	 * Turns touch-pad strength and level into a touch-pad pulse scene, records it while recording,
	 * and sends it to the connected device.
	 */
	private class OnTouchPadListener implements elretro.touchpad.OnTouchPadListener
	{
		@Override
		public void OnTouch(int strength, int vlevel)
		{
            int level;
			Log.i("stringValue",strength+"|"+vlevel);
			// The level is scaled by 50: vlevel 3 becomes 150, and 0 stays 0.
			if (vlevel == 0)
			{
				level = 0;
			}else
				level = 50*(vlevel);

			Log.i("stringValue",strength+"|"+level);

			// A repeat of the last strength and level pair is dropped, so holding still sends
			// nothing new.
			if ((""+strength).equals(msOldStrength) && (""+level).equals(msOldSpeed)) { return; }
			msOldSpeed = ""+level;
			msOldStrength = ""+strength;

			String vPattern;
			String vSpeedRef;
			// Strength 1 with level 300 (vlevel 6) is sent as "0|0" with a speed table whose first
			// entry is 0.
			if (msOldStrength.equals("1") && msOldSpeed.equals("300"))
			{
				vPattern = "0|0";
				vSpeedRef = "0:0|1:050|2:100|3:150|4:200|5:250|6:300|7:350|8:400|9:450";
			}
			else
			{
				// Otherwise the pattern is "strength|level", for example "4|150", and the speed
				// table's first entry is the level.
				vPattern = msOldStrength + "|" + msOldSpeed;
				vSpeedRef = "0:" + msOldSpeed + "|1:050|2:100|3:150|4:200|5:250|6:300|7:350|8:400|9:450";
			}

			// Play vibe
			mnNextSceneTemp = mnNextScene;
			moCurrentScene = new dtoScene();
			moCurrentScene.setID(-1);
			moCurrentScene.setSeconds(chronoPlay.getText().toString());
			moCurrentScene.setPulseName("TouchVibe#123!");
			moCurrentScene.setPulse(vPattern);
			moCurrentScene.setPulseSpeedRef(vSpeedRef);

			if (mbIsRecording)
			{
				// Recording
				AddToScenario(moCurrentScene);
			}

			if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected())
			{
				if (AppSettings.isBLE())
				{
					svcBLE.BTVibeWithDurationForFantasyEditor(vPattern);
				}
				else
				{
					svcDevice.BTVibeWithDuration(vPattern);
				}
			}

			try
			{
				// Sleeps 200 ms on the calling thread, which limits how quickly pad changes are
				// passed on.
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
