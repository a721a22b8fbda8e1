package de.brilaro.cewesofort;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Singleton that decides whether the current Wi-Fi belongs to an order point by checking its SSID.
 */
public class NetworkHelper {

    private final Context mContext;
    private static NetworkHelper mInstance = null;

    // List of Identifiers. Only Wlan-SSID that contains one of these strings are correct
    private final String[] validWlanSSIDs = {"CEWE", "DFM"};


    /**
     * Constructor. Instantiates one object per app.
     *
     * @param mContext                  Is the context of the app
     */
    private NetworkHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Get Instance of this class
     *
     * @param ctx                       Is the context of the app
     */
    public static NetworkHelper getInstance(Context ctx) {
        // The first context passed is kept for the life of the process; later ctx arguments are
        // ignored.
        if (mInstance == null) {
            mInstance = new NetworkHelper(ctx);
        }
        return mInstance;
    }


    /**
     * This method checks if the connected wlan (if one is connected) is a valid wlan from one of the order points
     * For this purpose the SSID is checked to contain one of the specifics values declared in validWlanSSIDs
     *
     * @return   a boolean value with true if a order terminal wlan is connected or false if not
     */
    public boolean checkCorrectWlan(){
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        // The check only passes when Wi-Fi is the active network. With no network, or another
        // network type active, the result is false.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // getSSID can return the name wrapped in double quotes, so they are stripped first.
            // For example "\"MyNet\"" becomes MyNet.
            String name = wifiInfo.getSSID().replace("\"", "");
            Log.d(mContext.getClass().getSimpleName(), "Connected to Wifi: " + name);
            if (!name.isEmpty()) {
                // This is a case-sensitive substring test. Only the first two entries of
                // validWlanSSIDs are checked, so adding an entry also needs a change here.
                if (name.contains(validWlanSSIDs[0]) || name.contains(validWlanSSIDs[1])) {
                    Log.d(mContext.getClass().getSimpleName(), "checkCorrectWlan: true");
                    return true;
                }
            }
        }

        Log.d(mContext.getClass().getSimpleName(), "checkCorrectWlan: false");
        return false;
    }
}
