/*
 * Finds places near the user from two sources and keeps one list per source, reconciling each list
 * against its previous contents on every search. startSearch reports an asked state and runs
 * runSearch on a new thread. runSearch copies the known HERE places into pendingPlaces, resets the
 * counters and sends either a text search or an around request to the HERE search library. The
 * discovery listener asks for details of each place link, and the details listener builds Place
 * objects, adding new ones or striking known ones off pendingPlaces, until finishSearch drops what
 * is left. loadContacts works synchronously: it geocodes each contact postal address, keeps those
 * in range and removes contact places no longer found.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.google.android.libraries.places.compat.Places;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.search.AroundRequest;
import com.here.android.mpa.search.Category;
import com.here.android.mpa.search.CategoryFilter;
import com.here.android.mpa.search.ContactDetail;
import com.here.android.mpa.search.DiscoveryLink;
import com.here.android.mpa.search.DiscoveryResult;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.ExtendedAttribute;
import com.here.android.mpa.search.ImageMedia;
import com.here.android.mpa.search.Media;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.SearchRequest;
import com.garlavan.android.guardianangel.guideme.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class loads all of the possible places using various APIs.
 */
public class PlaceSearcher  {

    /**
     * Detail requests issued for the current search, counted over every discovery page, including
     * pages fetched through discovery links; reset to zero by runSearch.
     */
    private int pendingDetailCount;
    /**
     * Detail replies received so far, failed replies included; the search ends once this equals
     * pendingDetailCount after discoveryDone is set.
     */
    private int completedDetailCount;
    /**
     * Set once a discovery page has dispatched all its items; until then matching counts cannot
     * end the search.
     */
    private boolean discoveryDone;
    /**
     * Static, so loadContacts and PhotoLoadTask reach the owning service through it; it is
     * assigned in the constructor, so a PlaceSearcher must exist before either runs, and each new
     * instance replaces it for all of them.
     */
    public static GuardianAngelService service;
    private Geocoder  geocoder;
    /**
     * Read only by loadContacts, which reports its search state only while navigation is off.
     */
    private GuardianAngelService.NavigationState navigationState = GuardianAngelService.NavigationState.NavigationStateNavigationOff;
    /**
     * Every place newly found by either source; removePlace takes places out of it again.
     */
    private ArrayList<Place> newPlaces;
    /**
     * HERE places currently known; contains and remove on it go through Place.equals, which
     * decides whether a result repeats an earlier one.
     */
    private ArrayList<Place> herePlaces;
    /**
     * Copy of herePlaces made at the start of each runSearch; a place found again is removed from
     * it, and whatever is left at finishSearch is dropped.
     */
    private ArrayList<Place> pendingPlaces;
    /**
     * Contact places found within range by the last loadContacts.
     */
    private ArrayList<Place> contactPlaces;
    private GuardianAngelService.PlaceSearchState searchState = GuardianAngelService.PlaceSearchState.PlaceSearchNoPlaceSearch;
    private GuardianAngelService.PlaceSearchState lastSearchState = GuardianAngelService.PlaceSearchState.PlaceSearchNoPlaceSearch;
    /**
     * Location the current HERE search is centred on, reported to the service by finishSearch.
     */
    private Location currentLocation;
    private Location lastLocation;
    private GuardianAngelService.PlaceSearchState initialState = GuardianAngelService.PlaceSearchState.PlaceSearchNoPlaceSearch;
    /**
     * Volatile because it is written on the search thread and on the listener callback thread;
     * while true, runSearch returns at once.
     */
    private volatile boolean searching = false;
    /**
     * startSearch does nothing until setSearchEnabled sets this.
     */
    private boolean searchEnabled = false;
    /**
     * loadContacts stops reading contact rows and skips its state report when this is false.
     */
    private boolean active = true;
    private boolean initialized = true;
    /**
     * Only with this set does keyword drive a HERE text search or filter contact places.
     */
    private boolean useQuery = false;
    private String keyword = "";
    /**
     * One-shot search text for the next runSearch, which sets it to null afterwards.
     */
    private String searchText = "";
    private ResultListener<DiscoveryResultPage> discoveryListener;
    private ResultListener<com.here.android.mpa.search.Place> detailsListener;

