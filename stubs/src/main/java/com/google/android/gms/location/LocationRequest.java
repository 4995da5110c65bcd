// Stand-in for Google Play services' location request (the services need the Play services app on a
// device): how often, and how accurately, the location stand-in asks the platform for fixes.
package com.google.android.gms.location;

public class LocationRequest {

    // Constants
    // ===========================================================

    /**
     * Uses every enabled provider, GPS included.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * The default: every enabled provider but GPS.
     */
    static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    // Fields
    // ===========================================================

    private long interval = 60 * 60 * 1000;
    private long fastestInterval = 10 * 60 * 1000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    // Methods
    // ===========================================================

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
