/*
 * Screen that gets the device onto the expected WLAN and then opens SendenAnFotostationActivity. A
 * press starts a 15 s countdown and runs WLANWork, which either reports at once (Wi-Fi off, or
 * already on the right network) or registers WifiReceiver and starts a scan. The receiver keeps
 * networks whose SSID contains one of two resource strings and hands them to verbindenGefunden.
 * That method connects directly when there is one name, and asks the user when there are several.
 * Every outcome goes through postResult, which ends the countdown, unregisters the receiver and
 * dispatches a result code. The static dfmMasterTitle and list carry the choices into the
 * selection dialog, and selectedDfmNbr carries the user's pick back.
 */
package de.brilaro.cewesofort.sendevorgang;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.brilaro.cewesofort.NetworkHelper;
import de.brilaro.cewesofort.Progressbar;
import de.brilaro.cewesofort.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Screen zum suchen des korrekten Wlans in der Nähe und messenden des korrekten Wlans, bzw. Anzeige des Wlans, wenn
 * das korrekte bereits verbunden ist.
 */
public class CheckWLANActivity extends AppCompatActivity {

  private final String LOG_TAG = this.getClass().getSimpleName();
  private WifiManager wifiMgr;
  /**
   * Request code sent by checkNeededPermissions and matched in onRequestPermissionsResult.
   */
  private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 15;
  /**
   * Set by checkNeededPermissions when the permission is already held, or by the permission
   * callback; alertWLAN reads it right after checkNeededPermissions returns, so a grant arriving
   * through the callback only counts on a later tap.
   */
  private boolean permission_wlan_granded = false;
  /**
   * Network names for the selection dialog; static, so every instance of the activity shares it.
   */
  private static ArrayList<String> dfmMasterTitle;
  /**
   * Saved configurations whose SSID matched a scanned network; verbinden reads the entry at
   * selectedDfmNbr - 1.
   */
  private static List<WifiConfiguration> list;
  /**
   * One-based position picked in the selection dialog; 0 means nothing picked, and verbinden then
   * does nothing and returns false.
   */
  private int selectedDfmNbr = 0;
  /**
   * Registered by WLANWork before scanning and unregistered in postResult.
   */
  private WifiReceiver receiverWifi;
  /**
   * Created with the activity and used only to delay the retry after Wi-Fi is switched on.
   */
  private final Handler mTimeHandler = new Handler();
  /**
   * Fetched in onResume, so it exists before any button press can show it.
   */
  private Progressbar progressbar;
  /**
   * Set once a result is posted or scan results arrive, reset by each press. After that the
   * countdown no longer posts its timeout result.
   */
  private boolean esGehtWeiter = false;

  /**
   * Fresh empty lists here drop choices left in the static fields by an earlier instance.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_fotostation_suchen);
    dfmMasterTitle = new ArrayList<String>();
    list = new ArrayList<WifiConfiguration>();
  }

  /**
   * Runs on every return to the screen, also after the settings screen or the send screen, so an
   * already correct WLAN skips straight to sending.
   */
  @Override
  protected void onResume() {
    super.onResume();
    progressbar = Progressbar.getInstance(this);
    progressbar.dismiss();
    if (checkCorrectWlan()) {
      Intent intent = new Intent(this, SendenAnFotostationActivity.class);
      startActivityForResult(intent, 0);
    }
  }

  /**
   * Opens the system WLAN settings when the user presses the according button.
   *
   * @param v Current View
   */
  public void openWLANSettingsLLPressed(View v) {
    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
  }

  /**
   * When pressing the button to let the app automatic set the WLAN correct.
   *
   * @param v Current View.
   */
  public void automatischWLANVerbindenPressed(View v) {
    // The flag is reset before the countdown starts, so the new timer can post the timeout if
    // nothing else answers within 15 s.
    progressbar.show();
    esGehtWeiter = false;
    startCountDown();
    dfmMasterTitle = new ArrayList<String>();
    list = new ArrayList<WifiConfiguration>();
    if (!checkCorrectWlan()) {
      WLANWork wlanWork = new WLANWork();
      try {
        // get() waits only until doInBackground has returned; a scan result arrives later through
        // WifiReceiver.
        wlanWork.execute().get();
      } catch (InterruptedException | ExecutionException e) {
        e.printStackTrace();
      }
    } else {
      // Setting the flag keeps the countdown just started from posting its timeout result.
      esGehtWeiter = true;
      progressbar.dismiss();
      direktWeiteZumSenden();
    }
  }

