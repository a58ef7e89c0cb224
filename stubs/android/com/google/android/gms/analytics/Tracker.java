// Stand-in for play-services-analytics' Tracker (not served): hits go to the device log, nowhere else.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String name;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String name) {
        this.name = name;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", name + ": " + hit);
    }
}
