/*
 * Opens the street picker for the selected city: a search field over a list preloaded with that
 * city's first 50 street records. Any earlier building choice is dropped first. The list object is
 * shared with the item listener and the text watcher, and the watcher refills it as the user
 * types. streetDialogOpen stops a second dialog from opening; the cancel, negative-button and
 * item-click listeners clear it.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import app.mapsearch.SearchResultAdapter;

class StreetSearchClickListener implements View.OnClickListener {
    final SearchTypeClickListener handler;
    final Button buildingButton;
    final Button streetButton;
    final Button confirmButton;
    
    StreetSearchClickListener(SearchTypeClickListener handler, Button buildingButton, 
                              Button streetButton, Button confirmButton) {
        this.handler = handler;
        this.buildingButton = buildingButton;
        this.streetButton = streetButton;
        this.confirmButton = confirmButton;
    }
    
    @Override
    public void onClick(View view) {
        // A click while the street dialog is still open does nothing.
        if (handler.activity.streetDialogOpen)
            return;
        handler.activity.selectedBuilding = null;
        
        try {
            int choose_id = ResourceLookup.getStringId("choose_building");
            // Only the building text is reset here; the building button's enabled state and color
            // are left as they are.
            buildingButton.setText(choose_id);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
            
        AlertDialog.Builder builder = new AlertDialog.Builder(
                handler.activity);
        /* When the dialog is cancelled, reset open status */
        builder.setOnCancelListener(new StreetDialogCancelListener(this));
        String cancel = null;
        // Set before the dialog is built. Each of the three listeners attached below clears it.
        handler.activity.streetDialogOpen = true;
        final EditText searchField = new EditText(handler.activity);
        int listStyle = 0;
        try {
            listStyle = ResourceLookup.getAttrId(
                    "customListViewStyle");
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // A listStyle of 0 means no default style attribute, which is what a failed lookup leaves.
        final ListView resultList = new ListView(handler.
                activity, null, listStyle);
        try {
            String hint = handler.activity.
                    getResources().
                    getString(ResourceLookup.getStringId("search_street_hint"));
            searchField.setHint(hint);
            int icon = ResourceLookup.getDrawableId("discoverseed_larg1");
            searchField.setCompoundDrawablesWithIntrinsicBounds(icon, 
                    0, 0, 0);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // Needs selectedCity to be set. The empty query with First50 gives the initial list before
        // any typing.
        ArrayList<AddressRecord> places = PlaceSearch.searchAddresses(
                handler.activity,
                handler.activity.getDataFile(),
                handler.activity.currentRegion.name,
                SearchType.Street,
                SearchLimit.First50,
                handler.activity.mapLanguage,
                handler.activity.selectedCity.id,
                "");
        // A street whose locality differs from the city gets the locality appended. "High Street"
        // with group "Northgate" in city "Westford" shows as "High Street (Northgate)". A null,
        // empty or matching group leaves the name alone.
        Iterator<AddressRecord> placesIter = places.iterator();
        while (placesIter.hasNext()) {
            AddressRecord record = placesIter.next();
            if (record.group != null && !record.group.equals(
                    handler.activity.selectedCity.name) &&
                    record.group.length() > 0) {
                // This changes the record's own name, so StreetItemClickListener later puts the
                // suffixed name on the street button, and the balloon label uses it too.
                record.name += " (" + record.group + ")";
            }
        }
        LinearLayout layout = new LinearLayout(handler.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(searchField);
        layout.addView(resultList);
        builder.setView(layout);
        resultList.setAdapter(new SearchResultAdapter(handler.activity, places));
        resultList.setOnItemClickListener(new StreetItemClickListener(this, places));
        searchField.addTextChangedListener(new StreetSearchTextWatcher(this,
                searchField, places, resultList));

        try {
            cancel = handler.activity.getResources().getString(
                    ResourceLookup.getStringId("cancel"));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        builder.setNegativeButton(cancel, new StreetDialogNegativeListener(this));
            // The returned dialog is kept so StreetItemClickListener can dismiss it after a pick.
            handler.activity.streetDialog = builder.show();
    }
}
