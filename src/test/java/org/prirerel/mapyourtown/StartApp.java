/*
 * A Robolectric test that installs the sample town and starts the activity that the launcher would
 * start. It waits until the map view's drawing stops changing, saves a screenshot of the whole
 * window, and prints the map's layers, centre and zoom. launch must install the data before it
 * builds the activity, so the activity finds the files when it is created.
 */
package org.prirerel.mapyourtown;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: the sample town in the app's map folder, MainActivity started as the
 *  launcher starts it, a screenshot of what it shows in target/start-screen.png. Not part of the suite. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the launcher activity of this package on the sample town. */
    static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SampleTown.install(app);
        // setup() takes the activity through create, start and resume with the manifest's launcher
        // intent, so onCreate sees the same intent that a real launch gives.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static Bitmap snapshot(View v) {
        // createBitmap rejects a zero width or height, which a view that has not been laid out
        // still has, so each side is at least 1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Idles the main looper until the map view's picture has not changed for a second. */
    static Bitmap waitForMap(View mapView) throws Exception {
        Bitmap last = null;
        // The 30-second cap ends the wait even if the picture never settles; the last snapshot is
        // then returned anyway.
        long end = System.currentTimeMillis() + 30000;
        int same = 0;
        // same counts consecutive identical snapshots and resets on any change, so it needs 21
        // equal pictures. That is 20 matches × 50 ms, about a second of stability.
        while (same < 20 && System.currentTimeMillis() < end) {
            // Running the queued main-looper tasks lets redraws that the map has posted take
            // effect before each snapshot.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap b = snapshot(mapView);
            same = last != null && b.sameAs(last) ? same + 1 : 0;
            last = b;
            Thread.sleep(50);
        }
        return last;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        MapView mapView = activity.findViewById(R.id.mapView);
        waitForMap(mapView);
        // The path is relative to the working directory, and target/ must already exist or
        // FileOutputStream throws.
        File png = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            snapshot(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder layers = new StringBuilder();
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            // An anonymous class has an empty simple name, so its superclass's name is printed
            // instead.
            Class<?> type = layer.getClass().isAnonymousClass() ? layer.getClass().getSuperclass() : layer.getClass();
            layers.append(' ').append(type.getSimpleName());
        }
        System.out.println("StartApp: " + activity.getClass().getSimpleName() + " title '" + activity.getTitle()
                + "', map page shown " + (mapView.isShown()) + ", centre " + mapView.getModel().mapViewPosition.getCenter()
                + " zoom " + mapView.getModel().mapViewPosition.getZoomLevel() + ", layers:" + layers
                + "\nStartApp: screenshot " + png.getAbsolutePath());
    }
}
