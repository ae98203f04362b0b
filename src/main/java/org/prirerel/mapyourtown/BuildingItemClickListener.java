package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import java.util.ArrayList;

import app.mapsearch.AddressRecord;

/**
 * Handles a pick in the building dialog and enables the confirm button.
 */
class BuildingItemClickListener implements AdapterView.OnItemClickListener {
    final BuildingSearchClickListener listener;
    final ArrayList results;
    
    BuildingItemClickListener(BuildingSearchClickListener listener, ArrayList results) {
        this.listener = listener;
        this.results = results;
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, android.view.View v, int position, long id) {
        // dismiss() does not fire the cancel listener, so the open flag has to be reset here.
        listener.handler.activity.buildingDialogOpen = false;
        listener.handler.activity.buildingDialog.dismiss();
        AddressRecord searchRecord = (AddressRecord) results.get(position);
        listener.handler.activity.selectedCity = searchRecord;
        listener.buildingButton.setText(searchRecord.name);
        listener.confirmButton.setEnabled(true);
        try {
            listener.confirmButton.setTextColor(
                listener.handler.activity.
                getResources().getColor(
                ResourceLookup.getColorId("white")));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        listener.infoView.setVisibility(View.VISIBLE);
        // Emptied after use. The adapter and text watcher share this list, so they see it empty
        // too.
        results.clear();
    }
}
