/*
 * Plays an audio file and turns changes in its loudness into vibration commands for a connected
 * device. onStartCommand runs InitPage once to create the MediaPlayer, a MediaSession and a
 * MediaController on that session. Clients bind through PlayVibeBinder and call prepareVibe to
 * start a file. That call attaches a Visualizer whose waveform captures flow through updateWAVE to
 * waveVibrate, which broadcasts "level|100" or "0|0" patterns. Media-notification buttons come
 * back as start intents, go through the controller's transport controls into SessionCallback, and
 * reach playVibe, pauseVibe, FastFoward, Rewind or Close. mPause and mbAuto decide whether
 * captures are processed at all.
 */
package com.elretro.ap7.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CustomInterface;
import com.elretro.ap7.R;

public class ServiceVibePlay extends Service {

    private final String TAG = "ServiceVibePlay";
    private final int NOTIFICATION_ID = 1002;
    private static boolean mbIsRunning;
    private MediaPlayer mMediaPlayer;
    private CustomInterface.VibePlayerListener mPlayListener;

    /**
     * A single binder is shared by all bound clients; its getService hands back this running
     * instance.
     */
    private IBinder mvBinder = new PlayVibeBinder();
    /**
     * When false, waveform captures are ignored, so no vibration is derived from the audio.
     */
    private boolean mbAuto;

    private boolean mPause = false;
    private Visualizer mVisualizer;
    /**
     * Latest waveform and FFT captures, overwritten on every Visualizer callback; waveVibrate
     * averages wave.
     */
    public byte[] wave;
    public byte[] fft;
    private String music_path;

    /**
     * Normalized loudness of the previous processed second, used as the baseline for the next one.
     */
    private float amplitude = 0;
    //check sound wave to decide pause time and amplitude.
    private boolean soundWaveChecking = true;
    //temp seconds to check sound wave is update .
    private int tempSeconds = 0;
    //decide if the vibrator should be stopped
    private boolean pauseChecking = true;
    private Vibrator vibrator;

    private ServicePlay svcPlay;
    private ServiceDevice svcDevice;
    private ServiceBLE svcBLE;
    private ServiceConnection mConnPlay, mConnDev, mConnBLE;

    // initial vibrate level
    private int vibrateLevel = 3;

    // the media notification is only shown while the sample number is 0
    private int sampleNumber = 1;
    //control action bar
    private MediaSessionManager mManager;
    private MediaSession mSession;
    private MediaController mController;
    private String artist,albumImage,name;


    /**
     * Runs only when mMediaPlayer is still null. Until it has run, prepareVibe hits a null player,
     * catches the resulting exception and returns false.
     */
    private void InitPage() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(new CompletionListener());
        mbAuto = true;
        //get the media session to control action bar

        mManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        mSession = new MediaSession(getApplicationContext(), "Simple player session2");
        // The controller uses the session's own token, so transport commands issued here are
        // delivered to this service's SessionCallback.
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());
        mSession.setCallback(new SessionCallback());
    }

    /**
     * Restarts the same file from the beginning when it ends, so a track loops until paused or
     * closed, with the level back at 3.
     */
    private class CompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                mMediaPlayer.start();
                buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
                mPause = false;
                vibrateLevel = 3;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * @param path The full path of the media file to play.
     * @return true if playback started
     */
    public boolean prepareVibe(String path) {

        music_path = path;
        // reset() returns the player to its idle state, which it must be in before it will accept
        // a new data source. prepare() is synchronous. Any failure, such as a bad path, is caught
        // and yields false, although music_path has already been replaced.
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            vibrateLevel = 3;
            mPause = false;
            buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
            // Runs after start so the Visualizer attaches to the audio session of the file now
            // playing.
            setFFT(mMediaPlayer);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void seekTo(int value) {
        mMediaPlayer.seekTo(value);
    }

    public void pauseVibe() {
        // The visualizer is disabled before the "0|0" stop is sent, so no later capture can
        // restart vibration while paused. This requires a prior prepareVibe, which creates
        // mVisualizer.
        mPause = true;
        mMediaPlayer.pause();
        mVisualizer.setEnabled(false);
        buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
        StopVibe();

    }

    public void playVibe() {
        mPause = false;
        mMediaPlayer.start();
        // No vibration is sent here; the next processed waveform second drives the device again.
        mVisualizer.setEnabled(true);
        buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
    }

    public boolean getPause() {
        return mPause;
    }

    public void setPause(boolean b) {
        mPause = b;
    }

    public void setFFT(MediaPlayer mediaPlayer) {
        int id = mediaPlayer.getAudioSessionId();
        // Any previous Visualizer is released before a new one is attached to the current session.
        if (mVisualizer != null)
            mVisualizer.release();
        mVisualizer = new Visualizer(id);
        // The Visualizer stays disabled while it is configured, because Android only accepts a
        // capture-size change when it is not enabled. Index 1 of getCaptureSizeRange() is the
        // largest size allowed.
        mVisualizer.setEnabled(false);
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                // Waveform data is processed only while playing in auto mode; FFT data is always
                // stored.
                if (!mPause && mbAuto) {
                    updateWAVE(bytes);
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                updateFFT(bytes);
            }
        }, Visualizer.getMaxCaptureRate(), true, true);
        mVisualizer.setEnabled(true);
    }

    public void updateFFT(byte[] bytes) {
        fft = bytes;
    }

    public byte[] getFFT() {
        return fft;
    }

    /**
     * Turns the playback position into a second within the minute; for example, 61500 ms gives 61
     * % 60 = 1. It returns early while that second equals tempSeconds, so waveVibrate runs at most
     * once per second of playback. Because tempSeconds starts at 0, the first second of a track is
     * not processed.
     */
    public void updateWAVE(byte[] bytes) {
        wave = bytes;
        //determine on what second of sound wave the values are
        int curSeconds = (int) ((mMediaPlayer.getCurrentPosition() / 1000) % 60);
        // update per second. (Decide)
        int interval = curSeconds % 1;
        //every seconds update once, Use to decide pause time and amplitude.
        if (curSeconds == tempSeconds)
            return;

        tempSeconds = curSeconds;
        soundWaveChecking = true;
        if (interval == 0 && soundWaveChecking) {
            waveVibrate();
            soundWaveChecking = false;
        }
    }

    public void waveVibrate() {
        // Averages the absolute byte values and divides by 128 to scale them. For example, {64,
        // -64, 32, -32} sums to 192, and 192 / (128 * 4) = 0.375.
        float sum = 0;
        for (int i = 0; i < wave.length; i++) {
            sum += (float) Math.abs(wave[i]);
        }
        //normalize wave.
        float ave = sum / (128 * wave.length);
        // An unchanged loudness stops the device. A louder second lowers the level (down to a
        // floor of 1), and a quieter one raises it (up to a cap of 5). For example, with a
        // previous amplitude of 0.2, an average of 0.375 moves the level from 3 to 2 and sends
        // "2|100".
        if (ave == amplitude) {
            StopVibe();
            pauseChecking = false;
            return;
        } else if (ave > amplitude) {
            if (vibrateLevel > 1) {
                vibrateLevel--;
            }
            sentVibration(vibrateLevel + "|100");
            pauseChecking = true;
        } else if (ave < amplitude) {
            if (vibrateLevel < 5) {
                vibrateLevel++;
            }
            sentVibration(vibrateLevel + "|100");
            pauseChecking = true;
        }
        //Updates previous amplitude to current one.
        amplitude = ave;
    }

    public void StopVibe() {
        Log.i("STOP", "stop");
        //send 0|0 to device
        sentVibration("0|0");
    }

    public void sentVibration(String pattern) {
        // Broadcasts only while the classic or the BLE device service reports a connection.
        // AppSettings.isBLE picks which of the two actions is used.
        if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected()) {
            if (AppSettings.isBLE())
                sendVibration("com.elretro.ap7.ServiceBLE.VIB_BLE_DURATION", pattern);
            else
                sendVibration("com.elretro.ap7.ServiceDevice.VIB_DEVICE_DURATION", pattern);

        }
    }

    public void sendVibration(String action, final String pattern) {
        Intent intent = new Intent(action);
        // An empty pattern still sends the broadcast, just without a "Pattern" extra.
        if (pattern.length() > 0) {
            intent.putExtra("Pattern", pattern);
        }
        sendBroadcast(intent);
    }

    /**
     * These strings serve both as actions on the notification's PendingIntents and as the values
     * handleIntent matches, ignoring case.
     */
    public static final String ACTION_PLAY = "Action_play";
    public static final String ACTION_PAUSE = "Action_pause";
    public static final String ACTION_REWIND = "Action_rewind";
    public static final String ACTION_FOWARD = "Action_foward";
    public static final String ACTION_STOP = "Action_stop";

    @Override
    public IBinder onBind(Intent arg0) {
        return mvBinder;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        // mManager is non-null only after InitPage has run.
        mbIsRunning = true;
        if (mMediaPlayer == null)
            InitPage();
        if (mManager != null) {
            handleIntent(intent);
        }
        return Service.START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        // Start intents without an action, including a null intent, are ignored.
        if (intent == null || intent.getAction() == null)
            return;
        String action = intent.getAction();
        handleIntent(action);
    }

    /**
     * Every action, whether from a notification button or an in-app call, goes through the
     * session's transport controls to SessionCallback. Unknown actions do nothing, and action must
     * be non-null.
     */
    public void handleIntent(String action) {
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            mController.getTransportControls().play();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            mController.getTransportControls().pause();
        }
        else if (action.equalsIgnoreCase(ACTION_FOWARD)) {
            mController.getTransportControls().fastForward();
        } else if (action.equalsIgnoreCase(ACTION_REWIND)) {
            mController.getTransportControls().rewind();
        }
        else if (action.equalsIgnoreCase(ACTION_STOP)) {
            mController.getTransportControls().stop();
        }
    }

    private class SessionCallback extends MediaSession.Callback {
        @Override
        public void onPlay() {
            super.onPlay();
            // Relies on a listener having been registered through setOnVibePlayerListener before
            // play or pause commands arrive.
            mPlayListener.OnMediaPlayerPlay();
            playVibe();
        }

        @Override
        public void onPause() {
            super.onPause();
            mPlayListener.OnMediaPlayerPause();
            pauseVibe();
        }

        @Override
        public void onFastForward() {
            super.onFastForward();
            // Seeking keeps playback going, so the notification is rebuilt with the Pause button
            // in the middle slot.
            buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
            FastFoward();
        }

        @Override
        public void onRewind() {
            super.onRewind();
            buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
            Rewind();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Tears down playback and also stops the ServicePlay service.
            Close();
            Intent svcIntent = new Intent(getApplicationContext(), ServicePlay.class);
            stopService(svcIntent);
        }

    }

    public class PlayVibeBinder extends Binder {
        public ServiceVibePlay getService() {
            return ServiceVibePlay.this;
        }
    }

    public boolean getMbAuto() {
        return mbAuto;
    }

    public void setMbAuto(boolean mbAuto) {
        this.mbAuto = mbAuto;
    }

    public int getMediaPlayerCurrentDuration() {

        return mMediaPlayer.getCurrentPosition();

    }

    public int getMediaPlayerDuration() {

        return mMediaPlayer.getDuration();

    }

    public int getSampleNumber() {
        return sampleNumber;
    }

    public void setSampleNumber(int sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    //get artist from music file
    public String getArtist() {
        return artist;
    }

    //set artist shown in the notification
    public void setArtist(String artist) {
        this.artist = artist;
    }

    //get Image from music file
    public String getAlbumImage() {    return albumImage;
    }

    //set Image for the notification
    public void setAlbumImage(String albumImage) {this.albumImage = albumImage;
    }

    //get title shown in the notification
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMusic_path() {
        return music_path;
    }

    public void setMusic_path(String music_path) {
        this.music_path = music_path;
    }

    public void Close() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Everything after the notification cancel sits in a try block whose exceptions are
        // swallowed, so Close can be called from onDestroy or onTaskRemoved without throwing. The
        // player is reset rather than released, so prepareVibe can reuse it. A null music_path
        // makes later buildNotification calls cancel rather than post.
        manager.cancel(NOTIFICATION_ID);
        try {
            if (mMediaPlayer != null) {
                mVisualizer.setEnabled(false);
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                setMusic_path(null);
                StopVibe();
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Close();
    }

    @Override
    public void onDestroy() {
        Close();
        super.onDestroy();
    }

    public void FastFoward() {
        // Jumps 10 s ahead only if that stays before the end. At 175000 ms of a 180000 ms track,
        // the target would be 185000 ms, so no seek happens.
        long currentDuration = getMediaPlayerCurrentDuration() + 10000;
        if (currentDuration < getMediaPlayerDuration()) {
            seekTo((int) currentDuration);
        }
    }

    public void Rewind() {
        // Jumps 10 s back only if the result is above 1 ms. At 8000 ms the target would be -2000
        // ms, so it stays put instead of going to 0.
        long currentDuration = getMediaPlayerCurrentDuration() - 10000;
        if (currentDuration > 1) {
            seekTo((int) currentDuration);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    private void buildNotification(Notification.Action action) {
        // The media notification appears only while sampleNumber is 0 and a file is loaded; in
        // every other case any notification already showing is removed.
        if (sampleNumber != 0) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
            return;
        }

        if (music_path == null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
            return;
        }

        Notification.MediaStyle style = new Notification.MediaStyle();
        Intent intent = new Intent(getApplicationContext(), ServiceVibePlay.class);
        intent.setAction(ACTION_STOP);

        // Dismissing the notification sends ACTION_STOP back to this service.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 0);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(name)
                .setContentText(artist)
                .setDeleteIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(style);

        builder.addAction(generateAction(android.R.drawable.ic_media_rew, "Rewind", ACTION_REWIND));
        builder.addAction(action);
        builder.addAction(generateAction(android.R.drawable.ic_media_ff, "Foward", ACTION_FOWARD));
        builder.addAction(generateAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", ACTION_STOP));

        // Indices 0 to 3 refer to the four actions in the order added: Rewind, the passed play or
        // pause action, Forward and Stop.
        style.setShowActionsInCompactView(0, 1, 2, 3);
        style.setMediaSession(mSession.getSessionToken());

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // the channel has to be set before the notification is built
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id is the notification id as a string. Creating a channel that already
            // exists keeps the settings the user has changed.
            createNotificationChannel(manager);
            builder.setChannelId(String.valueOf(NOTIFICATION_ID));
        }
        Notification notification = builder.build();
        // FLAG_ONGOING_EVENT keeps the user's clear-all action from removing the notification.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        manager.notify(NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private void createNotificationChannel(NotificationManager notificationManager) {
        // The id of the channel.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String channelID = String.valueOf(NOTIFICATION_ID);
        NotificationChannel mChannel = new NotificationChannel(channelID, getString(R.string.app_name), importance);
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.WHITE);
        mChannel.enableVibration(true);
        notificationManager.createNotificationChannel(mChannel);
    }

    @SuppressLint("NewApi")
    private Notification.Action generateAction(int resource, String title, String action) {
        Intent intent = new Intent(getApplicationContext(), ServiceVibePlay.class);
        intent.setAction(action);

        // All actions share request code NOTIFICATION_ID, but their intents differ by action, so
        // each PendingIntent stays distinct.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 0);

        return new Notification.Action.Builder(resource, title, pendingIntent).build();
    }


    // interface
    public void setOnVibePlayerListener(CustomInterface.VibePlayerListener vibePlayer) {
        // Passing null keeps the listener already registered.
        if (vibePlayer != null)
            mPlayListener = vibePlayer;
    }


}
