// Stand-in for the Sinch RTC SDK (com.sinch.android.rtc), which the package registry does not serve.
// Plain call types only: no call server, no audio or video media (CallNetwork runs the calls).
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {

    private Context mContext;
    private String mUserId;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        mContext = context;
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        mUserId = userId;
        return this;
    }

    public SinchClient build() {
        return new CallNetwork.Client(mContext, mUserId);
    }
}
