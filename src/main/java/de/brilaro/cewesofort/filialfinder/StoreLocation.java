/*
 * Keeps one store's fields as final strings and builds the display texts and the map coordinate
 * from them each time they are requested.
 */
package de.brilaro.cewesofort.filialfinder;

import com.google.android.gms.maps.model.LatLng;

/**
 * One store as the store service lists it; all values are kept as the service's texts.
 */
class StoreLocation {

    private final String name, street, zip, city, latitude, longitude, distance;

    StoreLocation(String name, String street, String zip, String city, String latitude, String longitude, String distance) {
        this.name = name;
        this.street = street;
        this.zip = zip;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
    }

    /**
     * Both texts are parsed on every call; a value that is not a number makes Double.parseDouble
     * throw NumberFormatException.
     */
    public LatLng getCoordinate() {
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    public String getTitle() {
        return name;
    }

    /**
     * E.g. street "Main St 1", zip "12345" and city "Town" give "Main St 1, 12345 Town".
     */
    public String getSubtitle() {
        return street + ", " + zip + " " + city;
    }

    public String getDistance() {
        return distance;
    }
}
