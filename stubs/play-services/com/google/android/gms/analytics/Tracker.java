// Stand-in for Google Play services' analytics Tracker: records and sends nothing. Not the real library.
package com.google.android.gms.analytics;

public final class Tracker {

    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }
}
