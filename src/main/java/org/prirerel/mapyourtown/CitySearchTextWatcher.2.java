package org.prirerel.mapyourtown;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import app.mapsearch.SearchResultAdapter;

/**
 * Runs the city search again on every text change and rebuilds the list from the results.
 */
class CitySearchTextWatcher implements TextWatcher {	
	final EditText searchField;
	final ArrayList<AddressRecord> cities;
	final CitySelectClickListener citySelectListener;
	final ListView cityList;

	CitySearchTextWatcher(CitySelectClickListener self, EditText edit, ArrayList<AddressRecord> lst, ListView lstv) {
		citySelectListener = self;
		searchField = edit;
		cities = lst;
		cityList = lstv;
	}
	@Override    
	public void afterTextChanged(Editable s) {
	}
	@Override    
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}
	@Override    
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		// Removes the search icon once typing starts.
		searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // Left, top, right, bottom
		citySelectListener.searchTypeListener.activity.searchTextLength = searchField.getText().length();
		// Cleared and refilled rather than replaced, because the item listener holds this same
		// list object.
		cities.clear();
		// Under 2 characters uses ByOneLetter, and 2 or more uses All. The length is measured
		// before trimming, so " a" counts as 2 while the query sent is "a".
		ArrayList<AddressRecord> citiesFound = PlaceSearch.searchAddresses(citySelectListener.searchTypeListener.activity,
			citySelectListener.searchTypeListener.activity.getMapFolder(), citySelectListener.searchTypeListener.activity.searchAddress.region,
			SearchType.City, 
			(searchField.getText().toString().length() >= 2) ? SearchLimit.All : SearchLimit.ByOneLetter,
			citySelectListener.searchTypeListener.activity.searchSettings, 0, searchField.getText().toString().trim());
	
		for (int i = 0; i < citiesFound.size(); i++) {
			cities.add(citiesFound.get(i));
		}
		citiesFound.clear();
		cityList.setAdapter(new SearchResultAdapter(citySelectListener.searchTypeListener.activity, cities));
	}
}
