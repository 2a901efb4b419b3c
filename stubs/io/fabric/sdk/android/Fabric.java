// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK), which the package registry does not
// serve. It only keeps the kits it was started with; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    /** The first call starts Fabric with its kits; later calls return the same instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }

    /** The started kit of that class, or null before with() or when it was not given. */
    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (cls.isInstance(kit)) {
                    return cls.cast(kit);
                }
            }
        }
        return null;
    }
}
