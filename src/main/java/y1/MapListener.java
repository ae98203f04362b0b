package y1;

import app.mapsearch.AddressRecord;

/**
 * Implemented by the host activity: search and map events that the map page must follow.
 */
public interface MapListener {
	void onAddressSelected(AddressRecord map, AddressRecord city, AddressRecord street, AddressRecord building);

	void onStreetSearchReset();

	void onStreetSearchCleared();

	void onOverlaysChanged();

	void onBoundsChanged(AddressRecord tl, AddressRecord tr, AddressRecord bl, AddressRecord br);

	void onMapResetRequested();

	void onMapVisibilityChanged(boolean isMapVisible);
}
