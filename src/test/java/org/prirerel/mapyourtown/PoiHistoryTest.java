/*
 * Checks the search page's POI and History tabs through the activity, and runs PlaceSearch's POI
 * queries directly against the sample town's database. The UI tests launch with StartApp, open the
 * search page through its image button, and read list rows from each adapter item's string value.
 * Back goes through onKeyDown and steps from POI results to the categories, clears a typed search,
 * and then returns to the map page. The last test reverses the ordershow values in the Types table
 * first, then checks ordering, language fallback, the bounding-box filters, and towns that have no
 * database.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.prirerel.mapyourtown.AddressSearchTest.names;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.mapsearch.AddressRecord;
import app.mapsearch.PlaceSearch;
import app.mapsearch.PoiType;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.IMapViewPosition;
import org.prirerel.mapyourtown.maps.HistorySearchFragment;
import org.prirerel.mapyourtown.maps.AddressFragment.AddressItem;
import org.prirerel.view.DxTabHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The POI and History tabs of the search page, with PlaceSearch's POI rules. */
@RunWith(RobolectricTestRunner.class)
public class PoiHistoryTest {

    /**
     * String.valueOf is applied to each item, so the expected strings depend on the items'
     * toString.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static void back(MainActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Idling lets the posted page switch finish before any list is read.
     */
    private static void openSearch(MainActivity a) {
        a.findViewById(R.id.imageSearch).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void poiTabListsCategoriesAndPoisAndShowsAPickWithAPin() throws Exception {
        MainActivity a = StartApp.launch();
        DxTabHost pages = a.findViewById(R.id.tabs);
        MapView mapView = a.findViewById(R.id.mapView);
        openSearch(a);
        ListView list = a.findViewById(R.id.poiList);
        assertEquals("[Food, Health, Leisure]", rows(list).toString());
        // The first category's row view must carry a left compound drawable, its icon.
        TextView food = (TextView) list.getAdapter().getView(0, null, list);
        assertNotNull(food.getCompoundDrawables()[0]);
        // Picking a category swaps its rows for that category's POIs. Each row is followed by its
        // distance in km from the map centre, so the cafe shows 0.00 km.
        list.performItemClick(null, 0, 0);
        assertEquals("[Test Cafe (Cafe), 0.00 km]", rows(list).toString());
        // back: results → categories → map
        back(a);
        assertEquals(1, pages.getCurrentTab());
        assertEquals(3, rows(list).size());
        EditText search = a.findViewById(R.id.poiSearchText);
        // Typing filters at once, with no submit. The pharmacy lies 0.16 km from the map's centre.
        search.setText("pharm");
        assertEquals("[Town Pharmacy (Pharmacy), 0.16 km]", rows(list).toString());
        // With text typed, back first clears it and restores the three categories; only the next
        // back leaves for the map page.
        back(a);
        assertEquals("", search.getText().toString());
        assertEquals(3, rows(list).size());
        back(a);
        assertEquals(0, pages.getCurrentTab());

        // a pick shows the POI on the map with a pin, which offers to add it to the favourites
        openSearch(a);
        // Position 1 is Health, whose only POI is the pharmacy.
        list.performItemClick(null, 1, 0);
        assertEquals("[Town Pharmacy (Pharmacy), 0.16 km]", rows(list).toString());
        // The layer count taken before the pick is the index of the pin, which is added at the end
        // of the list.
        int layers = mapView.getLayerManager().getLayers().size();
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pages.getCurrentTab());
        assertEquals(52.5205, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);
        assertEquals(13.4040, mapView.getModel().mapViewPosition.getCenter().longitude, 1e-6);
        ((Marker) mapView.getLayerManager().getLayers().get(layers)).onTap(null, new Point(0, 0), new Point(0, -1));
        // Tapping the pin is expected to open the favourites dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Favourites", shadowOf(dialog).getTitle().toString());
        // reopened, the results are reloaded for the map's new centre
        openSearch(a);
        // After reopening, the pharmacy reads 0.00 km because the map is now centred on it.
        assertEquals("[Town Pharmacy (Pharmacy), 0.00 km]", rows(list).toString());
    }

