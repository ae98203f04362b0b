/*
 * Opens a dialog for picking a building on the selected street: a search field above a list
 * preloaded with the street's first 50 house records. The list, the item listener and the text
 * watcher all share one ArrayList. The watcher refills it as the user types, and the item listener
 * reads it by position. The activity's buildingDialogOpen flag stops a second dialog from opening;
 * the cancel listener, the negative button and the item click each reset it.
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

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import app.mapsearch.SearchResultAdapter;

class CitySearchClickListener implements View.OnClickListener {
    final SearchTypeClickListener handler;
    final Button buildingButton;
    final Button toMapButton;
    
    CitySearchClickListener(SearchTypeClickListener handler, Button buildingButton, Button toMapButton) {
        this.handler = handler;
        this.buildingButton = buildingButton;
        this.toMapButton = toMapButton;
    }
    
    @Override
    public void onClick(View view) {
        // Ignores repeated clicks while a dialog opened here is still showing.
        if (handler.activity.buildingDialogOpen)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                handler.activity);
        /* When the dialog is cancelled, reset open status */
        builder.setOnCancelListener(new CityDialogCancelListener(this));
        String cancel = null;
        // The flag is set before the dialog exists and is cleared only by the three listeners
        // attached below.
        handler.activity.buildingDialogOpen = true;
        final EditText searchField = new EditText(handler.activity);
        // A value of 0 means no default style attribute, and a failed lookup leaves it at 0.
        int listStyle = 0;
        try {
            listStyle = ResourceLookup.getAttrId(
                    "customListViewStyle");
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        final ListView resultList = new ListView(handler.
                activity, null, listStyle);
        try {
            String hint = handler.activity.
                    getResources().
                    getString(ResourceLookup.getStringId("search_building_hint"));
            searchField.setHint(hint);
            int icon = ResourceLookup.getDrawableId("discoverseed_larg1");
            searchField.setCompoundDrawablesWithIntrinsicBounds(icon, 
                    0, 0, 0);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // Requires selectedStreet to be set. The empty query with First50 fills the list before
        // any typing.
        ArrayList<AddressRecord> places = PlaceSearch.searchAddresses(
                handler.activity,
                handler.activity.getDataFile(),
                handler.activity.currentRegion.name,
                SearchType.House,
                SearchLimit.First50,
                handler.activity.mapLanguage,
                handler.activity.selectedStreet.id,
                "");
        LinearLayout layout = new LinearLayout(handler.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(searchField);
        layout.addView(resultList);
        builder.setView(layout);
        resultList.setAdapter(new SearchResultAdapter(handler.activity, places));
        // places goes by reference to the adapter, the item listener and the watcher, so the item
        // listener sees the watcher's refills.
        resultList.setOnItemClickListener(new CityItemClickListener(this, places));
        searchField.addTextChangedListener(new CitySearchTextWatcher(this,
                searchField, places, resultList));

        try {
            cancel = handler.activity.getResources().getString(
                    ResourceLookup.getStringId("cancel"));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        builder.setNegativeButton(cancel, new CityDialogNegativeListener(this));
            // show() builds and displays the dialog. The returned instance is kept so
            // CityItemClickListener can dismiss it after a pick.
            handler.activity.buildingDialog = builder.show();
    }

}
