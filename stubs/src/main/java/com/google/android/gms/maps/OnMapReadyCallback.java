// Stand-in for Google Maps' map-ready callback (maps need the Play services app, a renderer and
// Google's servers).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
