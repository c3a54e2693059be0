// Stand-in for Google Play services' maps CameraUpdate: a camera move, which the stand-in map ignores. Not the real library.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
