/*
 * Hosts a map fragment and a list fragment for nearby stores and passes data between them through
 * the FragmentCommunicator callbacks. Every resume shows the shared progress bar, and
 * prozessFinished dismisses it, which also happens after a missing internet connection is
 * reported. Store lists arriving through updateData go to the list fragment, while pin moves and
 * searches go to the fragment that currently holds the R.id.map id.
 */
package de.brilaro.cewesofort.filialfinder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import de.brilaro.cewesofort.Progressbar;
import de.brilaro.cewesofort.R;

import java.util.ArrayList;

/**
 * Filialfinder: Karte mit den Filialen in der Nähe und die Liste dazu.
 */
public class FilialfinderActivity extends AppCompatActivity implements FragmentCommunicator {

    /**
     * Assigned only in onResume, so prozessFinished and noInternetConnection need a resume to have
     * run before they are called.
     */
    private Progressbar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filialfinder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search started by the map fragment ends the progress bar in prozessFinished.
        progressbar = Progressbar.getInstance(this);
        progressbar.show();
    }

    private MapFragment getMapFragment() {
        return (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * Click handler, as its View parameter shows; it restarts the map fragment's search and passes
     * 2 unchanged.
     */
    public void meinStandortPressed(View v) {
        getMapFragment().startSearch(2);
    }

    @Override
    public void noInternetConnection() {
        Toast.makeText(this, R.string.keineInternetverbindung, Toast.LENGTH_LONG).show();
        prozessFinished();
    }

    @Override
    public void updateData(ArrayList<StoreLocation> stores) {
        ((FilialfinderListViewFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment)).updateListView(stores);
    }

    @Override
    public void moveToPin(int id) {
        getMapFragment().moveToPin(id);
    }

    @Override
    public void prozessFinished() {
        progressbar.dismiss();
    }
}
