package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.prirerel.view.DxTabHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the launcher shows the sample town's map page; search and back keys move between pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheTownMapAndSwitchesToSearch() throws Exception {
        MainActivity activity = StartApp.launch();
        DxTabHost tabs = activity.findViewById(R.id.tabs);
        MapView mapView = activity.findViewById(R.id.mapView);
        assertEquals(0, tabs.getCurrentTab());
        assertTrue(mapView.isShown());
        TileRendererLayer town = null;
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) town = (TileRendererLayer) layer;
        }
        assertTrue(town.getMapDataStore().boundingBox().contains(new LatLong(52.5215, 13.4024)));
        assertTrue(town.getMapDataStore().boundingBox().contains(mapView.getModel().mapViewPosition.getCenter()));

        activity.findViewById(R.id.imageSearch).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, tabs.getCurrentTab());
        assertFalse(mapView.isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smartTabLayout).getVisibility());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, tabs.getCurrentTab());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
