// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media (CallNetwork runs the calls).
package com.sinch.android.rtc;

/** The microphone and the loudspeaker of the calls. */
public interface AudioController {

    void mute();

    void unmute();

    void enableSpeaker();

    void disableSpeaker();
}
