/*
 * Handles a pick in the building result list opened by CitySearchClickListener. It stores the
 * record as the selected building, shows its name, and reveals the map button.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import app.mapsearch.AddressRecord;

class CityItemClickListener implements AdapterView.OnItemClickListener {
    final CitySearchClickListener listener;
    final ArrayList results;
    
    CityItemClickListener(CitySearchClickListener listener, ArrayList results) {
        this.listener = listener;
        this.results = results;
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, android.view.View v, int position, long id) {
        listener.handler.activity.buildingDialogOpen = false;
        listener.handler.activity.buildingDialog.dismiss();
        // results is the list the text watcher refills on each keystroke, so position matches what
        // the adapter currently shows.
        AddressRecord searchRecord = (AddressRecord) results.get(position);
        listener.handler.activity.selectedBuilding = searchRecord;
        listener.buildingButton.setText(searchRecord.name);
        listener.toMapButton.setVisibility(View.VISIBLE);
        results.clear();
    }
}
