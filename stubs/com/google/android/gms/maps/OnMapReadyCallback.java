// Plain stand-in for Google Maps (no tiles, no map drawing) so the app's map screen runs without
// Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
