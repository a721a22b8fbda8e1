/*
 * Shows stores on a Google map around the device location or around a given point. Once the
 * location client connects, startSearch reads the last known location, asking for permission if
 * needed, moves the camera and starts a background task. That task posts a hello request and, only
 * on HTTP 200, posts a store query and parses up to 50 stores from the XML reply into the stores
 * field. Back on the main thread, a pin is drawn per store, the camera is fitted to them and the
 * list goes to the activity through FragmentCommunicator. The hosting activity must implement that
 * interface, and mMap stays null until the map is ready.
 */
package de.brilaro.cewesofort.filialfinder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.brilaro.cewesofort.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final String LOG_TAG = "MapFragment";
    /**
     * Passed to requestPermissions in getLocation and matched in onRequestPermissionsResult; other
     * request codes go to the superclass.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Created in onCreate, connected in onStart and disconnected in onStop; getLocation reads the
     * fused location through it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Replaced as a whole by a finished download, so the main thread never sees a list in the
     * making.
     */
    private volatile ArrayList<StoreLocation> stores;
    private final LatLng initialLocation = new LatLng(51.151786, 10.415039); // Mitte Deutschland
    /**
     * Zoom level for single-point views.
     */
    private final int zoomLevel = 13;
    /**
     * Point the stores are searched around and the location pin marks; set by getLocation or
     * searchForStores and read on the download thread for the request body.
     */
    private LatLng mLastLocation;
    /**
     * Location last read by getLocation; startSearch(2) compares it with mLastLocation by
     * reference.
     */
    private LatLng mCurrentLocation;
    private GoogleMap mMap;

    public MapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment found under R.id.map is asked for its map, and this fragment receives the
        // onMapReady callback.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // create GoogleApiClient
        if (mGoogleApiClient == null) {
            // The client must exist before onStart connects it, and its connection callback is
            // what starts the first search.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onStart() {
        // Each start connects the client, and each successful connection runs startSearch(1), so
        // coming back to the screen searches again.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The camera starts at the fixed initial point; a search moves it once a location or store
        // list is known.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(initialLocation, zoomLevel));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A successful connection always begins with selection 1, which centres on the device
        // location.
        startSearch(1);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // A grant only reads the location; it neither starts a new search nor moves the
                // camera.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else {
                    // Permission Denied
                    Toast.makeText(getActivity(), "WRITE_Location Denied", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void onDownloadCompleted() {
        // A search that ends after the fragment was detached has nobody to tell.
        if (!isAdded()) {
            return;
        }
        try {
            setStorePinns();
            FragmentCommunicator inter = (FragmentCommunicator) getActivity();
            // An empty list, or no list yet, is reported through noInternetConnection, the same
            // callback used when no network is available.
            if (stores != null && stores.size() > 0) {
                inter.updateData(stores);
            } else {
                inter.noInternetConnection();
            }
        } catch (Error e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Selection 1 centres on mLastLocation and pins it; selection 2 jumps to the first store or to
     * mCurrentLocation; any other value only refreshes the location and starts a download.
     */
    public void startSearch(int selection) {
        // getLocation runs synchronously first, so with permission held the download started next
        // already sees the fresh mLastLocation; without it the previous value is used.
        getLocation();
        startConnection();
        // Without a ready map or a known location, the map stays where it is.
        if (selection == 1 && mMap != null && mLastLocation != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLastLocation, zoomLevel));
            drawCurrentLocation(mLastLocation);
        } else if (selection == 2) {
            // getLocation sets both fields to the same object, while searchForStores replaces only
            // mLastLocation, so they differ only after such a search when getLocation could not
            // read a new location.
            if (mCurrentLocation == mLastLocation) { // Standort wurde nicht geändert
                // Only with at least one store loaded, since this reads index 0.
                if (stores != null && stores.size() > 0) {
                    moveToPin(0);
                }
            } else {
                if (mCurrentLocation != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLocation, zoomLevel));
                    drawCurrentLocation(mCurrentLocation);
                }
            }
        }
    }

    private void getLocation() {
        // Without the fine location permission nothing is read here; the location fields keep
        // their old values until a grant arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, no request is made at all.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            // getLastLocation returns null when no fix is cached; then a fixed fallback point is
            // used and a toast tells the user.
            if (LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) != null) {
                mLastLocation =
                        new LatLng(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLatitude(),
                                LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLongitude());
                // Both fields now refer to one object, which is what the reference check in
                // startSearch(2) detects.
                mCurrentLocation = mLastLocation;
                Log.d(LOG_TAG, "mLastLocation: " + mLastLocation + "mCurrentLocation: " + mCurrentLocation);
            } else {
                Log.d(LOG_TAG, "Keine Location gesetzt -> Standard-wert setzen");
                Toast.makeText(getActivity(), R.string.Toast_AktuellerStandortKonnteNichtAbgefragtWerden, Toast.LENGTH_SHORT).show();
                mLastLocation = new LatLng(53.364396, 7.214241);
                mCurrentLocation = mLastLocation;
            }
        }
    }

    private void setStorePinns() {
        if (stores != null && stores.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Clearing removes every marker, the earlier location pin included, so that pin is
            // redrawn before the store pins.
            mMap.clear();
            drawCurrentLocation(mLastLocation);

            // Markers are added in list order, the same indices that moveToPin reads.
            for (int i = 0; i < stores.size(); i++) {
                StoreLocation currentStore = stores.get(i);
                Marker currentMarker = mMap.addMarker(new MarkerOptions().position(currentStore.getCoordinate())
                        .title(currentStore.getTitle() + ", " + currentStore.getSubtitle()));

                // Only store positions enter the bounds, so the camera fits the stores and the
                // location pin may lie outside the view.
                builder.include(currentMarker.getPosition());
            }

            LatLngBounds bounds = builder.build();
            int padding = 100; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            mMap.animateCamera(cu);
        }
    }

    public void moveToPin(int pinId) {
        // pinId indexes stores in parse order; the camera zooms to that store at zoomLevel.
        StoreLocation selectedStore = stores.get(pinId);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedStore.getCoordinate(), zoomLevel));
    }

    private void drawCurrentLocation(LatLng location) {
        try {
            // Hue 210 sets this pin apart from the store pins, which keep the default marker
            // colour; exceptions are logged rather than thrown so the caller carries on.
            mMap.addMarker(new MarkerOptions().position(location).
                    title(getString(R.string.aktuellerStandort)).icon(
                    BitmapDescriptorFactory.defaultMarker(210)));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Runs both requests off the main thread; the result travels through the stores field, which
     * onPostExecute reads back on the main thread.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {

            try {
                // The store query is sent only after the hello request returned HTTP 200; an
                // IOException from either request ends the task with just a log entry.
                if (downloadUrlHello(urls[0])) {
                    downloadUrlStores(urls[0], mLastLocation);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Unable to retrieve web page. URL may be invalid.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs whether or not the requests succeeded, so stores then holds the new list or
            // still the previous one.
            onDownloadCompleted();
            Log.d(LOG_TAG, "Download Filialfinder abgeschlossen");
        }
    }

    private void startConnection() {

        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Only an active, connected network starts the task; otherwise the activity hears
        // noInternetConnection at once.
        if (networkInfo != null && networkInfo.isConnected()) {
            new DownloadWebpageTask().execute("https://store-api.example/xtci2.3/controller");
        } else {
            FragmentCommunicator inter = (FragmentCommunicator) getActivity();
            inter.noInternetConnection();
        }
    }

    public void searchForStores(LatLng latlng) {
        // Replaces only the search point, not mCurrentLocation, and does not move the camera now;
        // pins and list follow when the download ends.
        mLastLocation = latlng;
        startConnection();
    }

    /**
     * Sends a fixed greeting with account and client ids; only the status code is used, and the
     * reply body is never read.
     */
    private boolean downloadUrlHello(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /*milliseconds*/);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml");
        conn.setRequestProperty("Accept", "text/xml");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();

        String POST_BODY_SAYHELLO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE hello_request SYSTEM " +
                "\"http:/store-api.example/xtci2.3/dtd/hello_request.dtd\"><hello_request><keyacc_id>" +
                "YOUR_HELLO_KEYACC_ID</keyacc_id><client_id>YOUR_HELLO_CLIENT_ID</client_id><client_version>2.4.3</client_version><client_name>" +
                "sample photo app</client_name><locale>de_DE" +
                "</locale><server_protocol>2.3</server_protocol></hello_request>";

        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // encoding the XML declares.
        os.write(POST_BODY_SAYHELLO.getBytes());
        os.flush();
        os.close();

        int responseCode = conn.getResponseCode();
        Log.d(LOG_TAG, "POST Response Code Say Hello:: " + responseCode);

        return responseCode == HttpURLConnection.HTTP_OK;
    }

    private void downloadUrlStores(String urlString, LatLng currentLocation) {

        // Any exception here, including parser setup errors, is caught and printed, and stores
        // then stays as it was unless parseXMLAndStoreIt was reached.
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Accept", "text/xml");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(getPostBody(currentLocation).getBytes());
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            Log.d(LOG_TAG, "POST Response Code Get Stores: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream ips = conn.getInputStream();

                // parse store data
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser mXMLparser = xmlFactoryObject.newPullParser();
                mXMLparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding itself.
                mXMLparser.setInput(ips, null);

                parseXMLAndStoreIt(mXMLparser);

            } else {
                Log.e(LOG_TAG, "Store Response Code: " + responseCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void parseXMLAndStoreIt(XmlPullParser myParser) {
        // The list is built apart and replaced after parsing, so a parse exception leaves only the
        // stores read so far.
        ArrayList<StoreLocation> stores = new ArrayList<>();

        try {
            // text keeps the latest TEXT event and a closing field tag copies it into the matching
            // variable, e.g. for <zip>12345</zip> the TEXT event sets text to "12345" and END_TAG
            // zip then sets crntzip.
            String text = null;
            int event = myParser.getEventType();
            String crntname = null;
            String crntstreet = null;
            String crntzip = null;
            String crntcity = null;
            String crntlatitude = null;
            String crntlongitude = null;
            String crntdistance = null;

            // Find Store Data
            while (event != XmlPullParser.END_DOCUMENT && stores.size() < 50) {

                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        switch (name) {
                            case "name":
                                crntname = text;
                                break;
                            case "street":
                                crntstreet = text;
                                break;
                            case "zip":
                                crntzip = text;
                                break;
                            case "city":
                                crntcity = text;
                                break;
                            case "latitude":
                                crntlatitude = text;
                                break;
                            case "longitude":
                                crntlongitude = text;
                                break;
                            case "distance":
                                crntdistance = text;
                                break;
                            case "location":
                                // A store is added at each closing location tag, but only when all
                                // seven fields have been seen; the strings go to StoreLocation
                                // unparsed.
                                if (crntname != null && crntstreet != null && crntzip != null && crntcity != null && crntlatitude != null && crntlongitude != null && crntdistance != null) {
                                    StoreLocation currentStore = new StoreLocation(crntname, crntstreet, crntzip, crntcity, crntlatitude, crntlongitude, crntdistance);
                                    stores.add(currentStore);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigning the volatile field makes the finished list visible to the main thread in
        // onPostExecute.
        this.stores = stores;

    }

    private String getPostBody(LatLng currentLocation) {
        // Coordinates are written with String.valueOf, so LatLng(51.151786, 10.415039) gives
        // <latitude>51.151786</latitude><longitude>10.415039</longitude>; the distance and the
        // other options are fixed.
        String POST_BODY_GETSTORES =
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><!DOCTYPE locationlist_request SYSTEM " +
                        "\"http:/store-api.example/xtci2.3/dtd/locationlist_request.dtd\"><locationlist_request>" +
                        "<keyacc_id>YOUR_STORES_KEYACC_ID</keyacc_id><client_id>YOUR_STORES_CLIENT_ID</client_id>" +
                        "<client_version>2.4.3</client_version><latitude>" + String.valueOf(currentLocation.latitude) +
                        "</latitude><longitude>" + String.valueOf(currentLocation.longitude) + "</longitude>" +
                        "<distance>20.0</distance><force_hit>1</force_hit>" +
                        "<onsite_printer_only wlan_only=\"no\">1</onsite_printer_only></locationlist_request>";
        return POST_BODY_GETSTORES;
    }
}
