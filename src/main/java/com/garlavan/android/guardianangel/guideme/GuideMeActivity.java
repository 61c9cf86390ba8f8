/*
 * Runs the main guidance screen. It binds to GuardianAngelService, exchanges numbered Messenger
 * messages with it, and mirrors the service's state onto a Google map, an optional camera preview
 * with a GuideMeOverlayView on top, a row of toggle and buy buttons, and a single note line. User
 * actions such as toggles, the filter box, map taps and the place action bar are sent to the
 * service as bare request codes. Replies come back through MessageHandler, which stores the values
 * in fields and then calls the matching update method. Places and route points are kept as
 * MapMarker lists, some of them static so the overlay and MapMarker can read them without an
 * activity instance. Startup runs onCreate (views, map, camera preview), then onStart
 * (permissions, whose grants bind the service once location and storage are both held), then
 * onResume (bind, camera reopen, shared text); onPause unbinds and releases the camera.
 */
package com.garlavan.android.guardianangel.guideme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.garlavan.android.guardianangel.guardianangelservice.BillingManager;
import com.garlavan.android.guardianangel.guardianangelservice.GuardianAngelService;
import com.garlavan.android.guardianangel.guardianangelservice.ParcelableDouble;
import com.garlavan.android.guardianangel.guardianangelservice.ParcelableRoutePoints;
import com.garlavan.android.guardianangel.guardianangelservice.ParcelableString;
import com.garlavan.android.guardianangel.guardianangelservice.Place;
import com.garlavan.android.guardianangel.guardianangelservice.RoutePoint;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Implements four callbacks: purchase results from BillingManager, map readiness, info-window
 * clicks and the info-window adapter. The last two both pass the tapped Marker to
 * selectMarkerPlace, so either way a marker tap ends in selectPlace.
 */
public class GuideMeActivity extends Activity implements BillingManager.PurchaseListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter
{

    /**
     * Wraps either a Place or a RoutePoint, never both when built by its constructors, together
     * with its cached position, its on-map Marker handle and its icon bitmaps. The natural order
     * is the distance to the last known user location, which is what getSortedMarkers sorts by.
     */
    public static class MapMarker implements Comparable
    {
        /**
         * Returned by getIconWidth and getIconHeight when perspective is on or no icon is set.
         * They are package-level int fields, so they read 0 until some other code assigns them.
         */
        int fallbackHeight;
        int fallbackWidth;
        private Bitmap icon;
        private Bitmap iconFull;
        private Marker mapMarker;
        private Place place = null;
        private RoutePoint routePoint = null;

        Point screenPoint;
        boolean visible = false;
        boolean selected = false;

        private LatLng position;

        public MapMarker(RoutePoint rp)
        {
            place = null;
            routePoint = rp;

            // Builds a new LatLng from the route point's latitude and longitude, so the marker
            // holds its own position object rather than the point's.
            position = new LatLng(rp.getPosition().latitude, routePoint.getPosition().longitude);
        }

        public MapMarker(Place p)
        {
            routePoint = null;
            place = p;
            // Requires a non-null Address. updatePlaceMarker checks hasLatitude and hasLongitude
            // before it ever builds a place marker.
            position = new LatLng(p.getAddress().getLatitude(), place.getAddress().getLongitude());
        }

        /**
         * Returns the Place of the first marker whose place id equals id, or null when
         * findMarkerById finds none, including for a null list or a null id.
         */
        public static Place findPlaceById(ArrayList<MapMarker> search, String id)
        {
            Place place = null;
            MapMarker mapMarker = findMarkerById(search, id);
            if (mapMarker != null)
                place = mapMarker.place;
            return place;
        }

        /**
         * Linear search by place id. Returns null for a null list or id, or when nothing
         * matches. Every marker searched must have a non-null place.
         */
        public static MapMarker findMarkerById(ArrayList<MapMarker> search, String id)
        {
            MapMarker mapMarker = null;
            if (search != null && id != null)
            {
                // The do/while with an explicit hasNext check is a plain linear scan. The first
                // match wins, so a later marker with the same id is never returned.
                Iterator mi = search.iterator();
                do
                {
                    if (!mi.hasNext())
                        break;
                    MapMarker mm = (MapMarker) mi.next();
                    if (mm.place.getId().equals(id))
                    {
                        mapMarker = mm;
                        break;
                    }
                } while (true);
            }
            return mapMarker;

        }


        /**
         * Compares straight-line distances in metres from getLastLocation(), so a nearer marker
         * sorts first. Any object that is not a MapMarker compares as 0. getLastLocation must be
         * non-null here. Because the order changes whenever the user moves, getSortedMarkers
         * re-sorts after markersChanged is set.
         */
        public int compareTo(Object other)
        {
            int diff = 0;

            if (other instanceof MapMarker)
            {
                MapMarker placeOther = (MapMarker) other;
                diff = Double.valueOf(getDistanceToUser()).compareTo
                        (placeOther.getDistanceToUser());
            }
            return diff;
        }

        /**
         * Two markers match when both wrap equal places or both wrap equal route points, so a
         * place marker never equals a route marker. A bare Place or RoutePoint argument is
         * compared by delegating to that type's equals, and only when this marker wraps the same
         * kind.
         */
        @Override
        public boolean equals(Object other)
        {
            if (other instanceof MapMarker)
            {
                MapMarker mapMarker = (MapMarker) other;
                if ((place != null) && (mapMarker.place != null))
                    return place.equals(mapMarker.place);
                else if ((routePoint != null) && (mapMarker.routePoint != null))
                    return routePoint.equals(mapMarker.routePoint);
                else
                    return false;
            }
            else if (other instanceof Place)
            {
                if (place == null)
                    return false;
                return place.equals(other);
            }
            else if (other instanceof RoutePoint)
            {
                if (routePoint == null)
                    return false;
                return routePoint.equals(other);
            }
            else
                return false;
        }

        /**
         * Builds a Location from position and returns Location.distanceTo in metres. The float
         * casts keep about seven significant digits: near latitude 45 one float step is about
         * 3.8e-6 degrees, roughly 0.4 m.
         */
        public double getDistanceToUser()
        {
            Location target = new Location("default");
            target.setLatitude((float) position.latitude);
            target.setLongitude((float) position.longitude);
            return getLastLocation().distanceTo(target);
        }

        public Bitmap getIconFull()
        {
            return iconFull;
        }

        public Bitmap getIcon()
        {
            return icon;
        }

        /**
         * With perspective on, the icon's own size is ignored. A marker with a 64-pixel-high icon
         * still reports fallbackHeight then, and reports 64 only while perspective is off.
         */
        int getIconHeight()
        {
            if (!isPerspective() && (icon != null))
                return icon.getHeight();
            else
                return fallbackHeight;
        }

        public LatLng getPosition()
        {
            return position;
        }

        public Marker getMapMarker()
        {
            return mapMarker;
        }

        public Place getPlace()
        {
            return place;
        }

        public RoutePoint getRoutePoint()
        {
            return routePoint;
        }

        /**
         * Same rule as getIconHeight, applied to width.
         */
        int getIconWidth()
        {
            if (!isPerspective() && (icon != null))
                return icon.getWidth();
            else
                return fallbackWidth;
        }

        public void setIconFull(Bitmap iconFull)
        {
            this.iconFull = iconFull;
        }

        public void setIcon(Bitmap icon)
        {
            this.icon = icon;
        }

        public void setMapMarker(Marker mapMarker)
        {
            this.mapMarker = mapMarker;
        }

        /**
         * Recomputes the cached position from the new place's address, so distances and sorting
         * follow the detailed coordinates. The on-map Marker keeps the position it was created
         * with.
         */
        public void setPlace(Place place)
        {
            this.place = place;
            position = new LatLng(place.getAddress().getLatitude(), this.place.getAddress().getLongitude());
        }
    }

    /**
     * One entry for the note bar: the text, the activity level that picks its colour, the
     * importance that picks both its queue order and its display time, and whether it also pops a
     * Toast. timestamp is taken at construction and breaks ties in compareTo.
     */
    private class NoteItem implements Comparable
    {
        GuardianAngelService.NoteImportance importance;
        GuardianAngelService.UserActivityLevel activityLevel;
        String text;
        boolean showToast;
        long timestamp;

        public NoteItem(GuardianAngelService.NoteImportance importance, GuardianAngelService.UserActivityLevel activityLevel, String text, boolean showToast)
        {
            this.importance = importance;
            this.activityLevel = activityLevel;
            this.text = text;
            this.showToast = showToast;
            timestamp = System.currentTimeMillis();
        }

        /**
         * Both sides are scaled by this note's own factor, 10 or 1. The factor is positive, so the
         * result is the plain importance-ordinal order: ordinals 2 against 1 give 20 > 10 or 2 > 1
         * alike. At equal importance the older note compares as greater; at equal timestamps the
         * text decides.
         */
        @Override
        public int compareTo(Object o)
        {
            NoteItem other = (NoteItem) o;
            int multiplication = (showToast ? 10 : 1);
            if (importance.ordinal() * multiplication < other.importance.ordinal() * multiplication)
                return -1;
            if (importance.ordinal() * multiplication > other.importance.ordinal() * multiplication)
                return 1;
            if (timestamp < other.timestamp)
                return 1;
            if (timestamp > other.timestamp)
                return -1;
            return text.compareTo(other.text);
        }

