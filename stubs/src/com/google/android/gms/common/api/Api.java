package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (needs Play services on the phone): names a service that
 * a GoogleApiClient connects to.
 */
public class Api {
}
