/*
 * Shows an offline vector map inside an Android fragment and lays user features over it: a
 * location cursor, favorites, point-to-point routes with turn balloons, distance measuring and
 * search results. The lifecycle drives it. onAttach binds the host activity and the density,
 * onCreateView inflates and wires the views, and onActivityCreated registers the map view's
 * position and layer manager and builds the tile cache. onStart then calls loadMap, which opens
 * the first map file found, adds the render layer and overlays, and starts loading the routing
 * graph in the background. Nearly every overlay goes into the first entry of layerManagers and
 * positions, so those lists must be filled before loadMap runs. Favorites persist through
 * AppSettings per map name; routes and measurements live only in fields.
 */
package org.prirerel.mapyourtown.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.fragment.app.Fragment;

import b2.DensityUtils;
import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.GPXEntry;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.mapyourtown.QuickPrefsActivity;
import org.prirerel.mapyourtown.TownMapApplication;
import org.prirerel.mapyourtown.map.RouteProfile;
import org.prirerel.views.STextView;
import org.prirerel.views.SmartProgressBar;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.util.MapViewPositionObserver;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

import a2.DrawerAdapter;
import a2.DrawerItem;
import c2.ConnectivityChecker;
import c2.Logger;
import e2.ListDialogAdapter;
import app.mapsearch.AddressRecord;
import app.mapsearch.AppSettings;
import app.mapsearch.BitmapUtils;
import app.mapsearch.Favorite;
import app.mapsearch.FavoriteAdapter;
import app.mapsearch.PermissionUtils;
import app.mapsearch.PlaceSearch;
import x1.LocationOverlay;

/**
 * A fragment class that shows a map.
 */
