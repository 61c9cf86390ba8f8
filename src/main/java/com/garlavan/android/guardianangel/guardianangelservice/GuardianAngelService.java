package com.garlavan.android.guardianangel.guardianangelservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;

import com.garlavan.android.guardianangel.guideme.R;
import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.MapEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The background side of the app. It keeps every setting in SettingsStore, follows the GPS and
 * the motion sensors, finds places through PlaceSearcher, guides the user to a place or home, and
 * talks to its bound clients with the messages that GuideMeActivity sends and handles.
 */
public class GuardianAngelService extends Service implements LocationListener, SensorEventListener {

    public enum NavigationState { NavigationStateNavigationOff, NavigationStateNavigationOn, NavigationStateNavigationToHomeOn }

    public enum PlaceSearchState { PlaceSearchNoPlaceSearch, PlaceSearchStateAsked, PlaceSearchStateGot, PlaceSearchStateCanceled,
        PlaceSearchStateFailed, PlaceSearchStateFailedByAPIRateExeeded, PlaceSearchStateFailedByAPIRateTemporarelyExeeded }

    public enum PlaceType { PlaceTypeHere, PlaceTypeContact, PlaceTypeCustom }

    public enum NoteImportance { NoteImportanceLow, NoteImportanceMedium, NoteImportanceHigh }

    public enum UserActivityLevel { UserActivityLevelRest, UserActivityLevelLow, UserActivityLevelMedium, UserActivityLevelHigh }

    public enum Feeling { FeelingNormal, FeelingGlad }

    public enum RouteState { RouteStateOnRoute, RouteStateOffRoute, RouteStateOnTarget }

    public enum CameraState { CameraStateNotInitated, CameraStateNoCamera, CameraStateNoCameraTemporary, CameraStateOff, CameraStateOn }

    public enum AugmentedRealityState { AugmentedRealityStateNotInitated, AugmentedRealityStateOff, AugmentedRealityStateNoCamera,
        AugmentedRealityStateNoSensor, AugmentedRealityStateNoLocation, AugmentedRealityStateStarting, AugmentedRealityStateOn }

    public enum CustomerType { CustomerTypeConsumer }

    public enum DeliveryType { DeliveryTypeStore }

    // The place screens read a place id under this name as well ("PARCELABLESTRING").
    public static final String PARCELABLESTRING = "PARCELABLESTRING";
    public static final String PARCELABLEDOUBLE = "ParcelableDouble";
    public static final String PARCELABLEPLACE = "ParcelablePlace";
    public static final String PARCELABLEROUTEPOINTS = "ParcelableRoutePoints";
    public static final String FILTER_SKU = "filter";
    public static final String GPS_MAP_CENTERING_SKU = "gps_map_centering";

    public static CustomerType customerType = CustomerType.CustomerTypeConsumer;
    public static DeliveryType deliveryType = DeliveryType.DeliveryTypeStore;
    static String homeName = "";
    static String workName = "";
    static String otherName = "";

    // A fix this accurate or better counts as accurate (message 23).
    private static final float ACCURATE_FIX_METRES = 20;
    // Places are searched again when the user has moved this far from the last search.
    private static final float RESEARCH_DISTANCE_METRES = 100;
    // The user is on target this close to it, and off route this far from the route.
    private static final float ON_TARGET_METRES = 20;
    private static final float OFF_ROUTE_METRES = 50;
    // A plain route point is put every this many metres between the start and the target.
    private static final float ROUTE_STEP_METRES = 50;
    // Maneuver indices of the route's first and last points.
    private static final int MANEUVER_DEPART = 0;
    private static final int MANEUVER_ARRIVE = 1;

    private static GuardianAngelService instance;

    final ArrayList<Messenger> clients = new ArrayList<>();
    // The maps key each client registered with.
    final HashMap<Messenger, String> registeredClients = new HashMap<>();
    private final Messenger messenger = new Messenger(new IncomingHandler(this));

    SettingsStore settings;
    PlaceSearcher placeSearcher;
    boolean mapEngineReady = false;
    boolean placeSearchPending = false;
    PlaceSearchState placeSearchState = PlaceSearchState.PlaceSearchNoPlaceSearch;
    NavigationState navigationState = NavigationState.NavigationStateNavigationOff;
    Place targetPlace;
    Place homePlace;

