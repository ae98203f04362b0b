/*
 * Handles a pick in the city result list. It stores the record as the activity's selected city,
 * closes the search dialog, and unlocks the street step.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import java.util.ArrayList;

import app.mapsearch.AddressRecord;

class BuildingItemClickListener implements AdapterView.OnItemClickListener {
    final CitySelectClickListener listener;
    final ArrayList results;
    
    BuildingItemClickListener(CitySelectClickListener listener, ArrayList results) {
        this.listener = listener;
        this.results = results;
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, android.view.View v, int position, long id) {
        // The flag is cleared here along with the dismiss, because dismissing does not run the
        // cancel listener that would otherwise reset it.
        listener.searchTypeListener.activity.dialogShown = false;
        listener.searchTypeListener.activity.searchDialog.dismiss();
        // position indexes the list the adapter currently shows, so this list must be the same
        // object the adapter was given.
        AddressRecord searchRecord = (AddressRecord) results.get(position);
        listener.searchTypeListener.activity.selectedCity = searchRecord;
        listener.cityButton.setText(searchRecord.name);
        listener.streetButton.setEnabled(true);
        try {
            // A missing color resource only logs the trace, and the button stays enabled with its
            // previous color.
            listener.streetButton.setTextColor(
                listener.searchTypeListener.activity.
                getResources().getColor(
                ResourceLookup.getColorId("white")));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        listener.toMapButton.setVisibility(View.VISIBLE);
        results.clear();
    }
}
