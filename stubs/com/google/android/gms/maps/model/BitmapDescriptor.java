// Plain stand-in for Google Maps (no tiles, no map drawing) so the app's map screen runs without
// Play services.
package com.google.android.gms.maps.model;

/**
 * A drawable resource id standing for a marker image.
 */
public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Not part of the Maps SDK.
     */
    public int getResourceId() {
        return resourceId;
    }
}
