// Stand-in for Google Play services' maps Marker: a marker the stand-in GoogleMap added, with its id and options. Not the real library.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final MarkerOptions options;

    /** Made by the stand-in GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return options.getTitle();
    }

    /** Stand-in's own accessor: the icon the marker was given (null when none). */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
