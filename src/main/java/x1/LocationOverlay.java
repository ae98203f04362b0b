/*
 * Draws a cursor bitmap at the last received location on a mapsforge map and keeps that location
 * current from Android's LocationManager. enable subscribes the overlay itself to GPS updates, and
 * also to network updates when useNetwork is set. Each fix is stored, may recenter the map,
 * triggers a redraw and is passed on to the activity. Satellite counts come from a GnssStatus
 * callback that is registered only through setGpsInfoVisible, with the fix's extras as a fallback.
 * disable and destroy undo the subscriptions, and destroy also forgets the location so nothing is
 * drawn.
 */
package x1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.MapViewPosition;
import org.prirerel.mapyourtown.maps.BaseActivity;

/**
 * Map layer drawing the cursor at the device location, fed by the LocationManager; forwards fixes to the activity.
 */
@SuppressLint("MissingPermission")
public class LocationOverlay extends Layer implements LocationListener {

	public interface LocationCallbackListener {
		void onLocationChanged(Location location);

		void onProviderDisabled(String provider);

		void onProviderEnabled(String provider);
	}

	private final BaseActivity activity;
	private final MapViewPosition mapViewPosition;
	private final Bitmap cursor;
	private final boolean useNetwork;
	private final LocationManager locationManager;
	/**
	 * When true, every fix recenters the map; centerAtFirstFix does this for one fix only.
	 */
	private boolean centered;
	private boolean centerAtFirstFix;
	private float heading;
	private long refreshInterval;
	private Location location;
	private GnssStatus gnssStatus;
	/**
	 * Tracks whether gnssCallback is registered, so setGpsInfoVisible never registers or
	 * unregisters it twice.
	 */
	private boolean gnssListening;
	private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			gnssStatus = status;
		}
	};

	public LocationOverlay(BaseActivity activity, MapViewPosition mapViewPosition, Bitmap cursor, boolean useNetwork, boolean centered) {
		this.activity = activity;
		this.mapViewPosition = mapViewPosition;
		this.cursor = cursor;
		this.useNetwork = useNetwork;
		this.centered = centered;
		this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setHeading(float heading) {
		this.heading = heading;
		requestRedraw();
	}

	/** Minimum time between location updates in milliseconds; applies from the next enable. */
	public void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
	}

	/**
	 * Removes any earlier request first, so a repeated enable starts afresh with the current
	 * refreshInterval; a minDistance of 0 means fixes are not filtered by the distance moved, and
	 * callbacks run on the main looper.
	 */
	public void enable(boolean centerAtFirstFix) {
		this.centerAtFirstFix = centerAtFirstFix;
		locationManager.removeUpdates(this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, refreshInterval, 0f, this, Looper.getMainLooper());
		if (useNetwork)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, refreshInterval, 0f, this, Looper.getMainLooper());
	}

	/**
	 * Also stops the satellite status callback.
	 */
	public void disable() {
		locationManager.removeUpdates(this);
		setGpsInfoVisible(false);
	}

	public void destroy() {
		disable();
		location = null;
	}

	/** Satellite status is listened to only while the GPS info is on screen. */
	public void setGpsInfoVisible(boolean visible) {
		if (visible && !gnssListening)
			locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
		else if (!visible && gnssListening)
			locationManager.unregisterGnssStatusCallback(gnssCallback);
		gnssListening = visible;
	}

	public boolean isGpsEnabled() {
		return isGpsAvailable();
	}

	public boolean isGpsAvailable() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkAvailable() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public Location getLastGpsLocation() {
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public Location getLastNetworkLocation() {
		return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Returns 0 before the first fix or after destroy, the same value a real fix at 0 degrees
	 * would give.
	 */
	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	/** Speed in km/h. */
	public int getSpeed() {
		// Location speed is in m/s, and times 3.6 gives km/h, so 10 m/s rounds to 36.
		return location == null ? 0 : Math.round(location.getSpeed() * 3.6f);
	}

	/** Accuracy radius of the last fix as text, "-" when unknown. */
	public String getQualityInfo() {
		// An accuracy of 4.6 m gives "± 5 m".
		return location == null || !location.hasAccuracy() ? "-" : "± " + Math.round(location.getAccuracy()) + " m";
	}

	/**
	 * Prefers the live satellite status; without it, this reads the satellites extra of the last
	 * fix, and Bundle.getInt gives 0 when that key is absent.
	 */
	public int getSatellitesTotal() {
		if (gnssStatus != null)
			return gnssStatus.getSatelliteCount();
		return location == null || location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
	}

	/**
	 * Without satellite status it cannot tell used satellites from seen ones and returns the
	 * total; otherwise it counts the entries marked usedInFix, for example 3 of 9.
	 */
	public int getSatellitesUsed() {
		if (gnssStatus == null)
			return getSatellitesTotal();
		int used = 0;
		for (int i = 0; i < gnssStatus.getSatelliteCount(); i++) {
			if (gnssStatus.usedInFix(i))
				used++;
		}
		return used;
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (location == null)
			return;
		// World size in pixels at this zoom; the location's absolute pixel position minus the
		// view's top-left point gives canvas coordinates.
		long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
		double x = MercatorProjection.longitudeToPixelX(location.getLongitude(), mapSize) - topLeftPoint.x;
		double y = MercatorProjection.latitudeToPixelY(location.getLatitude(), mapSize) - topLeftPoint.y;
		Matrix matrix = AndroidGraphicFactory.INSTANCE.createMatrix();
		// Shifts by half the bitmap size so the cursor's centre, not its corner, lands on the
		// location, then rotates it by heading degrees, converted to radians, about that centre.
		matrix.translate((float) x - cursor.getWidth() / 2f, (float) y - cursor.getHeight() / 2f);
		matrix.rotate((float) Math.toRadians(heading), cursor.getWidth() / 2f, cursor.getHeight() / 2f);
		canvas.drawBitmap(cursor, matrix);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix after enable(true) recenters once even when centered is false, because the
		// flag is cleared below on every fix.
		this.location = location;
		if (centered || centerAtFirstFix)
			mapViewPosition.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));
		centerAtFirstFix = false;
		requestRedraw();
		activity.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		activity.onProviderDisabled(provider);
		requestRedraw();
	}

	@Override
	public void onProviderEnabled(String provider) {
		activity.onProviderEnabled(provider);
		requestRedraw();
	}
}
