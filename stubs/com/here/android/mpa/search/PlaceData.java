// Stand-in for the HERE SDK's search server (internal to this stand-in): the place file that
// answers the requests. The file is named by the system property "here.places.file"; without it,
// stubs/here-places.json relative to the working directory. It is read afresh on every request.
package com.here.android.mpa.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.here.android.mpa.common.GeoCoordinate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The HERE SDK sends its requests to HERE's search service. This class instead answers them from a
 * local JSON file, so every result depends only on that file's contents.
 */
final class PlaceData {

    static final String FILE_PROPERTY = "here.places.file";
    static final String DEFAULT_FILE = "stubs/here-places.json";

    private static final String TAG = "HerePlaceData";

    static final class DataException extends Exception {
        private static final long serialVersionUID = 1L;

        DataException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private PlaceData() {
    }

    static File file() {
        String path = System.getProperty(FILE_PROPERTY);
        return new File(path == null || path.isEmpty() ? DEFAULT_FILE : path);
    }

    static List<Place> load() throws DataException {
        File file = file();
        try {
            String text = new String(Files.readAllBytes(file.getAbsoluteFile().toPath()), StandardCharsets.UTF_8);
            JSONArray array = new JSONObject(text).getJSONArray("places");
            List<Place> places = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                places.add(parsePlace(array.getJSONObject(i)));
            }
            return places;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read place file " + file.getAbsolutePath() + ": " + e);
            throw new DataException(file.getAbsolutePath(), e);
        }
    }

    private static Place parsePlace(JSONObject json) throws JSONException {
        List<ContactDetail> contacts = new ArrayList<>();
        for (String phone : strings(json, "phone")) {
            contacts.add(new ContactDetail("phone", phone));
        }
        for (String website : strings(json, "website")) {
            contacts.add(new ContactDetail("website", website));
        }
        List<Category> categories = new ArrayList<>();
        JSONArray categoryArray = json.optJSONArray("categories");
        if (categoryArray != null) {
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject category = categoryArray.getJSONObject(i);
                categories.add(new Category(category.getString("id"), category.getString("name")));
            }
        }
        List<ExtendedAttribute> attributes = new ArrayList<>();
        JSONArray attributeArray = json.optJSONArray("extendedAttributes");
        if (attributeArray != null) {
            for (int i = 0; i < attributeArray.length(); i++) {
                JSONObject attribute = attributeArray.getJSONObject(i);
                attributes.add(new ExtendedAttribute(attribute.getString("label"), attribute.getString("text")));
            }
        }
        List<ImageMedia> images = new ArrayList<>();
        for (String url : strings(json, "images")) {
            images.add(new ImageMedia(url));
        }
        JSONObject address = json.optJSONObject("address");
        if (address == null) {
            address = new JSONObject();
        }
        Location location = new Location(
                new GeoCoordinate(json.getDouble("latitude"), json.getDouble("longitude")),
                new Address(address.optString("street", ""), address.optString("houseNumber", ""),
                        address.optString("postalCode", ""), address.optString("city", ""),
                        address.optString("countryName", "")));
        return new Place(json.getString("id"), json.getString("name"), json.optString("attribution", ""),
                contacts, categories, attributes, location, json.optString("viewUri", ""),
                json.optString("iconUrl", ""), images);
    }

    /** A field that holds one string or an array of strings; absent gives none. */
    private static List<String> strings(JSONObject json, String key) throws JSONException {
        List<String> values = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } else if (json.has(key) && !json.isNull(key)) {
            values.add(json.getString(key));
        }
        return values;
    }

    /** Distance in metres on the WGS84 ellipsoid, as android.location.Location computes it. */
    static float distance(GeoCoordinate from, GeoCoordinate to) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(from.getLatitude(), from.getLongitude(),
                to.getLatitude(), to.getLongitude(), results);
        return results[0];
    }

    static <T> void deliver(ResultListener<T> listener, T data, ErrorCode error) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(data, error));
    }
}
