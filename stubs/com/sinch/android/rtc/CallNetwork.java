// Stand-in for the Sinch call servers (no part of the real SDK): runs calls between the app's
// signed-in user (a SinchClient) and a partner that a test or a run drives. A call goes through
// INITIATING, PROGRESSING (the partner's phone rings), ESTABLISHED and ENDED; the listeners are told
// on the main thread, as the SDK does. No media: the video views are plain views.
package com.sinch.android.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallDetails;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallNetwork {

    /** Started clients by user id. */
    private static final Map<String, Client> CLIENTS = new ConcurrentHashMap<>();
    /** Every call made or received, oldest first. */
    private static final List<PlainCall> CALLS = new CopyOnWriteArrayList<>();

    private CallNetwork() {
    }

    // ---------------------------------------------------------------- the partner's side

    /** The last call made or received, or null. */
    public static Call lastCall() {
        return CALLS.isEmpty() ? null : CALLS.get(CALLS.size() - 1);
    }

    /** The partner's phone rings: the user's outgoing call is PROGRESSING. */
    public static void ring(Call call) {
        ((PlainCall) call).moveTo(CallState.PROGRESSING);
    }

    /** The partner answers the user's call: ESTABLISHED (and, for video, the remote video arrives). */
    public static void answer(Call call) {
        ((PlainCall) call).moveTo(CallState.ESTABLISHED);
    }

    /** The partner hangs up (or gives up calling): ENDED. */
    public static void hangUp(Call call) {
        ((PlainCall) call).moveTo(CallState.ENDED);
    }

    /** The partner calls the user; the user's started client is told of the incoming call. */
    public static Call callFrom(String partner, String user, boolean video) {
        Client client = CLIENTS.get(user);
        if (client == null) {
            throw new IllegalStateException("no call client started for " + user);
        }
        PlainCall call = new PlainCall(client, partner, video);
        CALLS.add(call);
        client.post(() -> {
            for (CallClientListener listener : client.mCallClientListeners) {
                listener.onIncomingCall(client, call);
            }
        });
        return call;
    }

    /** Whether the user's microphone is muted, and the loudspeaker on, for the partner to notice. */
    public static boolean isMuted(String user) {
        return CLIENTS.get(user).mAudio.mbMuted;
    }

    public static boolean isSpeakerOn(String user) {
        return CLIENTS.get(user).mAudio.mbSpeaker;
    }

    /** The camera the user's video shows the partner: 1 front, 0 back. */
    public static int cameraOf(String user) {
        return CLIENTS.get(user).getVideoController().getCaptureDevicePosition();
    }

    /** Forgets every client and call (between tests). */
    public static void reset() {
        CLIENTS.clear();
        CALLS.clear();
    }

    // ---------------------------------------------------------------- the user's side

    /** A SinchClient: the user's connection to this network. */
    static final class Client implements SinchClient, CallClient {
        private final Context mContext;
        private final String mUserId;
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private final List<CallClientListener> mCallClientListeners = new CopyOnWriteArrayList<>();
        private final Audio mAudio = new Audio();
        private Video mVideo;
        private boolean mbStarted;

        Client(Context context, String userId) {
            mContext = context;
            mUserId = userId;
        }

        void post(Runnable runnable) {
            mMain.post(runnable);
        }

        @Override
        public void setSupportCalling(boolean supportCalling) {
        }

        @Override
        public void start() {
            mbStarted = true;
            CLIENTS.put(mUserId, this);
        }

        @Override
        public boolean isStarted() {
            return mbStarted;
        }

        @Override
        public void terminate() {
            mbStarted = false;
            CLIENTS.remove(mUserId, this);
        }

        @Override
        public String getLocalUserId() {
            return mUserId;
        }

        @Override
        public CallClient getCallClient() {
            return this;
        }

        @Override
        public AudioController getAudioController() {
            return mAudio;
        }

        @Override
        public VideoController getVideoController() {
            if (mVideo == null) {
                mVideo = new Video(mContext);
            }
            return mVideo;
        }

        @Override
        public void addCallClientListener(CallClientListener listener) {
            mCallClientListeners.add(listener);
        }

        @Override
        public Call callUser(String userId) {
            return place(userId, false);
        }

        @Override
        public Call callUserVideo(String userId) {
            return place(userId, true);
        }

        private Call place(String userId, boolean video) {
            if (!mbStarted) {
                throw new IllegalStateException("SinchClient not started");
            }
            PlainCall call = new PlainCall(this, userId, video);
            CALLS.add(call);
            return call;
        }
    }

    /** A call as the user's client sees it. */
    private static final class PlainCall implements Call, CallDetails {
        private final Client mClient;
        private final String mCallId = UUID.randomUUID().toString();
        private final String mRemoteUserId;
        private final boolean mbVideo;
        private final List<CallListener> mListeners = new CopyOnWriteArrayList<>();
        private volatile CallState mState = CallState.INITIATING;

        PlainCall(Client client, String remoteUserId, boolean video) {
            mClient = client;
            mRemoteUserId = remoteUserId;
            mbVideo = video;
        }

        /** Moves on to the state (never back, nothing after ENDED) and tells the listeners. */
        synchronized void moveTo(final CallState state) {
            if (state.ordinal() <= mState.ordinal()) {
                return;
            }
            mState = state;
            final List<CallListener> listeners = new ArrayList<>(mListeners);
            mClient.post(() -> {
                for (CallListener listener : listeners) {
                    if (state == CallState.PROGRESSING) {
                        listener.onCallProgressing(this);
                    } else if (state == CallState.ESTABLISHED) {
                        listener.onCallEstablished(this);
                        if (mbVideo && listener instanceof VideoCallListener) {
                            ((VideoCallListener) listener).onVideoTrackAdded(this);
                        }
                    } else if (state == CallState.ENDED) {
                        listener.onCallEnded(this);
                    }
                }
            });
        }

        @Override
        public String getCallId() {
            return mCallId;
        }

        @Override
        public String getRemoteUserId() {
            return mRemoteUserId;
        }

        @Override
        public CallState getState() {
            return mState;
        }

        @Override
        public CallDetails getDetails() {
            return this;
        }

        @Override
        public boolean isVideoOffered() {
            return mbVideo;
        }

        @Override
        public void addCallListener(CallListener listener) {
            mListeners.add(listener);
        }

        @Override
        public void answer() {
            moveTo(CallState.ESTABLISHED);
        }

        @Override
        public void hangup() {
            moveTo(CallState.ENDED);
        }
    }

    private static final class Audio implements AudioController {
        private volatile boolean mbMuted;
        private volatile boolean mbSpeaker;

        @Override
        public void mute() {
            mbMuted = true;
        }

        @Override
        public void unmute() {
            mbMuted = false;
        }

        @Override
        public void enableSpeaker() {
            mbSpeaker = true;
        }

        @Override
        public void disableSpeaker() {
            mbSpeaker = false;
        }
    }

    /** Plain views in place of the camera picture and the partner's video. */
    private static final class Video implements VideoController {
        private final View mLocal;
        private final View mRemote;
        private int mnPosition = 1;

        Video(Context context) {
            mLocal = new View(context);
            mRemote = new View(context);
        }

        @Override
        public View getLocalView() {
            return mLocal;
        }

        @Override
        public View getRemoteView() {
            return mRemote;
        }

        @Override
        public int getCaptureDevicePosition() {
            return mnPosition;
        }

        @Override
        public void setCaptureDevicePosition(int position) {
            mnPosition = position;
        }
    }
}
