package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import app.mapsearch.AppSettings;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Offline routing on the sample graph, from a long press "from here" to a long press "to here". */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    static final Point XY = new Point(100, 100);
    static final LatLong A = new LatLong(52.5200, 13.4000), B = new LatLong(52.5229, 13.4047);
    static final String LOADING = "Loading graph. Preparation still in progress...";

    /** StartApp.launch() with its controller; without graph, the map folder has no graph/. */
    static ActivityController<MainActivity> launch(boolean graph) {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(SampleTown.install(app), "graph");
        if (!graph) {
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Builds dir/graph from the sample OSM for the given vehicles. */
    static void buildGraph(File dir, String encoders) {
        File graph = new File(dir, "graph");
        GraphHopper hopper = new GraphHopper().setStoreOnFlush(true);
        hopper.setOSMFile("sample/mapyourtown.osm");
        hopper.setGraphHopperLocation(graph.getPath());
        hopper.setEncodingManager(new EncodingManager(encoders));
        hopper.setCHEnable(false);
        hopper.importOrLoad();
        hopper.close();
    }

    static List<Layer> layers(MapView map, Class<?> type) {
        List<Layer> found = new ArrayList<>();
        for (Layer layer : map.getLayerManager().getLayers()) {
            if (type.isInstance(layer)) found.add(layer);
        }
        return found;
    }

    /** Long press at p; the menu's first item must read label (string id); picks it. */
    static void pick(MapView map, LatLong p, int label) {
        ((TileRendererLayer) layers(map, TileRendererLayer.class).get(0)).onLongPress(p, XY, XY);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getContext().getString(label), menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
    }

    /** "From here" at from (none when null: a fix is the start), "to here" at to; again while the graph still loads. */
    static void route(MapView map, LatLong from, LatLong to) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            await(() -> false, 100);
            ShadowToast.reset();
            if (from != null) pick(map, from, R.string.p2p_from_here);
            pick(map, to, R.string.p2p_to_here);
        } while (LOADING.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end);
    }

    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void routeFromHereToHereDrawsLineTurnMarkersAndDistance() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        MapView map = controller.get().findViewById(R.id.mapView);
        route(map, A, B);
        assertEquals(3, layers(map, Marker.class).size()); // start, end, wait
        await(() -> layers(map, Polyline.class).size() == 2, 20000);
        assertEquals("Route length: 0.647 km", ShadowToast.getTextOfLatestToast());
        List<LatLong> line = ((Polyline) layers(map, Polyline.class).get(0)).getLatLongs();
        List<Layer> markers = layers(map, Marker.class); // start, end, then one per instruction
        List<Layer> turns = markers.subList(2, markers.size());
        assertTrue(turns.size() >= 3);
        // each turn marker sits at the first point of its instruction's interval: route start ... route end
        assertEquals(line.get(0), turns.get(0).getPosition());
        assertEquals(line.get(line.size() - 1), turns.get(turns.size() - 1).getPosition());
        for (Layer turn : turns) assertTrue(line.contains(turn.getPosition()));

        // the disclaimer, ticked off for good
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) disclaimer.findViewById(R.id.skip)).setChecked(true);
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // a turn marker's balloon, removed by a tap on it
        Marker turn = (Marker) turns.get(1);
        assertTrue(turn.onTap(turn.getLatLong(), XY, XY));
        Marker balloon = (Marker) layers(map, Marker.class).get(markers.size());
        balloon.onTap(balloon.getLatLong(), XY, XY);
        assertEquals(markers.size(), layers(map, Marker.class).size());

        // leaving the map page and coming back rebuilds the route
        controller.pause().stop();
        controller.restart().resume();
        assertEquals(2, layers(map, Polyline.class).size());
        assertEquals(markers.size(), layers(map, Marker.class).size());

        // a new start clears the route, also after a restart; the next route comes without the disclaimer
        pick(map, B, R.string.p2p_from_here);
        controller.pause().stop();
        controller.restart().resume();
        assertTrue(layers(map, Polyline.class).isEmpty());
        pick(map, A, R.string.p2p_to_here);
        assertTrue(layers(map, Polyline.class).isEmpty());
        await(() -> layers(map, Polyline.class).size() == 2, 20000);
        assertEquals(2, layers(map, Polyline.class).size());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void loadingGraphProfileChoiceAndUnbuildableRoute() throws Exception {
        ActivityController<MainActivity> controller = launch(false);
        MapView map = controller.get().findViewById(R.id.mapView);
        // no graph loaded: "to here" says so and drops the start
        pick(map, A, R.string.p2p_from_here);
        pick(map, B, R.string.p2p_to_here);
        assertEquals(LOADING, ShadowToast.getTextOfLatestToast());
        assertTrue(layers(map, Marker.class).isEmpty());

        // a foot-only graph, loaded on the next start (centring on, no location permission): the default profile (car) cannot route on it
        controller.pause().stop();
        buildGraph(new File(AppSettings.getInstance(map.getContext()).rootPath), "foot");
        PreferenceManager.getDefaultSharedPreferences(map.getContext()).edit().putBoolean("is_center_position", true).commit();
        controller.restart().resume();
        route(map, A, B);
        String cannot = map.getContext().getString(R.string.dialog_routing_cant_build_route);
        await(() -> cannot.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(cannot, ShadowToast.getTextOfLatestToast());
        assertTrue(layers(map, Marker.class).isEmpty());

        PreferenceManager.getDefaultSharedPreferences(map.getContext()).edit().putString("route_profile", "Foot").commit();
        route(map, A, B);
        await(() -> layers(map, Polyline.class).size() == 2, 20000);
        assertEquals(2, layers(map, Polyline.class).size());
    }

    @Test
    public void aKnownFixInsideTheMapIsTheStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = launch(true);
        MapView map = controller.get().findViewById(R.id.mapView);
        route(map, A, B);
        await(() -> layers(map, Polyline.class).size() == 2, 20000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5210);
        fix.setLongitude(13.4016);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        route(map, null, B);
        await(() -> layers(map, Polyline.class).size() == 2, 20000);
        LatLong start = ((Polyline) layers(map, Polyline.class).get(0)).getLatLongs().get(0);
        assertEquals(52.5210, start.latitude, 1e-6);
        assertEquals(13.4016, start.longitude, 1e-6);
        // the earlier route's start flag does not come back with a restart
        controller.pause().stop();
        controller.restart().resume();
        for (Layer marker : layers(map, Marker.class)) assertFalse(A.equals(marker.getPosition()));
    }
}
