/*
 * Binds each store to the platform's two-line list row. A row is inflated only when the list
 * offers none to reuse; otherwise both text views of the recycled row are overwritten.
 */
package de.brilaro.cewesofort.filialfinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per store, in list order: name, then address and distance.
 */
class FilialfinderListAdapter extends ArrayAdapter<StoreLocation> {

    FilialfinderListAdapter(Context context, ArrayList<StoreLocation> stores) {
        super(context, android.R.layout.simple_list_item_2, stores);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        StoreLocation store = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(store.getTitle());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(store.getSubtitle() + "\n" + store.getDistance() + " km");
        return convertView;
    }
}
