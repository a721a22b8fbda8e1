/*
 * Tests the path from the send button through the WLAN check screen to the sending screen, and the
 * order JSON that SofortAPI builds. Before each test TestSupport.newPhone() runs, the shared
 * SERVER_OUTPUT log is cleared and two orders for the photos a.png and b.png are stored. Sending
 * tests start a photo station process with the stations and options they need, build the sending
 * screen, wait for its dialog, then check the dialog text, the status line, the order.json the
 * station wrote under OUT, the station's log lines and the next started activity. WLAN tests shape
 * the phone's networks through Robolectric's WifiManager shadow, using join() and planted scan
 * results. The station process is stopped and awaited after each test.
 */
package de.brilaro.cewesofort.sendevorgang;

import static de.brilaro.cewesofort.TestSupport.MAIN_PERMISSIONS;
import static de.brilaro.cewesofort.TestSupport.SERVER_OUTPUT;
import static de.brilaro.cewesofort.TestSupport.app;
import static de.brilaro.cewesofort.TestSupport.click;
import static de.brilaro.cewesofort.TestSupport.idle;
import static de.brilaro.cewesofort.TestSupport.latestDialog;
import static de.brilaro.cewesofort.TestSupport.photo;
import static de.brilaro.cewesofort.TestSupport.press;
import static de.brilaro.cewesofort.TestSupport.startMain;
import static de.brilaro.cewesofort.TestSupport.startServer;
import static de.brilaro.cewesofort.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import de.brilaro.cewesofort.DBHelper;
import de.brilaro.cewesofort.MainActivity;
import de.brilaro.cewesofort.Order;
import de.brilaro.cewesofort.R;
import de.brilaro.cewesofort.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Sending against the photo station stand-in (stubs/PhotoStation.java), started here, found by the
 * rxdnssd stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    /**
     * Output folder handed to the station process with --out; order() reads the order files below
     * it.
     */
    private static final Path OUT = Paths.get("target/photostation-test");
    /**
     * Station process of the current test, or null when the test starts none.
     */
    private Process stations;
    private ActivityController<SendenAnFotostationActivity> screen;
    private DBHelper db;
    private String a, b;

    @Before
    public void setUp() throws Exception {
        TestSupport.newPhone();
        // SERVER_OUTPUT is shared between tests, so it is cleared first; the checks on station log
        // lines then see only this test's lines.
        SERVER_OUTPUT.clear();
        db = DBHelper.getInstance(app());
        a = photo("a.png");
        b = photo("b.png");
        // The last three numbers are quantities for 10x15, 13x18 and 15x20, as the expected order
        // JSON shows: a gets 2 of 10x15 and 1 of 15x20, b gets 1 of 10x15 and 1 of 13x18.
        db.insertOrder(new Order(0, a, 2, 0, 1));
        db.insertOrder(new Order(0, b, 1, 1, 0));
    }

    @After
    public void tearDown() throws Exception {
        if (stations != null) {
            stations.destroy();
            // Waiting for the exit frees the station's DNS-SD socket before the next test starts
            // stations that bind the same address.
            stations.waitFor();
        }
    }

    private void startStations(String... arguments) throws Exception {
        // The station program reads --out and its folder first, then options such as --protocol or
        // --products and the NAME=DESCRIPTION pairs passed here.
        ArrayList<String> command = new ArrayList<>(Arrays.asList("stubs/PhotoStation.java", "--out", OUT.toString()));
        command.addAll(Arrays.asList(arguments));
        stations = startServer(command.toArray(new String[0]));
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone joins a WLAN, as the user would in the settings. */
    private static int join(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes an ASCII SSID wrapped in double quotes; the saved-network check
        // further down compares against the quoted form too.
        config.SSID = "\"" + ssid + "\"";
        int id = wifi().addNetwork(config);
        // Enabling with disableOthers and then reconnecting makes this network the connected one,
        // so the last join() decides the current WLAN; tests compare the returned id with
        // getConnectionInfo().
        wifi().enableNetwork(id, true);
        wifi().reconnect();
        return id;
    }

    private static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An explicit intent gives its class name, an implicit one such as the WLAN settings gives
        // its action, and no started activity gives null; each call takes the intent off the
        // queue, so a second call sees the next one.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    private SendenAnFotostationActivity send() throws Exception {
        screen = Robolectric.buildActivity(SendenAnFotostationActivity.class).setup();
        // The first dialog that shows marks the end of the run the tests look at: a choice, a
        // result or an error.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        return screen.get();
    }

    private static String status(Activity sending) {
        return ((TextView) sending.findViewById(R.id.statusDFMConnection)).getText().toString();
    }

    private static JSONObject order(String station) throws Exception {
        try (Stream<Path> files = Files.walk(OUT.resolve(station))) {
            // Takes the newest order.json by modification time; get() throws if the station wrote
            // none, and walk() throws if no folder exists for that station.
            Path newest = files.filter(p -> p.endsWith("order.json")).max((x, y) -> Long.compare(x.toFile().lastModified(), y.toFile().lastModified())).get();
            return new JSONObject(new String(Files.readAllBytes(newest), "UTF-8"));
        }
    }

    @Test
    public void sendButtonOpensSendingOnTheShopWlanAndTheCheckElsewhere() {
        MainActivity main = startMain(2, MAIN_PERMISSIONS);
        join("Heimnetz");
        // On the home WLAN the send button opens the WLAN check; on a shop WLAN it opens the
        // sending screen.
        main.findViewById(R.id.fab).performClick();
        assertEquals(CheckWLANActivity.class.getName(), started(main));
        join("Laden-DFM-1");
        main.findViewById(R.id.fab).performClick();
        assertEquals(SendenAnFotostationActivity.class.getName(), started(main));
    }

    private CheckWLANActivity check() {
        // Granted before the screen is built, so the screen may change the WLAN itself.
        shadowOf(app()).grantPermissions("android.permission.CHANGE_WIFI_STATE");
        return Robolectric.buildActivity(CheckWLANActivity.class).setup().get();
    }

    private static ScanResult seen(String ssid) {
        // The BSSID ends in the SSID's length, so names used together in one test get different
        // ones; -50 is the level in dBm and 2412 the frequency in MHz.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:" + ssid.length(), "", -50, 2412);
    }

    @Test
    public void wlanCheckOpensSettingsAndJoinsTheOneShopWlanFound() throws Exception {
        join("Heimnetz");
        CheckWLANActivity check = check();
        press(check, check.getString(R.string.wlanEinstellungen));
        // The settings button starts the system WLAN settings by action, not by class.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started(check));

        int shop = join("Laden-DFM-1");
        // Joining the home WLAN again leaves the shop WLAN saved but not connected, so automatic
        // connecting has to switch to it.
        join("Heimnetz");
        shadowOf(wifi()).setScanResults(Arrays.asList(seen("Heimnetz"), seen("Laden-DFM-1")));
        press(check, check.getString(R.string.automatischVerbinden));
        waitFor(() -> wifi().getConnectionInfo().getNetworkId() == shop);
        assertEquals(SendenAnFotostationActivity.class.getName(), started(check));
    }

    /** A WLAN that, while slow is set, comes up only when told again later. */
    @Implements(WifiManager.class)
    public static class SlowWifi extends ShadowWifiManager {
        /**
         * Static because Robolectric creates the shadow instance; the test switches the flag from
         * outside.
         */
        static boolean slow;

        @Implementation
        protected boolean reconnect() {
            // While slow is set, reconnect answers true without connecting, so a new network stays
            // down until slow is cleared and reconnect is called again.
            return slow || super.reconnect();
        }
    }

    @Test
    @Config(shadows = SlowWifi.class)
    public void anUnsavedShopWlanIsSavedAndAwaitedWithoutHoldingTheScreen() throws Exception {
        join("Heimnetz");
        // The shop WLAN in range is not saved, so the check has to add it first.
        shadowOf(wifi()).setScanResults(Arrays.asList(seen("Heimnetz"), seen("Laden-DFM-7")));
        CheckWLANActivity check = check();
        SlowWifi.slow = true;
        press(check, check.getString(R.string.automatischVerbinden));
        // Two saved networks mean the shop WLAN was added next to the home WLAN, though it is not
        // connected yet.
        waitFor(() -> wifi().getConfiguredNetworks().size() == 2);
        assertTrue(wifi().getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"Laden-DFM-7\"")));
        SlowWifi.slow = false;
        // This call connects, and the screen, still waiting for the connection, goes on to start
        // sending.
        wifi().reconnect();
        // peek leaves the intent in the queue, so started() can still read it.
        waitFor(() -> shadowOf(check).peekNextStartedActivity() != null);
        assertEquals(SendenAnFotostationActivity.class.getName(), started(check));
    }

    @Test
    public void wlanCheckOffersToSwitchOnWlan() throws Exception {
        CheckWLANActivity check = check();
        // Switched off after the screen is built, so the press finds WLAN off.
        wifi().setWifiEnabled(false);
        press(check, check.getString(R.string.automatischVerbinden));
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(check.getString(R.string.Message_keinWlanAktiviert), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void wlanCheckOffersSeveralSavedShopWlansToChoose() throws Exception {
        join("Laden-DFM-1");
        int second = join("Laden-CEWE-2");
        join("Heimnetz");
        // Both saved shop networks are in range while the phone sits on the home WLAN.
        shadowOf(wifi()).setScanResults(Arrays.asList(seen("Laden-DFM-1"), seen("Laden-CEWE-2")));
        CheckWLANActivity check = check();
        press(check, check.getString(R.string.automatischVerbinden));
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(2, latestDialog().getListView().getCount());
        assertEquals("Laden-CEWE-2", latestDialog().getListView().getItemAtPosition(1));
        latestDialog().getListView().performItemClick(null, 1, 1);
        // Runs the work the click posted before the connection is checked.
        idle();
        assertEquals(second, wifi().getConnectionInfo().getNetworkId());
        assertEquals(SendenAnFotostationActivity.class.getName(), started(check));
    }

    @Test
    public void wlanCheckTellsWhenNoShopWlanIsFound() throws Exception {
        join("Heimnetz");
        // Neither visible network counts as a shop WLAN, so the check finds none.
        shadowOf(wifi()).setScanResults(Arrays.asList(seen("Heimnetz"), seen("Nachbar")));
        CheckWLANActivity check = check();
        press(check, check.getString(R.string.automatischVerbinden));
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(check.getString(R.string.KeinWlanGefundenOderAutomatischVerbindenNichtMoeglich), message());
    }

    @Test
    public void oneStationIsUsedAtOnceAndTheOrderArrives() throws Exception {
        // With only one station found, it is used without asking.
        startStations("DFM-Nord=Fotostation am Eingang");
        SendenAnFotostationActivity sending = send();
        assertEquals(sending.getString(R.string.erfolgAuswahl), message());
        assertEquals(sending.getString(R.string.status_UebertragungAbgeschlossen), status(sending));
        JSONObject order = order("DFM-Nord");
        // Each product holds one line per photo, with its quantity and bare file name; in the
        // 10x15 list b comes before a, the reverse of the order in which they were stored.
        assertEquals("[{\"abk\":false,\"qty\":1,\"file\":\"b.png\"},{\"abk\":false,\"qty\":2,\"file\":\"a.png\"}]",
                order.getJSONArray("Abzug 10x15 matt").toString());
        assertEquals("[{\"abk\":false,\"qty\":1,\"file\":\"b.png\"}]", order.getJSONArray("Abzug 13x18 matt").toString());
        assertEquals("[{\"abk\":false,\"qty\":1,\"file\":\"a.png\"}]", order.getJSONArray("Abzug 15x20 matt").toString());
        // Only the three products with quantities get a key; the station's fourth product, Poster
        // 20x30, does not.
        assertEquals(3, order.length());

        // Back on the screen after a while away, the station is not sent to again, which would end
        // the app.
        ArrayList<Throwable> crashes = new ArrayList<>();
        // Crashes on this thread during the pause and resume are collected instead of ending the
        // test run; the old handler is put back before the assertion, so a failing run does not
        // leave this one in place.
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        screen.pause().resume();
        // Six real seconds give any delayed or background work started by the resume time to run,
        // before idle() flushes the main looper.
        Thread.sleep(6000);
        idle();
        Thread.currentThread().setUncaughtExceptionHandler(before);
        assertEquals(new ArrayList<>(), crashes);
        // The negative button clears the stored orders and leads to the main screen only once, as
        // the null that follows shows.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(db.getAllImagePaths().isEmpty());
        assertEquals(MainActivity.class.getName(), started(sending));
        assertNull(started(sending));
    }

    @Test
    public void twoStationsAreOfferedByDescriptionAndTheChosenOneGetsTheOrder() throws Exception {
        startStations("DFM-Nord=Fotostation am Eingang", "DFM-Sued=Fotostation an der Kasse");
        SendenAnFotostationActivity sending = send();
        ArrayList<Object> offered = new ArrayList<>();
        // Items are the stations' descriptions from their DNS-SD TXT records; their order is not
        // fixed, so the index is looked up.
        for (int i = 0; i < latestDialog().getListView().getCount(); i++) {
            offered.add(latestDialog().getListView().getItemAtPosition(i));
        }
        assertTrue(offered.containsAll(Arrays.asList("Fotostation am Eingang", "Fotostation an der Kasse")));
        latestDialog().getListView().performItemClick(null, offered.indexOf("Fotostation an der Kasse"), 0);
        // The chooser had a list view, so a showing dialog without one is the result that follows
        // the choice.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().getListView() == null);
        assertEquals(3, order("DFM-Sued").length());
        // Station log lines start with the station name, so no order line from the other station
        // means only the chosen one got the order.
        assertFalse(SERVER_OUTPUT.stream().anyMatch(l -> l.startsWith("DFM-Nord: order")));

        // The positive button keeps both stored photos, unlike the negative one in the
        // single-station test.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, db.getAllImagePaths().size());
    }

    @Test
    public void noStationFoundShowsTheErrorAndLeadsBack() throws Exception {
        // No station process is running, so discovery finds none.
        SendenAnFotostationActivity sending = send();
        assertEquals(sending.getString(R.string.verbindungErneutVersuchen), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), started(sending));
        assertTrue(sending.isFinishing());
    }

    @Test
    public void withoutAnswerTheScreenLeadsBackAfter30SecondsButNotOnceLeft() {
        screen = Robolectric.buildActivity(SendenAnFotostationActivity.class).setup();
        // No station runs and no dialog is awaited; the main looper's clock is moved 31 seconds
        // on, past the 30-second limit.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), started(screen.get()));
        screen.pause().stop().destroy();

        screen = Robolectric.buildActivity(SendenAnFotostationActivity.class).setup();
        screen.pause().stop().destroy();
        // This screen was destroyed before the time passed, so it starts nothing when the 30
        // seconds are up.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertNull(started(screen.get()));
    }

    @Test
    public void aStationWithAnOldProtocolCancelsTheOrder() throws Exception {
        // This station reports protocol 1.5 on GET system, and the app stops before it opens a
        // session.
        startStations("--protocol", "1.5", "DFM-Alt=Alte Fotostation");
        SendenAnFotostationActivity sending = send();
        assertEquals(sending.getString(R.string.verbindungErneutVersuchen), message());
        assertEquals(sending.getString(R.string.status_UebertragungAbgebrochen), status(sending));
        assertFalse(SERVER_OUTPUT.stream().anyMatch(l -> l.contains("session")));
    }

    @Test
    public void backWhileSendingAsksAndEndsTheSession() throws Exception {
        startStations("DFM-Nord=Fotostation am Eingang");
        SendenAnFotostationActivity sending = Robolectric.buildActivity(SendenAnFotostationActivity.class).setup().get();
        // Waits for the station's session-opened line, so back is pressed while a session is open.
        waitFor(() -> SERVER_OUTPUT.stream().anyMatch(l -> l.contains(" opened ")));
        sending.onBackPressed();
        assertEquals(sending.getString(R.string.bestellungAbbrechenMessage), message());
        // Confirming the cancel makes the app delete the session, which the station logs as ended.
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> SERVER_OUTPUT.stream().anyMatch(l -> l.endsWith(" ended")));
        assertEquals(MainActivity.class.getName(), started(sending));
    }

    @Test
    public void fewerThanThreeProductsCancelsBeforeASession() throws Exception {
        // The station offers only two products, so the app stops before it opens a session.
        startStations("--products", "Abzug 10x15 matt,Abzug 13x18 matt", "DFM-Nord=Fotostation am Eingang");
        SendenAnFotostationActivity sending = send();
        assertEquals(sending.getString(R.string.verbindungErneutVersuchen), message());
        assertFalse(SERVER_OUTPUT.stream().anyMatch(l -> l.contains("session")));
    }

    @Test
    public void aRefusedUploadCancelsAndEndsTheSession() throws Exception {
        // An empty file next to a.png becomes a third order; the station started here answers an
        // empty upload body with an error.
        File empty = new File(new File(a).getParent(), "empty.png");
        empty.createNewFile();
        db.insertOrder(new Order(0, empty.getPath(), 1, 0, 0));
        startStations("DFM-Nord=Fotostation am Eingang");
        SendenAnFotostationActivity sending = send();
        assertEquals(sending.getString(R.string.verbindungErneutVersuchen), message());
        assertTrue(SERVER_OUTPUT.stream().anyMatch(l -> l.endsWith(" ended")));
        assertFalse(SERVER_OUTPUT.stream().anyMatch(l -> l.startsWith("DFM-Nord: order")));
    }

    @Test
    public void orderJsonGroupsThePhotosPerProduct() throws Exception {
        // The files need not exist; only their bare names go into the JSON.
        ArrayList<Order> orders = new ArrayList<>(Arrays.asList(new Order(1, "/p/x.jpg", 1, 0, 3), new Order(2, "/p/y.jpg", 0, 0, 2)));
        // The station may list its products in any order.
        ArrayList<String> products = new ArrayList<>(Arrays.asList("Abzug 15x20", "Abzug 10x15", "Abzug 13x18"));
        // Keys are the product names as the station lists them, but not matched by position in the
        // list: x's first quantity lands under Abzug 10x15, which is second in the list.
        JSONObject json = new JSONObject(new SofortAPI().createOrderJSONString(orders, products));
        // Only products with a quantity above zero get a key, so 13x18 is absent.
        assertEquals(2, json.length());
        assertEquals("[{\"abk\":false,\"qty\":1,\"file\":\"x.jpg\"}]", json.getJSONArray("Abzug 10x15").toString());
        // y comes before x, the reverse of the list, as in the station order above.
        assertEquals("[{\"abk\":false,\"qty\":2,\"file\":\"y.jpg\"},{\"abk\":false,\"qty\":3,\"file\":\"x.jpg\"}]", json.getJSONArray("Abzug 15x20").toString());
    }

    @Test
    public void aSetupWithAnEmptyParameterSendsNothing() {
        ArrayList<Order> orders = new ArrayList<>(Arrays.asList(new Order(1, "/p/x.jpg", 1, 0, 0)));
        // Returns without a request: the client for the station was never made.
        assertEquals(0, new SofortAPI().doInBackground(new MyTaskParams(app(), "https://127.0.0.1:9", "1", "", "DFM-Nord", orders)).length);
    }
}