public class ImprovedMapFragment extends Fragment implements
		ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

	/**
	 * Log tag used when a route calculation reports errors.
	 */
	public static final String TAG = ImprovedMapFragment.class.getName();
	
	/**
	 * Container activity must implement this interface
	 */
	public interface MapFragmentListener {
		/**
		 * onAttach casts the host activity to this interface and fails with a ClassCastException
		 * if it does not implement it. The search button always calls onMapSelected and
		 * onPositionsChanged, in that order. The other three calls are made only when loadMap
		 * found at least one map.
		 */
		void onSearchTabRequested();
		void onPositionsChanged(ArrayList<MapViewPosition> positions);
		void onPoiResultsRefresh();
		void onMapSelected(AddressRecord map);
		void onStreetResultsRefresh();
	}

	/**
	 * Counts taps on the about dialog's launcher icon. Within this class it is only ever
	 * incremented.
	 */
	public int clickCount = 0;

	/**
	 * Number of map entries loadMap found for the town. A value of 0 makes ActivateMyPlace return
	 * at once and keeps the search button from requesting the search tab.
	 */
	private int  mapCount;
	/**
	 * a container for layer managers
	 */
	protected ArrayList<LayerManager> layerManagers = new ArrayList<LayerManager>();
	
	/**
	 * a container for map viewport positions
	 */
	protected ArrayList<MapViewPosition> positions = new ArrayList<MapViewPosition>();
	
	/**
	 * a list of mapviews
	 */
	protected ArrayList<MapView> mapViews = new ArrayList<MapView>();

	/**
	 * layer that displays the map content
	 */
	protected TileRendererLayer mapLayer;

	/**
	 * observer of updates to the map's position
	 */
	private MapViewPositionObserver positionObserver;

	/**
	 * Created once in onActivityCreated. It is purged at every loadMap and in onDestroy, so it
	 * must exist before the first onStart.
	 */
	protected TileCache tileCache;

	/**
	 * The map entry now shown. Its name keys the favorites stored in AppSettings and is compared
	 * with savedMapName when a position is restored. loadMap sets it to null until the new data
	 * store is open.
	 */
	protected AddressRecord currentMapInfo = null; // current map

	/**
	 * Solid line and arrow overlay of the latest route. A non-null routeLine is how
	 * refreshRouteLayers tells that there is a route to put back on the map.
	 */
	Polyline routeLine;
	Polyline routeDashLine;

	/**
	 * One marker per route instruction, placed at the first point of that instruction, built by
	 * createTurnMarkers.
	 */
	ArrayList<Marker> routeMarkers;

	/**
	 * Holds the favorites dialog. showFavorites replaces it with the AlertDialog returned by
	 * builder.show, so a list item click dismisses the dialog the user sees.
	 */
	private Dialog searchDialog = null;

	/**
	 * Long-press routing state. Both null means no route is pending. A set routeFrom with a null
	 * routeTo means a destination is awaited. Both set means a calculation is running. Both are
	 * cleared once the result arrives, whether it succeeded or failed.
	 */
	private LatLong routeFrom;
	private LatLong routeTo;

	/**
	 * Length of the favorites search text as typed, spaces included. The filter skips favorites
	 * whose comment is shorter than this.
	 */
	private int searchLength = 0;

	/**
	 * Wraps the single loaded map file. RETURN_ALL makes it hand back data from every store added,
	 * though only one is added here.
	 */
	private MultiMapDataStore dataStore;
	MapFile mapFile;
	/**
	 * loadGraph assigns graphHopper on its background thread and sets graphReady afterwards in
	 * onPostExecute on the UI thread. A true graphReady therefore means graphHopper has been
	 * assigned, and onMapLongPress checks this flag before calling calculateRoute.
	 */
	private GraphHopper graphHopper = null;
	private boolean graphReady = false;

	/**
	 * Latest known position. A latitude of exactly 0 is read as "no position yet" by
	 * ActivateMyPlace and loadMap, and setLocation writes 0 when it is given null.
	 */
	private double myLatitude;
	private double myLongitude;
	/**
	 * Last fix passed to setLocation. The share text, the accuracy check, the favorite distance
	 * and routing from the current position all read it.
	 */
	private Location lastLocation;

	/**
	 * Route kept after a successful calculation so refreshRouteLayers can rebuild the turn markers
	 * after the layers have been removed.
	 */
	PathWrapper lastRoute;

	/**
	 * Close button of the GPS info dialog, looked up in createGpsDialog.
	 */
	Button gpsExitButton;
	
	/**
	 * Builds a translucent blue-violet stroke, 8 px times the display density wide (16 px at
	 * density 2), through every point of the route. The caller adds it to the map.
	 */
	private Polyline createRouteLine(PathWrapper route) {

		final Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.argb(210, 113, 105, 252));
		paint.setStrokeWidth(myScale * 8f);
		
		Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
		List<LatLong> geoPoints = polyline.getLatLongs();
		
		PointList pointList = route.getPoints();
		   // Points are appended to the list returned by getLatLongs, which is how the polyline
		   // gets its geometry here. There is no separate setter call.
		   for(int i = 0; i < route.getPoints().getSize(); i++) {
			   geoPoints.add(new LatLong(pointList.getLatitude(i), pointList.getLongitude(i)));
		    }
		
		return polyline;
	}
	
	/**
	 * Measuring state. measurePoints stays null until the first tap in measure mode,
	 * measureDistance is the running sum in meters, the label marker sits at the last tap and the
	 * pin at the first. clearMeasure resets all five fields.
	 */
	Polyline measureLine = null;
	List<LatLong> measurePoints = null;
	double measureDistance = 0;
	Marker measureLabelMarker = null;
	Marker measurePinMarker = null;
	
	/**
	 * Shared preferences.
	 */
	protected SharedPreferences preferences;
	
	/**
	 * Display density read in onAttach. It scales stroke widths and arrow sizes so routes keep the
	 * same physical size on any screen.
	 */
	private float myScale;
	
	/**
	 * Marker representing the start of route
	 */
	Marker startMarker;

	/**
	 * Marker representing the end of route
	 */
	Marker endMarker;

	/**
	 * Marker representing a balloon message
	 */
	Marker balloonMarker = null;

	/**
	 * The "don't show again" box of the routing disclaimer. It is kept in a field so the OK
	 * handler can read it after the dialog is built.
	 */
	CheckBox skipCheckBox = null;

	/**
	 * Marker representing the wait operation on the route calculation
	 */
	Marker waitMarker;

	/**
	 * Selected route profile
	 */
	RouteProfile routeProfile = RouteProfile.CAR;
	
	/**
	 * True while measure mode is on. The map layer sends every tap to addMeasurePoint, which
	 * ignores taps while this flag is false.
	 */
	boolean measuring = false;
	
	/**
	 * Toggles measure mode. Both the measure button and the clear button call this method.
	 * Switching on only swaps which of the two buttons is visible. Switching off goes through
	 * clearMeasure, which removes the overlays, restores the buttons and resets the measurement.
	 */
	public void ActivateMeasure(View view) {
		if (!this.measuring) {
			this.measuring = true;
			if (measureButton != null) {
				measureButton.setVisibility(View.GONE);
			}
			if (measureClearButton != null) {
				measureClearButton.setVisibility(View.VISIBLE);
			}
		} else {
			this.measuring = false;
			clearMeasure();
		}
	}

	/**
	 * Centers the map on the user's position in four checks: at least one map is loaded, location
	 * permission is granted, GPS is enabled, and a position is known. Each failed check shows a
	 * dialog or toast and stops.
	 */
	public void ActivateMyPlace(View view) throws ResourceNotFoundException {
		if (this.mapCount == 0) {
			return;
		}

		// Without permission an explanation dialog is shown, and its accept button asks for
		// location permission through PermissionUtils with request code 1. Any exception, such as
		// a missing resource, is swallowed, so the dialog simply does not appear.
		if (!PermissionUtils.hasLocationPermission(this.baseActivity)) {
			try {
				AlertDialog.Builder dialogPermissions = new AlertDialog.Builder(this.baseActivity);
				String message = getResources().getString(ResourceLookup.getStringId("undefined_location")) + "\n" + getResources().getString(ResourceLookup.getStringId("app_name")) + " " + getResources().getString(ResourceLookup.getStringId("onboarding_detail_permissions_title")) + "\n - " + getResources().getString(ResourceLookup.getStringId("onboarding_detail_permissions_location_title"));
				dialogPermissions.setIcon(ResourceLookup.getDrawableId("smartmaps")).setTitle(ResourceLookup.getStringId("onboarding_storage_permissions_title")).setMessage(message).setPositiveButton(ResourceLookup.getStringId("accept"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						PermissionUtils.requestLocationPermission(ImprovedMapFragment.this.activity, 1);
					}
				}).setNegativeButton(ResourceLookup.getStringId("cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				}).show();
			} catch (Exception e) {
			}
		}

		else {
			// loadMap builds the overlay only if permission existed at that time. Permission
			// granted later lands here, so the overlay is created on demand and added to the first
			// layer manager.
			if (this.locationOverlay == null) {
				locationOverlay = new LocationOverlay(this.baseActivity, positions.get(0), cursorBitmap, true, false);
				locationOverlay.setHeading(0F);
				locationOverlay.setRefreshInterval(0L);
				this.layerManagers.get(0).getLayers().add(locationOverlay);
				locationOverlay.enable(false);
			}
			boolean _gpsEnabled = false;
			if (locationOverlay != null)
				_gpsEnabled = locationOverlay.isGpsEnabled();
			// With GPS off the user is offered the system location settings. The method returns,
			// so the button must be pressed again after GPS is turned on.
			if (!_gpsEnabled) {
				String _title = null;
				String _message = null;
				String _positive = null;
				String _negative = null;
				try {
					_title = getResources().getString(ResourceLookup.getStringId("gps_not_enabled"));
					_message = getResources().getString(ResourceLookup.getStringId("gps_not_enabled_info"));
					_positive = getResources().getString(ResourceLookup.getStringId("Settings"));
					_negative = getResources().getString(ResourceLookup.getStringId("Cancel"));
				} catch (ResourceNotFoundException e1) {
					e1.printStackTrace();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				builder.setIcon(getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName())).setTitle(_title).setMessage(_message).setPositiveButton(_positive, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(i, 0);
					}
				}).setNegativeButton(_negative, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing.
					}
				}).show();
				return;
			}

			// No position has arrived yet, because latitude 0 marks an unknown position. A toast
			// says so and nothing moves.
			if (this.myLatitude == 0) {
				try {
					Toast.makeText(this.activity, ResourceLookup.getStringId("Position_not_yet_known"), Toast.LENGTH_LONG).show();
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				return;
			}

			if (locationOverlay == null) {
				Drawable drawable = null;
				try {
					drawable = getResources().getDrawable(ResourceLookup.getDrawableId("follow_cursor"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				if (drawable != null) {
					cursorBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
				}

				if (cursorBitmap == null)
					return;

				locationOverlay = new LocationOverlay(this.baseActivity, positions.get(0), cursorBitmap, true, false);
				locationOverlay.setHeading(0F);
				locationOverlay.setRefreshInterval(0L);
				this.layerManagers.get(0).getLayers().add(locationOverlay);
				locationOverlay.enable(false);
			}

			LatLong p = new LatLong(myLatitude, myLongitude);
			// Zoom level 18 is used when jumping to the user's own position, both here and in
			// loadMap.
			MapPosition mp = new MapPosition(p, (byte) 18);

			// The position is tested against the bounding box of the data store now rendered.
			// Outside it, the outside-map dialog is shown instead of moving the view.
			if (!mapLayer.getMapDataStore().boundingBox().contains(p)) {
				// Position is outside the loaded map.
				MapFileInfo info = this.mapFile.getMapFileInfo();
				showOutsideMapDialog(info);
			} else {
				mapView.getModel().mapViewPosition.setMapPosition(mp);

			}
			// The "is_center_position" preference turns on following the cursor once the map has
			// been centered.
			if (preferences != null && preferences.getBoolean("is_center_position", false)) {
				// Start autocentering.
				locationOverlay.setCentered(true);
			}
		}

	}

	/**
	 * Opens the navigation drawer.
	 */
	private ImageView drawerButton;

	/**
	 * Zoom in button.
	 */
	private ImageView zoomInButton;

	/**
	 * Zoom out button.
	 */
	private ImageView zoomOutButton;

	/**
	 * My Place button
	 */
	private ImageButton myPlaceButton;

	/**
	 * Measure button
	 */
	private ImageButton measureButton;

	/**
	 * Info button
	 */
	private ImageButton infoButton;

	/**
	 * Drawer items.
	 */
	private String[] drawerItems;
	/**
	 * Read in onCreateView for the drawer icons and recycled there right after its resource ids
	 * are taken.
	 */
	private TypedArray drawerIcons;
	/**
	 * Navigation drawer list; its click handler is DrawerItemClickListener.
	 */
	private ListView drawerList;
	private ArrayList<DrawerItem> drawerEntries; // stores the item entries
	private DrawerAdapter drawerAdapter;

	/**
	 * Kept in a field so the exit button's listener can dismiss it.
	 */
	private Dialog aboutDialog;
	
	/**
	 * Progress indicator.
	 * 
	 */
	private SmartProgressBar progressBar;

	/**
	 * DrawerLayout holding the navigation menu.
	 * 
	 */
	private DrawerLayout drawerLayout;

	/**
	 * The actual map view.
	 * 
	 */
	private MapView mapView;

	/**
	 * Toggles the navigation drawer.
	 * 
	 */
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Image representing the Cursor position and move.
	 * 
	 */
	private Bitmap cursorBitmap;

	/**
	 * Shared by every builder of text or icon markers. Each call replaces it with the newest
	 * bitmap and takes an extra reference on it, so each marker holds its own bitmap and the field
	 * only names the most recent one.
	 */
	private Bitmap markerBitmap;

	/**
	 * Button to open search.
	 * 
	 */
	private ImageButton searchButton;
	/**
	 * Shown only while measuring. It replaces the measure button and ends measure mode when
	 * tapped.
	 */
	private ImageButton measureClearButton;

	/**
	 * Name of the directory containing the map file.
	 * 
	 */
	private String mapDir;

	/**
	 * Obtained lazily in onAttach, onActivityCreated, loadMap and getMapDir with the same null
	 * check, so whichever runs first creates it.
	 */
	private AppSettings appSettings;
	/**
	 * Favorites of the current map, reloaded from AppSettings when the favorites list opens and
	 * after a deletion.
	 */
	private List<Favorite> allFavorites;
	/**
	 * The part of allFavorites that the list shows. The search filter rebuilds it, and list
	 * positions index into it.
	 */
	private ArrayList<Favorite> filteredFavorites;
	/**
	 * Favorite chosen in a marker's tap handler. The dialog's OK, share and delete buttons read
	 * this field when they are pressed.
	 */
	private Favorite selectedFavorite;
	/**
	 * Marker that opened the favorite dialog. The OK button removes it before adding the updated
	 * marker.
	 */
	private Marker selectedFavoriteMarker;

	/**
	 * Created and acquired in loadMap when the keep-screen-on preference is set. It is released
	 * when that preference is off, in onStop and in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * onPause stores the view position and map name here. loadMap restores the position only if
	 * the same map is loaded again, then clears it. While it is non-null, loadMap neither jumps to
	 * the user's position nor centers the map.
	 */
	private MapPosition savedPosition;
	private String savedMapName;
	
	/**
	 * Created in setupBanner only when the app is not purchased and a connection exists. Otherwise
	 * it stays null, and every lifecycle call on it checks for that.
	 */
	private AdView adViewInstance = null;

	/**
	 * The same object as activity, cast to BaseActivity in onAttach. It supplies mapLanguage and
	 * ensurePurchased.
	 */
	private BaseActivity baseActivity;

	/**
	 * Exists only once location permission is granted, created by loadMap or ActivateMyPlace. Most
	 * callers check it for null.
	 */
	private LocationOverlay locationOverlay;

	/**
	 * Built by createGpsDialog in onActivityCreated. The six text views below are looked up in its
	 * layout and filled by updateGpsInfo.
	 */
	private Dialog gpsDialog;

	private TextView latitudeText;

	private TextView longitudeText;

	private TextView qualityText;

	private TextView satsTotalText;

	private TextView satsUsedText;

	private TextView speedText;

	/**
	 * Host activity set in onAttach. Dialogs, toasts and views are created with it.
	 */
	private Activity activity;

	/**
	 * Host callbacks, set in onAttach, used by the search button.
	 */
	private MapFragmentListener listener;

	/**
	 * Route icon resource ids, looked up the first time the route menu entry is chosen. While they
	 * are 0, refreshRouteLayers does not rebuild the start and end markers.
	 */
	int endIconRes = 0;
	int startIconRes = 0;
	int waitIconRes = 0;
	
	/**
	 * The render layer is subclassed to take user input. Long presses open the route and favorite
	 * menu, and taps go to the measuring code. onTap returns true, so the map layer consumes every
	 * tap that reaches it; marker layers above it see taps first.
	 */
	private TileRendererLayer createRenderLayer(TileCache tileCache, MapViewPosition mapViewPosition, MultiMapDataStore mapDataStore, XmlRenderTheme renderTheme, boolean hasAlpha, boolean isTransparent) {
		TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore, mapViewPosition, hasAlpha, isTransparent, false, AndroidGraphicFactory.INSTANCE) {

			@Override
			public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point topLeftPoint) {
				return ImprovedMapFragment.this.onMapLongPress(tapLatLong, thisXY, topLeftPoint);
			}

			@Override
			public boolean onTap(LatLong tapLatLong, Point thisXY, Point topLeftPoint) {
				ImprovedMapFragment.this.addMeasurePoint(tapLatLong);
				return true;
			}
		};

		tileRendererLayer.setXmlRenderTheme(renderTheme);
		return tileRendererLayer;

	}

	/**
	 * Counts as accurate only when a network or GPS provider is available and the last fix reports
	 * an accuracy above 0 and at most 50 m. For example 30 m passes, 60 m fails, and 0 is read as
	 * unknown and fails. It needs locationOverlay to exist.
	 */
	private boolean isGpsAccurate() {
		boolean fix = false;
		if (locationOverlay.isNetworkAvailable() || locationOverlay.isGpsAvailable()) {
			if (lastLocation != null && lastLocation.getAccuracy() != 0 && lastLocation.getAccuracy() <= 50) {
				fix = true;
			}
		}
		return fix;
	}

	/**
	 * The share button is visible only while isGpsAccurate holds. It is hidden, but keeps its
	 * layout space, otherwise.
	 */
	private void updateInfoButton() {

		if (isGpsAccurate()) {

			if (infoButton == null)
				return;
			infoButton.setVisibility(View.VISIBLE);

		} else {

			if (infoButton == null)
				return;
			infoButton.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Called from loadGraph's onPostExecute on the UI thread, after graphHopper has been assigned.
	 */
	private void markGraphReady() {
		this.graphReady = true;
	}

	/**
	 * Arrow head pointing along +x with a notched back, used as the dash stamp of the route
	 * arrows. With length 16 and height 12 the outline runs (0,-6), (16,0), (0,6), (3,0) and
	 * closes.
	 */
	static Path createArrowPath(float length, float height) {
		Path path = new Path();

		path.moveTo(0, -height / 2);
		path.lineTo(length, 0);
		path.lineTo(0, height / 2);
		path.lineTo(0 + (height / 4), 0);
		path.close();

		return path;
	}

	/**
	 * Returns a clickable color swatch whose tag holds the chosen color index, starting at 1
	 * (blue). Tapping it opens a picker of eight colors; picking one sets the swatch image and the
	 * tag 1 to 8. Callers read the tag as an Integer and store it as the favorite's color index.
	 */
	private ImageView createColorIcon() {

		final ImageView imageView = new ImageView(this.activity);
		try {
			imageView.setImageResource(ResourceLookup.getDrawableId("fav_blue"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		imageView.setClickable(true);

		// The picker dialog is built anew on each tap, so nothing from an earlier pick is kept.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog dialog;
				// On newer platforms the dialog uses the light Material alert style; older ones
				// get the default dialog style.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					dialog = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
				else
					dialog = new Dialog(activity);
				LinearLayout linearLayout = new LinearLayout(activity);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout linearLayout1 = new LinearLayout(activity);
				linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout1.setGravity(Gravity.CENTER);
				linearLayout1.setPadding(10, 10, 10, 10);

				ImageView imageView1 = new ImageView(activity);
				// Each option gets weight 1, so the four options in a row share its width equally.
				imageView1.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				try {
					imageView1.setImageResource(ResourceLookup.getDrawableId("fav_blue_pr"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				imageView1.setClickable(true);
				imageView1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							imageView.setImageResource(ResourceLookup.getDrawableId("fav_blue"));
							// The index set here must match the switch in createFavoriteMarker: 1
							// blue, 2 brown, 3 green, 4 orange, 5 pink, 6 purple, 7 red, 8 yellow.
							// The picker shows the pressed-style drawables, while the swatch gets
							// the plain one.
							imageView.setTag(1);
							dialog.dismiss();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}

					}

				});

				ImageView imageView2 = new ImageView(activity);
				try {
					imageView2.setImageResource(ResourceLookup.getDrawableId("fav_brown_pr"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				imageView2.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				imageView2.setClickable(true);
				imageView2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							imageView.setImageResource(ResourceLookup.getDrawableId("fav_brown"));
							imageView.setTag(2);
							dialog.dismiss();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

				ImageView imageView3 = new ImageView(activity);
				imageView3.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				try {
					imageView3.setImageResource(ResourceLookup.getDrawableId("fav_green_pr"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				imageView3.setClickable(true);
				imageView3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							imageView.setImageResource(ResourceLookup.getDrawableId("fav_green"));
							imageView.setTag(3);
							dialog.dismiss();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

				ImageView imageView4 = new ImageView(activity);
				imageView4.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				try {
					imageView4.setImageResource(ResourceLookup.getDrawableId("fav_orange_pr"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				imageView4.setClickable(true);
				imageView4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							imageView.setImageResource(ResourceLookup.getDrawableId("fav_orange"));
							imageView.setTag(4);
							dialog.dismiss();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

				// The first row holds indexes 1 to 4 and the second row indexes 5 to 8.
				linearLayout1.addView(imageView1);
				linearLayout1.addView(imageView2);
				linearLayout1.addView(imageView3);
				linearLayout1.addView(imageView4);

				LinearLayout linearLayout2 = new LinearLayout(activity);
				linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout2.setGravity(Gravity.CENTER);
				linearLayout2.setPadding(10, 10, 10, 10);

				ImageView imageView5 = new ImageView(activity);
				imageView5.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				try {
					imageView5.setImageResource(ResourceLookup.getDrawableId("fav_pink_pr"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				imageView5.setClickable(true);
				imageView5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							imageView.setImageResource(ResourceLookup.getDrawableId("fav_pink"));
							imageView.setTag(5);
							dialog.dismiss();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

				ImageView imageView6 = new ImageView(activity);
				try {
					imageView6.setImageResource(ResourceLookup.getDrawableId("fav_purple_pr"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				imageView6.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				imageView6.setClickable(true);
				imageView6.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							imageView.setImageResource(ResourceLookup.getDrawableId("fav_purple"));
							imageView.setTag(6);
							dialog.dismiss();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

				ImageView imageView7 = new ImageView(activity);
				imageView7.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				try {
					imageView7.setImageResource(ResourceLookup.getDrawableId("fav_red_pr"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				imageView7.setClickable(true);
				imageView7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							imageView.setImageResource(ResourceLookup.getDrawableId("fav_red"));
							imageView.setTag(7);
							dialog.dismiss();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

				ImageView imageView8 = new ImageView(activity);
				imageView8.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				try {
					imageView8.setImageResource(ResourceLookup.getDrawableId("fav_yellow_pr"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				imageView8.setClickable(true);
				imageView8.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							imageView.setImageResource(ResourceLookup.getDrawableId("fav_yellow"));
							imageView.setTag(8);
							dialog.dismiss();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

				linearLayout2.addView(imageView5);
				linearLayout2.addView(imageView6);
				linearLayout2.addView(imageView7);
				linearLayout2.addView(imageView8);

				try {
					dialog.setTitle(getResources().getString(ResourceLookup.getStringId("fv_color")));
				} catch (ResourceNotFoundException e1) {
					e1.printStackTrace();
				}

				linearLayout.addView(linearLayout1);
				linearLayout.addView(linearLayout2);

				dialog.setContentView(linearLayout);
				
				dialog.show();
			}
		});

		// Default color
		imageView.setTag(1);
		return imageView;
	}

	/**
	 * Takes every route overlay out of the first layer manager. Only routeLine, lastRoute and both
	 * end markers are set to null; routeDashLine, routeMarkers and waitMarker keep their
	 * references.
	 */
	private void removeRouteLayers() {
		if (startMarker != null)
			this.layerManagers.get(0).getLayers().remove(startMarker);
		if (endMarker != null)
			this.layerManagers.get(0).getLayers().remove(endMarker);
		if (routeDashLine != null)
			this.layerManagers.get(0).getLayers().remove(routeDashLine);
		if (routeLine != null)
			this.layerManagers.get(0).getLayers().remove(routeLine);
		if (routeMarkers != null) {
			for (int i = 0; i < routeMarkers.size(); i++) {
				this.layerManagers.get(0).getLayers().remove(routeMarkers.get(i));
			}
		}
		if (waitMarker != null)
			this.layerManagers.get(0).getLayers().remove(waitMarker);
		// A removed route is not rebuilt on the next start.
		routeLine = null;
		lastRoute = null;
		startMarker = null;
		endMarker = null;
	}

	/**
	 * Copies latitude, longitude, speed, fix quality and satellite counts from the overlay into
	 * the GPS dialog. Coordinates use six decimals in the default locale, so the separator may be
	 * a comma. Any exception, such as a text view not found in the layout, leaves the rest
	 * unfilled.
	 */
	private void updateGpsInfo() {
		try {
			if (locationOverlay != null) {
				double latitude = locationOverlay.getLatitude();
				double longitude = locationOverlay.getLongitude();
				int speed = locationOverlay.getSpeed();
				latitudeText.setText(String.format("%.6f", latitude));
				longitudeText.setText(String.format("%.6f", longitude));
				try {
					String speedUnit = getResources().getString(ResourceLookup.getStringId("gpsinfo_Speed_Meter"));
					speedText.setText(speed + " " + speedUnit);
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				qualityText.setText(locationOverlay.getQualityInfo());
				satsTotalText.setText(Integer.toString(locationOverlay.getSatellitesTotal()));
				satsUsedText.setText(Integer.toString(locationOverlay.getSatellitesUsed()));
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Builds a share message with the coordinates and a map link from lastLocation. lastLocation
	 * must be non-null. Both callers catch every exception, so without a fix the share silently
	 * does nothing.
	 */
	private String buildShareText() {

		String _sendto = null;
		String _SendBy = null;
		String _AppName = null;
		String _Latitude = null;
		String _Longitude = null;

		try {
			_sendto = getResources().getString(ResourceLookup.getStringId("GetLocation1"));
			_SendBy = getResources().getString(ResourceLookup.getStringId("sendBy"));
			_AppName = getResources().getString(ResourceLookup.getStringId("app_name"));
			_Latitude = getResources().getString(ResourceLookup.getStringId("gpsinfo_Latitude"));
			_Longitude = getResources().getString(ResourceLookup.getStringId("gpsinfo_Longitude"));
		} catch (ResourceNotFoundException e1) {
			e1.printStackTrace();
		}

		DecimalFormat df = new DecimalFormat("#.######");
		// "#.######" keeps up to six decimals and drops trailing zeros. In locales with a decimal
		// comma the output is rewritten with a dot so the link stays valid, for example 48,137154
		// becomes 48.137154.
		return _sendto + " \n" + "\n" + " " + _Latitude + " " + df.format(lastLocation.getLatitude()).replace(",", ".") + "\n" + "\n" + " " + _Longitude + " " + df.format(lastLocation.getLongitude()).replace(",", ".") + "\n" + "\n" + " " + "http://www.openstreetmap.org/?mlat=" + df.format(lastLocation.getLatitude()).replace(",", ".") + "&mlon=" + df.format(lastLocation.getLongitude()).replace(",", ".") + "#map=18/" + df.format(lastLocation.getLatitude()).replace(",", ".") + "/" + df.format(lastLocation.getLongitude()).replace(",", ".") + "\n" + "\n" + " " + _SendBy + " " + _AppName;

	}

	/**
	 * Shown when the user's position lies outside the loaded map. The list offers sharing the
	 * position (outsideLocation3) or showing the map (outsideLocation4). Branches compare the
	 * tapped text with freshly read resource strings, not with the index.
	 */
	private void showOutsideMapDialog(final MapFileInfo info) throws ResourceNotFoundException {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		final String[] items = { getResources().getString(ResourceLookup.getStringId("outsideLocation3")), getResources().getString(ResourceLookup.getStringId("outsideLocation4")) };
		builder.setTitle(getResources().getString(ResourceLookup.getStringId("outsideLocation1")));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				try {

					if (items[pos].equals(getResources().getString(ResourceLookup.getStringId("outsideLocation2")))) {
						// Need more maps: open the store page.
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("market://details?id=com.example.placeholder"));
							startActivity(i);
						} catch (Exception x) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.placeholder"));
							startActivity(i);
						}
					}

					if (items[pos].equals(getResources().getString(ResourceLookup.getStringId("outsideLocation3")))) {

						try {
							shareText(getResources().getString(ResourceLookup.getStringId("SendSimpleEmail")), buildShareText());
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {

						}
					}

					if (items[pos].equals(getResources().getString(ResourceLookup.getStringId("outsideLocation4")))) {
						// Show me the map
						centerOnMap(info);
					}

				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		builder.show();
	}

	/**
	 * Puts route overlays back after the layers were cleared, but only when routeLine is set.
	 * Start and end markers are rebuilt at their old positions, and turn markers come from
	 * lastRoute.
	 */
	private void refreshRouteLayers() {

		if (routeLine != null) {

			// The lines go through mapView's layer manager. That is the same object as
			// layerManagers.get(0), since collectLayerManagers only adds the managers of the views
			// in mapViews and setupMapView adds just this one.
			mapView.getLayerManager().getLayers().add(routeLine);
			mapView.getLayerManager().getLayers().add(routeDashLine);

			if (startIconRes != 0) {

				// A new marker is built at the old marker's position. The old object may have been
				// destroyed by removeAllLayers when the fragment last stopped.
				if (startMarker != null) {
					this.layerManagers.get(0).getLayers().remove(startMarker);
					startMarker = createIconMarker(startMarker.getLatLong(), startIconRes);
					if (startMarker != null)
						this.layerManagers.get(0).getLayers().add(startMarker);

				}

			}

			if (endIconRes != 0) {

				if (endMarker != null) {
					this.layerManagers.get(0).getLayers().remove(endMarker);
					endMarker = createIconMarker(endMarker.getLatLong(), endIconRes);
					if (endMarker != null)
						this.layerManagers.get(0).getLayers().add(endMarker);

				}

			}

			// Old turn markers are removed first, so calling this twice does not stack duplicate
			// markers.
			if (routeMarkers != null) {
				for (int i = 0; i < routeMarkers.size(); i++) {
					this.layerManagers.get(0).getLayers().remove(routeMarkers.get(i));
				}
			}

			if (lastRoute != null) {

				routeMarkers = createTurnMarkers(lastRoute);
				if (routeMarkers.size() > 0) {
					// Markers to display to the map
					for (int i = 0; i < routeMarkers.size(); i++) {
						this.layerManagers.get(0).getLayers().add(routeMarkers.get(i));
					}
				}

			}

		}
	}

	/**
	 * Picks where to look when there is no usable position. A saved position wins. Otherwise, if
	 * exactly one top city is found, the view goes there at zoom 17; with zero or several results
	 * it goes to the map's bounding-box center at zoom 17. Any exception, such as a null
	 * currentMapInfo, leaves the view where it is.
	 */
	private void centerOnMap(MapFileInfo info) {
		try {

			if (savedPosition != null) {
				mapView.getModel().mapViewPosition.setMapPosition(savedPosition);
			} else {

				ArrayList<AddressRecord> results = PlaceSearch.findTopCity(getMapDir(), currentMapInfo.name, baseActivity.mapLanguage);

				if (results.size() == 1) {
					MapPosition mapPosition = new MapPosition(new LatLong(results.get(0).latitude, results.get(0).longitude), (byte) 17);
					mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
				} else {
					MapPosition mapPosition = new MapPosition(info.boundingBox.getCenterPoint(), (byte) 17);
					mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
				}

			}
		} catch (Exception e) {
		}

	}

	/**
	 * The banner's ad unit id comes from a string resource looked up by name.
	 */
	private final String getBannerAdUnitId() throws ResourceNotFoundException {
		return getResources().getString(ResourceLookup.getStringId("adUnitIdBanner"));
	}

	/**
	 * Shares the current location.
	 * 
	 * @param view
	 */
	public void shareLocation(View view) {
		try {

			shareText(getResources().getString(ResourceLookup.getStringId("SendSimpleEmail")), buildShareText());
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}
	}

	/**
	 * Adds the banner ad above the map when online and pads the warning and search buttons so they
	 * clear it. Everything after the layout lookup sits in a catch-all, so a missing view stops
	 * the setup silently.
	 */
	private void setupBanner(View rootView) {

		ImageButton searchImage = null;
		RelativeLayout _bannerlayer;
		try {
			_bannerlayer = (RelativeLayout) rootView.findViewById(ResourceLookup.getIdId("mainLayout"));
		} catch (ResourceNotFoundException e1) {
			e1.printStackTrace();
			_bannerlayer = null;
		}
		try {
		
		AdSize adSize = AdSize.SMART_BANNER;

		Display display = this.activity.getWindowManager().getDefaultDisplay();
		int widthPixels;
		// The screen width is used to decide whether the buttons sit beside the banner or below
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			android.graphics.Point screenSize = new android.graphics.Point();
			display.getSize(screenSize);
			widthPixels = screenSize.x;

		} else {

			widthPixels = display.getWidth();
		}

		// The actual pixel dimensions of an AdSize.
		int adWidthPixels = adSize.getWidthInPixels(this.activity);
		int adHeightPixels = adSize.getHeightInPixels(this.activity);

		ImageButton warningImage = null;
		try {
			warningImage = (ImageButton) rootView.findViewById(ResourceLookup.getIdId("imageWarning"));
			searchImage = (ImageButton) rootView.findViewById(ResourceLookup.getIdId("imageSearch"));

		} catch (ResourceNotFoundException e) {
			e.printStackTrace();

		}

		RelativeLayout.LayoutParams relativeParamsWarningImage = (RelativeLayout.LayoutParams) warningImage.getLayoutParams();
		RelativeLayout.LayoutParams relativeParamsSearchImage = (RelativeLayout.LayoutParams) searchImage.getLayoutParams();

		// True when the banner spans the full width, or leaves side gaps each wider than the
		// warning button. Widths 1080 and 1080 give true. A width of 1440 with a 1080 banner
		// leaves gaps of 180 each, so the result is true if the button is under 180 px wide.
		boolean padBelowBanner = widthPixels != 0 && adWidthPixels != 0 && ((widthPixels == adWidthPixels) || (widthPixels != 0 && adWidthPixels != 0 && widthPixels > adWidthPixels && (widthPixels - adWidthPixels) / 2 > warningImage.getWidth()));

		int padding_10dp = (int) DensityUtils.dpToPx(10.0F, activity);
		// Top padding that pushes the buttons below the banner. A 150 px banner plus a 30 px
		// margin gives 180.
		int margin_top_button = adHeightPixels + padding_10dp;

		boolean is_internet = ConnectivityChecker.isConnected(this.activity);
		// When online the map is pushed down by the banner height and the banner is pinned to the
		// top center. When offline no ad view is created.
		if (is_internet) {

			if (adViewInstance == null)
				adViewInstance = new AdView(activity);

			RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
			mapParams.setMargins(0, adHeightPixels, 0, 0);
			mapView.setLayoutParams(mapParams);
					
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			adParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			adViewInstance.setLayoutParams(adParams);
			adViewInstance.setAdUnitId(getBannerAdUnitId());
			adViewInstance.setAdSize(AdSize.SMART_BANNER);
			_bannerlayer.addView(adViewInstance);

			// No ad is requested when running in an emulator, though the view is still added.
			if (!TownMapApplication.isEmulator()) {
				AdRequest adRequest = new AdRequest.Builder().build();
				adViewInstance.loadAd(adRequest);
			}

			if (padBelowBanner) {

				warningImage.setPadding(padding_10dp, margin_top_button, 0, 0);
				warningImage.setLayoutParams(relativeParamsWarningImage);
				searchImage.setPadding(0, margin_top_button, padding_10dp, 0);

			} else {
				warningImage.setPadding(padding_10dp, padding_10dp, 0, 0);
				warningImage.setLayoutParams(relativeParamsWarningImage);
				searchImage.setPadding(0, padding_10dp, padding_10dp, 0);

			}

		} else {

			warningImage.setPadding(padding_10dp, padding_10dp, 0, 0);
			warningImage.setLayoutParams(relativeParamsWarningImage);
			searchImage.setPadding(0, padding_10dp, padding_10dp, 0);

		}

		searchImage.setLayoutParams(relativeParamsSearchImage);
		
	} catch (Exception e) {
	}
		
		
	}

	/**
	 * Zoom in is allowed below level 19 and zoom out above level 8. At 19 only zoom out is
	 * enabled, at 8 only zoom in, and from 9 to 18 both are. A disabled button shows the "pressed"
	 * drawable.
	 */
	private void updateZoomButtons(int zoom) {
		boolean enableZoomIn = (zoom < 19);
		boolean enableZoomOut = (zoom > 8);

		zoomInButton.setEnabled(enableZoomIn);
		zoomOutButton.setEnabled(enableZoomOut);

		if (zoomInButton.isEnabled())
			try {
				zoomInButton.setImageResource(ResourceLookup.getDrawableId("zoom_plus_translucent"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		else
			try {
				zoomInButton.setImageResource(ResourceLookup.getDrawableId("zoom_plus_pressed_translucent"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}

		if (zoomOutButton.isEnabled())
			try {
				zoomOutButton.setImageResource(ResourceLookup.getDrawableId("zoom_minus_translucent"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		else
			try {
				zoomOutButton.setImageResource(ResourceLookup.getDrawableId("zoom_minus_pressed_translucent"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}

	}

	/**
	 * Builds a favorite marker whose image is the drawable for colorIndex. Indexes outside 1 to 8
	 * keep fav_blue. If the bitmap cannot be made, it returns null, and callers in the add dialogs
	 * check for that.
	 */
	private Marker createFavoriteMarker(String comment, LatLong latLong, final int colorIndex) {

		TextView textView = new TextView(this.activity);
		String fav_color = "fav_blue";
		int fav_color_id = 1;
		try {
			fav_color_id = ResourceLookup.getDrawableId("fav_blue");
			switch (colorIndex) {
			case 1:
				fav_color = "fav_blue";
				break;

			case 2:
				fav_color = "fav_brown";
				break;

			case 3:
				fav_color = "fav_green";
				break;

			case 4:
				fav_color = "fav_orange";
				break;

			case 5:
				fav_color = "fav_pink";
				break;

			case 6:
				fav_color = "fav_purple";
				break;

			case 7:
				fav_color = "fav_red";
				break;

			case 8:
				fav_color = "fav_yellow";
				break;
			}

			fav_color_id = ResourceLookup.getDrawableId(fav_color);
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
		// An empty TextView with the drawable as background is rendered to a bitmap of the
		// drawable's size.
		BitmapUtils.setViewBackground(textView, getResources().getDrawable(fav_color_id));
		markerBitmap = BitmapUtils.createBitmapFromView(this.activity, textView);
		if (markerBitmap == null)
			return null;
		markerBitmap.incrementRefCount();

		// Markers draw their bitmap centered on the position. Shifting it up by half its height
		// puts the bitmap's bottom edge on the point.
		return new Marker(latLong, markerBitmap, 0, -markerBitmap.getHeight() / 2) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
				if (contains(layerXY, tapXY)) // react if the tap occurred on the marker
				{
					return true;
				}
				return false;
			}

			@Override
			public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
				// A tap on the marker loads the current map's favorites fresh from AppSettings and
				// finds the one at exactly this position. Matching uses exact double equality,
				// which holds because the marker was built from the stored coordinates.
				if (contains(layerXY, tapXY)) {

					// Marker tap.
					List<Favorite> allFavorites = appSettings.loadFavorites(activity, currentMapInfo.name);

					if (allFavorites != null && allFavorites.size() > 0) {
						for (int i = 0; i < allFavorites.size(); i++) {
							selectedFavorite = allFavorites.get(i);
							selectedFavoriteMarker = this;

							if (this.getLatLong().latitude == selectedFavorite.getLatitude() && this.getLatLong().longitude == selectedFavorite.getLongitude()) {
								String text = "";
								try {

									if (lastLocation != null) {
										DecimalFormat df = new DecimalFormat("#.##");
										// Distance from the last fix in meters with up to two
										// decimals; for example 152.3456 shows as 152.35.
										double distMeters = PlaceSearch.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(), getLatLong().latitude, getLatLong().longitude);
										text = df.format(distMeters) + " " + getResources().getString(ResourceLookup.getStringId("l_meter_value")) + "\n" + selectedFavorite.getComment() + "\n" + getResources().getString(ResourceLookup.getStringId("mp_added")) + " " + selectedFavorite.getTimestamp();
									} else {
										text = selectedFavorite.getComment() + "\n" + getResources().getString(ResourceLookup.getStringId("mp_added")) + " " + selectedFavorite.getTimestamp();
									}

								} catch (ResourceNotFoundException e2) {
									e2.printStackTrace();
								}

								// The swatch starts at the stored color. Index 0 leaves the
								// default tag 1. Index 1 needs no case, because fav_blue is
								// already the fallback.
								final ImageView imageView = createColorIcon();
								try {
									if (selectedFavorite.getColorIndex() != 0) {

										String fav_color = "fav_blue";

										switch (selectedFavorite.getColorIndex()) {
										case 2:
											fav_color = "fav_brown";
											break;

										case 3:
											fav_color = "fav_green";
											break;

										case 4:
											fav_color = "fav_orange";
											break;

										case 5:
											fav_color = "fav_pink";
											break;

										case 6:
											fav_color = "fav_purple";
											break;

										case 7:
											fav_color = "fav_red";
											break;

										case 8:
											fav_color = "fav_yellow";
											break;
										}

										int fav_color_id = ResourceLookup.getDrawableId(fav_color);

										imageView.setImageResource(fav_color_id);
										imageView.setTag(selectedFavorite.getColorIndex());
									}

								} catch (ResourceNotFoundException e1) {
									e1.printStackTrace();
								}

								final EditText editText = new EditText(activity);
								final LatLong point = new LatLong(selectedFavorite.getLatitude(), selectedFavorite.getLongitude());

								LinearLayout linearLayout = new LinearLayout(activity);
								linearLayout.setOrientation(LinearLayout.HORIZONTAL);

								// Label built as an EditText and made non-focusable, so the user
								// cannot type into it.
								TextView colorLabel = new EditText(activity);
								try {

									colorLabel.setText(getResources().getString(ResourceLookup.getStringId("fv_color")) + "  ");
								} catch (ResourceNotFoundException e1) {
									e1.printStackTrace();
								}
								colorLabel.setFocusable(false);

								TextView addedLabel = new EditText(activity);

								try {

									addedLabel.setText(getResources().getString(ResourceLookup.getStringId("mp_added")) + " " + selectedFavorite.getTimestamp());
								} catch (ResourceNotFoundException e1) {
									e1.printStackTrace();
								}
								addedLabel.setFocusable(false);

								linearLayout.addView(colorLabel);
								linearLayout.addView(imageView);

								try {
									editText.setHint(getResources().getString(ResourceLookup.getStringId("mp_addcomment")));
								} catch (ResourceNotFoundException e2) {
									e2.printStackTrace();
								}
								editText.setText(selectedFavorite.getComment());

								LinearLayout linearLayout2 = new LinearLayout(activity);
								linearLayout2.setOrientation(LinearLayout.VERTICAL);
								linearLayout2.setPadding(10, 10, 10, 10);
								linearLayout2.addView(linearLayout);
								linearLayout2.addView(editText);
								linearLayout2.addView(addedLabel);

								try {
									new AlertDialog.Builder(activity).setIcon(getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName())).setTitle(getResources().getString(ResourceLookup.getStringId("mp_favorites"))).setMessage(text).setView(linearLayout2)
													.setPositiveButton(getResources().getString(ResourceLookup.getStringId("ok")), new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {

															// OK replaces the favorite. It removes the old
															// marker, builds a new entry from the edited
															// comment, the same point, the current time and the
															// chosen color, stores it in place of
															// selectedFavorite, and adds a fresh marker.
															layerManagers.get(0).getLayers().remove(selectedFavoriteMarker);

															Favorite myFavorite = new Favorite();
															myFavorite.setMapName(currentMapInfo.name);
															String comment = "";
															if (editText.getText().toString().trim().length() > 0)
																comment = editText.getText().toString().trim();
															else {
																// An empty comment is replaced by the coordinates
																// with three decimals, such as "48.137, 11.575". "#"
																// makes the integer part optional, so 0.5 prints as
																// ".500".
																DecimalFormat decf = new DecimalFormat("#.000");
																comment = decf.format(point.latitude).replace(",", ".") + ", " + decf.format(point.longitude).replace(",", ".");
															}
															myFavorite.setComment(comment);
															myFavorite.setLatitude(point.latitude);
															myFavorite.setLongitude(point.longitude);
															SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
															String fs = sdf.format(new Date());
															myFavorite.setTimestamp(fs);

															myFavorite.setColorIndex((Integer) imageView.getTag());

															appSettings.updateFavorite(activity, myFavorite, selectedFavorite, currentMapInfo.name);

															Marker markerFavorite = createFavoriteMarker(myFavorite.getComment(), point, (Integer) imageView.getTag());

															layerManagers.get(0).getLayers().add(markerFavorite);

														}
													}).setNeutralButton(getResources().getString(ResourceLookup.getStringId("share")), new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {

															// The shared text holds the coordinates with up to
															// six decimals, a comma between them, and dots as
															// decimal separators in every locale.
															DecimalFormat df = new DecimalFormat("#.######");
															String result = "";

															try {
																// Format as Latitude,Longitude
																result = df.format(selectedFavorite.getLatitude()).replace(",", ".") + "," + df.format(selectedFavorite.getLongitude()).replace(",", ".") + ". " + getResources().getString(ResourceLookup.getStringId("sendBy")) + " " + getResources().getString(ResourceLookup.getStringId("app_name"));
															} catch (ResourceNotFoundException e) {
																e.printStackTrace();
															} catch (Resources.NotFoundException e) {
																e.printStackTrace();
															}

															try {
																shareText(getResources().getString(ResourceLookup.getStringId("bookmark_share_sms")), getResources().getString(ResourceLookup.getStringId("bookmark_share_sms")) + " " + selectedFavorite.getComment() + ". " + getResources().getString(ResourceLookup.getStringId("bookmark_share_coordinates")) + result);
															} catch (ResourceNotFoundException e) {
																e.printStackTrace();
															} catch (Resources.NotFoundException e) {
																e.printStackTrace();
															}

														}
													}).setNegativeButton(getResources().getString(ResourceLookup.getStringId("mp_Delete")), new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															// Delete removes the first marker at the favorite's
															// exact position in each layer manager, since the
															// break only leaves the inner loop, then removes the
															// entry from storage.
															for (final LayerManager layerManager : layerManagers) {
																for (final Layer layer : layerManager.getLayers()) {
																	if (layer instanceof Marker) {
																		if (layer.getPosition().latitude == selectedFavorite.getLatitude() && layer.getPosition().longitude == selectedFavorite.getLongitude()) {
																			layerManager.getLayers().remove(layer);
																			break;
																		}

																	}
																}
															}

															appSettings.removeFavorite(activity, selectedFavorite, currentMapInfo.name);
														}
													}).show();

								} catch (ResourceNotFoundException e1) {
									e1.printStackTrace();
								} catch (Resources.NotFoundException e1) {
									e1.printStackTrace();
								}

								// Stops at the first stored favorite whose position matches.
								break;
							}

						}

					}

				}
				// Returns false even after showing the dialog, so the tap goes on to the layers
				// below, down to the map layer.
				return false;
			}

		};
	}

	/**
	 * Explains that location access was refused and offers this app's system details page, opened
	 * with request code 123. The dialog cannot be dismissed by tapping outside. Any exception,
	 * such as a missing resource, suppresses it.
	 */
	private void showLocationDisabledDialog() {
		try {
			String message = getResources().getString(ResourceLookup.getStringId("location_services_disabled_header")) + ". " + getResources().getString(ResourceLookup.getStringId("location_services_disabled_message"));
			final String packageName = this.baseActivity.getPackageName();
			new AlertDialog.Builder(this.activity).setIcon(ResourceLookup.getDrawableId("smartmaps")).setTitle(ResourceLookup.getStringId("onboarding_storage_permissions_title")).setMessage(message).setPositiveButton(ResourceLookup.getStringId("action_settings"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {

					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", packageName, null);
					intent.setData(uri);
					startActivityForResult(intent, 123);

				}
			}).setNegativeButton(ResourceLookup.getStringId("dialog_exit"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					// Do nothing
				}
			}).setCancelable(false).show();

		} catch (Exception x) {
		}

	}

	/**
	 * Rebuilds the whole map from scratch on every onStart and on resetMap. It finds the map
	 * files, clears old layers and cached tiles, opens the first map, adds the render layer and
	 * overlays, restores or picks a position, applies preferences, and starts loading the routing
	 * graph. Every Throwable is caught, and the progress bar is hidden in all cases, including the
	 * early returns.
	 */
	@SuppressLint("NewApi")
	private void loadMap() {

		this.showProgress();

		try {
			if (appSettings == null) {
				appSettings = AppSettings.getInstance(this.activity);
			}

			// Only the first entry found is opened; the count is kept in mapCount.
			final ArrayList<AddressRecord> maps = PlaceSearch.findMapEntries(getMapDir(), TownMapApplication.getTownName());

			mapCount = maps.size();
			if (mapCount == 0)
				return;

			// Old state is dropped before anything new is built, so a failure later leaves no
			// half-old map. Layers are removed and destroyed, and cached tiles are purged.
			this.currentMapInfo = null;
			this.mapLayer = null;

			removeAllLayers();

			purgeTileCache();

			Drawable drawable;
			try {
				drawable = getResources().getDrawable(ResourceLookup.getDrawableId("follow_cursor"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
				drawable = null;
			}
			if (drawable != null) {
				cursorBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
			}
			// Without a cursor bitmap the location overlay cannot be drawn, so the load stops here
			// with no map layer.
			if (cursorBitmap == null)
				return;

			// Add my location if permission exists.
			if (PermissionUtils.hasLocationPermission(this.baseActivity)) {

				// Built here, but added to the layers only after the map layer, so the cursor
				// draws above the map.
				locationOverlay = new LocationOverlay(this.baseActivity, positions.get(0), cursorBitmap, true, false);
				locationOverlay.setHeading(0F);
				locationOverlay.setRefreshInterval(0L);

				// A GPS fix is preferred. The network fix is used only when no GPS fix exists.
				// Neither overwrites a position already known when both are missing.
				Location location = null;
				if (locationOverlay.isGpsAvailable()) {
					location = locationOverlay.getLastGpsLocation();
					if (location != null) {
						myLatitude = location.getLatitude();
						myLongitude = location.getLongitude();
					}
				}
				if (locationOverlay.isNetworkAvailable()) {
					if (location == null) {
						location = locationOverlay.getLastNetworkLocation();
						if (location != null) {
							myLatitude = location.getLatitude();
							myLongitude = location.getLongitude();
						}

					} else {
						myLatitude = location.getLatitude();
						myLongitude = location.getLongitude();

					}
				}
				if (searchButton != null)
					searchButton.setVisibility(View.VISIBLE);
			}

			// Setup custom translations
			this.preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);

			// Any value other than "default" is passed to the map file as its preferred label
			// language.
			if (!preferences.getString("language_map", "default").equals("default")) {
				mapFile = new MapFile(getMapFile(maps.get(0).name + ".map"), preferences.getString("language_map", "default"));
			} else {
				mapFile = new MapFile(getMapFile(maps.get(0).name + ".map"));
			}

			// The map language is later passed to PlaceSearch.findTopCity in centerOnMap.
			baseActivity.mapLanguage = preferences.getString("language_map", "default");

			// Adding the map file to the multi-store is what the render layer reads from.
			this.dataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
			this.dataStore.addMapDataStore(mapFile, false, false);
			this.currentMapInfo = maps.get(0);
			
			// Rendered transparent, into the shared tile cache, at the first view position.
			mapLayer = createRenderLayer(tileCache, positions.get(0), this.dataStore, createRenderTheme(), false, true);

			// Added first, so it is the bottom layer. Favorites, route overlays and the cursor
			// added later draw above it.
			this.layerManagers.get(0).getLayers().add(mapLayer);

			MapFileInfo info = mapFile.getMapFileInfo();
			// A known position inside the map opens at zoom 18. One outside the map shows the
			// outside-map dialog and centers on the map. With no position the map is centered. A
			// saved position skips all three.
			if (myLatitude != 0) {
				LatLong p = new LatLong(myLatitude, myLongitude);
				if (info.boundingBox.contains(p)) {

					if (savedPosition == null)
						mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(myLatitude, myLongitude), (byte) 18));

				} else {
					if (savedPosition == null) {
						// Tell the user the position is outside the map
						// and scroll to the map center.
						showOutsideMapDialog(info);
						centerOnMap(info);
					}
				}
			} else {
				// scroll to the mapcenter.
				if (savedPosition == null)
					centerOnMap(info);
			}

			if (PermissionUtils.hasLocationPermission(this.baseActivity)) {
				this.layerManagers.get(0).getLayers().add(locationOverlay);
				locationOverlay.enable(false);
			}

			// Favorites are refreshed before routes, because refreshFavoriteMarkers removes every
			// marker from the first layer manager, route markers included, and refreshRouteLayers
			// then adds the route markers back.
			refreshFavoriteMarkers();

			refreshRouteLayers();

			mapView.getMapScaleBar().setVisible(false);

			// Emulators render the map view in software.
			if (TownMapApplication.isEmulator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			}

			// The "is_showzoombuttons" preference defaults to true, so the buttons show unless it
			// is turned off.
			if (preferences.getBoolean("is_showzoombuttons", true) == false) {
				zoomInButton.setVisibility(View.INVISIBLE);
				zoomOutButton.setVisibility(View.INVISIBLE);
			} else {
				zoomInButton.setVisibility(View.VISIBLE);
				zoomOutButton.setVisibility(View.VISIBLE);
			}

			// With "is_keepscreenon", which defaults to true, the window stays lit and a partial
			// wake lock is held. Turning it off clears the flag and releases the lock on the next
			// load.
			if (preferences.getBoolean("is_keepscreenon", true)) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				try {
					// The wake lock is created and acquired once a start. It is released when the
					// preference is switched off, and also in onStop and onDestroy.
					if (wakeLock == null) {
						// lazy loading: first call, create wakeLock via PowerManager.
						PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
						wakeLock.acquire();
					}
				} catch (Exception e) {
				}
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				try {
					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
				} catch (Exception e) {
				}
			}

			if (preferences.getBoolean("is_center_position", false) == true && locationOverlay != null) {
				locationOverlay.setCentered(true);
			}

			// Change fontsize
			String fontSize_vector = preferences.getString("settextmapsize_vector", "1.0");
			// The text scale preference is parsed as a float, for example "1.5". A value that is
			// not a number throws, and the outer catch then skips the position restore and
			// loadGraph below.
			float fontSize = Float.valueOf(fontSize_vector);
			if (fontSize != DisplayModel.getDefaultUserScaleFactor()) {
				mapLayer.setTextScale(fontSize);
			}

			// A saved position is reused only for the same map name. It is cleared either way, so
			// it applies once.
			if (savedPosition != null) {

				if (savedMapName.equals(currentMapInfo.name)) {
					if (positions != null && positions.get(0) != null)
						positions.get(0).setMapPosition(savedPosition);
					savedPosition = null;

				}
				savedPosition = null;
			}

			// Graph loading runs last and asynchronously, so the map is usable before routing is
			// ready.
			loadGraph();

		} catch (Exception e) {
			e.printStackTrace();

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (AssertionError e) {
			e.printStackTrace();

		} catch (Throwable e) {
			e.printStackTrace();

		} finally {
			this.hideProgress();
		}

	}

	/**
	 * Icon marker whose bottom edge rests on the position, used for the route start and end.
	 */
	private Marker createIconMarker(LatLong position, int Resource) {
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(Resource));

		return new Marker(position, bitmap, 0, -bitmap.getHeight() / 2);
	}

	/**
	 * Builds one tappable marker per route instruction, placed at the first point of the
	 * instruction's interval. Tapping a marker shows a balloon with a turn icon and the
	 * instruction text. Instructions are first converted to a JSON array of maps so each field can
	 * be read by name.
	 */
	private ArrayList<Marker> createTurnMarkers(final PathWrapper route) {

		ArrayList<Marker> turnMarkers = new ArrayList<Marker>();
		InstructionList il = route.getInstructions();
		// Each map holds at least the keys read below: sign, text, time, distance and interval.
		List<Map<String, Object>> iList = il.createJson();

		List<GPXEntry> points = il.createGPXList();

		int cursorImageId;

		try {
			cursorImageId = ResourceLookup.getDrawableId("cursor");

		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			cursorImageId = -1;
		}
		
		TextView textView = new TextView(this.activity);
		BitmapUtils.setViewBackground(textView, getResources().getDrawable(cursorImageId));

		// All turn markers share this one cursor bitmap, with one extra reference taken for the
		// set.
		markerBitmap = BitmapUtils.createBitmapFromView(this.activity, textView);

		if (markerBitmap == null)
			return null;
		
		markerBitmap.incrementRefCount();
		
		JSONArray instructionsArray = new JSONArray();

		// collect information from InstructionList into a JSON array
		for (Map<String, Object> map : iList) {

			JSONObject jsonInstructions = new JSONObject();

			for (Map.Entry<String, Object> entry : map.entrySet()) {

				try {
					jsonInstructions.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			instructionsArray.put(jsonInstructions);
		}

		for (int i = 0; i < instructionsArray.length(); i++) {
			try {
				JSONObject jsonObj = instructionsArray.getJSONObject(i);

				final String signValueIndicator = jsonObj.get("sign").toString();
				final String message = jsonObj.get("text").toString();
				String timeTaken = jsonObj.get("time").toString();
				String distanceInMetres = jsonObj.get("distance").toString();
				String intervalValues = jsonObj.get("interval").toString();

				// The interval prints as a list, such as "[3, 7]". Stripping brackets and spaces
				// gives "3,7", which parses to {3, 7}. An entry that fails to parse stays 0.
				intervalValues = intervalValues.replaceAll("\\[", "");
				intervalValues = intervalValues.replaceAll("\\]", "");
				intervalValues = intervalValues.replaceAll(" ", "");
				final String[] sintervalArray = intervalValues.split(",");
				int[] intervalArray = new int[sintervalArray.length];
				for (int m = 0; m < sintervalArray.length; m++) {
					try {
						intervalArray[m] = Integer.parseInt(sintervalArray[m]);
					} catch (NumberFormatException nfe) {
					}
				}

				// Start coords of instruction balloon
				int startIndex = intervalArray[0];
				int finalIndex = intervalArray[1];

				// The start index points into the GPX list of the same instructions. That places
				// the marker where the instruction begins.
				GPXEntry g1 = points.get(startIndex);
				LatLong point = new LatLong(g1.lat, g1.lon);

				// Zero offsets center the cursor image on the point.
				Marker marker = new Marker(point, markerBitmap, 0, 0) {

					@Override
					public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {

						if (contains(layerXY, tapXY)) {

							// Only one balloon shows at a time; an earlier one is removed first.
							if (balloonMarker != null)
								layerManagers.get(0).getLayers().remove(balloonMarker);

							// Prepare view to appear
							LinearLayout linearLayout = new LinearLayout(activity);
							linearLayout.setOrientation(LinearLayout.HORIZONTAL);

							// Icon
							try {
								ImageView turnIcon = new ImageView(activity);

								int iconId;
								// The turn sign selects the icon. Signs not listed, including
								// other roundabout or keep-left/right signs, get the neutral icon.
								switch (Integer.parseInt(signValueIndicator)) {

								// Sharp left
								case Instruction.TURN_SHARP_LEFT:
									iconId = ResourceLookup.getDrawableId("routing_turn_sharp_left");
									break;

								// Left
								case Instruction.TURN_LEFT:
									iconId = ResourceLookup.getDrawableId("routing_turn_left");
									break;

								case Instruction.TURN_SLIGHT_LEFT:
									iconId = ResourceLookup.getDrawableId("routing_turn_slight_left");
									break;

								// No turn
								case Instruction.CONTINUE_ON_STREET:
									iconId = ResourceLookup.getDrawableId("routing_turn_straight");
									break;

								// Slight right
								case Instruction.TURN_SLIGHT_RIGHT:
									iconId = ResourceLookup.getDrawableId("routing_turn_slight_right");
									break;

								case Instruction.TURN_RIGHT:
									iconId = ResourceLookup.getDrawableId("routing_turn_right");
									break;

								case Instruction.TURN_SHARP_RIGHT:
									iconId = ResourceLookup.getDrawableId("routing_turn_sharp_right");
									break;

								case Instruction.FINISH:
									iconId = ResourceLookup.getDrawableId("routing_finish");
									break;

								case Instruction.REACHED_VIA:
									iconId = ResourceLookup.getDrawableId("routing_via");
									break;

								case Instruction.USE_ROUNDABOUT:
									iconId = ResourceLookup.getDrawableId("routing_roundabout");
									break;

								default:
									iconId = ResourceLookup.getDrawableId("routing_turn_none");
									break;
								}

								turnIcon.setImageResource(iconId);

								linearLayout.addView(turnIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

							} catch (ResourceNotFoundException e2) {
								e2.printStackTrace();
							}
							// End icon

							// Title
							TextView instructionText = new STextView(activity);
							instructionText.setTypeface(null, Typeface.BOLD);
							instructionText.setMaxEms(14);
							instructionText.setTextSize(16);
							instructionText.setTextColor(Color.BLACK);

							instructionText.setText(message);
							linearLayout.addView(instructionText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							// End Title

							try {
								BitmapUtils.setViewBackground(linearLayout, getResources().getDrawable(ResourceLookup.getDrawableId("balloon_overlay_unfocused")));

							} catch (ResourceNotFoundException e1) {
								e1.printStackTrace();
							}

							markerBitmap = BitmapUtils.createBitmapFromView(activity, linearLayout);

							if (markerBitmap == null)
								return true;
							markerBitmap.incrementRefCount();
							// The balloon sits above the tap point with its bottom edge on it.
							// Tapping the balloon removes it.
							balloonMarker = new Marker(tapLatLong, markerBitmap, 0, -markerBitmap.getHeight() / 2) {

								@Override
								public boolean onTap(LatLong latLong, Point layerXY, Point tapXY) {
									if (contains(layerXY, tapXY)) {
										layerManagers.get(0).getLayers().remove(this);

									}
									return false;
								}
							};

							// The map pans smoothly to the tapped instruction.
							positions.get(0).animateTo(tapLatLong);

							layerManagers.get(0).getLayers().add(balloonMarker);

							return true;
						}
						return super.onTap(tapLatLong, layerXY, tapXY);
					}
				};

				turnMarkers.add(marker);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return turnMarkers;

	}

	/**
	 * Icon marker centered on its position, used for the wait indicator.
	 */
	private Marker createPlainIconMarker(LatLong position, int Resource) {
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(Resource));

		return new Marker(position, bitmap, 0, 0);
	}

	/**
	 * Paints arrows along the route instead of a dash pattern. Each arrow is 8 by 6 units scaled
	 * by density, stamped every 32 units, and rotated to follow the line. At density 2 that is a
	 * 16 by 12 px arrow every 64 px.
	 */
	private Polyline createDashedLine(PathWrapper route) {

		final Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();

		paint.setColor(Color.BLACK);
		paint.setStyle(Style.STROKE);
		AndroidGraphicFactory.getPaint(paint).setPathEffect(new PathDashPathEffect(createArrowPath(8f * myScale, myScale * 6f), 32f * myScale, myScale * 0f,
				PathDashPathEffect.Style.ROTATE));

		Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
		List<LatLong> geoPoints = polyline.getLatLongs();
		
		PointList pointList = route.getPoints();
		   for(int i = 0; i < route.getPoints().getSize(); i++) {
			   geoPoints.add(new LatLong(pointList.getLatitude(i), pointList.getLongitude(i)));
		    }
		
		return polyline;
	}

	/**
	 * @return A file to be rendered.
	 */
	protected File getMapFile(final String filename) {
		return new File(getMapDir(), filename);
	}
	
	
	/**
	 * Sizes the tile cache from the first map view's tile size and overdraw factor, with a scale
	 * of 1. The final flag asks for a persistent cache.
	 */
	protected void createTileCache() {

		this.tileCache = AndroidUtil.createTileCache(this.activity, getLogTag(), this.mapViews.get(0).getModel().displayModel.getTileSize(), this.getTileScale(), this.mapViews.get(0).getModel().frameBufferModel.getOverdrawFactor(), true);
	}

	/**
	 * Removes each layer from its manager and destroys it. Destroyed layers cannot be shown again,
	 * so loadMap builds fresh ones and refreshRouteLayers recreates the start and end markers.
	 */
	protected void removeAllLayers() {
		for (LayerManager layerManager : this.layerManagers) {
			for (Layer layer : layerManager.getLayers()) {
				layerManager.getLayers().remove(layer);
				layer.onDestroy();
			}
		}
	}

	/**
	 * Releases each registered view position. Called from onDestroy.
	 */
	protected void destroyPositions() {
		for (MapViewPosition position : this.positions) {
			position.destroy();
		}
	}

	/**
	 * Destroys the map views and detaches the position observer created in setupMapView.
	 */
	protected void destroyMapViews() {
		for (MapView view : this.mapViews) {
			view.destroy();
		}
		this.positionObserver.removeObserver();
	}

	/**
	 * Drops all cached tiles so the next map renders from its own data.
	 */
	protected void purgeTileCache() {
		this.tileCache.purge();
	}

	/**
	 * Used as the tile cache's identifier.
	 */
	protected String getLogTag() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Loads the bundled osmarender theme from the assets. On any exception it logs and falls back
	 * to the library's built-in osmarender theme.
	 */
	protected XmlRenderTheme createRenderTheme() {
		try {
			return new AssetsRenderTheme(baseActivity, "", "renderthemes/osmarender.xml", null);
		} catch (Exception e) {
			Logger.log("ImprovedMapFragment.getRenderTheme", "Render theme failure " + e.toString());
			return InternalRenderTheme.OSMARENDER;
		}
	}
	
	/**
	 * Tile scale passed to the tile cache.
	 */
	protected float getTileScale() {
		return 1;
	}

	/**
	 * @return A directory containing map files.
	 */
	public final File getMapDir() {
		// The map directory is the root path kept in AppSettings, re-read on each call.
		if (appSettings == null) {
			appSettings = AppSettings.getInstance(this.activity);
		}
		mapDir = String.valueOf(appSettings.rootPath);
		return new File(mapDir);
	}

	/**
	 * Routes between two points on a background thread using bidirectional Dijkstra, turn
	 * instructions in the device language and the vehicle of the current route profile. The result
	 * is drawn on the UI thread. Callers must make sure graphHopper is loaded; onMapLongPress
	 * checks graphReady first.
	 */
	public void calculateRoute(final double fromLat, final double fromLon, final double toLat, final double toLon) {
		try {
			new AsyncTask<Void, Void, PathWrapper>() {

				@Override
				protected PathWrapper doInBackground(Void... v) {

					GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm("dijkstrabi");
					req.getHints().put("instructions", "true");
					req.setLocale(new Locale(getResources().getConfiguration().locale.getLanguage()));
					req.setVehicle(ImprovedMapFragment.this.routeProfile.vehicle);

					// A failed request answers errors and no path: they are handed on in an empty path.
					com.graphhopper.GHResponse response = graphHopper.route(req);
					return response.hasErrors() ? new PathWrapper().addErrors(response.getErrors()) : response.getBest();
				}

				@Override
				protected void onPostExecute(final PathWrapper route) {
					// On success it draws the line, the arrows and the turn markers, keeps the
					// route, removes the wait marker, clears both ends for the next route, and may
					// show the disclaimer and a distance toast.
					if (!route.hasErrors()) {
						routeLine = createRouteLine(route);
						mapView.getLayerManager().getLayers().add(routeLine);

						routeDashLine = createDashedLine(route);
						mapView.getLayerManager().getLayers().add(routeDashLine);

						routeMarkers = createTurnMarkers(route);
						if (routeMarkers.size() > 0) {
							// Markers to display to the map
							for (int i = 0; i < routeMarkers.size(); i++) {
								layerManagers.get(0).getLayers().add(routeMarkers.get(i));
							}
						}

						// Kept so the route layers can be rebuilt later
						lastRoute = route;

						if (ImprovedMapFragment.this.waitMarker != null)
							layerManagers.get(0).getLayers().remove(waitMarker);

						routeFrom = null;
						routeTo = null;

						// The disclaimer shows while "dont_warning_routingmessage" is true, which
						// is the default. Ticking the box and pressing OK stores false, so it is
						// not shown again.
						if (preferences.getBoolean("dont_warning_routingmessage", true)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);

							LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

							try {
								View view = inflater.inflate(ResourceLookup.getLayoutId("checkbox"), null);

								if (view != null) {

									skipCheckBox = (CheckBox) view.findViewById(ResourceLookup.getIdId("skip"));

									builder.setView(view);

									builder.setMessage(getResources().getString(ResourceLookup.getStringId("dialog_routing_disclaimer_precision")) + "\n" + getResources().getString(ResourceLookup.getStringId("dialog_routing_disclaimer_recommendations")));

									builder.setTitle(getResources().getString(ResourceLookup.getStringId("dialog_routing_disclaimer_title")));

								}
							} catch (ResourceNotFoundException e) {

								e.printStackTrace();
							}

							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (skipCheckBox != null && skipCheckBox.isChecked()) {
										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean("dont_warning_routingmessage", false);
										editor.commit();

									}
								}
							});

							// Create the dialog
							builder.create();
							// Show the dialog
							builder.show();

						}

						try {

							DecimalFormat df = new DecimalFormat("#.###");
							// The route length is shown in kilometers with up to three decimals;
							// 12345.6 m becomes 12.346.
							String result = getResources().getString(ResourceLookup.getStringId("route_general_information")) + " " + df.format(route.getDistance() / 1000.0) + " " + getResources().getString(ResourceLookup.getStringId("kilometer_value"));

							Toast.makeText(activity, result, Toast.LENGTH_LONG).show();

						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}

					} else {

						// On failure, every route overlay, including the start and wait markers,
						// is removed, and both ends are cleared as after a route.
						removeRouteLayers();
						routeFrom = null;
						routeTo = null;

						try {
							Toast.makeText(activity, ResourceLookup.getStringId("dialog_routing_cant_build_route"), Toast.LENGTH_LONG).show();
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
						// The errors of the failed request are logged with this class's tag.
						Log.e(TAG, "Error:" + route.getErrors());
					}

				}

			}.execute();
		} catch (AssertionError e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the routing graph from the "graph" folder in the map directory, if it exists, on a
	 * background thread. Contraction hierarchies are turned off. The instance is published only
	 * after load returns, and the progress bar is hidden and the ready flag set afterwards.
	 * Without the folder, routing never becomes ready.
	 */
	void loadGraph() {

		try {

			if (new File(getMapDir() + "/graph").exists()) {

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPostExecute(Void result) {
						hideProgress();
						ImprovedMapFragment.this.markGraphReady();
					}

					@Override
					protected Void doInBackground(Void... v) {

						GraphHopper tmpHopp = new GraphHopper().forMobile();
						tmpHopp.setCHWeighting("no");
						tmpHopp.setCHEnable(false);
						tmpHopp.load(getMapDir() + "/graph");

						graphHopper = tmpHopp;
						return null;

					}
				}.execute();

			}

		} catch (AssertionError ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Declared for the View.OnClickListener interface; the buttons register their own listeners in
	 * onCreateView.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * Called when the system no longer needs this fragment.
	 * 
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Called when an item in the navigation drawer has been selected.
	 * 
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions match the order of drawerEntries in onCreateView. Entry 4 exists only
			// while the app is not purchased. Any other position returns without closing the
			// drawer.
			switch (position) {
			case 0:
				showFavorites();
				break;
			case 1:
				showGpsInfo();
				break;

			case 2:
				try {
					openQuickPrefs();
				} catch (Exception e) {
				}
				break;

			case 3:
				try {
					showAboutDialog();
				} catch (Exception e) {
				}
				break;

			case 4:
				baseActivity.ensurePurchased();
				break;
			default:
				return;
			}

			drawerLayout.closeDrawers();
		}

	}

	/**
	 * Shows a two-item menu for the pressed point: route from or to here (item 0) and add to
	 * favorites (item 1). When the last fix and the point both lie inside the map, the route
	 * starts at the user's position, so the first long press already asks for a destination.
	 * Returns true to consume the press.
	 */
	@SuppressLint("NewApi")
	protected boolean onMapLongPress(final LatLong tapLatLong, Point thisXY, Point topLeftPoint) {

		String _from = "1";
		String _Favorites = "2";

		// An open instruction balloon is closed on any long press.
		if (balloonMarker != null)
			layerManagers.get(0).getLayers().remove(balloonMarker);

		if (lastLocation != null && this.mapLayer.getMapDataStore().boundingBox().contains(tapLatLong) && this.mapLayer.getMapDataStore().boundingBox().contains(new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude()))) {
			// Route from the current position
			this.routeFrom = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());

			// A finished route, known by its end marker, is cleared before a new one starts from
			// the current position.
			if (this.endMarker != null) {
				removeRouteLayers();
			}

		}

		int routeIcon = -1;
		int FavoritesIcon = -1;
		String _profileFoot = "";
		String _profileCar = "";
		String _profileBike = "";

		int carIcon = -1;
		int bikeIcon = -1;
		int walkIcon = -1;
		try {
			_Favorites = getResources().getString(ResourceLookup.getStringId("add_to_bookmarks"));
			_from = getResources().getString(ResourceLookup.getStringId("p2p_from_here"));
			// The first entry reads "to here" when a start is already set, and "from here"
			// otherwise.
			if (routeFrom != null)
				_from = getResources().getString(ResourceLookup.getStringId("p2p_to_here"));

			routeIcon = ResourceLookup.getDrawableId("btn_route");

			FavoritesIcon = ResourceLookup.getDrawableId("btn_favorites");

			_profileCar = getResources().getString(ResourceLookup.getStringId("route_profile_car"));
			_profileBike = getResources().getString(ResourceLookup.getStringId("route_profile_bike"));
			_profileFoot = getResources().getString(ResourceLookup.getStringId("route_profile_foot"));

			carIcon = ResourceLookup.getDrawableId("btn_car");
			bikeIcon = ResourceLookup.getDrawableId("btn_bike");

			walkIcon = ResourceLookup.getDrawableId("btn_walking");

		} catch (ResourceNotFoundException e1) {
			e1.printStackTrace();
		}

		// Item order defines the indexes handled below: 0 is routing, 1 is favorites.
		String[] items = new String[] { _from, _Favorites };
		Integer[] imgid = new Integer[] { routeIcon, FavoritesIcon };

		ListDialogAdapter adapter = new ListDialogAdapter(getActivity(), items, imgid);

		String[] items2 = new String[] { _profileCar, _profileBike, _profileFoot };
		Integer[] imgid2 = new Integer[] { carIcon, bikeIcon, walkIcon };

		new ListDialogAdapter(getActivity(), items2, imgid2);

		AlertDialog.Builder builder = null;

		// The Holo light dialog theme is used where the platform offers it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			builder = new AlertDialog.Builder(this.activity, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(this.activity);
		}

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int item) {
				if (item == 1) {

					showAddFavoriteDialog(tapLatLong);
				}

				if (item == 0) {
					Layers layers = mapView.getLayerManager().getLayers();

					try {
						// Looked up here, on the first routing action, and kept in fields for
						// refreshRouteLayers.
						endIconRes = ResourceLookup.getDrawableId("routing_end");
						startIconRes = ResourceLookup.getDrawableId("routing_start");
						waitIconRes = ResourceLookup.getDrawableId("wait");

					} catch (ResourceNotFoundException e) {
						e.printStackTrace();
					}

					// With a start and no destination this press is the destination. In every
					// other case it becomes a new start. Trace: without a fix, the first press
					// sets the start, the second calculates the route, and the cleared ends make
					// the third press a new start.
					if (routeFrom != null && routeTo == null) {

						// The routing graph is still being loaded
						if (graphReady == false) {
							// If the graph has not finished loading, the pending start is dropped
							// and the user has to pick it again.
							Toast.makeText(activity, "Loading graph. Preparation still in progress...", Toast.LENGTH_LONG).show();
							removeRouteLayers();
							routeFrom = null;
							return;
						}

						// Set route to marker
						routeTo = tapLatLong;
						if (endIconRes != 0) {
							endMarker = createIconMarker(tapLatLong, endIconRes);
							if (endMarker != null)
								layers.add(endMarker);
						}

						if (waitIconRes != 0) {

							// The wait marker is shown at the current view center until the
							// calculation finishes.
							waitMarker = createPlainIconMarker(positions.get(0).getCenter(), waitIconRes);

							ImprovedMapFragment.this.layerManagers.get(0).getLayers().add(waitMarker);
						}

						// The profile defaults to car. The "route_profile" values "Bike" and
						// "Foot" choose the other two; any other value stays car.
						ImprovedMapFragment.this.routeProfile = RouteProfile.CAR;
						preferences = PreferenceManager.getDefaultSharedPreferences(activity);
						String string_val = preferences.getString("route_profile", "Car");
						if (string_val.equals("Bike")) {
							ImprovedMapFragment.this.routeProfile = RouteProfile.BIKE;
						}

						if (string_val.equals("Foot")) {
							ImprovedMapFragment.this.routeProfile = RouteProfile.FOOT;
						}

						calculateRoute(routeFrom.latitude, routeFrom.longitude, routeTo.latitude, routeTo.longitude);

					} else {
						// Set route from marker

						routeFrom = tapLatLong;
						routeTo = null;

						// A new start clears the previous route and its markers before its own
						// marker is added.
						removeRouteLayers();

						if (startIconRes != 0) {
							startMarker = createIconMarker(routeFrom, startIconRes);
							if (startMarker != null)
								layers.add(startMarker);
						}

					}
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

		return true;

	}

	/**
	 * The message is ignored; only the share button's visibility is refreshed.
	 */
	public void refreshStatusText(String myMessage) {
		updateInfoButton();
	}

	/**
	 * The text is ignored; only the share button's visibility is refreshed.
	 */
	public void onLocationStatusChanged(String text) {
		updateInfoButton();
	}

	/**
	 * Does nothing if the bar is already showing, so nested calls from onActivityCreated and
	 * loadMap do not show it twice.
	 */
	public void showProgress() {
		if (this.progressBar != null) {
			if (progressBar.isShowing())
				return;
			progressBar.show();
		}

	}

	/**
	 * Called from several places, including loadMap's finally block and loadGraph's completion, so
	 * the bar may be hidden before the graph is ready.
	 */
	public void hideProgress() {
		if (this.progressBar != null) {
			progressBar.hide();
		}

	}

	/**
	 * The first tap in measure mode drops a pin. Each later tap adds the leg from the previous
	 * point to measureDistance, redraws the line through all points and moves the total label to
	 * the new point. Trace: legs of 400 m and 600 m give 1000 m, shown as "1 km", or "0.621"
	 * followed by the unit name for any other measure_unit value.
	 */
	public void addMeasurePoint(final LatLong tapLatLong) {
		if (this.measuring) {

			if (this.measurePoints == null) {
				measurePoints = new ArrayList<>();
			}

			measurePoints.add(tapLatLong);
			if (measurePoints.size() > 1) {

				if (this.measureLine != null)
					this.layerManagers.get(0).getLayers().remove(measureLine);

				if (this.measureLabelMarker != null)
					this.layerManagers.get(0).getLayers().remove(measureLabelMarker);

				// The previous point is the second to last in the list, because the tapped point
				// was already appended.
				measureDistance += PlaceSearch.distanceMeters(measurePoints.get(measurePoints.size() - 2).latitude, measurePoints.get(measurePoints.size() - 2).longitude, tapLatLong.latitude, tapLatLong.longitude);

				// The line is opaque blue, the color arguments being alpha, red, green and blue,
				// with width 4.
				Paint paint = BitmapUtils.createStrokePaint(AndroidGraphicFactory.INSTANCE.createColor(255, 0, 0, 255), 4, Style.STROKE);

				measureLine = new Polyline(paint, AndroidGraphicFactory.INSTANCE);

				final List<LatLong> geoPoints = measureLine.getLatLongs();

				for (int s = 0; s < measurePoints.size(); s++) {
					geoPoints.add(measurePoints.get(s));
				}

				this.layerManagers.get(0).getLayers().add(measureLine);
				final TextView textView = new TextView(activity);
				try {
					BitmapUtils.setViewBackground(textView, getResources().getDrawable(ResourceLookup.getDrawableId("balloon_overlay_unfocused")));

				} catch (ResourceNotFoundException e1) {
					e1.printStackTrace();
				}
				textView.setGravity(Gravity.CENTER);
				textView.setMaxEms(20);
				textView.setTextSize(15);
				textView.setTextColor(Color.BLACK);
				DecimalFormat df = new DecimalFormat("#.###");
				String unit = this.preferences.getString("measure_unit", "km");
				// Meters become kilometers by multiplying by 0.001. Any other unit multiplies by
				// 0.00062137, the factor for miles. The unit shown is the preference text itself.
				double distance = (unit.equals("km") ? 0.001 : 0.00062137) * measureDistance;
				textView.setText(df.format(distance) + " " + unit);
				markerBitmap = BitmapUtils.createBitmapFromView(activity, textView);
				if (markerBitmap == null)
					return;
				markerBitmap.incrementRefCount();

				// The total label sits above the latest point with its bottom edge on it. The old
				// label and line were removed just above.
				this.measureLabelMarker = new Marker(tapLatLong, markerBitmap, 0, -markerBitmap.getHeight() / 2) {
				};

				this.layerManagers.get(0).getLayers().add(this.measureLabelMarker);

			} else {
				final TextView textView = new TextView(activity);
				try {
					BitmapUtils.setViewBackground(textView, getResources().getDrawable(ResourceLookup.getDrawableId("bluepin")));

				} catch (ResourceNotFoundException e1) {
					e1.printStackTrace();
				}
				markerBitmap = BitmapUtils.createBitmapFromView(activity, textView);
				if (markerBitmap == null)
					return ;
				markerBitmap.incrementRefCount();

				// Marks the first point. It is removed only by clearMeasure.
				this.measurePinMarker = new Marker(tapLatLong, markerBitmap, 0, -markerBitmap.getHeight() / 2);
				this.layerManagers.get(0).getLayers().add(this.measurePinMarker);

			}

		}
	}

	/**
	 * Called when the zoom level of the map view has changed.
	 * 
	 * @param zoomLevel
	 *            the new zoom level of the map view.
	 */
	public void onZoomChanged(final int zoomLevel) {
		if (AndroidUtil.currentThreadIsUiThread()) {
			updateZoomButtons(zoomLevel);

		} else {
			mapView.post(new Runnable() {

				@Override
				public void run() {
					updateZoomButtons(zoomLevel);
				}
			});
		}
	}

	/**
	 * Opens the navigation drawer from the left edge.
	 */
	public void openDrawer() {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	/**
	 * Temporary marker from showPlaceMarker. It is removed once the user saves it as a favorite or
	 * cancels.
	 */
	private Marker pinMarker;

	/**
	 * Jumps to the place at zoom 19 and drops a labelled marker there. Tapping the marker offers
	 * to save it as a favorite, prefilled with the title and the default color.
	 */
	void showPlaceMarker(final String title, double latitude, double longitude) {

		final MapPosition mapPosition = new MapPosition(new LatLong(latitude, longitude), (byte) 19);
		mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

		final TextView textView = new TextView(this.activity);
		try {
			BitmapUtils.setViewBackground(textView, getResources().getDrawable(ResourceLookup.getDrawableId("balloon_overlay_unfocused")));
		} catch (ResourceNotFoundException e1) {
			e1.printStackTrace();
		}

		textView.setGravity(Gravity.CENTER);
		textView.setMaxEms(20);
		textView.setTextSize(15);
		textView.setTextColor(Color.BLACK);
		textView.setText(title);

		markerBitmap = BitmapUtils.createBitmapFromView(this.activity, textView);

		if (markerBitmap == null)
			return;

		markerBitmap.incrementRefCount();

		this.pinMarker = new Marker(mapPosition.latLong, markerBitmap, 0, -markerBitmap.getHeight() / 2) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
				if (contains(layerXY, tapXY)) // react if the tap occurred on the marker
				{
					return true;
				}
				return false;
			}

			@Override
			public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
				// Saving stores a favorite and replaces the temporary pin with a favorite marker.
				// Cancel removes only the pin.
				if (contains(layerXY, tapXY)) {
					// Show bookmark dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					final LatLong point = mapPosition.latLong;

					final EditText editText = new EditText(activity);

					LinearLayout linearLayout = new LinearLayout(activity);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);

					final ImageView imageView = createColorIcon();

					TextView colorLabel = new EditText(activity);
					try {
						colorLabel.setText(getResources().getString(ResourceLookup.getStringId("fv_color")) + "  ");
						colorLabel.setFocusable(false);
						linearLayout.addView(colorLabel);
						linearLayout.addView(imageView);

						editText.setHint(getResources().getString(ResourceLookup.getStringId("mp_addcomment")));
						editText.setText(title);
						LinearLayout linearLayout2 = new LinearLayout(activity);
						linearLayout2.setOrientation(LinearLayout.VERTICAL);
						linearLayout2.addView(linearLayout);
						linearLayout2.addView(editText);

						builder.setView(linearLayout2);
					} catch (ResourceNotFoundException e1) {
						e1.printStackTrace();
					}

					builder.setIcon(activity.getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()));

					try {
						builder.setTitle(getResources().getString(ResourceLookup.getStringId("mp_favorites")));
						builder.setMessage(getResources().getString(ResourceLookup.getStringId("mp_addfavoritestext")));

						builder.setPositiveButton(getResources().getString(ResourceLookup.getStringId("mp_addfavorites")), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Favorite favorite = new Favorite();
								favorite.setMapName(currentMapInfo.name);

								String comment = "";
								if (editText.getText().toString().trim().length() > 0)
									comment = editText.getText().toString().trim();
								else {
									DecimalFormat decf = new DecimalFormat("#.000");
									comment = decf.format(point.latitude).replace(",", ".") + ", " + decf.format(point.longitude).replace(",", ".");
								}
								favorite.setComment(comment);
								favorite.setLatitude(point.latitude);
								favorite.setLongitude(point.longitude);
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String fs = sdf.format(new Date());
								favorite.setTimestamp(fs);
								favorite.setColorIndex((Integer) imageView.getTag());
								appSettings.addFavorite(activity, favorite, currentMapInfo.name);

								Marker markerFavorite = createFavoriteMarker(favorite.getComment(), point, (Integer) imageView.getTag());

								if (markerFavorite != null) {
									layerManagers.get(0).getLayers().add(markerFavorite);
								}
								layerManagers.get(0).getLayers().remove(pinMarker);
							}
						});

						builder.setNegativeButton(getResources().getString(ResourceLookup.getStringId("cancel")), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								layerManagers.get(0).getLayers().remove(pinMarker);
							}
						});

					} catch (ResourceNotFoundException e) {
						e.printStackTrace();
					}
					builder.show();

				}

				return false;
			}
		};

		layerManagers.get(0).getLayers().add(pinMarker);

	}

	/**
	 * Moves to the most precise part of a search result: a building at zoom 18 with a removable
	 * label, otherwise a street at 17, otherwise a city at 12.
	 */
	void showSearchResult(AddressRecord map, AddressRecord city, AddressRecord street, AddressRecord building) {

		// currentMapInfo is switched only when both names are set and differ. The map file itself
		// is not reloaded here.
		if (map.name != null && currentMapInfo.name != null) {
			if (!map.name.equals(currentMapInfo.name)) {
				currentMapInfo = map;
			}
		}

		// The building label also reads street.name, so a non-null building needs a non-null street.
		if (building != null) { // Building (short address) has the highest accuracy level
			MapPosition mapPosition = new MapPosition(new LatLong(building.latitude, building.longitude), (byte) 18);
			mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
			final TextView textView = new TextView(activity);
			try {
				BitmapUtils.setViewBackground(textView, getResources().getDrawable(ResourceLookup.getDrawableId("balloon_overlay_unfocused")));
			} catch (ResourceNotFoundException e1) {
				e1.printStackTrace();
			}

			textView.setGravity(Gravity.CENTER);
			textView.setMaxEms(20);
			textView.setTextSize(15);
			textView.setTextColor(Color.BLACK);
			// The label reads the street name, a comma, then the building name.
			textView.setText(street.name + " ," + building.name);

			markerBitmap = BitmapUtils.createBitmapFromView(activity, textView);

			if (markerBitmap == null)
				return;

			markerBitmap.incrementRefCount();

			Marker buildingMarker = new Marker(mapPosition.latLong, markerBitmap, 0, -markerBitmap.getHeight() / 2) {
				@Override
				public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
					if (contains(layerXY, tapXY)) // react if the tap occurred on the marker
					{
						return true;
					}
					return false;
				}

				@Override
				public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
					if (contains(layerXY, tapXY)) {
						layerManagers.get(0).getLayers().remove(this);

					}
					return false;
				}
			};

			this.layerManagers.get(0).getLayers().add(buildingMarker);
		} else if (street != null) { // Street
			// Zoom 17 for a street and 12 for a city. With all three arguments null the view
			// does not move.
			MapPosition mapPosition = new MapPosition(new LatLong(street.latitude, street.longitude), (byte) 17);
			mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
		} else if (city != null) { // City
			MapPosition mapPosition = new MapPosition(new LatLong(city.latitude, city.longitude), (byte) 12);
			mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
		}

	}


	/**
	 * Runs once the views exist. It registers the map view, its position and its layer manager,
	 * which loadMap later reads at index 0. It then builds the tile cache and GPS dialog, counts
	 * the launch, may ask for a rating, and wires the zoom buttons.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showProgress();

		if (appSettings == null) {
			appSettings = AppSettings.getInstance(this.activity);
		}

		setupMapView();
		// After mapview is set, we can safely load map layers
		collectPositions();
		collectLayerManagers();

		createTileCache();

		createGpsDialog();

		// The launch count is saved right away. The rating prompt appears from the fourth launch
		// on, unless the app was already rated or declined, or the device is offline.
		appSettings.launchCount += 1;
		appSettings.save(activity);
		if (appSettings.launchCount > 3 && appSettings.ratedApp == false && appSettings.declinedRating == false && ConnectivityChecker.isConnected(activity)) {

			try {
				new AlertDialog.Builder(activity).setIcon(ResourceLookup.getMipmapId("mapof")).setTitle(ResourceLookup.getStringId("app_name")).setMessage(getResources().getString(ResourceLookup.getStringId("app_like")) + " " + getResources().getString(ResourceLookup.getStringId("app_name")) + "?").setPositiveButton(getResources().getString(ResourceLookup.getStringId("dialog_yes")), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// "Rate" opens the store page, falling back to the web page if no
							// store app handles the link. "Remind me later" changes nothing, so
							// the prompt returns next launch. "No thanks" stops the prompt by
							// marking the app rated.
							new AlertDialog.Builder(activity).setIcon(ResourceLookup.getMipmapId("mapof")).setTitle(ResourceLookup.getStringId("app_thankyou")).setMessage(getResources().getString(ResourceLookup.getStringId("app_likemessage1")) + getResources().getString(ResourceLookup.getStringId("app_name")) + getResources().getString(ResourceLookup.getStringId("app_likemessage2"))).setPositiveButton(ResourceLookup.getStringId("dialog_rate"), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse("market://details?id=" + getResources().getString(ResourceLookup.getStringId("app_package_name"))));
										startActivity(i);

									} catch (Exception x) {

										Intent i = new Intent(Intent.ACTION_VIEW);
										try {
											i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getResources().getString(ResourceLookup.getStringId("app_package_name"))));
										} catch (ResourceNotFoundException e) {
											e.printStackTrace();
										}
										startActivity(i);
									}

									appSettings.ratedApp = true;
									appSettings.save(activity);

								}

							}).setNeutralButton(ResourceLookup.getStringId("app_remindmelater"), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Remind me later, do nothing.
								}

							}).setNegativeButton(ResourceLookup.getStringId("app_nothanks"), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									appSettings.ratedApp = true;
									appSettings.save(activity);

								}

							}).show();
						} catch (ResourceNotFoundException e1) {
							e1.printStackTrace();
						}
					}

				}).setNegativeButton(ResourceLookup.getStringId("dialog_no"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Answering "no" stops future prompts and opens an email chooser for
						// feedback.
						appSettings.declinedRating = true;
						appSettings.save(activity);

						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
						startActivity(Intent.createChooser(emailIntent, "Complete action using"));
					}

				}).show();

			} catch (ResourceNotFoundException e1) {
				e1.printStackTrace();
			}

		}

		// The zoom buttons change the first view position by one level. The observer then updates
		// their enabled state.
		this.zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				positions.get(0).zoomIn();
			}
		});

		this.zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				positions.get(0).zoomOut();
			}
		});
		hideProgress();
	}

	/**
	 * Binds the host before any view exists. It keeps the activity, its BaseActivity form and the
	 * display density, and requires the MapFragmentListener interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		baseActivity = (BaseActivity) activity;
		myScale = activity.getResources().getDisplayMetrics().density;
		try {
			this.listener = (MapFragmentListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity + " must implement MapFragmentListener");
		}

		if (appSettings == null) {
			appSettings = AppSettings.getInstance(this.activity);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, looks up each control by name through ResourceLookup, wires the
	 * buttons, fills the drawer and adds the banner for unpurchased apps. A missing resource stops
	 * the wiring at that point and is only logged, and the view is still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.log("ImprovedMapFragment.onCreateView");

		View returnView = null;
		try {
			returnView = inflater.inflate(ResourceLookup.getLayoutId("improved_map_main"), container, false);
			if (returnView != null) {
				progressBar = (SmartProgressBar) returnView.findViewById(ResourceLookup.getIdId("smartProgressBar"));
				drawerLayout = (DrawerLayout) returnView.findViewById(ResourceLookup.getIdId("mainDrawer"));
				mapView = (MapView) returnView.findViewById(ResourceLookup.getIdId("mapView"));
				searchButton = (ImageButton) returnView.findViewById(ResourceLookup.getIdId("imageSearch"));
				drawerButton = (ImageView) returnView.findViewById(ResourceLookup.getIdId("zoomSlider"));
				zoomInButton = (ImageView) returnView.findViewById(ResourceLookup.getIdId("zoomin"));
				zoomOutButton = (ImageView) returnView.findViewById(ResourceLookup.getIdId("zoomout"));
				myPlaceButton = (ImageButton) returnView.findViewById(ResourceLookup.getIdId("imageMyPlace"));
				measureButton = (ImageButton) returnView.findViewById(ResourceLookup.getIdId("imageMeasure"));
				measureClearButton = (ImageButton) returnView.findViewById(ResourceLookup.getIdId("imageButtonMeasureClear"));
				infoButton = (ImageButton) returnView.findViewById(ResourceLookup.getIdId("imageButtonInfo"));
				
				drawerList = (ListView) returnView.findViewById(ResourceLookup.getIdId("list_slidermenu"));

				// Turning off auto-centering first keeps the map from jumping while the user
				// searches. The host then receives the current map and positions.
				searchButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (locationOverlay != null)
							locationOverlay.setCentered(false);

						listener.onMapSelected(currentMapInfo);
						listener.onPositionsChanged(positions);
						if(mapCount != 0) {
							listener.onPoiResultsRefresh();
							listener.onStreetResultsRefresh();
							listener.onSearchTabRequested();
						}
					}
				});

				drawerButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						openDrawer();
					}
				});

				myPlaceButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							ActivateMyPlace(v);
						} catch (ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

				measureButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ActivateMeasure(v);

					}
				});

				measureClearButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ActivateMeasure(v);
					}
				});

				infoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Share the current location
						shareLocation(v);
					}
				});

				// Drawer entries pair each title with the icon at the same index. Four entries are
				// always added and the fifth only when the app is not purchased.
				drawerItems = getResources().getStringArray(
		                ResourceLookup.getArrayId("nav_drawer_items"));
				// nav drawer icons from resources
				drawerIcons = getResources()
		                .obtainTypedArray(ResourceLookup.getArrayId("nav_drawer_icons"));

				drawerEntries = new ArrayList<DrawerItem>();

				if (drawerItems != null && drawerIcons != null) {
					// adding nav drawer items to array
					drawerEntries.add(new DrawerItem(drawerItems[0], drawerIcons.getResourceId(
							0, -1)));
					drawerEntries.add(new DrawerItem(drawerItems[1], drawerIcons.getResourceId(
							1, -1)));
					drawerEntries.add(new DrawerItem(drawerItems[2], drawerIcons.getResourceId(
							2, -1)));
					drawerEntries.add(new DrawerItem(drawerItems[3], drawerIcons.getResourceId(
							3, -1)));
					if (appSettings.purchased == false) {
						drawerEntries.add(new DrawerItem(drawerItems[4], drawerIcons.getResourceId(
								4, -1)));
					}
				}

				// Recycle the typed array
				drawerIcons.recycle();
				// setting the nav drawer list item click listener
				drawerList.setOnItemClickListener(new DrawerItemClickListener());
				// setting the nav drawer adapter
				drawerAdapter = new DrawerAdapter(activity,
						drawerEntries);
				drawerList.setAdapter(drawerAdapter);

				// The banner is hidden while the drawer is open and shown again when it closes.
				drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, ResourceLookup.getDrawableId("ic_drawer"), ResourceLookup.getStringId("app_name"), ResourceLookup.getStringId("app_name")) {
					/** Called when a drawer has settled in a completely open state. */
					@Override
					public void onDrawerOpened(View drawerView) {
						if (adViewInstance != null)
							adViewInstance.setVisibility(View.INVISIBLE);
					}

					/** Called when a drawer has settled in a completely closed state. */
					@Override
					public void onDrawerClosed(View view) {

						if (adViewInstance != null)
							adViewInstance.setVisibility(View.VISIBLE);
					}
				};

				drawerLayout.setDrawerListener(drawerToggle);
				// Unlocked, so the drawer can be opened by a swipe as well.
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
			// The banner is set up even if inflation returned null.
			if (appSettings.purchased == false) {
				setupBanner(returnView);
			}
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		return returnView;
	}

	/**
	 * Releases the ad, the routing graph, cached tiles, view positions and map views. The location
	 * overlay and wake lock are released after that block, so an exception inside it does not skip
	 * them.
	 */
	@Override
	public void onDestroy() {

		try {
			if (this.adViewInstance != null) {
				this.adViewInstance.destroy();
			}
			if(graphHopper != null){
				graphHopper.close();
			}
			
			graphHopper = null;
			
			this.purgeTileCache();

			this.destroyPositions();

			this.destroyMapViews();

		} catch (Exception e) {
		}

		if (this.locationOverlay != null)
			this.locationOverlay.destroy();

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Measuring ends on pause. The current view and map name are saved for loadMap, location
	 * updates stop and the ad pauses.
	 */
	@Override
	public void onPause() {
		try {
			clearMeasure();
			
			if (appSettings != null && currentMapInfo != null) {
				if (positions != null && positions.get(0) != null) {
					this.savedPosition = this.positions.get(0).getMapPosition();
					this.savedMapName = this.currentMapInfo.name;
				}
			}

			if (this.locationOverlay != null) {
				this.locationOverlay.disable();
			}

		} catch (Exception e) {

		}

		if (this.adViewInstance != null)
			this.adViewInstance.pause();

		super.onPause();

	}

	/**
	 * An empty result, as when the request was interrupted, is ignored. Any denied permission
	 * leads to the dialog pointing to the app settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length == 0) {
			return;
		}
		if (!PermissionUtils.checkResults(permissions, grantResults).allGranted()) {
			showLocationDisabledDialog();
		}
	}

	/**
	 * Restarts location updates and the ad after a pause.
	 */
	@Override
	public void onResume() {
		Logger.log("ImprovedMapFragment.onResume");

		super.onResume();

		if (this.adViewInstance != null)
			this.adViewInstance.resume();

		if (this.locationOverlay != null) {
			this.locationOverlay.enable(false);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The map is rebuilt on every start, because onStop removes and destroys all layers.
	 */
	@Override
	public void onStart() {
		Logger.log("ImprovedMapFragment.onStart");

		super.onStart();

		this.loadMap();

	}

	/**
	 * All layers are removed and destroyed, location updates stop, and the wake lock is released.
	 */
	@Override
	public void onStop() {

		try {
			this.removeAllLayers();

		} catch (Exception e) {
		}

		super.onStop();

		if (this.locationOverlay != null) {
			this.locationOverlay.disable();
		}

		// Taken again by loadMap on the next start.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Show application about dialogue.
	 */
	protected void showAboutDialog() {

		// A translucent dialog without title that the back key can close.
		aboutDialog = new Dialog(activity, android.R.style.Theme_Translucent);
		aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutDialog.setCancelable(true);

		try {
			aboutDialog.setContentView(ResourceLookup.getLayoutId("about"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		TextView versionView = null;
		try {
			versionView = (TextView) aboutDialog.findViewById(ResourceLookup.getIdId("appVersion_Text2"));

		} catch (ResourceNotFoundException e) {

			e.printStackTrace();
		}
		// Shows "?" when the package information cannot be read.
		String currentVersionName = "?";
		try {
			String packageName = activity.getPackageName();
			currentVersionName = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		versionView.setText(currentVersionName);

		ImageView launcherIcon = null;
		try {
			launcherIcon = (ImageView) aboutDialog.findViewById(ResourceLookup.getIdId("appIcon"));

		} catch (ResourceNotFoundException e3) {
			e3.printStackTrace();
		}
		if (launcherIcon != null) {
			launcherIcon.setBackgroundResource(getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()));

			launcherIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickCount++;
				}
			});
		}

		Button exitButton = null;
		try {
			exitButton = (Button) aboutDialog.findViewById(ResourceLookup.getIdId("btnExit"));
		} catch (ResourceNotFoundException e3) {
			e3.printStackTrace();
		}
		if (exitButton != null) {
			exitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					aboutDialog.dismiss();

				}
			});

		}

		Button rateButton = null;
		Button writeButton = null;
		Button policyButton = null;

		try {
			rateButton = (Button) aboutDialog.findViewById(ResourceLookup.getIdId("btnRate"));
			writeButton = (Button) aboutDialog.findViewById(ResourceLookup.getIdId("btnEmail"));
			policyButton = (Button) aboutDialog.findViewById(ResourceLookup.getIdId("btnPrivacyPolicy"));
		} catch (ResourceNotFoundException e3) {
			e3.printStackTrace();
		}

		// Without a connection the rate, email and privacy buttons are disabled. The rate button
		// is hidden in every case.
		boolean is_internet = ConnectivityChecker.isConnected(activity);
		if (!is_internet) {
			if (rateButton != null)
				rateButton.setEnabled(false);

			if (writeButton != null)
				writeButton.setEnabled(false);

			if (policyButton != null)
				policyButton.setEnabled(false);
		}
		rateButton.setVisibility(View.INVISIBLE);
		rateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String _packageName = null;
				try {
					String packageName;
					try {
						packageName = getResources().getString(ResourceLookup.getStringId("app_package_name"));
					} catch (ResourceNotFoundException e) {
						e.printStackTrace();
						packageName = null;
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=" + packageName));
					startActivity(i);

				} catch (Exception x) {

					try {
						_packageName = getResources().getString(ResourceLookup.getStringId("app_package_name"));
					} catch (ResourceNotFoundException e) {
						e.printStackTrace();
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + _packageName));
					startActivity(i);
				}

			}

		});

		// The privacy policy opens in a WebView inside a dialog. Links are loaded in that same
		// view instead of a browser.
		policyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
					builder.setTitle("Privacy Policy");

					WebView wv = new WebView(baseActivity);
					wv.loadUrl("http://privacy.example/privacy_policy.html");
					wv.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);

							return true;
						}
					});

					builder.setView(wv);

					builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

						}
					});
					builder.show();
				} catch (Exception e) {

				}

			}
		});

		if (writeButton != null) {
			writeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					startActivity(Intent.createChooser(emailIntent, "Complete action using"));

				}

			});
		}

		aboutDialog.show();

	}

	// Show the favorites list
	protected void showFavorites() {

		// Shows the current map's favorites in a searchable list. Tapping one jumps to it and a
		// long press offers deletion. With no favorites it shows a notice instead. Any exception
		// while loading, such as no map being loaded, ends the method quietly.
		String _cancel = null;

		try {
			if (this.searchDialog == null) {
				this.searchDialog = new Dialog(this.baseActivity, android.R.style.Theme_Translucent);
				searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}

			this.allFavorites = appSettings.loadFavorites(this.activity, this.currentMapInfo.name);

			if (allFavorites != null && allFavorites.size() != 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this.baseActivity);

				try {
					final EditText search = new EditText(this.baseActivity);

					int listViewStyle;
					try {
						listViewStyle = ResourceLookup.getAttrId("customListViewStyle");
					} catch (ResourceNotFoundException e3) {
						e3.printStackTrace();
						listViewStyle = 0;
					}
					final ListView listView = new ListView(this.activity, null, listViewStyle);
					try {
						search.setHint(getResources().getString(ResourceLookup.getStringId("mp_searchfavorites")));
						search.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.getDrawableId("discoverseed_larg1"), 0, 0, 0);

					} catch (ResourceNotFoundException e3) {
						e3.printStackTrace();
					}

					// filteredFavorites always starts as a full copy of allFavorites, and the
					// search filter narrows it from there.
					if (this.filteredFavorites != null) {
						this.filteredFavorites.clear();
						this.filteredFavorites.trimToSize();
						this.filteredFavorites = null;
					}
					this.filteredFavorites = new ArrayList<Favorite>();

					// Populate filtered favorites
					for (int i = 0; i < this.allFavorites.size(); i++) {
						this.filteredFavorites.add(this.allFavorites.get(i));
					}

					LinearLayout linearLayout = new LinearLayout(this.baseActivity);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.addView(search);
					linearLayout.addView(listView);

					builder.setView(linearLayout);
					listView.setAdapter(new FavoriteAdapter(this.baseActivity, filteredFavorites));

					try {
						listView.setBackgroundColor(getResources().getColor(ResourceLookup.getColorId("blue")));
						listView.setDivider(new ColorDrawable(getResources().getColor(ResourceLookup.getColorId("divider_custom"))));
						listView.setDividerHeight(2);
					} catch (ResourceNotFoundException e2) {
						e2.printStackTrace();
					}

					// Deletion removes every marker at the favorite's exact position in all layer
					// managers, then the stored entry. It then reloads both lists and rebinds the
					// adapter so positions match again.
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

							String _warning = null;
							String _deletemessage = null;
							String _delete_answer_yes = null;
							String _delete_answer_no = null;

							try {
								_warning = getResources().getString(ResourceLookup.getStringId("warning"));
								_deletemessage = getResources().getString(ResourceLookup.getStringId("mp_suredeletefavorites"));

								_delete_answer_yes = getResources().getString(ResourceLookup.getStringId("dialog_yes"));
								_delete_answer_no = getResources().getString(ResourceLookup.getStringId("dialog_no"));
							} catch (ResourceNotFoundException e) {
								e.printStackTrace();
							}

							new AlertDialog.Builder(baseActivity).setIcon(getResources().getIdentifier("smartmaps", "drawable", baseActivity.getPackageName())).setTitle(_warning).setMessage(_deletemessage).setPositiveButton(_delete_answer_yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Favorite myFavorite = ImprovedMapFragment.this.filteredFavorites.get(position);

									for (final LayerManager layerManager : layerManagers) {
										for (final Layer layer : layerManager.getLayers()) {
											if (layer instanceof Marker) {
												if (layer.getPosition().latitude == myFavorite.getLatitude() && layer.getPosition().longitude == myFavorite.getLongitude()) {
													layerManager.getLayers().remove(layer);
												}

											}
										}

									}
									appSettings.removeFavorite(activity, myFavorite, currentMapInfo.name);

									if (ImprovedMapFragment.this.filteredFavorites != null) {
										ImprovedMapFragment.this.filteredFavorites.clear();
										ImprovedMapFragment.this.filteredFavorites.trimToSize();
										ImprovedMapFragment.this.filteredFavorites = null;
									}
									ImprovedMapFragment.this.filteredFavorites = new ArrayList<Favorite>();
									ImprovedMapFragment.this.allFavorites = appSettings.loadFavorites(activity, currentMapInfo.name);

									// Populate filtered favorites
									for (int i = 0; i < ImprovedMapFragment.this.allFavorites.size(); i++) {
										ImprovedMapFragment.this.filteredFavorites.add(ImprovedMapFragment.this.allFavorites.get(i));
									}

									listView.setAdapter(new FavoriteAdapter(activity, filteredFavorites));
								}

							}).setNegativeButton(_delete_answer_no, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}

							}).show();

							return true;
						}
					});

					// Jumps to the chosen favorite at zoom 19 and turns off auto-centering so the
					// view stays there.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							searchDialog.dismiss();
							Favorite result = filteredFavorites.get(position);
							MapPosition mapPosition = new MapPosition(new LatLong(result.getLatitude(), result.getLongitude()), (byte) 19);
							mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
							if (locationOverlay != null) {
								locationOverlay.setCentered(false);
							}
						}
					});

					search.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

							// The search icon is removed once the user types.
							search.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

							searchLength = search.getText().length();
							filteredFavorites.clear();
							String searchText = search.getText().toString().trim().toLowerCase();

							int searchLength = search.getText().toString().length();

							// A favorite stays in the list when its comment is at least as long as
							// the typed text and, lowercased, contains the trimmed text. Typing
							// "ca" keeps "Cafe" and drops "C". An empty search keeps all
							// favorites.
							for (int i = 0; i < allFavorites.size(); i++) {

								// Check length so filtering can be more strict
								if (ImprovedMapFragment.this.searchLength <= allFavorites.get(i).getComment().length()) {
									if (searchLength >= 2) {
										if (allFavorites.get(i).getComment().toLowerCase().contains(searchText)) {
											filteredFavorites.add(allFavorites.get(i));
										}
									} else if (allFavorites.get(i).getComment().toLowerCase().contains(searchText)) {
										filteredFavorites.add(allFavorites.get(i));
									}
								}

							}

							listView.setAdapter(new FavoriteAdapter(baseActivity, filteredFavorites));

						}

					});

					try {
						_cancel = getResources().getString(ResourceLookup.getStringId("cancel"));
					} catch (ResourceNotFoundException e1) {
						e1.printStackTrace();
					}
					builder.setNegativeButton(_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

				} catch (Exception e) {
				}

				this.searchDialog = builder.show();
				return;
			}
		} catch (Exception e) {
			return;
		}

		// Reached only when there are no favorites for this map.
		String _header = null;
		String _body = null;
		String _positive = null;
		try {
			try {
				_header = getResources().getString(ResourceLookup.getStringId("mp_favorites"));
				_body = getResources().getString(ResourceLookup.getStringId("mp_nofavorites"));
				_positive = getResources().getString(ResourceLookup.getStringId("dialog_yes"));
			} catch (ResourceNotFoundException e1) {
				e1.printStackTrace();
			}
			new AlertDialog.Builder(activity).setIcon(getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName())).setTitle(_header).setMessage(_body).setPositiveButton(_positive, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} catch (Exception e) {
		}

	}

	// Show GPS info
	protected void showGpsInfo() {
		// locationOverlay exists only after location permission was granted; without it the dialog
		// opens with empty fields.
		if (gpsDialog == null) {
			createGpsDialog();
		}

		// locationOverlay exists only after location permission was granted
		if (locationOverlay != null) {
			locationOverlay.setGpsInfoVisible(true);
		}
		updateGpsInfo();
		gpsDialog.show();
	}

	/**
	 * One entry per map view, in the same order as mapViews.
	 */
	protected void collectLayerManagers() {
		for (final MapView mapView : this.mapViews) {
			layerManagers.add(mapView.getLayerManager());
		}

	}

	// Show quick preferences
	protected void openQuickPrefs() {
		// Opens the preferences screen. loadMap reads the changed values on the next start.
		startActivity(new Intent(activity, QuickPrefsActivity.class));
	}

	/**
	 * One entry per map view, in the same order as mapViews, so index 0 always matches
	 * layerManagers index 0.
	 */
	protected void collectPositions() {

		for (final MapView mapView : this.mapViews) {
			positions.add((MapViewPosition) mapView.getModel().mapViewPosition);
		}

	}

	/**
	 * Sets up the {@link MapView}.
	 */
	protected void setupMapView() {

		// Configures the map view and registers it as the only entry of mapViews. The observer
		// watches this view's own position, so every change, pan as well as zoom, calls
		// onZoomChanged with the current zoom level.
		mapView.setClickable(true);

		this.mapView.getMapScaleBar().setVisible(true);
		this.mapView.setBuiltInZoomControls(false);

		this.mapViews.add(this.mapView);
		this.positionObserver = new MapViewPositionObserver(this.mapView.getModel().mapViewPosition, this.mapView.getModel().mapViewPosition) {
		@Override
		public void onChange() {
					ImprovedMapFragment.this.onZoomChanged(mapView.getModel().mapViewPosition.getZoomLevel());
			}
		};
	}

	/**
	 * Builds the GPS info dialog and looks up its text views once. Views that cannot be found stay
	 * null. The exit button also turns off the overlay's GPS info mode.
	 */
	protected void createGpsDialog() {
		// Create dialog.
		gpsDialog = new Dialog(activity, (android.R.style.Theme_Translucent));
		gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		gpsDialog.setCancelable(true);

		try {
			gpsDialog.setContentView(ResourceLookup.getLayoutId("gpsinfo"));
		} catch (ResourceNotFoundException e) {

			e.printStackTrace();
		}

		try {
			latitudeText = (TextView) gpsDialog.findViewById(ResourceLookup.getIdId("latitudeText"));
			longitudeText = (TextView) gpsDialog.findViewById(ResourceLookup.getIdId("longitudeText"));
			speedText = (TextView) gpsDialog.findViewById(ResourceLookup.getIdId("speedText"));
		} catch (ResourceNotFoundException e3) {
			e3.printStackTrace();
		}

		try {
			qualityText = (TextView) gpsDialog.findViewById(ResourceLookup.getIdId("qualityText"));

			satsTotalText = (TextView) gpsDialog.findViewById(ResourceLookup.getIdId("satsTotalText"));

			satsUsedText = (TextView) gpsDialog.findViewById(ResourceLookup.getIdId("satsUsedText"));

			gpsExitButton = (Button) gpsDialog.findViewById(ResourceLookup.getIdId("btnExit"));
		} catch (ResourceNotFoundException e3) {
			e3.printStackTrace();
		}

		if (gpsExitButton != null) {
			gpsExitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gpsDialog.dismiss();
					if (locationOverlay != null)
						locationOverlay.setGpsInfoVisible(false);
				}
			});
		}

	}

	/**
	 * Sends plain text with a subject through the system chooser. FLAG_ACTIVITY_NEW_TASK is added
	 * to the chooser. Having no app to handle it, or any other failure, is swallowed.
	 */
	public void shareText(String title, String message) {
		try {

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);

			try {

				String chooserTitle = getResources().getString(ResourceLookup.getStringId("UniversChooser"));

				Intent chooser = Intent.createChooser(sendIntent, chooserTitle);

				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(chooser);
			} catch (ActivityNotFoundException e) {

			}

		} catch (Exception e) {

		}
	}

	/**
	 * Refreshes the GPS dialog fields from the overlay.
	 */
	public void refreshInfo() {
		updateGpsInfo();

	}

	/**
	 * Refreshes the share button for the current fix.
	 */
	public void updateButtons() {

		updateInfoButton();

	}

	/**
	 * Entry point for position updates. null marks the position unknown by storing 0 and hides the
	 * share button.
	 */
	public void setLocation(Location location) {

		if (location == null) {
			myLatitude = 0;
			myLongitude = 0;
			if (infoButton != null)
				infoButton.setVisibility(View.INVISIBLE);
			return;
		}

		// lastLocation is set before updateInfoButton so the accuracy check sees the new fix.
		lastLocation = location;
		updateInfoButton();

		// Update my location
		this.myLatitude = location.getLatitude();
		this.myLongitude = location.getLongitude();

	}
	
	/**
	 * Asks for a comment and color and stores a favorite at the point. The comment is prefilled
	 * with the first point of interest found within about 10 m. Saving writes it to AppSettings
	 * and adds its marker.
	 */
	public void showAddFavoriteDialog(final LatLong point) {

		double latitude = point.latitude;
		double longitude = point.longitude;

		// Angular half-size of a 10 m search box on a 6378000 m sphere. The latitude offset is
		// about 0.0000898 degrees. The longitude offset grows with latitude: at 60 degrees, cos is
		// 0.5, so it is about 0.00018 degrees.
		double lonOffset = Math.asin(10.0
				/ (Math.cos(latitude * Math.PI / 180.0) * 6378000.0 /* Radius of Earth in metres */
				)) * 180.0 / Math.PI;

		double latOffset = Math.asin(10
				/ 6378000.0 /* Radius of Earth in metres */
		)
				* 180.0 / Math.PI;

		String mapName = currentMapInfo.name;

		// Points of interest inside the box, named in the device language.
		final ArrayList<AddressRecord> result = PlaceSearch.loadPoisInArea(getMapDir(), point.latitude, point.longitude, mapName, getResources().getConfiguration().locale.getLanguage(), latitude + latOffset, latitude - latOffset, longitude + lonOffset, longitude - lonOffset);

		try {
			final EditText editText = new EditText(activity);
			editText.setHint(getResources().getString(ResourceLookup.getStringId("mp_addcomment")));
			if (result.size() > 0) {
				editText.setText(result.get(0).name);
			}

			final ImageView imageView = createColorIcon();

			LinearLayout linearLayout = new LinearLayout(this.activity);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			TextView colorLabel = new EditText(this.activity);
			colorLabel.setText(getResources().getString(ResourceLookup.getStringId("fv_color")) + " ");
			colorLabel.setFocusable(false);
			linearLayout.addView(colorLabel);
			linearLayout.addView(imageView);

			LinearLayout linearLayout2 = new LinearLayout(this.activity);
			linearLayout2.setOrientation(LinearLayout.VERTICAL);
			linearLayout2.addView(linearLayout);
			linearLayout2.addView(editText);

			AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
			builder.setView(linearLayout2);

			builder.setIcon(this.activity.getResources().getIdentifier("smartmaps", "drawable", this.activity.getPackageName()));

			builder.setTitle(getResources().getString(ResourceLookup.getStringId("mp_favorites")));
			builder.setMessage(getResources().getString(ResourceLookup.getStringId("mp_addfavoritestext")));
			
			builder.setPositiveButton(getResources().getString(ResourceLookup.getStringId("mp_addfavorites")), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Favorite favorite = new Favorite();
					favorite.setMapName(currentMapInfo.name);

					String comment = "";
					if (editText.getText().toString().trim().length() > 0)
						comment = editText.getText().toString().trim();
					else {
						DecimalFormat decf = new DecimalFormat("#.000");
						comment = decf.format(point.latitude).replace(",", ".") + ", " + decf.format(point.longitude).replace(",", ".");
					}
					favorite.setComment(comment);
					favorite.setLatitude(point.latitude);
					favorite.setLongitude(point.longitude);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String fs = sdf.format(new Date());
					favorite.setTimestamp(fs);
					favorite.setColorIndex((Integer) imageView.getTag());
					appSettings.addFavorite(activity, favorite, currentMapInfo.name);

					Marker markerFavorite = createFavoriteMarker(favorite.getComment(), point, (Integer) imageView.getTag());

					if (markerFavorite != null) {
						layerManagers.get(0).getLayers().add(markerFavorite);
					}
				}
			});

			builder.setNegativeButton(getResources().getString(ResourceLookup.getStringId("cancel")), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			// Create the dialog and show
			builder.show();

		} catch (ResourceNotFoundException e1) {
			e1.printStackTrace();
		}

	}
	
	public void calculateRoute() {

	}

	/**
	 * Removes the measure line, label and pin, shows the measure button again and resets every
	 * measure field. Safe to call when nothing was measured, which onPause relies on.
	 */
	public void clearMeasure() {
		
		if (measureLine != null)
			layerManagers.get(0).getLayers().remove(measureLine);
		if (measureLabelMarker != null)
			layerManagers.get(0).getLayers().remove(measureLabelMarker);
		if (measurePinMarker != null)
			layerManagers.get(0).getLayers().remove(measurePinMarker);

		if (measureButton != null) {
			measureButton.setVisibility(View.VISIBLE);
		}

		if (measureClearButton != null) {
			measureClearButton.setVisibility(View.GONE);
		}

		this.measuring = false;
		this.measurePoints = null;
		this.measureLine = null;
		this.measureDistance = 0;
		this.measureLabelMarker = null;
		this.measurePinMarker = null;

	}
	
	public void onMeasureChanged(boolean active) {
		
	}

	/**
	 * Redraws all layers without reloading data.
	 */
	public void refreshMap() {
		mapView.getLayerManager().redrawLayers();
	}

	/**
	 * Favorites come first, because their refresh removes every marker and the route refresh puts
	 * the route markers back.
	 */
	public void updateOverlays() {
		refreshFavoriteMarkers();
		refreshRouteLayers();
	}

	/**
	 * Runs the full load again: layers, position, preferences and graph.
	 */
	public void resetMap() {
		loadMap();
	}

	/**
	 * INVISIBLE keeps the map view's layout space.
	 */
	public void setMapVisible(boolean visible) {
		mapView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/** Centres the map on the box of the four corners, zoomed to fit it. */
	public void setBounds(AddressRecord tl, AddressRecord tr, AddressRecord bl, AddressRecord br) {
		// The four corners define a bounding box. The view goes to its center at the largest zoom
		// that fits the whole box into the current view size.
		org.mapsforge.core.model.BoundingBox box = new org.mapsforge.core.model.BoundingBox(java.util.Arrays.asList(new LatLong(tl.latitude, tl.longitude),
				new LatLong(tr.latitude, tr.longitude), new LatLong(bl.latitude, bl.longitude), new LatLong(br.latitude, br.longitude)));
		mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(box.getCenterPoint(),
				org.mapsforge.core.util.LatLongUtils.zoomForBounds(mapView.getDimension(), box, mapView.getModel().displayModel.getTileSize())));
	}

	/**
	 * Removes every marker from the first layer manager, not only favorites, and adds one marker
	 * per stored favorite. It does nothing when "is_showfavorites" is off, which leaves existing
	 * markers in place.
	 */
	public void refreshFavoriteMarkers() {
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_showfavorites", true)) {

			for (final Layer layer : this.layerManagers.get(0).getLayers()) {
				if (layer instanceof Marker) {
					this.layerManagers.get(0).getLayers().remove(layer);
				}
			}

			List<Favorite> favorites = appSettings.loadFavorites(activity, currentMapInfo.name);

			if (favorites != null && favorites.size() > 0) {
				int colorIndex = 0;
				for (int i = 0; i < favorites.size(); i++) {
					colorIndex = favorites.get(i).getColorIndex();
					// Index 0 is treated as blue.
					colorIndex = colorIndex == 0 ? 1 : colorIndex;
					// Older entries stored drawable ids instead of color indexes
					if (colorIndex > 8) {
						// Each of eight fixed values maps to the indexes 1 to 8 in order. Any
						// other value above 8 is passed on unchanged, and createFavoriteMarker
						// then draws it blue.
						if (colorIndex == 2130837723)
							colorIndex = 1;
						if (colorIndex == 2130837725)
							colorIndex = 2;
						if (colorIndex == 2130837727)
							colorIndex = 3;
						if (colorIndex == 2130837729)
							colorIndex = 4;
						if (colorIndex == 2130837731)
							colorIndex = 5;
						if (colorIndex == 2130837733)
							colorIndex = 6;
						if (colorIndex == 2130837735)
							colorIndex = 7;
						if (colorIndex == 2130837737)
							colorIndex = 8;
					}

					final LatLong _position = new LatLong(favorites.get(i).getLatitude(), favorites.get(i).getLongitude());
					layerManagers.get(0).getLayers().add(createFavoriteMarker(favorites.get(i).getComment(), _position, colorIndex));
				}

			}

		}

	}

	// The map page's own objects, for MainActivity's classic search dialogs.
	public ArrayList<MapView> getMapViews() {
		// Returns the live list, not a copy.
		return mapViews;
	}

	/**
	 * The render layer built by the last loadMap. It is null while loadMap runs and when no map
	 * was found.
	 */
	public TileRendererLayer getMapLayer() {
		return mapLayer;
	}

	/**
	 * The map file opened by the last successful loadMap.
	 */
	public MapFile getLoadedMapFile() {
		return mapFile;
	}

	/**
	 * Builds a new theme object on each call rather than returning the one the map layer uses.
	 */
	public XmlRenderTheme getRenderTheme() {
		return createRenderTheme();
	}

}
