// Stand-in for Google Play services' ConnectionResult: SUCCESS, and a result that never has a resolution. Not the real library.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }

    /** There is never a resolution to start, so this always throws. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution");
    }
}
