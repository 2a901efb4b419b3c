// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK), which the package registry does not serve.
package io.fabric.sdk.android;

public abstract class Kit {
}
