/*
 * Robolectric tests for map favourites: adding them with a long press, the marker and edit dialog
 * shown on a tap, the favourites list in the drawer, and the markers restored on a new launch.
 * Static helpers find the map's tile layer and the markers at an exact position, walk a view tree
 * for views of a type, and drive the add dialog and the colour picker. store() and stored() read
 * and write favourites directly through AppSettings under a map name. In this way tests can
 * prepare data before StartApp.launch and check what the UI saved. After each UI action the main
 * looper is idled so that dialogs and layer changes are in place before the asserts.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import app.mapsearch.AppSettings;
import app.mapsearch.Favorite;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Favourites added from a long press, their markers, the marker dialog and the drawer's list. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Long-pressing this position names the new favourite "Test Cafe (Cafe)", the point of
     * interest there in the sample town.
     */
    static final LatLong CAFE = new LatLong(52.5215, 13.4024);

    static TileRendererLayer town(MapView mapView) {
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) return (TileRendererLayer) layer;
        }
        // Failing here makes a missing map layer an explicit test failure rather than a
        // NullPointerException later on.
        throw new AssertionError("no map layer");
    }

    static List<Marker> markersAt(MapView mapView, LatLong at) {
        List<Marker> found = new ArrayList<>();
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            // LatLong equality is exact, so only markers placed at precisely this coordinate
            // count. Any other marker, for example one for the current position, is not matched
            // unless it sits on the same point.
            if (layer instanceof Marker && at.equals(layer.getPosition())) found.add((Marker) layer);
        }
        return found;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first and root first, so the list holds views in layout order. The helpers below
        // take the last matching view from this list.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Long press on the map, "add to favourites" in the menu; returns the add dialog. */
    static AlertDialog longPressAdd(MapView mapView, LatLong at) {
        // The same screen point is passed as both tap point and view position; only the LatLong
        // decides where the favourite goes.
        Point p = new Point(100, 100);
        town(mapView).onLongPress(at, p, p);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Menu entry 1 is the add-to-favourites choice; the idle below lets the add dialog open.
        menu.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String resourceOf(Marker marker) {
        // The shadow bitmap's description records the drawable resource it was decoded from, so
        // the assertions can check the marker colour by resource name suffix.
        return shadowOf(AndroidGraphicFactory.getBitmap(marker.getBitmap())).getDescription();
    }

    static EditText commentOf(Dialog dialog) {
        EditText comment = null;
        // The last focusable EditText wins. In the add and edit dialogs that is the comment field;
        // in the drawer's list dialog it is the filter field.
        for (EditText e : views(dialog.getWindow().getDecorView(), EditText.class)) if (e.isFocusable()) comment = e;
        return comment;
    }

    /** Clicks the dialog's colour icon and picks colour 1..8 in the picker. */
    static void pickColour(Dialog dialog, int colour) {
        ImageView icon = null;
        // The colour icon is found as the last ImageView with a tag. After a pick, its tag holds
        // the chosen colour number.
        for (ImageView v : views(dialog.getWindow().getDecorView(), ImageView.class)) if (v.getTag() != null) icon = v;
        icon.performClick();
        List<LinearLayout> rows = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LinearLayout.class);
        // The picker's last two LinearLayouts are rows of four colours. Colours 1 to 4 come from
        // the second-last row and 5 to 8 from the last, at child (colour - 1) % 4; colour 7 is
        // child 2 of the last row.
        rows.get(rows.size() - (colour <= 4 ? 2 : 1)).getChildAt((colour - 1) % 4).performClick();
        assertEquals(colour, icon.getTag());
    }

    static void store(String map, String comment, double lat, double lon, int colour) {
        Favorite f = new Favorite();
        f.setMapName(map);
        f.setComment(comment);
        f.setLatitude(lat);
        f.setLongitude(lon);
        f.setTimestamp("2024-01-01 12:00:00");
        f.setColorIndex(colour);
        // Written straight to AppSettings under the given map name, so a test can place favourites
        // before the app starts, or for another map that must not show.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).addFavorite(RuntimeEnvironment.getApplication(), f, map);
    }

    static List<Favorite> stored() {
        // Only favourites of the "mapyourtown" map are read back, in the order they were stored.
        return AppSettings.getInstance(RuntimeEnvironment.getApplication()).loadFavorites(RuntimeEnvironment.getApplication(), "mapyourtown");
    }

    /** Taps the single marker at the place; returns the dialog it opens. */
    static AlertDialog tapMarker(MapView mapView, LatLong at) {
        List<Marker> markers = markersAt(mapView, at);
        // Exactly one marker must sit on the place, otherwise the tap would be ambiguous.
        assertEquals(1, markers.size());
        Point p = new Point(50, 50);
        markers.get(0).onTap(at, p, p);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void longPressAddsFavouriteNamedAfterNearbyPoiOrItsCoordinates() throws Exception {
        MainActivity activity = StartApp.launch();
        MapView mapView = activity.findViewById(R.id.mapView);
        AlertDialog add = longPressAdd(mapView, CAFE);
        assertEquals("Test Cafe (Cafe)", commentOf(add).getText().toString());
        // Colour 7 is saved as index 7 and drawn as fav_red.
        pickColour(add, 7);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Test Cafe (Cafe)", stored().get(0).getComment());
        assertEquals(7, stored().get(0).getColorIndex());
        assertTrue(resourceOf(markersAt(mapView, CAFE).get(0)).endsWith("drawable/fav_red"));

        // No POI within 10 m (the pharmacy is about 20 m north): empty comment, stored as coordinates, blue.
        LatLong empty = new LatLong(52.5203, 13.4040);
        add = longPressAdd(mapView, empty);
        assertEquals("", commentOf(add).getText().toString());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, stored().size());
        // With no name, the comment becomes the coordinates at three decimals, 52.5203 giving
        // 52.520, and the default colour index 1 draws fav_blue.
        assertEquals("52.520, 13.404", stored().get(1).getComment());
        assertEquals(1, stored().get(1).getColorIndex());
        assertTrue(resourceOf(markersAt(mapView, empty).get(0)).endsWith("drawable/fav_blue"));
    }

    @Test
    public void tappedMarkerEditsSharesAndDeletesItsFavourite() throws Exception {
        // Colour 2 is drawn as fav_brown.
        store("mapyourtown", "Corner", CAFE.latitude, CAFE.longitude, 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = StartApp.launch();
        MapView mapView = activity.findViewById(R.id.mapView);
        assertTrue(resourceOf(markersAt(mapView, CAFE).get(0)).endsWith("drawable/fav_brown"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix 0.001 degrees of latitude north of the cafe, which the marker dialog reports as
        // 111.23 m away.
        fix.setLatitude(CAFE.latitude + 0.001);
        fix.setLongitude(CAFE.longitude);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        AlertDialog edit = tapMarker(mapView, CAFE);
        // The dialog message starts with the distance from the last fix, followed by the comment
        // on its own line.
        assertTrue(shadowOf(edit).getMessage().toString().startsWith("111.23 m\nCorner\n"));
        assertEquals("Corner", commentOf(edit).getText().toString());
        commentOf(edit).setText("Coffee corner");
        // Colour 8 is saved as index 8 and redraws the marker as fav_yellow.
        pickColour(edit, 8);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Coffee corner", stored().get(0).getComment());
        assertEquals(8, stored().get(0).getColorIndex());
        assertTrue(resourceOf(markersAt(mapView, CAFE).get(0)).endsWith("drawable/fav_yellow"));

        // Neutral shares: a chooser wraps a text intent that holds the comment and the coordinates
        // as "lat,lon" with four decimals.
        tapMarker(mapView, CAFE).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Coffee corner") && text.contains("52.5215,13.4024"));

        // Negative deletes: the marker layer and the stored entry both go.
        tapMarker(mapView, CAFE).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(markersAt(mapView, CAFE).isEmpty());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void drawerListFiltersGoesThereAndDeletes() throws Exception {
        LatLong mill = new LatLong(52.5225, 13.4008);
        store("mapyourtown", "Test Cafe", CAFE.latitude, CAFE.longitude, 1);
        store("mapyourtown", "Old Mill", mill.latitude, mill.longitude, 3);
        MainActivity activity = StartApp.launch();
        MapView mapView = activity.findViewById(R.id.mapView);
        ListView drawer = activity.findViewById(R.id.list_slidermenu);

        // Drawer entry 0 opens the favourites list dialog.
        drawer.performItemClick(null, 0, 0);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView favourites = views(list.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(2, favourites.getAdapter().getCount());
        // Typing into the filter field narrows the list right away. "MILL" still matches "Old
        // Mill", so the matching ignores case.
        commentOf(list).setText("MILL");
        assertEquals(1, favourites.getAdapter().getCount());
        // Picking an entry closes the dialog and centres the map on that favourite at zoom level
        // 19.
        favourites.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(list.isShowing());
        assertEquals(mill, mapView.getModel().mapViewPosition.getCenter());
        assertEquals(19, mapView.getModel().mapViewPosition.getZoomLevel());

        drawer.performItemClick(null, 0, 0);
        list = ShadowAlertDialog.getLatestAlertDialog();
        favourites = views(list.getWindow().getDecorView(), ListView.class).get(0);
        // A long press on entry 0 asks for confirmation; positive deletes "Test Cafe". The same
        // adapter then shows one row, and only the cafe's marker is removed.
        favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals("Old Mill", stored().get(0).getComment());
        assertTrue(markersAt(mapView, CAFE).isEmpty());
        assertEquals(1, markersAt(mapView, mill).size());
        favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(stored().isEmpty());
        list.dismiss();
        // With no favourites left, the drawer entry shows the no-favourites message instead of a
        // list.
        drawer.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.mp_nofavorites), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void newLaunchShowsStoredMarkersOfThisMapInMappedColours() throws Exception {
        LatLong bench = new LatLong(52.5225, 13.4008), pharmacy = new LatLong(52.5205, 13.4040), other = new LatLong(52.521, 13.403);
        store("mapyourtown", "Cafe", CAFE.latitude, CAFE.longitude, 2130837735); // old entry: drawable id of fav_red
        // Stored index 0 is drawn with the same fav_blue as index 1, while index 3 draws
        // fav_green.
        store("mapyourtown", "Bench", bench.latitude, bench.longitude, 0);
        store("mapyourtown", "Pharmacy", pharmacy.latitude, pharmacy.longitude, 3);
        // A favourite saved under another map name gets no marker on this map.
        store("othertown", "Elsewhere", other.latitude, other.longitude, 4);
        MapView mapView = StartApp.launch().findViewById(R.id.mapView);
        assertTrue(resourceOf(markersAt(mapView, CAFE).get(0)).endsWith("drawable/fav_red"));
        assertTrue(resourceOf(markersAt(mapView, bench).get(0)).endsWith("drawable/fav_blue"));
        assertTrue(resourceOf(markersAt(mapView, pharmacy).get(0)).endsWith("drawable/fav_green"));
        assertTrue(markersAt(mapView, other).isEmpty());

        // With favourites switched off in the default preferences, the next launch adds none of
        // the stored markers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("is_showfavorites", false).commit();
        mapView = StartApp.launch().findViewById(R.id.mapView);
        assertTrue(markersAt(mapView, CAFE).isEmpty());
    }
}
