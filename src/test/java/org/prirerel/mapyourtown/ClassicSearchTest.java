/*
 * Robolectric tests that drive the dialog-based search reached from MainActivity's options menu.
 * The street search is a panel with city, street and building buttons, each opening a list dialog
 * with a filter field; the POI search goes by type. launch must run first, and openStreetSearch
 * then fills the panel and button fields that the street tests share. Checks read the map centre
 * and zoom, the balloon layer, button texts and enabled states, and the activity's selected
 * fields.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import app.mapsearch.AddressRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.model.IMapViewPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The classic search dialogs of MainActivity's "Search" menu, run on the sample town. */
@RunWith(RobolectricTestRunner.class)
public class ClassicSearchTest {

    MainActivity activity;
    MapView mapView;
    Dialog panel;
    Button city, street, building;
    View toMap;

    void launch() throws Exception {
        activity = StartApp.launch();
        mapView = activity.findViewById(R.id.mapView);
    }

    /** Opens "Search" from the options menu and picks entry {@code which} (0 street, 1 POI). */
    void search(int which) {
        // Builds the menu in a RoboMenu so its item can be selected directly; the chosen entry is
        // then clicked in the latest alert dialog.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Search", menu.findItem(MainActivity.MENU_SEARCH).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(MainActivity.MENU_SEARCH));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    void openStreetSearch() {
        search(0);
        // The street panel is the newest dialog after that choice.
        panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        city = panel.findViewById(R.id.CityButton);
        street = panel.findViewById(R.id.StreetButton);
        building = panel.findViewById(R.id.BuildingButton);
        toMap = panel.findViewById(R.id.ToMapButton);
    }

    /** Taps a button that opens a searchable list dialog and returns that dialog. */
    static AlertDialog open(Button button) {
        // Returns the latest alert dialog: the one this tap opened, or the one already showing.
        button.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The list dialog's custom view, whose child 0 is the filter EditText and child 1 the
     * ListView.
     */
    static ViewGroup content(AlertDialog d) {
        return (ViewGroup) shadowOf(d).getView();
    }

    static ListView list(AlertDialog d) {
        return (ListView) content(d).getChildAt(1);
    }

    static void type(AlertDialog d, String text) {
        ((EditText) content(d).getChildAt(0)).setText(text);
    }

    static void pick(AlertDialog d, int position) {
        // Item click at the given row; the looper is idled so the pick's posted work, such as
        // closing the dialog, is done before the checks.
        list(d).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    static void cancel(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the rows with |, using a record's name or else the item's own string, such as a POI
     * type label.
     */
    static String names(ListAdapter a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            s.append(s.length() > 0 ? "|" : "").append(item instanceof AddressRecord ? ((AddressRecord) item).name : item);
        }
        return s.toString();
    }

    /**
     * A tolerance of 1e-6 degrees is about 11 cm of latitude.
     */
    void assertCentre(double lat, double lon, int zoom) {
        IMapViewPosition position = mapView.getModel().mapViewPosition;
        assertEquals(lat, position.getCenter().latitude, 1e-6);
        assertEquals(lon, position.getCenter().longitude, 1e-6);
        assertEquals(zoom, position.getZoomLevel());
    }

    /**
     * The first BalloonMarker among the layers, or null when the map shows none.
     */
    BalloonMarker balloon() {
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof BalloonMarker) return (BalloonMarker) layer;
        }
        return null;
    }

