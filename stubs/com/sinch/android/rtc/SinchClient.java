// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media (CallNetwork runs the calls).
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.video.VideoController;

/** The signed-in user's connection to the call service. */
public interface SinchClient {

    void setSupportCalling(boolean supportCalling);

    /** Registers the user with the call service; calls can be made and received from then on. */
    void start();

    boolean isStarted();

    /** Leaves the call service. */
    void terminate();

    String getLocalUserId();

    CallClient getCallClient();

    AudioController getAudioController();

    VideoController getVideoController();
}
