/*
 * Robolectric tests that drive MainActivity's search page on the sample town, and that call
 * PlaceSearch directly. The UI tests open the page through openStreetTab and move through the
 * city, street and building lists with pick. They read results back as list labels, map centre and
 * zoom, layer count and the newest MapSelectionSaver entry. The last test checks PlaceSearch's
 * filters, limits, languages and ordering on the sample database and on a hand-built database with
 * only a city table.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import app.mapsearch.AddressRecord;
import app.mapsearch.AppSettings;
import app.mapsearch.PlaceSearch;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.model.IMapViewPosition;
import org.prirerel.mapyourtown.maps.AddressFragment.AddressItem;
import org.prirerel.view.DxTabHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import z1.MapSelectionSaver;

/** The search page and the address search (city, street, building) with PlaceSearch's address rules. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    /**
     * Collects the label of each AddressItem the list's adapter holds; an unset adapter gives an
     * empty list.
     */
    private static List<String> labels(StickyListHeadersListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(((AddressItem) adapter.getItem(i)).label);
        return out;
    }

    /**
     * Clicks the row whose label matches through the wrapped ListView, then idles the main looper
     * so work posted by the click runs before the next assertion.
     */
    private static void pick(StickyListHeadersListView list, String label) {
        list.getWrappedList().performItemClick(null, labels(list).indexOf(label), 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Launches the app, opens search from the map page, checks the three tab titles in order and
     * switches to tab index 1, the street search.
     */
    private static MainActivity openStreetTab() throws Exception {
        MainActivity a = StartApp.launch();
        a.findViewById(R.id.imageSearch).performClick();
        ShadowLooper.idleMainLooper();
        SmartTabLayout tabs = a.findViewById(R.id.smartTabLayout);
        assertEquals("Search POI|Search street|History", ((TextView) tabs.getTabAt(0)).getText() + "|"
                + ((TextView) tabs.getTabAt(1)).getText() + "|" + ((TextView) tabs.getTabAt(2)).getText());
        tabs.getTabAt(1).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void pickCityStreetBuildingShowsItOnTheMapAndRestoresTheSavedCity() throws Exception {
        MainActivity a = openStreetTab();
        DxTabHost pages = a.findViewById(R.id.tabs);
        MapView mapView = a.findViewById(R.id.mapView);
        IMapViewPosition position = mapView.getModel().mapViewPosition;
        StickyListHeadersListView cities = a.findViewById(R.id.cityList), streets = a.findViewById(R.id.streetList),
                buildings = a.findViewById(R.id.buildingList);
        ViewGroup frame = a.findViewById(R.id.searchFrame);
        // Child 3 of the search frame holds the action buttons: its child 0 clears one step back
        // and its child 1 goes to the map; frame children 0 and 2 show the picked city and
        // building.
        ViewGroup frameButtons = (ViewGroup) frame.getChildAt(3);
        // first opening: the top city's streets, the citypart shown where it differs from the city
        assertEquals("Tinytown", ((TextView) frame.getChildAt(0)).getText().toString());
        assertTrue(streets.isShown());
        assertEquals("[Alpha Road (Oldtown), Beta Road, Delta Road, First Street (Oldtown), Fourth Street, Gamma Road, Second Street, Third Street]",
                labels(streets).toString());
        // clear steps back to the city list: towns first, villages under their nearest city
        frameButtons.getChildAt(0).performClick();
        assertTrue(cities.isShown());
        // The village's label carries its city and the distance, so later picks must use the full
        // label.
        assertEquals("[Tinytown, Littlefield (Tinytown, .27 km)]", labels(cities).toString());
        EditText citySearch = a.findViewById(R.id.edtSearchCity);
        // Typed text narrows the list: "l" keeps only Littlefield and "ti" only Tinytown.
        citySearch.setText("l");
        assertEquals("[Littlefield (Tinytown, .27 km)]", labels(cities).toString());
        citySearch.setText("ti");
        assertEquals("[Tinytown]", labels(cities).toString());
        // Deleting the typed text brings both cities back.
        a.findViewById(R.id.deleteCity).performClick();
        assertEquals(2, labels(cities).size());
        pick(cities, "Tinytown");
        ((EditText) a.findViewById(R.id.edtSearchStreet)).setText("f");
        // Filter "f" keeps the two streets starting with F, one of them shown with its citypart.
        assertEquals("[First Street (Oldtown), Fourth Street]", labels(streets).toString());
        pick(streets, "First Street (Oldtown)");
        assertTrue(buildings.isShown());
        // Numeric order, not text order: as text, 10 and 12A would come before 2.
        assertEquals("[1, 2, 3, 10, 12A]", labels(buildings).toString());
        EditText buildingSearch = a.findViewById(R.id.edtSearchBuilding);
        // The building field starts with a number keyboard; masking with TYPE_MASK_CLASS compares
        // just the input class, and the letter button switches it to text for entries such as 12A.
        assertEquals(InputType.TYPE_CLASS_NUMBER, buildingSearch.getInputType() & InputType.TYPE_MASK_CLASS);
        a.findViewById(R.id.btnChangeToLetter).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, buildingSearch.getInputType() & InputType.TYPE_MASK_CLASS);
        // Counted before the pick, so the balloon shows up as exactly one extra layer.
        int layers = mapView.getLayerManager().getLayers().size();
        pick(buildings, "12A");
        // the building on the map at zoom 18 with a balloon, the pick saved, back on the map page
        assertEquals(0, pages.getCurrentTab());
        assertEquals(18, position.getZoomLevel());
        assertEquals(52.5198, position.getCenter().latitude, 1e-6);
        assertEquals(13.4038, position.getCenter().longitude, 1e-6);
        assertEquals(layers + 1, mapView.getLayerManager().getLayers().size());
        // The saved address lists building, street and city, each followed by a comma and a space.
        assertEquals("12A, First Street (Oldtown), Tinytown, ", MapSelectionSaver.loadAll(a).get(0).address);

        // reopened: the selection stays; clear steps back building, street, city; to-map confirms a street
        a.findViewById(R.id.imageSearch).performClick();
        ShadowLooper.idleMainLooper();
        // Reopening keeps the last pick, with the building slot still showing 12A.
        assertEquals("12A", ((TextView) frame.getChildAt(2)).getText().toString());
        frameButtons.getChildAt(0).performClick();
        assertTrue(streets.isShown() && !frame.getChildAt(2).isShown());
        // A street with no building picked goes to the map at zoom 17, one level below a building.
        pick(streets, "Second Street");
        assertEquals(17, position.getZoomLevel());
        assertEquals(52.5210, position.getCenter().latitude, 1e-6);
        a.findViewById(R.id.imageSearch).performClick();
        ShadowLooper.idleMainLooper();
        // After these two clears no city is picked and its slot is hidden.
        frameButtons.getChildAt(0).performClick();
        frameButtons.getChildAt(0).performClick();
        assertFalse(frame.getChildAt(0).isShown());
        // a city without streets goes straight to the map at zoom 12 and is kept for the next launch
        pick(cities, "Littlefield (Tinytown, .27 km)");
        assertEquals(0, pages.getCurrentTab());
        assertEquals(12, position.getZoomLevel());
        assertEquals(52.5197, position.getCenter().latitude, 1e-6);
        // Only a city is in this address, so the entry is its label plus the trailing comma and
        // space.
        assertEquals("Littlefield (Tinytown, .27 km), ", MapSelectionSaver.loadAll(a).get(0).address);

        // A second launch reads the saved history: the search frame starts on Littlefield and
        // shows the city list.
        MainActivity b = openStreetTab();
        assertEquals("Littlefield (Tinytown, .27 km)", ((TextView) ((ViewGroup) b.findViewById(R.id.searchFrame)).getChildAt(0)).getText().toString());
        assertTrue(b.findViewById(R.id.cityList).isShown());
    }

    @Test
    public void aRecreatedSearchPageListsStreetsWithoutCitypartAndClearsBackToNothing() throws Exception {
        // Launched through RoutingTest's controller so the activity can be recreated later.
        ActivityController<MainActivity> controller = RoutingTest.launch(true);
        // Opens the installed sample database under the app's root path, to change it before the
        // search page reads it.
        File file = new File(AppSettings.getInstance(controller.get()).rootPath, "mapyourtown.smdb");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Rebuilds street as a plain copy: CREATE TABLE AS keeps the rows and columns but none of
        // the original's keys or indexes, and the copy then takes the old name.
        db.execSQL("CREATE TABLE s AS SELECT * FROM street");
        db.execSQL("DROP TABLE street");
        db.execSQL("ALTER TABLE s RENAME TO street");
        // With no citypart, Alpha Road is listed below without "(Oldtown)".
        db.execSQL("UPDATE street SET citypart = NULL WHERE name = 'Alpha Road'");
        db.close();
        // the search page, turned with the device before any pick and with a street typed, opens again on the town's streets
        controller.get().findViewById(R.id.imageSearch).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) controller.get().findViewById(R.id.edtSearchStreet)).setText("f");
        controller.recreate();
        // controller.get() now returns the new activity instance, so views are looked up on a.
        MainActivity a = controller.get();
        a.findViewById(R.id.imageSearch).performClick();
        ShadowLooper.idleMainLooper();
        ((SmartTabLayout) a.findViewById(R.id.smartTabLayout)).getTabAt(1).performClick();
        ShadowLooper.idleMainLooper();
        StickyListHeadersListView streets = a.findViewById(R.id.streetList), cities = a.findViewById(R.id.cityList);
        // The text typed before the recreate is not applied, so all eight streets are listed.
        assertEquals("[Alpha Road, Beta Road, Delta Road, First Street (Oldtown), Fourth Street, Gamma Road, Second Street, Third Street]",
                labels(streets).toString());
        // clearing a street shows the cities; clearing the city too and going to the map keeps no empty pick
        pick(streets, "First Street (Oldtown)");
        ViewGroup frameButtons = (ViewGroup) ((ViewGroup) a.findViewById(R.id.searchFrame)).getChildAt(3);
        frameButtons.getChildAt(0).performClick();
        assertTrue(cities.isShown());
        pick(cities, "Tinytown");
        assertTrue(streets.isShown());
        // Clears the city, then button child 1 sends the page to the map with nothing picked.
        frameButtons.getChildAt(0).performClick();
        frameButtons.getChildAt(1).performClick();
        // The history stays empty, so neither the street pick nor the move to the map stored an
        // entry.
        assertTrue(MapSelectionSaver.loadAll(a).isEmpty());
    }

    /**
     * Names of the records, in the order PlaceSearch returned them.
     */
    static List<String> names(List<AddressRecord> records) {
        List<String> out = new ArrayList<>();
        for (AddressRecord r : records) out.add(r.name);
        return out;
    }

    @Test
    public void placeSearchAddressRules() {
        Context c = RuntimeEnvironment.getApplication();
        File dir = SampleTown.install(c);
        // m is the database file name without .smdb, as the plain.smdb case shows; the search
        // arguments after the type are the result limit, the name language, a parent id (0 for
        // cities) and the typed text.
        String m = "mapyourtown";
        // nearestcity schema: villages grouped under their nearest city, with the distance in km
        ArrayList<AddressRecord> all = PlaceSearch.searchAddresses(c, dir, m, SearchType.City, SearchLimit.First50, "default", 0, "");
        // First50 with no text lists every city of the sample.
        assertEquals("[Tinytown, Littlefield (Tinytown, .27 km)]", names(all).toString());
        // A village's group is its nearest city.
        assertEquals("Tinytown", all.get(1).group);
        // Language de gives the German names, the village's too, while the nearest city inside its
        // label stays Tinytown.
        assertEquals("[Winzigstadt, Kleinfeld (Tinytown, .27 km)]",
                names(PlaceSearch.searchAddresses(c, dir, m, SearchType.City, SearchLimit.First50, "de", 0, "")).toString());
        // ByOneLetter "l" keeps Littlefield, and All ignores case, since "tINY" finds Tinytown.
        assertEquals("[Littlefield (Tinytown, .27 km)]", names(PlaceSearch.searchAddresses(c, dir, m, SearchType.City, SearchLimit.ByOneLetter, "default", 0, "l")).toString());
        assertEquals("[Tinytown]", names(PlaceSearch.searchAddresses(c, dir, m, SearchType.City, SearchLimit.All, "default", 0, "tINY")).toString());
        // Saved with text 2 returns Littlefield, a match by id rather than by name, as the plain
        // database also shows.
        assertEquals("[Littlefield (Tinytown, .27 km)]", names(PlaceSearch.searchAddresses(c, dir, m, SearchType.City, SearchLimit.Saved, "default", 0, "2")).toString());
        // All with empty text gives nothing, unlike First50.
        assertTrue(PlaceSearch.searchAddresses(c, dir, m, SearchType.City, SearchLimit.All, "default", 0, "").isEmpty());
        // streets by name with their citypart as group; word starts inside the name
        ArrayList<AddressRecord> roads = PlaceSearch.searchAddresses(c, dir, m, SearchType.Street, SearchLimit.All, "default", 1, "road");
        // Parent 1 is Tinytown; "road" matches a later word of each name.
        assertEquals("[Alpha Road, Beta Road, Delta Road, Gamma Road]", names(roads).toString());
        assertEquals("Oldtown", roads.get(0).group);
        assertEquals("[Beta Road]", names(PlaceSearch.searchAddresses(c, dir, m, SearchType.Street, SearchLimit.ByOneLetter, "default", 1, "b")).toString());
        // Parent 2, Littlefield, has no streets.
        assertTrue(PlaceSearch.searchAddresses(c, dir, m, SearchType.Street, SearchLimit.First50, "default", 2, "").isEmpty());
        // houses in numeric order, by first character
        assertEquals("[1, 10, 12A]", names(PlaceSearch.searchAddresses(c, dir, m, SearchType.House, SearchLimit.ByOneLetter, "de", 1, "1")).toString());
        // Here id 1 also names a street with buildings, whose houses starting with 1 come back as
        // 1, 10 and 12A in numeric order.
        assertTrue(PlaceSearch.hasStreets(dir, m, 1) && !PlaceSearch.hasStreets(dir, m, 2));
        assertTrue(PlaceSearch.hasBuildings(dir, m, 1) && !PlaceSearch.hasBuildings(dir, m, 2));
        // findTopCity gives the top city in the chosen language.
        assertEquals("[Winzigstadt]", names(PlaceSearch.findTopCity(dir, m, "de")).toString());
        // a missing database gives empty lists
        assertTrue(PlaceSearch.searchAddresses(c, dir, "nosuchtown", SearchType.City, SearchLimit.First50, "default", 0, "").isEmpty());
        assertTrue(PlaceSearch.findTopCity(dir, "nosuchtown", "default").isEmpty());
        assertFalse(PlaceSearch.hasStreets(dir, "nosuchtown", 1));

        // schema without nearestcity: towns and cities only, sorted by name
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "plain.smdb"), null);
        // A second database whose city rows mix a city, two towns and a village, with no
        // nearest-city data.
        db.execSQL("CREATE TABLE city (id INTEGER PRIMARY KEY, name TEXT, name_en TEXT, longitude REAL, latitude REAL, city_type TEXT)");
        db.execSQL("INSERT INTO city VALUES (1, 'Zed', 'Zed', 13.4, 52.5, 'city'), (2, 'Lowfield', 'Lowfield', 13.4, 52.5, 'village'),"
                + " (3, 'Ashby', 'Ashby', 13.4, 52.5, 'town'), (4, 'Long Acre', 'Long Acre', 13.4, 52.5, 'town')");
        db.close();
        // The village Lowfield is left out, and the rest sort by name.
        assertEquals("[Ashby, Long Acre, Zed]", names(PlaceSearch.searchAddresses(c, dir, "plain", SearchType.City, SearchLimit.First50, "en", 0, "")).toString());
        // "l" would match Lowfield too, but as a village it is skipped.
        assertEquals("[Long Acre]", names(PlaceSearch.searchAddresses(c, dir, "plain", SearchType.City, SearchLimit.ByOneLetter, "default", 0, "l")).toString());
        // "acre" matches the second word of Long Acre.
        assertEquals("[Long Acre]", names(PlaceSearch.searchAddresses(c, dir, "plain", SearchType.City, SearchLimit.All, "default", 0, "acre")).toString());
        // Id 2 is the village, so Saved finds nothing.
        assertTrue(PlaceSearch.searchAddresses(c, dir, "plain", SearchType.City, SearchLimit.Saved, "default", 0, "2").isEmpty());
        // Id 3, the town Ashby, comes back with an empty group, as this schema has no nearest
        // city.
        assertEquals("", PlaceSearch.searchAddresses(c, dir, "plain", SearchType.City, SearchLimit.Saved, "default", 0, "3").get(0).group);
    }
}
