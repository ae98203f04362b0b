package app.mapsearch;

/**
 * One place found in a map's database (city, street, building or POI), or a map entry.
 */
public class AddressRecord {
	public long id;
	public String name;
	public String group;
	public String area;
	public String region;
	public double latitude;
	public double longitude;
	public double distance;
}
