/*
 * Plays a "fantasy", which is an ordered list of timed scenes, each able to carry a voice or
 * ambience audio file, an image and a vibration pulse pattern. Commands arrive as start intents,
 * notification buttons or direct calls from clients bound through PlayBinder. Start intents and
 * notification buttons pass through handleIntent into this service's own MediaSession, whose
 * callback rebuilds the media notification and then calls PlayFantasy, PauseFantasy, FastFoward,
 * Rewind or Close. PlayFantasy starts a polling AsyncPlayFantasy task that fires each scene when
 * its time comes: audio starts on the worker thread, while images go to the listener and pulses go
 * out as broadcasts on the main thread. oScene, the clock fields and the pause flags are shared by
 * both threads, partly guarded by the service lock. InitPage, run from onStartCommand, must come
 * before the other public methods, because it creates the player, session and playlist.
 */
package com.elretro.ap7.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.CustomInterface;
import com.elretro.ap7.FantasyLoader;
import com.elretro.ap7.R;
import com.elretro.ap7.dal.dalFantasy;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.dto.dtoHttpRequest;
import com.elretro.ap7.dto.dtoScene;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Binding alone does not run InitPage, so a client that binds before any start command finds the
 * player, session and playlist still null.
 */
public class ServicePlay extends Service {

    private final String TAG = "ServicePlay";
    /**
     * A scene whose pulse name equals this value makes PlayVibe send the duration broadcasts
     * instead of the pattern broadcasts.
     */
    private final String TOUCH_PAD_TAG = "TouchVibe#123!";
    /**
     * Serves as the notification id, as the channel id in string form and as the request code of
     * every PendingIntent built here.
     */
    private final int NOTIFICATION_ID = 10004;

    /**
     * Actions accepted by onStartCommand and handleIntent, compared ignoring case; each maps to
     * one MediaSession transport control.
     */
    public static final String ACTION_PLAY = "Action_play";
    public static final String ACTION_PAUSE = "Action_pause";
    public static final String ACTION_REWIND = "Action_rewind";
    public static final String ACTION_FOWARD = "Action_foward";
    public static final String ACTION_STOP = "Action_stop";


    /**
     * Also acts as the initialized flag: onStartCommand runs InitPage only while this is null, and
     * Close sets it back to null.
     */
    private MediaSessionManager mManager;
    private MediaSession mSession;
    /**
     * Controller on this service's own session; handleIntent drives playback through it so every
     * command ends up in SessionCallback.
     */
    private MediaController mController;

    private dalFantasy dbFantasy;
    private FantasyLoader oLoader;
    private dtoFantasy oFantasy;
    /**
     * The next scene the polling task will fire, or null once none is left; PrepareFantasy,
     * JumpToScene and PlayScene move it.
     */
    private dtoScene oScene;
    /**
     * Playlist walked by NextFantasy and PrevFantasy; loaded from the database in InitPage and
     * refilled by PrepareFantasyList.
     */
    private ArrayList<dtoFantasy> maFantasy;
    private ArrayList<dtoScene> maScene;
    /**
     * Running polling task or null; PlayFantasy starts one only when this is null, and
     * PauseFantasy and Close cancel it and clear it.
     */
    private AsyncPlayFantasy oAsyncPlayFantasy;
    private CustomInterface.FantasyPlayerListener mPlayListener;
    private CustomInterface.FantasyLikeListener mLikeListener;
    private MediaPlayer mMediaPlayer;
    private String msCurrentImage;
    /**
     * Path of the file loaded into mMediaPlayer; PlayMusic reloads only when a scene names a
     * different path, so it is cleared whenever the player is reset.
     */
    private String msCurrentAmbience;

    /**
     * Wall-clock time at which the play time was 0, used when no audio is playing.
     */
    private long mnStartTime;

    /**
     * True ends the polling loop and makes the next play continue where the pause stopped.
     */
    private boolean mbPaused;

    /**
     * True when the last pause stopped audio that was playing, so the next play continues it.
     */
    private boolean mbPlayerPaused;

