/*
 * Handles a pick in the street list. It records the street as the selected street, closes the
 * dialog, and shows the confirm button. The building button is enabled and turned white only when
 * the data file lists buildings for that street; otherwise it keeps whatever state it had.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import java.util.ArrayList;

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;

class StreetItemClickListener implements AdapterView.OnItemClickListener {
    final StreetSearchClickListener listener;
    final ArrayList results;
    
    StreetItemClickListener(StreetSearchClickListener listener, ArrayList results) {
        this.listener = listener;
        this.results = results;
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, android.view.View v, int position, long id) {
        listener.handler.activity.streetDialogOpen = false;
        listener.handler.activity.streetDialog.dismiss();
        // position refers to the list as the street watcher last refilled it, which is the same
        // list this listener holds.
        AddressRecord searchRecord = (AddressRecord) results.get(position);
        listener.handler.activity.selectedStreet = searchRecord;
        listener.streetButton.setText(searchRecord.name);
        if (PlaceSearch.hasBuildings(listener.handler.activity.getDataFile(),
            listener.handler.activity.currentRegion.name,
            listener.handler.activity.selectedStreet.id)) {
            listener.buildingButton.setEnabled(true);
            try {
                listener.buildingButton.setTextColor(
                    listener.handler.activity.
                    getResources().getColor(
                    ResourceLookup.getColorId("white")));
            } catch (ResourceNotFoundException e) {
                e.printStackTrace();
            }
        }
        listener.confirmButton.setVisibility(View.VISIBLE);
        // Clearing leaves the shared list empty, and the next dialog builds a new one.
        results.clear();
    }
}
