// Stand-in for Google Play services' location entry point (the services need the Play services app
// on a device): its fused location API answers from the platform's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
        // Intentionally blank
    }
}
