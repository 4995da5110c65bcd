// Stand-in for Google Maps' map (maps need the Play services app, a renderer and Google's servers):
// it draws nothing, records the markers, camera target and UI settings it is given, and calls its
// click listener when its view is clicked.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    // Fields
    // ===========================================================

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    // Methods
    // ===========================================================

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    /**
     * With nothing drawn there is no point under a click to work out, so a click on the view gives
     * the camera target, the point at the map's centre.
     */
    public void setOnMapClickListener(final OnMapClickListener listener) {
        mapView.setOnClickListener(listener == null ? null : view -> listener.onMapClick(cameraTarget));
    }

    // Inner types
    // ===========================================================

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }
}
