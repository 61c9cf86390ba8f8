package com.garlavan.android.guardianangel.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ActionMenuView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavan.android.guardianangel.AppHost;
import com.garlavan.android.guardianangel.ContactsStandIn;
import com.garlavan.android.guardianangel.GeocoderStandIn;
import com.garlavan.android.guardianangel.guardianangelservice.GuardianAngelService.PlaceType;
import com.garlavan.android.guardianangel.guardianangelservice.ParcelableString;
import com.garlavan.android.guardianangel.guardianangelservice.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.here.android.mpa.search.PlaceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Places from GuideMeActivity: HERE places (stubs/here-places.json: three within 500 m of the start,
 * two beyond), contact places (two near, one far, one without an address, one whose address does
 * not geocode), shared text, the place action bar, the places list and the place details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class PlacesTest {
    /**
     * The starting fix given by start(). The distances in the geocoder comments and the expected
     * 150 m and 197 m are measured from this point.
     */
    private static final double LAT = 62.242657, LON = 25.747524;
    /**
     * Expected marker titles. The first four are HERE places and the last three are contact
     * display names.
     */
    private static final String CUP = "Kahvila Sininen Kuppi", BIRCH = "Ravintola Koivunlehti", CLOCKS = "Kellomuseo Rattaat",
            HEATHER = "Kahvila Kanerva", ANNA = "Anna Aalto", BERTIL = "Bertil Berg", CECILIA = "Cecilia Carlsson";

    /**
     * Contacts and geocodes must be in place before launch, and the fix comes only after launch. A
     * test that needs no contacts still registers an empty contact store.
     */
    private AppHost start(boolean withContacts) {
        // GeocoderStandIn keeps its entries statically, so they are cleared here so nothing
        // carries over from an earlier test.
        GeocoderStandIn.clear();
        ContactsStandIn contacts = ContactsStandIn.register();
        if (withContacts) {
            // Anna carries every optional field (phone, note, website, photo).
            // placeDetailsShowEverythingAndGuide checks each of them on the details screen.
            contacts.add(1, ANNA).postal(StructuredPostal.TYPE_HOME, null, "Pajukuja 5", "Jyväskylä", "40100", "Finland")
                    .phone("+358 40 111 2222").note("Key under the mat").website("www.aalto.example").photo(png());
            // A custom postal type with the label "Cottage". The places list shows that label as
            // the category instead of a type name.
            contacts.add(2, BERTIL).postal(StructuredPostal.TYPE_CUSTOM, "Cottage", "Rantatie 2", "Jyväskylä", "40200", "Finland");
            contacts.add(3, CECILIA).postal(StructuredPostal.TYPE_WORK, null, "Kauppakatu 9", "Jyväskylä", "40100", "Finland")
                    .phone("+358 40 333 4444");
            // Dan has no postal address, and Eva's street is never given to the geocoder. Neither
            // should ever become a marker.
            contacts.add(4, "Dan Dahl").phone("+358 40 555 6666");
            contacts.add(5, "Eva Ek").postal(StructuredPostal.TYPE_HOME, null, "Tuntematon 1", "Jyväskylä", "40100", "Finland");
            // Geocoder keys join street, city, postcode and country with single spaces, in that
            // order.
            GeocoderStandIn.put("Pajukuja 5 Jyväskylä 40100 Finland", 62.2440, 25.7500);   // about 200 m away
            GeocoderStandIn.put("Rantatie 2 Jyväskylä 40200 Finland", 62.2480, 25.7475);   // about 600 m
            GeocoderStandIn.put("Kauppakatu 9 Jyväskylä 40100 Finland", 62.2600, 25.7475); // about 1900 m
        }
        AppHost host = new AppHost();
        host.launch();
        host.fix(LAT, LON, 10);
        return host;
    }

    /**
     * The HERE toggle is on by default, since three places appear without any click. Turning it
     * off clears them and stores false; turning it on stores true and searches again.
     */
    @Test
    public void herePlacesToggleShowsPlacesWithin500m() {
        AppHost host = start(false);
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CUP, BIRCH, CLOCKS))));
        host.click(R.id.here_button);
        assertFalse(checked(host, R.id.here_button));
        // The default passed here is true, so reading false proves a value was actually written.
        assertFalse(host.app.getSharedPreferences("GuardianAngelServiceSettingsPrefs", Context.MODE_PRIVATE).getBoolean("Here Places", true));
        assertEquals(sorted(), titles(host));

        // The note listener is attached before re-enabling, so the "Searching…" and "places found"
        // notes from the new search are captured in order.
        List<String> notes = notes(host);
        host.click(R.id.here_button);
        assertTrue(checked(host, R.id.here_button));
        // The default here is false, so true must come from the stored preference.
        assertTrue(host.app.getSharedPreferences("GuardianAngelServiceSettingsPrefs", Context.MODE_PRIVATE).getBoolean("Here Places", false));
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CUP, BIRCH, CLOCKS))));
        assertTrue(noted(host, notes, "Here: places found"));
        assertTrue(notes.indexOf("Here: Searching…") < notes.indexOf("Here: places found"));

        // Walking 400 m north-east: the museum is no longer found, the other cafe now is.
        host.fix(62.2455, 25.7536, 10);
        // From the new fix the museum is beyond 500 m and Kahvila Kanerva is within it, so the set
        // of titles changes by exactly one place on each side.
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CUP, BIRCH, HEATHER))));
    }

    /**
     * Contacts are searched within 1000 m: Anna (about 200 m) and Bertil (about 600 m) are
     * included, and Cecilia (about 1900 m) is left out.
     */
    @Test
    public void contactToggleShowsContactsWithin1000m() {
        AppHost host = start(true);
        host.click(R.id.contact_button);
        assertTrue(checked(host, R.id.contact_button));
        // Not the far contact, the one without an address, nor the one whose address does not geocode.
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CUP, BIRCH, CLOCKS, ANNA, BERTIL))));
        // png() makes a 60×60 photo, and the marker icon comes out 35 pixels wide.
        assertEquals(35, marker(host, ANNA).getIcon().getBitmap().getWidth()); // the contact's photo as thumbnail

        PlacesListActivity list = openList(host);
        // A TYPE_HOME address shows as "Home". Bertil's custom type shows its own label.
        assertEquals("Home", row(list, ANNA, R.id.placeRowCategory));
        assertEquals("Cottage", row(list, BERTIL, R.id.placeRowCategory));

        host.click(R.id.contact_button);
        assertFalse(checked(host, R.id.contact_button));
        // No waitFor is used: the contact markers must already be gone when the click returns.
        assertEquals(sorted(CUP, BIRCH, CLOCKS), titles(host));
    }

    @Test
    public void sharedTextSearchesPlacesOnce() {
        AppHost host = new AppHost();
        // Launched through a share intent that carries only a subject, without start(). No fix is
        // sent, and no contacts or geocodes are set up.
        host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Cafe"));
        // Cafes within the 1500 m of a text search, the far one included; nothing else.
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CUP, HEATHER))));

        // Once: coming back to the screen searches around the user again, not for the text.
        host.controller.pause().resume();
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CUP, BIRCH, CLOCKS))));
    }

    @Test
    public void markerOpensPlaceActionBar() {
        AppHost host = start(false);
        host.waitFor(() -> titles(host).size() == 3);
        // idle() lets the tap's action mode finish laying out before the bar is inspected.
        host.map().tapMarker(marker(host, BIRCH));
        host.idle();
        assertTrue(contextBar(host).isShown());
        // The title view is the first child of the context bar's first child.
        assertEquals(BIRCH, ((TextView) ((ViewGroup) contextBar(host).getChildAt(0)).getChildAt(0)).getText().toString());

        PlaceDetailsActivity details = details(host);
        assertEquals(BIRCH, details.getActionBar().getTitle());

        // The marker is tapped again so the action bar is open when the next item is picked.
        host.map().tapMarker(marker(host, BIRCH));
        actionItem(host, R.id.setHomeThisPlace);
        // The home marker is the one with no title. After "set home" it must sit at Birch's
        // position.
        assertTrue(host.waitFor(() -> marker(host, null).getPosition().equals(marker(host, BIRCH).getPosition())));
    }

    @Test
    public void placesListShowsNearestFirstAndGuides() {
        AppHost host = start(false);
        host.waitFor(() -> titles(host).size() == 3);
        PlacesListActivity list = openList(host);
        ListView view = list.getListView();
        // Rows come nearest first: the cup at 150 m, then Birch, then the museum.
        assertEquals(3, view.getAdapter().getCount());
        View first = view.getAdapter().getView(0, null, view);
        assertEquals(Arrays.asList(CUP, "Cafe", "Pajukuja 3", "150 m"), Arrays.asList(text(first, R.id.placeRowName),
                text(first, R.id.placeRowCategory), text(first, R.id.placeRowAddress), text(first, R.id.placeRowDistance)));
        assertEquals(BIRCH, text(view.getAdapter().getView(1, null, view), R.id.placeRowName));
        assertEquals(CLOCKS, text(view.getAdapter().getView(2, null, view), R.id.placeRowName));

        // Row 1 is Birch, so its details button opens Birch's details screen.
        view.getAdapter().getView(1, null, view).findViewById(R.id.placeRowDetails).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        PlaceDetailsActivity details = Robolectric.buildActivity(PlaceDetailsActivity.class, started.intent).setup().get();
        assertEquals(BIRCH, details.getActionBar().getTitle());
        details.findViewById(R.id.guide).performClick();
        // Robolectric does not route results between separately built activities, so the details
        // result is handed to the list here. The list must then finish and pass a result of its
        // own upward.
        shadowOf(list).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertTrue(list.isFinishing());
        // The intent given names PlacesListActivity, standing for the activity the host started.
        shadowOf(host.activity).receiveResult(new Intent(host.activity, PlacesListActivity.class), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        assertGuidingTo(host, BIRCH);
    }

    @Test
    public void placeDetailsShowEverythingAndGuide() {
        AppHost host = start(true);
        host.click(R.id.contact_button);
        host.waitFor(() -> titles(host).size() == 5);

        host.map().tapMarker(marker(host, CUP));
        PlaceDetailsActivity here = details(host);
        assertEquals(CUP, here.getActionBar().getTitle());
        // The order matches texts(): category, distance, description, address, phone and website.
        // The description spans lines for hours and payment.
        assertEquals(Arrays.asList("Cafe", "150 m", "Opening hours: Mon-Fri 8:00 - 18:00\nSat 10:00 - 16:00\nPayment: Cash, cards",
                "Pajukuja 3 40100 Jyväskylä Finland", "+358 40 000 0101", "http://example.com/sininen-kuppi"), texts(here));
        Intent dial = click(here, R.id.call);
        // Action and data are joined into one string so a single assertion checks both.
        assertEquals(Intent.ACTION_DIAL + " tel:+358 40 000 0101", dial.getAction() + " " + dial.getDataString());
        assertEquals("http://example.com/sininen-kuppi", click(here, R.id.browse).getDataString());
        // The community link ends in the HERE place id used in the failNext call further down.
        assertEquals("http://example.com/places/jkl-cafe-sininen-kuppi", click(here, R.id.community).getDataString());

        host.map().tapMarker(marker(host, ANNA));
        PlaceDetailsActivity contact = details(host);
        // 197 m is the distance from LAT, LON to the geocoded point 62.2440, 25.7500.
        assertEquals(Arrays.asList("Home", "197 m", "Key under the mat", "Pajukuja 5 40100 Jyväskylä Finland", "+358 40 111 2222",
                "www.aalto.example"), texts(contact));
        assertEquals("http://www.aalto.example", click(contact, R.id.browse).getDataString());
        // For a contact, the community button opens the contact's own content URI, using contact
        // id 1.
        assertEquals("content://com.android.contacts/contacts/1", click(contact, R.id.community).getDataString());

        host.map().tapMarker(marker(host, BERTIL));
        PlaceDetailsActivity bare = details(host);
        // Bertil has neither a phone nor a website, so both buttons are disabled instead of
        // launching an empty intent.
        assertFalse(bare.findViewById(R.id.call).isEnabled());
        assertFalse(bare.findViewById(R.id.browse).isEnabled());

        bare.findViewById(R.id.guide).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(bare).getResultCode());
        shadowOf(host.activity).receiveResult(new Intent(host.activity, PlaceDetailsActivity.class), Activity.RESULT_OK,
                shadowOf(bare).getResultIntent());
        assertGuidingTo(host, BERTIL);

        // An id that matches no known place makes the details screen finish at once.
        Intent unknown = new Intent(host.app, PlaceDetailsActivity.class).putExtra("PARCELABLESTRING", new ParcelableString("no-such-place"));
        assertTrue(Robolectric.buildActivity(PlaceDetailsActivity.class, unknown).setup().get().isFinishing());
    }

    @Test
    public void herePlacesAreRemovedWhenASearchFindsNone() {
        AppHost host = start(false);
        assertTrue(host.waitFor(() -> titles(host).size() == 3));
        List<String> notes = notes(host);
        // A fix far from every stub place: the search succeeds but returns nothing, and the old
        // markers must still be removed.
        host.fix(62.30, 25.75, 10);
        assertTrue(host.waitFor(() -> titles(host).isEmpty()));
        // The "places found" note is shown even when the result is empty.
        assertTrue(noted(host, notes, "Here: places found"));
    }

    @Test
    public void herePlacesAreRemovedWhenADetailRequestFails() {
        AppHost host = start(false);
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CUP, BIRCH, CLOCKS))));
        List<String> notes = notes(host);
        // Walking 400 m north-east while the other cafe's details fail: the museum is still left behind.
        PlaceRequest.failNext("jkl-cafe-kanerva");
        host.fix(62.2455, 25.7536, 10);
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CUP, BIRCH))));
        assertTrue(noted(host, notes, "Here: places found"));
    }

    @Test
    public void placeWithoutIconReadsBackFromAListOfPlaces() {
        // A place with a null icon, next to a contact place with a 35×35 bitmap. Both round-trip
        // through one Parcel.
        Place bare = new Place(PlaceType.PlaceTypeHere, "jkl-cafe", CUP, "Cafe", "", "", "", "", "", null, "", null,
                address(62.244006, 25.747524), true);
        Place iconed = new Place(PlaceType.PlaceTypeContact, "1:1", ANNA, "Home", "", "", "", "", "", null, "1",
                Bitmap.createBitmap(35, 35, Bitmap.Config.ARGB_8888), address(62.2440, 25.7500), true);
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(Arrays.asList(bare, iconed));
        // The read position is rewound to the start after writing, or createTypedArrayList would
        // read past the data.
        parcel.setDataPosition(0);
        List<Place> read = parcel.createTypedArrayList(Place.CREATOR);
        parcel.recycle();
        // The assertions check equality after reading, that the null icon stays null, that the
        // bitmap size survives, and that the longitude comes back with zero tolerance.
        assertEquals(Arrays.asList(bare, iconed), read);
        assertNull(read.get(0).getIcon());
        assertEquals(35, read.get(1).getIcon().getWidth());
        assertEquals(25.7500, read.get(1).getAddress().getLongitude(), 0);
    }

    /**
     * Typing a contact keyword widens the radius from 1000 m to 3000 m, bringing Cecilia (about
     * 1900 m) in. Places that do not match the keyword drop out.
     */
    @Test
    public void contactKeywordWidensTheRadiusTo3000m() {
        AppHost host = start(true);
        host.click(R.id.contact_button);
        // Waiting for Bertil ensures the first contact search has finished before the filter is
        // applied.
        assertTrue(host.waitFor(() -> titles(host).contains(BERTIL)));
        host.click(R.id.filter_button);
        TextView filter = host.activity.findViewById(R.id.filter_text);
        filter.setText("Carlsson");
        // The DONE action submits the filter text. Setting the text alone is not treated as a
        // search in this test.
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(host.waitFor(() -> titles(host).equals(sorted(CECILIA))));
    }

    // ---- helpers ----

    private static List<String> titles(AppHost host) {
        // Markers without a title, which includes the home marker, are skipped. The list is sorted
        // so it can be compared with sorted() regardless of order.
        List<String> titles = new ArrayList<>();
        for (Marker marker : host.map().getLiveMarkers()) {
            if (marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        Collections.sort(titles);
        return titles;
    }

    private static List<String> sorted(String... titles) {
        List<String> list = new ArrayList<>(Arrays.asList(titles));
        Collections.sort(list);
        return list;
    }

    /** The live marker with that title; null gives the home marker. */
    private static Marker marker(AppHost host, String title) {
        for (Marker marker : host.map().getLiveMarkers()) {
            // A null title matches only an untitled marker. The method returns null when nothing
            // matches, so a caller will fail on the dereference.
            if (title == null ? marker.getTitle() == null : title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private static boolean checked(AppHost host, int id) {
        return ((Checkable) host.activity.findViewById(id)).isChecked();
    }

    /** Every note the main screen shows from now on, in order. */
    private static List<String> notes(AppHost host) {
        // The returned list keeps growing after this returns, because each text change appends the
        // whole note. noted() polls it.
        List<String> notes = new ArrayList<>();
        ((TextView) host.activity.findViewById(R.id.note)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                notes.add(s.toString());
            }
        });
        return notes;
    }

    /** Waits up to ten seconds for the note: notes queue and each shows for half a second or more. */
    private static boolean noted(AppHost host, List<String> notes, String note) {
        // The second waitFor gives a fresh wait when the first one times out, since queued notes
        // can take a while to reach this one.
        return host.waitFor(() -> notes.contains(note)) || host.waitFor(() -> notes.contains(note));
    }

    /** The place action bar (the action mode's context bar). */
    private static ViewGroup contextBar(AppHost host) {
        // The action mode's bar is a framework view, so its id is looked up in the system
        // resources rather than in R.
        int id = Resources.getSystem().getIdentifier("action_context_bar", "id", "android");
        return host.activity.getWindow().getDecorView().findViewById(id);
    }

    /** Picks an item of the place action bar's menu. */
    private static void actionItem(AppHost host, int itemId) {
        ViewGroup bar = contextBar(host);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Only ActionMenuView children hold the menu. Every one found gets the item, and
            // idle() then runs what the item posted.
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(itemId, 0);
            }
        }
        host.idle();
    }

    /** Details from the open place action bar: the screen GuideMeActivity starts. */
    private static PlaceDetailsActivity details(AppHost host) {
        host.idle();
        actionItem(host, R.id.details);
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        // Request code 3 is used for details. openList expects 4 for the list.
        assertEquals(3, started.requestCode);
        return Robolectric.buildActivity(PlaceDetailsActivity.class, started.intent).setup().get();
    }

    private static PlacesListActivity openList(AppHost host) {
        host.click(R.id.list_button);
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        return Robolectric.buildActivity(PlacesListActivity.class, started.intent).setup().get();
    }

    /**
     * Returns the chosen field of the first row whose name matches, or null when no row matches.
     */
    private static String row(PlacesListActivity list, String name, int id) {
        ListView view = list.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            if (name.equals(text(row, R.id.placeRowName))) {
                return text(row, id);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Category, distance, description, address, phone and website as the details screen shows them. */
    private static List<String> texts(Activity details) {
        View root = details.getWindow().getDecorView();
        return Arrays.asList(text(root, R.id.placeCategory), text(root, R.id.placeDistance), text(root, R.id.placeDesc),
                text(root, R.id.placeAddress), text(root, R.id.placePhone), text(root, R.id.placeWebsite));
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicking and returning the next started activity consumes it from the shadow's queue. It
        // is null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Guiding is on: the guide button is checked and the route runs from the user to the place. */
    private static void assertGuidingTo(AppHost host, String title) {
        host.idle();
        assertTrue(checked(host, R.id.guide_button));
        // The newest polyline is taken as the route. Its last point must equal the target marker's
        // position.
        List<LatLng> route = host.map().getPolylines().get(host.map().getPolylines().size() - 1).getPoints();
        assertEquals(marker(host, title).getPosition(), route.get(route.size() - 1));
    }

    private static Address address(double latitude, double longitude) {
        // Only latitude and longitude are set. Place and the distance code need nothing else in
        // these tests.
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /**
     * Encodes a blank 60×60 ARGB image as PNG bytes for Anna's contact photo. The checked
     * IOException is rethrown unchecked.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB), "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
