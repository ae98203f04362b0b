/*
 * Reacts to the choice made in the search-type list by comparing the chosen label with two
 * localized strings. For street search it builds the address dialog from the search_address layout
 * and resets the activity's searchAddress to the default location. It then restores any earlier
 * city and street selection into the buttons and wires each button to its own listener, passing
 * this object as the link to the activity. For POI search it loads the POI types into the activity
 * on first use and shows them as an icon list whose taps go to PoiItemClickListener. The two
 * checks are separate ifs, so both comparisons run on every click.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import resources.ResourceLookup;

import java.io.File;
import java.util.ArrayList;

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import e2.ListDialogAdapter;

class SearchTypeClickListener implements DialogInterface.OnClickListener {

	/**
	 * Labels of the search-type list, indexed by the item position passed to onClick.
	 */
	final String[] items;
	/**
	 * Activity whose search state is read and written here and, through this object, by listeners
	 * such as CitySelectClickListener and PoiItemClickListener.
	 */
	final MainActivity activity;

	SearchTypeClickListener(MainActivity self, String[] str) {
		activity = self;
		items = str;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {

		String streetSearch = null;
		try {
			streetSearch=activity.getResources().getString(ResourceLookup.string("SearchStreet"));
		}
		catch (ResourceLookup.LookupException e) {
			e.printStackTrace();
		}
		if (items[item] == streetSearch) {
			final Dialog addressDialog = new Dialog(activity);
			try {
				addressDialog.setTitle(activity.getResources().getString(ResourceLookup.string("SearchStreet")));
				addressDialog.setContentView(ResourceLookup.layout("search_address"));
			}
			catch (ResourceLookup.LookupException e) {
				e.printStackTrace();
			}
			// A failed lookup leaves that id and every later one in the try block below at 0.
			int cityButtonId=0, streetButtonId=0, buildingButtonId=0, cancelButtonId=0, toMapButtonId=0;
			int resetCityButtonId=0, resetStreetButtonId=0, resetBuildingButtonId=0;
			try {
				cityButtonId = ResourceLookup.id("CityButton");
				streetButtonId = ResourceLookup.id("StreetButton");
				buildingButtonId = ResourceLookup.id("BuildingButton");
				cancelButtonId = ResourceLookup.id("CancelButton");
				toMapButtonId = ResourceLookup.id("ToMapButton");
				resetCityButtonId = ResourceLookup.id("ResetCity");
				resetStreetButtonId = ResourceLookup.id("ResetStreet");
				resetBuildingButtonId = ResourceLookup.id("ResetBuilding");
			}
			catch (ResourceLookup.LookupException ex) {
				ex.printStackTrace();
			}
			Button cityButton=(Button)addressDialog.findViewById(cityButtonId);
			Button streetButton=(Button)addressDialog.findViewById(streetButtonId);
			Button buildingButton=(Button)addressDialog.findViewById(buildingButtonId);
			final Button cancelButton=(Button)addressDialog.findViewById(cancelButtonId);
			Button toMapButton=(Button)addressDialog.findViewById(toMapButtonId);
			final ImageButton resetCityButton=(ImageButton)addressDialog.findViewById(resetCityButtonId);
			final ImageButton resetStreetButton=(ImageButton)addressDialog.findViewById(resetStreetButtonId);
			final ImageButton resetBuildingButton=(ImageButton)addressDialog.findViewById(resetBuildingButtonId);
			// Each reset listener gets only the buttons passed here: the city reset gets all four,
			// the street reset gets street and building, and the building reset gets building
			// alone.
			resetCityButton.setOnClickListener(new CityResetClickListener(this, cityButton, streetButton, buildingButton, toMapButton));
			resetStreetButton.setOnClickListener(new StreetResetClickListener(this, streetButton, buildingButton));
			resetBuildingButton.setOnClickListener(new BuildingResetClickListener(this, buildingButton));

			// All three pickers start disabled in the pressed colour. The steps below re-enable
			// them only as far as the restored selection allows.
			cityButton.setEnabled(false);
			{
				try {
					cityButton.setTextColor(activity.getResources().getColor(ResourceLookup.color("button_pressed_dark")));
				}
				catch (ResourceLookup.LookupException e) {
					e.printStackTrace();
				}
			}
			streetButton.setEnabled(false);
			{
				try {
					streetButton.setTextColor(activity.getResources().getColor(ResourceLookup.color("button_pressed_dark")));
				}
				catch (ResourceLookup.LookupException e) {
					e.printStackTrace();
				}
			}
			buildingButton.setEnabled(false);
			{
				try {
					buildingButton.setTextColor(activity.getResources().getColor(ResourceLookup.color("button_pressed_dark")));
				}
				catch (ResourceLookup.LookupException e) {
					e.printStackTrace();
				}
			}
			toMapButton.setOnClickListener(new ConfirmLocationClickListener(this, addressDialog));
			// A fresh record is made each time the dialog opens, with name and region both set to
			// the default location's name. The region is what the street check below and the city
			// picker pass to PlaceSearch.
			activity.searchAddress = new AddressRecord();
			activity.searchAddress.name = activity.defaultLocation.name; // Default city name
			activity.searchAddress.region = activity.defaultLocation.name;
			// The city picker is always available once the dialog is built.
			cityButton.setEnabled(true);
			{
				try {
					cityButton.setTextColor(activity.getResources().getColor(ResourceLookup.color("white")));
				}
				catch (ResourceLookup.LookupException e) {
					e.printStackTrace();
				}
			}
			// Restore information about previous search
			if (activity.selectedCity != null) {
				cityButton.setText(activity.selectedCity.name);
				streetButton.setEnabled(true);
				{
					try {
						streetButton.setTextColor(activity.getResources().getColor(ResourceLookup.color("white")));
					}
					catch (ResourceLookup.LookupException e) {
						e.printStackTrace();
					}
				}
				toMapButton.setVisibility(View.VISIBLE);
			}
			else { // If there is no information about previous city search, search for top city
				File path = activity.getDataFile();
				// Only the first result is used and remembered as selectedCity. An empty result
				// leaves the street picker disabled and the to-map button as the layout set it.
				ArrayList<AddressRecord> foundCities = PlaceSearch.findTopCity(path, activity.defaultLocation.name, activity.mapLanguage);
				if (foundCities.size() > 0) {
					activity.selectedCity = foundCities.get(0);
					cityButton.setText(activity.selectedCity.name);
					streetButton.setEnabled(true);
					{
						try {
							streetButton.setTextColor(activity.getResources().getColor(ResourceLookup.color("white")));
						}
						catch (ResourceLookup.LookupException e) {
							e.printStackTrace();
						}
					}
					toMapButton.setVisibility(View.VISIBLE);
				}
			}
			if (activity.selectedStreet != null) {
				streetButton.setText(activity.selectedStreet.name);
				// The building picker is enabled only when PlaceSearch reports buildings for the
				// remembered street's id in searchAddress.region, which was just set to the
				// default location's name.
				boolean hasBuildings = PlaceSearch.hasBuildings(activity.getDataFile(), activity.searchAddress.region, activity.selectedStreet.id);
				if (hasBuildings) {
					buildingButton.setEnabled(true);
					{
						try {
							buildingButton.setTextColor(activity.getResources().getColor(ResourceLookup.color("white")));
						}
						catch (ResourceLookup.LookupException e) {
							e.printStackTrace();
						}
					}
				}
				toMapButton.setVisibility(View.VISIBLE);
			}
			// Listeners are attached only after the buttons' labels and enabled state have been
			// restored.
			cancelButton.setOnClickListener(new DismissClickListener(this, addressDialog));
			buildingButton.setOnClickListener(new CitySearchClickListener(this, buildingButton, toMapButton));
			streetButton.setOnClickListener(new StreetSearchClickListener(this, buildingButton, streetButton, toMapButton));
			// The city picker gets this object for access to the activity. Of the buttons it is
			// given, its onClick changes the street and building buttons.
			cityButton.setOnClickListener(new CitySelectClickListener(this, streetButton, buildingButton, cityButton, toMapButton));
			
			addressDialog.show();
		}
		String poiSearch=null;
		try {
			poiSearch=activity.getResources().getString(ResourceLookup.string("SearchPOI"));
		}
		catch (ResourceLookup.LookupException e) {
			e.printStackTrace();
		}
		if (items[item] == poiSearch) {
			// POI types are loaded on first use and kept on the activity, so later opens reuse
			// them. The language comes from the device locale, not from mapLanguage.
			if (activity.poiTypes == null) {
				File path = activity.getDataFile();
				activity.poiTypes = PlaceSearch.loadPoiTypes(path, activity.defaultLocation.name, activity.getResources().getConfiguration().locale.getLanguage());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// These are parallel arrays: index i holds the name and drawable id of poiTypes entry
			// i, so an adapter row position matches the list position.
			String mPoiType[] = new String[activity.poiTypes.size()];
			Integer mImgid[] = new Integer[activity.poiTypes.size()];
			for (int i = 0; i < activity.poiTypes.size(); i++) {
				mPoiType[i] = activity.poiTypes.get(i).name;
				// The icon name is trimmed and looked up among this package's drawables, and
				// getIdentifier returns 0 when no drawable has that name.
				mImgid[i] = activity.getResources().getIdentifier(activity.poiTypes.get(i).icon.trim(), "drawable", activity.getPackageName());
			}
			ListDialogAdapter adapter = new ListDialogAdapter(activity, mPoiType, mImgid);
			try {
				builder.setTitle(activity.getResources().getString(ResourceLookup.string("Search")));
			}
			catch (ResourceLookup.LookupException e) {
				e.printStackTrace();
			}
			// The same name array goes to PoiItemClickListener, which maps the tapped position
			// back to a type id by name.
			builder.setAdapter(adapter, new PoiItemClickListener(this, mPoiType));
			builder.show();
		}
	} 
}
