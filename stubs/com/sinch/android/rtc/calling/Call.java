// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media (CallNetwork runs the calls).
package com.sinch.android.rtc.calling;

/** One voice or video call with another user. */
public interface Call {

    String getCallId();

    String getRemoteUserId();

    CallState getState();

    CallDetails getDetails();

    void addCallListener(CallListener listener);

    /** Answers an incoming call: it becomes ESTABLISHED. */
    void answer();

    /** Ends the call (or rejects an incoming one): it becomes ENDED. */
    void hangup();
}
