package com.garlavan.android.guardianangel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's contacts provider (ContactsContract, part of Android, which Robolectric
 * leaves empty). It holds the data rows of the contacts a run adds and answers the queries
 * PlaceSearcher makes by filtering them: postal addresses (data/postals), phones (data/phones), the
 * name, note and website rows (data, selected by contact id and mime type) and a contact's photo
 * (contacts/#/photo). It invents nothing; read-only.
 */
public class ContactsStandIn extends ContentProvider {
    private static final String[] COLUMNS = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DISPLAY_NAME, "data1", "data2", "data3", "data4", "data7", "data9", "data10", "data15"};
    private final List<Map<String, Object>> rows = new ArrayList<>();

    /** Registers a new, empty provider under the contacts authority. */
    public static ContactsStandIn register() {
        return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    /** One contact; its rows are added as the run names its details. */
    public final class Contact {
        private final long id;
        private final String name;

        Contact(long id, String name) {
            this.id = id;
            this.name = name;
            row(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        }

        /** A postal address: type is StructuredPostal.TYPE_HOME/WORK/OTHER or TYPE_CUSTOM with a label. */
        public Contact postal(int type, String label, String street, String city, String postcode, String country) {
            row(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, type, StructuredPostal.LABEL, label,
                    StructuredPostal.STREET, street, StructuredPostal.CITY, city, StructuredPostal.POSTCODE, postcode,
                    StructuredPostal.COUNTRY, country);
            return this;
        }

        public Contact phone(String number) {
            row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, Phone.TYPE_MOBILE);
            return this;
        }

        public Contact note(String text) {
            row(Note.CONTENT_ITEM_TYPE, Note.NOTE, text);
            return this;
        }

        public Contact website(String url) {
            row(Website.CONTENT_ITEM_TYPE, Website.URL, url);
            return this;
        }

        public Contact photo(byte[] image) {
            row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, image);
            return this;
        }

        private void row(String mimeType, Object... columnsAndValues) {
            Map<String, Object> row = new HashMap<>();
            row.put(ContactsContract.Data.CONTACT_ID, id);
            row.put(ContactsContract.Data.MIMETYPE, mimeType);
            row.put(ContactsContract.Data.DISPLAY_NAME, name);
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
            }
            synchronized (rows) {
                rows.add(row);
            }
        }
    }

    public Contact add(long id, String name) {
        return new Contact(id, name);
    }

    /**
     * Rows of the mime type the address names (postals, phones, a contact's photo), further narrowed
     * by a selection of the form "column = ? AND column = ?".
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String mimeType = null;
        String contactId = null;
        if (path.contains("postals")) {
            mimeType = StructuredPostal.CONTENT_ITEM_TYPE;
        } else if (path.contains("phones")) {
            mimeType = Phone.CONTENT_ITEM_TYPE;
        } else if (path.get(0).equals("contacts") && path.contains(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            mimeType = Photo.CONTENT_ITEM_TYPE;
            contactId = path.get(1);
        }
        String[] conditions = selection == null ? new String[0] : selection.split(" AND ");
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        synchronized (rows) {
            for (Map<String, Object> row : rows) {
                boolean match = (mimeType == null || mimeType.equals(row.get(ContactsContract.Data.MIMETYPE)))
                        && (contactId == null || contactId.equals(String.valueOf(row.get(ContactsContract.Data.CONTACT_ID))));
                for (int i = 0; i < conditions.length && match; i++) {
                    String column = conditions[i].split("=")[0].trim();
                    match = selectionArgs[i].equals(String.valueOf(row.get(column)));
                }
                if (match) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : cursor.getColumnNames()) {
                        builder.add(row.get(column));
                    }
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
