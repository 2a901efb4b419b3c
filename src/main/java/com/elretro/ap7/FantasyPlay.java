/*
 * Runs a full-screen playback screen. It starts and binds four services, sends play, pause, seek,
 * skip and like actions to the playback service, and mirrors that service's callbacks into the
 * cover, labels, seek bar and chronometer. A touch pad feeds patterns into a shared list, and a
 * handler loop drains that list every 500 ms, sending only the newest entry to whichever Bluetooth
 * service is connected. Callbacks from either Bluetooth service drive a signal icon, its blink and
 * tooltip state. Listeners are attached only after the background task that reads the ID extra and
 * binds the services finishes, and playback listeners are dropped in onStop and re-added in
 * onResume.
 */
package com.elretro.ap7;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elretro.ap7.dal.dalDevice;
import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dto.dtoDevice;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.service.ServiceBLE;
import com.elretro.ap7.service.ServiceDevice;
import com.elretro.ap7.service.ServicePlay;
import com.elretro.ap7.service.ServiceVibePlay;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;

public class FantasyPlay extends BaseActivity implements  CustomInterface.interfaceTouchPad, CustomInterface.FantasyLikeListener {

    private final String TAG = FantasyPlay.class.getSimpleName();
    /**
     * Item ID taken from the launching intent's ID extra, or -1 when there are no extras. When the
     * playback service connects, -1 makes it resume what it holds instead of preparing a new item.
     */
    private int mnCurrentID;
    private Handler mHandler;

    private ServicePlay svcPlay;
    private ServiceBLE svcBLE;
    private ServiceDevice svcDevice;
    private ServiceVibePlay svcVibePlay;
    private ServiceConnection mConnPlay;
    private ServiceConnection mConnBLE;
    private ServiceConnection mConnDev;
    private ServiceConnection mConnVibePlay;

    private ImageButton btnPlay;
    private ImageButton btnFoward;
    private ImageButton btnRewind;
    private ImageButton btnLike;
    private ImageButton btnInfo;
    private ImageButton btnShare;
    private Button btnBack2;
    private ImageButton btnLove;
    private Chronometer chronoTimer;
    private ImageView imgCover;
    private SeekBar seekBarPlayer;
    private TextView txtTitle;
    private TextView txtArtist;

    private TextView txtTimer;

    private Animation animFadeIn;
    private Animation animFadeOut;
    private ImageView imgBluetoothDeviceIcon;
    private ImageView imgBluetoothSignalIcon;
    private LinearLayout linearLayoutBluetoothDevice;
    /**
     * Resource id last put on the signal icon, or -1 before any connection event. The Bluetooth
     * click handler reads it to decide whether to show the low-signal tooltip.
     */
    private int btnConnectImageResource = -1;
    /**
     * Text the Bluetooth area tooltip shows while a connection attempt is running. It is set on a
     * connect attempt and returns to null once connected, or after a disconnect that shows no
     * tooltip.
     */
    private String tooltipsMessage = null;
    /**
     * onConnect records a completed connection and onReconnect records a connect attempt seen
     * after it. OnDisconnect shows the disconnected tooltip only when both are true.
     */
    private boolean onConnect = false;
    private boolean onReconnect = false;

    /**
     * Single alpha animation shared by every blink of the signal icon, so cancelling it in any
     * connection callback stops whichever blink is running.
     */
    private AlphaAnimation mAnimAlpha;
    private dtoFantasy oFantasy;
    private dalFantasy dbFantasy;
    private LinearLayout layoutExtra;
    private LinearLayout layoutLove;
    private elretro.touchpad.TouchPad mTouchPad;

    // Touch pad patterns are collected here and the latest one is sent periodically
    private TouchPadHandler mTouchPadRun;
    /**
     * Filled by OnTouch and OnUpdateTouchPadListener. TouchPadHandler reads the last entry and
     * clears the list on each tick.
     */
    private ArrayList<String> maPattern;
    /**
     * Becomes true when the playback service first reports a start. Back navigation only goes
     * ahead once it is true.
     */
    private boolean playingChecker = false ;
    /**
     * Never set back to false, so the love bar appears at most once per activity instance.
     */
    private boolean isLovedBottomBarShown= false;
    private PlayScreenView mPlayView;

