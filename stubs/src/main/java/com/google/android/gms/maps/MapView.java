// Stand-in for Google Maps' map view (maps need the Play services app, a renderer and Google's
// servers): a plain view that draws no map, holds one GoogleMap recording what the app sets on it,
// and passes its clicks to the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing to restore: this view saves no state of its own.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * The map comes to the callback on the main thread, after this call returns.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
