/*
 * Shows orders, each tied to an image path and carrying counts for three formats, as an expandable
 * list backed by DBHelper, and lets the user pick gallery images to add or drop orders and change
 * each order's counts. onCreate runs a three-stage launch flow kept under OPEN_FIRST_TIME in
 * private preferences: tutorial, home screen shortcut offer, then the real screen. The real screen
 * loads its data only once the needed runtime permissions are held, either at once or later in
 * onRequestPermissionsResult. Picker results are reconciled with the database in onActivityResult,
 * and each change ends in loadListView, which rereads orderList and switches between the empty and
 * full stub layouts. A group click records selectedOrder and its header views, and the count
 * buttons then update them.
 */
package de.brilaro.cewesofort;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.nguyenhoanglam.imagepicker.model.Image;

import de.brilaro.cewesofort.filialfinder.FilialfinderActivity;
import de.brilaro.cewesofort.sendevorgang.CheckWLANActivity;
import de.brilaro.cewesofort.sendevorgang.SendenAnFotostationActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hauptfenster
 */

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Request code for the single storage permission asked by onAddBtnPressed; its result only
     * shows a toast.
     */
    private final int MY_READ_EXTERNAL_STORAGE = 11;
    /**
     * Request code for the batch asked by checkNeededPermissions; a grant under this code loads
     * the data.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 10;
    /**
     * Becomes true when checkNeededPermissions finds nothing missing or the batch request comes
     * back granted. onCreate reads it right after the check, so it loads data there only when
     * every permission was already held.
     */
    private boolean mulitple_Permissions_granded = false;
    /**
     * Same role for the shortcut permission; when true, the shortcut dialogs call startCpyLink
     * directly.
     */
    private boolean link_Permissions_granded = false;
    private final int REQUEST_ID_LINK_PERMISSIONS = 16;
    /**
     * Orders read from the database. loadDataOrders replaces the whole list on each reload, and
     * group positions in the list view index into it.
     */
    private ArrayList<Order> orderList = new ArrayList<>();
    private ExpandableListView orderListView;
    private DBHelper dbOrders;
    /**
     * Simple name of the runtime class, used as the log tag.
     */
    private final String LOG_TAG = this.getClass().getSimpleName();
    private ViewStub stubEmpty;
    private ViewStub stubFull;
    private MenuItem deleteAllOrdersBtn;
    private FloatingActionButton fab;
    /**
     * Set when the shortcut permission is missing, so dismissing the shortcut dialog does not
     * restart the activity while the permission dialogs are still open.
     */
    private boolean nochNichtWeiter = false;
    /**
     * Group currently expanded in the list, or -1 when none. The expand listener uses it to keep
     * at most one group open.
     */
    private int lastExpandedPosition = -1;
    /**
     * Header text views of the group clicked last; updateMainTextField writes to them after each
     * count change.
     */
    private TextView selectedTVText, selectedTVAnzahl;
    /**
     * Order behind the group clicked last. The count and delete buttons act on it, so a group must
     * have been clicked first.
     */
    private Order selectedOrder;
    /**
     * Used both as the preselection sent to the picker and as the selection it returns.
     */
    private ArrayList<Image> images = new ArrayList<>();

    /**
     * Marks picker results in onActivityResult. Every other activity is started with 0, and those
     * results are ignored there.
     */
    private final int REQUEST_CODE_PICKER = 2000;
    /**
     * Obtained in onResume, shown before other activities are started, and dismissed on the next
     * resume.
     */
    private Progressbar progressbar;
    /**
     * Built in every launch stage of onCreate, because onStart and onStop use it without a check.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs the secondary dex files before super.onCreate, so anything the framework loads
        // during creation can be found.
        MultiDex.install(getApplicationContext());
        super.onCreate(savedInstanceState);

        SharedPreferences.Editor preferenceEditor;
        Intent intent;
        // Launch stage from this activity's private preferences, 0 on the first launch. 0 stores 1
        // and starts the tutorial; 1 stores 2 and offers the shortcut; 2 or any other value builds
        // the main screen. Example: the third creation reads 2 and takes the last branch.
        int openFirstTime = getPreferences(MODE_PRIVATE).getInt("OPEN_FIRST_TIME", 0);

        if (openFirstTime == 0) {
            // The next stage is stored before the tutorial starts, so the next creation of this
            // activity moves on however the tutorial ends.
            preferenceEditor = getPreferences(MODE_PRIVATE).edit();
            preferenceEditor.putInt("OPEN_FIRST_TIME", 1);
            preferenceEditor.apply();
            intent = new Intent(MainActivity.this, TutorialActivity.class);
            startActivityForResult(intent, 0);

        } else if (openFirstTime == 1) {
            preferenceEditor = getPreferences(MODE_PRIVATE).edit();
            preferenceEditor.putInt("OPEN_FIRST_TIME", 2);
            preferenceEditor.apply();
            // No layout is set in this stage. The dialog's dismiss listener starts a new instance,
            // which then reads 2.
            alertAddAppTpHomebutton();

        } else {

            // Only this stage inflates the layout, so findViewById returns null in the first two
            // stages.
            setContentView(R.layout.activity_main);


            // Called while orderList is still empty, so the empty placeholder shows until the data
            // is loaded.
            loadStubView();


            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            fab = (FloatingActionButton) findViewById(R.id.fab);
            // Shows the progress bar, which onResume dismisses when this activity returns. It then
            // starts the send screen when NetworkHelper reports the expected WLAN, and the WLAN
            // check screen otherwise.
            fab.setOnClickListener(new View.OnClickListener() {

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onClick(View view) {

                    progressbar.show();

                    NetworkHelper mNetworkHelper = NetworkHelper.getInstance(getApplicationContext());
                    if (mNetworkHelper.checkCorrectWlan()) {
                        Intent intent = new Intent(MainActivity.this, SendenAnFotostationActivity.class);
                        startActivityForResult(intent, 0);

                    } else {
                        Intent intent = new Intent(MainActivity.this, CheckWLANActivity.class);
                        startActivityForResult(intent, 0);

                    }
                }
            });


            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            // Makes the toolbar's drawer icon match the drawer's current open or closed state.
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            // The flag is set synchronously only when nothing is missing. Otherwise the load waits
            // for onRequestPermissionsResult.
            checkNeededPermissions();

            if (mulitple_Permissions_granded) {
                loadDataAndView();
            }
        }
        // App Indexing API
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();



    }

    @Override
    public void onStart() {
        // Connects the App Indexing client and starts a view action. onStop ends an action built
        // with the same title and URIs, so start and end refer to the same page.
        super.onStart();

        // App Indexing API
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://de.brilaro.cewesofort/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        // App Indexing API
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://de.brilaro.cewesofort/http/host/path")
        );
        // The action is ended before disconnecting, in the reverse of onStart's connect-then-start
        // order.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }




    @Override
    protected void onResume() {
        super.onResume();

        // The progress bar is obtained here, before the fab or drawer can show it. Dismissing it
        // on every resume hides a spinner left from launching another activity, also when another
        // activity took the progress bar meanwhile.
        if (progressbar != null) {
            progressbar.dismiss();
        }
        progressbar = Progressbar.getInstance(this);
        progressbar.dismiss();
    }


    @Override
    public void onBackPressed() {
        // The drawer is null in launch stages 0 and 1, which set no layout, so back goes straight
        // to the default handling.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources go into one menu. With no orders, the delete item and the fab start
        // hidden. loadStubView shows or hides them again later, but only after this method has set
        // deleteAllOrdersBtn.
        getMenuInflater().inflate(R.menu.delete_order, menu);
        getMenuInflater().inflate(R.menu.add_photo, menu);
        deleteAllOrdersBtn = menu.findItem(R.id.btn_delete_order);
        if (orderList.isEmpty() && deleteAllOrdersBtn != null) {
            deleteAllOrdersBtn.setVisible(false);
            fab.setVisibility(View.INVISIBLE);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_photo) {

            // onAddBtnPressed ignores its argument, so a fresh View only fills the parameter.
            onAddBtnPressed(new View(getApplicationContext()));

        } else if (id == R.id.btn_delete_order) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.deleteAllOrdersQuestion)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // loadListView then rereads the now empty table, and loadStubView
                            // switches to the empty layout and hides the delete item and the fab.
                            dbOrders.deleteAllOrder();
                            loadListView();

                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        // No closes the dialog without any change.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            AlertDialog d = builder.create();
            d.setTitle(R.string.deleteAllOrders);

            d.show();

        }
        // The superclass result is returned for every item, whether handled here or not.
        return super.onOptionsItemSelected(item);
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Shown before a screen is started; onResume dismisses it when this activity is resumed.
        progressbar.show();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // All four destinations are started with request code 0, which onActivityResult ignores.
        int id = item.getItemId();

        if (id == R.id.nav_filialfinder) {
            Intent intent = new Intent(MainActivity.this, FilialfinderActivity.class);
            startActivityForResult(intent, 0);

        } else if (id == R.id.nav_einleitung) {
            Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
            startActivityForResult(intent, 0);

        } else if (id == R.id.nav_hilfe) {

            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            startActivityForResult(intent, 0);

        } else if (id == R.id.nav_impressum) {

            Intent intent = new Intent(MainActivity.this, ImpressumActivity.class);
            startActivityForResult(intent, 0);
        }

        return true;
    }


    /**
     * On Yes, checks the launcher shortcut permission. If it is held, the shortcut is broadcast at
     * once. If it is missing, checkLinkPermissions has already started a system request,
     * alertOhneBerechtigung is shown as well, and nochNichtWeiter is set so the dismissal does not
     * restart the activity.
     */
    private void alertAddAppTpHomebutton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_ZuHomeHinzufuegen)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        checkLinkPermissions();
                        if (link_Permissions_granded) {
                            startCpyLink();
                        } else {
                            nochNichtWeiter = true;
                            alertOhneBerechtigung(getString(R.string.message_keineBerechtigungLinkHomescreen));
                        }

                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


        AlertDialog d = builder.create();
        d.setTitle(R.string.Title_ZuHomeHinzufuegen);

        d.show();

        // After a dismissal a new instance replaces this one. With OPEN_FIRST_TIME now 2, it
        // builds the main screen.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The restart is skipped when the permission path set nochNichtWeiter. finish
                // removes this instance, which has no layout, so back does not return to it.
                if (!nochNichtWeiter) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivityForResult(intent, 0);
                    finish();
                }

            }
        });

    }


    /**
     * OK only closes the dialog. The grant button checks again, which requests the permission once
     * more when it is missing and opens another copy of this dialog. This repeats until the
     * permission is held or OK is pressed.
     */
    private void alertOhneBerechtigung(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.btn_berechtrigungErteilen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkLinkPermissions();
                        if (link_Permissions_granded) {
                            startCpyLink();
                        } else {
                            alertOhneBerechtigung(getString(R.string.message_keineBerechtigungLinkHomescreen));
                        }
                    }
                });

        AlertDialog d = builder.create();
        d.show();

    }



    /**
     * Sends the launcher's install-shortcut broadcast with the app name, the launcher icon and an
     * intent that opens MainActivity. The duplicate extra set to false asks the launcher not to
     * add a second icon.
     */
    private void startCpyLink() {
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutintent.putExtra("duplicate", false);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), MainActivity.class));
        sendBroadcast(shortcutintent);
    }


    /**
     * The list view is built only when at least one order exists. Otherwise the empty stub that
     * onCreate already shows stays in place.
     */
    private void loadDataAndView() {

        loadDataOrders();
        if (!orderList.isEmpty()) {
            loadListView();
        }
    }


    /**
     * Inflates both stubs on the first call only, guarded by both fields being null; later calls
     * only switch visibility. After inflation a ViewStub passes setVisibility on to its inflated
     * layout, so the switches act on the content layouts. The delete item and the fab are changed
     * only once the options menu exists.
     */
    private void loadStubView() {

        if (stubEmpty == null && stubFull == null) {
            stubFull = (ViewStub) findViewById(R.id.layout_stub_full);
            stubFull.setLayoutResource(R.layout.content_main_listview);
            stubEmpty = (ViewStub) findViewById(R.id.layout_stub_empty);
            stubEmpty.setLayoutResource(R.layout.content_main_leer);
            stubFull.inflate();
            stubEmpty.inflate();
        }


        if (orderList.isEmpty()) {
            if (deleteAllOrdersBtn != null) {
                deleteAllOrdersBtn.setVisible(false);
                fab.setVisibility(View.INVISIBLE);
            }

            stubEmpty.setVisibility(View.VISIBLE);
            stubFull.setVisibility(View.INVISIBLE);


        } else {
            if (deleteAllOrdersBtn != null) {
                deleteAllOrdersBtn.setVisible(true);
                fab.setVisibility(View.VISIBLE);
            }
            stubFull.setVisibility(View.VISIBLE);
            stubEmpty.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Always rereads the database first, so callers need not refresh orderList themselves. Nothing
     * is built for an empty list, which leaves the empty layout that loadStubView has just shown.
     */
    private void loadListView() {

        loadDataOrders();
        loadStubView();

        if (orderList.size() > 0) {
            orderListView = (ExpandableListView) findViewById(R.id.listView_main);
            OrderListViewAdapter listViewAdapter = new OrderListViewAdapter(this, orderList);
            // Keeps a single group open. Example: expanding group 0 stores 0; expanding group 2
            // then collapses 0 and stores 2. lastExpandedPosition is kept across rebuilds.
            orderListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    if (lastExpandedPosition != -1
                            && groupPosition != lastExpandedPosition) {
                        orderListView.collapseGroup(lastExpandedPosition);
                    }
                    lastExpandedPosition = groupPosition;
                }
            });

            ViewGroup.LayoutParams params = orderListView.getLayoutParams();
            // Sets the list height to the content area from calculateContenScreen less 20 pixels,
            // instead of the layout's own height.
            params.height = calculateContenScreen() - 20;
            orderListView.setLayoutParams(params);
            orderListView.requestLayout();
            orderListView.setAdapter(listViewAdapter);


            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int width = metrics.widthPixels;
            // Places the group indicator near the right edge, from 50 dp to 10 dp in from the
            // screen width. setIndicatorBoundsRelative exists only from API 18, so older devices
            // use the absolute bounds.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                orderListView.setIndicatorBounds(width - GetPixelFromDips(50), width - GetPixelFromDips(10));
            } else {
                orderListView.setIndicatorBoundsRelative(width - GetPixelFromDips(50), width - GetPixelFromDips(10));
            }

            orderListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Records the order and its header views for the count buttons and
                    // updateMainTextField. Returning false lets the list expand or collapse the
                    // group itself.
                    selectedOrder = orderList.get(groupPosition);
                    selectedTVText = (TextView) v.findViewById(R.id.list_item_format_textview_master);
                    selectedTVAnzahl = (TextView) v.findViewById(R.id.list_item_count_textview_master);
                    return false;
                }
            });

        }


    }


    /**
     * Converts dp to pixels with the display density and adds 0.5 before truncating, which rounds
     * to the nearest pixel. Example: at density 2.625, 50 gives 131.75, returned as 131, and 10
     * gives 26.
     */
    private int GetPixelFromDips(float pixels) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }


    private void openGallery() {
        // dbOrders is still null when no data load has run, for example when permissions were
        // missing at startup.
        if (dbOrders == null) {
            dbOrders = DBHelper.getInstance(this);
        }
        ArrayList<String> dbPathes = dbOrders.getAllImagePaths();
        final int IMAGE_LIMIT = getResources().getInteger(R.integer.maximaleAnzahlAusgewaehlterBilder);
        images.clear();
        // Each stored path becomes a preselected Image with its list index as id, so the picker
        // opens with the current orders already selected.
        if (dbPathes.size() > 0) {

            for (int i = 0; i < dbPathes.size(); i++) {
                String imagePath = dbPathes.get(i);
                Image image = new Image(i, "temp", imagePath, true);
                images.add(image);
            }

        }

        // The selection limit comes from an integer resource, and the camera is turned off. The
        // result comes back to onActivityResult under REQUEST_CODE_PICKER.
        progressbar.show();
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("limit", IMAGE_LIMIT);
        intent.putExtra("showCamera", false);
        intent.putExtra("selectedImages", images);
        startActivityForResult(intent, REQUEST_CODE_PICKER);

    }


    private void loadDataOrders() {

        // Replaces orderList with a fresh list from the database instead of merging it, and
        // refreshes the dbOrders reference.
        dbOrders = DBHelper.getInstance(this);
        orderList = dbOrders.getAllOrdersThatExist();

    }


    public void onAddBtnPressed(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // When the permission is missing, this only requests it. The grant handler just shows a
        // toast, so the gallery opens on the next press.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_READ_EXTERNAL_STORAGE);
        } else {
            openGallery();
        }
    }


    /**
     * Gleicht die im Picker ausgewählten Bilder mit der DB ab: abgewählte Orders werden gelöscht, neu ausgewählte eingefügt
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only picker results are handled. Everything started with code 0 falls through.
        if (requestCode == REQUEST_CODE_PICKER) {
            images = new ArrayList<>();

            try {
                // If reading the extra throws, for example because data is null, images stays the
                // empty list created just above.
                images = data.getParcelableArrayListExtra("selectedImages");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Bilder konnten nicht geholt werden");
            }

            // An empty selection is compared too, so every order deselected in the picker goes.
            if (images != null) {

                // Two copies are needed because removeAll changes a list in place. imagesPath
                // becomes the paths to insert, and imagesPathCPY keeps the full selection for
                // working out the deletions.
                ArrayList<String> imagesPath = new ArrayList<>();
                ArrayList<String> imagesPathCPY = new ArrayList<>();
                int l = images.size();

                for (int i = 0; i < l; i++) {
                    imagesPath.add(i, images.get(i).getPath());
                    imagesPathCPY.add(i, images.get(i).getPath());
                }

                // A cancelled or failed picker leaves the database unchanged.
                if (resultCode == Activity.RESULT_OK) {

                    ArrayList<String> existingImagePaths;
                    existingImagePaths = dbOrders.getAllImagePaths();   // alle pfade

                    /* Nur abgleichen wenn bereits ein Bild drin ist */
                    boolean somethingChanged = false;
                    // Order matters: imagesPath subtracts the full database list before that list
                    // is reduced. Example: the database holds a and b, the picker returns b and c,
                    // so imagesPath becomes c to insert and existingImagePaths becomes a to
                    // delete. With an empty database every selected path is inserted.
                    if (existingImagePaths.size() > 0) {
                        //neu ausgewählt und noch nicht in DB vorhanden
                        imagesPath.removeAll(existingImagePaths);
                        //ehemals ausgewählt,  jetzt nicht mehr und in DB vorhanden
                        existingImagePaths.removeAll(imagesPathCPY);

                    }

                    //Lösche alle vorhanden Views
                    try {
                        orderListView.removeAllViews();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    /* Nicht mehr ausgewählte Bilder aus der DB löschen */
                    if (!existingImagePaths.isEmpty()) {

                        for (int i = 0; i < existingImagePaths.size(); i++) {
                            // This overload deletes by image path.
                            dbOrders.deleteOrder(existingImagePaths.get(i));
                            somethingChanged = true;
                        }
                    }


                    if (!imagesPath.isEmpty()) {
                        for (int i = 0; i < imagesPath.size(); i++) {

                            // Each newly selected path gets a new order, which is inserted into
                            // the database.
                            Order newOrder = new Order(0, imagesPath.get(i), 1, 0, 0);
                            dbOrders.insertOrder(newOrder);

                            somethingChanged = true;

                        }

                    }


                    // The list is rebuilt only when at least one delete or insert happened, so an
                    // unchanged selection keeps the current list and its expanded group.
                    if (somethingChanged) {
                            loadListView();
                    }
                }
            }

        }
    }


    public void addFormat1BtnPressed(View v) {
        // Finds the count label among the button's siblings under its LinearLayout parent. The
        // label and selectedOrder both go up by one, the order is saved and the group header is
        // refreshed. Label text that is not numeric makes addOne throw NumberFormatException.
        TextView anzahlFuerFormat1TV = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.list_item_count1_textview_detail);
        anzahlFuerFormat1TV.setText(addOne((String) anzahlFuerFormat1TV.getText()));

        selectedOrder.addOneToFormat10x15();
        dbOrders.updateOrder(selectedOrder);
        updateMainTextField();


    }


    public void addFormat2BtnPressed(View v) {

        // Same steps as for the first count, applied to the second label and addOneToFormat13x18.
        TextView anzahlFuerFormat2TV = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.list_item_count2_textview_detail);
        anzahlFuerFormat2TV.setText(addOne((String) anzahlFuerFormat2TV.getText()));

        selectedOrder.addOneToFormat13x18();
        dbOrders.updateOrder(selectedOrder);
        updateMainTextField();

    }


    public void addFormat3BtnPressed(View v) {

        // Same steps again, for the third label and addOneToFormat15x20.
        TextView anzahlFuerFormat3TV = (TextView) ((LinearLayout) v.getParent()).findViewById(R.id.list_item_count3_textview_detail);
        anzahlFuerFormat3TV.setText(addOne((String) anzahlFuerFormat3TV.getText()));
        selectedOrder.addOneToFormat15x20();
        dbOrders.updateOrder(selectedOrder);
        updateMainTextField();

    }


    public void increaseFormat1BtnPressed(View v) {
        // Takes one away from the first count. It walks up two levels to the layout that holds all
        // three count labels. If a parse fails, that count and the ones after it stay 0.
        LinearLayout parentView = (LinearLayout) v.getParent().getParent();
        TextView anzahlFuerFormat1TV = (TextView) parentView.findViewById(R.id.list_item_count1_textview_detail);
        TextView anzahlFuerFormat2TV = (TextView) parentView.findViewById(R.id.list_item_count2_textview_detail);
        TextView anzahlFuerFormat3TV = (TextView) parentView.findViewById(R.id.list_item_count3_textview_detail);
        int anzahlFormat1 = 0;
        int anzahlFormat2 = 0;
        int anzahlFormat3 = 0;
        try {
            anzahlFormat1 = Integer.parseInt(String.valueOf(anzahlFuerFormat1TV.getText()));
            anzahlFormat2 = Integer.parseInt(String.valueOf(anzahlFuerFormat2TV.getText()));
            anzahlFormat3 = Integer.parseInt(String.valueOf(anzahlFuerFormat3TV.getText()));
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, "String konnte nicht in Integer umgewandelt werden", nfe);
        }


        // Keeps the sum of the three labels at one or more. The first count may drop only if it is
        // above 1 or another count is above 0. Example: 1/0/0 does nothing, and 1/2/0 lowers the
        // first count to 0.
        if (anzahlFormat1 > 1 || anzahlFormat2 > 0 || anzahlFormat3 > 0) {
            anzahlFuerFormat1TV.setText(takeOne((String) anzahlFuerFormat1TV.getText()));

            selectedOrder.subtractOneToFormat10x15();
            dbOrders.updateOrder(selectedOrder);
            updateMainTextField();


        }

    }


    public void increaseFormat2BtnPressed(View v) {
        // Same as the first count's handler, applied to the second label and
        // subtractOneToFormat13x18.
        LinearLayout parentView = (LinearLayout) v.getParent().getParent();
        TextView anzahlFuerFormat1TV = (TextView) parentView.findViewById(R.id.list_item_count1_textview_detail);
        TextView anzahlFuerFormat2TV = (TextView) parentView.findViewById(R.id.list_item_count2_textview_detail);
        TextView anzahlFuerFormat3TV = (TextView) parentView.findViewById(R.id.list_item_count3_textview_detail);
        int anzahlFormat1 = 0;
        int anzahlFormat2 = 0;
        int anzahlFormat3 = 0;
        try {
            anzahlFormat1 = Integer.parseInt(String.valueOf(anzahlFuerFormat1TV.getText()));
            anzahlFormat2 = Integer.parseInt(String.valueOf(anzahlFuerFormat2TV.getText()));
            anzahlFormat3 = Integer.parseInt(String.valueOf(anzahlFuerFormat3TV.getText()));
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, "String konnte nicht in Integer umgewandelt werden", nfe);
        }


        // Lets the second count drop only when it is above 1 or another count is above 0.
        if (anzahlFormat1 > 0 || anzahlFormat2 > 1 || anzahlFormat3 > 0) {
            anzahlFuerFormat2TV.setText(takeOne((String) anzahlFuerFormat2TV.getText()));

            selectedOrder.subtractOneToFormat13x18();
            dbOrders.updateOrder(selectedOrder);
            updateMainTextField();

        }
    }


    public void increaseFormat3BtnPressed(View v) {


        // Same as the first count's handler, applied to the third label and
        // subtractOneToFormat15x20.
        LinearLayout parentView = (LinearLayout) v.getParent().getParent();
        TextView anzahlFuerFormat1TV = (TextView) parentView.findViewById(R.id.list_item_count1_textview_detail);
        TextView anzahlFuerFormat2TV = (TextView) parentView.findViewById(R.id.list_item_count2_textview_detail);
        TextView anzahlFuerFormat3TV = (TextView) parentView.findViewById(R.id.list_item_count3_textview_detail);
        int anzahlFormat1 = 0;
        int anzahlFormat2 = 0;
        int anzahlFormat3 = 0;
        try {
            anzahlFormat1 = Integer.parseInt(String.valueOf(anzahlFuerFormat1TV.getText()));
            anzahlFormat2 = Integer.parseInt(String.valueOf(anzahlFuerFormat2TV.getText()));
            anzahlFormat3 = Integer.parseInt(String.valueOf(anzahlFuerFormat3TV.getText()));
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, "String konnte nicht in Integer umgewandelt werden", nfe);
        }


        // Lets the third count drop only when it is above 1 or another count is above 0.
        if (anzahlFormat1 > 0 || anzahlFormat2 > 0 || anzahlFormat3 > 1) {
            anzahlFuerFormat3TV.setText(takeOne((String) anzahlFuerFormat3TV.getText()));

            selectedOrder.subtractOneToFormat15x20();
            dbOrders.updateOrder(selectedOrder);
            updateMainTextField();

        }

    }


    /* Löscht komplette Zeile und alles was da drin steht */
    public void deleteOrderLinePressed(View v){
        // Removes selectedOrder from the list and deletes its row by id, not by path. loadListView
        // then rebuilds from the database and switches to the empty layout if this was the last
        // order.
        orderList.remove(selectedOrder);
        dbOrders.deleteOrder(Integer.valueOf(selectedOrder.getId()));
        loadListView();
    }


    private String addOne(String old) {
        // Parses the label text and adds one. Example: "4" becomes "5".
        int oldValue = Integer.valueOf(old);
        return Integer.toString(oldValue + 1);
    }


    /**
     * Floors the result at "0". Example: "3" gives "2", while "0" and any negative value give "0".
     */
    private String takeOne(String old) {
        int newValue = Integer.valueOf(old);
        String result = "0";
        if (newValue > 0) {
            return Integer.toString(newValue - 1);
        }

        return result;
    }


    private void updateMainTextField() {

        String formats = "";
        String counters = "";


        // The loop keeps only the last entry the iterator yields, so with several entries the
        // earlier ones are overwritten. An empty map leaves both texts as empty strings.
        Set<Map.Entry<String, String>> set = selectedOrder.getAllformats(this).entrySet();
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            formats = (String) entry.getKey();
            counters = (String) entry.getValue();
        }


        selectedTVAnzahl.setText(counters);
        selectedTVText.setText(formats);

    }


    /**
     * Screen height in pixels less the theme's action bar height and the system status bar height.
     * A value that cannot be resolved counts as 0. Example: 1920 − 147 − 63 = 1710, which
     * loadListView reduces to 1690.
     */
    private int calculateContenScreen() {
        DisplayMetrics screensize = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screensize);

        int contentSize = 0;
        int statusbarheight = 0;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusbarheight = getResources().getDimensionPixelSize(resourceId);
        }

        TypedValue tv = new TypedValue();

        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            contentSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        return screensize.heightPixels - contentSize - statusbarheight;

    }


    @TargetApi(23)
    private void checkNeededPermissions() {
        // Collects every one of the five permissions that is not yet granted and asks for them in
        // a single request. INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE are normal
        // permissions, granted at install when declared, so the request usually contains only the
        // storage ones.
        int permissionReadExternalStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionInternet = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);
        int permissionNetworkState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE);
        int permissionWifiState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionReadExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionInternet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (permissionNetworkState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (permissionWifiState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (listPermissionsNeeded.isEmpty()) {
            mulitple_Permissions_granded = true;
        } else {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }


    @TargetApi(23)
    private void checkLinkPermissions() {
        // Sets the flag only when the permission is already held. Otherwise the answer arrives
        // under REQUEST_ID_LINK_PERMISSIONS, which sends the shortcut on a grant.
        int permissionInstallShortcut = ContextCompat.checkSelfPermission(this,
                "com.android.launcher.permission.INSTALL_SHORTCUT");
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionInstallShortcut != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("com.android.launcher.permission.INSTALL_SHORTCUT");
        }

        if (listPermissionsNeeded.isEmpty()) {
            link_Permissions_granded = true;
        } else {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_LINK_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case MY_READ_EXTERNAL_STORAGE:
                // A storage grant here only shows a toast; the gallery is not opened.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Read Imagegallery permission granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Read Imagegallery permission denied", Toast.LENGTH_SHORT).show();
                }
                break;

            case REQUEST_ID_LINK_PERMISSIONS:
                // The link request asks for one permission, so only the first result is checked.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    link_Permissions_granded = true;
                    startCpyLink();
                } else {


                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.Message_OhneBerechtigungkeinenLink)
                            .setPositiveButton(R.string.btn_berechtrigungErteilen, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only asks again. If the permission is already held, this
                                    // sets the flag without sending the shortcut.
                                    checkLinkPermissions();
                                }
                            })
                            .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog d = builder.create();
                    d.setTitle(R.string.title_NoAccess);
                    d.show();

                }
                break;

            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                // Only the first result decides, which is the first missing permission in the
                // order checkNeededPermissions adds them. Example: read storage granted and write
                // storage denied still loads the data.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mulitple_Permissions_granded = true;
                    loadDataAndView();


                } else {


                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.Message_OhneBerechtigungkeineNutzung)
                            .setPositiveButton(R.string.btn_berechtrigungErteilen, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks again for whatever is still missing. If everything is
                                    // already held, only the flag is set and no data load follows.
                                    checkNeededPermissions();
                                }
                            })
                            .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog d = builder.create();
                    d.setTitle(R.string.title_NoAccess);
                    d.show();
                }
                break;
            default:
                // Unknown request codes go to the superclass so that its own handling still runs.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


}
