package app.mapsearch;

/**
 * A POI category from the map database's Types table.
 */
public class PoiType {
	public int id;
	public String name;
	public String icon;
}
