// Stand-in for Google Play services' maps MapView: an empty FrameLayout that draws no map and owns one
// stand-in GoogleMap, handed out by getMap() and (on the main thread, after readyDelayMillis) by getMapAsync.
// Not the real library.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    /** Stand-in's own test hook: how long getMapAsync takes to hand out the map, as a real map's loading does. */
    public static long readyDelayMillis = 0;

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        }, readyDelayMillis);
    }

    public GoogleMap getMap() {
        return map;
    }
}