    /** A tap on the map page as mapsforge hands it to the layers: top layer first, until one takes it. */
    void tap(Point xy) {
        // Each layer gets the tapped LatLong, its own position in screen pixels and the tap point.
        LatLong at = mapView.getMapViewProjection().fromPixels(xy.x, xy.y);
        Layers layers = mapView.getLayerManager().getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layer.onTap(at, mapView.getMapViewProjection().toPixels(layer.getPosition()), xy)) break;
        }
    }

    @Test
    public void streetSearchCentresTheMapPageOnTheBuildingWithABalloon() throws Exception {
        launch();
        openStreetSearch();
        // The panel opens with the top city already picked, so street is usable and to-map is
        // shown, while building waits for a street.
        assertEquals("Tinytown", city.getText().toString());
        assertTrue(city.isEnabled() && street.isEnabled());
        assertFalse(building.isEnabled());
        assertEquals(View.VISIBLE, toMap.getVisibility());

        AlertDialog streets = open(street);
        assertEquals("Alpha Road (Oldtown)|Beta Road|Delta Road|First Street (Oldtown)|Fourth Street|Gamma Road|Second Street|Third Street",
                names(list(streets).getAdapter()));
        // "fi" narrows the eight streets to one.
        type(streets, "fi");
        assertEquals("First Street (Oldtown)", names(list(streets).getAdapter()));
        pick(streets, 0);
        assertFalse(streets.isShowing());
        assertEquals("First Street (Oldtown)", street.getText().toString());
        assertTrue(building.isEnabled());

        AlertDialog buildings = open(building);
        assertEquals("1|2|3|10|12A", names(list(buildings).getAdapter()));
        // Filter "1" keeps 1, 10 and 12A, and index 2 of that filtered list is 12A.
        type(buildings, "1");
        assertEquals("1|10|12A", names(list(buildings).getAdapter()));
        pick(buildings, 2);
        assertEquals("12A", building.getText().toString());

        // A building pick centres the map at zoom 18 and adds a balloon at the building.
        toMap.performClick();
        assertFalse(panel.isShowing());
        assertCentre(52.5198, 13.4038, 18);
        BalloonMarker balloon = balloon();
        assertNotNull(balloon);
        assertEquals(new LatLong(52.5198, 13.4038), balloon.getLatLong());
        Point at = mapView.getMapViewProjection().toPixels(balloon.getLatLong());
        // Taps half a bitmap height above the balloon's anchor pixel, after which no BalloonMarker
        // layer remains.
        tap(new Point(at.x, at.y - balloon.getBitmap().getHeight() / 2.0));
        assertNull(balloon());
    }

    @Test
    public void poiSearchListsTheTypesWithIconsAndShowsThePickedTypesPoi() throws Exception {
        launch();
        search(1);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        ListView typeList = types.getListView();
        // Type names in list order; row 1 shows the Health icon as its left compound drawable.
        assertEquals("Food|Health|Leisure", names(typeList.getAdapter()));
        TextView row = (TextView) typeList.getAdapter().getView(1, null, typeList);
        assertEquals(R.drawable.poi_health, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());

        // "Health" maps back to type 2: only its POI is listed.
        shadowOf(types).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        AlertDialog pois = ShadowAlertDialog.getLatestAlertDialog();
        // One POI of that type, labelled with its kind; picking it centres the map at zoom 19.
        assertEquals("Town Pharmacy (Pharmacy)", names(pois.getListView().getAdapter()));
        shadowOf(pois).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertFalse(pois.isShowing());
        assertCentre(52.5205, 13.4040, 19);
    }

    @Test
    public void buttonsEnableStepByStepAndResetsClearTheirLevelAndTheLevelsBelow() throws Exception {
        launch();
        openStreetSearch();
        // A street without buildings leaves the building step disabled; one with buildings enables it.
        pick(open(street), 6);
        // Index 6 of the eight streets is Second Street, which has no buildings, and index 3 is
        // First Street.
        assertEquals("Second Street", street.getText().toString());
        assertFalse(building.isEnabled());
        pick(open(street), 3);
        assertTrue(building.isEnabled());
        pick(open(building), 0);

        // A reset clears its own level and those below; after the building reset, building stays
        // enabled because the street is still picked.
        panel.findViewById(R.id.ResetBuilding).performClick();
        assertEquals("Choose building", building.getText().toString());
        assertNull(activity.selectedBuilding);
        assertTrue(building.isEnabled());

        panel.findViewById(R.id.ResetStreet).performClick();
        assertEquals("Choose street", street.getText().toString());
        assertNull(activity.selectedStreet);
        assertTrue(street.isEnabled());
        assertFalse(building.isEnabled());

        pick(open(street), 3);
        pick(open(building), 0);
        // Resetting the city clears all three picks, leaves only city enabled and hides to-map
        // with INVISIBLE.
        panel.findViewById(R.id.ResetCity).performClick();
        assertEquals("Choose city|Choose street|Choose building",
                city.getText() + "|" + street.getText() + "|" + building.getText());
        assertNull(activity.selectedCity);
        assertNull(activity.selectedStreet);
        assertNull(activity.selectedBuilding);
        assertTrue(city.isEnabled());
        assertFalse(street.isEnabled() || building.isEnabled());
        assertEquals(View.INVISIBLE, toMap.getVisibility());

        // Villages are listed under their nearest city; a city pick enables the street step again.
        AlertDialog cities = open(city);
        assertEquals("Tinytown|Littlefield (Tinytown, .27 km)", names(list(cities).getAdapter()));
        // Filter "l" leaves Littlefield at index 0.
        type(cities, "l");
        pick(cities, 0);
        assertEquals("Littlefield (Tinytown, .27 km)", city.getText().toString());
        assertTrue(street.isEnabled());
        assertEquals(View.VISIBLE, toMap.getVisibility());
    }

    @Test
    public void aListDialogOpensOnceUntilPickedOrCancelled() throws Exception {
        launch();
        openStreetSearch();
        AlertDialog cities = open(city);
        // While a dialog is showing, the same button returns it rather than opening a second one.
        assertSame(cities, open(city));
        // Both the negative button and cancel() free the button to build a fresh dialog.
        cancel(cities);
        assertFalse(cities.isShowing());
        AlertDialog again = open(city);
        assertTrue(again != cities && again.isShowing());
        pick(again, 0);

        AlertDialog streets = open(street);
        assertSame(streets, open(street));
        streets.cancel();
        ShadowLooper.idleMainLooper();
        AlertDialog streets2 = open(street);
        assertTrue(streets2 != streets && streets2.isShowing());
        pick(streets2, 3);

        AlertDialog buildings = open(building);
        assertSame(buildings, open(building));
        cancel(buildings);
        AlertDialog buildings2 = open(building);
        assertTrue(buildings2 != buildings && buildings2.isShowing());
        buildings2.cancel();
        ShadowLooper.idleMainLooper();
        // A cancelled building dialog is also replaced on the next tap.
        assertTrue(open(building) != buildings2);
    }

    @Test
    public void toMapCentresOnTheMostSpecificPickAndCancelDropsCityAndStreet() throws Exception {
        launch();
        openStreetSearch();
        pick(open(street), 3);
        // Index 4 of 1, 2, 3, 10, 12A is 12A.
        pick(open(building), 4);
        toMap.performClick();
        assertCentre(52.5198, 13.4038, 18);

        // Cancel drops the picks: the panel opens on the top city again and "to map" centres on it.
        openStreetSearch();
        panel.findViewById(R.id.CancelButton).performClick();
        assertFalse(panel.isShowing());
        openStreetSearch();
        assertEquals("Tinytown|Choose street", city.getText() + "|" + street.getText());
        // With only the city picked, to-map centres on it at zoom 12.
        toMap.performClick();
        assertCentre(52.5215, 13.4024, 12);

        openStreetSearch();
        pick(open(street), 6);
        toMap.performClick();
        // A street alone centres the map at zoom 17.
        assertCentre(52.5210, 13.4024, 17);
    }
}
