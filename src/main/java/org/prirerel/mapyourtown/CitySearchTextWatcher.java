/*
 * Serves two dialogs through two constructors. One comes from CitySelectClickListener and searches
 * cities in the search address's region; the other comes from CitySearchClickListener and searches
 * houses on the selected street. Each constructor sets the other's fields to null, and
 * onTextChanged chooses its branch by whether citySelectListener is set. Both branches clear and
 * refill the shared list in place instead of replacing it, because the item listener holds that
 * same list object.
 */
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
 * Re-runs the search on every text change and refills the shared results list that the item
 * listener reads.
 * Runs the city search again on every text change and rebuilds the list from the results.
 */
class CitySearchTextWatcher implements TextWatcher {
    final CitySearchClickListener listener;
    final EditText searchField;
    final ArrayList results;
    final ListView resultList;
	final ArrayList<AddressRecord> cities;
	final CitySelectClickListener citySelectListener;
	final ListView cityList;
    
    CitySearchTextWatcher(CitySearchClickListener listener,
            EditText searchField, ArrayList results, ListView resultList) {
        this.listener = listener;
        this.searchField = searchField;
        this.results = results;
        this.resultList = resultList;
        // A null citySelectListener marks this instance as the house-search variant.
        cities = null; citySelectListener = null; cityList = null;
    }
	CitySearchTextWatcher(CitySelectClickListener self, EditText edit, ArrayList<AddressRecord> lst, ListView lstv) {
		citySelectListener = self;
		searchField = edit;
		cities = lst;
		cityList = lstv;
		listener = null; results = null; resultList = null;
	}
    
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        if (citySelectListener != null) {
		searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // Left, top, right, bottom
		citySelectListener.searchTypeListener.activity.queryLength = searchField.getText().length();
		cities.clear();
		// Queries of two or more characters use SearchLimit.All and shorter ones use ByOneLetter:
		// "B" gives ByOneLetter and "Be" gives All. The query is trimmed, but the length test uses
		// the untrimmed text, so " B" counts as two characters and searches "B" with All.
		ArrayList<AddressRecord> citiesFound = PlaceSearch.searchAddresses(citySelectListener.searchTypeListener.activity,
			citySelectListener.searchTypeListener.activity.getDataFile(), citySelectListener.searchTypeListener.activity.searchAddress.region,
			SearchType.City, 
			(searchField.getText().toString().length() >= 2) ? SearchLimit.All : SearchLimit.ByOneLetter,
			citySelectListener.searchTypeListener.activity.mapLanguage, 0, searchField.getText().toString().trim());
	
		// Copying keeps cities as the same object the item listener holds. The temporary list is
		// then emptied.
		for (int i = 0; i < citiesFound.size(); i++) {
			cities.add(citiesFound.get(i));
		}
		citiesFound.clear();
		cityList.setAdapter(new SearchResultAdapter(citySelectListener.searchTypeListener.activity, cities));
            // Returns so the house-search code below, whose fields are null in this variant, never
            // runs.
            return;
        }
        /* Clear the field's icon once the text changes */
        searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        listener.handler.activity.queryLength = searchField.
                getText().
                length();
        results.clear();
        // Unlike the city branch, the house search always uses ByOneLetter whatever the query
        // length, and it requires selectedStreet to be set.
        ArrayList<AddressRecord> places = PlaceSearch.searchAddresses(
                listener.handler.activity,
                listener.handler.activity.getDataFile(),
                listener.handler.activity.currentRegion.name,
                SearchType.House,
                SearchLimit.ByOneLetter,
                listener.handler.activity.mapLanguage,
                listener.handler.activity.selectedStreet.id,
                searchField.getText().toString().trim());
        for (int i = 0; i < places.size(); i++) {
            results.add(places.get(i));
        }
        places.clear();
        resultList.setAdapter(new SearchResultAdapter(
                listener.handler.activity, results));
    }

}
