/*
 * Refreshes the street list on each keystroke. It clears the field's search icon, records the
 * query length on the activity, searches the selected city's streets, and refills the shared list
 * in place before rebinding the adapter. Refilling instead of replacing keeps the list the same
 * object that StreetItemClickListener indexes by position.
 */
package org.prirerel.mapyourtown;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import app.mapsearch.SearchResultAdapter;

class StreetSearchTextWatcher implements TextWatcher {
    final StreetSearchClickListener listener;
    final EditText searchField;
    final ArrayList results;
    final ListView resultList;
    
    StreetSearchTextWatcher(StreetSearchClickListener listener,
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
        // queryLength holds the untrimmed length, spaces included.
        listener.handler.activity.queryLength = searchField.getText().length();
        results.clear();
        ArrayList<AddressRecord> places;
        // The limit depends on the untrimmed length while the query is trimmed. "M" uses
        // ByOneLetter, "Mi" uses All, and " M" also uses All with the query "M".
        if (searchField.getText().toString().length() >= 2) {
            places = PlaceSearch.searchAddresses(
                listener.handler.activity,
                listener.handler.activity.getDataFile(),
                listener.handler.activity.currentRegion.name,
                SearchType.Street,
                SearchLimit.All,
                listener.handler.activity.mapLanguage,
                listener.handler.activity.selectedCity.id,
                searchField.getText().toString().trim());
        } else {
            places = PlaceSearch.searchAddresses(
                listener.handler.activity,
                listener.handler.activity.getDataFile(),
                listener.handler.activity.currentRegion.name,
                SearchType.Street,
                SearchLimit.ByOneLetter,
                listener.handler.activity.mapLanguage,
                listener.handler.activity.selectedCity.id,
                searchField.getText().toString().trim());
        }
        // Results are copied rather than reassigned because results is final and shared. places is
        // then emptied.
        for (int i = 0; i < places.size(); i++) {
            results.add(places.get(i));
        }
        places.clear();
        // This is the same suffix rule as in StreetSearchClickListener, so the initial list and
        // the typed list label streets the same way.
        Iterator<AddressRecord> resultsIter = results.iterator();
        while (resultsIter.hasNext()) {
            AddressRecord record = resultsIter.next();
            // The suffix is added only when the locality is non-empty and differs from the city
            // name. For example, "Mill Road" in "Eastfield" shows as "Mill Road (Eastfield)".
            // A null locality adds no suffix.
            if (record.group != null && !record.group.equals(
                    listener.handler.activity.selectedCity.name) &&
                    record.group.length() > 0) {
                record.name += " (" + record.group + ")";
            }
        }
        // A new adapter is set each time instead of notifying the old one.
        resultList.setAdapter(new SearchResultAdapter(
                listener.handler.activity, results));
    }
}
