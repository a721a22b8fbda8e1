package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (needs Play services on the phone): a pin on the map.
 */
public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }
}
