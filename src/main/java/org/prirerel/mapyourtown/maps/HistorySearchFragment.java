/*
 * Lists the saved address picks from MapSelectionSaver, one row per address text. A tap takes the
 * most detailed saved coordinates (building, then street, then city), passes them with the address
 * to the host activity, and then asks it to go back. The host activity must implement
 * HistorySearchListener, since onAttach casts it to that type.
 */
package org.prirerel.mapyourtown.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import z1.MapSelection;
import z1.MapSelectionSaver;

/**
 * Page 2 of the search page: the earlier address picks, newest first; a pick shows it on the map.
 */
public class HistorySearchFragment extends Fragment {

	public interface HistorySearchListener {
		void onLocationSelected(String databaseName, double lat, double lng);

		void onBackRequested();
	}

	private HistorySearchListener listener;
	private ListView list;
	private List<MapSelection> selections;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host activity does not implement the listener.
		listener = (HistorySearchListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setOnItemClickListener((parent, view, position, id) -> {
			// The most specific level of the saved address gives the place shown.
			MapSelection s = selections.get(position);
			if (s.hasBuilding)
				listener.onLocationSelected(s.address, s.buildingLatitude, s.buildingLongitude);
			else if (s.hasStreet)
				listener.onLocationSelected(s.address, s.streetLatitude, s.streetLongitude);
			else
				listener.onLocationSelected(s.address, s.cityLatitude, s.cityLongitude);
			listener.onBackRequested();
		});
		// The list must exist before refresh runs, since refresh sets its adapter.
		refresh();
		return list;
	}

	public void refresh() {
		// The selections and the rows are rebuilt together, so a row's position always indexes the
		// matching selection in the click handler.
		selections = MapSelectionSaver.loadAll(getActivity());
		List<String> rows = new ArrayList<String>();
		for (MapSelection s : selections)
			rows.add(s.address);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}
}