    /**
     * Play time saved at pause (the player position when audio was playing, else the scene
     * clock), returned while not playing; the next play continues the scene clock from it.
     */
    private int mnLastPlayTime;
    
    /**
     * Keeps a second like request from starting while one is in flight; cleared in
     * AsyncLikeFantasy.onPostExecute.
     */
    private boolean mbIsLiking;

    /**
     * Static so that IsRunning can answer without an instance; onStartCommand sets it and Close
     * clears it.
     */
    private static boolean mbIsRunning;

    private enum PROGRESS_MODE {IMAGE, PULSE};

    /**
     * Carries one scene from doInBackground to onProgressUpdate, together with the kind of work to
     * do on the main thread.
     */
    private class SceneProgress {
        private PROGRESS_MODE mode;
        private dtoScene scene;
        private String text;
    }

    /**
     * Holds the wall-clock time of the latest play; PauseFantasy resets it to 0 when the pause
     * comes within a minute of that play.
     */
    public static long mnRatingTimer;

    /**
     * Returned from onBind so that in-process clients can call this service's public methods
     * directly.
     */
    public class PlayBinder extends Binder {
        public ServicePlay getService() {
            return ServicePlay.this;
        }
    }


    private IBinder mBinder = new PlayBinder();


    /**
     * The session must exist before the controller, which is built from its token. The callback is
     * set here so that transport controls reach SessionCallback.
     */
    private void InitPage() {
        dbFantasy = new dalFantasy(this);
        oLoader = new FantasyLoader(this);

        oAsyncPlayFantasy = null;
        mPlayListener = null;


        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setVolume(1.0f, 1.0f);
        mMediaPlayer.setOnCompletionListener(new CompletionListener());

        mManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        mSession = new MediaSession(getApplicationContext(), "Simple player session");
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());
        mSession.setCallback(new SessionCallback());


        maFantasy = new ArrayList<>();
        maFantasy.addAll(dbFantasy.GetMyTunesList());

