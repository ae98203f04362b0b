/*
 * Plain bean for one favourite place. AppSettings writes these six fields as JSON per map and
 * matches favourites by latitude and longitude alone, so two favourites at the same spot are
 * updated or removed together.
 */
package app.mapsearch;

/**
 * A favourite place on a map: comment, position, time added and marker colour.
 */
public class Favorite {
	private String mapName;
	private String comment;
	private double latitude;
	private double longitude;
	/**
	 * Kept as text and stored in the JSON unchanged.
	 */
	private String timestamp;
	private int colorIndex;

	public String getMapName() { return mapName; }
	public void setMapName(String mapName) { this.mapName = mapName; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
	public int getColorIndex() { return colorIndex; }
	public void setColorIndex(int colorIndex) { this.colorIndex = colorIndex; }
}
