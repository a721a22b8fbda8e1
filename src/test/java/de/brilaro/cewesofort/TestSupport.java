package de.brilaro.cewesofort;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a new phone for each test, the main screen, photo files, dialogs.
 */
public class TestSupport {

    public static final String[] MAIN_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE"};

    /** The app's singletons outlive a Robolectric test; a new phone starts without them. */
    public static void newPhone() throws Exception {
        for (Class<?> singleton : new Class<?>[]{DBHelper.class, NetworkHelper.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity with its launch counter at the given step. */
    public static MainActivity startMain(int launchCounter, String... granted) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.getPreferences(Context.MODE_PRIVATE).edit().putInt("OPEN_FIRST_TIME", launchCounter).commit();
        shadowOf(app()).grantPermissions(granted);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** A picture file in the phone's Pictures folder. */
    public static String photo(String name) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Runs the main thread until the condition holds, as background work finishes. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** What the stand-in servers printed. */
    public static final List<String> SERVER_OUTPUT = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Starts a stand-in server (stubs/) as its own process and waits for its first line. */
    public static Process startServer(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                new String(Files.readAllBytes(Paths.get("target/classpath.txt")))));
        command.addAll(Arrays.asList(arguments));
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        System.out.println(output.readLine());
        Thread echo = new Thread(() -> output.lines().forEach(line -> {
            System.out.println(line);
            SERVER_OUTPUT.add(line);
        }));
        echo.setDaemon(true);
        echo.start();
        return server;
    }

    /** The views of the screen that show the text. */
    public static ArrayList<View> shown(Activity activity, CharSequence text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    /** Taps the control that shows the text. */
    public static void press(Activity activity, CharSequence text) {
        shown(activity, text).get(0).performClick();
        idle();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }
}