    private Location currentLocation;
    private List<RoutePoint> route = new ArrayList<>();
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private boolean augmentedRealitySensing = false;
    private UserActivityLevel userActivityLevel = UserActivityLevel.UserActivityLevelRest;

    public static GuardianAngelService getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        homeName = getString(R.string.home);
        workName = getString(R.string.work);
        otherName = getString(R.string.other);
        settings = new SettingsStore(getSharedPreferences("GuardianAngelServiceSettingsPrefs", MODE_PRIVATE), getPackageName(),
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        currentLocation = new Location("settings");
        currentLocation.setLatitude(settings.getLatitude());
        currentLocation.setLongitude(settings.getLongitude());
        homePlace = newPlace(homeName, settings.getHomeLatitude(), settings.getHomeLongitude());
        targetPlace = newPlace("", settings.getTargetLatitude(), settings.getTargetLongitude());
        navigationState = settings.getNavigationState();
        placeSearcher = new PlaceSearcher(this);
        placeSearcher.setNavigationState(navigationState);
        applyFilter();
        MapEngine.getInstance().init(this, new MapEngineInitListener(this));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The activity binds only once the location permission is granted.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        sensorManager.unregisterListener(this);
        placeSearcher.setActive(false);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Answers the activity's messages; message 66 is relayed by MessengerRelayHandler.
     */
    static class IncomingHandler extends MessengerRelayHandler {
        IncomingHandler(GuardianAngelService service) {
            super(service);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            bundle.setClassLoader(Place.class.getClassLoader());
            switch (msg.what) {
                case 1:
                    ParcelableString key = bundle.getParcelable(PARCELABLESTRING);
                    service.register(msg.replyTo, key == null ? "" : key.getValue());
                    break;
                case 9:
                    if (!service.settings.isGpsCenterOnOff()) {
                        service.updateLocation((Location) msg.obj);
                    }
                    break;
                case 20:
                    Place place = bundle.getParcelable(PARCELABLEPLACE);
                    NavigationState state = toNavigationState(msg.arg1);
                    service.setNavigationState(state, state == NavigationState.NavigationStateNavigationToHomeOn ? service.homePlace : place);
                    break;
                case 24:
                    Place home = bundle.getParcelable(PARCELABLEPLACE);
                    service.setHome(home.getAddress().getLatitude(), home.getAddress().getLongitude());
                    break;
                case 25:
                    service.setHome(service.currentLocation.getLatitude(), service.currentLocation.getLongitude());
                    break;
                case 30:
                    Place selected = bundle.getParcelable(PARCELABLEPLACE);
                    if (service.navigationState == NavigationState.NavigationStateNavigationOff && selected != null) {
                        service.setNavigationState(NavigationState.NavigationStateNavigationOn, selected);
                    } else {
                        service.setNavigationState(NavigationState.NavigationStateNavigationOff, null);
                    }
                    break;
                case 31:
                    service.settings.setHerePlaces(!service.settings.isHerePlaces());
                    service.sendHerePlaces();
                    break;
                case 32:
                    service.settings.setContactPlaces(!service.settings.isContactPlaces());
                    service.sendContactPlaces();
                    break;
                case 34:
                    ParcelableString text = bundle.getParcelable(PARCELABLESTRING);
                    service.placeSearcher.setSearchText(text.getValue());
                    service.searchHerePlaces();
                    break;
                case 35:
                    if (service.settings.isFilterEnabled()) {
                        service.settings.setFilter(!service.settings.isFilter());
                        service.searchPlaces();
                    }
                    service.sendFilterState();
                    break;
                case 36:
                    ParcelableString filterText = bundle.getParcelable(PARCELABLESTRING);
                    service.searchFilterText(filterText.getValue());
                    break;
                case 38:
                    service.startBilling(FILTER_SKU);
                    break;
                case 41:
                    service.startBilling(GPS_MAP_CENTERING_SKU);
                    break;
                case 39:
                    service.toggleGpsCentering();
                    break;
                case 43:
                    service.startBilling(null);
                    break;
                case 44:
                    ParcelableString sku = bundle.getParcelable(PARCELABLESTRING);
                    service.recordPurchase(sku.getValue(), msg.arg1 != 0);
                    break;
                case 52:
                    service.settings.setAugmentedReality(!service.settings.isAugmentedReality());
                    service.sendAugmentedReality();
                    break;
                case 54:
                    service.settings.setPerspective(!service.settings.isPerspective());
                    service.send(54, service.settings.isPerspective() ? 1 : 0, 0, null, null, null);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sends one message to every registered client. Each client gets its own copy, since a
     * message can be queued only once; a client that cannot be reached is dropped.
     */
    void send(int what, int arg1, int arg2, Object obj, String key, Parcelable value) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            Message msg = Message.obtain(null, what, arg1, arg2, obj);
            if (key != null) {
                msg.getData().putParcelable(key, value);
            }
            try {
                clients.get(i).send(msg);
            } catch (RemoteException e) {
                registeredClients.remove(clients.get(i));
                clients.remove(i);
            }
        }
    }

    private void sendStatus(String text) {
        send(10, 0, 0, null, PARCELABLESTRING, new ParcelableString(text));
    }

    /**
     * Registers the client and tells it the whole current state.
     */
    void register(Messenger client, String mapsKey) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
        registeredClients.put(client, mapsKey);
        send(8, 0, 0, currentLocation, null, null);
        send(26, 1, 0, toLocation(homePlace), null, null);
        send(27, navigationState.ordinal(), 0, null, null, null);
        if (navigationState != NavigationState.NavigationStateNavigationOff) {
            send(21, 0, 0, null, PARCELABLEROUTEPOINTS, routePoints());
        }
        sendHerePlaces();
        sendContactPlaces();
        sendAugmentedReality();
        sendFilterState();
        if (settings.isFilterEnabled()) {
            sendFilterText();
        }
        sendGpsCentering(true);
        send(54, settings.isPerspective() ? 1 : 0, 0, null, null, null);
    }

    // PLACES

    /**
     * Echoes the HERE toggle, then searches when it is on or removes the HERE places when off.
     */
    void sendHerePlaces() {
        send(31, settings.isHerePlaces() ? 1 : 0, 0, null, null, null);
        if (settings.isHerePlaces()) {
            searchHerePlaces();
        } else {
            placeSearcher.removePlacesExcept(PlaceType.PlaceTypeHere, null);
        }
    }

    void sendContactPlaces() {
        send(32, settings.isContactPlaces() ? 1 : 0, 0, null, null, null);
        if (settings.isContactPlaces()) {
            searchContactPlaces();
        } else {
            placeSearcher.removePlacesExcept(PlaceType.PlaceTypeContact, null);
        }
    }

    /**
     * Before the HERE engine is ready the search is left pending; MapEngineInitListener starts it.
     * Each search is narrowed as applyFilter's rule allows at the time it is asked.
     */
    void searchHerePlaces() {
        applyFilter();
        if (mapEngineReady) {
            placeSearchState = PlaceSearchState.PlaceSearchStateAsked;
            placeSearcher.startSearch();
        } else {
            placeSearchPending = true;
        }
    }

    void searchContactPlaces() {
        applyFilter();
        sendPlaceSearchState(PlaceType.PlaceTypeContact, PlaceSearchState.PlaceSearchStateAsked);
        new Thread(new ServiceRunnable(placeSearcher)).start();
    }

    void searchPlaces() {
        if (settings.isHerePlaces()) {
            searchHerePlaces();
        }
        if (settings.isContactPlaces()) {
            searchContactPlaces();
        }
    }

    void sendPlaceSearchState(PlaceType type, PlaceSearchState state) {
        send(29, type.ordinal(), state.ordinal(), null, null, null);
    }

    void sendPlaceSelected(Place place) {
        send(18, 0, 0, null, PARCELABLEPLACE, place);
    }

    void notifyPlaceChanged(Place place) {
        send(19, 0, 0, null, PARCELABLEPLACE, place);
    }

    /**
     * Where the last HERE search was made.
     */
    void setHerePlacesSearchLocation(Location location) {
        settings.setHerePlacesSearchLatitude(location.getLatitude());
        settings.setHerePlacesSearchLongitude(location.getLongitude());
    }

    /**
     * Where the last contact search was made.
     */
    void setContactPlacesSearchLocation(Location location) {
        settings.setContactPlacesSearchLatitude(location.getLatitude());
        settings.setContactPlacesSearchLongitude(location.getLongitude());
    }

    // FILTER AND PURCHASES

    /**
     * The filter narrows the searches while it is on and its trial or licence allows.
     */
    private void applyFilter() {
        placeSearcher.setKeyword(settings.getFilterText());
        placeSearcher.setUseQuery(settings.isFilter() && settings.isFilterEnabled());
    }

    /**
     * With the trial used up the filter shows as checked with the buy button instead of its input.
     */
    void sendFilterState() {
        boolean enabled = settings.isFilterEnabled();
        send(35, (settings.isFilter() || !enabled) ? 1 : 0, enabled ? 1 : 0, null, null, null);
        send(37, settings.getFilterCountLeft(), settings.isFilterLicenced() ? 1 : 0, null, null, null);
    }

    /**
     * A keyword search uses one trial count unless the filter is licensed. The count is taken after
     * the search starts, so the search that uses the last count is still narrowed.
     */
    void searchFilterText(String text) {
        if (settings.isFilterEnabled()) {
            settings.setFilterText(text);
            settings.setFilter(true);
            searchPlaces();
            if (!settings.isFilterLicenced()) {
                settings.setFilterCountLeft(settings.getFilterCountLeft() - 1);
            }
        }
        sendFilterText();
    }

    /**
     * The stored text with the count; a client told that the input is not offered turns the filter
     * off.
     */
    void sendFilterText() {
        send(36, settings.getFilterCountLeft(), settings.isFilterEnabled() ? 1 : 0, null, PARCELABLESTRING,
                new ParcelableString(settings.getFilterText()));
    }

    /**
     * Turning GPS centering off uses one trial count unless licensed, and is refused once the trial
     * is used up. The reply redraws the controls from the button as the user just toggled it, so
     * 39 goes first (a refusal then shows the buy button), and 40 follows only when the count
     * changed, since a second redraw would see the button already reset.
     */
    void toggleGpsCentering() {
        int countLeft = settings.getGpsCenterOnOffCountLeft();
        if (!settings.isGpsCenterOnOff()) {
            settings.setGpsCenterOnOff(true);
        } else if (settings.isGpsCenterOnOffEnabled()) {
            settings.setGpsCenterOnOff(false);
            if (!settings.isGpsCenterOnOffLicenced()) {
                settings.setGpsCenterOnOffCountLeft(countLeft - 1);
            }
        }
        sendGpsCentering(settings.getGpsCenterOnOffCountLeft() != countLeft);
    }

    /**
     * The toggle goes first: each reply redraws the controls from the button as the user's tap left
     * it and only then sets the button, so a count sent first would undo the tap before 39 draws.
     */
    void sendGpsCentering(boolean withCount) {
        send(39, settings.isGpsCenterOnOff() ? 1 : 0, settings.isGpsCenterOnOffEnabled() ? 1 : 0, null, null, null);
        if (withCount) {
            send(40, settings.getGpsCenterOnOffCountLeft(), settings.isGpsCenterOnOffLicenced() ? 1 : 0, null, null, null);
        }
    }

    /**
     * Purchases go through the billing screen; without a product it shows the products and
     * restores what was bought.
     */
    void startBilling(String sku) {
        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra(BillingActivity.SKU, sku);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void recordPurchase(String sku, boolean purchased) {
        if (!purchased) {
            return;
        }
        if (FILTER_SKU.equals(sku)) {
            settings.setFilterLicenced(true);
            applyFilter();
            sendFilterState();
        } else if (GPS_MAP_CENTERING_SKU.equals(sku)) {
            settings.setGpsCenterOnOffLicenced(true);
            sendGpsCentering(true);
        }
    }

    // LOCATION AND NAVIGATION

    public Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        send(23, (location.hasAccuracy() && location.getAccuracy() <= ACCURATE_FIX_METRES) ? 1 : 0, 0, location, null, null);
        // While GPS centering is off, map taps (message 9) place the user instead.
        if (settings.isGpsCenterOnOff()) {
            updateLocation(location);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        sendStatus(provider + " " + getString(R.string.provider_enabled));
    }

    @Override
    public void onProviderDisabled(String provider) {
        sendStatus(provider + " " + getString(R.string.provider_disabled));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    void updateLocation(Location location) {
        currentLocation = new Location(location);
        settings.setLatitude(location.getLatitude());
        settings.setLongitude(location.getLongitude());
        settings.setLocationTime(location.getTime());
        send(8, 0, 0, currentLocation, null, null);
        if (navigationState != NavigationState.NavigationStateNavigationOff) {
            followRoute();
        }
        float[] moved = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                settings.getHerePlacesSearchLatitude(), settings.getHerePlacesSearchLongitude(), moved);
        if (moved[0] > RESEARCH_DISTANCE_METRES) {
            setHerePlacesSearchLocation(location);
            searchPlaces();
        }
    }

    void setHome(double latitude, double longitude) {
        settings.setHomeLatitude(latitude);
        settings.setHomeLongitude(longitude);
        homePlace = newPlace(homeName, latitude, longitude);
        send(26, 1, 0, toLocation(homePlace), null, null);
    }

    /**
     * Stores and announces the state. Guiding starts with a route from the user to the place; a
     * state chosen before the HERE engine is ready is routed when MapEngineInitListener applies
     * it again.
     */
    void setNavigationState(NavigationState state, Place place) {
        if (state != NavigationState.NavigationStateNavigationOff && place == null) {
            state = NavigationState.NavigationStateNavigationOff;
        }
        navigationState = state;
        settings.setNavigationState(state);
        placeSearcher.setNavigationState(state);
        if (state == NavigationState.NavigationStateNavigationOn) {
            targetPlace = place;
            settings.setTargetLatitude(place.getAddress().getLatitude());
            settings.setTargetLongitude(place.getAddress().getLongitude());
        }
        send(27, state.ordinal(), 0, null, null, null);
        route = new ArrayList<>();
        if (state != NavigationState.NavigationStateNavigationOff && mapEngineReady) {
            route = planRoute(currentLocation, place);
            followRoute();
        }
        send(21, 0, 0, null, PARCELABLEROUTEPOINTS, routePoints());
    }

    /**
     * A straight route: the start, a plain point every ROUTE_STEP_METRES, and the place. Each
     * maneuver point is labelled with its distance to the place.
     */
    static List<RoutePoint> planRoute(Location from, Place place) {
        Location to = toLocation(place);
        float distance = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(distance / ROUTE_STEP_METRES));
        List<RoutePoint> points = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            LatLng position = new LatLng(from.getLatitude() + f * (to.getLatitude() - from.getLatitude()),
                    from.getLongitude() + f * (to.getLongitude() - from.getLongitude()));
            int maneuver = i == 0 ? MANEUVER_DEPART : (i == steps ? MANEUVER_ARRIVE : -1);
            points.add(new RoutePoint(position, maneuver, maneuver < 0 ? null : String.format(Locale.US, "%.0f m", (1 - f) * distance)));
        }
        return points;
    }

