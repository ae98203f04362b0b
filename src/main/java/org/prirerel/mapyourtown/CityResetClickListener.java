/*
 * Returns the whole address cascade to its starting state. The city, street and building
 * selections are cleared, each button goes back to its prompt, the street and building buttons are
 * disabled and dimmed, and the confirm button is hidden. The later steps are cleared with the city
 * because the street search needs the city id and the building search needs the street id.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

class CityResetClickListener implements View.OnClickListener {
    final SearchTypeClickListener handler;
    final Button cityButton;
    final Button streetButton;
    final Button buildingButton;
    final Button confirmButton;

    CityResetClickListener(SearchTypeClickListener handler, Button cityButton, Button streetButton, 
                           Button buildingButton, Button confirmButton) {
        this.handler = handler;
        this.cityButton = cityButton;
        this.streetButton = streetButton;
        this.buildingButton = buildingButton;
        this.confirmButton = confirmButton;
    }
    
    @Override
    public void onClick(View view) {
        handler.activity.selectedCity = null;
        try {
            int choose_id = ResourceLookup.getStringId("choose_city");
            cityButton.setText(choose_id);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        handler.activity.selectedStreet = null;
        // Disabled buttons get the dark color so they look inactive. The color and the text share
        // one try, so a missing color id also skips restoring the prompt text.
        streetButton.setEnabled(false);
        try {
            streetButton.setTextColor(handler.activity.getResources().getColor(
                    ResourceLookup.getColorId("button_pressed_dark")));
            int choose_id = ResourceLookup.getStringId("choose_street");
            streetButton.setText(choose_id);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        handler.activity.selectedBuilding = null;
        buildingButton.setEnabled(false);
        try {
            buildingButton.setTextColor(handler.activity.getResources().getColor(
                    ResourceLookup.getColorId("button_pressed_dark")));
            int choose_id = ResourceLookup.getStringId("choose_building");
            buildingButton.setText(choose_id);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // INVISIBLE keeps the button's layout space, so the other buttons do not shift.
        confirmButton.setVisibility(View.INVISIBLE);
    }
}
