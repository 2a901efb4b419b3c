// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of Fabric), which the package
// registry does not serve. No crash reports are made or sent.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    /** The kit given to Fabric.with, or null before that. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /** Would tag later crash reports with the user; there are none here. */
    public static void setUserName(String name) {
    }
}
