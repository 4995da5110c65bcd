// Stand-in for Google Maps' UI settings (maps need the Play services app, a renderer and Google's
// servers): it records what the app sets.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
