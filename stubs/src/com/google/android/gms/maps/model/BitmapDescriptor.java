package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (needs Play services on the phone): a marker's look,
 * here its hue.
 */
public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
