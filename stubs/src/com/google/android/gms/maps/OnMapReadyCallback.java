package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (needs Play services on the phone).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