    /**
     * Builds both listeners before storing the caller; the listeners read service and
     * detailsListener only when a reply arrives, by which time both fields are assigned.
     */
    PlaceSearcher (GuardianAngelService caller) {
        new Date(System.currentTimeMillis());
        //
        // Here Place
        //
        // Here discovery search listener
        discoveryListener = new ResultListener<DiscoveryResultPage>() {
            @Override
            public void onCompleted(DiscoveryResultPage data, ErrorCode error) {
                if (error == ErrorCode.NONE) {
                    if (null != data) {
                        // Items are handled in page order; each place link raises
                        // pendingDetailCount before its request goes out, so completedDetailCount
                        // can never run ahead of it.
                        List<DiscoveryResult> result = data.getItems();
                        for (DiscoveryResult item : result) {
                            if (item.getResultType() == DiscoveryResult.ResultType.PLACE) {
                                ++pendingDetailCount;
                                PlaceLink placeLink = (PlaceLink) item;
                                placeLink.getDetailsRequest().execute(detailsListener);
                            } else if (item.getResultType() == DiscoveryResult.ResultType.DISCOVERY) {
                                // A discovery link fetches a further page into this same listener,
                                // so its places add to the same counters.
                                DiscoveryLink place = (DiscoveryLink) item;
                                Toast.makeText(service.getBaseContext(), "got Discoverylink, execute " + place.getTitle(), Toast.LENGTH_LONG).show();
                                place.getRequest().execute(discoveryListener);
                            }
                        }
                        discoveryDone = true;
                        // A page without places gets no details, so the search ends here and
                        // every earlier place is no longer nearby.
                        if (pendingDetailCount == 0) {
                            finishSearch();
                        }
                    }
                } else {
                    // On error no items are processed; the toast shows the error code.
                    Toast.makeText(service.getBaseContext(), "ERROR:Discovery search request returned return error code+ " +error, Toast.LENGTH_SHORT).show();
                }
                // Cleared here only when the page asked for no details; otherwise finishSearch
                // clears it after the last detail reply, so a new search cannot reset the counts
                // while details of this one are still arriving.
                if (pendingDetailCount == 0) {
                    searching = false;
                }
            }
        };
        // Here detailed search listener
        detailsListener = new ResultListener<com.here.android.mpa.search.Place>() {
            @Override
            public void onCompleted(com.here.android.mpa.search.Place data, ErrorCode error) {
                // Every result built by this listener is typed as a HERE place.
                GuardianAngelService.PlaceType placeType = GuardianAngelService.PlaceType.PlaceTypeHere;
                // A failed reply counts as well, so the search still ends when every reply is in.
                ++completedDetailCount;
                if (error == ErrorCode.NONE) {
                    Address address = new Address(Locale.getDefault());
                    String id =  data.getId();
                    String title = data.getName();
                    String attribution = data.getAttributionText();
                    String phone = "";
                    String link = "";
                    List<ContactDetail> contacts = data.getContacts();
                    // Keeps the first phone and the last website: contacts phone A, website X,
                    // phone B, website Y give phone A and link Y.
                    for (ContactDetail item : contacts) {
                        if (phone.isEmpty() && "phone".equals(item.getType())) {
                            phone = item.getValue();
                        } else if ("website".equals(item.getType())) {
                            link = item.getValue();
                        }
                    }
                    String category = categoryListToString(data.getCategories());
                    String description = extendedAttributeListToString(data.getExtendedAttributes());
                    com.here.android.mpa.search.Address adr = data.getLocation().getAddress();

                    address.setAddressLine(0, adr.getStreet() + " " + adr.getHouseNumber());
                    address.setPostalCode(adr.getPostalCode());
                    address.setAddressLine(1, adr.getCity());
                    address.setAddressLine(2, adr.getCountryName());
                    address.setLatitude(data.getLocation().getCoordinate().getLatitude());
                    address.setLongitude(data.getLocation().getCoordinate().getLongitude());
                    String detailInfo = data.getViewUri();
                    String iconURL = data.getIconUrl();
                    String imageSourceURL = "";
                    // Takes the URL of the first image medium; imageSourceURL stays empty when
                    // there is none.
                    for (Media item : data.getImages().getItems()) {
                        if (item.getType() == Media.Type.IMAGE) {
                            ImageMedia image = (ImageMedia) item;
                            imageSourceURL = image.getUrl();
                            break;
                        }
                    }
                    Place p = new Place(placeType, id, title, category, description, phone, link, detailInfo, imageSourceURL, null, iconURL, null, address, true);
                    // A place not yet known goes into both lists and gets its photo loaded in the
                    // background; a known one is struck off pendingPlaces, so finishSearch keeps
                    // it.
                    if (!herePlaces.contains(p)) {
                        herePlaces.add(p);
                        newPlaces.add(p);
                        // The task reports the place to the service only after its photo has been
                        // set.
                        new PhotoLoadTask().execute(p);
                    } else {
                        pendingPlaces.remove(p);
                    }
                }
                // This block runs only once discovery has finished and every detail request counted
                // so far has replied, successfully or not.
                if(discoveryDone && (completedDetailCount == pendingDetailCount)) {
                    finishSearch();
                }
            }
        };
        service = caller;
        geocoder = new Geocoder(service.getApplicationContext(), Locale.getDefault());
        Places.getGeoDataClient(service.getApplicationContext(), null);
        Places.getPlaceDetectionClient(service.getApplicationContext(), null);
        newPlaces = new ArrayList<Place>();
        herePlaces = new ArrayList<Place>();
        contactPlaces = new ArrayList<Place>();
    }