        /**
         * Compares showToast, importance, activityLevel and text. Two notes that differ only in
         * timestamp are equal here.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            NoteItem other = (NoteItem) obj;
            if (showToast != other.showToast)
                return false;
            if (importance != other.importance)
                return false;
            if (activityLevel != other.activityLevel)
                return false;
            if (!Objects.equals(text, other.text))
                return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(importance, activityLevel, text, timestamp);
        }
    }

    /**
     * Created in the activity's constructor, which runs on the main thread, so it is bound to the
     * main looper and every case may touch views directly. msg.what picks the update. arg1 and
     * arg2 carry flags and enum ordinals, while strings, doubles, places and route points arrive
     * as Parcelables in the data Bundle.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {

            Bundle bundle;
            ParcelableString pp;
            ParcelableDouble pd;
            GuardianAngelService.CustomerType ccType;
            switch (msg.what)
            {
                case 33:
                    ccType = GuardianAngelService.customerType;
                    break;
                case 10:
                    bundle = msg.getData();
                    // The class loader must be set before getParcelable so the Bundle can rebuild
                    // the app's own ParcelableString class. Every Parcelable case below does the
                    // same for its type.
                    bundle.setClassLoader(ParcelableString.class.getClassLoader());
                    pp = bundle.getParcelable(GuardianAngelService.PARCELABLESTRING);
                    // Code 10 puts the service's text on the note bar at low importance and rest
                    // colour.
                    showStatusText(pp.getValue());
                    break;
                case 7:
                    userActivity = GuardianAngelService.toUserActivityLevel(msg.arg1);
                    // arg2 is range-checked against Feeling.values(). An out-of-range ordinal such
                    // as -1 or values().length falls back to FeelingNormal instead of throwing
                    // ArrayIndexOutOfBoundsException.
                    userFeeling = (msg.arg2 >= 0 && msg.arg2 < GuardianAngelService.Feeling.values().length) ? GuardianAngelService.Feeling.values()[msg.arg2] : GuardianAngelService.Feeling.FeelingNormal;
                    onUserActivityChanged(userActivity, userFeeling);
                    break;
                case 20:
                    break;
                case 23:
                    // The fix location and its accuracy flag arrive together. arg1 non-zero means
                    // accurate, and setLocationValid stores that flag.
                    lastFixLocation = (Location) msg.obj;
                    locationAccurate = (msg.arg1 != 0);
                    setLocationValid(lastFixLocation, locationAccurate);
                    break;
                case 8:
                    // lastLocation is static, so MapMarker distances and getSortedMarkers use the
                    // new position as soon as it is stored here, before the map is updated.
                    lastLocation = (Location) msg.obj;
                    updateLocationOnMap();
                    break;
                case 26:
                    homeLocation = (Location) msg.obj;
                    // arg1 non-zero shows the home marker at homeLocation; zero removes it. The
                    // overlay is told either way.
                    updateHomeMarker(homeLocation, msg.arg1 != 0);
                    break;
                case 27:
                    navigationState = GuardianAngelService.toNavigationState(msg.arg1);
                    onNavigationStateChanged(navigationState);
                    break;
                case 28:
                    routeState = GuardianAngelService.toRouteState(msg.arg1);
                    routeFeeling = (msg.arg2 >= 0 && msg.arg2 < GuardianAngelService.Feeling.values().length) ? GuardianAngelService.Feeling.values()[msg.arg2] : GuardianAngelService.Feeling.FeelingNormal;
                    onRouteStateChanged(routeState, routeFeeling);
                    break;
                case 29:
                    placeType = GuardianAngelService.toPlaceType(msg.arg1);
                    // Same guarded ordinal lookup as for Feeling. A bad arg2 becomes
                    // PlaceSearchNoPlaceSearch.
                    placeSearchState = (msg.arg2 >= 0 && msg.arg2 < GuardianAngelService.PlaceSearchState.values().length) ? GuardianAngelService.PlaceSearchState.values()[msg.arg2] : GuardianAngelService.PlaceSearchState.PlaceSearchNoPlaceSearch;
                    handlePlaceSearchState(placeType, placeSearchState);
                    break;
                case 18:
                    bundle = msg.getData();
                    bundle.setClassLoader(Place.class.getClassLoader());
                    // Code 18 adds a place marker or upgrades one to its detailed form, and code
                    // 19 removes one. Both read the Place from the PARCELABLEPLACE key.
                    Place p = bundle.getParcelable(GuardianAngelService.PARCELABLEPLACE);
                    updatePlaceMarker(p);
                    break;
                case 19:
                    bundle = msg.getData();
                    bundle.setClassLoader(Place.class.getClassLoader());
                    Place rp = bundle.getParcelable(GuardianAngelService.PARCELABLEPLACE);
                    removePlaceMarker(rp);
                    break;
                case 21:
                    bundle = msg.getData();
                    bundle.setClassLoader(ParcelableRoutePoints.class.getClassLoader());
                    ParcelableRoutePoints rps = null;
                    // Without the route key the message is ignored and the previous route stays
                    // drawn.
                    if (bundle.containsKey(GuardianAngelService.PARCELABLEROUTEPOINTS))
                    {
                        rps = bundle.getParcelable(GuardianAngelService.PARCELABLEROUTEPOINTS);
                        showRoute(rps.getRoutePoints());

                        if (arOverlay != null)
                        {
                            // Repaints the overlay after showRoute has replaced routePoints and
                            // the route markers.
                            arOverlay.redraw();
                        }
                    }
                    break;
                case 52:
                    setArEnabled(msg.arg1 != 0);
                    break;
                case 53:
                    onArStateChanged(GuardianAngelService.toAugmentedRealityState(msg.arg1));
                    break;
                case 54:
                    setPerspectiveEnabled(msg.arg1 != 0);
                    break;
                case 55:
                    bundle = msg.getData();
                    bundle.setClassLoader(ParcelableDouble.class.getClassLoader());
                    pd = bundle.getParcelable(GuardianAngelService.PARCELABLEDOUBLE);
                    // Heading (55), pitch (56) and compass (57) each arrive as a ParcelableDouble.
                    // The value is stored after a float cast, then the overlay is told through the
                    // matching update method.
                    cameraHeading = (float) pd.getValue();
                    updateOverlayHeading();
                    break;
                case 56:
                    bundle = msg.getData();
                    bundle.setClassLoader(ParcelableDouble.class.getClassLoader());
                    pd = bundle.getParcelable(GuardianAngelService.PARCELABLEDOUBLE);
                    cameraPitch = (float) pd.getValue();
                    updateOverlayPitch();
                    break;
                case 57:
                    bundle = msg.getData();
                    bundle.setClassLoader(ParcelableDouble.class.getClassLoader());
                    pd = bundle.getParcelable(GuardianAngelService.PARCELABLEDOUBLE);
                    compassHeading = (float) pd.getValue();
                    updateOverlayCompass();
                    break;
                case 31:
                    // Codes 31 and 32 set the Here and Contacts toggles. The button clicks only
                    // send requests, so these cases are what change the buttons' checked state.
                    setHereChecked(msg.arg1 != 0);
                    break;
                case 32:
                    setContactChecked(msg.arg1 != 0);
                    break;
                case 35:
                    // arg1 is the filter toggle. arg2 chooses between offering the text input
                    // (non-zero) and offering the buy button (zero).
                    filterChecked = (msg.arg1 != 0);
                    filterInputShown = (msg.arg2 != 0);

                    updateFilterVisibility(filterChecked, filterInputShown);

                    break;
                case 37:
                    // arg1 is the number of trial uses left and arg2 whether that count is hidden.
                    filterTrialCount = msg.arg1;
                    filterTrialHidden = (msg.arg2 != 0);
                    updateFilterTrialCount(filterTrialCount, filterTrialHidden);

                    break;
                case 39:
                    // Codes 39 and 40 both end in updateGpsOnOffControls, which reads these fields
                    // rather than taking parameters. Each code updates only its own two fields and
                    // keeps the other pair.
                    gpsOnOffChecked = (msg.arg1 != 0);
                    gpsTrialCounting = (msg.arg2 != 0);
                    updateGpsOnOffControls();
                    break;
                case 40:
                    gpsTrialCount = msg.arg1;
                    gpsTrialHidden = (msg.arg2 != 0);
                    updateGpsOnOffControls();

                    break;
                case 36:
                    filterTrialCount = msg.arg1;
                    filterInputShown = (msg.arg2 != 0);
                    bundle = msg.getData();
                    bundle.setClassLoader(ParcelableString.class.getClassLoader());
                    pp = bundle.getParcelable(GuardianAngelService.PARCELABLESTRING);
                    // Code 36 carries the filter text returned by the service, plus the trial
                    // count and input mode. They are applied together in updateFilterState.
                    filterResult = new String(pp.getValue());

                    updateFilterState(filterTrialCount, filterResult, filterInputShown);

                    break;
                default:
                    // Codes with no case here go to Handler's default handleMessage, which does
                    // nothing.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Static, so MapMarker reads it without an activity instance. It stays null until the first
     * code 8 message, and sendMapTapLocation changes this same object in place.
     */
    private static Location lastLocation = null;

    private static ArrayList<MapMarker> markers; // All markers
    /**
     * Set whenever a marker is added or removed and on every location update. getSortedMarkers
     * sorts only while it is set and then clears it, so one change costs one sort.
     */
    private static boolean markersChanged = false;

