/*
 * Runs the screen that searches the local network for photo stations, lets the user pick one and
 * sends the stored orders to it while cycling through small previews of the order images.
 * FindServicesNSD and the SofortAPI task parameters both receive this activity, which implements
 * the callback interface (status, dfmFound, setFirstImage, nextAnimation, showErrorAlert,
 * showSuccessAlert). A non-empty result goes from dfmFound through chooseDFM and setChoosenDFM to
 * sendOrder. sendOrder sets isSending, so resuming no longer restarts discovery and Back cancels
 * the order instead. A 30-second countdown returns to MainActivity when no discovery result
 * arrives, and the error and success alerts end by restarting MainActivity.
 */
package de.brilaro.cewesofort.sendevorgang;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.NetworkOnMainThreadException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.druk.rxdnssd.BonjourService;

import de.brilaro.cewesofort.DBHelper;
import de.brilaro.cewesofort.MainActivity;
import de.brilaro.cewesofort.Order;
import de.brilaro.cewesofort.Progressbar;
import de.brilaro.cewesofort.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendenAnFotostationActivity extends AppCompatActivity implements ClassCommuniFindServiceSendenAnFoto {

    /**
     * The log tag is the runtime simple class name of this instance.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    private SofortAPI mSofortApi;
    /**
     * Holds the image files of stored orders that exist on disk and is filled once in onCreate;
     * setImage, setFirstImage and nextAnimation index it with currentCounter.
     */
    private ArrayList<File> imagePaths;
    private ImageView aniView, aniView2;
    private TextView statusText;
    private FindServicesNSD mFindServicesNSD;
    /**
     * Set by sendOrder; onResume and the Back dialog read it to choose between discovery and
     * cancelling the order.
     */
    private boolean isSending = false;
    private Progressbar progressbar;
    /**
     * Starts as an empty SKey and is replaced by setChoosenDFM once a station is picked.
     */
    private SKey mChosenDFM;

    /**
     * Holds the list last passed to dfmFound; chooseDFM and the click handler of the list dialog
     * index into it, so a picked row maps to the entry at the same index.
     */
    private ArrayList<BonjourService> foundDFM = new ArrayList<BonjourService>();

    /**
     * Becomes true on the first dfmFound call, even for an empty result, and is never reset; after
     * that the countdown no longer returns to MainActivity.
     */
    private boolean esGehtWeiter = false;
    /**
     * True between onResume and onPause; alerts and the station list are only shown while it is
     * true, so a result arriving in the background shows no dialog.
     */
    private boolean mActivityActive;
    private CountDownTimer mCountDownTimer;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_foto_senden);
        loadImagesFromDB();

        aniView = (ImageView) findViewById(R.id.sendenImageView);
        aniView2 = (ImageView) findViewById(R.id.sendenImageView2);
        statusText = (TextView) findViewById(R.id.statusDFMConnection);

        // status writes statusText through runOnUiThread, so statusText must already be assigned
        // above this call.
        status(R.string.status_DFMWirdGesucht);
        mFindServicesNSD = new FindServicesNSD(this);
        isSending = false;
        mChosenDFM = new SKey();
        mSofortApi = new SofortAPI();
        startCountDown();
    }

    @Override
    protected void onPause(){
        // onPause stops discovery and onResume restarts it until a station is chosen, so it runs
        // only while the activity is in the foreground.
        if(mFindServicesNSD != null) {
            mFindServicesNSD.stopDiscovery();
        }
        mActivityActive = false;
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // progressbar is first assigned here and not in onCreate; the timer, the alerts and the
        // Back dialog all call progressbar.show() and rely on onResume having run. Dismissing it
        // hides a spinner left showing when this screen was last left.
        progressbar = Progressbar.getInstance(SendenAnFotostationActivity.this);
        progressbar.dismiss();
        if(mFindServicesNSD == null) {
            mFindServicesNSD = new FindServicesNSD(this);
        }
        // Once a station is chosen, the order goes to it and no new search starts.
        if (!isSending) {
            mFindServicesNSD.startDiscovery();
        }
        mActivityActive = true;
    }

    @Override
    protected void onDestroy(){
        // Stops discovery and cancels the timer so neither can call back into a destroyed
        // activity.
        mFindServicesNSD.stopDiscovery();
        mCountDownTimer.cancel();
        mActivityActive = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendenAnFotostationActivity.this);
        builder.setMessage(R.string.bestellungAbbrechenMessage)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSending) {
                            try {
                                // If cancelOrderProcess does network work on this main thread, the
                                // exception is swallowed and navigation to MainActivity still
                                // happens.
                                mSofortApi.cancelOrderProcess();
                            } catch (NetworkOnMainThreadException ignored){
                            }
                        } else {
                            mFindServicesNSD.stopDiscovery();
                        }
                        progressbar.show();
                        Intent intent = new Intent(SendenAnFotostationActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // MainActivity cannot return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivityForResult(intent, 0);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog d = builder.create();
        d.setTitle(R.string.bestellungAbbrechenTitle);
        d.show();
    }

    // Countdown für 30 Sekunden, nach Ablauf, wird zurück auf MainActivity gewechselt
    private void startCountDown() {
        // The countdown runs for 30 s and ticks every second. At the end it returns to
        // MainActivity only if no discovery result has arrived. onDestroy cancels it.
        mCountDownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                if (esGehtWeiter) {
                    onFinish();
                }
            }

            // onTick also calls onFinish, but this method only navigates while esGehtWeiter is
            // false, so any dfmFound call before the 30 s are up keeps the user here.
            public void onFinish() {
                if (!esGehtWeiter) {
                    progressbar.show();
                    Intent goToMainActivity = new Intent(getApplicationContext(), MainActivity.class);
                    // A plain startActivity without finish(), so this activity stays below
                    // MainActivity on the back stack.
                    startActivity(goToMainActivity);
                }
            }
        }.start();
    }

    //Ladet alle Bilder aus der Datenbank und schreibt sie in eine eigene ArrayList
    private void loadImagesFromDB() {
        DBHelper dbOrders = DBHelper.getInstance(this);
        ArrayList<Order> allOrders = dbOrders.getAllOrdersThatExist();
        imagePaths = new ArrayList<>();
        for (int i = 0; i < allOrders.size(); i++) {
            File imagePath = new File(allOrders.get(i).getSourceImagePath());
            // Orders whose source file no longer exists are skipped, so imagePaths can be shorter
            // than the order list or empty.
            if (imagePath.exists()) {
                imagePaths.add(imagePath);
            }
        }
    }

    //Die Bilder werden nacheinander abwechselnd in zwei Views angezeigt und dabei ein- und ausgeblendet.
    private int currentCounter = 0;
    private final long ANIMATIONDURRATION = 50;
    private final int ANIMATIONPAUSE = 50;

    private void setImage() {
        try {
            // Even counters go to aniView and odd ones to aniView2, so consecutive images
            // alternate between the two views.
            if (currentCounter % 2 == 0) {
                aniView.setImageBitmap(decodeFile(imagePaths.get(currentCounter)));
            } else {
                aniView2.setImageBitmap(decodeFile(imagePaths.get(currentCounter)));
            }
        } catch (Error error) {
            // Catching Error covers failures such as OutOfMemoryError while decoding; the view
            // then keeps its previous image.
            Log.e(LOG_TAG, "Fehler beim Einlesen von Bitmap", error);
        }
    }

    @Override
    public void setFirstImage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no images nothing is shown.
                if (currentCounter < imagePaths.size()) {
                    aniView.setImageBitmap(decodeFile(imagePaths.get(currentCounter)));
                }
            }
        });
    }

    private Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
            // allocated for this first pass.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            int maxSize = 140;
            int scale = 1;
            // Doubles the scale while both halved dimensions stay at least 140. Example 4000x3000:
            // scale 1, 2, 4, 8 pass and at 16 the check gives 125 < 140, so scale is 16 and the
            // decoded bitmap is about 250x187.
            while (o.outWidth / scale / 2 >= maxSize && o.outHeight / scale / 2 >= maxSize) {
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize makes the decoder skip pixels, so only the reduced bitmap is ever held
            // in memory.
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException e) {
        }
        // A missing or unreadable file ends in the catch and returns null, which makes
        // setImageBitmap clear the view.
        return b;
    }

    @Override
    public void status(int statusID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // statusID must be a string resource id; the lookup and setText both run on the UI
                // thread, so callers on any thread may use this.
                statusText.setText(getString(statusID));
            }
        });

    }

    private void startAnimation1() {
        aniView2.setVisibility(View.INVISIBLE);
        // aniView dims from full to 30 % alpha over 50 ms and then returns to full.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(aniView, "alpha", 1f, .3f);
        fadeOut.setDuration(ANIMATIONDURRATION);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(aniView, "alpha", .3f, 1f);
        fadeIn.setDuration(ANIMATIONDURRATION);

        final AnimatorSet mAnimationSet = new AnimatorSet();

        mAnimationSet.play(fadeOut);
        aniView2.setVisibility(View.VISIBLE);
        // after(long) delays the fade-in by 50 ms from the set's start, which is when the 50 ms
        // fade-out ends, so one dip lasts about 100 ms.
        mAnimationSet.play(fadeIn).after(ANIMATIONPAUSE);

        mAnimationSet.start();
        // The counter is incremented before loading, so with an even counter the next image (now
        // odd) goes into aniView2.
        currentCounter++;
        setImage();
    }

    private void startAnimation2() {
        // Mirror of startAnimation1 with the two views swapped; called when currentCounter is odd.
        aniView.setVisibility(View.INVISIBLE);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(aniView2, "alpha", 1f, .3f);
        fadeOut.setDuration(ANIMATIONDURRATION);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(aniView2, "alpha", .3f, 1f);
        fadeIn.setDuration(ANIMATIONDURRATION);

        final AnimatorSet mAnimationSet = new AnimatorSet();

        mAnimationSet.play(fadeOut);
        aniView.setVisibility(View.VISIBLE);
        mAnimationSet.play(fadeIn).after(ANIMATIONPAUSE);

        mAnimationSet.start();

        currentCounter++;
        setImage();
    }

    @Override
    public void nextAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops one short of the end because the animation loads index currentCounter + 1.
                // Example with 3 images: 0 runs startAnimation1 and loads 1, 1 runs
                // startAnimation2 and loads 2, and at 2 nothing happens.
                if (currentCounter < imagePaths.size() - 1) {
                    if (currentCounter % 2 == 0) {
                        startAnimation1();
                    } else {
                        startAnimation2();
                    }
                }
            }
        });
    }

    @Override
    public void showErrorAlert() {
        Log.e(LOG_TAG, "kein aktiver DFM gefunden");
        // Without an active foreground screen no dialog is built, and the activity stays where it
        // is.
        if (mActivityActive) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(SendenAnFotostationActivity.this);
                builder.setMessage(R.string.verbindungErneutVersuchen)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog d = builder.create();
                d.setTitle(R.string.verbindungFehlgeschlagen);
                d.show();
                d.setCanceledOnTouchOutside(true);

                // The listener is attached after show() but still fires on the later dismissal,
                // whether by OK, a touch outside or Back, and each of these leads to MainActivity.
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        progressbar.show();
                        Intent intent1 = new Intent(SendenAnFotostationActivity.this, MainActivity.class);
                        startActivityForResult(intent1, 0);
                        finish();
                    }
                });
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showSuccessAlert() {
        if (mActivityActive) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SendenAnFotostationActivity.this);
            builder.setMessage(R.string.erfolgAuswahl)
                    .setPositiveButton(R.string.behalten, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressbar.show();
                            Intent intent1 = new Intent(SendenAnFotostationActivity.this, MainActivity.class);
                            startActivityForResult(intent1, 0);
                            finish();
                        }
                    }).setNegativeButton(R.string.entfernen, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                    // "Remove" deletes every stored order before returning; "Keep" leaves the
                    // database untouched.
                    dbHelper.deleteAllOrder();
                    progressbar.show();
                    Intent intent1 = new Intent(SendenAnFotostationActivity.this, MainActivity.class);
                    startActivityForResult(intent1, 0);
                    finish();
                }
            });
            AlertDialog d = builder.create();
            d.setTitle(R.string.sendenErfolgreich);
            // A button has already returned to MainActivity; otherwise the dismissal does.
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (!isFinishing()) {
                        progressbar.show();
                        Intent intent1 = new Intent(SendenAnFotostationActivity.this, MainActivity.class);
                        startActivityForResult(intent1, 0);
                        finish();
                    }
                }
            });
            try {
                d.show();
            } catch (Error e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    @Override
    public void dfmFound(ArrayList<BonjourService> found) {

        // Set before the size check, so an empty result also keeps the countdown from navigating.
        esGehtWeiter = true;
        foundDFM = found;

        // With nothing found, discovery stops and the error alert returns the user to MainActivity
        // once dismissed.
        if (foundDFM.size() == 0) {
            mFindServicesNSD.stopDiscovery();
            showErrorAlert();
        } else if (foundDFM.size() > 0) {
            Log.d(LOG_TAG, "Gefundene DFMs: " + foundDFM.toString());
            chooseDFM();
        }
    }

    private void chooseDFM() {
        ArrayList<String> dfmTitellist = new ArrayList<>();

        if (foundDFM.size() > 1) {
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle(getString(R.string.titelAusMehrerenDfmWaehlenSendevorgang));

            for (int i = 0; i < foundDFM.size(); i++) {

                // Each row's label is the service's "desc" TXT record, taken in the order of
                // foundDFM.
                String dfmDescription = foundDFM.get(i).getTxtRecords().get("desc");
                dfmTitellist.add(dfmDescription);

            }

            List<String> shortDfmTitellist;
            // Only the first five labels are offered; subList keeps their order, so row i still
            // refers to foundDFM.get(i).
            if (dfmTitellist.size() > 5) {
                shortDfmTitellist = dfmTitellist.subList(0, 5);
            } else {
                shortDfmTitellist = dfmTitellist;
                Log.d(LOG_TAG, "DFM Titel: " + dfmTitellist.toString());
            }

            final CharSequence arrayAdapter[] = shortDfmTitellist.toArray(new CharSequence[shortDfmTitellist.size()]);

            builderSingle.setItems(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    Log.d(LOG_TAG, "Ausgewählt: " + new SKey(foundDFM.get(item)).toString() + "\n" + String.valueOf(foundDFM) + "\n Index: " + item);
                    setChoosenDFM(new SKey(foundDFM.get(item)));
                    dialog.dismiss();
                }
            });
            AlertDialog d = builderSingle.create();
            // Neither a touch outside nor Back closes the list, so the dialog only goes away when
            // a station is picked.
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            // While paused no list is shown, so no station is chosen from this result.
            if(mActivityActive) {
                try {
                    d.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (foundDFM.size() == 1) {
            // A single station is used directly without asking the user.
            setChoosenDFM(new SKey(foundDFM.get(0)));
        } else {
            // Only reached if chooseDFM is called with an empty list; dfmFound handles that case
            // before calling it.
            Log.e(LOG_TAG, "Kein DFM gefunden!");
            showErrorAlert();
        }
    }

    private void setChoosenDFM(SKey service) {
        mChosenDFM = service;
        sendOrder();
        // Runs after sendOrder, so the "chosen" text appears even when sendOrder logged an error
        // or showed the error alert.
        status(R.string.status_DFMGewaehlt);
    }

    private void sendOrder() {
        if (mChosenDFM == null) {
            Log.e(LOG_TAG, "Chosen Service ist null");
        } else {
            // Set before the host check, so even a station without host stops onResume from
            // restarting discovery.
            isSending = true;
            String birdname = mChosenDFM.getName();
            String url;
            if (mChosenDFM.getHost() != null) {
                url = "https:/" + mChosenDFM.getHost() + ":" + mChosenDFM.getPort();

                DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                // All stored orders are read again here, including those whose image file is
                // missing, unlike the imagePaths list.
                ArrayList<Order> data = dbHelper.getAllOrdersThatExist();

                // The task receives this activity as callback target, the station URL, the version
                // code (getAppVersion), the version name (getAppName) and the station name.
                MyTaskParams myTaskParams = new MyTaskParams(
                        this,
                        url,
                        getAppVersion(),
                        getAppName(),
                        birdname,
                        data);
                mSofortApi.execute(myTaskParams);

            } else {
                Log.e(LOG_TAG, "Host ist null");
                showErrorAlert();
            }

        }
    }

    /**
     * Returns the package's versionName, not a label; an empty string if the package lookup fails.
     */
    private String getAppName() {
        PackageInfo pInfo;
        String versionName = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns the versionCode as a decimal string, e.g. 42 gives "42"; an empty string if the
     * package lookup fails.
     */
    private String getAppVersion() {
        PackageInfo pInfo;
        String versionText = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            versionText = String.valueOf(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionText;
    }
}