    /**
     * Ends a HERE search: the places it did not find again are removed and the result reported.
     */
    private void finishSearch() {
        // Each place left here was not found again; removePlace drops it from herePlaces and
        // newPlaces and notifies the service.
        for(Place place : pendingPlaces) {
            removePlace(place);
        }
        searchState = GuardianAngelService.PlaceSearchState.PlaceSearchStateGot;
        // The location is reported after the state, and searching is cleared last so a new search
        // cannot begin before the report is out.
        service.sendPlaceSearchState(GuardianAngelService.PlaceType.PlaceTypeHere, searchState);
        service.setHerePlacesSearchLocation(currentLocation);
        searching = false;
    }

    /**
     * Joins category names with ", ": Restaurant and Cafe give "Restaurant, Cafe"; an empty list
     * gives "".
     */
    private String categoryListToString(List<Category> list) {
        String result = "";
        for (Category category : list) {
            if (result.isEmpty()) {
                result = category.getName();
            } else {
                result = result + ", " + category.getName();
            }
        }
        return result;
    }

    /**
     * Writes one "label: text" line per attribute, then turns every <br/> into a line break: label
     * Hours with text "Mon<br/>Tue" gives "Hours: Mon" and "Tue" on two lines.
     */
    private String extendedAttributeListToString(List<ExtendedAttribute> list) {
        String result = "";
        for (ExtendedAttribute attr : list) {
            if(result.isEmpty()) {
                result = attr.getLabel() + ": " + attr.getText();
            } else {
                result = result + "\n" +  attr.getLabel() + ": " + attr.getText();
            }
        }
        result = result.replace("<br/>", "\n");
        return result;
    }



