/*
 * Adds a Search menu to BaseActivity when the town's map entry is found in the data folder.
 * Picking it binds the map page's view, region layer, tile cache, display model and map file into
 * fields, then offers street or POI search in a dialog handled by SearchTypeClickListener. The
 * package-level helpers below all use those bound fields, so they only work after the menu has
 * been opened once.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.prirerel.mapyourtown.maps.BaseActivity;
import org.prirerel.mapyourtown.maps.ImprovedMapFragment;

import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import app.mapsearch.PoiType;
import app.mapsearch.SearchResultAdapter;

/**
 * The launcher: BaseActivity's map and search pages plus the classic search dialogs of the "Search" menu.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Item id that onOptionsItemSelected checks to tell its own item from the base class's items.
	 */
	static final int MENU_SEARCH = 1;

	AddressRecord selectedCity, selectedStreet, selectedBuilding, searchAddress;
	AddressRecord defaultLocation, currentRegion, previousRegion;
	boolean dialogShown, buildingDialogOpen, streetDialogOpen;
	AlertDialog buildingDialog, streetDialog, searchDialog;
	ArrayList<PoiType> poiTypes;
	int queryLength;

	// The map page's own objects, bound when the search menu opens.
	private ImprovedMapFragment mapPage;
	List<MapView> mapViews;
	MapView mapView;
	TileRendererLayer regionLayer;
	List<TileCache> tileCaches;
	DisplayModel displayModel;
	MapFile mapFile;
	Bitmap balloonBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The classic search works on the town's map entry; without a map folder there is none.
		if (getDataFile().isDirectory()) {
			// The first matching entry becomes the default, current and previous region all at
			// once.
			ArrayList<AddressRecord> maps = PlaceSearch.findMapEntries(getDataFile(), TownMapApplication.getTownName());
			if (maps.size() > 0)
				defaultLocation = currentRegion = previousRegion = maps.get(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without a map entry there is nothing to search, so the menu item is not added.
		if (defaultLocation != null)
			menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.Search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_SEARCH)
			return super.onOptionsItemSelected(item);
		// These lookups run on every menu pick, so the fields follow whatever map the page has
		// loaded at that moment.
		mapPage = (ImprovedMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		mapViews = mapPage.getMapViews();
		mapView = mapViews.get(0);
		regionLayer = mapPage.getMapLayer();
		// One-element list holding the layer's own cache, so purging it empties the tiles the map
		// view draws from.
		tileCaches = Collections.singletonList(regionLayer.getTileCache());
		displayModel = mapView.getModel().displayModel;
		mapFile = mapPage.getLoadedMapFile();
		String[] items = {getString(R.string.SearchStreet), getString(R.string.SearchPOI)};
		new AlertDialog.Builder(this).setTitle(R.string.Search).setItems(items, new SearchTypeClickListener(this, items)).show();
		return true;
	}

	TileRendererLayer createRegionLayer(MapFile file, TileCache cache, DisplayModel model, XmlRenderTheme theme, boolean hasAlpha, boolean isTransparent) {
		// The new layer is tied to the bound map view's position model, so it follows that view's
		// panning and zooming.
		TileRendererLayer layer = new TileRendererLayer(cache, file, mapView.getModel().mapViewPosition, hasAlpha, isTransparent, false, AndroidGraphicFactory.INSTANCE);
		layer.setDisplayModel(model);
		layer.setXmlRenderTheme(theme);
		return layer;
	}

	XmlRenderTheme getRenderTheme() {
		return mapPage.getRenderTheme();
	}

	// Tiles and POI types belong to the previous region's files.
	void clearCachedState() {
		// Index 0 is the only cache, since the list is built from a single layer.
		tileCaches.get(0).purge();
		// Dropping the list discards the previous region's POI types.
		poiTypes = null;
	}

	void refreshMapView() {
		mapView.getLayerManager().redrawLayers();
	}

	// Lists the POIs of one type, nearest to the map centre first; a pick shows it on the map page.
	void searchPoiType(int typeId) {
		LatLong centre = mapView.getModel().mapViewPosition.getCenter();
		// The box is the centre plus or minus 0.1 degrees, passed as north, south, east, west; for
		// example, a centre at 50.0, 14.4 gives latitudes 49.9 to 50.1 and longitudes 14.3 to
		// 14.5.
		final ArrayList<AddressRecord> pois = PlaceSearch.loadPoisByType(getDataFile(), centre.latitude, centre.longitude, currentRegion.name,
				getResources().getConfiguration().locale.getLanguage(), typeId, centre.latitude + 0.1, centre.latitude - 0.1, centre.longitude + 0.1, centre.longitude - 0.1);
		// Ascending by the distance each record carries from the search, so the nearest POI comes
		// first.
		Collections.sort(pois, (a, b) -> Double.compare(a.distance, b.distance));
		new AlertDialog.Builder(this).setAdapter(new SearchResultAdapter(this, pois), (dialog, which) -> {
			// The chosen POI's name and coordinates go to onLocationSelected, then onBackRequested
			// runs, the same pair the search pages call after a pick.
			onLocationSelected(pois.get(which).name, pois.get(which).latitude, pois.get(which).longitude);
			onBackRequested();
		}).show();
	}
}
