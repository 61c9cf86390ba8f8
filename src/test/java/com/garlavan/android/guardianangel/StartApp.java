/*
 * Runs the app once on a simulated device and reports what it shows. AppHost launches
 * GuideMeActivity with its service and delivers one GPS fix, then background work gets time to
 * finish. The test prints the note, the location source with the map's camera target, each
 * toggle's state, every live marker and the circle count. It finally draws the window into a
 * bitmap and saves it as a PNG.
 */
package com.garlavan.android.guardianangel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ToggleButton;

import com.garlavan.android.guardianangel.guideme.R;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (README's start command): GuideMeActivity with its service,
 * a GPS fix at -Dlat/-Dlon, then prints what the screen shows and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Falls back to the defaults when -Dlat or -Dlon is absent. A non-numeric value throws
        // NumberFormatException.
        double latitude = Double.parseDouble(System.getProperty("lat", "62.242657"));
        double longitude = Double.parseDouble(System.getProperty("lon", "25.747524"));
        AppHost host = new AppHost();
        host.launch();
        // The fix has an accuracy of 12 m.
        host.fix(latitude, longitude, 12);
        // The condition never holds, so this runs the looper for the full five seconds before
        // reading the screen.
        host.waitFor(() -> false);
        System.out.println("note:     " + host.text(R.id.note));
        System.out.println("location: " + host.text(R.id.location_source) + " at " + host.map().getCameraTarget());
        int[] toggles = {R.id.guide_button, R.id.here_button, R.id.contact_button, R.id.filter_button,
                R.id.gps_on_off_button, R.id.augmented_reality_button, R.id.perspective_button};
        for (int id : toggles) {
            ToggleButton toggle = host.activity.findViewById(id);
            // Prints a line such as "toggle:   guide_button off (disabled)".
            System.out.println("toggle:   " + host.activity.getResources().getResourceEntryName(id) + " "
                    + (toggle.isChecked() ? "on" : "off") + (toggle.isEnabled() ? "" : " (disabled)"));
        }
        for (Marker marker : host.map().getLiveMarkers()) {
            System.out.println("marker:   " + marker.getTitle() + " at " + marker.getPosition());
        }
        System.out.println("circles:  " + host.map().getLiveCircles().size());
        View screen = host.activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory is missing.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:   " + file.getAbsolutePath());
    }
}
