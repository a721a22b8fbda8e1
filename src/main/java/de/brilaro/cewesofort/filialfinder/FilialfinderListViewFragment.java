/*
 * Shows the found stores as a list and passes taps on to the hosting activity, which must
 * implement FragmentCommunicator because both updateListView and onItemClick cast getActivity() to
 * it. updateListView installs a new adapter only for a non-empty list but calls prozessFinished in
 * every case, and a tap hands the row position to moveToPin.
 */
package de.brilaro.cewesofort.filialfinder;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.brilaro.cewesofort.R;

import java.util.ArrayList;

public class FilialfinderListViewFragment extends ListFragment implements AdapterView.OnItemClickListener{

    public void updateListView(ArrayList<StoreLocation> stores) {

        // With an empty list no adapter is set, so any rows already shown stay on screen.
        if (stores.size() > 0) {
            FilialfinderListAdapter adapter = new FilialfinderListAdapter(getActivity(), stores);
            setListAdapter(adapter);
            getListView().setOnItemClickListener(this);
        }
        FragmentCommunicator inter = (FragmentCommunicator) getActivity();
        inter.prozessFinished();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filialfinder, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentCommunicator inter = (FragmentCommunicator) getActivity();
        inter.moveToPin(position);
    }
}
