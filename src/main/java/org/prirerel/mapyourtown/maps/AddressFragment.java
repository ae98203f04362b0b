/*
 * Drives a three-level address picker: a city list, then the streets of the chosen city, then the
 * buildings of the chosen street, each filled by PlaceSearch queries against the host's data file
 * and scoped by the area in searchAddress. Typing in a level's search box re-queries that level,
 * and tapping a row stores it in selectedCity, selectedStreet or selectedBuilding, writes its
 * label into the SearchFrame header, and either opens the next level or finishes. Finishing hides
 * the soft keyboard, persists the choice through saveSelection, passes all three records to the
 * host's MapListener, clears the boxes and asks the host to go back. onAttach must run first,
 * because every step reads activity, mainActivity and the two listeners taken from the host;
 * onActivityCreated then calls initSelection to restore a saved or top city.
 */
package org.prirerel.mapyourtown.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import resources.ResourceLookup;

import c2.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.prirerel.mapyourtown.SearchType;
import org.prirerel.mapyourtown.SearchLimit;
import org.prirerel.mapyourtown.search.SearchFrame;
import org.prirerel.views.SmartProgressBar;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.mapsearch.PlaceSearch;
import app.mapsearch.AddressRecord;
import app.mapsearch.AppSettings;

import y1.MapListener;

import z1.MapSelection;
import z1.MapSelectionSaver;

/**
 * Keeps one column layout per level and shows only one of cityLayout, streetLayout and
 * buildingLayout at a time; inputLayout is shown only together with the building column.
 */
public class AddressFragment extends Fragment {

	/**
	 * The host activity must implement this; onAttach casts the activity to it, and
	 * onBackRequested is called as the last step of every finished selection so the host can leave
	 * this page.
	 */
	public interface AddressListener {

		void onBackRequested();

	}

	/**
	 * Common base type for list rows; the adapters here hold AddressItem rows.
	 */
	public abstract class ListItem {
	}

	/**
	 * One row of a city, street or building list, copied from an AddressRecord: itemId from id,
	 * label from name, subtitle from group, plus the coordinates. A tap turns it back into an
	 * AddressRecord, with subtitle going into area.
	 */
	public class AddressItem extends ListItem {
		public long itemId;
		public String label;
		/**
		 * The record's group value; for streets it is compared with the chosen city name when the
		 * label is built.
		 */
		public String subtitle;
		public double latitude;
		public double longitude;

		public AddressItem(long itemId, String label, String subtitle, double latitude, double longitude) {
			this.itemId = itemId;
			this.label = label;
			this.subtitle = subtitle;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}


	/**
	 * Set in onAttach; used for resources, AppSettings and MapSelectionSaver.
	 */
	private Activity activity;
	/**
	 * The same host object cast to BaseActivity, read for getDataFile, mapLanguage, selectedMap,
	 * the focused view and system services.
	 */
	private BaseActivity mainActivity;
	private AddressListener listener;
	/**
	 * Receives each finished selection as searchAddress plus the city, street and building
	 * records, with null for levels not reached.
	 */
	private MapListener mapListener;
	/**
	 * Fetched in onActivityCreated and lazily again where needed; its savedCityId is written when
	 * a city is tapped and read back by initSelection.
	 */
	private AppSettings appSettings;

	private SearchFrame searchFrame;
	private SmartProgressBar cityProgress;
	private SmartProgressBar streetProgress;
	private SmartProgressBar buildingProgress;
	private LinearLayout cityLayout;
	private LinearLayout streetLayout;
	private LinearLayout buildingLayout;
	/**
	 * Shown only while the building column is open, as set by loadBuildings.
	 */
	private LinearLayout inputLayout;
	private StickyListHeadersListView cityList;
	private StickyListHeadersListView streetList;
	private StickyListHeadersListView buildingList;
	EditText citySearch;
	private Button deleteCityButton;
	EditText streetSearch;
	private Button deleteStreetButton;
	EditText buildingSearch;
	private Button deleteBuildingButton;
	private Button changeToNumberButton;
	private Button changeToLetterButton;
	/**
	 * Each list shows its matching text view when its adapter has no rows.
	 */
	TextView cityEmpty;
	TextView streetEmpty;
	TextView buildingEmpty;

	/**
	 * Current rows per level; every reload replaces the list and builds a new adapter over it
	 * instead of notifying the old adapter.
	 */
	private List<AddressItem> cityItems;
	private List<AddressItem> streetItems;
	private List<AddressItem> buildingItems;
	private AddressAdapter cityAdapter;
	private AddressAdapter streetAdapter;
	private AddressAdapter buildingAdapter;

	/**
	 * Built in initSelection; its area is the region argument of every PlaceSearch call here, and
	 * the three load methods skip the query while searchAddress is null.
	 */
	private AddressRecord searchAddress = null;					// фильтр для поиска по базе адресов

	/**
	 * clearSelection resets these from the deepest level up, and saveSelection and the map
	 * listener receive whichever are set.
	 */
	private AddressRecord selectedCity = null;
	private AddressRecord selectedStreet = null;
	private AddressRecord selectedBuilding = null;

