/*
 * Robolectric tests of the main screen's order list: the empty state, which stored orders are
 * shown, the runtime permission flow, the image picker round trip, the plus and minus controls for
 * each print format, and deleting orders. Each test resets the app singletons, seeds the database
 * through DBHelper, then starts MainActivity with the launch counter at 2 and checks its views,
 * toolbar menu and database. The helpers read the list, the menu and a group's header, joining its
 * format and count columns with a bar so a single string compares both.
 */
package de.brilaro.cewesofort;

import static de.brilaro.cewesofort.TestSupport.MAIN_PERMISSIONS;
import static de.brilaro.cewesofort.TestSupport.app;
import static de.brilaro.cewesofort.TestSupport.click;
import static de.brilaro.cewesofort.TestSupport.idle;
import static de.brilaro.cewesofort.TestSupport.photo;
import static de.brilaro.cewesofort.TestSupport.press;
import static de.brilaro.cewesofort.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.nguyenhoanglam.imagepicker.model.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Fetched after newPhone has cleared the singletons, so each test works on an instance created
     * for that test.
     */
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.newPhone();
        db = DBHelper.getInstance(app());
    }

    /**
     * Orders are inserted before the activity starts so that its first load finds them; each has
     * one 10x15 print and none of the other formats, which gives the "10x15|1×" header the tests
     * expect.
     */
    private MainActivity mainWithOrders(String... paths) {
        for (String path : paths) {
            db.insertOrder(new Order(0, path, 1, 0, 0));
        }
        return startMain(2, MAIN_PERMISSIONS);
    }

    private static ExpandableListView list(MainActivity main) {
        return main.findViewById(R.id.listView_main);
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static String header(View group) {
        return ((TextView) group.findViewById(R.id.list_item_format_textview_master)).getText() + "|"
                + ((TextView) group.findViewById(R.id.list_item_count_textview_master)).getText();
    }

    /**
     * Sorting makes the comparison independent of the order in which the database returns the
     * paths.
     */
    private static ArrayList<String> storedPaths(DBHelper db) {
        ArrayList<String> paths = db.getAllImagePaths();
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void noOrdersShowsEmptyStateWithoutDeleteAndSend() {
        MainActivity main = startMain(2, MAIN_PERMISSIONS);
        View listView = list(main);
        // The empty-state view is taken as the second child of the list's parent, so this depends
        // on that layout order.
        View empty = ((ViewGroup) listView.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.INVISIBLE, listView.getVisibility());
        assertFalse(menu(main).findItem(R.id.btn_delete_order).isVisible());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fab).getVisibility());
    }

    /** How often the process holds the file open (Linux). */
    private static long openHandles(String path) throws IOException {
        // The canonical path is used because the /proc/self/fd links point at resolved paths, and
        // an unresolved path would never match.
        String file = new File(path).getCanonicalPath();
        // Each entry in /proc/self/fd is a symlink to whatever one descriptor refers to, so
        // counting the links that point at the file gives the number of open handles.
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    return Files.readSymbolicLink(handle).toString().equals(file);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void storedOrdersShowAsListAndOrdersWithoutPhotoAreDropped() throws Exception {
        // No file is ever written for the second path, so the screen should drop that order from
        // both the list and the database.
        MainActivity main = mainWithOrders(photo("a.png"), "/sdcard/gone.png");
        // The screen must not keep the photo file open once the list shows it.
        assertEquals(0, openHandles(photo("a.png")));
        ExpandableListView list = list(main);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // One 10x15 print: the format column reads "10x15" and the count column "1×".
        assertEquals("10x15|1×", header(list.getChildAt(0)));
        // An unsorted comparison is enough here because only one path remains.
        assertEquals(Arrays.asList(photo("a.png")), db.getAllImagePaths());
        assertTrue(menu(main).findItem(R.id.btn_delete_order).isVisible());
    }

    @Test
    public void refusedPermissionIsExplainedAndAskedAgain() {
        // Nothing is granted, so the main screen asks for all of MAIN_PERMISSIONS as it starts.
        MainActivity main = startMain(2);
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(MAIN_PERMISSIONS), Arrays.asList(first.requestedPermissions));
        // Every permission is answered with a denial, as the system reports when the user refuses.
        int[] refused = new int[MAIN_PERMISSIONS.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(first.requestCode, MAIN_PERMISSIONS, refused);
        idle();
        assertEquals(main.getString(R.string.Message_OhneBerechtigungkeineNutzung),
                ((TextView) TestSupport.latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming the explanation must issue a new permission request, which is checked by
        // identity against the first one.
        click(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());

        // Without the read permission, add asks for it instead of opening the picker.
        menu(main).performIdentifierAction(R.id.add_photo, 0);
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Every queued intent is drained, and none may name a component, so the picker activity
        // was never launched.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());
        }
    }

    @Test
    public void pickerAddsNewlyTickedAndDeletesUntickedPhotos() throws Exception {
        String a = photo("a.png"), b = photo("b.png"), c = photo("c.png");
        MainActivity main = mainWithOrders(a);

        menu(main).performIdentifierAction(R.id.add_photo, 0);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), request.getComponent().getClassName());
        // The picker is limited to at most 50 images through the limit extra.
        assertEquals(50, request.getIntExtra("limit", 0));
        // Photos that are already ordered are handed over as the picker's preselection.
        ArrayList<Image> ticked = request.getParcelableArrayListExtra("selectedImages");
        assertEquals(a, ticked.get(0).getPath());

        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request).setup().get();
        // The choices list is reached by position, as the second child of the picker's content
        // root, so this follows the picker's layout.
        ListView choices = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < choices.getCount(); i++) {
            shown.add((String) choices.getItemAtPosition(i));
        }
        assertTrue(choices.isItemChecked(shown.indexOf(a)));
        // Each click toggles one entry: a becomes unticked, and b and c become ticked.
        for (String path : new String[]{a, b, c}) {
            choices.performItemClick(null, shown.indexOf(path), 0);
        }
        press(picker, picker.getString(android.R.string.ok));
        // The picker's result code and intent are delivered back to the main screen as the result
        // of the original request.
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        // a's order is deleted, and b and c each get a new order, which starts with one 10x15
        // print.
        assertEquals(Arrays.asList(b, c), storedPaths(db));
        assertEquals(1, db.getAllOrdersThatExist().get(0).getCountformat10x15());
        assertEquals(2, list(main).getExpandableListAdapter().getGroupCount());

        // A cancelled picker changes nothing.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(b, c), storedPaths(db));
    }

    /** The row's +/- controls: the detail row's line for a format holds minus, count, plus. */
    private static View control(View detail, int countId, int offset) {
        View count = detail.findViewById(countId);
        ViewGroup line = (ViewGroup) count.getParent();
        // An offset of -1 or +1 picks the sibling just left or right of the count in the same
        // line, so -1 reaches the minus control.
        return line.getChildAt(line.indexOfChild(count) + offset);
    }

    @Test
    public void plusAndMinusChangeCountsButKeepTheLastPrint() throws Exception {
        MainActivity main = mainWithOrders(photo("a.png"));
        ExpandableListView list = list(main);
        // Clicking the group expands it, so after idling the detail row is the list's second
        // child.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        View detail = list.getChildAt(1);

        // Adding a 13x18 print lists both formats with one print each, in format order.
        control(detail, R.id.list_item_count2_textview_detail, +1).performClick();
        assertEquals("10x15\n13x18|1×\n1×", header(list.getChildAt(0)));
        // Taking away the only 10x15 print removes that format from the header.
        control(detail, R.id.list_item_count1_textview_detail, -1).performClick();
        assertEquals("13x18|1×", header(list.getChildAt(0)));
        // Minus on the order's last remaining print is ignored, so the count stays at 1 and an
        // order never drops to zero prints.
        control(detail, R.id.list_item_count2_textview_detail, -1).performClick();
        assertEquals("1", ((TextView) detail.findViewById(R.id.list_item_count2_textview_detail)).getText());
        control(detail, R.id.list_item_count3_textview_detail, +1).performClick();
        control(detail, R.id.list_item_count3_textview_detail, +1).performClick();

        // Each change is already written to the database: counts 0, 1 and 2 for 10x15, 13x18 and
        // 15x20.
        Order stored = db.getAllOrdersThatExist().get(0);
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(stored.getCountformat10x15(), stored.getCountformat13x18(), stored.getCountformat15x20()));
        assertEquals("13x18\n15x20|1×\n2×", header(list.getChildAt(0)));
    }

    @Test
    public void deleteOneOrderThenAllOrdersAfterAsking() throws Exception {
        MainActivity main = mainWithOrders(photo("a.png"), photo("b.png"), photo("c.png"));
        ExpandableListView list = list(main);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        ViewGroup detail = (ViewGroup) list.getChildAt(1);
        // The last child of the detail row is the control that deletes this one order.
        detail.getChildAt(detail.getChildCount() - 1).performClick();
        idle();
        // The first group held a.png, so only b and c remain.
        assertEquals(Arrays.asList(photo("b.png"), photo("c.png")), storedPaths(db));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        menu(main).performIdentifierAction(R.id.btn_delete_order, 0);
        // Answering no keeps both orders; only the positive answer deletes them all and hides the
        // list.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, db.getAllImagePaths().size());
        menu(main).performIdentifierAction(R.id.btn_delete_order, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.getAllImagePaths().isEmpty());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void headerListsTheFormatsWithPrintsInOrder() {
        // An order with no prints gives empty text on both sides of the bar.
        assertEquals("|", headerOf(new Order(1, "x", 0, 0, 0)));
        assertEquals("15x20|3×", headerOf(new Order(1, "x", 0, 0, 3)));
        assertEquals("10x15\n15x20|2×\n1×", headerOf(new Order(1, "x", 2, 0, 1)));
        // With all three formats the formats and their counts are listed in the same fixed order,
        // whatever the counts are.
        assertEquals("10x15\n13x18\n15x20|1×\n4×\n5×", headerOf(new Order(1, "x", 1, 4, 5)));
    }

    private static String headerOf(Order order) {
        // Only the first map entry is read: the formats joined by line breaks as its key, and the
        // matching counts as its value.
        java.util.Map.Entry<String, String> entry = order.getAllformats(app()).entrySet().iterator().next();
        return entry.getKey() + "|" + entry.getValue();
    }
}
