// Stand-in for Fabric (served by no registry that this build reaches): it takes the app's kits and
// sends nothing anywhere, so no crash reporting is done.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
        // Intentionally blank
    }

    /**
     * Starts nothing: the kits report to servers that this stand-in does not reach.
     */
    public static void with(Context context, Kit... kits) {
    }
}