  private void direktWeiteZumSenden() {

    Intent intent = new Intent(this, SendenAnFotostationActivity.class);
    startActivityForResult(intent, 0);

  }

  /**
   * Delegates to the NetworkHelper singleton, built with the application context.
   */
  private boolean checkCorrectWlan() {
    NetworkHelper mNetworkHelper = NetworkHelper.getInstance(this.getApplicationContext());
    return mNetworkHelper.checkCorrectWlan();
  }

  /**
   * Connects to the configuration the user picked and checks the result once, right after
   * reconnect, with no waiting; only a positive check returns true. Example: tapping the first
   * dialog entry sets selectedDfmNbr to 1, so list.get(0) is enabled.
   */
  private boolean verbinden() {
    boolean ergGefunden = false;
    if (selectedDfmNbr != 0) {
      wifiMgr.disconnect();
      WifiConfiguration currentWifiConfi = list.get(selectedDfmNbr - 1);
      wifiMgr.enableNetwork(currentWifiConfi.networkId, true);
      wifiMgr.reconnect();
      progressbar.dismiss();
      if (checkCorrectWlan()) {
        Toast.makeText(getApplicationContext(), R.string.toast_VerbindungErfolgreich, Toast.LENGTH_LONG).show();
        ergGefunden = true;
      } else {
        Toast.makeText(getApplicationContext(), R.string.toast_verbindungFehlgeschlagen, Toast.LENGTH_LONG).show();
      }

    }
    return ergGefunden;
  }

