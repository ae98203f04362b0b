package z1;

/**
 * An address picked in the address search: city, street and building with their names, areas and positions.
 */
public class MapSelection {
	public String address;
	public boolean hasCity, hasStreet, hasBuilding;
	public long cityId, streetId, buildingId;
	public String cityName, streetName, buildingName, cityArea, streetArea, buildingArea;
	public double cityLatitude, cityLongitude, streetLatitude, streetLongitude, buildingLatitude, buildingLongitude;
}
