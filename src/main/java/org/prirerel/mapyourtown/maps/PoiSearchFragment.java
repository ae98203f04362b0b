package org.prirerel.mapyourtown.maps;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.reader.MapFile;
import org.prirerel.mapyourtown.R;
import org.prirerel.mapyourtown.TownMapApplication;

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import app.mapsearch.PoiType;
import e2.ListDialogAdapter;

/**
 * Page 0 of the search page: the town's POI categories, then the POIs of a category or of a name
 * search near the map centre; a pick shows it on the map.
 */
public class PoiSearchFragment extends Fragment {

	public interface PoiSearchListener {
		void onLocationSelected(String databaseName, double lat, double lng);

		void onBackRequested();
	}

	// Half the side of the box searched around the map centre, in degrees (about 10 km).
	static final double AROUND = 0.1;

	private PoiSearchListener listener;
	private ListView list;
	private EditText searchText;
	private File mapDir;
	private String mapName;
	private ArrayList<PoiType> types;
	// The listed POIs; null while the categories are shown.
	private ArrayList<AddressRecord> results;
	private int typeId;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (PoiSearchListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_poi_search, container, false);
		list = (ListView) view.findViewById(R.id.poiList);
		searchText = (EditText) view.findViewById(R.id.poiSearchText);
		mapDir = ((BaseActivity) getActivity()).getDataFile();
		mapName = PlaceSearch.findMapEntries(mapDir, TownMapApplication.getTownName()).get(0).name;
		types = PlaceSearch.loadPoiTypes(mapDir, mapName, language());
		list.setOnItemClickListener((parent, v, position, id) -> {
			if (results == null) {
				typeId = types.get(position).id;
				load();
				return;
			}
			AddressRecord poi = results.get(position);
			listener.onLocationSelected(poi.name, poi.latitude, poi.longitude);
			listener.onBackRequested();
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0)
					load();
				else
					hideResults();
			}
		});
		hideResults();
		return view;
	}

	private String language() {
		return getResources().getConfiguration().locale.getLanguage();
	}

	// The map page's centre once it has been reported, else the centre of the town's map file.
	private LatLong centre() {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity.mapPositions != null)
			return activity.mapPositions.get(0).getCenter();
		MapFile map = new MapFile(new File(mapDir, mapName + ".map"));
		LatLong centre = map.boundingBox().getCenterPoint();
		map.close();
		return centre;
	}

	// Lists the POIs matching the typed name, or else those of the chosen category, nearest first.
	private void load() {
		LatLong c = centre();
		if (searchText.length() > 0)
			results = PlaceSearch.searchPoisByName(mapDir, c.latitude, c.longitude, mapName, language(), searchText.getText().toString(),
					c.latitude + AROUND, c.latitude - AROUND, c.longitude + AROUND, c.longitude - AROUND);
		else
			results = PlaceSearch.loadPoisByType(mapDir, c.latitude, c.longitude, mapName, language(), typeId,
					c.latitude + AROUND, c.latitude - AROUND, c.longitude + AROUND, c.longitude - AROUND);
		Collections.sort(results, (a, b) -> Double.compare(a.distance, b.distance));
		// Each row shows the POI with its distance from the map centre.
		ArrayList<String> rows = new ArrayList<String>();
		for (AddressRecord poi : results)
			rows.add(poi.name + ", " + new DecimalFormat("0.00").format(poi.distance / 1000) + " " + getString(R.string.kilometer_value));
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}

	public void refreshResults() {
		if (results != null)
			load();
	}

	public boolean isShowingResults() {
		return results != null;
	}

	public boolean isShowingCategories() {
		return results == null;
	}

	public boolean hasResults() {
		return results != null;
	}

	// Categories are one level deep.
	public boolean isTopCategory() {
		return true;
	}

	public void showParentCategory() {
		hideResults();
	}

	// Back to the category list, with their icons.
	public void hideResults() {
		results = null;
		if (searchText.length() > 0)
			searchText.setText("");
		String[] labels = new String[types.size()];
		Integer[] icons = new Integer[types.size()];
		for (int i = 0; i < types.size(); i++) {
			labels[i] = types.get(i).name;
			icons[i] = getResources().getIdentifier(types.get(i).icon.trim(), "drawable", getActivity().getPackageName());
		}
		list.setAdapter(new ListDialogAdapter(getActivity(), labels, icons));
	}
}
