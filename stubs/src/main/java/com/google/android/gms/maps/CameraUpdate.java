// Stand-in for Google Maps' camera update (maps need the Play services app, a renderer and Google's
// servers): the point the camera is to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
