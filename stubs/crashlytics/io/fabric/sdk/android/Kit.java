// Stand-in for Fabric's Kit (an outside crash-reporting service, not served here): a plain
// placeholder so the app's code runs.
package io.fabric.sdk.android;

public abstract class Kit {
}
