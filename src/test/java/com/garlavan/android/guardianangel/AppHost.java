package com.garlavan.android.guardianangel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.garlavan.android.guardianangel.guardianangelservice.GuardianAngelService;
import com.garlavan.android.guardianangel.guideme.GuideMeActivity;
import com.garlavan.android.guardianangel.guideme.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import c.a.b.a.BillingStore;

/**
 * Does the host's part for a run of the app under Robolectric, as Android and the device would:
 * grants the permissions, gives the device its sensors, creates GuardianAngelService and hands its
 * binder to bindService, registers the billing store stand-in, delivers GPS fixes and runs the
 * loopers.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BillingStore store = new BillingStore();
    public GuardianAngelService service;
    public ActivityController<GuideMeActivity> controller;
    public GuideMeActivity activity;

    public AppHost() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /**
     * Creates the service and lets bindService hand out its binder.
     */
    public GuardianAngelService startService() {
        service = Robolectric.buildService(GuardianAngelService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GuardianAngelService.class),
                service.onBind(new Intent(app, GuardianAngelService.class)));
        return service;
    }

    public GuideMeActivity launch(Intent intent) {
        if (service == null) {
            startService();
        }
        controller = Robolectric.buildActivity(GuideMeActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    public GuideMeActivity launch() {
        return launch(new Intent(app, GuideMeActivity.class));
    }

    /**
     * A GPS fix a second after the last one: the service asks for at most one a second.
     */
    public void fix(double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /**
     * Runs the main looper until nothing is left for now.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while background work (searches, photo loads, billing) finishes, until
     * the condition holds or five seconds pass.
     */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    public GoogleMap map() {
        return ((MapView) activity.findViewById(R.id.gsmMapView)).getMap();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
