package de.brilaro.cewesofort.sendevorgang;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.github.druk.rxdnssd.BonjourService;
import com.github.druk.rxdnssd.RxDnssd;
import com.github.druk.rxdnssd.RxDnssdBindable;
import com.github.druk.rxdnssd.RxDnssdCommon;
import com.github.druk.rxdnssd.RxDnssdEmbedded;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * This class can be used to get informations about fotostationen on network.
 */
@SuppressLint("Registered")
class FindServicesNSD extends Application {

  /**
   * DNS-SD service type, browsed in the "local." domain.
   */
  private static final String SERVICE_TYPE = "_dox._tcp";
  private final Context mContext;
  private final ClassCommuniFindServiceSendenAnFoto classCommunication;
  private boolean sucheAbgebrochen = false;
  private final String LOG_TAG = this.getClass().getSimpleName();
  private ArrayList<BonjourService> foundServices = new ArrayList<>();
  private RxDnssd mRxDnssd;
  private Subscription mSubscription;

  /**
   * Constructor.
   *
   * @param context context
   */
  public FindServicesNSD(Context context) {
    mContext = context;
    // The context must implement ClassCommuniFindServiceSendenAnFoto, or this cast throws
    // ClassCastException.
    classCommunication = (ClassCommuniFindServiceSendenAnFoto) mContext;
    foundServices = new ArrayList<>();

  }

  /**
   * Start fotostations discovery on network
   */
  public void startDiscovery() {

    // One RxDnssd instance is reused for later discoveries.
    if (mRxDnssd == null) {
      mRxDnssd = createDnssd();
    }

    // Each run reports only what it finds itself.
    foundServices = new ArrayList<>();
    // Browse, resolve and record query together give each service its address and port. The stream
    // ends after 5 s, and only then is the list handed over on the main thread. On error the list
    // found so far is handed over.
    mSubscription = mRxDnssd.browse(SERVICE_TYPE, "local.")
        .compose(mRxDnssd.resolve())
        .compose(mRxDnssd.queryRecords())
        .takeUntil(Observable.timer(5, TimeUnit.SECONDS))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<BonjourService>() {
          @Override
          public void call(BonjourService bonjourService) {
            Log.d(LOG_TAG, "gefunden: " + bonjourService.toString());
            // Lost services are removed; a found service is added once, compared by
            // BonjourService equality.
            if (bonjourService.isLost() && foundServices.contains(bonjourService)) {
              foundServices.remove(bonjourService);
            } else if (!bonjourService.isLost() && !foundServices.contains(bonjourService)) {
              foundServices.add(bonjourService);
            }
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            Log.e(LOG_TAG, "error", throwable);
            classCommunication.dfmFound(foundServices);
          }
        }, new Action0() {
          @Override
          public void call() {
            Log.d(LOG_TAG, "fertig: " + foundServices.size());
            classCommunication.dfmFound(foundServices);
          }
        });
    sucheAbgebrochen = false;
  }

  /**
   * Stops the service discovery, which was running in the class
   */
  public void stopDiscovery() {
    try {
      // Unsubscribes at most once per discovery. Later calls do nothing.
      if ((mSubscription != null) && !sucheAbgebrochen) {
        mSubscription.unsubscribe();
        sucheAbgebrochen = true;
        Log.d(LOG_TAG, "stopServiceDiscovery. ");
      }
    } catch (Error e) {
      e.printStackTrace();
    }

  }

  private RxDnssd createDnssd() {
    RxDnssdCommon dnssd;
    // Uses the embedded daemon below API 16 and on Samsung devices running 4.4.2. Otherwise the
    // system daemon is bound through the context.
    if (Build.VERSION.SDK_INT < 16) {
      Log.i(LOG_TAG, "Using embedded version of dns sd because of API < 16");
      dnssd = new RxDnssdEmbedded();
    } else if ((Build.VERSION.RELEASE.contains("4.4.2"))
        && (Build.MANUFACTURER.toLowerCase().contains("samsung"))) {
      Log.i(LOG_TAG, "Using embedded version of dns sd because of Samsung 4.4.2");
      dnssd = new RxDnssdEmbedded();
    } else {
      Log.i(LOG_TAG, "Using systems dns sd daemon");
      dnssd = new RxDnssdBindable(mContext);
    }
    return dnssd;
  }


}
