/*
 * Tests the augmented-reality view on a simulated device with a back camera. Most tests launch
 * through AppHost, deliver a GPS fix and wait until the place search puts the cafe among the
 * markers. They then send rotation-vector events to set heading and pitch, and inspect what
 * GuideMeOverlayView draws by drawing it into a recording Canvas. The MapMarker objects from
 * GuideMeActivity.getSortedMarkers carry the visibility, screen point and selection that the
 * assertions read after each rotation. One test checks that AR stays disabled without a camera or
 * without its permission.
 */
package com.garlavan.android.guardianangel.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlavan.android.guardianangel.AppHost;
import com.garlavan.android.guardianangel.guideme.GuideMeActivity.MapMarker;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics give the drawn bitmaps real pixels, which the sameAs comparisons need. The
 * shadow below supplies the camera's view angles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AugmentedRealityTest.CameraParameters.class)
public class AugmentedRealityTest {
    private static final double LAT = 62.242657, LON = 25.747524;
    private static final String CAFE = "Kahvila Sininen Kuppi"; // 150 m north of LAT, LON
    private static final String RESTAURANT = "Ravintola Koivunlehti"; // 300 m east

    /**
     * Robolectric's camera reports no view angles; this device's back camera sees 60 by 45 degrees.
     */
    @Implements(Camera.Parameters.class)
    public static class CameraParameters extends ShadowCamera.ShadowParameters {
        /**
         * With a 60-degree horizontal angle, a place is on screen only within 30 degrees either
         * side of the heading.
         */
        @Implementation
        protected float getHorizontalViewAngle() {
            return 60;
        }

        @Implementation
        protected float getVerticalViewAngle() {
            return 45;
        }
    }

