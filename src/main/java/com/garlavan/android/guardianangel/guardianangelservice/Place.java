package com.garlavan.android.guardianangel.guardianangelservice;

import android.graphics.Bitmap;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Place implements Parcelable {
    /**
     * The kind comes back from its written ordinal through GuardianAngelService.toPlaceType, so
     * the enum's constant order has to be the same on both sides.
     */
    Place(Parcel parcel) {
        type = GuardianAngelService.toPlaceType(parcel.readInt());
        name = parcel.readString();
        description = parcel.readString();
        phone = parcel.readString();
        website = parcel.readString();
        email = parcel.readString();
        iconUrl = parcel.readString();
        imageUrl = parcel.readString();
        category = parcel.readString();
        placeId = parcel.readString();
        // A fresh Address in the default locale is filled only with the fields writeToParcel
        // sends; any other Address data the sender had is not carried over.
        address = new Address(Locale.getDefault());
        address.setLatitude(parcel.readDouble());
        address.setLongitude(parcel.readDouble());
        address.setPostalCode(parcel.readString());
        address.setCountryName(parcel.readString());
        // Lines are read in the order 2, 1, 0 because that is the order writeToParcel writes them.
        address.setAddressLine(2, parcel.readString());
        address.setAddressLine(1, parcel.readString());
        address.setAddressLine(0, parcel.readString());
        visible = parcel.readByte() != 0;
        // The icon is optional and only present if its flag byte is set
        if (parcel.readByte() != 0) {
            icon = Bitmap.CREATOR.createFromParcel(parcel);
        } else {
            icon = null;
        }
        thumbnail = null;
        note = null;
    }

    /**
     * Two places are equal when their kind and name match, whatever their other fields; any
     * non-Place falls to Object's identity check, which gives false here. For example two custom
     * places both named Home but at different addresses count as equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Place) {
            Place ip = (Place)obj;
            return (ip.type == type && ip.name.equals(name));
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Builds an empty custom place with empty strings, a blank default-locale Address, no images
     * and visibility off.
     */
    Place() {
        type = GuardianAngelService.PlaceType.PlaceTypeCustom;
        name = new String();
        description = new String();
        phone = new String();
        website = new String();
        email = new String();
        iconUrl = new String();
        imageUrl = new String();
        category = new String();
        thumbnail = null;
        placeId = new String();
        icon = null;
        address = new Address(Locale.getDefault());
        visible = false;
        note = null;
    }

    /**
     * The map (view) URI is kept in email, and the icon URL or, for a contact, its photo file name
     * in iconUrl.
     */
    public Place(GuardianAngelService.PlaceType type, String placeId, String name,
                 String category, String description, String phone, String website,
                 String email, String imageUrl, Bitmap thumbnail,
                 String iconUrl, Bitmap icon, Address address, boolean visible
                 ) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.phone = phone;
        this.website = website;
        this.email = email;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.category = category;

        this.thumbnail = thumbnail;
        this.placeId = placeId;
        this.icon = icon;

        this.address = address;

        this.visible = visible;

        this.note = null;
    }

    /**
     * Copies every field including note, but the Address and Bitmaps are the same objects as in
     * ip, so changing the address object of one changes the other.
     */
    public Place(Place ip) {
        this(ip.type, ip.placeId, ip.name, ip.category, ip.description,  ip.phone, ip.website, ip.email,
            ip.imageUrl, ip.thumbnail, ip.iconUrl, ip.icon,
        ip.address, ip.visible);
        this.note = ip.note;
    }

    private GuardianAngelService.PlaceType type;
    private String name;
    private String description;
    private String phone;
    private String website;
    private String email;
    private String iconUrl;
    private String imageUrl;
    private String category;
    private Bitmap thumbnail;
    private String placeId;
    private Bitmap icon;

    private Address address;
    private boolean visible;
    private String note;

    public Address getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebsite() {
        return website;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isVisible() {
        return visible;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The map URI is stored in the email field, so this returns email.
     */
    public String getMapUri() {
        return email;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getCategory() {
        return category;
    }

    public GuardianAngelService.PlaceType getType() {
        return type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * getId, getTitle, getOrigin, getPicture, getPictureUrl and getPhotoFileName read placeId,
     * name, type, thumbnail, imageUrl and iconUrl, the same fields as the matching getters above.
     */
    public String getId() {
        return placeId;
    }

    public String getTitle() {
        return name;
    }

    public GuardianAngelService.PlaceType getOrigin() {
        return type;
    }

    public Bitmap getPicture() {
        return thumbnail;
    }

    public void setPicture(Bitmap picture) {
        thumbnail = picture;
    }

    public String getPictureUrl() {
        return imageUrl;
    }

    public String getPhotoFileName() {
        return iconUrl;
    }

    /**
     * Sets the same field as setIcon.
     */
    public void setPhoto(Bitmap photo) {
        icon = photo;
    }

    /**
     * A place with an id can be looked up for its details.
     */
    public boolean hasDetails() {
        // Null and empty ids both mean no details.
        return placeId != null && !placeId.isEmpty();
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the format the Parcel constructor reads back; adding or moving
        // a field needs the same change there.
        dest.writeInt(type.ordinal());
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeString(email);
        dest.writeString(iconUrl);
        dest.writeString(imageUrl);
        dest.writeString(category);
        dest.writeString(placeId);
        dest.writeDouble(address.getLatitude());
        dest.writeDouble(address.getLongitude());
        dest.writeString(address.getPostalCode());
        dest.writeString(address.getCountryName());
        dest.writeString(address.getAddressLine(2));
        dest.writeString(address.getAddressLine(1));
        dest.writeString(address.getAddressLine(0));
        dest.writeByte((byte)(visible ? 1 : 0));
        // A flag byte tells the reader whether an icon follows; with none it leaves icon null.
        dest.writeByte((byte)(icon != null ? 1 : 0));
        if (icon != null) {
            icon.writeToParcel(dest, 0);
        }
    }
}
