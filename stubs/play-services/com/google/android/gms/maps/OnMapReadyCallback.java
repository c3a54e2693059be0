// Stand-in for Google Play services' maps OnMapReadyCallback: the callback MapView.getMapAsync answers. Not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
