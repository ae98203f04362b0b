/*
 * Resets the street step and the building step after it. Both selections are cleared, both prompts
 * are restored, and the building button is disabled and dimmed. The street button stays enabled
 * because the city selection is kept.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

class StreetResetClickListener implements View.OnClickListener {
    final SearchTypeClickListener handler;
    final Button streetButton;
    final Button buildingButton;

    StreetResetClickListener(SearchTypeClickListener handler, Button streetButton, Button buildingButton) {
        this.handler = handler;
        this.streetButton = streetButton;
        this.buildingButton = buildingButton;
    }
    
    @Override
    public void onClick(View view) {
        handler.activity.selectedStreet = null;
        try {
            int choose_id = ResourceLookup.getStringId("choose_street");
            streetButton.setText(choose_id);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // The building is cleared too because it belongs to the street just cleared.
        handler.activity.selectedBuilding = null;
        buildingButton.setEnabled(false);
        // The color and the text share one try, so a missing color id also leaves the old building
        // name on the button.
        try {
            buildingButton.setTextColor(handler.activity.getResources().getColor(
                    ResourceLookup.getColorId("button_pressed_dark")));
            int choose_id = ResourceLookup.getStringId("choose_building");
            buildingButton.setText(choose_id);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }
}
