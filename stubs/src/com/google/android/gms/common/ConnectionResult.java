package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (needs Play services on the phone): the
 * result of a failed connection.
 */
public class ConnectionResult {
}
