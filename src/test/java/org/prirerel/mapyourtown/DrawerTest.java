/*
 * Robolectric tests for the map screen's slide-out drawer, the rating prompt and the banner. Each
 * test starts MainActivity with the sample town installed, drives it through the drawer list,
 * dialogs, simulated GPS fixes and network state, and then checks the views, the intents that were
 * started and the values saved in AppSettings. The helpers share one pattern: act on a view or
 * dialog, then idle the main looper so that posted work (dialogs, intents, location updates) is
 * finished before anything is asserted. The settings test pauses and stops the activity before
 * changing preferences, then resumes it, so the changes must be applied when the map is shown
 * again.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.mapsearch.AppSettings;
import com.google.android.gms.ads.AdView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

/** The map page's drawer (GPS info, settings and storage, about, remove ads), rating prompt and banner. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The application shared by every helper; its system-service shadows (connectivity, location)
     * and its started-activity queue are what the tests steer and inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Like StartApp.launch (sample town installed, launcher intent), kept as a controller to stop and start it. */
    private ActivityController<MainActivity> launch() {
        SampleTown.install(app);
        // setup() takes the activity through create, start and resume. The controller is returned
        // instead of the activity so that the settings test can later pause, stop and restart the
        // same instance.
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** A later launch of the app; returns the rating prompt it shows, if any. */
    private AlertDialog relaunch() {
        // Does not reinstall the sample town, so the installed map and the saved AppSettings carry
        // over from the earlier launches.
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The prompt is shown through the main looper, so prompt() would find nothing without this
        // idle.
        idle();
        return prompt();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts. An earlier prompt that was already answered
        // and dismissed comes back as null, which is how the tests assert that no prompt appeared.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void answer(AlertDialog dialog, int button) {
        // Idling afterwards lets the button's handler finish, for example opening a follow-up
        // dialog or starting an intent, before the caller looks for it.
        dialog.getButton(button).performClick();
        idle();
    }

    private void online(boolean on) {
        // true installs a connected Wi-Fi network; false clears the active network so the app sees
        // no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void fix(Location fix) {
        // The shadow hands the fix to the registered location listeners, and idling delivers any
        // work they post to the main thread.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    private static void clickDrawer(MainActivity activity, int position) {
        // The zoomSlider view is clicked before the item click on the drawer list. The item click
        // goes through the list's shadow so that the list's item-click handling runs, and the idle
        // lets the chosen screen or dialog open.
        activity.findViewById(R.id.zoomSlider).performClick();
        shadowOf((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(position);
        idle();
    }

    private static String text(Dialog dialog, int id) {
        // Fails with a ClassCastException or NullPointerException if the id is not a TextView in
        // this dialog, which in itself flags a changed layout.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static MapView map(MainActivity activity) {
        return activity.findViewById(R.id.mapView);
    }

    private static Layer layer(MainActivity activity, Class<?> type) {
        // Returns the first layer of the given type in layer order, or null. The tests rely on
        // null to show that a favourite marker is gone.
        for (Layer layer : map(activity).getLayerManager().getLayers()) if (type.isInstance(layer)) return layer;
        return null;
    }

    /** Taps the preference of this key in the settings list; with index, picks that entry of its list dialog. */
    private static void tap(PreferenceActivity prefs, String key, int index) {
        ListView list = prefs.getListView();
        // Preferences are matched by identity against the adapter items, so a key missing from the
        // list is never clicked and the test fails later on its assertions.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == prefs.findPreference(key)) shadowOf(list).performItemClick(i);
        idle();
        // index -1 is used for checkbox and screen preferences, which open no list dialog.
        // Otherwise the entry at that position in the newest alert dialog's list is picked.
        if (index >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(index);
        idle();
    }

    @Test
    public void drawerShowsGpsInfoSettingsAboutAndPurchase() throws Exception {
        // Without this permission no GPS fix reaches the app, as the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch().get();
        // Five drawer entries while the app is not purchased; the paid test expects four, one
        // fewer.
        assertEquals(5, ((ListView) activity.findViewById(R.id.list_slidermenu)).getAdapter().getCount());
        Location gpsFix = new Location(LocationManager.GPS_PROVIDER);
        gpsFix.setLatitude(52.5216);
        gpsFix.setLongitude(13.4025);
        gpsFix.setSpeed(5f);
        gpsFix.setAccuracy(8f);
        Bundle extras = new Bundle();
        // The satellite count rides in the fix's extras under "satellites"; the dialog shows 7 as
        // both the total and the used count.
        extras.putInt("satellites", 7);
        gpsFix.setExtras(extras);
        fix(gpsFix);

        clickDrawer(activity, 1);
        Dialog gps = ShadowDialog.getLatestDialog();
        assertTrue(gps.isShowing());
        // Worked values: coordinates with six decimals, and 5 m/s times 3.6 gives 18 km/h. An
        // accuracy of 8 m appears as "± 8 m", followed by the two satellite counts.
        assertEquals("52.521600 13.402500 18 km/h ± 8 m 7 7", text(gps, R.id.latitudeText) + " " + text(gps, R.id.longitudeText) + " "
                + text(gps, R.id.speedText) + " " + text(gps, R.id.qualityText) + " " + text(gps, R.id.satsTotalText) + " " + text(gps, R.id.satsUsedText));
        gps.findViewById(R.id.btnExit).performClick();
        assertFalse(gps.isShowing());

        clickDrawer(activity, 2);
        // The settings entry starts QuickPrefsActivity instead of opening a dialog.
        assertEquals(QuickPrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickDrawer(activity, 3);
        Dialog about = ShadowDialog.getLatestDialog();
        // About dialog: the version text must be "1.0", and while online the email and privacy
        // buttons are enabled.
        assertEquals("1.0", text(about, R.id.appVersion_Text2));
        assertTrue(about.findViewById(R.id.btnEmail).isEnabled() && about.findViewById(R.id.btnPrivacyPolicy).isEnabled());
        about.findViewById(R.id.btnExit).performClick();
        assertFalse(about.isShowing());
        // Once offline, the about dialog opened again must disable email, privacy policy and rate.
        online(false);
        clickDrawer(activity, 3);
        about = ShadowDialog.getLatestDialog();
        assertFalse(about.findViewById(R.id.btnEmail).isEnabled() || about.findViewById(R.id.btnPrivacyPolicy).isEnabled()
                || about.findViewById(R.id.btnRate).isEnabled());

        // Clearing the log first means the scan below only sees messages logged by the remove-ads
        // click.
        ShadowLog.clear();
        clickDrawer(activity, 4);
        boolean purchaseFlow = false;
        // The purchase flow is recognised by a logged message alone; no purchase completes in the
        // test, so purchased stays false.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) purchaseFlow |= "event 36".equals(item.msg);
        assertTrue(purchaseFlow);
        assertFalse(AppSettings.load(app).purchased);
    }

    @Test
    public void gpsInfoOpensBeforeLocationPermissionIsGranted() throws Exception {
        // No location permission has been granted, yet the GPS info dialog still opens, with empty
        // text fields.
        MainActivity activity = launch().get();
        clickDrawer(activity, 1);
        Dialog gps = ShadowDialog.getLatestDialog();
        assertTrue(gps.isShowing());
        assertEquals("", text(gps, R.id.latitudeText));
        gps.findViewById(R.id.btnExit).performClick();
        assertFalse(gps.isShowing());
    }

    @Test
    public void settingsAndStorageTakeEffectWhenTheMapIsShownAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = launch();
        MainActivity activity = main.get();
        ((TileRendererLayer) layer(activity, TileRendererLayer.class)).onLongPress(new LatLong(52.5205, 13.4010), new Point(0, 0), new Point(0, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        idle();
        answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(layer(activity, Marker.class));
        // With the default settings the screen is kept on both through the window flag and through
        // a held wake lock; both must be dropped after the setting is toggled.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        clickDrawer(activity, 2);
        // The settings screen is built from the intent the drawer started. The map activity is
        // then paused and stopped, so the changes below must be picked up on restart.
        PreferenceActivity prefs = Robolectric.buildActivity(QuickPrefsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        main.pause().stop();
        // Each key must exist in the settings screen; the key is passed as the failure message.
        for (String key : new String[] {"language_map", "is_center_position", "is_showzoombuttons", "is_keepscreenon", "settextmapsize_vector",
                "route_profile", "measure_unit", "is_showfavorites", "dont_warning_routingmessage", "pref_storage"})
            assertNotNull(key, prefs.findPreference(key));
        // Each of these booleans is toggled once from its default: centring on position on, zoom
        // buttons off, keep screen on off, favourites off.
        for (String key : new String[] {"is_center_position", "is_showzoombuttons", "is_keepscreenon", "is_showfavorites"}) tap(prefs, key, -1);
        // List entry 2 of the map language makes mapLanguage "de"; entry 3 of the text size makes
        // the text scale 2.
        tap(prefs, "language_map", 2);
        tap(prefs, "settextmapsize_vector", 3);

        tap(prefs, "pref_storage", -1);
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
        EditText path = storage.findViewById(R.id.storage_path);
        // Captured before the path is edited, so it names the map file at the old storage
        // location.
        File oldMap = new File(path.getText().toString(), "mapyourtown.map");
        File newDir = new File(app.getFilesDir(), "town");
        path.setText(newDir.getPath());
        storage.findViewById(R.id.storage_save).performClick();
        assertTrue(storage.isFinishing());
        // After saving, SampleTown.install puts the town into the new directory and returns it.
        // This shows that the saved path is the one now in use.
        assertEquals(newDir, SampleTown.install(app));
        // The old map file is removed so that the restarted activity can only load the map from
        // the new directory.
        assertTrue(oldMap.delete());

        // Restarting the stopped controller makes the activity re-read the settings; the idle lets
        // the reload finish.
        main.start().resume();
        idle();
        TileRendererLayer town = (TileRendererLayer) layer(activity, TileRendererLayer.class);
        assertEquals(2f, town.getTextScale(), 0f);
        assertEquals("de", activity.mapLanguage);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomin).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Favourites were switched off, so the marker added before must no longer be a layer.
        assertNull(layer(activity, Marker.class));
        Location gpsFix = new Location(LocationManager.GPS_PROVIDER);
        gpsFix.setLatitude(52.5230);
        gpsFix.setLongitude(13.4000);
        fix(gpsFix);
        // Centring on position is now on, so a new fix moves the map centre exactly to it.
        assertEquals(new LatLong(52.5230, 13.4000), map(activity).getModel().mapViewPosition.getCenter());
    }

    @Test
    public void ratingPromptFromTheFourthOnlineLaunchAndBannerWhileOnline() throws Exception {
        MainActivity activity = launch().get();
        RelativeLayout layout = activity.findViewById(R.id.mainLayout);
        // Unpaid: the banner view is the last child of the main layout, and the map is pushed down
        // 50 px below it.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
        assertEquals(50, ((RelativeLayout.LayoutParams) map(activity).getLayoutParams()).topMargin);
        assertNull(prompt());
        // The second launch shows no prompt, and neither do the two launches made while offline.
        assertNull(relaunch());
        online(false);
        assertNull(relaunch());
        assertNull(relaunch());
        online(true);
        // The next online launch shows the prompt. Its positive button leads to a second dialog,
        // where the neutral choice records neither rated nor declined, so the prompt returns on
        // the next launch.
        answer(relaunch(), AlertDialog.BUTTON_POSITIVE);
        answer(prompt(), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(AppSettings.load(app).ratedApp || AppSettings.load(app).declinedRating);
        // The negative answer records declinedRating and starts a chooser wrapping a mailto
        // intent. After that no later launch shows the prompt.
        answer(relaunch(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppSettings.load(app).declinedRating);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("mailto", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        assertNull(relaunch());
    }

    @Test
    public void paidHidesBannerAndRemoveAdsAndRateIsRecorded() throws Exception {
        // The purchased flag is saved before the first launch, so the activity reads it while
        // building the drawer and the layout.
        AppSettings settings = AppSettings.getInstance(app);
        settings.purchased = true;
        settings.save(app);
        MainActivity activity = launch().get();
        assertEquals(4, ((ListView) activity.findViewById(R.id.list_slidermenu)).getAdapter().getCount());
        RelativeLayout layout = activity.findViewById(R.id.mainLayout);
        for (int i = 0; i < layout.getChildCount(); i++) assertFalse(layout.getChildAt(i) instanceof AdView);
        // No banner is added and the map keeps a top margin of 0.
        assertEquals(0, ((RelativeLayout.LayoutParams) map(activity).getLayoutParams()).topMargin);
        assertNull(relaunch());
        assertNull(relaunch());
        // Here the prompt comes on the fourth launch. Positive twice records ratedApp and opens
        // the app's store page by its package name.
        answer(relaunch(), AlertDialog.BUTTON_POSITIVE);
        answer(prompt(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppSettings.load(app).ratedApp);
        assertEquals("market://details?id=org.prirerel.mapyourtown", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(relaunch());
        // Rating does not disturb the saved purchase; it is still set after the further launch.
        assertTrue(AppSettings.load(app).purchased);
    }
}
