// Stand-in for the Crashlytics kit (served by no registry that this build reaches): it is only built
// and handed to Fabric; no crash reporting is done.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static class Builder {

        /**
         * The core's settings have nothing to act on here.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
