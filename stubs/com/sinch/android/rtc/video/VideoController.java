// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media (CallNetwork runs the calls).
package com.sinch.android.rtc.video;

import android.view.View;

/** The views of a video call and the camera in use (0 back, 1 front). */
public interface VideoController {

    View getLocalView();

    View getRemoteView();

    int getCaptureDevicePosition();

    void setCaptureDevicePosition(int position);
}