    /**
     * Kept in step with markers: updatePlaceMarker and removePlaceMarker change both together.
     * onCreate replaces both with empty lists.
     */
    public static ArrayList<Place> places;
    /**
     * allPermissions is the batch request (code 1) on devices with a camera,
     * permissionsWithoutCamera the batch on devices without one. The single-permission arrays back
     * request codes 2 (camera), 3 (contacts), 4 (location) and 5 (storage).
     */
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA};
    private static final String[] allPermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] permissionsWithoutCamera = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] contactsPermissions = {Manifest.permission.READ_CONTACTS};
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Static flags, so they keep their last value across activity instances in the same process.
     * bindGuardianService needs both location and storage.
     */
    private static boolean hasCameraPermission = false;
    private static boolean hasContactsPermission = false;
    private static boolean hasLocationPermission = false;
    private static boolean hasStoragePermission = false;

	/**
	 * onStart shows the children usage note while the count is 0, 1 or 2, so it appears on the
	 * first three starts in a process. The flag alone does not stop it, because of the count test.
	 */
	private static boolean childrenUsageInfoShown = false;
	private static int childrenUsageInfoCount = 0;

    /**
     * Static, so the AR-on note appears at most once per process.
     */
    private static boolean arStateInfoShown = false;

    /**
     * Static so that MapMarker can read it through isPerspective without an activity instance.
     */
    private static boolean perspectiveEnabled = false;
    /**
     * Number of location updates that also forced zoom 16. It is reset to 0 on create, pause and
     * resume, so the first three fixes after each resume re-zoom the map.
     */
    private static int mapZoomCount = 0;
    /**
     * Set as soon as bindService is called and cleared on unbind, so each bind is matched by
     * exactly one unbindService in onPause.
     */
    boolean serviceBound;

    private GoogleApiAvailability apiAvailability;
    private GoogleMap googleMap;
    private MapView mapView;
    private FrameLayout cameraPreviewLayout;

    private Circle locationCircle; // Displayed in maps

    // AUGMENTED REALITY
    private GuideMeOverlayView arOverlay;

    private ToggleButton guideButton;
    private TextView locationSourceText;
    private Button listButton;
    private ToggleButton contactButton;
    private ToggleButton hereButton;
    private ToggleButton filterButton;
    private ToggleButton perspectiveButton;
    private ToggleButton augmentedRealityButton;
    private AutoCompleteTextView filterInput;
    private Button buyFilterButton;
    private TextView filterTrialCountLeft;
    private ToggleButton gpsOnOffButton;
    private Button buyGpsOnOffButton;
    private TextView gpsOnOffTrialCountLeft;
    private boolean filterItemSelected;
    private TextView noteText;

    /**
     * Latest values from the service's filter and GPS messages. The handler writes them before
     * calling the update methods. The Integer counts stay null until their first message, and the
     * update methods call toString on them.
     */
    private boolean filterChecked = false;
    private boolean filterTrialHidden = true;
    private boolean filterInputShown = true;
    private Integer filterTrialCount;
    private String filterQuery;
    private String filterResult;
    private boolean gpsOnOffChecked = true;
    private boolean gpsTrialHidden = true;
    private boolean gpsTrialCounting = true;
    private Integer gpsTrialCount;
    /**
     * Start values used until the service sends its own navigation, route and place-search states.
     */
    private GuardianAngelService.NavigationState navigationState = GuardianAngelService.NavigationState.NavigationStateNavigationOff;
    private GuardianAngelService.RouteState routeState = GuardianAngelService.RouteState.RouteStateOnRoute;
    private GuardianAngelService.Feeling routeFeeling;
    private GuardianAngelService.PlaceSearchState placeSearchState = GuardianAngelService.PlaceSearchState.PlaceSearchNoPlaceSearch;
    private GuardianAngelService.PlaceType placeType = GuardianAngelService.PlaceType.PlaceTypeCustom;
    private GuardianAngelService.UserActivityLevel userActivity;
    private GuardianAngelService.Feeling userFeeling;

    private boolean augmentedRealityEnabled = false;

    private boolean cameraInfoShown = false;

    private Context appContext = null;

    private List<RoutePoint> routePoints;
    private List<MapMarker> routeMarkers;

    /**
     * arState is the state the service last reported, arPendingState what the views should show
     * given the AR toggle and arState, and arAppliedState what the views show now.
     * syncArToggleState swaps the views only when pending and applied differ.
     */
    private GuardianAngelService.AugmentedRealityState arState = GuardianAngelService.AugmentedRealityState.AugmentedRealityStateNotInitated;
    private GuardianAngelService.AugmentedRealityState arPendingState = GuardianAngelService.AugmentedRealityState.AugmentedRealityStateNotInitated;
    private GuardianAngelService.AugmentedRealityState arAppliedState = GuardianAngelService.AugmentedRealityState.AugmentedRealityStateNotInitated;
    private GuardianAngelService.CameraState cameraState = GuardianAngelService.CameraState.CameraStateNotInitated;

    /**
     * selectedPlace is what the action bar, the guide button and onActivityResult act on. It stays
     * set after the action bar closes, while highlightedPlace is cleared then.
     */
    private Place selectedPlace;
    private Place highlightedPlace;
    private ActionMode placeActionMode;

    private double cameraHeading = 0;
    private double cameraPitch = 0;
    private double compassHeading;

    /**
     * True until syncArToggleState first applies a state, then it follows whichever view is
     * showing.
     */
    private boolean arVisible = true;

    private boolean locationAccurate = false;
    private Location lastFixLocation;
    private Location homeLocation;
    private Camera camera;
    private CameraPreview cameraPreview;

    /**
     * Sorts the shared static list in place, so every holder of the returned list sees the new
     * order. With sort false, or with no change since the last sort, the list comes back in its
     * current order. Sorting calls getDistanceToUser, so a location must have arrived first.
     */
    public static ArrayList<MapMarker> getSortedMarkers(boolean sort)
    {
        if (sort && markersChanged)
        {
            Collections.sort(markers);
            markersChanged = false;
        }
        return markers;
    }

    // Message handling

    Messenger serviceMessenger = null;
    /**
     * Put into replyTo of every request, so all answers arrive on MessageHandler on the main
     * thread.
     */
    final Messenger replyMessenger;
    private Polyline itemPolyline = null;
    private List<Circle> itemCircles = null;
    private Marker home = null;

    /**
     * The Messenger and ServiceConnection are built here, so both exist before any lifecycle
     * method calls bindService.
     */
    public GuideMeActivity()
    {
        replyMessenger = new Messenger(new MessageHandler());

        serviceConnection = new ServiceConnection()
        {

            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // Every send method checks serviceMessenger for null, so a request made before
                // this point or after a disconnect is dropped without an error.
                serviceMessenger = new Messenger(service);
                // A share that started this screen came before the connection. It goes before the
                // registration, whose own search would otherwise be in flight and drop it, and is
                // then cleared so that it is searched for once.
                if (Intent.ACTION_SEND.equals(getIntent().getAction()))
                {
                    handleSendIntent(getIntent());
                    setIntent(new Intent(GuideMeActivity.this, GuideMeActivity.class));
                }
                try
                {
                    // Code 1 is the first message on each connection. It hands the service
                    // replyMessenger and the maps key string resource.
                    Message msg = Message.obtain(null, 1, 0, 0);
                    Bundle bundle = msg.getData();
                    bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(getResources().getString(R.string.google_maps_key)));
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                }
                catch (RemoteException e)
                {
                }
                // The service runs in this process; purchases it stores are heard here (message 44).
                new BillingManager(GuardianAngelService.getAppContext(), GuideMeActivity.this);
            }

            public void onServiceDisconnected(ComponentName className)
            {
                // Only the messenger is cleared. serviceBound stays true, so onPause still
                // unbinds.
                serviceMessenger = null;
            }
        };

    }

    /**
     * Recolours the accuracy circle with getActivityColor and repaints the overlay once it is
     * ready. Before the first location update there is no circle, so only the overlay is touched.
     */
    private void onUserActivityChanged(GuardianAngelService.UserActivityLevel a, GuardianAngelService.Feeling f)
    {
        if (locationCircle != null)
            locationCircle.setFillColor(getActivityColor(a));

        if (arOverlay != null && arOverlay.isReady())
            arOverlay.invalidate();

    }

    /**
     * Acts only on a change of state. The cases for ordinals 1 and 6 re-enable the AR button
     * exactly when the camera permission is held; ordinal 1 also resyncs both toggles, and ordinal
     * 0 only posts a note. Other ordinals post nothing, but every change still reaches
     * syncArToggleState.
     */
    private void onArStateChanged(GuardianAngelService.AugmentedRealityState newArState)
    {
        if (newArState != arState)
        {
            arState = newArState;

            GuardianAngelService.NoteImportance importance = GuardianAngelService.NoteImportance.NoteImportanceLow;
            GuardianAngelService.UserActivityLevel activityLevel = GuardianAngelService.UserActivityLevel.UserActivityLevelRest;

            String text;
            switch (newArState.ordinal())
            {
                case 1:
                    text = getString(R.string.AugmentedRealityStateOff);
                    addNote(activityLevel, importance, text, false);
                    syncArToggle();
                    augmentedRealityButton.setEnabled(hasCameraPermission);
                    break;
                case 6:
                    if (!arStateInfoShown)
                    {
                        text = getString(R.string.AugmentedRealityStateOn);
                        addNote(activityLevel, importance, text, false);
                        arStateInfoShown = true;
                    }
                    augmentedRealityButton.setEnabled(hasCameraPermission);
                    break;
                case 0:
                    text = getString(R.string.AugmentedRealityStateNotInitated);
                    addNote(activityLevel, importance, text, false);
                    break;
            }
            // Runs after arState is stored, because the pending view state is computed from
            // arState.
            syncArToggleState();
        }
    }

    /**
     * Code 20 with the requested state's ordinal in arg1 and the place in the bundle. The
     * guide-to-home menu item sends the same code with arg1 2 and no bundle.
     */
    private void sendNavigationRequest(GuardianAngelService.NavigationState newNavigationState, Place place)
    {

        if (serviceMessenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 20, newNavigationState.ordinal(), 0);
                Bundle bundle = msg.getData();

                bundle.putParcelable(GuardianAngelService.PARCELABLEPLACE, place);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    /**
     * The guide button sends code 30 with selectedPlace, which is null if nothing has been
     * selected since the activity was created.
     */
    private void sendSelectedPlace()
    {
        if (serviceMessenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 30);
                Bundle bundle = msg.getData();
                bundle.putParcelable(GuardianAngelService.PARCELABLEPLACE, selectedPlace);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    /**
     * Filter (35), Here (31) and Contacts (32) requests are bare codes without data. The handler's
     * cases with the same codes are what set these toggles.
     */
    private void sendFilterRequest()
    {
        if (serviceMessenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 35);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    private void sendHereRequest()
    {
        if (serviceMessenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 31);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    private void sendContactRequest()
    {
        if (serviceMessenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 32);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    public static Location getLastLocation()
    {
        return lastLocation;
    }

    /**
     * Posts a note prefixed with the place type's label. A got, asked, failed or no-search state
     * uses low importance, and the rate-limit states use high importance; failures and rate limits
     * use the high activity colour. A state ordinal with no case, such as 3, posts nothing but
     * still resets userFeeling.
     */
    private void handlePlaceSearchState(GuardianAngelService.PlaceType newPlaceType, GuardianAngelService.PlaceSearchState newPlaceSearchState)
    {
        String place = "";
        GuardianAngelService.NoteImportance importance = GuardianAngelService.NoteImportance.NoteImportanceHigh;
        GuardianAngelService.UserActivityLevel activityLevel = GuardianAngelService.UserActivityLevel.UserActivityLevelHigh;
        GuardianAngelService.UserActivityLevel activityLevelDefault = GuardianAngelService.UserActivityLevel.UserActivityLevelRest;
        GuardianAngelService.NoteImportance importanceDefault = GuardianAngelService.NoteImportance.NoteImportanceLow;

        switch (newPlaceType.ordinal())
        {
            case 0:
                place = new String(getString(R.string.Here));
                break;
            case 1:
                place = new String(getString(R.string.Contacts));
                break;
            case 2:
                GuardianAngelService.CustomerType customerType = GuardianAngelService.customerType;
                break;
        }
        // For example, type ordinal 0 gives the R.string.Here text followed by ": ", while type
        // ordinal 2 or any other leaves just ": " before the state text.
        place = place + ": ";

        String text;
        switch (newPlaceSearchState.ordinal())
        {
            case 2:
                text = getString(R.string.PlaceSearchStateGot);

                // A successful search refreshes the home marker from the last known home
                // location.
                if (homeLocation != null)
                    updateHomeMarker(homeLocation, true);

                if (locationAccurate && lastFixLocation != null)
                    locationAccurate = true;

                addNote(activityLevelDefault, importanceDefault, place + text, false);
                break;
            case 1:
                text = getString(R.string.PlaceSearchStateAsked);
                addNote(activityLevelDefault, importanceDefault, place + text, false);
                break;
            case 4:
                text = getString(R.string.PlaceSearchStateFailed);
                addNote(activityLevel, importanceDefault, place + text, false);
                break;
            case 0:
                text = getString(R.string.PlaceSearchNoPlaceSearch);
                addNote(activityLevelDefault, importanceDefault, place + text, false);
                break;
            case 5:
                text = getString(R.string.PlaceSearchStateFailedByAPIRateExeeded);
                addNote(activityLevel, importance, place + text, false);
                // After the rate-limit answer for a Here search while the Here button is on, this
                // sends the same request a tap on that button would send.
                if (newPlaceType.ordinal() == 0 && hereButton.isChecked())
                {
                    sendHereRequest();
                }
                break;
            case 6:
                text = getString(R.string.PlaceSearchStateFailedByAPIRateTemporarelyExeeded);
                addNote(activityLevel, importance, place + text, false);
                break;
        }
        // The user's feeling goes back to normal after every search state, and the overlay is
        // repainted to show it.
        userFeeling = GuardianAngelService.Feeling.FeelingNormal;
        if (arOverlay != null && arOverlay.isReady())
            arOverlay.invalidate();
    }

    /**
     * Called when the action bar closes. selectedPlace is kept, so the guide button and
     * onActivityResult can still use it.
     */
    private void clearSelectedPlace(Place p)
    {
        highlightedPlace = null;
        clearOverlaySelection(p);
    }

    /**
     * Finds the MapMarker whose map handle equals the tapped Marker by linear scan of markers.
     * Route markers and the home marker are not in that list, so tapping them selects nothing.
     */
    private void selectMarkerPlace(Marker marker)
    {
        MapMarker mapMarker = null;
        for (int mi = 0; mi < markers.size(); ++mi)
        {
            MapMarker mm = markers.get(mi);
            if (marker.equals(mm.getMapMarker()))
            {
                mapMarker = mm;
                break;
            }
        }
        if (mapMarker != null)
        {
            selectPlace(mapMarker.getPlace());
        }
    }

    private void clearOverlaySelection(Place p)
    {
        if (arOverlay != null)
        {
            arOverlay.selectPlace(null);
        }
    }

    public double getCameraHeading()
    {
        return cameraHeading;
    }

    public double getCameraPitch()
    {
        return cameraPitch;
    }

    public List<RoutePoint> getRoutePoints()
    {
        return routePoints;
    }

    public List<MapMarker> getRouteMarkers()
    {
        return routeMarkers;
    }

    public GuardianAngelService.Feeling getRouteFeeling()
    {
        return routeFeeling;
    }

    /**
     * Where the route being followed ends: the place or home being guided to.
     */
    public Location getTargetLocation()
    {
        // isRouteActive guarantees a non-empty list, so size() - 1 is at least 0 and the last
        // route point is read safely.
        if (!isRouteActive())
            return null;
        Location target = new Location("route");
        target.setLatitude(routePoints.get(routePoints.size() - 1).getPosition().latitude);
        target.setLongitude(routePoints.get(routePoints.size() - 1).getPosition().longitude);
        return target;
    }

    public boolean isRouteActive()
    {
        // routePoints is not cleared when navigation stops, so the navigation state is checked as
        // well as the list.
        return navigationState != GuardianAngelService.NavigationState.NavigationStateNavigationOff
                && routePoints != null && !routePoints.isEmpty();
    }

    public boolean isMapReady()
    {
        return googleMap != null;
    }

    /**
     * The filter's text while the filter is on, or null.
     */
    public String getSelectedCategory()
    {
        return (filterChecked && filterQuery != null && !filterQuery.isEmpty()) ? filterQuery : null;
    }

    /**
     * Each PlaceCategory key has its own hue; any other text gets the default colour.
     */
    public int getCategoryColor(String category)
    {
        // Matching ignores case, and a null category matches no key. Hues are spread evenly over
        // the keys: with 12 keys, key index 3 gets hue 360 * 3 / 12 = 90, full saturation and
        // value, and alpha 160 of 255.
        String[] keys = PlaceCategory.getKeys();
        for (int i = 0; i < keys.length; i++)
            if (keys[i].equalsIgnoreCase(category))
                return Color.HSVToColor(160, new float[]{360f * i / keys.length, 1f, 1f});
        return getResources().getColor(R.color.UserActivityLevelDefault);
    }

    // GUI CONTROLS AND LOGIC


    private void sendMapTapLocation(LatLng point)
    {
        // Moves the static lastLocation itself to the tapped point, with provider "map" and
        // accuracy 0, then sends that same object as code 9. onMapClick calls this only while the
        // GPS toggle is off. A location must have arrived first.
        lastLocation.setLatitude(point.latitude);
        lastLocation.setLongitude(point.longitude);
        lastLocation.setProvider("map");
        lastLocation.setAccuracy(0);
        if (serviceMessenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 9, lastLocation);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                // There is nothing special we need to do if the service
                // has crashed.
            }
        }
    }

    /**
     * Sends the shared subject text to the service as code 34. A share without extras sends
     * nothing, and a missing subject sends an empty string. The Place built below is used only for
     * the log line.
     */
    private void handleSendIntent(Intent intent)
    {
        final String TAG = "GuideMeActivity";
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action))
        {
            Log.d(TAG, "handleIntent YES ACTION_SEND");
            Bundle extras = intent.getExtras();

            if (extras != null)
            {
                Address address = new Address(Locale.getDefault());

                String text = extras.getString(Intent.EXTRA_SUBJECT, "");
                Log.d(TAG, "handleIntent YES ACTION_SEND SUBJECT : " + text);

                Place place = new Place(GuardianAngelService.PlaceType.PlaceTypeHere,
                        "", text, "", "",
                        "", "", "", "", null, "", null, address, false);
                Log.d(TAG, "handleIntent YES place : " + place.getName());

                if (serviceMessenger != null)
                {
                    try
                    {
                        Message msg = Message.obtain(null, 34, 0, 0);
                        Bundle bundle = msg.getData();
                        bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(text));
                        bundle = msg.getData();
                        bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(text));
                        bundle = msg.getData();
                        bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(text));
                        msg.replyTo = replyMessenger;

                        serviceMessenger.send(msg);
                    }
                    catch (RemoteException e)
                    {
                        // There is nothing special we need to do if the service
                        // has crashed.
                    }
                }

            }

        }
    }

    /**
     * Rebuilds the route overlay. Handles from the previous route have a() called and the lists
     * are reset, while the polyline is created once and reused. Points with a maneuver of 0 or
     * more get an icon marker. Maneuvers 0 to 48 have drawables; any other value gets neither a
     * marker nor a circle. Points with a negative maneuver get a circle. Before the map is ready
     * only the points are kept.
     */
    private void showRoute(List<RoutePoint> points)
    {
        if (googleMap == null)
        {
            routePoints = points;
            return;
        }
        if (itemCircles != null)
        {
            for (Circle circle : itemCircles)
                circle.remove();
        }
        // Circles always get a fresh list. Route markers reuse their list, which is the same
        // object getRouteMarkers returns, so a holder of that list sees it emptied and refilled.
        itemCircles = new ArrayList<Circle>();
        if (routeMarkers != null)
        {
            for (MapMarker m : routeMarkers)
                m.getMapMarker().remove();
            routeMarkers.clear();
        } else
            routeMarkers = new ArrayList<MapMarker>();

        if (itemPolyline == null)
            itemPolyline = googleMap.addPolyline(new PolylineOptions().width(10.0f).color(Color.RED));

        routePoints = points;
        ArrayList<LatLng> positions = new ArrayList<LatLng>();
        for (RoutePoint point : points)
        {
            positions.add(point.getPosition());
            if (point.getIndex().intValue() >= 0)
            {
                // Turn points get a maneuver icon marker
                RoutePoint routePoint = new RoutePoint(point);
                MapMarker m = new MapMarker(routePoint);
                Bitmap bitmap;
                // Each maneuver number n from 0 to 48 decodes drawable ic_maneuver_icon_n, so a
                // point with index 12 gets ic_maneuver_icon_12. Icons are decoded again on every
                // route rebuild, once per turn point.
                switch (routePoint.getIndex())
                {
                    case 0:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_0);
                        break;
                    case 1:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_1);
                        break;
                    case 2:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_2);
                        break;
                    case 3:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_3);
                        break;
                    case 4:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_4);
                        break;
                    case 5:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_5);
                        break;
                    case 6:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_6);
                        break;
                    case 7:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_7);
                        break;
                    case 8:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_8);
                        break;
                    case 9:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_9);
                        break;
                    case 10:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_10);
                        break;
                    case 11:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_11);
                        break;
                    case 12:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_12);
                        break;
                    case 13:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_13);
                        break;
                    case 14:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_14);
                        break;
                    case 15:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_15);
                        break;
                    case 16:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_16);
                        break;
                    case 17:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_17);
                        break;
                    case 18:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_18);
                        break;
                    case 19:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_19);
                        break;
                    case 20:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_20);
                        break;
                    case 21:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_21);
                        break;
                    case 22:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_22);
                        break;
                    case 23:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_23);
                        break;
                    case 24:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_24);
                        break;
                    case 25:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_25);
                        break;
                    case 26:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_26);
                        break;
                    case 27:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_27);
                        break;
                    case 28:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_28);
                        break;
                    case 29:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_29);
                        break;
                    case 30:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_30);
                        break;
                    case 31:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_31);
                        break;
                    case 32:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_32);
                        break;
                    case 33:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_33);
                        break;
                    case 34:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_34);
                        break;
                    case 35:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_35);
                        break;
                    case 36:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_36);
                        break;
                    case 37:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_37);
                        break;
                    case 38:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_38);
                        break;
                    case 39:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_39);
                        break;
                    case 40:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_40);
                        break;
                    case 41:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_41);
                        break;
                    case 42:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_42);
                        break;
                    case 43:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_43);
                        break;
                    case 44:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_44);
                        break;
                    case 45:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_45);
                        break;
                    case 46:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_46);
                        break;
                    case 47:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_47);
                        break;
                    case 48:
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_maneuver_icon_48);
                        break;
                    default:
                        bitmap = null;
                        break;
                }
                if (bitmap != null)
                {
                    // The MapMarker keeps a 150-alpha copy for drawing elsewhere, while the map
                    // marker is given the original bitmap with alpha 0.5.
                    m.setIcon(applyAlpha(bitmap, 150));
                    routeMarkers.add(m);
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(routePoint.getPosition())
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .alpha(0.5f);
                    m.setMapMarker(googleMap.addMarker(markerOptions));
                }
                continue;
            }
            // Circle radius is in metres, so each plain path point is a 2 m dot.
            CircleOptions circleOptions = new CircleOptions()
                    .center(point.getPosition())
                    .radius(2.0)
                    .strokeColor(Color.RED)
                    .strokeWidth(5.0f)
                    .fillColor(Color.BLUE);
            itemCircles.add(googleMap.addCircle(circleOptions));
        }
        // The polyline gets every point in list order, turn points included.
        itemPolyline.setPoints(positions);
    }

    /**
     * In input mode the toggle shows or hides the text box; otherwise the same toggle shows or
     * hides the buy button. Each mode leaves the other mode's control as it was.
     */
    private void updateFilterVisibility(boolean checked, boolean inputShown)
    {
        if (inputShown)
        {
            filterButton.setChecked(checked);
            if (checked)
            {
                filterInput.setEnabled(true);
                filterInput.setVisibility(View.VISIBLE);
            } else
            {
                filterInput.setEnabled(false);
                filterInput.setVisibility(View.GONE);
            }
        }
        else
        {
            filterButton.setChecked(checked);
            if (checked)
            {
                buyFilterButton.setEnabled(true);
                buyFilterButton.setVisibility(View.VISIBLE);
            } else
            {
                buyFilterButton.setEnabled(false);
                buyFilterButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A hidden count also hides and disables the buy button. A shown count needs filterTrialCount
     * to be non-null.
     */
    private void updateFilterTrialCount(Integer filterTrialCount, boolean filterTrialHidden)
    {
        if (filterTrialHidden)
        {
            filterTrialCountLeft.setVisibility(View.GONE);
            buyFilterButton.setEnabled(false);
            buyFilterButton.setVisibility(View.GONE);
        } else
        {
            filterTrialCountLeft.setVisibility(View.VISIBLE);
            filterTrialCountLeft.setText(filterTrialCount.toString());
        }
    }

    /**
     * In input mode the box text is replaced only when the service's text differs, because setText
     * would fire the TextWatcher and clear filterItemSelected. Otherwise the filter becomes a bare
     * toggle: input and buy button hidden, the toggle enabled.
     */
    private void updateFilterState(Integer filterTrialCount, String filterResult, boolean filterInputShown)
    {
        if (filterInputShown)
        {
            if (!filterQuery.equals(filterResult))
            {
                filterQuery = filterResult;
                filterInput.setText(filterQuery);
            }
            filterTrialCountLeft.setText(filterTrialCount.toString());
        } else
        {
            filterTrialCountLeft.setText(filterTrialCount.toString());
            filterInput.setEnabled(false);
            filterInput.setVisibility(View.GONE);
            buyFilterButton.setEnabled(false);
            buyFilterButton.setVisibility(View.GONE);
            filterButton.setEnabled(true);
            // A filter that is on at this point is sent again as code 35, the same request as a
            // tap on the filter toggle.
            if (filterChecked)
                sendFilterRequest();
        }
    }

    /**
     * Branches on the button's checked state as it is before the last line sets it from
     * gpsOnOffChecked. When checked, the count shows unless hidden and the buy button is gone.
     * When unchecked and not hidden, a counting trial shows the count, and a trial that is not
     * counting shows the buy button instead. For example: unchecked, gpsTrialHidden false,
     * gpsTrialCounting false leaves the count gone and the buy button visible and enabled. When
     * hidden, both are gone.
     */
    private void updateGpsOnOffControls()
    {
        if (gpsOnOffButton.isChecked())
        {
            if (!gpsTrialHidden)
            {
                gpsOnOffTrialCountLeft.setVisibility(View.VISIBLE);
                gpsOnOffTrialCountLeft.setText(gpsTrialCount.toString());
            } else
            {
                gpsOnOffTrialCountLeft.setVisibility(View.GONE);
            }
            buyGpsOnOffButton.setEnabled(false);
            buyGpsOnOffButton.setVisibility(View.GONE);

        } else
        {
            if (!gpsTrialHidden)
            {
                if (gpsTrialCounting)
                {
                    gpsOnOffTrialCountLeft.setVisibility(View.VISIBLE);
                    gpsOnOffTrialCountLeft.setText(gpsTrialCount.toString());
                    buyGpsOnOffButton.setEnabled(false);
                    buyGpsOnOffButton.setVisibility(View.GONE);
                } else
                {
                    gpsOnOffTrialCountLeft.setVisibility(View.GONE);
                    buyGpsOnOffButton.setEnabled(true);
                    buyGpsOnOffButton.setVisibility(View.VISIBLE);
                }

            } else
            {
                gpsOnOffTrialCountLeft.setVisibility(View.GONE);
                buyGpsOnOffButton.setEnabled(false);
                buyGpsOnOffButton.setVisibility(View.GONE);
            }
        }
        gpsOnOffButton.setChecked(gpsOnOffChecked);
    }


    /**
     * A share delivered to a running instance is sent at once. It is not stored with setIntent, so
     * onResume does not send it again.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {

        super.onNewIntent(intent);
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction()))
        {
            final String TAG = "GuideMeActivity";
            Log.d(TAG, "onNewIntent Intent YES");
            handleSendIntent(intent);
        }
    }

    /**
     * Request 3 comes back from PlaceDetailsActivity; OK starts navigation to selectedPlace.
     * Request 4 comes back from PlacesListActivity; OK with a "Place" extra makes it selectedPlace
     * and starts navigation, and a missing extra leaves selectedPlace null without sending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3 && (resultCode == Activity.RESULT_OK) && (selectedPlace != null))
        {
            sendNavigationRequest(GuardianAngelService.NavigationState.NavigationStateNavigationOn, selectedPlace);
        } else
        {
            if (requestCode == 4 && resultCode == RESULT_OK)
            {
                selectedPlace = data.getParcelableExtra("Place");
                if (selectedPlace == null)
                    return;
                sendNavigationRequest(GuardianAngelService.NavigationState.NavigationStateNavigationOn, selectedPlace);
            }
        }

    }

    void openPlacesList()
    {
        // Start activity that traverses the list of available places
        Intent intent = new Intent(GuideMeActivity.this, PlacesListActivity.class);
        startActivityForResult(intent, 4);
    }

    /**
     * Ordinals 1 and 2 check the guide button, set routeFeeling to glad and keep the screen on,
     * and only ordinal 1 also closes an open place action bar. Ordinal 0 does the opposite: the
     * button is unchecked, routeFeeling becomes normal and the screen flag is cleared.
     */
    private void onNavigationStateChanged(GuardianAngelService.NavigationState n)
    {
        GuardianAngelService.NoteImportance importance = GuardianAngelService.NoteImportance.NoteImportanceMedium;
        GuardianAngelService.UserActivityLevel activityLevel = GuardianAngelService.UserActivityLevel.UserActivityLevelRest;

        String text;
        switch (n.ordinal())
        {
            case 1:
                text = getString(R.string.NavigationStateNavigationOn);
                addNote(activityLevel, importance, text, false);
                guideButton.setChecked(true);
                routeFeeling = GuardianAngelService.Feeling.FeelingGlad;
                // FLAG_KEEP_SCREEN_ON applies only while this window is visible, and the
                // navigation-off case clears it again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (placeActionMode != null)
                {
                    placeActionMode.finish();
                    placeActionMode = null;
                }
                break;
            case 0:
                text = getString(R.string.NavigationStateNavigationOff);
                addNote(activityLevel, importance, text, false);
                guideButton.setChecked(false);
                routeFeeling = GuardianAngelService.Feeling.FeelingNormal;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 2:
                text = getString(R.string.NavigationStateNavigationToHomeOn);
                addNote(activityLevel, importance, text, false);
                guideButton.setChecked(true);
                routeFeeling = GuardianAngelService.Feeling.FeelingGlad;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
        if (arOverlay != null && arOverlay.isReady())
            arOverlay.invalidate();
    }

    /**
     * The on-route note (ordinal 0) uses rest colour and medium importance, while ordinals 1 and 2
     * use high for both; ordinal 2 unchecks the guide button. routeFeeling is taken from the
     * message after the switch, whatever the state.
     */
    private void onRouteStateChanged(GuardianAngelService.RouteState newRouteState, GuardianAngelService.Feeling newRouteFeeling)
    {
        final GuardianAngelService.NoteImportance importance = GuardianAngelService.NoteImportance.NoteImportanceHigh;
        GuardianAngelService.UserActivityLevel activityLevel = GuardianAngelService.UserActivityLevel.UserActivityLevelHigh;

        String text;
        switch (newRouteState.ordinal())
        {
            case 1:
                text = getString(R.string.NavigationStateOffRoute);
                addNote(activityLevel, importance, text, false);
                guideButton.setChecked(true);
                break;
            case 0:
                text = getString(R.string.NavigationStateOnRoute);
                addNote(GuardianAngelService.UserActivityLevel.UserActivityLevelRest, GuardianAngelService.NoteImportance.NoteImportanceMedium, text, false);
                guideButton.setChecked(true);
                break;
            case 2:
                text = getString(R.string.NavigationStateOnTarget);
                addNote(activityLevel, importance, text, false);
                guideButton.setChecked(false);
                break;
        }
        routeFeeling = newRouteFeeling;
        if (arOverlay != null && arOverlay.isReady())
            arOverlay.invalidate();
    }

    /**
     * A grant opens the camera at once. A refusal marks the camera as missing and AR as off, so
     * onCameraStateChanged disables both AR buttons and onArStateChanged resyncs the views.
     */
    private void onCameraPermissionResult(boolean granted)
    {
        hasCameraPermission = granted;

        augmentedRealityButton.setEnabled(granted);

        perspectiveButton.setEnabled(hasCameraPermission);

        if (granted)
        {
            addNote(GuardianAngelService.UserActivityLevel.UserActivityLevelRest, GuardianAngelService.NoteImportance.NoteImportanceMedium, getString(R.string.camera_yes), false);
            openCamera();
        } else
        {
            onCameraStateChanged(GuardianAngelService.CameraState.CameraStateNoCamera);
            onArStateChanged(GuardianAngelService.AugmentedRealityState.AugmentedRealityStateOff);
            Toast.makeText(this, R.string.camera_no, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Location and storage grants both call bindGuardianService, which binds only when both flags
     * are true, so whichever grant arrives second does the binding.
     */
    private void onLocationPermissionResult(boolean granted)
    {
        hasLocationPermission = granted;

        if (granted)
        {
            addNote(GuardianAngelService.UserActivityLevel.UserActivityLevelRest, GuardianAngelService.NoteImportance.NoteImportanceMedium, getString(R.string.location_yes), false);
            bindGuardianService();
        } else
            Toast.makeText(this, R.string.location_no, Toast.LENGTH_SHORT).show();
    }


    private void onStoragePermissionResult(boolean granted)
    {
        hasStoragePermission = granted;

        if (granted)
        {
            addNote(GuardianAngelService.UserActivityLevel.UserActivityLevelRest, GuardianAngelService.NoteImportance.NoteImportanceMedium, getString(R.string.writeExternalStorage_yes), false);
            bindGuardianService();
        } else
            Toast.makeText(this, R.string.writeExternalStorage_no, Toast.LENGTH_SHORT).show();
    }

    /**
     * A refusal sends code 32, as a tap on the Contacts toggle would, then disables and unchecks
     * the button.
     */
    private void onContactsPermissionResult(boolean granted)
    {
        hasContactsPermission = granted;

        if (granted)
        {
            addNote(GuardianAngelService.UserActivityLevel.UserActivityLevelRest, GuardianAngelService.NoteImportance.NoteImportanceMedium, getString(R.string.contacts_yes), false);
            contactButton.setEnabled(true);
        } else
        {
            contactButton.isChecked();
            sendContactRequest();
            contactButton.setEnabled(false);
            contactButton.setChecked(false);
            Toast.makeText(this, R.string.contacts_no, Toast.LENGTH_SHORT).show();
        }
    }

    public void onInfoWindowClick(Marker m)
    {
        selectMarkerPlace(m);
    }

    /**
     * Selects the marker's place before returning null, so even showing an info window opens the
     * place action bar.
     */
    public View getInfoWindow(Marker m)
    {
        selectMarkerPlace(m);
        return null;
    }

    /**
     * Map taps become the user's position only while the GPS toggle is off, that is, while
     * gpsOnOffChecked is false.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.setOnInfoWindowClickListener(this);
        this.googleMap.setInfoWindowAdapter(this);

        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng point)
            {
                if (!gpsOnOffChecked)
                    sendMapTapLocation(point);
            }
        });
    }

    /**
     * Only a real change resyncs the toggles and the visible view, so a repeated code 52 with the
     * same flag does nothing.
     */
    private void setArEnabled(boolean enabled)
    {
        if (enabled != augmentedRealityEnabled)
        {
            augmentedRealityEnabled = enabled;
            syncArToggle();
            syncArToggleState();

        }
    }

    private void setHereChecked(boolean checked)
    {
        hereButton.setChecked(checked);
    }

    private void setContactChecked(boolean checked)
    {
        contactButton.setChecked(checked);
    }

    public GuardianAngelService.UserActivityLevel getUserActivity()
    {
        return userActivity;
    }

    /**
     * Runs for every location message. It flags markers for re-sorting, updates the overlay and
     * shows provider and accuracy, then moves the map and the accuracy circle once the map exists.
     */
    private void updateLocationOnMap()
    {
        if (lastLocation != null)
        {
            markersChanged = true;

            if (arOverlay != null)
            {
                arOverlay.updateLocation();
            }
            // %.0f rounds the accuracy, so provider "gps" with 12.4 m accuracy shows "gps 12 m".
            locationSourceText.setText(String.format("%s %.0f m", lastLocation.getProvider(), lastLocation.getAccuracy()));

            if (googleMap != null)
            {
                // With mapZoomCount at 0, 1 and 2 the map jumps to zoom 16. From the fourth fix
                // on, newLatLng only pans and keeps whatever zoom the user chose.
                if (mapZoomCount < 3)
                {
                    float zoom = googleMap.getCameraPosition().zoom;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 16);
                    googleMap.moveCamera(cu);
                    ++mapZoomCount;
                } else
                {

                    CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    googleMap.moveCamera(cu);
                    float zoom = googleMap.getCameraPosition().zoom;
                }
                if (locationCircle == null)
                {
                    // On creation the radius is 10 m and the accuracy sets the stroke width in
                    // pixels. From the next update on, the radius follows the accuracy in metres.
                    CircleOptions circleOptions = new CircleOptions()
                            .center(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                            .radius(10)
                            .fillColor(0x154D2EFF)
                            .strokeColor(Color.BLUE)
                            .strokeWidth(lastLocation.getAccuracy());
                    locationCircle = googleMap.addCircle(circleOptions);
                } else
                {
                    locationCircle.setCenter(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    locationCircle.setRadius(lastLocation.getAccuracy());
                }
            }
        }
    }

    /**
     * With show true, the home marker is moved or created, but only once the map exists. With show
     * false it is removed. The overlay is told in both cases, even before the map is ready.
     */
    private void updateHomeMarker(Location location, boolean show)
    {
        if (show)
        {
            if (googleMap != null)
            {
                if (home != null)
                {
                    home.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                } else
                {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.home));
                    home = googleMap.addMarker(markerOptions);
                }
            }
        } else
        {
            if (home != null)
            {
                home.remove();
                home = null;
            }
        }
        if (arOverlay != null)
        {
            arOverlay.setShowHome(show);
        }
    }

    /**
     * A place not yet in places is added. A known place is replaced only when the incoming one has
     * details and the stored one has none. Anything else, including a repeat of the same detailed
     * place, is ignored. Membership uses Place.equals.
     */
    private void updatePlaceMarker(Place place)
    {
        boolean newPlace = false;
        boolean updatePlace = false;
        int index = -1;

        if (!places.contains(place))
            newPlace = true;
        else if (place.hasDetails())
        {
            // We search only in the detailed
            index = places.indexOf(place);
            if (!places.get(index).hasDetails())
                updatePlace = true;
        }

        // Add the place to the map
        if (newPlace || updatePlace)
        {
            // Places without an address, or without both coordinates, get no entry in places or
            // markers.
            if (place.getAddress() == null)
                return;
            if (place.getAddress().hasLatitude() && place.getAddress().hasLongitude())
            {
                // A new Place built from the incoming one is stored, not the message object
                // itself.
                Place p = new Place(place);

                if (newPlace)
                {
                    // Add a place marker to the internal list and to the map

                    places.add(p);
                    MapMarker m = new MapMarker(p);
                    // The incoming place's own icon wins. Without one, the place type ordinal
                    // picks the custom, contact or here drawable.
                    Bitmap icon = place.getIcon();
                    if (icon == null)
                        switch (p.getType().ordinal())
                        {
                            case 2:
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.custom);
                                break;
                            case 1:
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.contact);
                                break;
                            case 0:
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.here);
                                break;
                            default:
                                break;
                        }

                    // 150 of 255 is about 59% opacity for the copy kept on the MapMarker. The map
                    // marker below gets the original icon with alpha 0.5.
                    m.setIcon(applyAlpha(icon, 150 /* Max is 255 */));
                    markers.add(m);
                    markersChanged = true;

                    // Before the map is ready the marker is listed without a map handle, so its
                    // getMapMarker returns null; removePlaceMarker checks for that.
                    if (googleMap != null)
                    {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(new LatLng(place.getAddress().getLatitude(), place.getAddress().getLongitude()))
                                .title(p.getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(icon))

                                .alpha(0.5f);
                        m.setMapMarker(googleMap.addMarker(markerOptions));
                    }
                } else if (updatePlace)
                {
                    // Replace place marker in the internal list and in the map

                    places.set(index, p);
                    // Finds the marker by its place and gives it the detailed copy, which also
                    // moves its cached position.
                    MapMarker mapMarker = null;
                    for (int mi = 0; mi < markers.size(); ++mi)
                    {
                        MapMarker m = markers.get(mi);
                        if (m.getPlace().equals(place))
                        {
                            mapMarker = m;
                            break;
                        }
                    }
                    if (mapMarker != null)
                        mapMarker.setPlace(p);
                }
            }
        }
    }

    private void removePlaceMarker(Place place)
    {
        // Repeats while the place is still listed, removing one place and one marker per pass, so
        // duplicates are cleared as well.
        while (places.contains(place))
        {
            places.remove(place);
            int mi;
            for (mi = 0; mi < markers.size(); ++mi)
            {
                MapMarker m = markers.get(mi);
                if (m.getPlace().equals(place))
                {
                    // The map handle is touched only when the marker has one (it was added while
                    // googleMap was set); the marker leaves the list either way.
                    if (m.getMapMarker() != null)
                    {
                        m.getMapMarker().remove();
                    }
                    markers.remove(mi);
                    markersChanged = true;
                    break;
                }
            }
        }
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap of the same size, cleared to transparent,
     * through a Paint with the given alpha from 0 (invisible) to 255 (opaque). The source bitmap
     * is left as it is. With alpha 150, a fully opaque pixel comes out with alpha 150.
     */
    public static Bitmap applyAlpha(Bitmap sourceImg, int alpha)
    {
        Bitmap result = Bitmap.createBitmap(sourceImg.getWidth(), sourceImg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.drawARGB(0, 0, 0, 0);
        final Paint paint = new Paint();
        paint.setAlpha(alpha);
        c.drawBitmap(sourceImg, 0, 0, paint);
        return result;
    }

    /**
     * A note that compares equal to a queued one is dropped. Otherwise it is queued, and passing
     * noteBusy as forceQueue shows it only when nothing is on screen.
     */
    private void addNote(GuardianAngelService.UserActivityLevel activityLevel, GuardianAngelService.NoteImportance importance, String text, boolean showToast)
    {
        NoteItem note = new NoteItem(importance, activityLevel, text, showToast);
        if (!noteQueue.contains(note))
        {
            noteQueue.add(note);
            showNextNote(noteBusy);
        }
    }

    /**
     * noteQueue is a TreeSet, so membership and duplicates are decided by NoteItem.compareTo, not
     * by equals. Two notes with the same importance and text created in the same millisecond count
     * as one. pollLast takes the greatest element: the highest importance ordinal
     * and, within one importance, the oldest note.
     */
    TreeSet<NoteItem> noteQueue = new TreeSet<NoteItem>();
    /**
     * Set while a note is on screen, and cleared only by a showNextNote call with false.
     */
    boolean noteBusy = false;
    Timer noteTimer = null;
    TimerTask noteTimerTask = null;
    final Handler handler = new Handler();

    /**
     * forceQueue false means the current note is done, so busy is cleared first. When free, the
     * greatest note is polled and shown in its activity colour, and a new Timer runs NoteTimerTask
     * after a delay chosen by importance ordinal: 0 gives 500 ms, 1 gives 1000 ms, 2 gives 3000
     * ms, and any other ordinal 500 ms.
     */
    final void showNextNote(boolean forceQueue)
    {
        if (!forceQueue)
            noteBusy = false;
        if (!noteBusy)
        {
            NoteItem noteItem = noteQueue.pollLast();
            if (noteItem != null)
            {
                noteBusy = true;
                noteText.setText(noteItem.text);
                noteText.setTextColor(getActivityColor(noteItem.activityLevel));
                final GuardianAngelService.NoteImportance importance = noteItem.importance;
                noteTimer = new Timer();
                noteTimerTask = new NoteTimerTask(this);
                int delay = 500;
                switch (importance.ordinal())
                {
                    case 1:
                        delay = 1000;
                        break;
                    case 2:
                        delay = 3000;
                        break;
                }
                noteTimer.schedule(noteTimerTask, delay);

                // Only notes created with showToast true also pop a long Toast, for example the AR
                // usage and children usage notes.
                if (noteItem.showToast)
                    Toast.makeText(this, noteText.getText(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The four request methods share one flow. A held permission is handled as granted now. If the
     * system wants a rationale, a dialog asks first, and its Yes button requests while No goes to
     * the refusal path. Otherwise the system request goes out with this method's code, here 2.
     * Below API 23 permissions are granted at install, so they count as granted.
     */
    public void requestCameraPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (hasAllPermissions(this, cameraPermissions))
            {
                hasCameraPermission = true;
                onCameraPermissionResult(true);
            } else
            {
                boolean showRationale = false;
                for (String permission : cameraPermissions)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        showRationale = true;
                    }
                }
                if (showRationale)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.camera_needed_title);
                        builder.setMessage(R.string.camera_needed_explanation);
                        builder.setPositiveButton(R.string.yes, cameraPermissionListener);
                        builder.setNegativeButton(R.string.no, cameraPermissionListener);
                        builder.show();
                    }
                } else
                    requestPermissions(cameraPermissions, 2);
            }
        } else
        {
            hasCameraPermission = true;
            onCameraPermissionResult(true);
        }
    }

    /**
     * Same flow as requestCameraPermission, with request code 3 and the contacts handler.
     */
    public void requestContactsPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (hasAllPermissions(this, contactsPermissions))
            {
                hasContactsPermission = true;
                onContactsPermissionResult(true);
            } else
            {
                boolean showRationale = false;
                for (String permission : contactsPermissions)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        showRationale = true;
                    }
                }
                if (showRationale)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.contacts_needed_title);
                        builder.setMessage(R.string.contacts_needed_explanation);
                        builder.setPositiveButton(R.string.yes, contactsPermissionListener);
                        builder.setNegativeButton(R.string.no, contactsPermissionListener);
                        builder.show();
                    }
                } else
                    requestPermissions(contactsPermissions, 3);
            }
        } else
        {
            hasContactsPermission = true;
            onContactsPermissionResult(true);
        }
    }

    /**
     * Same flow, with request code 4 and the location handler, whose grant may bind the service.
     */
    public void requestLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (hasAllPermissions(this, locationPermissions))
            {
                hasLocationPermission = true;
                onLocationPermissionResult(true);
            } else
            {
                boolean showRationale = false;
                for (String permission : locationPermissions)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        showRationale = true;
                    }
                }
                if (showRationale)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.location_needed_title);
                        builder.setMessage(R.string.location_needed_explanation);
                        builder.setPositiveButton(R.string.yes, locationPermissionListener);
                        builder.setNegativeButton(R.string.no, locationPermissionListener);
                        builder.show();
                    }
                } else
                    requestPermissions(locationPermissions, 4);
            }
        } else
        {
            hasLocationPermission = true;
            onLocationPermissionResult(true);
        }
    }

    /**
     * Same flow, with request code 5 and the storage handler, whose grant may bind the service.
     */
    public void requestStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (hasAllPermissions(this, storagePermissions))
            {
                hasStoragePermission = true;
                onStoragePermissionResult(true);
            } else
            {
                boolean showRationale = false;
                for (String permission : storagePermissions)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        showRationale = true;
                    }
                }
                if (showRationale)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.writeExternalStorage_needed_title);
                        builder.setMessage(R.string.writeExternalStorage_needed_explanation);
                        builder.setPositiveButton(R.string.yes, storagePermissionListener);
                        builder.setNegativeButton(R.string.no, storagePermissionListener);
                        builder.show();
                    }
                } else
                    requestPermissions(storagePermissions, 5);
            }
        } else
        {
            hasStoragePermission = true;
            onStoragePermissionResult(true);
        }
    }

    /**
     * Yes asks the system with code 2. No goes straight to the refusal path without asking the
     * system. The other three listeners do the same with their own codes and handlers.
     */
    DialogInterface.OnClickListener cameraPermissionListener =
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermissions(cameraPermissions, 2);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                onCameraPermissionResult(false);
                                break;
                        }
                }
            };

    DialogInterface.OnClickListener contactsPermissionListener =
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermissions(contactsPermissions, 3);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                onContactsPermissionResult(false);
                                break;
                        }
                }
            };

    DialogInterface.OnClickListener locationPermissionListener =
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermissions(locationPermissions, 4);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                onLocationPermissionResult(false);
                                break;
                        }
                }
            };

    DialogInterface.OnClickListener storagePermissionListener =
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermissions(storagePermissions, 5);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                onStoragePermissionResult(false);
                                break;
                        }
                }
            };

    /**
     * Unbinds first and then releases the camera. A failing stopPreview is ignored, and a failing
     * release leaves the camera marked temporarily unavailable. camera is cleared either way, so
     * restartCameraIfNeeded reopens it on resume.
     */
    @Override
    protected void onPause()
    {
        if (serviceBound)
	    {
		    unbindService(serviceConnection);
		    serviceBound = false;
	    }	
        if (camera != null)
        {
            GuardianAngelService.CameraState newCameraState = GuardianAngelService.CameraState.CameraStateOff;
            try
            {
                camera.stopPreview();
            } catch (Exception e)
            {
            }
            try
            {
                camera.release();
            } catch (Exception e)
            {
                newCameraState = GuardianAngelService.CameraState.CameraStateNoCameraTemporary;
            }
            camera = null;
            onCameraStateChanged(newCameraState);
        }
        if (mapView != null)
        {
            mapView.onPause();
            // Resetting the count means the first three fixes after returning zoom to 16 again.
            mapZoomCount = 0;
        }
        super.onPause();
    }

    /**
     * Takes the first back-facing camera. Any exception, such as a camera already in use, ends in
     * the temporary no-camera state, and a null result ends in the no-camera state. On success the
     * preview starts and the overlay gets the fields of view in radians; 60 degrees becomes about
     * 1.047.
     */
    private void openCamera()
    {
        GuardianAngelService.CameraState newCameraState = GuardianAngelService.CameraState.CameraStateOn;
        try
        {
            int numberOfCameras = Camera.getNumberOfCameras();
            int index = -1;
            for (int i = 0; i < numberOfCameras; i++)
            {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    index = i;
                    break;
                }
            }
            camera = Camera.open(index);
            if (camera != null)
            {
                cameraPreview.setCamera(camera);
                cameraPreview.startPreview();
                arOverlay.setHorizontalFov(Math.toRadians(camera.getParameters().getHorizontalViewAngle()));
                arOverlay.setVerticalFov(Math.toRadians(camera.getParameters().getVerticalViewAngle()));
            } else
                newCameraState = GuardianAngelService.CameraState.CameraStateNoCamera;
        }
        catch (Exception e)
        {
            newCameraState = GuardianAngelService.CameraState.CameraStateNoCameraTemporary;
        }
        onCameraStateChanged(newCameraState);
    }

    /**
     * The perspective toggle shows checked only while AR is also on, whatever perspectiveEnabled
     * holds.
     */
    private void syncArToggle()
    {
        augmentedRealityButton.setChecked(augmentedRealityEnabled);
        perspectiveButton.setChecked(perspectiveEnabled && augmentedRealityEnabled);
    }

    /**
     * The AR view needs AR wanted, arState on and the camera on; any other combination shows the
     * map. restartCameraIfNeeded runs before the comparison because openCamera sets cameraState
     * through onCameraStateChanged at once, so a camera opened here counts in the check below.
     */
    private void syncArToggleState()
    {
        if (augmentedRealityEnabled && arState == GuardianAngelService.AugmentedRealityState.AugmentedRealityStateOn)
            arPendingState = GuardianAngelService.AugmentedRealityState.AugmentedRealityStateOn;
        else
            arPendingState = GuardianAngelService.AugmentedRealityState.AugmentedRealityStateOff;
        if (arPendingState == GuardianAngelService.AugmentedRealityState.AugmentedRealityStateOn && cameraState != GuardianAngelService.CameraState.CameraStateOn)
            restartCameraIfNeeded();

        if (arPendingState != arAppliedState)
        {
            if (arPendingState == GuardianAngelService.AugmentedRealityState.AugmentedRealityStateOn && cameraState == GuardianAngelService.CameraState.CameraStateOn)
            {
                arVisible = true;
                mapView.setVisibility(View.GONE);
                locationSourceText.setVisibility(View.VISIBLE);
                cameraPreviewLayout.setVisibility(View.VISIBLE);

                final GuardianAngelService.NoteImportance importance = GuardianAngelService.NoteImportance.NoteImportanceHigh;
                GuardianAngelService.UserActivityLevel activityLevel = GuardianAngelService.UserActivityLevel.UserActivityLevelHigh;

                String text = getString(R.string.ARUsageInfo);
                // Entering the AR view posts the usage note at high importance and as a Toast.
                addNote(activityLevel, importance, text, true);
            } else
            {
                arVisible = false;
                locationSourceText.setVisibility(View.GONE);
                cameraPreviewLayout.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                filterInput.setEnabled(false);
                filterInput.setVisibility(View.GONE);

                final String text = getString(R.string.ARUsageInfo);
                // The usage note is removed from the bar only if it is the text currently shown,
                // so a different note is left alone.
                if (noteText.getText().toString().equals(text))
                    noteText.setText("");
            }
            arAppliedState = arPendingState;
        }
    }

    /**
     * Opens the camera only when AR is wanted, the overlay and preview exist, the permission is
     * held and no camera is open yet. onResume calls it to reopen a camera that onPause released.
     */
    private void restartCameraIfNeeded()
    {
        if (augmentedRealityEnabled && arOverlay != null)
        {
            if (cameraPreview != null && hasCameraPermission && camera == null)
                openCamera();
        }
    }

    /**
     * Acts only on a change of state. Both AR buttons end enabled exactly when the camera
     * permission is held, except ordinals 0 and 1, which always disable them. The ordinal 4 note
     * shows once per activity instance, because cameraInfoShown is an instance field, unlike the
     * static arStateInfoShown.
     */
    private void onCameraStateChanged(GuardianAngelService.CameraState newCameraState)
    {

        GuardianAngelService.NoteImportance importance = GuardianAngelService.NoteImportance.NoteImportanceMedium;
        GuardianAngelService.UserActivityLevel activityLevel = GuardianAngelService.UserActivityLevel.UserActivityLevelRest;

        if (newCameraState != cameraState)
        {

            cameraState = newCameraState;
            String text;
            boolean buttonsEnabled = hasCameraPermission;
            switch (newCameraState.ordinal())
            {
                case 2:
                    text = getString(R.string.CameraStateNoCameraTemporary);
                    addNote(activityLevel, importance, text, false);
                    syncArToggle();
                    break;
                case 1:
                    text = getString(R.string.CameraStateNoCamera);
                    addNote(activityLevel, importance, text, false);
                    syncArToggle();
                    buttonsEnabled = false;
                    break;
                case 0:
                    text = getString(R.string.CameraStateNotInitated);
                    addNote(activityLevel, GuardianAngelService.NoteImportance.NoteImportanceLow, text, false);
                    buttonsEnabled = false;
                    break;
                case 4:
                    if (!cameraInfoShown)
                    {
                        text = getString(R.string.CameraStateOn);
                        addNote(activityLevel, importance, text, false);
                        cameraInfoShown = true;
                    }
                    break;
                case 3:
                    syncArToggle();
                    break;
            }
            augmentedRealityButton.setEnabled(buttonsEnabled);
            perspectiveButton.setEnabled(buttonsEnabled);
        }
    }

    public GuardianAngelService.NavigationState getNavigationState()
    {
        return navigationState;
    }

    public Location getHomeLocation()
    {
        return homeLocation;
    }

    /**
     * Three cases. A different place, or nothing selected yet, closes any open bar, clears the
     * overlay highlight and selects the new place. The same place with no bar open reopens the
     * bar. The same place with the bar open closes it and clears the highlight, so tapping one
     * marker twice toggles the bar.
     */
    public void selectPlace(Place place)
    {
        if (place == null)
            return;


        boolean selectNewPlace = false;
        boolean clearActiveEdition = false;
        if ((selectedPlace == null) || !(selectedPlace.equals(place)))
        {
            clearActiveEdition = true;
            selectNewPlace = true;
        } else if (placeActionMode == null)
        {
            selectNewPlace = true;
        } else
        {
            clearActiveEdition = true;
        }
        if (placeActionMode != null && clearActiveEdition)
        {
            // finish also runs onDestroyActionMode, which clears highlightedPlace and the overlay
            // selection, so the new selection is applied only after this.
            placeActionMode.finish();
            placeActionMode = null;
        }
        if (clearActiveEdition)
        {
            clearOverlaySelection(null);
        }

        if (selectNewPlace)
        {
            selectedPlace = place;
            highlightedPlace = place;
            selectedPlace = place;
            if (arOverlay != null)
            {
                arOverlay.selectPlace(place);
            }
            // Start the CAB using the ActionMode.Callback defined above
            placeActionMode = startActionMode(new ActionMode.Callback()
            {
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    return true;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.placemenu, menu);
                    // The title is read from selectedPlace when the bar is created, and it is not
                    // changed while the bar stays open.
                    mode.setTitle(selectedPlace.getName());
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode)
                {
                    placeActionMode = null;
                    clearSelectedPlace(null);
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.action_more:
                            // action_more returns true without finishing, so the bar stays open.
                            return true;
                        case R.id.setHomeThisPlace:
                        {
                            mode.finish();
                            // The bar is finished first. selectedPlace can still be read
                            // afterwards, because onDestroyActionMode clears only the highlight.
                            Place p = selectedPlace;
                            if (serviceMessenger != null)
                            {
                                try
                                {
                                    // Code 24 with arg1 1 and the chosen place. The setHomeHere
                                    // menu item sends code 25 instead, with no place.
                                    Message msg = Message.obtain(null, 24, 1, 0);
                                    Bundle bundle = msg.getData();
                                    bundle.putParcelable(GuardianAngelService.PARCELABLEPLACE, p);
                                    msg.replyTo = replyMessenger;
                                    serviceMessenger.send(msg);
                                }
                                catch (RemoteException e)
                                {
                                }
                            }
                            return true;
                        }
                        case R.id.details:
                            // Only places with details open PlaceDetailsActivity. Otherwise the
                            // tap is consumed and the bar stays open. The activity gets the place
                            // id, and an OK result for request 3 starts navigation in
                            // onActivityResult.
                            if (selectedPlace.hasDetails())
                            {
                                mode.finish();
                                Place p = selectedPlace;
                                Intent intent = new Intent(GuideMeActivity.this, PlaceDetailsActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(p.getId()));
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 3);
                            }
                            return true;
                        case R.id.guide:
                            mode.finish();
                            sendNavigationRequest(GuardianAngelService.NavigationState.NavigationStateNavigationOn, selectedPlace);
                            return true;
                        default:
                            break;
                    }
                    // An unknown item closes the bar and reports the click as unhandled.
                    mode.finish();
                    return false;
                }
            });
        }
    }

    public boolean isLocationAccurate()
    {
        return locationAccurate;
    }

    /**
     * Passes BillingManager's result on as code 44: arg1 1 for success and 0 otherwise, with the
     * product id in the bundle. It is dropped if the service is not connected.
     */
    @Override
    public void onPurchaseUpdated(String productId, boolean success)
    {
        if (serviceMessenger != null)
        {
            try
            {
                Message msg = Message.obtain(null, 44, (success ? 1 : 0), 0);
                Bundle bundle = msg.getData();
                bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(productId));
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
            }
        }
    }

    /**
     * MapView needs the activity's lifecycle calls passed on. The null checks cover devices where
     * Play services were not available in onCreate and no map was set up.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (mapView != null)
            mapView.onSaveInstanceState(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onLowMemory()
    {
        if (mapView != null)
            mapView.onLowMemory();

        super.onLowMemory();
    }

    @Override
    protected void onDestroy()
    {
        if (mapView != null)
            mapView.onDestroy();

        super.onDestroy();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Binds only once both permission flags are set. When onStart's grants have already bound
        // the service, serviceBound makes this a no-op.
        bindGuardianService();
        restartCameraIfNeeded();
        if (mapView != null)
        {
            mapView.onResume();
            // Like onPause, resets the zoom count so the next fixes re-centre at zoom 16.
            mapZoomCount = 0;

        }

        // On the first resume after creation serviceMessenger is still null, because
        // onServiceConnected is delivered later on the main thread, so nothing is sent then;
        // onServiceConnected sends the share and clears the intent.
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction()))
        {
            final String TAG = "GuideMeActivity";
            Log.d(TAG, "onResume Intent YES");
            handleSendIntent(intent);
        }
    }

    /**
     * Only the accuracy flag is stored; the handler keeps the Location itself in lastFixLocation.
     */
    private void setLocationValid(Location location, boolean set)
    {
        locationAccurate = set;
    }

    public Location getLastFixLocation()
    {
        return lastFixLocation;
    }

    /**
     * Ordinals 0 to 3 map to the rest, low, medium and high colour resources, and any other
     * ordinal gets the default colour. The same colours are used for note text and the accuracy
     * circle fill.
     */
    public int getActivityColor(GuardianAngelService.UserActivityLevel activityLevel)
    {
        int color;
        switch (activityLevel.ordinal())
        {
            case 0:
                color = getResources().getColor(R.color.UserActivityLevelRest);
                break;
            case 1:
                color = getResources().getColor(R.color.UserActivityLevelLow);
                break;
            case 2:
                color = getResources().getColor(R.color.UserActivityLevelMedium);
                break;
            case 3:
                color = getResources().getColor(R.color.UserActivityLevelHigh);
                break;
            default:
                color = getResources().getColor(R.color.UserActivityLevelDefault);
                break;
        }
        return color;
    }

    private void showStatusText(String msg)
    {
        addNote(GuardianAngelService.UserActivityLevel.UserActivityLevelRest, GuardianAngelService.NoteImportance.NoteImportanceLow, msg, false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Calls the menu's non-public setOptionalIconsVisible by reflection so items in the action
     * bar's overflow show their icons, but only when the menu class is named MenuBuilder. A
     * missing method is logged and ignored, and any other reflection failure is rethrown as a
     * RuntimeException.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // Show the icons of the options menu
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
    		if(menu.getClass().getSimpleName().equals("MenuBuilder")){
        		try{
	            	Method m = menu.getClass().getDeclaredMethod(
    	            	"setOptionalIconsVisible", Boolean.TYPE);
        	    	m.setAccessible(true);
            		m.invoke(menu, true);
        		} catch(NoSuchMethodException e){
		            Log.e("GuideMeActivity", "onMenuOpened", e);
        		} catch (Exception e) {
	            	throw new RuntimeException(e);
    	    	}   
			}
    	}
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Message msg;
        Intent intent;
        switch (menuItem.getItemId())
        {
            case R.id.about:
                new AboutDialog(this).show();
                return true;
            case R.id.eula:
                new EulaDialog(this).show(true, true, getString(R.string.updates) + "\n\n" + getString(R.string.eula));
                return true;
            case R.id.howto:
                // The how-to item tries the video app URI first and opens the web URI only when no
                // app handles the first.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:HDiARUHiggQ"));
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/HDiARUHiggQ"));
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex)
                {
                    startActivity(intent2);
                }
                return true;
            case R.id.facebook:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebookHome)));
                try
                {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex)
                {
                    // A failed first attempt is tried once more. If that also finds no handler, it
                    // is ignored and the item still counts as handled.
                    try
                    {
                        intent.setData(Uri.parse(getString(R.string.facebookHome)));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex2)
                    {
                    }
                }
                return true;
            case R.id.information:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applicationHome)));
                startActivity(intent);
                return true;
            case R.id.guide_to_home:
                if (serviceMessenger != null)
                {
                    try
                    {
                        // Code 20 with arg1 2 and no place, the same code sendNavigationRequest
                        // uses for a place.
                        msg = Message.obtain(null, 20, 2, 0);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    } catch (RemoteException e)
                    {
                    }
                }
                return true;
            case R.id.in_app_products:
                if (serviceMessenger != null)
                {
                    try
                    {
                        // In-app products (43) and set-home-here (25) are bare requests, dropped
                        // if the service is not connected.
                        msg = Message.obtain(null, 43);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    } catch (RemoteException e)
                    {
                    }
                }
                return true;
            case R.id.setHomeHere:
                if (serviceMessenger != null)
                {
                    try
                    {
                        msg = Message.obtain(null, 25);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    } catch (RemoteException e)
                    {
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    // LIFECYCLE

    private ServiceConnection serviceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        int placeIconSize = getResources().getInteger(R.integer.place_icon_size);
        int placePictureSize = getResources().getInteger(R.integer.place_picture_size);
        int zoomFactor = getResources().getInteger(R.integer.zoom_factor);

        setContentView(R.layout.guide_me);


        apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // 0 is ConnectionResult.SUCCESS. Otherwise mapView and googleMap stay null, and every map
        // call is skipped by its null check.
        if (status == 0)
        {
            mapView = (MapView) findViewById(R.id.gsmMapView);
            mapView.getMapAsync(this);
            mapView.onCreate(savedInstanceState);
            mapZoomCount = 0;

            // Lowers the map's z so the camera preview layout draws above it where the two
            // overlap.
            mapView.setZ(mapView.getZ() - 1);
        }

        guideButton = (ToggleButton) findViewById(R.id.guide_button);
        guideButton.setChecked(false);
        guideButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sendSelectedPlace();
            }
        });

        noteText = (TextView) findViewById(R.id.note);
        locationSourceText = (TextView) findViewById(R.id.location_source);

        augmentedRealityButton = (ToggleButton) findViewById(R.id.augmented_reality_button);
        // The AR and perspective toggles start checked, but syncArToggle and setPerspectiveEnabled
        // set them from the service's state later.
        augmentedRealityButton.setChecked(true);
        augmentedRealityButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (serviceMessenger != null)
                {
                    // Code 52 asks the service to flip AR. The handler's case 52 is what sets
                    // augmentedRealityEnabled and the toggle.
                    try
                    {
                        Message msg =
                                Message.obtain(null, 52);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    }
                    catch (RemoteException e)
                    {
                    }
                }
            }
        });
        perspectiveButton = (ToggleButton) findViewById(R.id.perspective_button);
        perspectiveButton.setChecked(true);
        perspectiveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (serviceMessenger != null)
                {
                    try
                    {
                        // Code 54 asks for perspective. The handler's case 54 sets
                        // perspectiveEnabled and the toggle.
                        Message msg =
                                Message.obtain(null, 54);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    }
                    catch (RemoteException e)
                    {
                    }
                }
            }
        });


        listButton = (Button) findViewById(R.id.list_button);
        listButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openPlacesList();
            }
        });

        hereButton = (ToggleButton) findViewById(R.id.here_button);
        hereButton.setChecked(false);
        hereButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sendHereRequest();
            }
        });

        contactButton = (ToggleButton) findViewById(R.id.contact_button);
        contactButton.setChecked(false);
        contactButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sendContactRequest();
            }
        });

        GuardianAngelService.CustomerType customerType = GuardianAngelService.customerType;

        filterButton = (ToggleButton) findViewById(R.id.filter_button);
        filterButton.setChecked(false);
        filterButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sendFilterRequest();
            }
        });
        // Starts as an empty string so updateFilterState can compare it with the service's text
        // before any input.
        filterQuery = new String();
        filterInput = (AutoCompleteTextView) findViewById(R.id.filter_text);
        // Suggestions are the PlaceCategory keys, the same list getCategoryColor gives hues to.
        ArrayAdapter categoryAdapter = new ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line,
                PlaceCategory.getKeys());
        filterInput.setAdapter(categoryAdapter);

        filterInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit clears the flag; picking a suggestion sets it again.
                filterItemSelected = false;
            }
        });
        filterInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                filterItemSelected = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                filterItemSelected = false;
            }
        });
        filterInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                filterItemSelected = true;
            }
        });
        filterInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Only the Done action submits: code 36 with the typed text. The service's reply
                // with the same code goes through updateFilterState, and the keyboard is then
                // hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String text = filterInput.getText().toString();
                    if (serviceMessenger != null)
                    {
                        try
                        {
                            Message msg = Message.obtain(null, 36, 0, 0);
                            Bundle bundle = msg.getData();
                            bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(text));
                            bundle = msg.getData();
                            bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(text));
                            bundle = msg.getData();
                            bundle.putParcelable(GuardianAngelService.PARCELABLESTRING, new ParcelableString(text));
                            msg.replyTo = replyMessenger;
                            serviceMessenger.send(msg);
                        }
                        catch (RemoteException e)
                        {
                            // There is nothing special we need to do if the service
                            // has crashed.
                        }
                    }
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        filterTrialCountLeft = (TextView) findViewById(R.id.filter_trial_count_left);

        buyFilterButton = (Button) findViewById(R.id.buy_filter_button);
        buyFilterButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (serviceMessenger != null)
                {
                    try
                    {
                        // Buy filter (38), GPS toggle (39) and buy GPS (41) are bare requests. The
                        // handler's cases 39 and 40 update the GPS controls.
                        Message msg =
                                Message.obtain(null, 38);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    }
                    catch (RemoteException e)
                    {
                    }
                }
            }
        });

        gpsOnOffButton = (ToggleButton) findViewById(R.id.gps_on_off_button);
        // Starts unchecked even though gpsOnOffChecked starts true. updateGpsOnOffControls sets
        // the button from that field on the first GPS message.
        gpsOnOffButton.setChecked(false);
        gpsOnOffButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (serviceMessenger != null)
                {
                    try
                    {
                        Message msg =
                                Message.obtain(null, 39);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    }
                    catch (RemoteException e)
                    {
                    }
                }
            }
        });
        gpsOnOffTrialCountLeft = (TextView) findViewById(R.id.gps_on_off_trial_count_left);

        buyGpsOnOffButton = (Button) findViewById(R.id.buy_gps_on_off_button);
        buyGpsOnOffButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (serviceMessenger != null)
                {
                    try
                    {
                        Message msg =
                                Message.obtain(null, 41);
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    }
                    catch (RemoteException e)
                    {
                    }
                }
            }
        });

        userActivity = GuardianAngelService.UserActivityLevel.UserActivityLevelRest;
        // The user's feeling and the route feeling both start normal, with rest activity, before
        // any service message arrives.
        userFeeling = routeFeeling = GuardianAngelService.Feeling.FeelingNormal;
	    
        EulaDialog eula = new EulaDialog(this);
        // Shown on every create with the updates text ahead of the licence text, the same text the
        // EULA menu item shows.
        eula.show(false, true, getString(R.string.updates) + "\n\n" + getString(R.string.eula));

        // The static lists are replaced on each create, so places and markers start empty for the
        // new map.
        places = new ArrayList<Place>();
        markers = new ArrayList<MapMarker>();
        routeMarkers = new ArrayList<MapMarker>();

        appContext = this;

        // AUGMENTED REALITY
        // The layout is switched with the map by syncArToggleState, with or without a camera.
        cameraPreviewLayout =
                (FrameLayout) findViewById(R.id.camera_preview);
        // With a camera, the state starts Off and the preview is built while camera is still null;
        // openCamera attaches one later. The overlay is added after the preview so it draws on top
        // in the FrameLayout. Without a camera, arOverlay and cameraPreview stay null.
        if (hasCamera(this))
        {
            onCameraStateChanged(GuardianAngelService.CameraState.CameraStateOff);
            cameraPreview = new CameraPreview(cameraPreviewLayout.getContext(), camera);
            cameraPreviewLayout.addView(cameraPreview);

            arOverlay = new GuideMeOverlayView(GuideMeActivity.this, GuideMeActivity.this);
            cameraPreviewLayout.addView(arOverlay);
        } else
            onCameraStateChanged(GuardianAngelService.CameraState.CameraStateNoCamera);
    }

    /**
     * Static, so MapMarker's size methods can read it.
     */
    public static boolean isPerspective()
    {
        return perspectiveEnabled;
    }


    /**
     * Heading, pitch and compass changes each call their own overlay method, and only when the
     * overlay exists.
     */
    private void updateOverlayHeading()
    {
        if (arOverlay != null)
            arOverlay.onStatusChanged();
    }

    private void updateOverlayPitch()
    {
        if (arOverlay != null)
            arOverlay.onSensorChanged();
    }

    private void updateOverlayCompass()
    {
        if (arOverlay != null)
            arOverlay.onProviderChanged();
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. serviceBound is set at once, before
     * onServiceConnected arrives, so the later calls from onStart and onResume do not bind twice.
     */
    private void bindGuardianService()
    {
        if (hasLocationPermission && hasStoragePermission) {
			if (!serviceBound)
			{
				Intent serviceIntent = new Intent(this, GuardianAngelService.class);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				serviceBound = true;
			}
		}
    }

    private void setPerspectiveEnabled(boolean enabled)
    {
        perspectiveEnabled = enabled;
        perspectiveButton.setChecked(enabled && augmentedRealityEnabled);
    }

    /**
     * FEATURE_CAMERA reports a back-facing camera.
     */
    private boolean hasCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    /**
     * Below API 23, and for an empty list, this returns true. Otherwise one ungranted permission
     * makes it false.
     */
    public boolean hasAllPermissions(Context context, String... permissions)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (String permission : permissions)
            {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Below API 23, and for an empty list, this returns false. onStart handles older versions
     * before calling it.
     */
    public boolean hasAnyPermission(Context context, String... permissions)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (String permission : permissions)
            {
                if (ContextCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean containsPermission(String permission, String[] permissions)
    {
        for (String ps : permissions)
            if (permission.equals(ps))
                return true;
        return false;
    }

    /**
     * Codes 2 to 5 answer single-permission requests. Each flag is true only when results came and
     * none is a denial; an empty grantResults is a cancelled request. Code 1 answers the batch
     * request from onStart. Its results are matched to flags by permission name, and then each
     * permission is requested again on its own, so granted ones take effect and denied ones can
     * show a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        if (requestCode == 2)
        {
            hasCameraPermission = grantResults.length > 0;
            for (int r : grantResults)
            {
                if (r == PackageManager.PERMISSION_DENIED)
                    hasCameraPermission = false;
            }

            onCameraPermissionResult(hasCameraPermission);
        } else if (requestCode == 3)
        {
            hasContactsPermission = grantResults.length > 0;
            for (int r : grantResults)
            {
                if (r == PackageManager.PERMISSION_DENIED)
                    hasContactsPermission = false;
            }

            onContactsPermissionResult(hasContactsPermission);
        } else if (requestCode == 4)
        {
            hasLocationPermission = grantResults.length > 0;
            for (int r : grantResults)
            {
                if (r == PackageManager.PERMISSION_DENIED)
                    hasLocationPermission = false;
            }

            onLocationPermissionResult(hasLocationPermission);
        } else if (requestCode == 5)
        {
            hasStoragePermission = grantResults.length > 0;
            for (int r : grantResults)
            {
                if (r == PackageManager.PERMISSION_DENIED)
                    hasStoragePermission = false;
            }

            onStoragePermissionResult(hasStoragePermission);
        } else if (requestCode == 1)
        {
            // The batch asks for the camera only on devices with a camera.
            hasCameraPermission = hasCamera(this);
            // Flags start granted and are cleared by a denial, so a permission absent from the
            // results keeps its true value until its single request below checks it.
            hasLocationPermission = true;
            hasStoragePermission = true;
            hasContactsPermission = true;
            for (int i = 0; i < grantResults.length; ++i)
            {
                int r = grantResults[i];
                String p = permissions[i];
                if (containsPermission(p, cameraPermissions))
                {
                    if (r == PackageManager.PERMISSION_DENIED)
                        hasCameraPermission = false;
                } else if (containsPermission(p, locationPermissions))
                {
                    if (r == PackageManager.PERMISSION_DENIED)
                        hasLocationPermission = false;
                } else if (containsPermission(p, storagePermissions))
                {
                    if (r == PackageManager.PERMISSION_DENIED)
                        hasStoragePermission = false;
                } else if (containsPermission(p, contactsPermissions))
                {
                    if (r == PackageManager.PERMISSION_DENIED)
                        hasContactsPermission = false;
                }
            }

            // The single requests then see granted permissions as held and call the result
            // handlers, which bind the service and open the camera. Denied ones may show their
            // rationale dialog.
            requestLocationPermission();
            requestStoragePermission();
            if (hasCamera(this))
                requestCameraPermission();
            requestContactsPermission();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On API 23 and later, when none of the group is granted, as on a first launch, one batch
     * request with code 1 asks for all of them. If any one is granted, each is requested on its
     * own instead. Older versions treat all as granted and run the handlers directly. This runs on
     * every start, so each return to the screen checks the permissions again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasCamera(this))
            {
                if (!hasAnyPermission(this, allPermissions))
                {
                    requestPermissions(allPermissions, 1);
                } else
                {
                    requestLocationPermission();
                    requestStoragePermission();
                    requestCameraPermission();
                    requestContactsPermission();
                }
            } else
            {
                if (!hasAnyPermission(this, permissionsWithoutCamera))
                {
                    requestPermissions(permissionsWithoutCamera, 1);
                } else
                {
                    requestLocationPermission();
                    requestStoragePermission();
                    requestContactsPermission();
                }
            }
        } else
        {
            if (hasCamera(this))
            {
                hasCameraPermission = true;
                onCameraPermissionResult(true);
            }
            hasContactsPermission = true;
            onContactsPermissionResult(true);
            hasLocationPermission = true;
            onLocationPermissionResult(true);
            hasStoragePermission = true;
            onStoragePermissionResult(true);
        }

        // With the count at 0, 1 or 2 the note is shown; from the fourth start in a process on it
        // is skipped.
        if (!childrenUsageInfoShown || childrenUsageInfoCount < 3)
        {
            final GuardianAngelService.NoteImportance importance = GuardianAngelService.NoteImportance.NoteImportanceHigh;
            GuardianAngelService.UserActivityLevel activityLevel = GuardianAngelService.UserActivityLevel.UserActivityLevelHigh;

            String text = getString(R.string.ChildrenUsageInfo);
            addNote(activityLevel, importance, text, true);
            childrenUsageInfoShown = true;
            childrenUsageInfoCount++;
        }

    }

    /**
     * Tells the overlay whether the camera view or the map is currently showing.
     */
    public boolean isArVisible()
    {
        return arVisible;
    }

}
