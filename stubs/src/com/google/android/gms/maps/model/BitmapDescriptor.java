package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor (needs Play services on the phone): a marker's look,
 * which the stand-in map does not draw.
 */
public final class BitmapDescriptor {
}
