// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media (CallNetwork runs the calls).
package com.sinch.android.rtc.video;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

/** A call listener that is also told when the remote video arrives. */
public interface VideoCallListener extends CallListener {

    void onVideoTrackAdded(Call call);
}
