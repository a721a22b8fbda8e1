package de.brilaro.cewesofort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartOpensTutorial() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, main.getPreferences(Context.MODE_PRIVATE).getInt("OPEN_FIRST_TIME", 0));
    }

    @Test
    public void thirdStartShowsEmptyMainScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).get();
        main.getPreferences(Context.MODE_PRIVATE).edit().putInt("OPEN_FIRST_TIME", 2).commit();
        shadowOf(main.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.listView_main).getVisibility() != View.VISIBLE);
    }
}
