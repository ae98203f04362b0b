/*
 * Opens the city picker from the address dialog's city button. It clears any chosen street and
 * building and locks the building button, then shows an AlertDialog with a search field above a
 * list of cities loaded through PlaceSearch. The list adapter, the item listener and the text
 * watcher all receive the same cities list. While the picker is up, the activity's dialogShown
 * flag blocks a second one, and CityDialogCancelClickListener clears the flag on Cancel.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import resources.ResourceLookup;

import java.io.File;
import java.util.ArrayList;

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import app.mapsearch.SearchResultAdapter;

class CitySelectClickListener implements View.OnClickListener {
	final Button streetButton, buildingButton, cityButton, toMapButton;
	final SearchTypeClickListener searchTypeListener;

	CitySelectClickListener(SearchTypeClickListener self, Button sb, Button bb, Button cb, Button tmb) {
		searchTypeListener = self;
		streetButton = sb;
		buildingButton = bb;
		cityButton = cb;
		toMapButton = tmb;
	}
	@Override
	public void onClick(View v) {
		// Ignores taps while a picker dialog is already up, so repeated taps cannot stack dialogs.
		if (searchTypeListener.activity.dialogShown == true) return;
		// Choosing the city again drops the earlier street, so the street selection and the street
		// button label are reset before the picker opens.
		searchTypeListener.activity.selectedStreet = null;
		try {
			streetButton.setText(ResourceLookup.string("choose_street"));
		}
		catch (ResourceLookup.LookupException e) {
			e.printStackTrace();
		}
		// The building goes too, and its button is disabled and drawn in the pressed colour.
		searchTypeListener.activity.selectedBuilding = null;
		buildingButton.setEnabled(false);
		{ 
			try {
				buildingButton.setTextColor(searchTypeListener.activity.getResources().getColor(ResourceLookup.color("button_pressed_dark")));
				buildingButton.setText(ResourceLookup.string("choose_building"));
			}
			catch (ResourceLookup.LookupException e) {
				e.printStackTrace();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(searchTypeListener.activity);
		
		builder.setOnCancelListener(new BuildingDialogCancelListener(this));
		// Set before show(), so the guard at the top rejects further taps while this picker
		// exists.
		searchTypeListener.activity.dialogShown = true;
		EditText searchField = new EditText(searchTypeListener.activity);
		// Stays 0 if the attribute lookup fails, and a defStyleAttr of 0 gives the ListView no
		// default style attribute.
		int customListViewStyle = 0;
		try {
			customListViewStyle = ResourceLookup.attr("customListViewStyle");
		}
		catch (ResourceLookup.LookupException e) {
			e.printStackTrace();
		}
		ListView cityList = new ListView(searchTypeListener.activity, null, customListViewStyle);
		{
			try {
				searchField.setHint(searchTypeListener.activity.getResources().getString(ResourceLookup.string("search_city_hint")));
				searchField.setCompoundDrawablesWithIntrinsicBounds(
					ResourceLookup.drawable("discoverseed_larg1"), 0, 0, 0); // Left, top, right, bottom
			}	
			catch (ResourceLookup.LookupException e) {
				e.printStackTrace();
			}
		}
		
		File path = searchTypeListener.activity.getDataFile();
		// This is the initial list for the region held in the activity's searchAddress, limited by
		// SearchLimit.First50 and in the map language. The same list object backs the adapter, the
		// item listener and the text watcher below.
		ArrayList<AddressRecord> cities = 
			PlaceSearch.searchAddresses(searchTypeListener.activity, path, searchTypeListener.activity.searchAddress.region,
				SearchType.City, SearchLimit.First50, searchTypeListener.activity.mapLanguage, 0, "");
		LinearLayout layout = new LinearLayout(searchTypeListener.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(searchField);
		layout.addView(cityList);
		builder.setView(layout);
		cityList.setAdapter(new SearchResultAdapter(searchTypeListener.activity, cities));
		cityList.setOnItemClickListener(new BuildingItemClickListener(this, cities));
		searchField.addTextChangedListener(new CitySearchTextWatcher(this, searchField, cities, cityList));
		// If the string lookup fails, the negative button is given a null label.
		String cancel=null;
		try {
			cancel=searchTypeListener.activity.getResources().getString(ResourceLookup.string("cancel"));
		}
		catch (ResourceLookup.LookupException e) {
			e.printStackTrace();
		}
		// The Cancel button goes through CityDialogCancelClickListener. A back-key or
		// outside-touch cancel goes through the OnCancelListener set above instead.
		builder.setNegativeButton(cancel, new CityDialogCancelClickListener(this));
		// show() returns the created dialog, which is kept on the activity as searchDialog.
		searchTypeListener.activity.searchDialog = builder.show();
	}
}
