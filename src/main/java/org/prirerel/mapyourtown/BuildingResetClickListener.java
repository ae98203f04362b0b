/*
 * Resets the building choice: it clears the activity's selected building and puts the building
 * button back to its prompt text.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

class BuildingResetClickListener implements View.OnClickListener {
    final SearchTypeClickListener handler;
    final Button buildingButton;

    BuildingResetClickListener(SearchTypeClickListener handler, Button buildingButton) {
        this.handler = handler;
        this.buildingButton = buildingButton;
    }
    
    @Override
    public void onClick(View view) {
        handler.activity.selectedBuilding = null;
        try {
            // The string id is looked up by name at runtime. If it is missing, the trace is
            // printed and the button keeps showing the old building name.
            int choose_id = ResourceLookup.getStringId("choose_building");
            buildingButton.setText(choose_id);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }
}
