// Stand-in for the HERE SDK's search Address: the postal address of a place.
package com.here.android.mpa.search;

public class Address {

    private final String street;
    private final String houseNumber;
    private final String postalCode;
    private final String city;
    private final String countryName;

    /**
     * Unlike the HERE SDK's Address, which has a public constructor and setters, this one is built
     * only inside its package and stays fixed.
     */
    Address(String street, String houseNumber, String postalCode, String city, String countryName) {
        this.street = street;
        this.houseNumber = houseNumber;
        this.postalCode = postalCode;
        this.city = city;
        this.countryName = countryName;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountryName() {
        return countryName;
    }
}