    // check if a place matches any of the keywords determined by the user
    private boolean matchesKeyword(Place place) {
        // Splits on single spaces; a place matches when any word occurs, ignoring case in the
        // default locale, in its title, category, description or address text. An empty word, as
        // from two spaces in a row, is contained in every string and so matches any place.
        String[] keywords = keyword.split(" ");
        if (keywords != null) {
            for (int i = 0; i < keywords.length; i++) {
                String word = keywords[i].toLowerCase();
                if (place.getTitle().toLowerCase().contains(word)) {
                    return true;
                }
                if (place.getCategory().toLowerCase().contains(word)) {
                    return true;
                }
                if (place.getDescription().toLowerCase().contains(word)) {
                    return true;
                }
                if (place.getAddress().toString().toLowerCase().contains(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches photo bytes by type, decodes and scales them, and falls back to a per-type default
     * drawable when nothing could be loaded or decoded.
     */
    public static Bitmap loadPhoto(Context context, String photoFileName, int size, boolean isSquare, GuardianAngelService.PlaceType type) {
        Bitmap thumbnail = null;
        byte[] thumbnailBytes = null;

        if (photoFileName != null && photoFileName.length() > 0) {
            if (type == GuardianAngelService.PlaceType.PlaceTypeContact) {
                // Load the bytes of the photo from Contacts content provider.
                long photoId = Long.parseLong(photoFileName, 10);
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId);
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Cursor cursor = context.getContentResolver().query(photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
                try {
                    // A contact without a photo row leaves the bytes null, which leads to the
                    // default drawable below.
                    if (cursor != null && cursor.moveToFirst()) {
                        thumbnailBytes = cursor.getBlob(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    // Any other name is read as a URL and the whole response is copied into
                    // memory.
                    URL fileUrl = new URL(photoFileName);
                    in = new BufferedInputStream(fileUrl.openStream(), 1024);
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    out = new BufferedOutputStream(stream, 1024);
                    // Copies one byte at a time; the buffered streams keep this from becoming one
                    // call per byte on the underlying streams.
                    for (int i; (i = in.read()) != -1; ) {
                        out.write(i);
                    }
                    // Flush before toByteArray so the bytes still held in the output buffer reach
                    // the array.
                    out.flush();
                    thumbnailBytes = stream.toByteArray();
                } catch (IOException e) {
                    // the default image is used instead
                } catch (Exception e) {
                    // the default image is used instead
                } finally {
                    // Both streams are closed even after a failed read; errors while closing are
                    // ignored.
                    try {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                    } catch (final IOException e) {

                    }
                }
            }
        }
        if (thumbnailBytes != null) {
            // Decode the byte array.
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, decodeOptions);
            if (thumbnail != null) {
                float density = context.getResources().getDisplayMetrics().density;
                // Square mode forces size by size, ignoring the aspect ratio; otherwise only
                // images wider than size shrink, and height keeps the ratio.
                if (isSquare) {
                    thumbnail =  Bitmap.createScaledBitmap(thumbnail, size, size, false);
                } else {

                    if (thumbnail.getWidth() > size) {
                        // Example: a 400 by 300 image with size 105 becomes 105 wide and 300 * 105
                        // / 400 = 78 high, integer division dropping the .75.
                        thumbnail = Bitmap.createScaledBitmap(thumbnail, size, thumbnail.getHeight() * size / thumbnail.getWidth(), false);
                    }
                }
            }
        }
        // Covers the three place types; for any other type the result stays null.
        if (thumbnail == null) {
            switch (type) {
                case PlaceTypeContact:
                    thumbnail =  BitmapFactory.decodeResource(context.getResources(), R.drawable.contact);
                    break;
                case PlaceTypeHere:
                    thumbnail =  BitmapFactory.decodeResource(context.getResources(), R.drawable.here);
                    break;
                case PlaceTypeCustom:
                    thumbnail =  BitmapFactory.decodeResource(context.getResources(), R.drawable.custom);
                    break;
            }
        }
        return thumbnail;
    }

    public static Bitmap loadThumbnail(Context context, String thumbFileName, boolean isSquare, GuardianAngelService.PlaceType type) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 35 dp for square or 105 dp for wide thumbnails into pixels, rounding to
        // nearest: density 2.0 gives 35 * 2 + 0.5 = 70.5, cast to 70.
        int pixelSize = (int)((isSquare ? 35 : 105) * density + 0.5f);
        return loadPhoto(context, thumbFileName, pixelSize, isSquare, type);
    }

    /**
     * Removes a place from newPlaces and from its per-type list, then tells the service; custom
     * places are held only in newPlaces.
     */
    private void removePlace(Place place) {
        newPlaces.remove(place);
        switch(place.getType()) {
            case PlaceTypeContact:
                contactPlaces.remove(place);
                break;
            case PlaceTypeCustom:
                break;
            case PlaceTypeHere:
                herePlaces.remove(place);
                break;
        }
        service.notifyPlaceChanged(place);
    }

    //
    // API used for user made settings
    //

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setUseQuery(boolean flag) {
        useQuery = flag;
    }

    void setNavigationState(GuardianAngelService.NavigationState state) {
        navigationState = state;
    }

    // specify the text to search for in the next search
    public void setSearchText(String text) {
        searchText = text;
    }

    // remove all places of the given type except the given one
    public void removePlacesExcept(GuardianAngelService.PlaceType type, Place place) {
        ArrayList<Place> pList = null;

        switch(type) {
            case PlaceTypeContact:
                pList = contactPlaces;
                break;
            case PlaceTypeCustom:
                // Custom places are not held in a list here, so there is nothing to remove.
                return;
            case PlaceTypeHere:
                pList = herePlaces;
                break;
        }
        // removePlace shrinks the list, so the index only advances past the kept place
        int ii = 0;
        while (ii < pList.size()) {
            Place item = pList.get(ii);
            if(item != place) {
                removePlace(item);
                continue;
            }
            ++ii;
        }

    }
    // ask for updated list of places found
    public void startSearch() {
        if(!searchEnabled) {
            return;
        }
        // The asked state is sent before the thread starts, even when runSearch then returns
        // because a search is running.
        service.sendPlaceSearchState(GuardianAngelService.PlaceType.PlaceTypeHere, GuardianAngelService.PlaceSearchState.PlaceSearchStateAsked);

        // Each call starts its own thread; runSearch is synchronized, so such threads enter it one
        // at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSearch();
            }
        }).start();
    }

    // the actual task of searching for which the Searcher class is mostly designed
    private synchronized void runSearch() {
        // this is done in background to not leach on UI responsiveness
        if (searching) {
            return;
        }
        // Stays true until finishSearch or the discovery listener clears it, so calls arriving in
        // between return without searching.
        searching = true;
        // pendingPlaces and the counters are reset only here, after the check above, so a search
        // in progress keeps its own state.
        pendingPlaces = new ArrayList<Place>(herePlaces);
        pendingDetailCount = 0;
        completedDetailCount= 0;
        discoveryDone = false;
        currentLocation = service.getCurrentLocation();
        boolean isKeyword = false;
        String searchKeyword = null;
        boolean isSearchText = false;
        // searchText, when set, overrides the keyword: useQuery on, keyword "cafe" and searchText
        // "bank" search for "bank".
        if(useQuery && (keyword != null) && (keyword.length() > 0)) {
            isKeyword = true;
            searchKeyword = keyword;
        }
        if((searchText != null) && (searchText.length() > 0)) {
            isSearchText = true;
            searchKeyword = searchText;
        }
        if(isKeyword || isSearchText) {
            SearchRequest placeSearchRequest = new SearchRequest(searchKeyword);
            // A text search covers 1500 metres around the current location.
            placeSearchRequest.setSearchArea(new GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude()), 1500);
            placeSearchRequest.execute(discoveryListener);
        } else {
            // do a  search request within a 500 meter proximity of the current GPS location
            AroundRequest placeRequest = new AroundRequest();
            placeRequest.setSearchArea(new GeoCoordinate(currentLocation.getLatitude(), currentLocation.getLongitude()), 500);
            CategoryFilter filter = new CategoryFilter();
            // The filter adds every global category, so the around request is not limited to any
            // of them.
            Category.Global[] global_categories = Category.Global.values();
            for (Category.Global global_category : global_categories) {
                filter.add(global_category);
            }
            placeRequest.setCategoryFilter(filter);
            placeRequest.execute(discoveryListener);
        }
        // Cleared after sending so the next search falls back to the keyword or the around
        // request; the null check above handles this value.
        searchText = null;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    /**
     * Loads an 87 pixel square photo from the place's photo file name in the background, stores it
     * on the place, then reports the place to the service on the main thread.
     */
    class PhotoLoadTask extends AsyncTask<Place, Void, Place> {
        @Override
        protected Place doInBackground(Place... placeArray) {
            Place place = placeArray[0];
            Bitmap photo = loadPhoto(GuardianAngelService.getAppContext(), place.getPhotoFileName(), 87, true, place.getType());
            place.setPhoto(photo);
            return place;
        }

        @Override
        protected void onPostExecute(Place place) {
            service.sendPlaceSelected(place);
        }
    }

    /**
     * Runs on the caller's thread and blocks on the contacts provider and the geocoder. Contacts
     * count within 1000 metres, or 3000 metres when a keyword query is active, in which case they
     * must also match the keyword.
     */
    static void loadContacts(PlaceSearcher searcher) {
        GuardianAngelService.PlaceType placeType = GuardianAngelService.PlaceType.PlaceTypeContact;
        boolean foundPlace = false;
        float maximumDistance = 1000;

        boolean isQuery = searcher.useQuery && (searcher.keyword != null) && (searcher.keyword.length() > 0);
        if(isQuery) {
            maximumDistance = 3000;
        }
        Location current = service.getCurrentLocation();
        // Contact places from the last run; any found again is struck off, and the rest are
        // removed after the scan.
        ArrayList<Place> deletedPlaces = new ArrayList<>(searcher.contactPlaces);


        Cursor cursor  = GuardianAngelService.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,null, null, null);
        // One row per postal address, so a contact with several addresses is handled once per
        // address; clearing active stops the scan between rows.
        while (cursor.moveToNext() && searcher.active) {
            Locale locale = Locale.getDefault();
            Address adr = new Address(locale);
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID));
            String typeCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
            if (typeCode == null) {
                typeCode = "";
            }
            String category;
            // Custom types use the user label.
            switch (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))) {
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                    category = GuardianAngelService.homeName;
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                    category = GuardianAngelService.workName;
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                    category = GuardianAngelService.otherName;
                    break;
                default:
                    category = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                    break;
            }
            if (category == null) {
                category = "";
            }
            String addressLine1 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            // The geocoder query is the present parts in order street, city, postcode, country
            // joined by spaces: "Main St 1", "Springfield", "12345", "US" give "Main St 1
            // Springfield 12345 US".
            String addr;
            if (addressLine1 != null) {
                adr.setAddressLine(0, addressLine1);
                addr = "" + addressLine1;
            } else {
                addr = "";
            }
            String addressLine2 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
            if (addressLine2 != null) {
                adr.setAddressLine(1, addressLine2);
                addr += " " + addressLine2;
            }
            String adrCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
            if (adrCode != null) {
                adr.setPostalCode(adrCode);
                addr += " " + adrCode;
            }
            String countryDetail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
            if (countryDetail != null) {
                adr.setCountryName(countryDetail);
                adr.setAddressLine(2, countryDetail);
                addr += " " + countryDetail;
            }
            try {
                List<Address> addresses;
                // Asks for at most one match; an address with no match is skipped, and one that
                // raises IOException is skipped by the catch below.
                addresses = searcher.geocoder.getFromLocationName(addr, 1);
                if ((addresses.size() > 0)) {
                    adr.setLatitude(addresses.get(0).getLatitude());
                    adr.setLongitude(addresses.get(0).getLongitude());
                    float[] results = new float[3];
                    // results[0] receives the distance in metres between the geocoded address and
                    // the current location.
                    Location.distanceBetween(adr.getLatitude(), adr.getLongitude(), current.getLatitude(), current.getLongitude(), results);
                    if (results[0] <= maximumDistance) {
                        String[] nameArgs = { id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
                        // The display name is the first non-null name among the contact's
                        // structured name rows.
                        Cursor nameCur = GuardianAngelService.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", nameArgs, null);
                        String displayName = "";
                        while (displayName.length() == 0 && nameCur.moveToNext()) {
                            String tempName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                            if (displayName.length() == 0 && tempName != null) {
                                displayName = new String(tempName);
                            }
                        }
                        nameCur.close();
                        String phoneNumber = "";
                        Cursor pCur;
                        String[] selectionArgs = new String[2];
                        selectionArgs[0] = id;
                        selectionArgs[1] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
                        pCur = GuardianAngelService.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?", selectionArgs, null);
                        pCur.getCount();
                        // Phone rows fill the display name if it is still empty, and take the
                        // first non-null number; the loop ends once both are filled.
                        while ((displayName.length() == 0 || phoneNumber.length() == 0) && pCur.moveToNext()) {
                            String tempDisplayName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            if(displayName.length() == 0 && tempDisplayName != null) {
                                displayName = new String(tempDisplayName);
                            }
                            String tempPhoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if(phoneNumber.length() == 0 && tempPhoneNumber != null) {
                                phoneNumber = new String(tempPhoneNumber);
                            }
                        }
                        pCur.close();
                        // The same argument array is reused, the contact id staying in place and
                        // only the MIME type changing, for notes here and websites below.
                        selectionArgs[1] = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
                        String[] projection = { ContactsContract.CommonDataKinds.Note.NOTE };
                        Cursor noteCur = GuardianAngelService.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Photo.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", selectionArgs, null);
                        String noteText = "";
                        while ( noteText.length() == 0 && noteCur.moveToNext()) {
                            String tempNote = noteCur.getString(0);
                            if (noteText.length() == 0 && tempNote != null) {
                                noteText = new String(tempNote);
                            }
                        }
                        noteCur.close();

                        String link = "";
                        selectionArgs[1] = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
                        String[] web_projection = { ContactsContract.CommonDataKinds.Website.URL };
                        Cursor websiteCur = GuardianAngelService.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, web_projection, ContactsContract.CommonDataKinds.Photo.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", selectionArgs, null);

                        while(link.length() == 0 && websiteCur.moveToNext()) {
                            String tempLink= websiteCur.getString(0);
                            if (link.length() == 0 && tempLink != null) {
                                link = new String(tempLink);
                            }
                        }
                        websiteCur.close();
                        // The contact id serves as the photo name, so loadPhoto reads this
                        // contact's photo.
                        Bitmap photo = loadThumbnail(GuardianAngelService.getAppContext(), id, true, placeType);
                        // Combines contact id and address type, for example "42:1".
                        String detailInfo =  id + ":" + typeCode;
                        Place p = new Place(placeType, detailInfo, displayName, category, noteText, phoneNumber, link, "", "", null,  id, photo, adr, true);
                        // Set for every contact in range, including those the keyword filter then
                        // rejects.
                        foundPlace = true;
                        boolean validPlace = true;
                        if (isQuery) {
                            validPlace = searcher.matchesKeyword(p);
                        }

                        if (validPlace) {
                            // A contact place already known is struck off deletedPlaces; a new one
                            // joins both lists and is reported to the service at once.
                            if (searcher.contactPlaces.contains(p)) {
                                deletedPlaces.remove(p);
                            } else {
                                searcher.contactPlaces.add(p);
                                searcher.newPlaces.add(p);
                                service.sendPlaceSelected(p);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // addresses that cannot be geocoded are skipped
            }
        }
        cursor.close();
        // The search location is reported before stale contact places are removed.
        searcher.lastLocation = current;
        service.setContactPlacesSearchLocation(searcher.lastLocation);
        for(Place place: deletedPlaces) {
            searcher.removePlace(place);
        }

        // if  we have found at least one place,
        if (foundPlace && searcher.active) {
            if (searcher.navigationState == GuardianAngelService.NavigationState.NavigationStateNavigationOff) {
                searcher.lastSearchState = GuardianAngelService.PlaceSearchState.PlaceSearchStateGot;
                service.sendPlaceSearchState(placeType, searcher.lastSearchState);
            }
        }
    }

}