    private BluetoothConnectionListener mConnectionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fantasy_play);
        InitPage();
    }

    /**
     * Finds the views, styles the touch pad, and starts the background load that binds the
     * services and attaches listeners. It then schedules the first pattern tick and asks the
     * remembered device to connect. No click listeners are set here, so taps on the controls do
     * nothing until AsyncLoadData finishes.
     */
    private void InitPage(){
        mHandler = new Handler();
        mTouchPadRun = new TouchPadHandler();
        mAnimAlpha =  new AlphaAnimation(1.0f, 0.0f);
        animFadeIn = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
        animFadeOut = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
        dbFantasy = new dalFantasy(this);
        layoutExtra = (LinearLayout) findViewById(R.id.layoutExtra);
        layoutLove = (LinearLayout) findViewById(R.id.layoutLove);
        mPlayView = (PlayScreenView) findViewById(R.id.layoutPlayView);
        imgCover = (ImageView)mPlayView.findViewById(R.id.imgCover);
        seekBarPlayer = (SeekBar)mPlayView.findViewById(R.id.seekBarPlayer);
        txtTitle = (TextView)mPlayView.findViewById(R.id.txtTitle);
        txtArtist = (TextView)mPlayView.findViewById(R.id.txtArtist);
        txtTimer = (TextView)mPlayView.findViewById(R.id.txtTotalTimer);
        btnPlay = (ImageButton)mPlayView.findViewById(R.id.btnPlay);
        btnFoward = (ImageButton)mPlayView.findViewById(R.id.btnFoward);
        btnRewind = (ImageButton)mPlayView.findViewById(R.id.btnRewind);
        btnInfo = (ImageButton)mPlayView.findViewById(R.id.btnInfo);
        btnShare = (ImageButton)mPlayView.findViewById(R.id.btnShare);
        btnLove = (ImageButton) findViewById(R.id.btnLove);
        chronoTimer = (Chronometer)mPlayView.findViewById(R.id.chronoTimer);
        linearLayoutBluetoothDevice = (LinearLayout)findViewById(R.id.linearLayoutBluetoothDevice);
        imgBluetoothDeviceIcon = (ImageView)findViewById(R.id.imgBluetoothDeviceIcon);
        imgBluetoothSignalIcon = (ImageView)findViewById(R.id.imgBluetoothSignalIcon);
        btnLike = (ImageButton)mPlayView.findViewById(R.id.btnLike);
        btnBack2 = (Button)findViewById(R.id.btnBack2);
        mTouchPad = (elretro.touchpad.TouchPad)findViewById(R.id.layoutTouchPad);
        maPattern = new ArrayList<String>();
        mTouchPad.SetParticleColors(new int[] {
                android.graphics.Color.argb(25, 39, 121, 130),
                android.graphics.Color.argb(100, 39, 121, 130),
                android.graphics.Color.argb(50, 39, 121, 130),
                android.graphics.Color.argb(15, 230, 230, 230),
                android.graphics.Color.argb(40, 230, 230, 230),
                android.graphics.Color.argb(55, 230, 230, 230),
                android.graphics.Color.argb(15, 107, 205, 240),
                android.graphics.Color.argb(35, 107, 205, 240),
                android.graphics.Color.argb(50, 107, 205, 240),
        });
        mTouchPad.SetParticleSize(10, 80);
        mTouchPad.SetBackgroundGradient(Color.argb(255, 0, 0, 0), Color.argb(255, 0, 0, 0));
        mTouchPad.SetOnTouchPadListener(new OnTouchPadListener());
        new AsyncLoadData().execute("");

        // First tick of the pattern loop. Each run of TouchPadHandler posts the next one.
        mHandler.postDelayed(mTouchPadRun, 500);
        Connect();
        // The gradient centre comes from the touch pad's measured size, which is 0 until the view
        // has been laid out, so the paint is built a second later. With a 600 by 400 pad the
        // centre is (300, 200), and the glow fades to black over a 250-pixel radius.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Shader _oShader = new RadialGradient(
                        mTouchPad.getMeasuredWidth() / 2,
                        mTouchPad.getMeasuredHeight() / 2,
                        250,
                        Color.argb(180, 39, 121, 130),
                        Color.BLACK,
                        Shader.TileMode.CLAMP
                );

                Paint oBackgroundPaint = new Paint();
                oBackgroundPaint.setDither(true);
                oBackgroundPaint.setShader(_oShader);
                mTouchPad.SetBackgroundPaint(oBackgroundPaint);
            }
        }, 1000);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Re-registers the playback listeners that onStop removed. svcPlay stays null until
     * onServiceConnected runs, and that callback registers them itself. The signal icon is
     * restored from the services' static state, because no callback replays it to a resumed
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (svcPlay != null) {
            svcPlay.setOnFantasyPlayerListener(new ServicePlayListener());
            svcPlay.setOnFantasyLikeListener(this);
        }

        if (ServiceBLE.IsProcessing() || ServiceDevice.IsProcessing()) {
            StartButtonAnimation();
        } else if (ServiceBLE.IsConnected() || ServiceDevice.IsConnected()) {
            imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
            imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_4);
            btnConnectImageResource = R.drawable.icon_signal_4;
        }
    }

    /**
     * Touch pad callback from the interface. It queues intensity|time, so 2 and 150 give 2|150,
     * while the exact pair 1|300 is queued as 0|0. Nothing is sent here; TouchPadHandler sends it
     * on its next tick.
     */
    public void OnUpdateTouchPadListener(String intensity ,String time){
        String pattern = intensity + "|" + time;
        Log.i("Value", intensity + "|" + time);
        if (pattern.equals("1|300")){
            pattern = "0|0";
        }
        maPattern.add(pattern);
    }

    /**
     * Like callback from the playback service. A value of 1 marks the cached item liked and any
     * other value marks it unliked, and both like buttons change to match.
     */
    public void OnFantasyLike(int liked) {

        if(liked == 1){
            oFantasy.setLiked(1);
            btnLike.setImageResource(R.drawable.icon_fantasy_like);
            btnLove.setImageResource(R.drawable.icon_fantasy_like);
        } else {
            oFantasy.setLiked(0);
            btnLike.setImageResource(R.drawable.icon_fantasy_unlike);
            btnLove.setImageResource(R.drawable.icon_fantasy_unlike);
        }
    }

    /**
     * Seeks the playback service to a position given in whole seconds and realigns the chronometer
     * with it. Nothing happens while svcPlay is null.
     */
    private void PlaySceneFrom(int mnSeconds){
        long mnMilliseconds = mnSeconds * 1000;

        if(svcPlay != null){
            svcPlay.JumpToScene(mnMilliseconds);
            // We need to set the time like this so it can follow the seek bar progress
            long baseTime = SystemClock.elapsedRealtime() - mnMilliseconds;
            // With 90 seconds the base becomes 90000 ms before now, so the chronometer reads 01:30
            // and counts on from there. It is restarted only while the service is playing, so a
            // paused item keeps showing a fixed time.
            chronoTimer.setBase(baseTime);

            if(svcPlay.IsPlaying()){
                chronoTimer.start();
            }
        }
    }

    /**
     * Formats whole seconds as mm:ss, or as hh:mm:ss once there is at least an hour, padding each
     * field to two digits. For example, 65 gives 01:05 and 3725 gives 01:02:05, which
     * ParseTimeToInt reads back to the same numbers.
     */
    private String ParseTimeToString(int mnSeconds){

        int hours = mnSeconds / 3600;
        int remainder = mnSeconds - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        String s_hours, s_mins, s_secs;
        s_mins = (mins < 10 ? "0" : "") + mins+":";
        s_secs = (secs < 10 ? "0" : "") + secs;

        if(hours != 0){
            s_hours = (hours < 10 ? "0" : "") + hours+":";
            return s_hours + s_mins + s_secs;
        }

        return s_mins + s_secs;
    }

    /**
     * Reads the chronometer's text back into seconds: 05:30 gives 330 and 01:02:05 gives 3725.
     * Text without two or three colon-separated fields yields 0, and a non-numeric field throws
     * NumberFormatException.
     */
    private int ParseTimeToInt(String mnSeconds){
        String[] timeSplit = mnSeconds.split(":");
        int time = 0;

        if(timeSplit.length == 2){
            time = (Integer.parseInt(timeSplit[0]) * 60) +  Integer.parseInt(timeSplit[1]);
        }else if(timeSplit.length == 3){
            time = (Integer.parseInt(timeSplit[0]) * 3600) + (Integer.parseInt(timeSplit[1]) * 60) +  Integer.parseInt(timeSplit[2]);
        }

        return time;
    }

    /**
     * Blinks the signal icon by fading it from opaque to transparent and back, 400 ms each way,
     * until the shared animation is cancelled.
     */
    private void StartButtonAnimation() {
        mAnimAlpha.setDuration(400);
        mAnimAlpha.setRepeatCount(Animation.INFINITE);
        mAnimAlpha.setRepeatMode(Animation.REVERSE);
        imgBluetoothSignalIcon.startAnimation(mAnimAlpha);
    }

    /**
     * Same blink at a chosen period. The RSSI handler passes 1000 ms for two bars and 800 ms for
     * one bar.
     */
    private void StartButtonAnimation(int mnDuration) {
        mAnimAlpha.setDuration(mnDuration);
        mAnimAlpha.setRepeatCount(Animation.INFINITE);
        mAnimAlpha.setRepeatMode(Animation.REVERSE);
        imgBluetoothSignalIcon.startAnimation(mAnimAlpha);
    }


    /**
     * Connect request from a tap on the Bluetooth area. It does nothing while either service is
     * processing or either is already connected. Otherwise it clears the stored VibratePattern
     * preference. With no remembered device it asks the BLE service to scan. With one, it starts
     * the blink and sends a connect action with the device address to the BLE or classic service,
     * according to the device type.
     */
    private void ConnectDevice() {
        if(!ServiceDevice.IsProcessing()){
            if (!ServiceBLE.IsProcessing() && !ServiceBLE.IsConnected() && !ServiceDevice.IsConnected()) {
                appSettings.SetPreference("VibratePattern", "");

                dalDevice dalDevice = new dalDevice(this);
                dtoDevice device = dalDevice.GetLastDevice();
                if (device == null) {
                    Intent i = new Intent(this, ServiceBLE.class);
                    i.setAction("elretro.scan");
                    startService(i);
                } else {
                    StartButtonAnimation();
                    if(device.isBLE()){
                        Intent i = new Intent(this, ServiceBLE.class);
                        i.setAction("elretro.connect");
                        i.putExtra("elretro.tag_address", device.getAddress());
                        startService(i);
                    }else{
                        Intent i = new Intent(this, ServiceDevice.class);
                        i.setAction("elretro.connect");
                        i.putExtra("elretro.tag_address", device.getAddress());
                        startService(i);
                    }
                }
            }
        }

    }

    /**
     * Startup connect for the remembered device, sent without the processing and connected checks
     * that ConnectDevice makes. With no remembered device nothing is sent and no scan is started.
     */
    private void Connect() {
        dtoDevice device = new dalDevice(this).GetLastDevice();
        if (device != null) {
            if (device.isBLE()) {
                Intent i = new Intent(this, ServiceBLE.class);
                i.setAction("elretro.connect");
                i.putExtra("elretro.tag_address", device.getAddress());
                startService(i);
            } else {
                Intent i = new Intent(this, ServiceDevice.class);
                i.setAction("elretro.connect");
                i.putExtra("elretro.tag_address", device.getAddress());
                startService(i);
            }
        }
    }

    /**
     * Exit confirmation: a dialog whose OK button dismisses it and closes the activity.
     */
    private void ShowExitMessage(String title, String message){
        AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        finish();
                    }
                }).create();

        alertDialog.show();
    }

    /**
     * Rating prompt on the custom layout. It cannot be cancelled, so one of its three buttons must
     * be pressed. No advances the rating step and opens the support screen flagged as a dislike.
     * Yes stops further prompts, opens this package's store page and tracks the choice. Remind
     * later only advances the step.
     */
    private void Rating() {
        final String lcsMessage = GetString(R.string.do_you_like_us);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog_layout = inflater.inflate(R.layout.user_rating_dialog, null);
        builder.setView(dialog_layout);

        builder.setMessage(lcsMessage).setCancelable(false)
                .setNegativeButton(GetString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        appSettings.RatingNextStep();
                        dialog.cancel();

                        Intent _oCircleDetail = new Intent(FantasyPlay.this, MoreSupport.class);
                        _oCircleDetail.putExtra("dontLikeApp", true);
                        startActivity(_oCircleDetail);
                    }
                }).setPositiveButton(GetString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                appSettings.StopRating();

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + "com.elretro.ap7"));
                startActivity(i);

                String lcsAction = "App Rating YES";
                trackEvent(PAGENAME, lcsAction,  "");
            }
        }).setNeutralButton(GetString(R.string.remind_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                appSettings.RatingNextStep();
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Grows the love bar from zero height and schedules mLayoutLoveRun to slide it away after 5
     * seconds. The flag stops later chronometer ticks from restarting it.
     */
    private void showLoveBottomBar() {
        if (!isLovedBottomBarShown) {
            isLovedBottomBarShown = true;
            layoutLove.setScaleY(0);
            layoutLove.setVisibility(View.VISIBLE);
            layoutLove.animate().scaleY(1).setDuration(400).setListener(null).start();

            mHandler.postDelayed(mLayoutLoveRun, 5000);
        }
    }

    /**
     * Opens the market screen for the current item. It is ignored until the first playback start
     * has set oFantasy.
     */
    private void redirectToMarket() {
        if (oFantasy != null) {
            MarketFantasy.startActivity(this, oFantasy.getIdentifier());
        }
    }

    /**
     * Puts the item's identifier into the template's placeholder and offers the result as plain
     * text through the system chooser. It does nothing until oFantasy is set.
     */
    private void showShareOptions() {
        if (oFantasy == null) return;
        String applink = "https://www.exampleapp.example/deeplink?type=fantasyrecommended&fantasyIdentifier=<identifier>";


        applink = applink.replace("<identifier>", oFantasy.getIdentifier());

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "ExampleApp");
        i.putExtra(android.content.Intent.EXTRA_TEXT, applink);
        startActivity(Intent.createChooser(i, getResources().getString(R.string.share_with_friends)));
    }

    /**
     * Starts all four services before binding them, so they keep running after this activity
     * unbinds, then binds each with BIND_AUTO_CREATE. It runs from AsyncLoadData's background step
     * after mnCurrentID has been read, so the playback connection callback sees the final ID. Each
     * disconnect callback only clears its own service reference, and the stored connections let
     * UnBindService release them.
     */
    private void  BindService(){
        mConnectionListener = new BluetoothConnectionListener();

        Intent svcBLE = new Intent(this, ServiceBLE.class);
        Intent svcPlay = new Intent(this, ServicePlay.class);
        Intent svcDevice = new Intent(this, ServiceDevice.class);
        Intent svcVibePlay = new Intent(this, ServiceVibePlay.class);

        startService(svcVibePlay);
        startService(svcPlay);
        startService(svcBLE);
        startService(svcDevice);

        mConnPlay = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                FantasyPlay.this.svcPlay = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                FantasyPlay.this.svcPlay = ((ServicePlay.PlayBinder)binder).getService();
                FantasyPlay.this.svcPlay.setOnFantasyPlayerListener(new ServicePlayListener());
                FantasyPlay.this.svcPlay.setOnFantasyLikeListener(FantasyPlay.this);

                // Assign the current playing
                if( FantasyPlay.this.mnCurrentID != -1){
                    // With an ID, the service prepares that item and receives the full list from
                    // the database. With -1 it resumes whatever it already holds.
                    FantasyPlay.this.svcPlay.PrepareFantasy(FantasyPlay.this.mnCurrentID);
                    FantasyPlay.this.svcPlay.PrepareFantasyList(FantasyPlay.this.dbFantasy.GetMyTunesList());
                }else{
                    FantasyPlay.this.svcPlay.Resume();
                }
            }
        };

        mConnBLE = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                FantasyPlay.this.svcBLE = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                FantasyPlay.this.svcBLE = ((ServiceBLE.ServiceBLEBinder)binder).getService();
                // Both Bluetooth services report to the same listener, so the signal icon shows
                // whichever service reported last.
                FantasyPlay.this.svcBLE.setOnConnectionCallBacks(mConnectionListener);
            }
        };

        mConnDev = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                FantasyPlay.this.svcDevice = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                FantasyPlay.this.svcDevice = ((ServiceDevice.ServiceDeviceBinder)binder).getService();
                FantasyPlay.this.svcDevice.setOnConnectionCallBacks(mConnectionListener);
            }
        };

        mConnVibePlay = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                FantasyPlay.this.svcVibePlay = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                FantasyPlay.this.svcVibePlay = ((ServiceVibePlay.PlayVibeBinder)binder).getService();
                // A music path still set on the vibe player means it holds a track, and that track
                // is closed as soon as this screen binds.
                if (FantasyPlay.this.svcVibePlay.getMusic_path()!= null) {
                    FantasyPlay.this.svcVibePlay.Close();
                }
            }
        };

        bindService(svcVibePlay, mConnVibePlay, Service.BIND_AUTO_CREATE);
        bindService(svcPlay, mConnPlay, Service.BIND_AUTO_CREATE);
        bindService(svcBLE, mConnBLE, Service.BIND_AUTO_CREATE);
        bindService(svcDevice, mConnDev, Service.BIND_AUTO_CREATE);
    }

    private void UnBindService(){
        // A connection object exists once BindService has created it for its bind request, so
        // each one is unbound whether or not it has reached onServiceConnected.
        if(mConnPlay != null) unbindService(mConnPlay);
        if(mConnBLE != null) unbindService(mConnBLE);
        if(mConnDev != null) unbindService(mConnDev);
        if(mConnVibePlay != null) unbindService(mConnVibePlay);
    }

    /**
     * Continues back navigation only after playback has started; before that, a back press ends
     * here with no effect. It clears the stored VibratePattern preference. Then, as
     * getFantasyPlayExitCount decides, it either shows the exit dialog, which finishes the
     * activity on OK, or performs the default back action.
     */
    private void showDialogForStillPlaying(){
        if (playingChecker) {
            appSettings.SetPreference("VibratePattern", "");
            if(appSettings.getFantasyPlayExitCount(FantasyPlay.this)) {
                ShowExitMessage("", GetString(R.string.fantasy_play_exit_desc));
            }else{
                super.onBackPressed();
            }
        }
    }

    /**
     * For an item not yet liked, a yes/no question comes first. Yes sends a like to the service,
     * and both answers then go on to showDialogForStillPlaying. A liked item, or no item yet, goes
     * there directly.
     */
    @Override
    public void onBackPressed() {
        if(oFantasy != null && oFantasy.getLiked() == 0){
            AlertDialog alertDialog = new AlertDialog
                    .Builder(this)
                    .setTitle(getString(R.string.enjoy_this_audiobook))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            svcPlay.LikeFantasy();
                            showDialogForStillPlaying();

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            showDialogForStillPlaying();
                        }
                    })
                    .create();
            alertDialog.show();
        }else{
            showDialogForStillPlaying();
        }

    }

    /**
     * Drops the playback listeners so the service stops updating the views of a stopped screen.
     * onResume adds them back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(svcPlay != null){
            svcPlay.removeFantasyLikeListenerr();
            svcPlay.removeFantasyPlayerListener();
        }

    }

    /**
     * Ends the pattern loop and removes both pending runnables before unbinding. stop() makes any
     * tick that still runs finish without posting another.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mTouchPadRun != null){
            mTouchPadRun.stop();
            mHandler.removeCallbacks(mTouchPadRun);
            mHandler.removeCallbacks(mLayoutLoveRun);
        }

        UnBindService();
    }

    /**
     * Receives playback events from the service and keeps the cover, labels, play button,
     * chronometer and seek bar in step with them. The seek bar's progress and maximum are both in
     * whole seconds.
     */
    private class ServicePlayListener implements CustomInterface.FantasyPlayerListener{

        public void OnImageChanged(String mcImageName) {
            // Glide loads the named image asynchronously into the cover view.
            Glide.with(FantasyPlay.this).load(mcImageName).into(imgCover);
        }

        @Override
        public void OnMediaPlayerStart(dtoFantasy oItem) {
            playingChecker = true;
            oFantasy = oItem;
            btnPlay.setImageResource(R.drawable.btn_pause);
            txtTitle.setText(oItem.getTitle());
            txtArtist.setText(oItem.getArtist());
            int res = oItem.getLiked() == 1 ? R.drawable.icon_fantasy_like : R.drawable.icon_fantasy_unlike;
            btnLike.setImageResource(res);
            if (oFantasy.getIdentifier().trim().isEmpty()) {
                btnShare.setVisibility(View.GONE);
            }
        }

        /**
         * A stop from the service clears the stored pattern preference, halts the chronometer and
         * closes the screen.
         */
        public void OnMediaPlayerStop() {
            appSettings.SetPreference("VibratePattern", "");
            btnPlay.setImageResource(R.drawable.btn_play);
            chronoTimer.stop();
            finish();
        }

        /**
         * Re-syncs after a resume. PlaySceneFrom seeks the service to its own current second and
         * restarts the chronometer from there. For example, 125500 ms played out of 300000 ms
         * gives progress 125, maximum 300 and a total of 05:00.
         */
        public void OnMediaPlayerResume(){
            btnPlay.setImageResource(R.drawable.btn_pause);

            int time = (int) (svcPlay.getCurrentPlayTime() / 1000);
            PlaySceneFrom(time);

            seekBarPlayer.setProgress(time);
            seekBarPlayer.setMax(svcPlay.getCurrentPlayDuration() / 1000);
            txtTimer.setText(ParseTimeToString(svcPlay.getCurrentPlayDuration() / 1000));
        }

        /**
         * Freezes the chronometer at the service's position by setting its base while it is
         * stopped; 42000 ms shows 00:42.
         */
        public void OnMediaPlayerPause(){
            appSettings.SetPreference("VibratePattern", "");
            btnPlay.setImageResource(R.drawable.btn_play);
            chronoTimer.stop();

            long mnTime = svcPlay.getCurrentPlayTime();
            int time = (int) (mnTime / 1000);

            long baseTime = SystemClock.elapsedRealtime() - mnTime;
            chronoTimer.setBase(baseTime);

            seekBarPlayer.setProgress(time);
            seekBarPlayer.setMax(svcPlay.getCurrentPlayDuration() / 1000);
            txtTimer.setText(ParseTimeToString(svcPlay.getCurrentPlayDuration() / 1000));

            //If at this point, and the variable is still greater than 60 seconds, so it is okay to show the rating message!
            long mnDiff = System.currentTimeMillis() -  ServicePlay.mnRatingTimer;
            if (mnDiff >= 60000){
                ServicePlay.mnRatingTimer = 0;
                if (!FantasyPlay.this.isFinishing() && appSettings.RatingFirstStep()) {
                    Rating();
                }
            }
        }

        /**
         * Moves the chronometer and seek bar to the position the service jumped to; 61000 ms sets
         * progress 61.
         */
        public void OnMediaPlayerJump(long mnMilliseconds){
            long baseTime = SystemClock.elapsedRealtime() - mnMilliseconds;
            chronoTimer.setBase(baseTime);
            if(svcPlay.IsPlaying()){
                chronoTimer.start();
            }
            seekBarPlayer.setProgress((int)(mnMilliseconds/1000));
        }
    };

    /**
     * Public read of playingChecker.
     */
    public boolean returnplayingChecker (){
        return playingChecker;
    }

    /**
     * Connection events from the BLE and classic services. Each event sets the two icons, records
     * the signal icon in btnConnectImageResource, and starts or stops the shared blink. onConnect,
     * onReconnect and tooltipsMessage decide which tooltip appears.
     */
    private class BluetoothConnectionListener extends CustomInterface.OnConnectionCallBacks {
        /**
         * A connect attempt. The icons show searching, a tap on the Bluetooth area will show the
         * connecting text, and onReconnect records the attempt.
         */
        public void OnConnect() {
            imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
            imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_searching);
            btnConnectImageResource = R.drawable.icon_signal_searching;
            tooltipsMessage = getString(R.string.connecting);
            StartButtonAnimation();
            onReconnect = true;
        }

        public void OnError(String mChannel, ServiceBLE.CALLBACK_ERROR error) {
            imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
            imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_disconnect);
            btnConnectImageResource = R.drawable.icon_signal_disconnect;

            mAnimAlpha.cancel();
            mAnimAlpha.reset();
        }

        /**
         * On connection, the blink stops and the service is seeked to the seek bar's current
         * second, so playback restarts from the on-screen position. A connected tooltip is then
         * shown and the pending tooltip text is cleared.
         */
        public void OnConnected() {
            mAnimAlpha.cancel();
            mAnimAlpha.reset();

            imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
            imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_4);
            btnConnectImageResource = R.drawable.icon_signal_4;
            PlaySceneFrom(seekBarPlayer.getProgress());
            Tooltips(linearLayoutBluetoothDevice , GetString(R.string.connected));
            onConnect = true;
            onReconnect = false;
            tooltipsMessage = null;
        }

        /**
         * Shows the disconnected tooltip only for a drop that follows a completed connection and a
         * later connect attempt; otherwise it just clears any pending tooltip text. Playback is
         * re-seeked to the on-screen second, and onReconnect is cleared in both cases.
         */
        public void OnDisconnect() {
            imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_off);
            imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_disconnect);
            btnConnectImageResource = R.drawable.icon_signal_disconnect;
            PlaySceneFrom(seekBarPlayer.getProgress());
            if(onConnect && onReconnect){
                Tooltips(linearLayoutBluetoothDevice , GetString(R.string.disconnected));
                onConnect = false;
            }else{
                tooltipsMessage = null;
            }
            onReconnect = false;

        }

        /**
         * Maps signal strength to bars with strict greater-than tests: above -68 gives four bars,
         * above -80 three, above -88 two with a 1000 ms blink, and anything lower one bar with an
         * 800 ms blink. For example, -75 gives three bars and a steady icon, and exactly -88 falls
         * to one bar.
         */
        public void OnRSSIUpdate(int mnRSSI) {
            if (mnRSSI > -68) {
                imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
                imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_4);
                btnConnectImageResource = R.drawable.icon_signal_4;
                mAnimAlpha.cancel();
                mAnimAlpha.reset();
            } else if (mnRSSI > -80) {
                imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
                imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_3);
                btnConnectImageResource = R.drawable.icon_signal_3;
                mAnimAlpha.cancel();
                mAnimAlpha.reset();
            } else if (mnRSSI > -88) {
                imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
                imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_2);
                btnConnectImageResource = R.drawable.icon_signal_2;
                StartButtonAnimation(1000);
            } else{
                imgBluetoothDeviceIcon.setImageResource(R.drawable.icon_signal_on);
                imgBluetoothSignalIcon.setImageResource(R.drawable.icon_signal_1);
                btnConnectImageResource = R.drawable.icon_signal_1;
                StartButtonAnimation(800);
            }
        }
    }

    /**
     * Each tick copies the chronometer's displayed seconds into the seek bar, so 04:10 sets
     * progress 250. Once past 300 seconds of an unliked item, the love bar is offered.
     */
    private class ChronoTickListener implements Chronometer.OnChronometerTickListener{
        public void onChronometerTick(Chronometer chronometer) {
            int mnTime = ParseTimeToInt(chronoTimer.getText().toString());
            seekBarPlayer.setProgress(mnTime);
            if(mnTime > 300 && oFantasy.getLiked() == 0){
                showLoveBottomBar();
            }
        }
    }

    /**
     * Lets the user drag the seek bar without the chronometer fighting it. Touching stops the
     * chronometer, dragging writes the dragged time into its text, and releasing seeks the
     * service.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener{
        private boolean mbTouched = false;
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(seekBar == seekBarPlayer){
                // mbTouched limits this to user drags, so progress set by ticks and service
                // callbacks does not rewrite the chronometer text.
                if(mbTouched) chronoTimer.setText(ParseTimeToString(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            if(seekBar == seekBarPlayer){
                mbTouched = true;
                chronoTimer.stop();
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if(seekBar == seekBarPlayer){
                mbTouched = false;
                int time = seekBar.getProgress();
                // A release on the last second or the one before it moves back one second, so the
                // seek never lands on the final second. With a maximum of 300, 300 becomes 299 and
                // 299 becomes 298, while 150 stays 150.
                if((time + 1) >= seekBar.getMax()){
                   time = time - 1;
                }else{
                   time = seekBar.getProgress();
                }
                PlaySceneFrom(time);
            }
        }
    }

    /**
     * One handler for every tappable view, matched by identity. Back always works. The play,
     * forward, rewind and like buttons are ignored until the playback service is bound, which is
     * why that check comes before their branches.
     */
    private class ClickListener implements View.OnClickListener{
        public void onClick(View v) {
            if(v == btnBack2){
                onBackPressed();
            }else if(svcPlay == null && (v == btnPlay || v == btnFoward || v == btnRewind || v == btnLike || v == btnLove)){
                return;
            }else if(v == btnPlay){
                // The play button toggles by asking the service whether it is paused, rather than
                // keeping that state here.
                if(svcPlay.IsPaused()){
                    svcPlay.handleIntent("Action_play");
                }else{
                    svcPlay.handleIntent("Action_pause");
                }
            }else if(v == btnFoward){
                svcPlay.handleIntent("Action_foward");
            }else if(v == btnRewind){
                svcPlay.handleIntent("Action_rewind");
            }else if(v == btnLike || v == btnLove) {
                // A like needs a network connection; without one, an error alert is shown and
                // nothing is sent. The button images change only when the service calls
                // OnFantasyLike back.
                if(!AppSettings.hasInternet()){
                    ShowAlert(GetString(R.string.error), GetString(R.string.no_internet_connection));
                    return;
                }
                svcPlay.LikeFantasy();
            }else if(v == linearLayoutBluetoothDevice){
                ConnectDevice();
                // Picks the tooltip after the connect request: one or two bars show the low-signal
                // text, and otherwise any pending connecting text is shown.
                if (btnConnectImageResource == R.drawable.icon_signal_1 || btnConnectImageResource == R.drawable.icon_signal_2) {
                    Tooltips(linearLayoutBluetoothDevice , GetString(R.string.low_signal));
                } else if (tooltipsMessage != null) {
                    Tooltips(linearLayoutBluetoothDevice , tooltipsMessage);
                }
            }else if (v == layoutExtra) {
                mPlayView.TriggerAnimation();
            } else if (v == btnInfo) {
                redirectToMarket();
            }else if (v == btnShare) {
                showShareOptions();
            }
        }
    }

    /**
     * Periodic sender for touch pad patterns that reposts itself on mHandler every 500 ms. Each
     * tick sends only the newest queued pattern and clears the rest, so at most one pattern goes
     * out per tick. When a device is connected, the pattern goes to the BLE or classic service as
     * AppSettings.isBLE says, skipping a service not yet bound. Without a connection the queue is
     * still cleared.
     */
    private class TouchPadHandler implements Runnable {
        private boolean run = true;
        public void stop() {
            run = false;
        }
        @Override
        public void run() {
            if (run) {
                try
                {
                    if (FantasyPlay.this.maPattern.size() > 0){
                        String mcsPattern = FantasyPlay.this.maPattern.get(FantasyPlay.this.maPattern.size() - 1);
                        if(ServiceDevice.IsConnected() || ServiceBLE.IsConnected()){
                            if(AppSettings.isBLE()){
                                if(FantasyPlay.this.svcBLE != null) FantasyPlay.this.svcBLE.BTVibeWithDuration(mcsPattern);
                            }else if(FantasyPlay.this.svcDevice != null){
                                FantasyPlay.this.svcDevice.BTVibeWithDuration(mcsPattern);
                            }
                        }
                        FantasyPlay.this.maPattern.clear();
                    }

                    // The repost is inside the try block, so an exception during a tick also ends
                    // the loop.
                    FantasyPlay.this.mHandler.postDelayed(FantasyPlay.this.mTouchPadRun, 500);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds intensity|time*50|suffix, where the suffix is 00 followed by time*10, or 0000 when
     * time is 0. For example, intensity 3 and time 4 give 3|200|0040. Intensity 1 with time 6
     * builds 1|300, which is queued as 0|0 with no suffix.
     */
    private class OnTouchPadListener implements elretro.touchpad.OnTouchPadListener {
        public void OnTouch(int intensity ,int time){
            String time_bytes = "0000";
            String mcsPattern = intensity + "|" + time * 50;
            if (time!=0) {
                time_bytes = "00" + time * 10;
            }
            if (mcsPattern.equals("1|300")){
                mcsPattern = "0|0";
            } else {
                mcsPattern += "|" +time_bytes;
            }
            FantasyPlay.this.maPattern.add(mcsPattern);
        }
    }

    /**
     * Reads the ID extra and requests the bindings off the main thread, then attaches every
     * listener back on the main thread. The extra is parsed as an int, so an absent ID inside
     * present extras, or non-numeric text, throws.
     */
    private class AsyncLoadData extends AsyncTask<String, String, String> {
        protected String doInBackground(String... urls) {
            FantasyPlay.this.mnCurrentID = -1;
            Bundle extras = FantasyPlay.this.getIntent().getExtras();
            if (extras != null) {
                FantasyPlay.this.mnCurrentID = Integer.parseInt(extras.getString("ID"));
            }
            BindService();
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Listeners are attached only at this point, so taps, drags and ticks cannot act
            // before the ID has been read and binding has been requested.
            ClickListener oClick = new ClickListener();
            btnPlay.setOnClickListener(oClick);
            btnBack2.setOnClickListener(oClick);
            btnFoward.setOnClickListener(oClick);
            btnRewind.setOnClickListener(oClick);
            btnLike.setOnClickListener(oClick);
            btnInfo.setOnClickListener(oClick);
            btnShare.setOnClickListener(oClick);
            btnLove.setOnClickListener(oClick);
            linearLayoutBluetoothDevice.setOnClickListener(oClick);
            layoutExtra.setOnClickListener(oClick);
            seekBarPlayer.setOnSeekBarChangeListener(new SeekBarListener());
            chronoTimer.setOnChronometerTickListener(new ChronoTickListener());
        }
    }

    /**
     * Shows a text tooltip with an arrow below the given view, using the fixed id 101. It closes
     * on a tap inside or outside it, or after 2000 ms.
     */
    public void Tooltips (View view , String Message){
        int tipID;
        tipID = 101;

        Boolean isBottom;
        isBottom = mPlayView.getHeightChecking();
        Tooltip.Builder builder = new Tooltip.Builder(tipID);

        if (isBottom){
            builder.anchor(view, Tooltip.Gravity.BOTTOM);
        }
        else {
            builder.anchor(view, Tooltip.Gravity.BOTTOM);
        }
        Tooltip.ClosePolicy ClosePolicyBuilder = new Tooltip.ClosePolicy();
        ClosePolicyBuilder.insidePolicy(true, false);   //motion on click
        ClosePolicyBuilder.outsidePolicy(true, false);  // motion on others

        builder.closePolicy(ClosePolicyBuilder, 2000)
                .activateDelay(9)
                .showDelay(4)
                .text(Message)
                .maxWidth(600)
                .withArrow(true)
                .withOverlay(false);
        Tooltip.make(this, builder.build()).show();
    }

    /**
     * Slides the love bar down by its own height over 400 ms, then hides it. It is posted 5
     * seconds after showLoveBottomBar and removed in onDestroy.
     */
    private Runnable mLayoutLoveRun = new Runnable() {
        @Override
        public void run() {
            layoutLove.animate().translationY(layoutLove.getHeight()).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    layoutLove.setVisibility(View.GONE);
                }
            }).start();
        }
    };



}
