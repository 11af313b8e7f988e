// Stand-in for Crashlytics (an outside crash-reporting service, not served here): a plain kit that
// reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
