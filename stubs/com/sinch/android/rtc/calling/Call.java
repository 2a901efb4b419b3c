// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media.
package com.sinch.android.rtc.calling;

/** One voice or video call with another user. */
public interface Call {

    String getRemoteUserId();

    CallState getState();

    CallDetails getDetails();

    void answer();

    void hangup();
}