    /**
     * Turning AR on swaps the map for the camera preview and overlay, opens the back camera, and
     * shows the usage hint as both note and toast. Turning AR off restores the map.
     */
    @Test
    public void arSwitchesBetweenMapAndCamera() {
        AppHost host = launchWithCamera(LAT, LON);
        assertTrue(host.shown(R.id.gsmMapView));
        assertFalse(host.shown(R.id.camera_preview));
        host.click(R.id.augmented_reality_button);
        assertFalse(host.shown(R.id.gsmMapView));
        assertTrue(host.shown(R.id.camera_preview));
        ViewGroup preview = host.activity.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        assertTrue(preview.getChildAt(1) instanceof GuideMeOverlayView);
        // Id 1 is the back camera, as registered by addCamera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the back camera
        String usage = host.activity.getString(R.string.ARUsageInfo);
        assertTrue(host.waitFor(() -> host.text(R.id.note).equals(usage)));
        assertEquals(usage, ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // A sensor update after the hint must not raise another toast.
        rotate(host, 0);
        assertEquals(toasts, ShadowToast.shownToastCount());

        host.click(R.id.augmented_reality_button);
        assertTrue(host.shown(R.id.gsmMapView));
        assertFalse(host.shown(R.id.camera_preview));
        assertFalse(((ToggleButton) host.activity.findViewById(R.id.augmented_reality_button)).isChecked());
        // The sensors no longer drive the view.
        rotate(host, Math.PI / 2);
        // A quarter turn would move the heading if the sensors still drove the view, so it stays
        // at 0.
        assertEquals(0, host.activity.getCameraHeading(), 0.01);
    }

    /**
     * Facing north shows only the cafe, with its name and distance. Facing east shows only the
     * restaurant.
     */
    @Test
    public void headingTurnsTheView() {
        AppHost host = launchWithCamera(LAT, LON);
        host.click(R.id.augmented_reality_button);
        rotate(host, 0);
        Drawn north = new Drawn(overlay(host));
        MapMarker cafe = marker(CAFE), restaurant = marker(RESTAURANT);
        assertTrue(cafe.visible);
        // Due north and facing north, the cafe lies within a twentieth of the width from the
        // centre.
        assertEquals(overlay(host).getWidth() / 2, cafe.screenPoint.x, overlay(host).getWidth() / 20);
        // The restaurant is 90 degrees east, well outside the 30-degree half angle.
        assertFalse(restaurant.visible);
        assertTrue(north.texts.contains(CAFE));
        assertTrue(north.texts.contains(metres(LAT, LON, cafe.getPosition().latitude, cafe.getPosition().longitude)));
        assertFalse(north.texts.contains(RESTAURANT));
        // Tilted 12 degrees up, the camera sees the cafe lower on the screen.
        int upright = cafe.screenPoint.y;
        // Pitch is 12 degrees in radians, sent with the same heading.
        rotate(host, 0, Math.toRadians(12));
        // Drawing again refreshes the cafe's screenPoint for the new pitch.
        new Drawn(overlay(host));
        assertTrue(cafe.screenPoint.y > upright);
        // The camera sees 60 degrees: half-way between them (45 degrees off each), neither is drawn.
        rotate(host, Math.PI / 4);
        assertFalse(cafe.visible || restaurant.visible);

        rotate(host, Math.PI / 2);
        Drawn east = new Drawn(overlay(host));
        assertTrue(east.texts.contains(RESTAURANT));
        assertFalse(east.texts.contains(CAFE));
        // The compass needle is drawn last, turned against the heading.
        Bitmap needle = north.bitmaps.get(north.bitmaps.size() - 1);
        // The recorded needle keeps the resource's width, and its pixels differ between north and
        // east.
        assertEquals(decode(host, R.drawable.compass_needle).getWidth(), needle.getWidth());
        assertFalse(needle.sameAs(east.bitmaps.get(east.bitmaps.size() - 1)));
    }

    /**
     * Checks that the left-right placement stays correct when the bearing and heading fall on
     * opposite sides of the pi/-pi wrap.
     */
    @Test
    public void placeStaysInViewAcrossTheSouthSeam() {
        // Due south, bearings and headings wrap between pi and -pi.
        AppHost host = launchWithCamera(62.2455, LON); // the cafe 166 m due south, at 180 degrees
        host.click(R.id.augmented_reality_button);
        int centre = overlay(host).getWidth() / 2;
        // A heading of -170 degrees is 190. The cafe at 180 is 10 degrees anticlockwise of it, so
        // it sits left of centre. An unwrapped difference would be 350 degrees.
        rotate(host, Math.toRadians(-170));
        assertTrue(marker(CAFE).visible && marker(CAFE).screenPoint.x < centre);
        host.fix(62.2455, LON + 0.00025, 5); // 12 m east: the cafe at -176 degrees
        // The cafe at -176 degrees is 184, which is 14 degrees clockwise of the 170 heading, so it
        // sits right of centre.
        rotate(host, Math.toRadians(170));
        assertTrue(marker(CAFE).visible && marker(CAFE).screenPoint.x > centre);
    }

    /**
     * Guiding to the cafe draws the route, the target and home icons and their distances. Guiding
     * home then places the target icon on home.
     */
    @Test
    public void guidingDrawsRouteTargetAndHome() {
        double south = 62.2413; // 150 m south of home, 300 m south of the cafe
        AppHost host = launchWithCamera(south, LON);
        Marker cafe = mapMarker(host, CAFE);
        // Tapping the cafe's map marker selects it as the place the guide button guides to.
        host.map().tapMarker(cafe);
        host.click(R.id.guide_button);
        // Waits until background work adds the route polyline to the map.
        assertTrue(host.waitFor(() -> !host.map().getPolylines().isEmpty()));
        host.click(R.id.here_button); // place icons off, so the target icon shows
        assertTrue(host.waitFor(() -> GuideMeActivity.getSortedMarkers(false).isEmpty()));
        host.click(R.id.augmented_reality_button);
        rotate(host, 0);
        View view = overlay(host);
        Drawn d = new Drawn(view);
        // The route is drawn as paths whose labels are whole metres, for example "120 m".
        assertTrue(d.paths > 0);
        assertFalse(d.pathLabels.isEmpty());
        for (String label : d.pathLabels)
            assertTrue(label, label.matches("\\d+ m"));
        assertTrue(d.drew(decode(host, R.drawable.target)));
        assertTrue(d.drew(decode(host, R.drawable.home)));
        // Home is 150 m north of the start point.
        assertTrue(d.texts.contains(metres(south, LON, LAT, LON)));
        // Beside the arrow the distance along the route to the cafe; the first band starts here.
        assertTrue(d.texts.toString(), d.texts.contains(metres(south, LON, cafe.getPosition().latitude, cafe.getPosition().longitude)));
        assertEquals("0 m", d.pathLabels.get(0));
        // The arrow at the bottom centre points straight ahead, where the target is.
        assertTrue(decode(host, R.drawable.arrow).sameAs(d.bitmaps.get(d.lefts.indexOf(view.getWidth() / 2f))));

        // Guiding home from 150 m east of it, facing west: the target icon stands on home.
        host.fix(LAT, 25.750417, 5);
        // The guide_to_home menu item guides home instead. The route counts as rebuilt once its
        // first point lies east of 25.75, at the new fix.
        shadowOf(host.activity).clickMenuItem(R.id.guide_to_home);
        assertTrue(host.waitFor(() -> host.map().getPolylines().get(0).getPoints().get(0).longitude > 25.75));
        // A heading of -pi/2 faces west, towards home.
        rotate(host, -Math.PI / 2);
        d = new Drawn(view);
        assertTrue(d.drew(decode(host, R.drawable.target)));
        // Equal left edges show that the target icon is drawn at home's screen position.
        assertEquals(d.leftOf(decode(host, R.drawable.home)), d.leftOf(decode(host, R.drawable.target)));
    }

    /**
     * An ACTION_DOWN at the cafe's screen point selects it, and the action bar title shows its
     * name.
     */
    @Test
    public void tappingADrawnMarkerSelectsItsPlace() {
        AppHost host = launchWithCamera(LAT, LON);
        host.click(R.id.augmented_reality_button);
        rotate(host, 0);
        MapMarker cafe = marker(CAFE);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the recorded screen point is enough to select the place.
        overlay(host).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cafe.screenPoint.x, cafe.screenPoint.y, 0));
        host.idle();
        assertTrue(cafe.selected);
        // Looks up the platform's action bar title view by its android id.
        int title = host.activity.getResources().getIdentifier("action_bar_title", "id", "android");
        assertEquals(CAFE, ((TextView) host.activity.getWindow().getDecorView().findViewById(title)).getText().toString());
    }

    /**
     * Perspective can be switched on while the map shows, but its toggle appears checked only
     * while AR is on. Labels fade with distance.
     */
    @Test
    public void perspectiveFadesLabelsOnlyWithAr() {
        AppHost host = launchWithCamera(LAT, LON);
        ToggleButton perspective = host.activity.findViewById(R.id.perspective_button);
        host.click(R.id.perspective_button);
        assertTrue(GuideMeActivity.isPerspective());
        assertFalse(perspective.isChecked());
        host.click(R.id.augmented_reality_button);
        assertTrue(perspective.isChecked());
        rotate(host, 0);
        Drawn d = new Drawn(overlay(host));
        MapMarker cafe = marker(CAFE);
        // The alpha is read at the index where the cafe's full icon was drawn.
        int at = d.bitmaps.indexOf(cafe.getIconFull());
        assertTrue(at >= 0);
        // The expected alpha is 255 * ln 25 / ln d. For example, d = 150 m gives 255 * 3.219 /
        // 5.011 ≈ 163.8, which truncates to 163.
        int fade = (int) (255 * Math.log(25) / Math.log(cafe.getDistanceToUser()));
        assertEquals(fade, (int) d.alphas.get(at));
        host.click(R.id.augmented_reality_button);
        assertFalse(perspective.isChecked());
    }

    @Test
    public void arNeedsCameraAndPermission() {
        // A camera, but the user refuses it.
        AppHost host = new AppHost();
        addCamera(host);
        host.launch();
        // The camera permission was never granted, so the launch requests it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // A request cut short (no results) grants nothing.
        host.activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[0]);
        host.idle();
        assertArDisabled(host);
        host.activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        host.idle();
        assertArDisabled(host);

        // No camera; the first start asks for the other permissions and the user grants them.
        host = new AppHost();
        // With no camera feature, AR must stay disabled even when every permission is granted.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(host.app).denyPermissions(asked);
        host.launch();
        shadowOf(host.app).grantPermissions(asked);
        // new int[3] holds three zeros, and 0 is PERMISSION_GRANTED, so every permission is
        // granted.
        host.activity.onRequestPermissionsResult(1, asked, new int[3]);
        host.idle();
        assertArDisabled(host);
        // Turning the device builds the screen again, and the service tells it the AR state anew.
        host.controller.recreate();
        // recreate builds a new activity, so the host's reference must be replaced before it is
        // checked again.
        host.activity = host.controller.get();
        host.idle();
        assertArDisabled(host);
    }

    private static void assertArDisabled(AppHost host) {
        assertFalse(host.activity.findViewById(R.id.augmented_reality_button).isEnabled());
        assertFalse(host.activity.findViewById(R.id.perspective_button).isEnabled());
        assertTrue(host.shown(R.id.gsmMapView));
        assertFalse(host.shown(R.id.camera_preview));
    }

    // HELPERS

    /**
     * A front camera (number 0) and a back camera (number 1).
     */
    private static void addCamera(AppHost host) {
        // Registers the back camera under 1 and the front camera under 0, matching the id that the
        // first test expects to be opened.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : 0, info);
        }
    }

    /**
     * A device with a back camera the app may use, at the given place once the places are found.
     */
    private static AppHost launchWithCamera(double latitude, double longitude) {
        AppHost host = new AppHost();
        addCamera(host);
        // Granted before launch, so no permission request interrupts the start.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.launch();
        host.fix(latitude, longitude, 5);
        // Waits for the search to list the cafe. The marker lookups in every test that uses this
        // helper depend on it.
        assertTrue(host.waitFor(() -> GuideMeActivity.getSortedMarkers(false).stream().anyMatch(m -> m.getPlace().getName().equals(CAFE))));
        return host;
    }

    /**
     * The device held upright, its camera facing the heading (radians clockwise from north).
     */
    private static void rotate(AppHost host, double heading) {
        rotate(host, heading, 0);
    }

    /**
     * As above, with the camera tilted up by the pitch (radians).
     */
    private static void rotate(AppHost host, double heading, double pitch) {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Tilted up 90 degrees and the pitch about east, then turned about the vertical: a unit
        // quaternion (x, y, z, w).
        double cz = Math.cos(-heading / 2), sz = Math.sin(-heading / 2);
        // The half angle of the x rotation is (90 degrees + pitch) / 2. With heading 0 and pitch 0
        // the quaternion is (0.707, 0, 0, 0.707).
        double cx = Math.cos((Math.PI / 2 + pitch) / 2), sx = Math.sin((Math.PI / 2 + pitch) / 2);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                new float[] {(float) (cz * sx), (float) (sz * sx), (float) (sz * cx), (float) (cz * cx)}).build(), rotation);
        // Lets the activity handle the event before the caller inspects the markers.
        host.idle();
    }

    private static GuideMeOverlayView overlay(AppHost host) {
        // Child 1 is the overlay and child 0 the camera preview, as the first test asserts.
        return (GuideMeOverlayView) ((ViewGroup) host.activity.findViewById(R.id.camera_preview)).getChildAt(1);
    }

    private static MapMarker marker(String name) {
        for (MapMarker marker : GuideMeActivity.getSortedMarkers(false))
            if (marker.getPlace().getName().equals(name))
                return marker;
        // Failing with the place's name makes a missing marker easy to identify.
        throw new AssertionError(name);
    }

    private static Marker mapMarker(AppHost host, String name) {
        for (Marker marker : host.map().getLiveMarkers())
            if (name.equals(marker.getTitle()))
                return marker;
        throw new AssertionError(name);
    }

    private static String metres(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        float[] distance = new float[1];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, distance);
        // Rounds to whole metres, so the result matches the overlay's distance text exactly in
        // contains checks.
        return String.format("%.0f m", distance[0]);
    }

    private static Bitmap decode(AppHost host, int drawable) {
        return BitmapFactory.decodeResource(host.activity.getResources(), drawable);
    }

    /**
     * The overlay drawn into a bitmap, noting the texts, bitmaps (with their left edge and alpha)
     * and paths it draws.
     */
    private static final class Drawn extends Canvas {
        /**
         * Filled in draw order, so an index into bitmaps, lefts and alphas refers to the same
         * call.
         */
        final List<String> texts = new ArrayList<>(), pathLabels = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<Float> lefts = new ArrayList<>();
        final List<Integer> alphas = new ArrayList<>();
        int paths;

        Drawn(View view) {
            // view.draw calls the overrides below, which record each call and still render it.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        boolean drew(Bitmap bitmap) {
            return leftOf(bitmap) != null;
        }

        /**
         * Compares by pixels with sameAs and returns the left edge of the first match, or null
         * when the bitmap was never drawn.
         */
        Float leftOf(Bitmap bitmap) {
            for (int i = 0; i < bitmaps.size(); i++)
                if (bitmaps.get(i).sameAs(bitmap))
                    return lefts.get(i);
            return null;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
            pathLabels.add(text);
            super.drawTextOnPath(text, path, hOffset, vOffset, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps.add(bitmap);
            lefts.add(left);
            // A null paint draws fully opaque, so it is recorded as 255.
            alphas.add(paint == null ? 255 : paint.getAlpha());
            super.drawBitmap(bitmap, left, top, paint);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            paths++;
            super.drawPath(path, paint);
        }
    }
}
