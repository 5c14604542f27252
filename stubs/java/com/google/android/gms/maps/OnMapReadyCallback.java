// Stand-in for Google Play Services' OnMapReadyCallback (a map renderer, not served).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
