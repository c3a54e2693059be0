// Stand-in for Google Play services' maps BitmapDescriptor: holds the marker hue it was made with. Not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** Stand-in's own accessor: the hue given to BitmapDescriptorFactory.defaultMarker. */
    public float getHue() {
        return hue;
    }
}