    @Test
    public void historyTabListsEarlierPicksNewestFirstAndShowsOne() throws Exception {
        MainActivity a = StartApp.launch();
        IMapViewPosition position = ((MapView) a.findViewById(R.id.mapView)).getModel().mapViewPosition;
        openSearch(a);
        SmartTabLayout tabs = a.findViewById(R.id.smartTabLayout);
        // Tab 1 of the search strip holds the street list. Picking Second Street there makes it
        // the older of the two history entries checked below.
        tabs.getTabAt(1).performClick();
        ShadowLooper.idleMainLooper();
        StickyListHeadersListView streets = a.findViewById(R.id.streetList);
        for (int i = 0; i < streets.getAdapter().getCount(); i++) {
            if (((AddressItem) streets.getAdapter().getItem(i)).label.equals("Second Street")) streets.getWrappedList().performItemClick(null, i, 0);
        }
        openSearch(a);
        // The search frame's fourth child holds buttons, and its first two are clicked in order.
        // They leave zoom 12 and add the Tinytown entry that lists first in history.
        ViewGroup frameButtons = (ViewGroup) ((ViewGroup) a.findViewById(R.id.searchFrame)).getChildAt(3);
        frameButtons.getChildAt(0).performClick();
        frameButtons.getChildAt(1).performClick();
        assertEquals(12, position.getZoomLevel());
        openSearch(a);
        tabs.getTabAt(2).performClick();
        ShadowLooper.idleMainLooper();
        ListView history = null;
        // The history fragment is found among the search fragment's child fragments, and its root
        // view is the ListView itself.
        for (Fragment f : a.getSupportFragmentManager().findFragmentById(R.id.searchFragment).getChildFragmentManager().getFragments()) {
            if (f instanceof HistorySearchFragment) history = (ListView) f.getView();
        }
        // The newest entry comes first. The frame-button pick shows as Tinytown and the street as
        // Second Street with its town, each followed by an empty row.
        assertEquals("[Tinytown, , Second Street, Tinytown, ]", rows(history).toString());
        // The pick switches to the map page at zoom 19, replacing the 12 left by the frame
        // buttons.
        history.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((DxTabHost) a.findViewById(R.id.tabs)).getCurrentTab());
        assertEquals(19, position.getZoomLevel());
        assertEquals(52.5210, position.getCenter().latitude, 1e-6);
    }

    @Test
    public void placeSearchPoiRules() {
        Context c = RuntimeEnvironment.getApplication();
        // SampleTown.install returns the folder with the town's files; the POI database is
        // mapyourtown.smdb inside it.
        File dir = SampleTown.install(c);
        String m = "mapyourtown";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, m + ".smdb").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Setting ordershow to 4 minus its value reverses the order, so the expected result,
        // Leisure, Health, Food with ids 3, 2, 1, shows the types are sorted by that column.
        db.execSQL("UPDATE Types SET ordershow = 4 - ordershow");
        db.close();
        // labels in the language if Types has its column, else in English, in ordershow order
        List<String> labels = new ArrayList<>();
        for (PoiType t : PlaceSearch.loadPoiTypes(dir, m, "de")) labels.add(t.name + "/" + t.icon + "/" + t.id);
        assertEquals("[Freizeit/poi_leisure/3, Gesundheit/poi_health/2, Essen/poi_food/1]", labels.toString());
        // French has no label column here, so the names fall back to English.
        assertEquals("Leisure", PlaceSearch.loadPoiTypes(dir, m, "fr").get(0).name);
        // name search: contains (any case), the raw input, inside the box; label language with fallback
        double n = 52.5235, s = 52.5195, e = 13.4053, w = 13.3995, la = 52.5215, lo = 13.4024;
        // n, s, e and w bound the box around the centre la, lo, and 'caf' finds the cafe by
        // substring.
        assertEquals("[Test Cafe (Cafe)]", names(PlaceSearch.searchPoisByName(dir, la, lo, m, "en", "caf", n, s, e, w)).toString());
        // Upper-case input still matches, and the type label comes out in German.
        assertEquals("[Town Pharmacy (Apotheke)]", names(PlaceSearch.searchPoisByName(dir, la, lo, m, "de", "PHARMACY", n, s, e, w)).toString());
        // The input is used raw, so ' cafe' with its leading space matches 'Test Cafe'. The group
        // holds the type id, which is 1 for Food.
        ArrayList<AddressRecord> cafe = PlaceSearch.searchPoisByName(dir, la, lo, m, "fr", " cafe", n, s, e, w);
        assertEquals("[Test Cafe (Cafe)]", names(cafe).toString());
        assertEquals("1", cafe.get(0).group);
        // 't' matches two named POIs in the full box, while the latitude band from 52.521 to
        // 52.522 keeps only the cafe.
        assertEquals(2, PlaceSearch.searchPoisByName(dir, la, lo, m, "en", "t", n, s, e, w).size());
        assertEquals("[Test Cafe (Cafe)]", names(PlaceSearch.searchPoisByName(dir, la, lo, m, "en", "t", 52.522, 52.521, e, w)).toString());
        // Both a term that matches nothing and an empty term give an empty list.
        assertTrue(PlaceSearch.searchPoisByName(dir, la, lo, m, "en", "x", n, s, e, w).isEmpty());
        assertTrue(PlaceSearch.searchPoisByName(dir, la, lo, m, "en", "", n, s, e, w).isEmpty());
        // area: every POI inside the bounds, an unnamed one by its type; reversed bounds give nothing
        ArrayList<AddressRecord> area = PlaceSearch.loadPoisInArea(dir, 52.5205, 13.4040, m, "en", n, s, e, w);
        // Area results include the unnamed bench, labelled by its type, and its group is that
        // type's name. Distances are in metres from the given point: the pharmacy stands at that
        // point, and the cafe is about 155 m away.
        assertEquals("[Test Cafe (Cafe), Town Pharmacy (Pharmacy), Bench]", names(area).toString());
        assertEquals("Bench", area.get(2).group);
        assertEquals(155, area.get(0).distance, 1);
        assertEquals(0, area.get(1).distance, 1e-6);
        // With centre 0, 0, only the small box filters, and it holds only the pharmacy.
        assertEquals("[Town Pharmacy (Pharmacy)]", names(PlaceSearch.loadPoisInArea(dir, 0, 0, m, "en", 52.521, 52.520, 13.405, 13.403)).toString());
        // Swapping north and south leaves no rows.
        assertTrue(PlaceSearch.loadPoisInArea(dir, 0, 0, m, "en", s, n, e, w).isEmpty());
        // by type: the type is the only filter
        assertEquals("[Bench]", names(PlaceSearch.loadPoisByType(dir, la, lo, m, "en", 3, 0, 0, 0, 0)).toString());
        // no database: empty lists
        assertTrue(PlaceSearch.loadPoiTypes(dir, "nosuchtown", "en").isEmpty());
        // An unknown town name gives an empty list from every query instead of an error.
        assertTrue(PlaceSearch.searchPoisByName(dir, 0, 0, "nosuchtown", "en", "caf", n, s, e, w).isEmpty());
        assertTrue(PlaceSearch.loadPoisInArea(dir, 0, 0, "nosuchtown", "en", n, s, e, w).isEmpty());
        assertTrue(PlaceSearch.loadPoisByType(dir, 0, 0, "nosuchtown", "en", 1, n, s, e, w).isEmpty());
    }
}
