// Stand-in for Fabric (an outside crash-reporting service, not served here): starting it only
// logs the kits; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Unlike Fabric, this starts no kit and returns nothing.
     */
    public static void with(Context context, Kit... kits) {
        Log.d("Fabric", "crash reporting stand-in started with " + kits.length + " kit(s)");
    }
}