  /**
   * Single exit for every outcome: 0 Wi-Fi off (offer to enable it), 1 right network (open the
   * send screen), 2 nothing usable or timeout (plain alert), 3 several candidates (selection
   * dialog). Other codes only do the cleanup. The flag is set first so the countdown posts nothing
   * afterwards.
   */
  private void postResult(final int resultcode) {

    esGehtWeiter = true;
    try {
      // receiverWifi is never set back to null, so a second postResult unregisters it again;
      // Android throws for an unregistered receiver, and that exception is caught and logged here.
      if (receiverWifi != null) {
        unregisterReceiver(receiverWifi);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Achtung - Receiver sucht weiter!");
      e.printStackTrace();

    }

    progressbar.dismiss();
    switch (resultcode) {
      case 0:
        alertWLAN(getString(R.string.Message_keinWlanAktiviert));
        break;
      case 1: //WLAN gefunden
        direktWeiteZumSenden();
        break;
      case 2: //WLAN nicht gefunden
        alert(getString(R.string.KeinWlanGefundenOderAutomatischVerbindenNichtMoeglich));
        break;
      case 3: //mehrere gefunden
        showAllDFMWLANinAlert(dfmMasterTitle);
        break;
    }
  }

  // Event ausgelagert in Funktion
  private void alert(final String message) {
    // Shown through runOnUiThread because postResult is also reached from background threads; the
    // OK button only closes the dialog.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(CheckWLANActivity.this);
        builder.setMessage(message)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {

              }
            });
        builder.show();
      }
    });
  }

  // Event ausgelagert in Funktion
  private void alertWLAN(final String message) {
    // The positive button checks the permission, switches Wi-Fi on and retries the whole press
    // flow 5 s later with a throwaway View. Without the permission it shows an explanation
    // instead.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(CheckWLANActivity.this);
        builder.setMessage(message)
            .setPositiveButton(R.string.wlanAktivieren, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, int id) {
                checkNeededPermissions();
                if (permission_wlan_granded) {
                  wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                  wifiMgr.setWifiEnabled(true);
                  dialog.dismiss();
                  // The 5000 ms delay gives the Wi-Fi adapter time to come up before the next
                  // check and scan.
                  mTimeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      progressbar.dismiss();
                      automatischWLANVerbindenPressed(new View(getApplicationContext()));
                    }
                  }, 5000);
                } else {
                  alert(getString(R.string.message_keineBerechtigungWlanZuAktivieren));
                }
              }
            });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        });
        builder.show();

      }
    });
  }

  /**
   * Lists at most the first five names. For example, with 7 names, entries 0 to 4 are shown, and
   * tapping entry 2 sets selectedDfmNbr to 3, so verbinden uses list.get(2).
   */
  private void showAllDFMWLANinAlert(ArrayList<String> dfmTitellist) {
    final AlertDialog.Builder builderSingle = new AlertDialog.Builder(CheckWLANActivity.this);
    builderSingle.setTitle(getString(R.string.titelAusMehrerenDfmWaehlen));

    List<String> shortDfmWLANTitellist;

    if (dfmTitellist.size() > 5) {
      shortDfmWLANTitellist = dfmTitellist.subList(0, 5);
    } else {
      shortDfmWLANTitellist = dfmTitellist;
    }

    CharSequence[] arrayAdapter = shortDfmWLANTitellist.toArray(new CharSequence[shortDfmWLANTitellist.size()]);

    builderSingle.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

      }
    });

    builderSingle.setItems(arrayAdapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int item) {
        selectedDfmNbr = item + 1;

        boolean verbindungsErgebnis = verbinden();
        if (verbindungsErgebnis) {
          direktWeiteZumSenden();
        } else {
          // A failed manual connection ends like a network that was not found.
          postResult(2);
        }
        dialog.dismiss();
      }
    });
    builderSingle.show();
  }

  /**
   * Only CHANGE_WIFI_STATE is checked. If it is missing, the system request runs asynchronously
   * and leaves the flag unchanged; otherwise the flag is set at once.
   */
  @TargetApi(23)
  private void checkNeededPermissions() {
    int permissionChangeWifiState = ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE);
    final List<String> listPermissionsNeeded = new ArrayList<String>();

    if (permissionChangeWifiState != PackageManager.PERMISSION_GRANTED)
      listPermissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
    if (!listPermissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
          REQUEST_ID_MULTIPLE_PERMISSIONS);
    } else {
      permission_wlan_granded = true;
    }
  }

  /**
   * Only the first grant result is read, because the request asks for a single permission.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ID_MULTIPLE_PERMISSIONS: {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          permission_wlan_granded = true;
        } else {
          permission_wlan_granded = false;
        }
      }
    }
  }

  /**
   * Background step of a press. It fetches the WifiManager if needed, then reports code 0 when
   * Wi-Fi is off, code 1 when already connected correctly, or starts a scan whose result comes
   * back through WifiReceiver.
   */
  private class WLANWork extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      // Created lazily; WifiReceiver and verbindenGefunden later use this same instance.
      if (wifiMgr == null) {
        wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      }
      if (!wifiMgr.isWifiEnabled()) {
        postResult(0);
      } else {
        if (checkCorrectWlan()) {
          postResult(1);
        } else {
          // Scan starten, Ergebnis kommt im WifiReceiver an
          receiverWifi = new WifiReceiver();
          // The receiver is registered before startScan, so the results broadcast cannot arrive
          // before anyone listens.
          registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
          wifiMgr.startScan();
          Log.d(LOG_TAG, "receiver registered");
        }
      }

      return null;
    }
  }

  /**
   * Collects each distinct matching SSID from the scan and pairs it with saved configurations,
   * comparing SSIDs with quotes stripped. Example: scanned X against saved "X" gives X = X, a
   * match. One distinct name connects directly. More than one name with more than one saved match
   * opens the dialog with code 3. Every other case posts code 2.
   */
  private void verbindenGefunden(ArrayList<ScanResult> connections) {
    // This local list hides the static field, hence the qualified CheckWLANActivity.list below.
    List<WifiConfiguration> list = wifiMgr.getConfiguredNetworks();
    ArrayList<String> currentSSID = new ArrayList<String>();
    ArrayList<String> dfmTitle = new ArrayList<String>();
    ArrayList<WifiConfiguration> currentNetworkIds = new ArrayList<WifiConfiguration>();

    // Reset so a later dialog cannot show choices from an earlier scan.
    dfmMasterTitle = new ArrayList<String>();
    CheckWLANActivity.list = new ArrayList<WifiConfiguration>();
    if (connections.size() > 0) {
      for (ScanResult i : connections) {
        // Access points sharing one SSID count once, because dfmTitle already holds that name.
        if ((!dfmTitle.contains(i.SSID)) && (i.SSID != null)
            && ((i.SSID.contains(getString(R.string.WLANSSIDCEWE))) || (i.SSID.contains(getString(R.string.WLANSSIDDFM))))) {

          // Every saved configuration with the same name is added, so one SSID can add several
          // entries.
          for (int j = 0; list.size() > j; j++) {
            String listSSID = list.get(j).SSID;
            listSSID = listSSID.replace("\"", "");
            String scanSSID = i.SSID;
            scanSSID = scanSSID.replace("\"", "");

            if (listSSID.equals(scanSSID)) {
              currentNetworkIds.add(list.get(j));
            }
          }

          currentSSID.add(i.SSID);

          Log.d("SSID: ", i.SSID);

          dfmTitle.add(i.SSID);
        }
      }
    }
    // -1 means no configuration was created; addNetwork also returns -1 when adding fails.
    int newNetworkId = -1;
    // A configuration is created only when no saved one matched at all, and only for the first
    // matching SSID.
    if ((currentNetworkIds.size() == 0) && (currentSSID.size() > 0)) {
      Log.d(LOG_TAG, "NetworkId konnte nicht gefunden werden - neue wird erstellt");
      WifiConfiguration wifiConfig = new WifiConfiguration();
      // A saved SSID is given in double quotes.
      wifiConfig.SSID = "\"" + currentSSID.get(0) + "\"";
      newNetworkId = wifiMgr.addNetwork(wifiConfig);
      Log.d(LOG_TAG, "new NETWORKID: " + newNetworkId);

    }
    // With one name, the first matching saved configuration wins, else the new one; if neither
    // exists, only disconnect and reconnect happen.
    if (dfmTitle.size() == 1) {
      wifiMgr.disconnect();
      if (currentNetworkIds.size() != 0) {
        wifiMgr.enableNetwork(currentNetworkIds.get(0).networkId, true);
      } else if (newNetworkId != -1) {
        wifiMgr.enableNetwork(newNetworkId, true);
      }
      wifiMgr.reconnect();
      if (checkCorrectWlan()) {
        postResult(1);
      } else {
        // Waits off the main thread, on which the receiver runs.
        new Thread(new Runnable() {
          @Override
          public void run() {
            boolean wifiCEWEConnected = false;
            int cnt = 0;
            try {
              while (!wifiCEWEConnected && cnt < 10) {
                Thread.sleep(1000);
                cnt++;
                wifiCEWEConnected = checkCorrectWlan();
              }
              if (wifiCEWEConnected) {
                postResult(1);
                return;
              }

            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            postResult(2);
          }
        }).start();
      }
    } else {
      // Both lists are copied into the static fields so the dialog and verbinden read them after
      // postResult(3).
      if ((dfmTitle.size() > 1) && (currentNetworkIds.size() > 1)) {
        dfmMasterTitle = dfmTitle;
        CheckWLANActivity.list = currentNetworkIds;
        postResult(3);
      } else {
        postResult(2);
      }
    }
  }

  /**
   * Wifi Receiver für das finden von WLAN Connections.
   */
  class WifiReceiver extends BroadcastReceiver {
    /**
     * Setting the flag first stops the countdown from posting a timeout while this result is still
     * being handled.
     */
    public void onReceive(Context c, Intent intent) {
      esGehtWeiter = true;
      ArrayList<ScanResult> connections = new ArrayList<ScanResult>();
      List<ScanResult> wifiList = wifiMgr.getScanResults();
      for (int i = 0; i < wifiList.size(); i++) {
        // Uses the same two resource strings as verbindenGefunden, which filters the list again.
        if (wifiList.get(i).SSID.contains(getString(R.string.WLANSSIDCEWE)) || wifiList.get(i).SSID.contains(getString(R.string.WLANSSIDDFM))) {
          connections.add(wifiList.get(i));
        }
      }
      if (connections.size() > 0) {
        verbindenGefunden(connections);
      } else {
        postResult(2);
      }
    }
  }

  /**
   * Each press starts its own 15 s timer with 1 s ticks, and all of them share one flag. Calling
   * onFinish from onTick does not cancel the timer. With the flag set it posts nothing, and
   * without it the timeout posts code 2 once the 15 s are up.
   */
  private void startCountDown() {
    new CountDownTimer(15000, 1000) {
      public void onTick(long millisUntilFinished) {
        if (esGehtWeiter) {
          onFinish();
        }
      }

      public void onFinish() {
        if (!esGehtWeiter) {
          postResult(2);
        }

      }
    }.start();
  }
}
