// Plain stand-in for Google Maps (no tiles, no map drawing) so the app's map screen runs without
// Play services.
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;

    /**
     * Real Maps markers come only from GoogleMap.addMarker, not this constructor.
     */
    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
