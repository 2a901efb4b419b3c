// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media (CallNetwork runs the calls).
package com.sinch.android.rtc.calling;

public interface CallClient {

    void addCallClientListener(CallClientListener listener);

    /** Calls the user (voice); the call starts INITIATING. */
    Call callUser(String userId);

    /** Calls the user with video; the call starts INITIATING. */
    Call callUserVideo(String userId);
}
