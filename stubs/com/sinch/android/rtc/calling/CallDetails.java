// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media (CallNetwork runs the calls).
package com.sinch.android.rtc.calling;

public interface CallDetails {

    boolean isVideoOffered();
}