        maScene = new ArrayList<>();
        msCurrentImage = "";
        msCurrentAmbience = "";
        mbPaused = false;
        mnLastPlayTime = 0;
    }

    /**
     * When the ID matches the loaded fantasy, only its state is announced again through Resume.
     * Otherwise vibration stops, the fantasy is loaded, the play time goes back to 0, oScene
     * points at the first scene, and ACTION_PLAY goes through the session to reach PlayFantasy. A
     * failed load reports a stop. A fantasy with no scenes is loaded but never started.
     */
    public void PrepareFantasy(int nFantasyID) {

        // The ID is stored as a string, so Integer.parseInt throws NumberFormatException for a
        // non-numeric ID.
        if (oFantasy != null && nFantasyID == Integer.parseInt(oFantasy.getID())) {
            Resume();
            return;
        } else {
            StopVibe();
            oFantasy = oLoader.LoadMyTunes(nFantasyID);
        }

        if (oFantasy != null) {
            maScene = oFantasy.getScenes();


            if (!maScene.isEmpty()) {
                mnLastPlayTime = 0;

                if (mPlayListener != null) {
                    mPlayListener.OnMediaPlayerStart(oFantasy);
                }

                oScene = maScene.get(0);
                // Clearing the flag makes PlayFantasy load the first scene's audio instead of
                // resuming the old player.
                mbPaused = false;

                handleIntent(ACTION_PLAY);

            }
        } else if (mPlayListener != null) {
            mPlayListener.OnMediaPlayerStop();
        }




    }

    /**
     * Ignores null and passes the parsed ID to the int overload.
     */
    public void PrepareFantasy(dtoFantasy oFantasy) {
        if (oFantasy != null) {
            PrepareFantasy(Integer.parseInt(oFantasy.getID()));
        }
    }

    /**
     * An audio failure is logged, and the clock and the polling task start anyway.
     */
    public void PlayFantasy() {

        try {
            // After a pause the player continues where it stopped, if the pause stopped audio;
            // otherwise the current scene's audio is loaded from the start.
            if (mbPaused) {
                if (mbPlayerPaused) {
                    mMediaPlayer.start();
                }
            } else {
                PlayMusic(oScene);
            }
        } catch (Exception e) {
            VibeLog.e(TAG, "Failed play fantasy");
            e.printStackTrace();
        }

        mbPaused = false;
        mnRatingTimer = System.currentTimeMillis();
        // Back-dates the start so that the elapsed time equals the saved play time. Example:
        // resuming at 12000 ms sets mnStartTime to now minus 12000, so the polling clock continues
        // from 12 s.
        mnStartTime = System.currentTimeMillis() - mnLastPlayTime;

        if (mPlayListener != null) {
            mPlayListener.OnMediaPlayerResume();
        }

        // A new task starts only when none is held, so repeated plays never run two loops. The
        // thread-pool executor keeps it from queuing behind other AsyncTasks.
        if (this.oAsyncPlayFantasy == null) {
            this.oAsyncPlayFantasy = new AsyncPlayFantasy();
            this.oAsyncPlayFantasy.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

    }

    /**
     * Synchronized on the same lock as each polling step, so a pause never lands in the middle of
     * a scene firing. Every exception is swallowed, and the rating timer rule still runs in
     * finally.
     */
    public synchronized void PauseFantasy() {
        try {
            if (oAsyncPlayFantasy != null) {
                try {
                    oAsyncPlayFantasy.cancel(true);
                    oAsyncPlayFantasy = null;
                } catch (Exception ignored) {  }
                // Pausing a running play saves whether audio plays and the scene clock; the player
                // position replaces the clock below when audio is playing.
                mbPlayerPaused = mMediaPlayer.isPlaying();
                mnLastPlayTime = (int) (System.currentTimeMillis() - mnStartTime);
            }

            StopVibe();

            mbPaused = true;
            if (mbPlayerPaused) {
                mMediaPlayer.pause();

                // Audio paused at 45300 ms stores 45300 in place of the wall-clock estimate.
                mnLastPlayTime = mMediaPlayer.getCurrentPosition();
            }



            if (mPlayListener != null) {
                mPlayListener.OnMediaPlayerPause();
            }

        } catch (Exception ignored) {
        } finally {
            // Example: with a play at time t, a pause at t+30000 resets the timer to 0, while a
            // pause at t+90000 keeps t.
            if (System.currentTimeMillis() - mnRatingTimer < 60000L) {
                mnRatingTimer = 0;
            }
        }


    }
    
    /**
     * Finds the loaded fantasy by ID and moves to the next entry, wrapping round: with 3 entries
     * and the current one at position 2, the index becomes 3 and position 0 is played. When the
     * current fantasy is not listed, the index stays 0, so position 1 plays. oFantasy must be
     * loaded, because its ID is read.
     */
    public void NextFantasy() {

        if (maFantasy.isEmpty()) {
            return;
        }

        int index = 0;

        for (int i=0; i<maFantasy.size(); i++) {
            if (oFantasy.getID().equals(maFantasy.get(i).getID())) {
                index = i;
                break;
            }
        }

        index += 1;

        if (index < maFantasy.size()) {
            PrepareFantasy(maFantasy.get(index));
        } else {
            PrepareFantasy(maFantasy.get(0));
        }

    }

    /**
     * Jumps 10 s past the player position, but only while the target is still before the audio's
     * end. Example: at 50000 ms of a 55000 ms file, the target 60000 is ignored.
     */
    public void FastFoward() {
        if (oFantasy == null) {
            return;
        }

        long nTemp = mMediaPlayer.getCurrentPosition() + 10000;

        if (nTemp < mMediaPlayer.getDuration()) {
            JumpToScene(nTemp);
            if (mPlayListener != null) {
                mPlayListener.OnMediaPlayerJump(nTemp);
            }
        }

    }

    /**
     * Jumps back 10 s only when the target is above 1 ms. Example: at 8000 ms the target is -2000,
     * so nothing happens near the start.
     */
    public void Rewind() {
        if (oFantasy == null) {
            return;
        }

        long nTemp = mMediaPlayer.getCurrentPosition() - 10000;

        if (nTemp > 1) {
            JumpToScene(nTemp);
            if (mPlayListener != null) {
                mPlayListener.OnMediaPlayerJump(nTemp);
            }
        }



    }

    /**
     * Searches from the end of the list and steps back, wrapping to the last entry. An unlisted
     * current fantasy also leads to the last entry, because the index falls from 0 to -1.
     */
    public void PrevFantasy() {
        if (maFantasy.isEmpty()) {
            return;
        }

        int index = 0;

        for (int i = maFantasy.size()-1; i >= 0; i--){
            if (oFantasy.getID().equals(maFantasy.get(i).getID())) {
                index = i;
                break;
            }
        }

        index -= 1;

        if (index >= 0) {
            PrepareFantasy(maFantasy.get(index));
        } else {
            PrepareFantasy(maFantasy.get(maFantasy.size()-1));
        }
    }

    /**
     * A voice file takes priority over the ambience file. When the chosen path is already loaded,
     * the player is left alone, so its position and playing state carry on.
     */
    private void PlayMusic(dtoScene oScene) {
        String filePath = oScene.getVoice();
        if (filePath.length() <= 0) {
            filePath = oScene.getAmbience();
        }

        if (!filePath.equals(msCurrentAmbience)) {
            msCurrentAmbience = filePath;
            mMediaPlayer.reset();

            try {
                // The stream stays open until prepare has run on its file descriptor.
                FileInputStream fis = new FileInputStream(msCurrentAmbience);
                mMediaPlayer.setDataSource(fis.getFD());
                mMediaPlayer.prepare();
                fis.close();
                mMediaPlayer.start();
            } catch (Exception e) {
                VibeLog.e(TAG, "Error playing ambience");
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends nothing when the scene has no pulse or when neither ServiceDevice nor ServiceBLE
     * reports a connection. The BLE setting picks the target service's broadcasts. The
     * TOUCH_PAD_TAG pulse name picks the duration variant, and the pulse goes out as the Pattern
     * extra.
     */
    private void PlayVibe(dtoScene oScene) {
        if (oScene.getPulse().length() == 0) {
            //not a pulse scene
            return;
        }

        if (ServiceDevice.IsConnected() || ServiceBLE.IsConnected()) {

            if (oScene.getPulseName().equals(TOUCH_PAD_TAG)) {
                if (AppSettings.isBLE()) {
                    sendVibration("com.elretro.ap7.ServiceBLE.VIB_BLE_DURATION", oScene.getPulse());
                } else {
                 sendVibration("com.elretro.ap7.ServiceDevice.VIB_DEVICE_DURATION", oScene.getPulse());
                }
            }
            else{
                if (AppSettings.isBLE()) {
                    sendVibration("com.elretro.ap7.ServiceBLE.VIB_BLE", oScene.getPulse());
                } else {
                    sendVibration("com.elretro.ap7.ServiceDevice.VIB_DEVICE", oScene.getPulse());
                }
            }

        }
    }

    /**
     * Applies the state in force at nTime. The latest sound scene is loaded and seeked to nTime,
     * or the player is reset when there is none. The latest image is reported, or null. The latest
     * pulse is played, or vibration stops. Example: scenes at 0 ms (ambience and image), 5000 ms
     * (pulse) and 20000 ms (image), with a jump to 12000, pick scene 0 for sound and image and
     * scene 1 for the pulse.
     */
    public synchronized void JumpToScene(long nTime) {

        int nSceneAmbience = -1;
        int nSceneImage = -1;
        int nScenePulse = -1;

        // search backwards for the latest sound, image and pulse scene at or before nTime
        for (int i = maScene.size()-1; i >= 0; i--){
            dtoScene oSceneTemp = maScene.get(i);
            if (oSceneTemp.getTime() <= nTime) {


                if (oSceneTemp.getAmbience().length() > 0 && nSceneAmbience == -1) {
                    nSceneAmbience = i;
                }
                // A voice file fills the same sound slot as an ambience file, since PlayMusic
                // plays either one.
                if (oSceneTemp.getVoice().length() > 0 && nSceneAmbience == -1) {
                    nSceneAmbience = i;
                }
                if (oSceneTemp.getImage().length() > 0 && nSceneImage == -1) {
                    nSceneImage = i;
                }
                if (oSceneTemp.getPulse().length() > 0 && nScenePulse == -1) {
                    nScenePulse = i;
                }

                if (nSceneAmbience != -1 && nSceneImage != -1 && nScenePulse != -1) {
                    break;
                }
            }
        }

        if (nSceneAmbience != -1) {
            dtoScene oSceneTemp = maScene.get(nSceneAmbience);
            PlayMusic(oSceneTemp);
            // nTime is used as the position inside the audio file, narrowed to int.
            mMediaPlayer.seekTo((int)nTime);
        } else {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            msCurrentAmbience = "";
        }




        if (nSceneImage != -1) {
            dtoScene oSceneTemp = maScene.get(nSceneImage);

            if (mPlayListener != null) {
                mPlayListener.OnImageChanged(oSceneTemp.getImage());
            }
        } else {
            if (mPlayListener != null) {
                mPlayListener.OnImageChanged(null);
            }
        }


        if (nScenePulse != -1) {
            dtoScene oSceneTemp = maScene.get(nScenePulse);

            PlayVibe(oSceneTemp);
        } else {
            StopVibe();
        }

        // nTime now holds the highest scene index found plus one, and that scene fires next. In
        // the example, the maximum of 0, 0 and 1 is 1, so the scene at 20000 ms comes next. When
        // nothing was found, every index is -1 and the first scene comes next.
        nTime = Math.max(nSceneAmbience, nSceneImage);
        nTime = Math.max(nTime, nSceneImage);
        nTime = Math.max(nTime, nScenePulse);
        nTime += 1;

        if (nTime < maScene.size()) {
            oScene = maScene.get((int)nTime);
        } else {
            oScene = null;
        }
    }

    /**
     * Runs on a worker thread. Audio starts there, while image and pulse work goes through
     * publishProgress to onProgressUpdate on the main thread.
     */
    private class AsyncPlayFantasy extends AsyncTask<String, SceneProgress, String> {
        @Override
        protected String doInBackground(String... strings) {

            // Polls every 500 ms until paused or cancelled; a scene fires once the play time reaches
            // its getTime(). The time comes from the player position while audio plays, else from the
            // wall clock since mnStartTime. Each step holds the service's lock, so a pause or
            // jump on the main thread never runs in the middle of one.
            while (!mbPaused && !isCancelled()) {
                synchronized (ServicePlay.this) {
                    if (oScene != null && !isCancelled()) {
                        long nTime;

                        if (mMediaPlayer.isPlaying()) {
                            nTime = mMediaPlayer.getCurrentPosition();
                        } else {
                            nTime = System.currentTimeMillis() - mnStartTime;
                        }

                        // One scene fires per step, so two scenes both due at 3000 ms fire about
                        // 500 ms apart.
                        if (nTime >= oScene.getTime()) {
                            PlayScene(oScene);
                        }
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (Exception ignore) {
                }
            }

            return null;
        }

        /**
         * The next scene is looked up with the current scene's ID plus one, so each scene's ID
         * must equal its position in maScene. A null entry or the end of the list leaves oScene
         * null and ends the firing.
         */
        private void PlayScene(dtoScene oSceneTmp) {
            if (oSceneTmp.getAmbience().length() > 0 || oSceneTmp.getVoice().length() > 0) {
                PlayMusic(oSceneTmp);
            }

            if (oSceneTmp.getImage().length() > 0) {
                SceneProgress oProgress = new SceneProgress();
                oProgress.mode = PROGRESS_MODE.IMAGE;
                oProgress.scene = oSceneTmp;
                publishProgress(oProgress);
            }

            if (oSceneTmp.getPulse().length() > 0) {
                SceneProgress oProgress = new SceneProgress();
                oProgress.mode = PROGRESS_MODE.PULSE;
                oProgress.scene = oSceneTmp;
                publishProgress(oProgress);
            }

            int nNextScene = oScene.getID() + 1;

            if (nNextScene < maScene.size()) {
                dtoScene oSceneTemp = maScene.get(nNextScene);

                if (oSceneTemp != null) {
                    oScene = maScene.get(nNextScene);
                } else {
                    oScene = null;
                }
            } else {
                oScene = null;
            }
        }

        /**
         * Runs on the main thread, where the listener and the broadcasts are called.
         */
        @Override
        protected void onProgressUpdate(SceneProgress... oProgress) {
            SceneProgress oProgress1 = oProgress[0];

            if (oProgress1.mode == PROGRESS_MODE.IMAGE) {
                msCurrentImage = oProgress1.scene.getImage();

                if (mPlayListener != null) {
                    mPlayListener.OnImageChanged(msCurrentImage);
                }
            } else if (oProgress1.mode == PROGRESS_MODE.PULSE) {
                PlayVibe(oProgress1.scene);
            }
        }
    }

    /**
     * With no device connected, the ServiceDevice stop is still broadcast. Otherwise the BLE
     * setting picks which service receives the stop.
     */
    private void StopVibe(){
        if (!ServiceDevice.IsConnected() && !ServiceBLE.IsConnected()) {
            sendVibration("com.elretro.ap7.ServiceDevice.VIB_DEVICE_STOP", "");
            return;
        }

        if (AppSettings.isBLE()) {
            sendVibration("com.elretro.ap7.ServiceBLE.VIB_BLE_STOP", "");
        } else {
            sendVibration("com.elretro.ap7.ServiceDevice.VIB_DEVICE_STOP", "");
        }

    }

    /**
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     * Initialization runs once, until Close clears mManager.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mbIsRunning = true;

        if (mManager == null) {
            InitPage();
        }

        if (mManager != null) {
            handleIntent(intent);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns the binder without initializing anything; a start command still has to come first.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Close();
    }

    /**
     * Swiping the app's task away releases playback just as destruction does.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Close();
    }

    /**
     * Cancels the notification, stops vibration and drops the fantasy. It also clears mManager so
     * the next start command reinitializes, tells the listener, cancels polling and releases the
     * player and session. An exception ends the remaining steps silently, and the released player
     * stays unusable until InitPage builds a new one.
     */
    public void Close() {
        try {
            mbIsRunning = false;

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);


            StopVibe();

            if (oFantasy != null) {
                oFantasy = null;
            }

            if (mManager != null) {
                mManager = null;
            }

            if (mPlayListener != null) {
                mPlayListener.OnMediaPlayerStop();
            }


            if (oAsyncPlayFantasy != null) {
                this.oAsyncPlayFantasy.cancel(true);
                this.oAsyncPlayFantasy = null;
            }



            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }

            if (this.mSession != null) {
                this.mSession.release();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Uses only the first field of the input and alternates 0 with it into ten values. Example:
     * "300|x" gives 0|300|0|300|0|300|0|300|0|300.
     */
    public String ParseToPhonePattern(String sPartern) {
        String sPhoneTune = "";
        String[] saTune = sPartern.split("\\|");
        for (int i=0; i<9; i++){
            if (i%2 == 0) sPhoneTune += "0|";
            else sPhoneTune += saTune[0] + "|";
        }
        sPhoneTune += saTune[0];
        return sPhoneTune;
    }

    /**
     * Changes no playback. It reports the loaded fantasy again, then reports resume or pause
     * depending on whether audio is playing.
     */
    public void Resume(){
        if (this.mPlayListener != null) {
            this.mPlayListener.OnMediaPlayerStart(oFantasy);
        }

        if (mMediaPlayer.isPlaying()) {
            if (mPlayListener != null) {
                mPlayListener.OnMediaPlayerResume();
            }
        } else {
            if (mPlayListener != null) {
                mPlayListener.OnMediaPlayerPause();
            }
        }
    }

    /**
     * Keeps the same list object, so the playlist that Next and Prev walk now holds exactly the
     * given entries.
     */
    public void PrepareFantasyList(ArrayList<dtoFantasy> oFantasyList) {
        maFantasy.clear();
        maFantasy.addAll(oFantasyList);
    }

    /**
     * Stop commands pass an empty pattern, so their broadcasts carry no Pattern extra.
     */
    public void sendVibration(String action, String sPattern){
        Intent intent = new Intent(action);

        if (sPattern.length() > 0) {
            intent.putExtra("Pattern", sPattern);
        }

        sendBroadcast(intent);
    }

    /**
     * Sends a GET to the LOVE_FANTASY_ITEM page with the fantasy identifier appended, then reads
     * Status and Type from the JSON reply. On the main thread, a true Status stores liked as 1
     * when Type is 1 and as 0 otherwise. It then tells the like listener, saves the row and
     * broadcasts LOVE_FANTASY. A failed request leaves bStatus false, so nothing changes.
     */
    private class AsyncLikeFantasy extends AsyncTask<String, String, String> {

        JSONObject jsonResult;
        boolean bStatus;
        int bType;

        @Override
        protected String doInBackground(String... strings) {

            try {
                WebService oService = new WebService(ServicePlay.this);
                oService.SetRequestType(WebService.WebRequestType.LOVE_FANTASY_ITEM);
                oService.setURLPage(oService.GetURLPage() + "/" + oFantasy.getIdentifier());
                dtoHttpRequest oReq = oService.HTTPGetJson();


                if (oReq.HasJSONResult()) {
                    jsonResult = oReq.GetJSONResult();
                    bStatus = jsonResult.getBoolean("Status");
                    bType = jsonResult.getInt("Type");

                }

            } catch (Exception ex1) {
                VibeLog.e(TAG, ex1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (bStatus) {
                    if (bType == 1) {
                        oFantasy.setLiked(1);
                    } else {
                        oFantasy.setLiked(0);
                    }

                    if (mLikeListener != null) {
                        mLikeListener.OnFantasyLike(bType);
                    }

                    dalFantasy db = new dalFantasy(ServicePlay.this);
                    db.UpdateMyTunes(oFantasy);

                    Intent intent = new Intent(CONST.LOVE_FANTASY);
                    intent.putExtra(CONST.MESSAGE, oFantasy.getIdentifier());
                    sendBroadcast(intent);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Cleared outside the try, so a failure in the update still allows the next like.
            mbIsLiking = false;

        }
    }

    /**
     * Calls made while a request is pending are dropped. execute runs on the serial executor.
     */
    public void LikeFantasy() {
        if (!mbIsLiking) {
            mbIsLiking = true;
            new AsyncLikeFantasy().execute("");
        }
    }

    /**
     * A null argument is ignored; removeFantasyPlayerListener is how the listener gets cleared.
     */
    public void setOnFantasyPlayerListener(CustomInterface.FantasyPlayerListener oListener) {
        if (oListener != null) {
            this.mPlayListener = oListener;
        }
    }

    public void setOnFantasyLikeListener(CustomInterface.FantasyLikeListener oListener) {
        if (oListener != null) {
            this.mLikeListener = oListener;
        }
    }

    public void removeFantasyPlayerListener() {
        this.mPlayListener = null;
    }

    public void removeFantasyLikeListenerr() { this.mLikeListener = null; }

    public dtoFantasy getCurrentFantasy() {
        return oFantasy;
    }

    public dtoScene getCurrentScene() {
        dtoScene oTemp = oScene;
        if (oTemp != null) {
            // Oscene holds the next scene still to fire, so the scene now showing is the one
            // before it. Example: oScene with ID 5 returns maScene.get(4); before the first scene
            // (ID 0) fires, none is showing and null is returned.
            oTemp = oTemp.getID() > 0 ? maScene.get(oTemp.getID() - 1) : null;
        }

        return oTemp;
    }

    /**
     * While a scene runs without audio, this returns the time saved at the last pause or reset,
     * not the running clock.
     */
    public int getCurrentPlayTime() {
        if (mMediaPlayer.isPlaying()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return mnLastPlayTime;
    }

    /**
     * Durations of 100 ms or less, including negative values, are reported as 0.
     */
    public int getCurrentPlayDuration() {
        if (mMediaPlayer.getDuration() > 100) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Reflects the audio player only, so a clock-driven scene with no audio counts as not playing.
     */
    public boolean IsPlaying(){
        boolean bIsPlaying = false;

        if(mMediaPlayer.isPlaying()) {
            bIsPlaying = true;
        }

        return bIsPlaying;
    }

    public boolean IsPaused() {
        return mbPaused;
    }

    public static boolean IsRunning(){
        return mbIsRunning;
    }

    /**
     * Start intents without an action are ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        handleIntent(action);
    }

    /**
     * Goes through the session's transport controls, so every command path reaches
     * SessionCallback, which also refreshes the notification. Unknown actions do nothing, and
     * action must not be null.
     */
    public void handleIntent(String action) {
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            mController.getTransportControls().play();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            mController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase(ACTION_FOWARD)) {
            mController.getTransportControls().fastForward();
        } else if (action.equalsIgnoreCase(ACTION_REWIND)) {
            mController.getTransportControls().rewind();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            mController.getTransportControls().stop();
        }
    }

    /**
     * Without a fantasy, the notification is removed. Otherwise it shows rewind, the given play or
     * pause action, forward and stop, all four in compact view. Dismissing it sends ACTION_STOP to
     * this service.
     */
    private void buildNotification(Notification.Action action) {
        if (oFantasy == null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            return;
        }

        Notification.MediaStyle style = new Notification.MediaStyle();

        Intent intent = new Intent(getApplicationContext(), ServicePlay.class);
        intent.setAction(ACTION_STOP);

        // Every PendingIntent shares one request code; the different intent actions keep them
        // distinct.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 0);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(oFantasy.getTitle())
                .setContentText(oFantasy.getArtist())
                .setDeleteIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(style);

        builder.addAction(generateAction(android.R.drawable.ic_media_rew, "Rewind", ACTION_REWIND));
        builder.addAction(action);
        builder.addAction(generateAction(android.R.drawable.ic_media_ff, "Foward", ACTION_FOWARD));
        builder.addAction(generateAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", ACTION_STOP));

        style.setShowActionsInCompactView(0, 1, 2, 3);
        style.setMediaSession(mSession.getSessionToken());


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 and later need a channel, and creating one that already exists does not add
        // a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            createNotificationChannel(notificationManager);
            builder.setChannelId(String.valueOf(NOTIFICATION_ID));
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NOTIFICATION_ID,  notification);

    }

    private void createNotificationChannel(NotificationManager notificationManager){
        NotificationChannel mChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.WHITE);
        mChannel.enableVibration(true);
        notificationManager.createNotificationChannel(mChannel);
    }

    private Notification.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), ServicePlay.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Each command first rebuilds the notification with the button the next press should show,
     * then acts. Forward and rewind show Pause because they assume playback goes on.
     */
    private class SessionCallback extends MediaSession
            .Callback {

        @Override
        public void onPlay() {
            super.onPlay();
            buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
            PlayFantasy();

        }

        @Override
        public void onPause() {
            super.onPause();
            buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
            PauseFantasy();


        }

        @Override
        public void onFastForward() {
            super.onFastForward();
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
            // stopService then leads to onDestroy, which runs Close again.
            Close();

            Intent intent = new Intent(getApplicationContext(), ServicePlay.class);
            stopService(intent);
        }

    }

    /**
     * Acts only when the audio ends after every scene has fired. It reports a pause, resets the
     * player and reloads the same fantasy, so playback starts over from its first scene. Clearing
     * oFantasy first makes PrepareFantasy reload instead of taking the Resume path.
     */
    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (oScene == null) {

                if (mPlayListener != null) {
                    mPlayListener.OnMediaPlayerPause();
                }

                mMediaPlayer.stop();
                mMediaPlayer.reset();
                msCurrentAmbience = "";

                int nFantasyID = Integer.valueOf(oFantasy.getID());
                oFantasy = null;
                PrepareFantasy(nFantasyID);
            }
        }
    }
}
