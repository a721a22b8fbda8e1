/*
 * Callbacks through which the fragments report results, no connection, taps and completion to the
 * activity.
 */
package de.brilaro.cewesofort.filialfinder;

import java.util.ArrayList;

interface FragmentCommunicator {
    void noInternetConnection();
    void updateData(ArrayList<StoreLocation> stores);
    void moveToPin(int id);
    void prozessFinished();
}
