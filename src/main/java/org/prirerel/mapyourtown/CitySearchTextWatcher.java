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
 */
class CitySearchTextWatcher implements TextWatcher {
    final CitySearchClickListener listener;
    final EditText searchField;
    final ArrayList results;
    final ListView resultList;
    
    CitySearchTextWatcher(CitySearchClickListener listener,
            EditText searchField, ArrayList results, ListView resultList) {
        this.listener = listener;
        this.searchField = searchField;
        this.results = results;
        this.resultList = resultList;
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
        /* Clear the field's icon once the text changes */
        searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        listener.handler.activity.queryLength = searchField.
                getText().
                length();
        // Cleared and refilled in place rather than replaced, since CityItemClickListener and the
        // adapter hold the same list.
        results.clear();
        // Needs selectedStreet set. The query is trimmed, so surrounding spaces do not change the
        // result.
        ArrayList<AddressRecord> places = PlaceSearch.searchAddresses(
                listener.handler.activity,
                listener.handler.activity.getMapFile(),
                listener.handler.activity.currentRegion.name,
                SearchType.House,
                SearchLimit.ByOneLetter,
                listener.handler.activity.locale,
                listener.handler.activity.selectedStreet.id,
                searchField.getText().toString().trim());
        for (int i = 0; i < places.size(); i++) {
            results.add(places.get(i));
        }
        places.clear();
        // A new adapter is set each time so the list shows the refilled contents.
        resultList.setAdapter(new SearchResultAdapter(
                listener.handler.activity, results));
    }

}
