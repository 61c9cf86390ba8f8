/*
 * Each test calls start(), which launches the screen, gives a fix at the start location, waits for
 * the cafe marker and begins recording every text the note view shows. notesAfter clears the
 * recorded notes, runs an action, and drains the activity's note queue, so assertions see exactly
 * the navigation messages that action produced. Positions are offsets from the start and cafe
 * coordinates built with the metre-to-degree constants; for example, 1/51842 is 1/(111320 × cos
 * 62.24°). Map state is read from host.map(): markers by title or icon, circles by stroke colour,
 * and the route polyline. After restartServiceAndScreen, stored coordinates come back at float
 * precision, so expected values are cast to float first.
 */
package com.garlavan.android.guardianangel.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.ActionMenuView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlavan.android.guardianangel.AppHost;
import com.garlavan.android.guardianangel.guardianangelservice.GuardianAngelService;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Guiding to a place and home, the home setting, GPS centering with map taps and the activity
 * level, each run from GuideMeActivity with the service bound and fixes given by LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    // The app's default location, and a cafe of the place data 150 m due north of it.
    private static final double START_LAT = 62.242657, START_LON = 25.747524;
    /**
     * The latitude difference is 0.001349°, which is about 150 m at 111320 m per degree; the
     * longitude is the same as the start.
     */
    private static final double CAFE_LAT = 62.244006, CAFE_LON = 25.747524;
    private static final String CAFE = "Kahvila Sininen Kuppi";
    // Degrees of longitude per metre at this latitude, and of latitude per metre.
    private static final double LON_PER_M = 1 / 51842.0, LAT_PER_M = 1 / 111320.0;

    /**
     * JUnit creates a new instance for each test, so each test gets a new host and an empty note
     * list.
     */
    private final AppHost host = new AppHost();
    /**
     * Filled by the watcher in recordNotes, and cleared at the start of each notesAfter.
     */
    private final List<String> notes = new ArrayList<>();

    @Test
    public void guidesToASelectedPlaceUntilOnTarget() {
        start();
        // Tapping the marker selects the place and shows the action bar that holds the guide item.
        host.map().tapMarker(placeMarker(CAFE));
        host.activity.findViewById(R.id.guide).performClick();
        // The empty action only drains the notes that the guide click queued.
        assertTrue(notesAfter(() -> { }).contains(string(R.string.NavigationStateNavigationOn)));
        assertTrue(guideButton().isChecked());
        // The route polyline runs from the user's fix to the selected place.
        List<LatLng> route = host.map().getPolylines().get(0).getPoints();
        assertEquals(new LatLng(START_LAT, START_LON), route.get(0));
        assertEquals(new LatLng(CAFE_LAT, CAFE_LON), route.get(route.size() - 1));
        // One red circle is drawn per inner route point, with both ends left out; a 5-point route
        // gives 3 circles.
        assertEquals(route.size() - 2, routeCircles());
        assertTrue(screenKeptOn());

        // The midpoint lies about 75 m north of the start, on the straight route.
        assertTrue(notesAfter(() -> host.fix((START_LAT + CAFE_LAT) / 2, START_LON, 5)).contains(string(R.string.NavigationStateOnRoute)));
        // 200 m east of the midpoint is 0.003858° of longitude, well off the route.
        assertTrue(notesAfter(() -> host.fix((START_LAT + CAFE_LAT) / 2, START_LON + 200 * LON_PER_M, 5))
                .contains(string(R.string.NavigationStateOffRoute)));
        // Reaching the place stops guiding: the button unchecks, the route and its circles clear,
        // and the keep-screen-on flag is removed.
        assertTrue(notesAfter(() -> host.fix(CAFE_LAT, CAFE_LON, 5)).contains(string(R.string.NavigationStateOnTarget)));
        assertFalse(guideButton().isChecked());
        assertTrue(host.map().getPolylines().get(0).getPoints().isEmpty());
        assertEquals(0, routeCircles());
        assertFalse(screenKeptOn());
    }

    @Test
    public void guidesHomeFromTheMenu() {
        start();
        // The fix at the cafe comes before the menu click, so the route home starts there.
        host.fix(CAFE_LAT, CAFE_LON, 5);
        shadowOf(host.activity).clickMenuItem(R.id.guide_to_home);
        assertTrue(notesAfter(() -> { }).contains(string(R.string.NavigationStateNavigationToHomeOn)));
        assertTrue(guideButton().isChecked());
        List<LatLng> route = host.map().getPolylines().get(0).getPoints();
        assertEquals(new LatLng(CAFE_LAT, CAFE_LON), route.get(0));
        assertEquals(homeMarker().getPosition(), route.get(route.size() - 1));
    }

    @Test
    public void setsHomeHereAndToAPlaceAndKeepsItOverARestart() {
        start();
        // 300 m south is 0.002695° of latitude below the start.
        double lat = START_LAT - 300 * LAT_PER_M;
        host.fix(lat, START_LON, 5);
        // Home is set at the last fix, not at the start location.
        shadowOf(host.activity).clickMenuItem(R.id.setHomeHere);
        host.idle();
        assertEquals(new LatLng(lat, START_LON), homeMarker().getPosition());

        host.map().tapMarker(placeMarker(CAFE));
        // Calls the place bar's "set home" item directly through that bar's menu.
        placeMenu().performIdentifierAction(R.id.setHomeThisPlace, 0);
        host.idle();
        assertEquals(new LatLng(CAFE_LAT, CAFE_LON), homeMarker().getPosition());

        restartServiceAndScreen();
        // After the restart, home comes back from storage at float precision.
        assertEquals(new LatLng((float) CAFE_LAT, (float) CAFE_LON), homeMarker().getPosition());
    }

    @Test
    public void gpsCenteringTrialLetsMapTapsPlaceTheUserUntilUsedUp() {
        start();
        ToggleButton gps = host.activity.findViewById(R.id.gps_on_off_button);
        // GPS is on from the start, and the centering trial has 5 counts.
        assertTrue(gps.isChecked());
        assertEquals("5", host.text(R.id.gps_on_off_trial_count_left));
        host.map().clickMap(new LatLng(CAFE_LAT, CAFE_LON));
        host.idle();
        // While GPS is on, a map tap does not move the user; the fix's source and accuracy remain.
        assertEquals("gps 5 m", host.text(R.id.location_source));

        host.click(R.id.gps_on_off_button);
        assertFalse(gps.isChecked());
        // Switching off uses one count, taking it from 5 to 4.
        assertEquals("4", host.text(R.id.gps_on_off_trial_count_left));
        assertTrue(host.shown(R.id.gps_on_off_trial_count_left));
        host.map().clickMap(new LatLng(CAFE_LAT, CAFE_LON));
        host.idle();
        // With GPS off, a tap places the user there with 0 m accuracy and centres the camera on
        // it.
        assertEquals("map 0 m", host.text(R.id.location_source));
        assertEquals(new LatLng(CAFE_LAT, CAFE_LON), host.map().getCameraTarget());
        // A GPS fix that arrives while GPS is off does not replace the tapped position.
        host.fix(START_LAT, START_LON, 5);
        assertEquals("map 0 m", host.text(R.id.location_source));

        // Starting off with 4 counts left, each pair switches on for free and off again, using the
        // counts 3, 2, 1 and 0; the loop ends off.
        for (int i = 0; i < 4; i++) {
            host.click(R.id.gps_on_off_button);
            host.click(R.id.gps_on_off_button);
        }
        assertFalse(gps.isChecked());
        assertTrue(host.shown(R.id.buy_gps_on_off_button));
        // With no count left, the off click does not take effect, and the button ends on.
        host.click(R.id.gps_on_off_button);
        host.click(R.id.gps_on_off_button);
        assertTrue(gps.isChecked());
        assertTrue(host.shown(R.id.buy_gps_on_off_button));

        // BillingManager tells the screen of a recorded purchase, which hands it to the service.
        host.activity.onPurchaseUpdated(GuardianAngelService.GPS_MAP_CENTERING_SKU, true);
        host.idle();
        assertFalse(host.shown(R.id.buy_gps_on_off_button));
        // Once the purchase is recorded, switching off needs no count, and the count and buy
        // button stay hidden.
        host.click(R.id.gps_on_off_button);
        assertFalse(gps.isChecked());
        assertFalse(host.shown(R.id.buy_gps_on_off_button));
        assertFalse(host.shown(R.id.gps_on_off_trial_count_left));
    }

    @Test
    public void motionColoursTheLocationCircleByActivityLevel() {
        start();
        Circle circle = locationCircle();
        // The reading's magnitude is gravity plus the given amount; 3 gives medium, 8 high, and 0
        // rest.
        accelerate(3);
        assertEquals(color(R.color.UserActivityLevelMedium), circle.getFillColor());
        accelerate(8);
        assertEquals(color(R.color.UserActivityLevelHigh), circle.getFillColor());
        accelerate(0);
        assertEquals(color(R.color.UserActivityLevelRest), circle.getFillColor());
    }

    /**
     * On route within 50 m of the route and off it beyond; on target only within 20 m of the place.
     */
    @Test
    public void routeStateFollowsTheDistanceLimits() {
        start();
        host.map().tapMarker(placeMarker(CAFE));
        host.click(R.id.guide_button);
        double midLat = (START_LAT + CAFE_LAT) / 2;
        // 40 m east is 0.000772° of longitude; 60 m east passes the 50 m limit.
        assertTrue(notesAfter(() -> host.fix(midLat, START_LON + 40 * LON_PER_M, 5)).contains(string(R.string.NavigationStateOnRoute)));
        assertTrue(notesAfter(() -> host.fix(midLat, START_LON + 60 * LON_PER_M, 5)).contains(string(R.string.NavigationStateOffRoute)));
        // 25 m short of the place is still on route and keeps guiding on; 15 m is inside the 20 m
        // target radius.
        assertTrue(notesAfter(() -> host.fix(CAFE_LAT - 25 * LAT_PER_M, CAFE_LON, 5)).contains(string(R.string.NavigationStateOnRoute)));
        assertTrue(guideButton().isChecked());
        assertTrue(notesAfter(() -> host.fix(CAFE_LAT - 15 * LAT_PER_M, CAFE_LON, 5)).contains(string(R.string.NavigationStateOnTarget)));
        assertFalse(guideButton().isChecked());
    }

    /**
     * The guide button guides only to a selected place, stops guiding when pressed again, and a
     * service restarted while guiding guides on to the stored place.
     */
    @Test
    public void guideButtonStartsAndStopsAndGuidingOutlivesARestart() {
        start();
        // With no place selected, the guide button shows the navigation-off note and stays
        // unchecked.
        assertTrue(notesAfter(() -> host.click(R.id.guide_button)).contains(string(R.string.NavigationStateNavigationOff)));
        assertFalse(guideButton().isChecked());

        host.map().tapMarker(placeMarker(CAFE));
        host.click(R.id.guide_button);
        assertTrue(guideButton().isChecked());
        // The new service resumes guiding to the stored place, so the button is checked again and
        // the route ends at the place.
        restartServiceAndScreen();
        assertTrue(guideButton().isChecked());
        List<LatLng> route = host.map().getPolylines().get(0).getPoints();
        assertEquals(new LatLng((float) CAFE_LAT, (float) CAFE_LON), route.get(route.size() - 1));

        assertTrue(notesAfter(() -> host.click(R.id.guide_button)).contains(string(R.string.NavigationStateNavigationOff)));
        assertFalse(guideButton().isChecked());
        // Stopping empties the route polyline but leaves the polyline on the map.
        assertTrue(host.map().getPolylines().get(0).getPoints().isEmpty());
        assertFalse(screenKeptOn());
    }

    // Launches the screen at the start location and waits for the places near the user.
    private void start() {
        host.launch();
        // The fix sets the user at the start location, which the place search and the route start
        // use.
        host.fix(START_LAT, START_LON, 5);
        placesShown();
    }

    // Once the places are shown, the notes shown from then on are recorded.
    private void placesShown() {
        // placeMarker returns null until the places arrive, so the check polls.
        assertTrue(host.waitFor(() -> placeMarker(CAFE) != null));
        // The watcher must be attached to the current screen's note view; a relaunch creates a new
        // view.
        recordNotes();
        // Drains notes queued during launch, so later calls see only the notes of their own
        // action.
        notesAfter(() -> { });
    }

    private void recordNotes() {
        notes.clear();
        ((TextView) host.activity.findViewById(R.id.note)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // afterTextChanged fires for each note shown, including a note repeated with the
                // same text.
                notes.add(s.toString());
            }
        });
    }

    // The notes shown after the action, letting each queued note's time pass as the note timer does.
    private List<String> notesAfter(Runnable action) {
        notes.clear();
        action.run();
        // Idling runs the action's posted work first, so its notes are queued before the drain.
        host.idle();
        while (!host.activity.noteQueue.isEmpty()) {
            // Each call shows one queued note and fires the watcher; the loop ends only when the
            // queue is empty.
            host.activity.showNextNote(false);
        }
        // A copy is returned, so the next clear of notes does not empty lists that were already
        // returned.
        return new ArrayList<>(notes);
    }

    // The service is destroyed and a new one created, and the screen opened again.
    private void restartServiceAndScreen() {
        // The screen is destroyed before the service, then a new service and screen are started,
        // so all state the new ones show must come from storage.
        host.controller.pause().stop().destroy();
        host.service.onDestroy();
        host.startService();
        host.launch();
        // Waits for places again and attaches the watcher to the new screen's note view.
        placesShown();
    }

    // Sends one accelerometer reading: gravity plus beyondGravity along z.
    private void accelerate(float beyondGravity) {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{0, 0, SensorManager.GRAVITY_EARTH + beyondGravity}).build(), accelerometer);
        host.idle();
    }

    private Marker placeMarker(String title) {
        for (Marker marker : host.map().getLiveMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // Returns null rather than throwing, so waitFor can poll on it.
        return null;
    }

    private Marker homeMarker() {
        for (Marker marker : host.map().getLiveMarkers()) {
            // The home marker is told apart by its icon resource, since its title is not relied
            // on.
            if (marker.getIcon().getResourceId() == R.drawable.home) {
                return marker;
            }
        }
        throw new AssertionError("no home marker");
    }

    // The user's location circle is the one drawn in blue; route circles are drawn in red.
    private Circle locationCircle() {
        for (Circle circle : host.map().getLiveCircles()) {
            if (circle.getStrokeColor() == Color.BLUE) {
                return circle;
            }
        }
        throw new AssertionError("no location circle");
    }

    private int routeCircles() {
        int count = 0;
        for (Circle circle : host.map().getLiveCircles()) {
            if (circle.getStrokeColor() == Color.RED) {
                count++;
            }
        }
        return count;
    }

    // The open place action bar's menu, reached through the bar's own menu view.
    private android.view.Menu placeMenu() {
        // The guide item's view sits inside the place bar's ActionMenuView, whose menu holds the
        // place actions.
        return ((ActionMenuView) host.activity.findViewById(R.id.guide).getParent()).getMenu();
    }

    private ToggleButton guideButton() {
        return host.activity.findViewById(R.id.guide_button);
    }

    private boolean screenKeptOn() {
        // Reads the window's FLAG_KEEP_SCREEN_ON bit, which is set while guiding.
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private String string(int id) {
        return host.activity.getString(id);
    }

    private int color(int id) {
        return host.activity.getResources().getColor(id);
    }
}
