// Stand-in for Google Play services' location listener (the services need the Play services app on
// a device); the location stand-in calls it with the platform's fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