    /**
     * Tells where the user is on the route: on target near the last point (which ends the
     * guiding), off route far from every leg, on route otherwise.
     */
    void followRoute() {
        if (route.isEmpty()) {
            return;
        }
        LatLng target = route.get(route.size() - 1).getPosition();
        if (distance(currentLocation, target) <= ON_TARGET_METRES) {
            send(28, RouteState.RouteStateOnTarget.ordinal(), Feeling.FeelingGlad.ordinal(), null, null, null);
            setNavigationState(NavigationState.NavigationStateNavigationOff, null);
            return;
        }
        double nearest = Double.MAX_VALUE;
        for (int i = 1; i < route.size(); i++) {
            nearest = Math.min(nearest, distanceToLeg(currentLocation, route.get(i - 1).getPosition(), route.get(i).getPosition()));
        }
        if (nearest > OFF_ROUTE_METRES) {
            send(28, RouteState.RouteStateOffRoute.ordinal(), Feeling.FeelingNormal.ordinal(), null, null, null);
        } else {
            send(28, RouteState.RouteStateOnRoute.ordinal(), Feeling.FeelingGlad.ordinal(), null, null, null);
        }
    }

    /**
     * Metres from the location to the leg between a and b, on a local flat projection.
     */
    static double distanceToLeg(Location location, LatLng a, LatLng b) {
        double metresPerDegree = 111320.0;
        double cos = Math.cos(Math.toRadians(location.getLatitude()));
        double bx = (b.longitude - a.longitude) * cos * metresPerDegree, by = (b.latitude - a.latitude) * metresPerDegree;
        double px = (location.getLongitude() - a.longitude) * cos * metresPerDegree, py = (location.getLatitude() - a.latitude) * metresPerDegree;
        double length = bx * bx + by * by;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / length));
        return Math.hypot(px - t * bx, py - t * by);
    }

    private static double distance(Location location, LatLng position) {
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), position.latitude, position.longitude, result);
        return result[0];
    }

    private ParcelableRoutePoints routePoints() {
        ParcelableRoutePoints points = new ParcelableRoutePoints();
        points.setRoutePoints(route);
        return points;
    }

    private static Place newPlace(String name, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return new Place(PlaceType.PlaceTypeCustom, name, name, "", "", "", "", "", "", null, "", null, address, true);
    }

    private static Location toLocation(Place place) {
        Location location = new Location("place");
        location.setLatitude(place.getAddress().getLatitude());
        location.setLongitude(place.getAddress().getLongitude());
        return location;
    }

    // SENSORS

    /**
     * Sends the augmented reality toggle and state. While it is on, the rotation sensor drives the
     * camera and compass headings; it is on only when that sensor answers.
     */
    void sendAugmentedReality() {
        boolean enabled = settings.isAugmentedReality();
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (augmentedRealitySensing && !enabled) {
            sensorManager.unregisterListener(this, rotation);
            augmentedRealitySensing = false;
        } else if (!augmentedRealitySensing && enabled && rotation != null) {
            augmentedRealitySensing = sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        }
        send(52, enabled ? 1 : 0, 0, null, null, null);
        send(53, (augmentedRealitySensing ? AugmentedRealityState.AugmentedRealityStateOn : AugmentedRealityState.AugmentedRealityStateOff).ordinal(),
                0, null, null, null);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            onRotation(event.values);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            onAcceleration(event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The camera looks out of the back of an upright device, so its heading and pitch come from
     * the rotation remapped to that axis; the pitch is sent positive for a camera tilted up. The
     * compass heading is the device's own azimuth.
     */
    private void onRotation(float[] rotationVector) {
        float[] rotation = new float[9];
        float[] camera = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, rotationVector);
        SensorManager.getOrientation(rotation, orientation);
        double compassHeading = orientation[0];
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, camera);
        SensorManager.getOrientation(camera, orientation);
        send(55, 0, 0, null, PARCELABLEDOUBLE, new ParcelableDouble(orientation[0]));
        send(56, 0, 0, null, PARCELABLEDOUBLE, new ParcelableDouble(-orientation[1]));
        send(57, 0, 0, null, PARCELABLEDOUBLE, new ParcelableDouble(compassHeading));
    }

    /**
     * The motion is how far the acceleration strays from gravity, measured against the alarm
     * point; the strongest motion seen is kept as the accelerometer maximum.
     */
    private void onAcceleration(float[] values) {
        double motion = Math.abs(Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]) - SensorManager.GRAVITY_EARTH);
        if (motion > settings.getAccelerometerMax()) {
            settings.setAccelerometerMax(motion);
        }
        double ratio = motion / settings.getAlarmPoint();
        UserActivityLevel level = ratio < 0.1 ? UserActivityLevel.UserActivityLevelRest
                : ratio < 0.4 ? UserActivityLevel.UserActivityLevelLow
                : ratio < 1 ? UserActivityLevel.UserActivityLevelMedium : UserActivityLevel.UserActivityLevelHigh;
        if (level != userActivityLevel) {
            userActivityLevel = level;
            send(7, level.ordinal(), Feeling.FeelingNormal.ordinal(), null, null, null);
        }
    }

    // CONVERSIONS

    public static UserActivityLevel toUserActivityLevel(int ordinal) {
        return UserActivityLevel.values()[inRange(ordinal, UserActivityLevel.values().length)];
    }

    public static NavigationState toNavigationState(int ordinal) {
        return NavigationState.values()[inRange(ordinal, NavigationState.values().length)];
    }

    public static RouteState toRouteState(int ordinal) {
        return RouteState.values()[inRange(ordinal, RouteState.values().length)];
    }

    public static PlaceType toPlaceType(int ordinal) {
        return PlaceType.values()[inRange(ordinal, PlaceType.values().length)];
    }

    public static AugmentedRealityState toAugmentedRealityState(int ordinal) {
        return AugmentedRealityState.values()[inRange(ordinal, AugmentedRealityState.values().length)];
    }

    // An unknown ordinal gives the first constant.
    private static int inRange(int ordinal, int count) {
        return (ordinal >= 0 && ordinal < count) ? ordinal : 0;
    }

    /**
     * The angle in radians brought into -pi..pi.
     */
    public static double normalizeAngleDouble(double angle) {
        angle = angle % (2 * Math.PI);
        if (angle > Math.PI) {
            angle -= 2 * Math.PI;
        } else if (angle < -Math.PI) {
            angle += 2 * Math.PI;
        }
        return angle;
    }
}
