/*
 * Exercises the map page's controls: the zoom buttons and their icons, the slide-in menu, the
 * my-place button with its permission and GPS dialogs, sharing a fix, measuring distance, and the
 * location overlay. Each test first calls launch, which can grant fine location before
 * StartApp.launch and then stores the activity, map view and location manager in fields the
 * helpers share. The helpers click views and deliver fixes, then idle the main looper so posted
 * work has run before each assertion. The layers helper filters the map's layer list by class, in
 * layer order.
 */
package org.prirerel.mapyourtown;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.*;
import androidx.drawerlayout.widget.DrawerLayout;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.*;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import app.mapsearch.BitmapUtils;
import x1.LocationOverlay;

/** Zoom, drawer, my place, share, measure and the location overlay on the map page. */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {

    /**
     * Set by launch; every helper reads these, so launch must run first in each test.
     */
    MainActivity activity;
    MapView mapView;
    LocationManager lm;

    void launch(boolean locationPermission) throws Exception {
        // The grant is made before StartApp.launch, so the permission is already in place when the
        // activity is created.
        if (locationPermission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = StartApp.launch();
        mapView = activity.findViewById(R.id.mapView);
        lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Idling after the click runs anything it posted before the caller asserts.
     */
    void click(int id) { activity.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }

    int visibility(int id) { return activity.findViewById(id).getVisibility(); }

    /**
     * Reads the resource id Robolectric recorded for the ImageView's current drawable, which tells
     * which icon the button shows.
     */
    int icon(int id) { return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * LatLong equality is exact, so the centre must match the given coordinates with no tolerance.
     */
    void assertView(double lat, double lng, int zoom) {
        assertEquals(new LatLong(lat, lng), mapView.getModel().mapViewPosition.getCenter());
        assertEquals(zoom, mapView.getModel().mapViewPosition.getZoomLevel());
    }

    <T> List<T> layers(Class<T> type) {
        // The layer manager's order is kept, so get(0) is the lowest match and the last entry the
        // one added most recently.
        List<T> found = new ArrayList<>();
        for (Layer l : mapView.getLayerManager().getLayers()) if (type.isInstance(l)) found.add(type.cast(l));
        return found;
    }

    /**
     * Builds a GPS-provider fix stamped with the current time, with the accuracy given in metres.
     */
    Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(accuracy); l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The shadow hands the fix to registered listeners, and idling then runs what those listeners
     * post.
     */
    void send(Location l) { shadowOf(lm).simulateLocation(l); ShadowLooper.idleMainLooper(); }

    /** Draws frames for a second: the drawer slides in computeScroll, which only drawing calls. */
    void frames(View v) {
        // Each step snapshots the parent, so a draw happens and the drawer's scroll advances, as
        // the helper's comment requires.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            StartApp.snapshot((View) v.getParent());
        }
    }

    @Test
    public void zoomButtonsChangeTheZoomAndStopAt19And8() throws Exception {
        launch(false);
        View in = activity.findViewById(R.id.zoomin), out = activity.findViewById(R.id.zoomout);
        assertView(52.5215, 13.4024, 17);
        click(R.id.zoomin);
        click(R.id.zoomin);
        assertView(52.5215, 13.4024, 19);
        assertFalse(in.isEnabled());
        assertEquals(R.drawable.zoom_plus_pressed_translucent, icon(R.id.zoomin));
        for (int i = 0; i < 10; i++) click(R.id.zoomout);
        assertView(52.5215, 13.4024, 9);
        assertTrue(out.isEnabled() && in.isEnabled());
        assertEquals(R.drawable.zoom_plus_translucent, icon(R.id.zoomin));
        assertEquals(R.drawable.zoom_minus_translucent, icon(R.id.zoomout));
        click(R.id.zoomout);
        assertView(52.5215, 13.4024, 8);
        assertFalse(out.isEnabled());
        assertEquals(R.drawable.zoom_minus_pressed_translucent, icon(R.id.zoomout));
    }

    @Test
    public void zoomSliderOpensTheDrawerAndAnEntryClosesIt() throws Exception {
        launch(false);
        // The drawer is taken as the menu list's parent, and the cast assumes that parent is a
        // DrawerLayout.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.list_slidermenu).getParent();
        click(R.id.zoomSlider);
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Clicking the entry at position 3 is expected to close the drawer; nothing else that
        // entry does is checked.
        shadowOf((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(3);
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void myPlaceWithoutPermissionAsksForItAndADenialShowsTheSettingsDialog() throws Exception {
        launch(false);
        // Without the permission and without a fix, my place first explains that the location is
        // unknown. That dialog's positive button then requests fine location with request code 1.
        click(R.id.imageMyPlace);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Your location is not known yet."));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        AlertDialog ask = dialog();
        // An empty result array stands for an interrupted request. The same dialog object must
        // still be the latest, proving no new dialog was opened.
        activity.onRequestPermissionsResult(1, asked, new int[0]); // interrupted: no dialog
        assertSame(ask, dialog());
        // The results carry a grant and a denial, and the newest dialog is then expected to be the
        // one about location services being off.
        activity.onRequestPermissionsResult(1, asked, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Location services are turned off"));
    }

    @Test
    public void myPlaceShowsTheGpsDialogCentresOnAFixInsideAndOffersTheMapForOneOutside() throws Exception {
        launch(true);
        // With GPS off, my place shows the GPS dialog instead of moving the map.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.imageMyPlace);
        assertEquals("GPS is off", shadowOf(dialog()).getTitle().toString());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix inside the town centres the map on it at zoom 18.
        send(fix(52.5225, 13.4040, 20));
        click(R.id.imageMyPlace);
        assertView(52.5225, 13.4040, 18);
        // This fix lies outside the town. The view stays where it was, and a list dialog offers
        // choices; item 1 returns to the start view at zoom 17.
        send(fix(52.6, 13.5, 20));
        click(R.id.imageMyPlace);
        assertEquals("You are outside the map", shadowOf(dialog()).getTitle().toString());
        assertView(52.5225, 13.4040, 18);
        shadowOf(dialog()).clickOnItem(1); // show me the map
        assertView(52.5215, 13.4024, 17);
    }

    @Test
    public void infoButtonShowsForAFixWithin50mAndSharesItWithPoints() throws Exception {
        launch(true);
        // The share runs under the German locale, whose decimal separator is a comma. The
        // dot-separated numbers checked below therefore show the text is formatted independently
        // of the locale. The finally block restores the default locale for other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // An accuracy of 51 m keeps the info button invisible, while 50 m shows it, so the 50
            // m limit is inclusive.
            send(fix(52.52212345, 13.40301, 51));
            assertEquals(View.INVISIBLE, visibility(R.id.imageButtonInfo));
            send(fix(52.52212345, 13.40301, 0)); // no accuracy known
            assertEquals(View.INVISIBLE, visibility(R.id.imageButtonInfo));
            send(fix(52.52212345, 13.40301, 50));
            assertEquals(View.VISIBLE, visibility(R.id.imageButtonInfo));
            click(R.id.imageButtonInfo);
        } finally {
            Locale.setDefault(locale);
        }
        // The share goes through a chooser, so the real intent is its EXTRA_INTENT. Its text holds
        // at most six decimals with trailing zeros dropped: 52.52212345 becomes 52.522123, and
        // 13.40301 stays as it is. The same values appear in an OpenStreetMap link at zoom 18.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Latitude: 52.522123\n") && text.contains("Longitude: 13.40301\n"));
        assertTrue(text, text.contains("http://www.openstreetmap.org/?mlat=52.522123&mlon=13.40301#map=18/52.522123/13.40301"));
    }

    /** The measure label is a picture of its text: compare it with a label the test draws like the map page does. */
    void assertLabel(String text) {
        // Any change to the map page's label styling must be mirrored here, or sameAs fails even
        // when the text is right.
        TextView v = new TextView(activity);
        v.setBackground(activity.getDrawable(R.drawable.balloon_overlay_unfocused));
        v.setGravity(Gravity.CENTER); v.setMaxEms(20); v.setTextSize(15); v.setTextColor(Color.BLACK); v.setText(text);
        // The measure label is taken to be the last Marker, the one added most recently.
        List<Marker> markers = layers(Marker.class);
        assertTrue(text, AndroidGraphicFactory.getBitmap(markers.get(markers.size() - 1).getBitmap())
                .sameAs(AndroidGraphicFactory.getBitmap(BitmapUtils.createBitmapFromView(activity, v))));
    }

    /**
     * Native graphics mode gives bitmaps real pixels, so the sameAs comparison in assertLabel
     * actually compares the drawn text.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void measureShowsTheRunningTotalInKmOrMilesAndClearRemovesIt() throws Exception {
        launch(false);
        TileRendererLayer town = layers(TileRendererLayer.class).get(0);
        Point p = new Point(0, 0);
        // Both units run in the same activity. The preference is committed before the measure
        // button is pressed, so each pass uses the unit just set.
        for (String unit : new String[] {"km", "mi"}) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("measure_unit", unit).commit();
            click(R.id.imageMeasure);
            assertEquals(View.GONE, visibility(R.id.imageMeasure));
            assertEquals(View.VISIBLE, visibility(R.id.imageButtonMeasureClear));
            // A single tap gives one marker and no line, so a polyline needs at least two points.
            town.onTap(new LatLong(52.5205, 13.4010), p, p);
            assertEquals(1, layers(Marker.class).size());
            assertEquals(0, layers(Polyline.class).size());
            town.onTap(new LatLong(52.5225, 13.4010), p, p); // 222.5 m north
            // The label shows the running total to three decimals: 222.5 m gives 0.222 km or 0.138
            // mi, and adding 203.0 m makes 425.5 m, shown as 0.425 km or 0.264 mi.
            assertLabel(unit.equals("km") ? "0.222 km" : "0.138 mi");
            town.onTap(new LatLong(52.5225, 13.4040), p, p); // 203.0 m east
            assertLabel(unit.equals("km") ? "0.425 km" : "0.264 mi");
            // Three taps still leave two markers, with the label last, while the single polyline
            // holds all three tapped points.
            assertEquals(2, layers(Marker.class).size());
            assertEquals(1, layers(Polyline.class).size());
            assertEquals(3, layers(Polyline.class).get(0).getLatLongs().size());
            // Clear removes every marker and line and brings the measure button back, so the
            // second pass starts empty.
            click(R.id.imageButtonMeasureClear);
            assertEquals(0, layers(Marker.class).size() + layers(Polyline.class).size());
            assertEquals(View.VISIBLE, visibility(R.id.imageMeasure));
        }
    }

    @Test
    public void locationOverlayDrawsAndFollowsFixesAndForwardsThemToTheMapPage() throws Exception {
        // Centring on the position is switched on before launch, so later fixes also move the map
        // once my place is used.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("is_center_position", true).commit();
        launch(true);
        LocationOverlay overlay = layers(LocationOverlay.class).get(0);
        Location first = fix(52.5220, 13.4030, 20);
        // A speed of 5 m/s is expected to read 18, which is 5 × 3.6 km/h; the satellites extra
        // supplies the count of 7.
        first.setSpeed(5);
        first.setExtras(new Bundle());
        first.getExtras().putInt("satellites", 7);
        send(first);
        assertEquals(52.5220, overlay.getLatitude(), 0);
        assertEquals(13.4030, overlay.getLongitude(), 0);
        assertEquals(18, overlay.getSpeed());
        assertEquals("± 20 m", overlay.getQualityInfo());
        assertEquals(7, overlay.getSatellitesTotal());
        assertEquals(View.VISIBLE, visibility(R.id.imageButtonInfo));

        // The map size in pixels at zoom 18 turns the fix into absolute pixel coordinates.
        long size = MercatorProjection.getMapSize((byte) 18, overlay.getDisplayModel().getTileSize());
        android.graphics.Bitmap target = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = AndroidGraphicFactory.INSTANCE.createCanvas();
        canvas.setBitmap(AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(activity.getResources(), target)));
        // The top-left point sits 100 px above and left of the fix, so the fix falls at (100,
        // 100). A 48 px cursor centred there is translated by 100 − 24 = 76 on each axis, with no
        // rotation. The 1×1 target is enough because only the shadow's text description of the
        // draw calls is checked.
        overlay.draw(mapView.getBoundingBox(), (byte) 18, canvas, new Point(MercatorProjection.longitudeToPixelX(13.4030, size) - 100,
                MercatorProjection.latitudeToPixelY(52.5220, size) - 100));
        // the 48 px cursor centred on the fix at (100, 100)
        assertTrue(shadowOf(target).getDescription().contains("drawable/follow_cursor transformed by Matrix[pre=[rotate 0.0 24.0 24.0, translate 76.0 76.0]"));

        // After my place, each new fix moves the centre while the zoom stays at 18.
        click(R.id.imageMyPlace);
        assertView(52.5220, 13.4030, 18);
        send(fix(52.5210, 13.4010, 20));
        assertView(52.5210, 13.4010, 18);
        // With GPS turned off, the info button is hidden again.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, visibility(R.id.imageButtonInfo));
    }
}
