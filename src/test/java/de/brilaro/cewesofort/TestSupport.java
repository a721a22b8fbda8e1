package de.brilaro.cewesofort;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }
}
