// Stand-in for the Crashlytics core kit (served by no registry that this build reaches): it is only
// built and handed on; no crash reporting is done, whether disabled or not.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