	/**
	 * Taken from the host's selectedMap in initSelection; its name and area seed searchAddress.
	 */
	AddressRecord baseAddress = null;

	public AddressFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		try {
			rootView = inflater.inflate(ResourceLookup.layout("fragment_address"), container, false);


			searchFrame = (SearchFrame) rootView.findViewById(ResourceLookup.id("searchFrame"));

			cityProgress = (SmartProgressBar) rootView.findViewById(ResourceLookup.id("smartProgressBar1"));
			// Raised above its list so the spinner is drawn over the rows while a load runs.
			cityProgress.bringToFront();
			streetProgress = (SmartProgressBar) rootView.findViewById(ResourceLookup.id("smartProgressBar2"));
			streetProgress.bringToFront();
			buildingProgress = (SmartProgressBar) rootView.findViewById(ResourceLookup.id("smartProgressBar3"));
			buildingProgress.bringToFront();

			// Find layout items
			cityLayout = (LinearLayout) rootView.findViewById(ResourceLookup.id("linearLayoutCity"));
			streetLayout = (LinearLayout) rootView.findViewById(ResourceLookup.id("linearLayoutStreet"));
			buildingLayout = (LinearLayout) rootView.findViewById(ResourceLookup.id("linearLayoutBuilding"));
			inputLayout = (LinearLayout) rootView.findViewById(ResourceLookup.id("linearLayoutInput"));

			cityList = (StickyListHeadersListView) rootView.findViewById(ResourceLookup.id("cityList"));
			streetList = (StickyListHeadersListView) rootView.findViewById(ResourceLookup.id("streetList"));
			buildingList = (StickyListHeadersListView) rootView.findViewById(ResourceLookup.id("buildingList"));

			citySearch = (EditText) rootView.findViewById(ResourceLookup.id("edtSearchCity"));
			deleteCityButton = (Button) rootView.findViewById(ResourceLookup.id("deleteCity"));
			streetSearch = (EditText) rootView.findViewById(ResourceLookup.id("edtSearchStreet"));
			deleteStreetButton = (Button) rootView.findViewById(ResourceLookup.id("deleteStreet"));
			buildingSearch = (EditText) rootView.findViewById(ResourceLookup.id("edtSearchBuilding"));
			deleteBuildingButton = (Button) rootView.findViewById(ResourceLookup.id("deleteBuilding"));

			changeToLetterButton = (Button) rootView.findViewById(ResourceLookup.id("btnChangeToLetter"));
			changeToNumberButton = (Button) rootView.findViewById(ResourceLookup.id("btnChangeToNumber"));
			changeToLetterButton.setOnClickListener(clickListener);
			changeToNumberButton.setOnClickListener(clickListener);


			// Matches each clear button to any text already in its box; afterTextChanged keeps it
			// in step from then on.
			deleteCityButton.setVisibility(citySearch.getText().length()>0 ? View.VISIBLE : View.GONE);
			deleteStreetButton.setVisibility(streetSearch.getText().length()>0 ? View.VISIBLE : View.GONE);
			deleteBuildingButton.setVisibility(buildingSearch.getText().length()>0 ? View.VISIBLE : View.GONE);


			// Заголовки строк ввода поиска адреса
			String textCityHint = activity.getResources().getString(ResourceLookup.string("search_city_hint"));
			// activity comes from onAttach, which runs before onCreateView, so it is set here.
			citySearch.setHint(textCityHint);
			String textStreetHint = activity.getResources().getString(ResourceLookup.string("search_street_hint"));
			streetSearch.setHint(textStreetHint);
			String textBuildingHint = activity.getResources().getString(ResourceLookup.string("search_building_hint"));
			buildingSearch.setHint(textBuildingHint);


			// CityList onCreate
			citySearch.setLongClickable(false);
			// Long press is turned off on all three boxes, so the text selection menu does not
			// open on them.
			streetSearch.setLongClickable(false);
			buildingSearch.setLongClickable(false);

			cityEmpty = (TextView) rootView.findViewById(ResourceLookup.id("emptyElementCity"));
			// The empty view appears whenever the adapter reports no rows.
			cityList.setEmptyView(cityEmpty);

			streetEmpty = (TextView) rootView.findViewById(ResourceLookup.id("emptyElementStreet"));
			streetList.setEmptyView(streetEmpty);

			buildingEmpty = (TextView) rootView.findViewById(ResourceLookup.id("emptyElementBuilding"));
			buildingList.setEmptyView(buildingEmpty);

			// ввод по строке его фильтрация
			citySearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					// The length test uses the untrimmed lower-cased text while PlaceSearch gets
					// the trimmed form, so " a" counts as two characters and runs a full search
					// for "a".
					String text = charSequence.toString().toLowerCase(Locale.getDefault());
					int srchLen = text.length();

					// An emptied box restores the default city list rather than searching for
					// nothing.
					if (srchLen == 0) {
						loadCities();
						return;
					}
					// The old list is emptied before the new one replaces it, so the adapter still
					// bound to it shows no rows until the new adapter is set.
					if (cityItems != null) cityItems.clear();
					ArrayList<AddressRecord> records;
					// Two or more characters search the whole base with SearchLimit.All; a single
					// character uses SearchLimit.ByOneLetter. For example "m" runs ByOneLetter and
					// "mo" runs All; cities use parent id 0.
					if (srchLen >= 2)
						records = PlaceSearch.searchAddresses(activity, mainActivity.getDataFile(), searchAddress.area, SearchType.City, SearchLimit.All, mainActivity.mapLanguage, 0, text.toString().trim());	// алгоритм поиска по полной базе
					else
						records = PlaceSearch.searchAddresses(activity, mainActivity.getDataFile(), searchAddress.area, SearchType.City, SearchLimit.ByOneLetter, mainActivity.mapLanguage, 0, text.toString().trim());	// поиск по начальной букве
					List<AddressItem> exampleList = new ArrayList<AddressItem>();
					for (int i1 = 0; i1 < records.size(); i1++) {
						exampleList.add(new AddressItem(records.get(i1).id, records.get(i1).name, records.get(i1).group, records.get(i1).latitude, records.get(i1).longitude));
					}
					records.clear();
					// An empty result hides the list; any other result shows it again.
					cityList.setVisibility(exampleList.size() == 0 ? View.GONE : View.VISIBLE);
					cityItems = exampleList;
					// A fresh adapter is made on every keystroke over the new list.
					cityAdapter = new AddressAdapter(activity, cityItems);
					cityList.setAdapter(cityAdapter);
				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Runs after onTextChanged, so the button follows the final length of the box.
					deleteCityButton.setVisibility(editable.length()>0 ? View.VISIBLE : View.GONE);
				}
			});

			// ввод по строке его фильтрация (для названия улиц)
			streetSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					// Same flow as the city box, but each query is scoped by selectedCity.id as
					// the parent id.
					CharSequence text = charSequence.toString().toLowerCase(Locale.getDefault());
					int srchLen = text.length();

					if (srchLen == 0) {
						loadStreets();
						return;
					}
					// Text restored into a recreated page comes before any city is chosen.
					if (selectedCity == null) return;
					if (streetItems != null) streetItems.clear();
					ArrayList<AddressRecord> records;
					if (srchLen >= 2)
						records = PlaceSearch.searchAddresses(activity, mainActivity.getDataFile(), searchAddress.area, SearchType.Street, SearchLimit.All, mainActivity.mapLanguage, selectedCity.id, text.toString().trim());
					else
						records = PlaceSearch.searchAddresses(activity, mainActivity.getDataFile(), searchAddress.area, SearchType.Street, SearchLimit.ByOneLetter, mainActivity.mapLanguage, selectedCity.id, text.toString().trim());
					List<AddressItem> exampleList = new ArrayList<AddressItem>();
					for (int i1 = 0; i1 < records.size(); i1++) {
						// запишем название города, если он не равен названию выбранного города
						if ((records.get(i1).group!=null) && !records.get(i1).group.equals(selectedCity.name) && records.get(i1).group.length() > 0) records.get(i1).name += " (" + records.get(i1).group + ")";
						exampleList.add(new AddressItem(records.get(i1).id, records.get(i1).name, records.get(i1).group, records.get(i1).latitude, records.get(i1).longitude));
					}
					records.clear();
					streetList.setVisibility(exampleList.size() == 0 ? View.GONE : View.VISIBLE);
					streetItems = exampleList;
					streetAdapter = new AddressAdapter(activity, streetItems);
					streetList.setAdapter(streetAdapter);
				}

				@Override
				public void afterTextChanged(Editable editable) {
					deleteStreetButton.setVisibility(editable.length()>0 ? View.VISIBLE : View.GONE);
				}
			});

			// ввод по строке его фильтрация (для номера здания)
			buildingSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					// Buildings use SearchLimit.ByOneLetter whatever the length of the text,
					// scoped by selectedStreet.id; there is no full-base branch for this level.
					CharSequence text = charSequence.toString().toLowerCase(Locale.getDefault());
					if (text.length() == 0) {
						loadBuildings();
						return;
					}
					// Without a chosen street there is no parent id to search under, so typing
					// changes nothing.
					if (selectedStreet == null) return;
					if (buildingItems != null) buildingItems.clear();
					ArrayList<AddressRecord> records;
					records = PlaceSearch.searchAddresses(activity, mainActivity.getDataFile(), searchAddress.area, SearchType.House, SearchLimit.ByOneLetter, mainActivity.mapLanguage, selectedStreet.id, text.toString().trim());
					List<AddressItem> exampleList = new ArrayList<AddressItem>();
					for (int i1 = 0; i1 < records.size(); i1++) {
						exampleList.add(new AddressItem(records.get(i1).id, records.get(i1).name, records.get(i1).group, records.get(i1).latitude, records.get(i1).longitude));
					}
					records.clear();
					buildingList.setVisibility(exampleList.size() == 0 ? View.GONE : View.VISIBLE);
					buildingItems = exampleList;
					buildingAdapter = new AddressAdapter(activity, buildingItems);
					buildingList.setAdapter(buildingAdapter);
				}

				@Override
				public void afterTextChanged(Editable editable) {
					deleteBuildingButton.setVisibility(editable.length()>0 ? View.VISIBLE : View.GONE);
				}
			});


			// Кнопки отчистки search-строки
			deleteCityButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (citySearch!=null) {
						citySearch.setText("");
						// обновим окно
						cityAdapter = new AddressAdapter(activity, cityItems);
						cityList.setAdapter(cityAdapter);
						loadCities();
					}
				}
			});

			deleteStreetButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (streetSearch!=null) {
						streetSearch.setText("");
						// обновим окно
						streetAdapter = new AddressAdapter(activity, streetItems);
						streetList.setAdapter(streetAdapter);
						loadStreets();
					}
				}
			});

			deleteBuildingButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (buildingSearch!=null) {
						buildingSearch.setText("");
						// обновим окно
						buildingAdapter = new AddressAdapter(activity, buildingItems);
						buildingList.setAdapter(buildingAdapter);
						loadBuildings();
					}
				}
			});



		} catch (ResourceLookup.ResourceNotFoundException e) {
			e.printStackTrace();
		}

		return rootView;
	}

	/**
	 * Shared by the two keyboard-switch buttons; both act only on the building box. The view id is
	 * compared against ids resolved from resource names at click time.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (v.getId() == ResourceLookup.id("btnChangeToLetter")) {
					showLetterKeyboard(buildingSearch);
				} else if (v.getId() == ResourceLookup.id("btnChangeToNumber")) {
					showNumberKeyboard(buildingSearch);
				}
			} catch (ResourceLookup.ResourceNotFoundException e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Shows only the city column, starts its spinner and fills the list with the First50 city
	 * query for the current area, with parent id 0 and an empty search string. It also installs
	 * the tap handler: a tapped city becomes selectedCity, and either the street level opens or,
	 * for a city without streets, the selection is finished and handed to the map. Any Exception
	 * in the body is swallowed, and the spinners are stopped afterwards either way.
	 */
	private void loadCities() {
		// arrange layout
		cityLayout.setVisibility(View.VISIBLE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
		cityList.setVisibility(View.VISIBLE);
		//  загрузить и заполнить список городов
		List<AddressItem> exampleList = null;
		showCityProgress();
		try {
			// Label index 1 is passed for both header buttons, as in every load method and in
			// initSelection.
			searchFrame.setToMap(searchFrame.toMapLabel(1));		// установим надпись на map-кнопке
			searchFrame.setClear(searchFrame.clearLabel(1));		// установим надпись на clear-кнопке
			ArrayList<AddressRecord> records = null;
			// Before initSelection has built searchAddress no query is made, and the list ends up
			// empty.
			if (searchAddress != null)
				records = PlaceSearch.searchAddresses(mainActivity, mainActivity.getDataFile(), searchAddress.area, SearchType.City, SearchLimit.First50, mainActivity.mapLanguage, 0, "");
			exampleList = new ArrayList<AddressItem>();
			if (records!=null) {
				for (int i = 0; i < records.size(); i++) {
					exampleList.add(new AddressItem(records.get(i).id, records.get(i).name, records.get(i).group, records.get(i).latitude, records.get(i).longitude));
				}
			}
			if (cityList != null) {
				cityItems = exampleList;
				cityAdapter = new AddressAdapter(mainActivity, cityItems);
				cityList.setAdapter(cityAdapter);
				cityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				// Focus moves to the city box so that typing filters this list straight away.
				citySearch.setFocusableInTouchMode(true);
				citySearch.requestFocus();

				// обработчик выбора из списка:
				cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View convertView, int position, long rowId) {
						AddressItem item = (AddressItem) cityList.getItemAtPosition(position);
						if (item != null) {
							selectedCity = new AddressRecord();
							selectedCity.id = item.itemId;
							selectedCity.name = item.label;
							// For a city the subtitle holds its group, stored here as area.
							selectedCity.area = item.subtitle;
							selectedCity.latitude = item.latitude;
							selectedCity.longitude = item.longitude;
							searchFrame.setFieldText(0, item.label, true); // вывод в строку поиска выбранного города
							searchFrame.setToMap(searchFrame.toMapLabel(1)); // запишем надпись на кнопке
							if (appSettings==null) {
								appSettings = AppSettings.getInstance(activity);
							}
							// An id of 0 is not saved, which leaves any earlier saved id in place
							// for initSelection to restore.
							if (item.itemId!=0) {
								// сохраним id города
								appSettings.savedCityId = (Long.toString(item.itemId));
								appSettings.save(activity);
							}

							// если у выбранного города есть улицы, то отображаем их в списке
							if (PlaceSearch.hasStreets(mainActivity.getDataFile(), searchAddress.area, (int) selectedCity.id)) {
								loadStreets();
							} else {
								// скрываем изображение клавиатуры
								cityLayout.setVisibility(View.GONE);
								streetLayout.setVisibility(View.GONE);
								buildingLayout.setVisibility(View.GONE);
								inputLayout.setVisibility(View.GONE);
								// The keyboard is hidden through whichever view now holds focus;
								// with no focused view there is nothing to hide.
								View view = mainActivity.getCurrentFocus();
								if (view != null) {
									InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
									if (imm != null)
										imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}
								// The selection is written before the map listener draws it, and
								// onBackRequested comes last, after the boxes are cleared.
								saveSelection();

								mapListener.onAddressSelected(searchAddress, selectedCity, selectedStreet, selectedBuilding);	// рисуем на карте выбранную точку
								// Clearing a box that has text runs its watcher's empty-text
								// branch, so this can reload that list and switch the visible
								// column before the host goes back.
								clearSearchFields();
								listener.onBackRequested();
							}
						}
					}
				});
			}
		} catch (Exception ex) {

		}
		hideProgressBars();
	}	// loadCities

	/**
	 * Switches to the city column without reloading it; clearSelection uses this after a full
	 * reset.
	 */
	private void showCityLayout() {
		cityLayout.setVisibility(View.VISIBLE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
	}

	/**
	 * Each setText("") on a box with text triggers that box's watcher and so its load method.
	 */
	private void clearSearchFields() {
		if (citySearch!=null) citySearch.setText("");
		if (streetSearch!=null) streetSearch.setText("");
		if (buildingSearch!=null) buildingSearch.setText("");
	}

	private void showStreetLayout() {
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.VISIBLE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
	}

	/**
	 * Mirror of loadCities for the street level, scoped by selectedCity.id. If selectedCity is
	 * null while searchAddress is set, the dereference throws inside the try, the exception is
	 * swallowed and the current list stays bound. A tapped street opens the building level when
	 * the street has buildings; otherwise the selection is finished here.
	 */
	private void loadStreets() {
		// arrange layout
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.VISIBLE);
		buildingLayout.setVisibility(View.GONE);
		inputLayout.setVisibility(View.GONE);
		streetList.setVisibility(View.VISIBLE);
		//  загрузить и заполнить список улиц
		List<AddressItem> exampleList = null;
		showStreetProgress();
		try {
			searchFrame.setToMap(searchFrame.toMapLabel(1));		// установим надпись на map-кнопке
			searchFrame.setClear(searchFrame.clearLabel(1));		// установим надпись на clear-кнопке
			ArrayList<AddressRecord> records = null;
			if (searchAddress != null)
				records = PlaceSearch.searchAddresses(mainActivity, mainActivity.getDataFile(), searchAddress.area, SearchType.Street, SearchLimit.First50, mainActivity.mapLanguage, selectedCity.id, "");
			exampleList = new ArrayList<AddressItem>();
			if (records!=null) {
				for (int i = 0; i < records.size(); i++) {
					// запишем название города, если он не равен названию выбранного города
					if ((records.get(i).group!=null) && !records.get(i).group.equals(selectedCity.name) && records.get(i).group.length() > 0)
						records.get(i).name += " (" + records.get(i).group + ")";
					exampleList.add(new AddressItem(records.get(i).id, records.get(i).name, records.get(i).group, records.get(i).latitude, records.get(i).longitude));
				}
			}
			if (streetList != null) {
				streetItems = exampleList;
				streetAdapter = new AddressAdapter(mainActivity, streetItems);
				streetList.setAdapter(streetAdapter);
				streetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Focus moves to the street box so typing filters the street list.
				streetSearch.setFocusableInTouchMode(true);
				streetSearch.requestFocus();

				// обработчик выбора из списка:
				streetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View convertView, int position, long rowId) {
						AddressItem item = (AddressItem) streetList.getItemAtPosition(position);
						if (item != null) {
							selectedStreet = new AddressRecord();
							selectedStreet.id = item.itemId;
							selectedStreet.name = item.label;
							// A street's subtitle is its group, the city name that is appended in
							// brackets when it differs from the chosen city.
							selectedStreet.area = item.subtitle;
							selectedStreet.latitude = item.latitude;
							selectedStreet.longitude = item.longitude;
							searchFrame.setFieldText(1, item.label, true); // вывод в строку поиска выбранной улицы
							searchFrame.setToMap(searchFrame.toMapLabel(1)); // запишем надпись на кнопке
							// если у выбранной улицы есть строения, то отображаем их в списке
							if (PlaceSearch.hasBuildings(mainActivity.getDataFile(), searchAddress.area, selectedStreet.id)) {
								loadBuildings();
							} else {
								// скрываем изображение клавиатуры
								cityLayout.setVisibility(View.GONE);
								streetLayout.setVisibility(View.GONE);
								buildingLayout.setVisibility(View.GONE);
								inputLayout.setVisibility(View.GONE);
								View view = mainActivity.getCurrentFocus();
								if (view != null) {
									InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}
								saveSelection();

								mapListener.onAddressSelected(searchAddress, selectedCity, selectedStreet, selectedBuilding);	// рисуем на карте выбранную точку
								clearSearchFields();
								listener.onBackRequested();
							}
						}
					}
				});
			}
		} catch (Exception ex) {

		}
		hideProgressBars();
	}	// loadStreets

	/**
	 * Shows the building column together with inputLayout and switches the building box to the
	 * digits-only key listener before loading the First50 buildings of selectedStreet. There is no
	 * deeper level, so a tapped building always completes the selection: it saves, notifies the
	 * map, clears the boxes and goes back.
	 */
	private void loadBuildings() {
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.VISIBLE);
		inputLayout.setVisibility(View.VISIBLE);
		// Each time the building level opens it starts in number mode; the letter button switches
		// it afterwards.
		showNumberKeyboard(buildingSearch);
		buildingList.setVisibility(View.VISIBLE);
		//  загрузить и заполнить список строений
		showBuildingProgress();
		List<AddressItem> exampleList = null;
		try {
			searchFrame.setToMap(searchFrame.toMapLabel(1));		// установим надпись на map-кнопке
			searchFrame.setClear(searchFrame.clearLabel(1));		// установим надпись на clear-кнопке
			ArrayList<AddressRecord> records = null;
			if (searchAddress != null)
				records = PlaceSearch.searchAddresses(mainActivity, mainActivity.getDataFile(), searchAddress.area, SearchType.House, SearchLimit.First50, mainActivity.mapLanguage, selectedStreet.id, "");
			exampleList = new ArrayList<AddressItem>();
			// The size test only skips the loop for an empty result; the list is empty either way.
			if (records != null && records.size() != 0) {
				for (int i = 0; i < records.size(); i++) {
					exampleList.add(new AddressItem(records.get(i).id, records.get(i).name, records.get(i).group, records.get(i).latitude, records.get(i).longitude));
				}
			}
			if (buildingList != null) {
				buildingItems = exampleList;
				buildingAdapter = new AddressAdapter(mainActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
				buildingList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				buildingSearch.setFocusableInTouchMode(true);
				buildingSearch.requestFocus();
				// обработчик выбора из списка:
				buildingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View convertView, int position, long rowId) {
						AddressItem item = (AddressItem) buildingList.getItemAtPosition(position);
						if (item != null) {
							selectedBuilding = new AddressRecord();
							selectedBuilding.id = item.itemId;
							selectedBuilding.name = item.label;
							selectedBuilding.area = item.subtitle;
							selectedBuilding.latitude = item.latitude;
							selectedBuilding.longitude = item.longitude;
							// Header field 2 holds the building, after field 0 for the city and
							// field 1 for the street.
							searchFrame.setFieldText(2, item.label, true); // вывод в строку поиска выбранного здания
							searchFrame.setToMap(searchFrame.toMapLabel(1)); // запишем надпись на кнопке

							// скрываем изображение клавиатуры
							View view = mainActivity.getCurrentFocus();
							if (view != null) {
								InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null)
									imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							}
							saveSelection();

							mapListener.onAddressSelected(searchAddress, selectedCity, selectedStreet, selectedBuilding);	// рисуем на карте выбранную точку
							clearSearchFields();
							listener.onBackRequested();

						}
					}
				});
			}
		} catch (Exception ex) {

		}
		hideProgressBars();
	}

	/**
	 * Copies each chosen level into a new MapSelection with its flag set, and builds address by
	 * prepending each name, so the deepest level comes first and a trailing ", " remains. For
	 * example city "A", street "B" and building "7" give "A, " then "B, A, " then "7, B, A, ".
	 */
	private void saveSelection() {
		MapSelection selection = new MapSelection();
		selection.address = "";

		if (selectedCity!=null) {
			selection.hasCity = true;
			selection.cityId = selectedCity.id;
			selection.cityName = selectedCity.name;
			selection.cityLongitude = selectedCity.longitude;
			selection.cityLatitude = selectedCity.latitude;
			selection.cityArea = selectedCity.area;
			selection.address = selectedCity.name + ", " + selection.address;
		};
		if (selectedStreet!=null) {
			selection.hasStreet = true;
			selection.streetId = selectedStreet.id;
			selection.streetName = selectedStreet.name;
			selection.streetLongitude = selectedStreet.longitude;
			selection.streetLatitude = selectedStreet.latitude;
			selection.streetArea = selectedStreet.area;
			selection.address = selectedStreet.name + ", " + selection.address;
		}

		if (selectedBuilding!=null) {
			selection.hasBuilding = true;
			selection.buildingId = selectedBuilding.id;
			selection.buildingName = selectedBuilding.name;
			selection.buildingLongitude = selectedBuilding.longitude;
			selection.buildingLatitude = selectedBuilding.latitude;
			selection.buildingArea = selectedBuilding.area;
			selection.address = selectedBuilding.name + ", " + selection.address;
		}

		// The stored selection is what the host can read back through MapSelectionSaver.
		MapSelectionSaver.save(activity, selection);
	}

	/**
	 * Number mode: the accepted characters are the ten digits and newline, and getInputType asks
	 * the keyboard for a numeric pad with the signed and decimal flags set.
	 */
	class PhoneKeyListener extends NumberKeyListener {

		@Override
		protected char[] getAcceptedChars() {
			return "0123456789\n".toCharArray();
		}

		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
	}

	/**
	 * Letter mode: accepts the characters of the key_alphabet and key_universal string resources
	 * plus digits and newline, and asks for a text keyboard without suggestions. If either
	 * resource is missing, the trace is printed and null is returned as the accepted set.
	 */
	class AlphabetKeyListener extends NumberKeyListener {

		@Override
		protected char[] getAcceptedChars() {
			try {
				Resources resources = activity.getResources();
				String str = resources.getString(ResourceLookup.string("key_alphabet")) + resources.getString(ResourceLookup.string("key_universal")) + "0123456789\n";
				return str.toCharArray();
			} catch (ResourceLookup.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
	}

	@SuppressLint("NewApi")
	public void showLetterKeyboard(final EditText text) {
		// If the input method service is unavailable nothing is changed, not even the key
		// listener.
		InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			List<InputMethodInfo> enabledInputMethodList = imm.getEnabledInputMethodList();

			for (InputMethodInfo imi : enabledInputMethodList) {
				for (InputMethodSubtype imsi : imm.getEnabledInputMethodSubtypeList(imi, true)) {
					if (imsi.getMode().equals("keyboard")) {
						// локаль клавиатуры читается, но не используется
						imsi.getLocale();
					}
				}

			}

			text.setImeOptions(EditorInfo.IME_ACTION_NONE);
			// A new AlphabetKeyListener is made on each switch; its accepted set is read from
			// resources on demand.
			text.setKeyListener(new AlphabetKeyListener());
			imm.showSoftInput(text, 0);
		}
	}

	public void showNumberKeyboard(EditText text) {
		// The digit listener is set before the keyboard is requested, so the keyboard opens in
		// number mode.
		text.setKeyListener(new PhoneKeyListener());
		text.setImeOptions(EditorInfo.IME_ACTION_NONE);
		InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(text, 0);
	}

	// инициализация выбранного адреса предыдущими значениями из BaseActivity
	public void initSelection() {
		// Needs onAttach to have run; before that both references are null and the method returns
		// without doing anything.
		if (activity==null) return;
		if (mainActivity==null) return;
		// searchAddress is rebuilt on every call, and the host map's name is used as both its name
		// and its area, so every later search is scoped by that name.
		baseAddress = mainActivity.selectedMap;
		searchAddress = new AddressRecord();
		if (baseAddress!=null) {
			searchAddress.name = baseAddress.name;
			searchAddress.area = baseAddress.name;
		} else {
			searchAddress.name = null;
			searchAddress.area = null;
		}
		// A city already chosen in this instance is kept; otherwise the saved city id is looked up
		// with the Saved limit, and when no id was saved the first result of findTopCity is used.
		if (selectedCity == null) {
			// будем пытаться иcпользовать сохранённый город
			if (appSettings==null) {
				appSettings = AppSettings.getInstance(activity);
			}

			// The null test runs before TextUtils.isEmpty, which also treats null as empty.
			if (appSettings.savedCityId != null && !TextUtils.isEmpty(appSettings.savedCityId)) {
				// будем пробовать извлекать сохранённый город
				try {
					ArrayList<AddressRecord> records = PlaceSearch.searchAddresses(mainActivity, mainActivity.getDataFile(), searchAddress.area, SearchType.City, SearchLimit.Saved, mainActivity.mapLanguage, 0, appSettings.savedCityId);
					// если такой имеется
					if (records.size() == 1) {
						selectedCity = new AddressRecord();
						selectedCity.id = records.get(0).id;
						selectedCity.name = records.get(0).name;
						selectedCity.area = records.get(0).group;
						selectedCity.latitude = records.get(0).latitude;
						selectedCity.longitude = records.get(0).longitude;
					}
				} catch (Exception ex) {

				}

			} else {
				// попробуем использовать первый в списке
				ArrayList<AddressRecord> records = PlaceSearch.findTopCity(mainActivity.getDataFile(), searchAddress.area, mainActivity.mapLanguage);
				// An empty result leaves selectedCity null.
				if (records.size() > 0) selectedCity = records.get(0);
			}
		}
		// установим заголовки
		searchFrame.setToMap(searchFrame.toMapLabel(1));		// установим надпись на map-кнопке
		searchFrame.setClear(searchFrame.clearLabel(1));		// установим надпись на clear-кнопке
		// Fields 0, 1 and 2 are city, street and building, matching the setFieldText calls in the
		// tap handlers.
		if (selectedCity!=null)			searchFrame.setFieldText(0, selectedCity.name, true);
		if (selectedStreet!=null)		searchFrame.setFieldText(1, selectedStreet.name, true);
		if (selectedBuilding!=null)		searchFrame.setFieldText(2, selectedBuilding.name, true);
		// выведем доступные варианты выбора для восстановленных позиций
		if (selectedCity!=null && selectedStreet!=null) {
			if (PlaceSearch.hasBuildings(mainActivity.getDataFile(), searchAddress.area, selectedStreet.id)) loadBuildings();
			else loadStreets();
		} else if (selectedCity!=null && selectedStreet==null){
			if (!PlaceSearch.hasStreets(mainActivity.getDataFile(), searchAddress.area, (int)selectedCity.id))	loadCities();
			else loadStreets();
		}
	}

	// функция сброса выбора строк адресов на передней панели
	public void clearSelection() {
		// Resets only the deepest chosen level. With a city and a street, the street branch drops
		// the street, clears the last header field and reloads the city list; with only a city,
		// every level and the whole header are cleared and the city column is shown; with a
		// building, only the building is dropped. With nothing chosen no branch runs.
		if ((selectedBuilding ==null) && (selectedStreet ==null) && (selectedCity !=null)) {
			// сброс города
			if (citySearch != null) citySearch.setText("");
			selectedBuilding = null;
			if (buildingItems!=null) {
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(mainActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
			}
			selectedStreet = null;
			if (streetItems!=null) {
				streetItems.clear();
				streetAdapter = new AddressAdapter(mainActivity, streetItems);
				streetList.setAdapter(streetAdapter);
			}
			selectedCity = null;
			// clearAll empties every header field, while the other two branches use clearLast for
			// a single field.
			searchFrame.clearAll();
			showCityLayout();
		} else if ((selectedBuilding ==null) && (selectedStreet !=null)) {
			// сброс улицы
			if (streetSearch!=null) streetSearch.setText("");
			selectedBuilding = null;
			if (buildingItems!=null) {
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(mainActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
			}
			selectedStreet = null;
			if (streetItems!=null) {
				streetItems.clear();
				streetAdapter = new AddressAdapter(mainActivity, streetItems);
				streetList.setAdapter(streetAdapter);
			}
			searchFrame.clearLast();
			loadCities();
		} else if (selectedBuilding !=null) {
			// сброс здания
			if (buildingSearch!=null) buildingSearch.setText("");
			selectedBuilding = null;
			if (buildingItems!=null) {
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(mainActivity, buildingItems);
				buildingList.setAdapter(buildingAdapter);
			}
			searchFrame.clearLast();
			showStreetLayout();
		}
	}

	// функция завершения выбора строк адресов на передней панели
	public void confirmSelection() {
		// Finishes with whatever levels are set, in the same hide, save, notify, clear and go-back
		// order as the tap handlers.
		View view = mainActivity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// The selection is persisted before the map listener sees it; an empty one is not kept.
		if (selectedCity != null) saveSelection();

		// The listener is called even when all three levels are null.
		mapListener.onAddressSelected(searchAddress, selectedCity, selectedStreet, selectedBuilding);	// рисуем на карте выбранную точку
		clearSearchFields();
		listener.onBackRequested();
	}

	/**
	 * Same effect as confirmSelection: the current choice is kept and handed to the map rather
	 * than discarded.
	 */
	public void resetSearch() { confirmSelection(); }

	/**
	 * start is called only when the spinner is not already running; the same guard is used for the
	 * street and building spinners.
	 */
	public void showCityProgress() {
		if (cityProgress!=null)
			if (!cityProgress.isRunning())
				cityProgress.start();
	}

	public void showStreetProgress() {
		if (streetProgress!=null)
			if (!streetProgress.isRunning())
				streetProgress.start();
	}

	public void showBuildingProgress() {
		if (buildingProgress!=null)
			if (!buildingProgress.isRunning())
				buildingProgress.start();
	}

	/**
	 * Stops all three spinners at once; each load method calls this after its try block, so they
	 * stop even when a query throws an Exception.
	 */
	public void hideProgressBars() {
		if (cityProgress!=null) cityProgress.stop();
		if (streetProgress!=null) streetProgress.stop();
		if (buildingProgress!=null) buildingProgress.stop();
	}

	/**
	 * Adds nothing beyond the base class; views and selection are set up in onCreateView and
	 * onActivityCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Flat list adapter for the sticky-header list view: every row reports header id 0 and a blank
	 * header view, so all rows share one empty header. Rows are inflated from the parent's
	 * context.
	 */
	private class AddressAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private List<AddressItem> items;

		public AddressAdapter(Context context, List<AddressItem> items) {
			this.items = items;
		}

		/**
		 * List.get throws IndexOutOfBoundsException for a position outside the list.
		 */
		public final AddressItem itemAt(int position) {
			return items.get(position);
		}

		@Override
		public final AddressItem getItem(int index) {
			return itemAt(index);
		}

		@Override
		public View getHeaderView(int i, View view, ViewGroup parents) {
			return new View(parents.getContext());
		}

		@Override
		public long getHeaderId(int i) {
			return 0;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Row ids are positions, not record ids; the record id is AddressItem.itemId.
		 */
		@Override
		public final long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService
							(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(ResourceLookup.layout("address_listview_row"), parent, false);
				}
				AddressItem item = items.get(position);
				if (item != null) {
					TextView textView = (TextView) convertView.findViewById(ResourceLookup.id("textView_item"));
					textView.setText(item.label);
				}
			} catch (ResourceLookup.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}	// class AddressAdapter


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		mainActivity = (BaseActivity) activity;
		try {
			this.mapListener = (MapListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMapListener");
		}
		try {
			this.listener = (AddressListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AddressFragmentListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		appSettings = AppSettings.getInstance(activity);
		// The page is made when the search page is first shown, after the map's search button has
		// asked the pages to refresh, so it fills itself here.
		initSelection();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		Logger.log("AddressFragment.onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		Logger.log("AddressFragment.onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}	// class AddressFragment
