/*
 * Drives MainActivity under Robolectric and checks page switching, the wake lock, and startup
 * without map data. The first two tests start through StartApp.launch and RoutingTest.launch,
 * which install the sample town before the activity comes up. The third creates only the app's
 * root folder, so no town is found. Pages are read through the DxTabHost index, where 0 is the map
 * page and 1 the search page. The back key is sent straight to onKeyDown rather than through the
 * window.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import app.mapsearch.AppSettings;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.prirerel.view.DxTabHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** The launcher shows the sample town's map page; search and back keys move between pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheTownMapAndSwitchesToSearch() throws Exception {
        MainActivity activity = StartApp.launch();
        DxTabHost tabs = activity.findViewById(R.id.tabs);
        MapView mapView = activity.findViewById(R.id.mapView);
        assertEquals(0, tabs.getCurrentTab());
        assertTrue(mapView.isShown());
        // The loop keeps the last TileRendererLayer in the list. With none, town stays null and
        // the bounding-box check below throws instead of failing an assertion.
        TileRendererLayer town = null;
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) town = (TileRendererLayer) layer;
        }
        // The first check places the expected start point inside the loaded file, and the second
        // ties the map's starting centre to that same file's bounds.
        assertTrue(town.getMapDataStore().boundingBox().contains(new LatLong(52.5215, 13.4024)));
        assertTrue(town.getMapDataStore().boundingBox().contains(mapView.getModel().mapViewPosition.getCenter()));

        activity.findViewById(R.id.imageSearch).performClick();
        // Idling runs whatever the click posted to the main looper before the tab index is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, tabs.getCurrentTab());
        assertFalse(mapView.isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smartTabLayout).getVisibility());

        // The first back on the search page returns to the map page without finishing. The second
        // back, now on the map page, finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, tabs.getCurrentTab());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWakeLockIsHeldOnlyWhileStarted() {
        // The true argument keeps the sample graph, and the setup call carries the activity
        // through to resumed before the lock is read.
        ActivityController<MainActivity> controller = RoutingTest.launch(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause().stop();
        assertFalse(lock.isHeld());
        // The lock is fetched again after the restart, so a new lock created on resume passes as
        // well as the old one held again.
        controller.restart().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withoutATownTheProgressEndsAndBackBeforeThePageShowsIsHarmless() {
        Context app = RuntimeEnvironment.getApplication();
        // Only the empty root folder exists, so startup has no town to load.
        new File(AppSettings.getInstance(app).rootPath).mkdirs();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().start();
        // Back arrives after create and start but before resume, when no page is shown yet. The
        // test then only expects that resuming ends with the progress bar gone.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.resume().visible();
        assertEquals(View.GONE, controller.get().findViewById(R.id.smartProgressBar).getVisibility());
    }
}
