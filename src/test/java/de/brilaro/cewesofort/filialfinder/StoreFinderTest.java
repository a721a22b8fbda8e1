/*
 * Runs the store finder screen under Robolectric against one store server process, started for the
 * whole class from a generated store file. Each test grants the location permission, may plant a
 * last GPS fix, builds the activity and waits until the map callback has run and the latest dialog
 * is closed, which marks the first search as done. Later searches go through search(), which
 * reopens that dialog so the wait can tell when the next answer has arrived. Results are read from
 * the list fragment's adapter, the map's markers and camera target, and from toasts.
 */
package de.brilaro.cewesofort.filialfinder;

import static de.brilaro.cewesofort.TestSupport.app;
import static de.brilaro.cewesofort.TestSupport.idle;
import static de.brilaro.cewesofort.TestSupport.press;
import static de.brilaro.cewesofort.TestSupport.startServer;
import static de.brilaro.cewesofort.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewesofort.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The store finder against the store service stand-in (stubs/StoreService.java), started here with
 * the stores of stubs/stores.txt and 60 more around one far point for the list's cap.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFinderTest {

    /**
     * Centre of the 60 extra stores, so a search here finds more stores than the list may show.
     */
    private static final LatLng FAR = new LatLng(60.0, 20.0);
    private static Process service;
    /**
     * Set by the getMapAsync callback in openFinder; tests read its markers and cameraTarget
     * fields directly.
     */
    private GoogleMap map;
    private FilialfinderActivity finder;
    private ActivityController<FilialfinderActivity> screen;

    @BeforeClass
    public static void startService() throws Exception {
        // The combined list goes under target, so stubs/stores.txt stays as it is; that file must
        // end with a newline, or the first extra row joins its last line.
        try (FileWriter stores = new FileWriter("target/test-stores.txt")) {
            stores.write(new String(Files.readAllBytes(Paths.get("stubs/stores.txt")), "UTF-8"));
            for (int i = 0; i < 60; i++) {
                // Rows are name;street;postcode;town;latitude;longitude, each 0.001 degrees north
                // of the one before: i = 0 lies at 60.0 and i = 59 at about 60.059, all at
                // longitude 20.0.
                stores.write("Far " + i + ";Weg " + i + ";99999;Fern;" + (FAR.latitude + i * 0.001) + ";" + FAR.longitude + "\n");
            }
        }
        service = startServer("stubs/StoreService.java", "target/test-stores.txt");
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    /**
     * A null latitude plants no last location, which the fallback test needs; when latitude is
     * given, longitude must be given too, since it is unboxed for setLongitude.
     */
    private void openFinder(Double latitude, Double longitude) throws Exception {
        // Granted before the activity is built, so the finder does not ask; the permission test
        // builds it without this grant and sees the request.
        shadowOf(app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        if (latitude != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        // setup() takes the activity through create, start and resume, so the first search starts
        // here.
        screen = Robolectric.buildActivity(FilialfinderActivity.class).setup();
        finder = screen.get();
        mapFragment().getMapAsync(m -> map = m);
        // The map callback can come later than setup, and the closed dialog shows that the first
        // search around the planted location has ended.
        waitFor(() -> map != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    private MapFragment mapFragment() {
        return (MapFragment) finder.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private ListView list() {
        return ((FilialfinderListViewFragment) finder.getSupportFragmentManager().findFragmentById(R.id.list_fragment)).getListView();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The list is looked up again on each pass; a null adapter gives an empty list.
        for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++) {
            rows.add(((StoreLocation) list().getAdapter().getItem(i)).getTitle());
        }
        return rows;
    }

    /** Starts a search and waits until its answer has come back. */
    private void search(Runnable start) throws Exception {
        // The previous search already closed this dialog, so without showing it again the wait
        // below would end at once, before the new answer is in.
        ShadowDialog.getLatestDialog().show();
        start.run();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nearbyStoresShowAsPinsAndListNearestFirst() throws Exception {
        openFinder(53.15, 8.22);
        // Four stores plus the position marker make five markers; the position marker comes first
        // and the stores follow in list order.
        assertEquals(List.of("Bildergalerie Nord", "Fotoecke am Markt", "Drogerie Lindenhof", "Fotohaus Wardenburg"), rows());
        assertEquals(5, map.markers.size());
        assertEquals(finder.getString(R.string.aktuellerStandort), map.markers.get(0).getTitle());
        assertEquals(53.15, map.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("Bildergalerie Nord, Nadorster Straße 120, 26123 Oldenburg", map.markers.get(1).getTitle());
        View row = list().getAdapter().getView(0, null, list());
        // The second row line holds street, postcode and town, then the distance with one decimal.
        assertEquals("Nadorster Straße 120, 26123 Oldenburg\n1.0 km", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void tappingARowMovesTheMapToThatStore() throws Exception {
        openFinder(53.15, 8.22);
        // Position 2 is Drogerie Lindenhof in the order asserted above, so the camera moves to its
        // coordinates.
        list().performItemClick(null, 2, 2);
        assertEquals(53.1710, map.cameraTarget.latitude, 1e-9);
        assertEquals(8.2420, map.cameraTarget.longitude, 1e-9);
    }

    @Test
    public void myLocationWithUnchangedLocationMovesToTheFirstStore() throws Exception {
        openFinder(53.15, 8.22);
        search(() -> {
            press(finder, finder.getString(R.string.meinStandort));
            // Asserted inside the start action, straight after the press and before search() waits
            // for the dialog.
            assertEquals(53.1590, map.cameraTarget.latitude, 1e-9);
        });
    }

    @Test
    public void searchAroundAnotherPointListsTheStoresThere() throws Exception {
        openFinder(53.15, 8.22);
        search(() -> mapFragment().searchForStores(new LatLng(52.375, 9.735)));
        assertEquals(List.of("Fotostudio Kröpcke", "Fotoland Lister Meile", "Drogerie Linden"), rows());
    }

    @Test
    public void theListHoldsAtMostFiftyStores() throws Exception {
        openFinder(53.15, 8.22);
        // All 60 extra stores lie around FAR, but only 50 rows are shown.
        search(() -> mapFragment().searchForStores(FAR));
        assertEquals(50, rows().size());
    }

    @Test
    public void noNetworkOrNoStoreInReachIsTold() throws Exception {
        openFinder(53.15, 8.22);
        // No store lies near this point, and the finder reports that with the same no-connection
        // toast it uses for a missing network.
        search(() -> mapFragment().searchForStores(new LatLng(48.0, 11.0)));
        assertEquals(finder.getString(R.string.keineInternetverbindung), ShadowToast.getTextOfLatestToast());
        // Cleared so that the toast checked at the end can only come from the last search.
        ShadowToast.reset();

        // With no store loaded, "Mein Standort" only searches again around the phone.
        search(() -> press(finder, finder.getString(R.string.meinStandort)));
        assertEquals("Bildergalerie Nord", rows().get(0));

        // A null active network makes the phone look offline to the next search.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search(() -> mapFragment().searchForStores(new LatLng(53.15, 8.22)));
        assertEquals(finder.getString(R.string.keineInternetverbindung), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSearchEndingAfterTheFinderClosedIsDropped() throws Exception {
        openFinder(53.15, 8.22);
        // The paused executor holds the search's background work until runAll, so the activity can
        // be destroyed while that work is pending.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        mapFragment().searchForStores(new LatLng(52.375, 9.735));
        screen.pause().stop().destroy();
        // The work finishes after destroy and idle() delivers its result; the test passes as long
        // as nothing throws.
        background.runAll();
        idle();
    }

    @Test
    public void theLocationPermissionIsAskedForAndARefusalTold() throws Exception {
        // Built without the permission grant and without a planted location, so the finder
        // requests the permission itself.
        finder = Robolectric.buildActivity(FilialfinderActivity.class).setup().get();
        mapFragment().getMapAsync(m -> map = m);
        waitFor(() -> map != null && !ShadowDialog.getLatestDialog().isShowing());
        // Without a location the map stays on its first view.
        assertEquals(51.151786, map.cameraTarget.latitude, 1e-9);
        ShadowActivity.PermissionsRequest request = shadowOf(finder).getLastRequestedPermission();
        assertEquals("android.permission.ACCESS_FINE_LOCATION", request.requestedPermissions[0]);
        // Robolectric shows no system dialog, so the refusal is handed to the activity directly.
        finder.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("WRITE_Location Denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutLastLocationTheFallbackIsUsedAndTold() throws Exception {
        openFinder(null, null);
        // With no last location the finder reports it, then searches around its fallback point.
        assertTrue(ShadowToast.showedToast(finder.getString(R.string.Toast_AktuellerStandortKonnteNichtAbgefragtWerden)));
        assertEquals(53.364396, map.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(List.of("Sofortbild Emden", "Hafenfoto"), rows());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
