/*
 * Robolectric tests of how the app starts and moves between screens: the tutorial on the first
 * launch, its paging and back behaviour, the home-screen shortcut offer on the second launch with
 * and without permission, the drawer entries, and the help and imprint texts. The launch step
 * comes from the OPEN_FIRST_TIME preference, where 0 leads to the tutorial, 1 to the shortcut
 * question and 2 to the main screen. Started activities are read from Robolectric's queue of
 * started intents, broadcasts from the application's shadow, and dialogs are answered through
 * TestSupport's click.
 */
package de.brilaro.cewesofort;

import static de.brilaro.cewesofort.TestSupport.MAIN_PERMISSIONS;
import static de.brilaro.cewesofort.TestSupport.app;
import static de.brilaro.cewesofort.TestSupport.click;
import static de.brilaro.cewesofort.TestSupport.idle;
import static de.brilaro.cewesofort.TestSupport.latestDialog;
import static de.brilaro.cewesofort.TestSupport.shown;
import static de.brilaro.cewesofort.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.brilaro.cewesofort.filialfinder.FilialfinderActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {

    /**
     * The permission the shortcut flow needs before it sends the install broadcast.
     */
    private static final String SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";

    @Before
    public void setUp() throws Exception {
        TestSupport.newPhone();
    }

    /**
     * Each call takes one intent off the queue; null means the activity started nothing further.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static int launchCounter(Activity main) {
        // A missing value reads as 0, which is how a first launch looks.
        return main.getPreferences(Context.MODE_PRIVATE).getInt("OPEN_FIRST_TIME", 0);
    }

    @Test
    public void firstStartOpensTheTutorial() {
        // No counter and no grants, so this is the first launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(TutorialActivity.class.getName(), started(main));
        // On the way to the tutorial the counter is raised from 0 to 1.
        assertEquals(1, launchCounter(main));
    }

    private static View page(ViewPager pager) {
        // instantiateItem returns the fragment the adapter already holds for that position, so its
        // view is the page currently on screen.
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    @Test
    public void tutorialPagesOnAndBackAndEndsInTheMainScreen() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        String[] texts = tutorial.getResources().getStringArray(R.array.Tutorialtext);
        int[] pictures = {R.drawable.intro_00, R.drawable.intro_01, R.drawable.intro_02, R.drawable.intro_03, R.drawable.intro_04};
        // Each of the five pages is checked by its index for text, picture, indicator and button
        // before next is pressed.
        for (int i = 0; i < 5; i++) {
            View page = page(pager);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(texts[i], ((TextView) page.findViewById(R.id.tutorialTextView)).getText().toString());
            assertEquals(pictures[i], shadowOf(((ImageView) page.findViewById(R.id.tutorialImage)).getDrawable()).getCreatedFromResId());
            RadioGroup indicator = page.findViewById(R.id.radioGroup);
            assertEquals(indicator.getChildAt(i).getId(), indicator.getCheckedRadioButtonId());
            ImageView next = page.findViewById(R.id.tutorialWeiterButton);
            // Only the last page's button shows the checkmark; every earlier page shows the arrow.
            assertEquals(i == 4 ? R.drawable.vector_drawable_checkmark : R.drawable.vector_drawable_arrow_right,
                    shadowOf(next.getDrawable()).getCreatedFromResId());
            // Nothing is started before the last page's button is pressed.
            assertNull(started(tutorial));
            next.performClick();
            idle();
        }
        assertEquals(MainActivity.class.getName(), started(tutorial));

        // Back on the last page returns to the previous one (4 to 3), while back on the first page
        // finishes the tutorial.
        tutorial.onBackPressed();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(0);
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialCloseOpensTheMainScreen() {
        ActivityController<TutorialActivity> screen = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity tutorial = screen.get();
        // The close control is the first child of the current page.
        View close = ((android.view.ViewGroup) page((ViewPager) tutorial.findViewById(R.id.tutorialPager))).getChildAt(0);
        close.performClick();
        assertEquals(MainActivity.class.getName(), started(tutorial));

        // Back in the tutorial from the main screen, its progress HUD no longer covers it.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        // Stopping the tutorial, starting a main screen and then restarting and resuming the
        // tutorial is the path a user takes back to it.
        screen.pause().stop();
        startMain(2, MAIN_PERMISSIONS);
        screen.restart().resume();
        assertFalse(hud.isShowing());
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The most recent broadcast, or null when none was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void secondStartOffersTheShortcutAndYesSendsIt() {
        // Counter 1 with the shortcut permission granted, so the shortcut question comes first.
        MainActivity main = startMain(1, SHORTCUT);
        // Here the counter goes from 1 to 2.
        assertEquals(2, launchCounter(main));
        // Answering yes sends the install broadcast with the app name, the launcher icon and a
        // MainActivity intent, and then starts MainActivity.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent shortcut = lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(main.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(main.getResources().getResourceName(R.mipmap.ic_launcher), icon.resourceName);
        assertEquals(MainActivity.class.getName(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), started(main));
    }

    @Test
    public void dismissingTheShortcutQuestionStartsTheMainScreen() {
        // Counter 1 without the shortcut permission: answering no sends nothing and still opens
        // the main screen.
        MainActivity main = startMain(1, MAIN_PERMISSIONS);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(lastBroadcast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is run as a real activity to show that it builds the drawer layout.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(second.findViewById(R.id.drawer_layout));
    }

    @Test
    public void shortcutWithoutPermissionAsksExplainsAndSendsOnceGranted() {
        // Nothing is granted, so answering yes requests the shortcut permission and shows the
        // explanation instead of sending anything.
        MainActivity main = startMain(1);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SHORTCUT, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(main.getString(R.string.message_keineBerechtigungLinkHomescreen),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(lastBroadcast());

        // A denial for the shortcut permission brings up a second, different explanation.
        main.onRequestPermissionsResult(16, new String[]{SHORTCUT}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(main.getString(R.string.Message_OhneBerechtigungkeinenLink),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        Object firstRequest = shadowOf(main).getLastRequestedPermission();
        // Confirming it asks again, so a new request replaces the first one.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(firstRequest == shadowOf(main).getLastRequestedPermission());

        // Once the permission is granted, the broadcast goes out with no further input.
        main.onRequestPermissionsResult(16, new String[]{SHORTCUT}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", lastBroadcast().getAction());
    }

    /** Robolectric draws no frames by itself: the drawer's slide runs while the screen is drawn. */
    private static void animate(Activity activity) {
        // A 1×1 bitmap is enough because only the drawing pass matters, not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty frames of 50 ms give the slide one second of clock time.
        for (int frame = 0; frame < 20; frame++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackClosesTheDrawer() {
        MainActivity main = startMain(2, MAIN_PERMISSIONS);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        // Entries and screens are paired by index.
        int[] entries = {R.id.nav_filialfinder, R.id.nav_einleitung, R.id.nav_hilfe, R.id.nav_impressum};
        Class<?>[] screens = {FilialfinderActivity.class, TutorialActivity.class, HelpActivity.class, ImpressumActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // The drawer opens without animation so it is open at once, while closing after a tap
            // slides, which is why animate follows.
            drawer.openDrawer(GravityCompat.START, false);
            idle();
            navigation.getMenu().performIdentifierAction(entries[i], 0);
            animate(main);
            assertEquals(screens[i].getName(), started(main));
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        // Back from the store finder, which took the progress bar meanwhile, nothing covers the
        // main screen.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        // Setting up a store finder runs its onResume, which shows the shared progress bar.
        Robolectric.buildActivity(FilialfinderActivity.class).setup();
        // Pausing and resuming the main screen is the path back to it, and that resume must leave
        // the HUD hidden.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(hud.isShowing());
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // Back with the drawer open closes the drawer instead of finishing the main screen.
        main.onBackPressed();
        animate(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void helpAndImprintShowTheirTexts() {
        // Each screen is checked for its own string resource.
        for (Class<? extends Activity> screen : new Class[]{HelpActivity.class, ImpressumActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            String text = activity.getString(screen == HelpActivity.class ? R.string.hilfeText : R.string.impressumText);
            // shown finds every view whose text contains the string, and the first of them must
            // show exactly that string.
            assertEquals(text, ((TextView) shown(activity, text).get(0)).getText().toString());
        }
    }
}
