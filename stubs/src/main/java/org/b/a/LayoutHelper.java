// Stand-in for org.b.a.LayoutHelper, which no registry serves: it pads an activity's content, and
// does no more.
package org.b.a;

import android.app.Activity;

public final class LayoutHelper {

    private LayoutHelper() {
        // Intentionally blank
    }

    /**
     * Pads the activity's content frame (android.R.id.content) by the given pixels: horizontal on
     * the left and right, vertical on the top and bottom. The layout's own padding is left as it is.
     */
    public static void applyPadding(Activity activity, int horizontal, int vertical) {
        activity.findViewById(android.R.id.content).setPadding(horizontal, vertical, horizontal, vertical);
    }
}
