/*
 * Keeps the app's settings in a SharedPreferences instance and mirrors most of them in fields. The
 * constructor loads each field from the preferences. Each setter updates its field and commits the
 * value at once. Most getters re-read the preference and use the cached field as fallback, so a
 * value written through another handle on the same preferences is picked up. Three phone-number
 * slots, indexed 0 to 2, each carry an SMS sent flag and an SMS delivered flag. Two feature
 * licence flags are stored as strings passed through the cipher helper, and the usage counters for
 * those features are capped at 5.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.accounts.Account;
import android.content.SharedPreferences;

public class SettingsStore {
	
	/**
	 * Built once in the constructor from CIPHER_KEY, the package name and the version; the licence
	 * flag strings are passed through its a on write and its b on read, with the preference name
	 * as second argument.
	 */
	private c.b.a.b.a.a_2 cipher;
	
	private static final byte[] CIPHER_KEY = { 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Sets the number of phone slots, so slot keys run from "Phone Number 0" to "Phone Number 2";
	 * the array size, the loops and the index checks all use it.
	 */
	private final static int PHONE_NUMBER_COUNT = 3;
	/**
	 * One entry per slot; entries are created only in the constructor, and getPhoneNumber
	 * refreshes an entry from preferences before returning it.
	 */
	private PhoneNumber[] phoneNumbers;
	
	/**
	 * Holds one number string; getNumber maps a null to an empty string, so indexOfPhone can call
	 * equals on the result without a null check.
	 */
	class PhoneNumber {
		private String number;

		PhoneNumber() {
			number = new String();
		}

		String getNumber() {
			if (number == null) {
				return "";
			} else {
				return number;
			}
		}

		/**
		 * Stores a fresh copy of the given string, or null as is; a later getNumber turns that
		 * null into an empty string.
		 */
		void setNumber(String number) {
			if (number == null) {
				this.number = null;
			} else {
				this.number = new String(number);
			}
		}
	}

	private double alarmPoint;
	private double accelerometerMax;
	private float latitude;
	private float longitude;
	private long locationTime;
	private boolean herePlaces;
	private float herePlacesSearchLatitude;
	private float herePlacesSearchLongitude;
	private boolean contactPlaces;
	private float contactPlacesSearchLatitude;
	private float contactPlacesSearchLongitude;
	private boolean filter;
	private String filterText;
	/**
	 * Remaining uses of the filter feature; the setter caps it at 5, and the getter reports 5 when
	 * the feature is licensed.
	 */
	private int filterCountLeft;
	private boolean gpsCenterOnOff;
	private int gpsCenterOnOffCountLeft;
	private boolean customPlaces;
	private float customPlacesSearchLatitude;
	private float customPlacesSearchLongitude;
	private float homeLatitude;
	private float homeLongitude;
	private float targetLatitude;
	private float targetLongitude;
	private GuardianAngelService.NavigationState navigationState;
	private String googleAccountName;
	private String googleAccountType;
	/**
	 * Null until both the stored name and type are non-empty or setGoogleAccount is called.
	 */
	private Account account;
	private boolean augmentedReality;
	private boolean perspective;
	private SharedPreferences prefs;

	/**
	 * Throws NullPointerException when the slot, given an index below PHONE_NUMBER_COUNT, has no
	 * entry; it writes nothing to preferences.
	 */
	public void verifyPhone(int nIndex, boolean boolSet) {
		if (nIndex < PHONE_NUMBER_COUNT && phoneNumbers[nIndex] == null) {
			throw new NullPointerException();
		}
	}
	
	/**
	 * Looks the number up with indexOfPhone, which re-reads every slot from preferences. On a
	 * match it commits the flag under a key built from the slot index, so slot 1 gives "SMS
	 * Delivered 1". It returns the index, or -1 when no slot matches, in which case nothing is
	 * written.
	 */
	public int markSmsDelivered(String phoneNumber, boolean boolSet) {
		int result = indexOfPhone(phoneNumber);
		if (result >= 0) {
			if (phoneNumbers[result] == null) {
				throw new NullPointerException();
			}
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putBoolean("SMS Delivered " + String.valueOf(result), boolSet);
			prefsPrivateEditor.commit();
		}
		return result;
	}

	/**
	 * Does the same write as markSmsDelivered but by slot index; an index of PHONE_NUMBER_COUNT or
	 * more is ignored.
	 */
	public void setSmsDelivered(int result, boolean boolSet) {
		if (result < PHONE_NUMBER_COUNT) {
			if (phoneNumbers[result] == null) {
				throw new NullPointerException();
			}
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putBoolean("SMS Delivered " + String.valueOf(result), boolSet);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * Mirrors markSmsDelivered but writes the "SMS Sent " key, so a slot's sent and delivered
	 * flags are kept separately.
	 */
	public int markSmsSent(String phoneNumber, boolean boolSet) {
		int result = indexOfPhone(phoneNumber);
		if (result >= 0) {
			if (phoneNumbers[result] == null) {
				throw new NullPointerException();
			}
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putBoolean("SMS Sent " + String.valueOf(result), boolSet);
			prefsPrivateEditor.commit();
		}
		return result;
	}
	
	/**
	 * Same write as markSmsSent by slot index; an index of PHONE_NUMBER_COUNT or more is ignored.
	 */
	public void setSmsSent(int result, boolean boolSet) {
		if (result < PHONE_NUMBER_COUNT) {
			if (phoneNumbers[result] == null) {
				throw new NullPointerException();
			}
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putBoolean("SMS Sent " + String.valueOf(result), boolSet);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * inPrefs must be non-null because every method reads or writes through it; the phone array is
	 * allocated before the loop fills it.
	 */
	public SettingsStore(SharedPreferences inPrefs, String packageName, String version) {
		
		this.cipher = new c.b.a.b.a.a_2(CIPHER_KEY, packageName, version);
		
		phoneNumbers = new PhoneNumber[PHONE_NUMBER_COUNT];
		prefs= inPrefs;

		// Each slot reads its own key, and a missing key gives an empty string, so after
		// construction every slot holds an entry.
		for (int nIndex = 0; nIndex < PHONE_NUMBER_COUNT; nIndex++) {
			phoneNumbers[nIndex] = new PhoneNumber();
			phoneNumbers[nIndex].setNumber(prefs.getString(
					"Phone Number " + String.valueOf(nIndex), ""));
		}

		alarmPoint = prefs.getFloat("Alarm Point", 5.0f);
		// The key is spelled "Accelometer Max" here and in getAccelerometerMax and
		// setAccelerometerMax; all three must stay identical or stored values will not be found.
		accelerometerMax = prefs.getFloat("Accelometer Max", 0.0f);
		// This default pair is reused for every coordinate key below, so an unset home, target or
		// search position starts at the same point as the current location.
		latitude = prefs.getFloat("Latitude", 62.242657f);
		longitude = prefs.getFloat("Longitude", 25.747524f);
		locationTime = prefs.getLong("Location Time", 0);
		prefs.getBoolean("Facebook Updates", false);
		prefs.getBoolean("Facebook Places", true);
		prefs.getString("Facebook Access Token", null);
		prefs.getLong("Facebook Access Expires", 0L);
		prefs.getFloat("Facebook Places Search Latitude", 62.242657f);
		prefs.getFloat("Facebook Places Search Longitude", 25.747524f);
		prefs.getBoolean("Google Places", true);
		prefs.getFloat("Google Places Search Latitude", 62.242657f);
		prefs.getFloat("Google Places Search Longitude", 25.747524f);
		herePlaces = prefs.getBoolean("Here Places", true);
		herePlacesSearchLatitude = prefs.getFloat(
				"Here Places Search Latitude", 62.242657f);
		herePlacesSearchLongitude = prefs.getFloat(
				"Here Places Search Longitude", 25.747524f);
		contactPlaces = prefs.getBoolean("Contact Places", false);
		contactPlacesSearchLatitude = prefs.getFloat(
				"Contact Places Search Latitude", 62.242657f);
		contactPlacesSearchLongitude = prefs.getFloat(
				"Contact Places Search Longitude", 25.747524f);
		filter = prefs.getBoolean("IsFilter", false);
		filterText = prefs.getString("Filter Text", "");
		filterCountLeft = prefs.getInt("Filter Count Left", 5);
		gpsCenterOnOff = prefs.getBoolean("IsGPSCenterOnOff", true);
		gpsCenterOnOffCountLeft = prefs.getInt("GPSCenterOnOff Count Left", 5);
		customPlaces = prefs.getBoolean("Custom Places", false);
		customPlacesSearchLatitude = prefs.getFloat(
				"Custom Places Search Latitude", 62.242657f);
		customPlacesSearchLongitude = prefs.getFloat(
				"Custom Places Search Longitude", 25.747524f);
		homeLatitude = prefs.getFloat("Home Latitude", 62.242657f);
		homeLongitude = prefs.getFloat("Home Longitude", 25.747524f);
		targetLatitude = prefs.getFloat("Target Latitude", 62.242657f);
		targetLongitude = prefs.getFloat("Target Longitude", 25.747524f);
		navigationState = GuardianAngelService.toNavigationState(prefs.getInt(
				"Navigation State", 0));
		googleAccountName = prefs.getString("Google Account Name", "");
		googleAccountType = prefs.getString("Google Account Type", "");
		// An account is built only when both name and type are non-empty; otherwise account stays
		// null.
		if ((googleAccountName.length() > 0)
				&& (googleAccountType.length() > 0)) {
			account = new Account(googleAccountName, googleAccountType);
		}
		prefs.getString("Google Auth Token", "");
		// The key "IsAigmentedReality" matches the spelling in isAugmentedReality and
		// setAugmentedReality; keep all three identical.
		augmentedReality = prefs.getBoolean("IsAigmentedReality", false);
		perspective = prefs.getBoolean("IsPerspective", false);
	}

	/**
	 * Returns the lowest slot whose stored number equals phoneNumber exactly, or -1 when none
	 * does. A null phoneNumber never matches, because equals(null) is false. An empty phoneNumber
	 * matches the first empty slot, so with slots "", "123", "" it returns 0.
	 */
	int indexOfPhone(String phoneNumber) {
		for (int nIndex = 0; nIndex < PHONE_NUMBER_COUNT; nIndex++) {
			if (getPhoneNumber(nIndex).equals(phoneNumber)) {
				return nIndex;
			}
		}
		return -1;
	}

	/**
	 * Reloads the slot from preferences before returning it, so the cached entry follows writes
	 * made through another handle; an index of PHONE_NUMBER_COUNT or more returns an empty string.
	 */
	public String getPhoneNumber(int nIndex) {
		if (nIndex < PHONE_NUMBER_COUNT) {
			phoneNumbers[nIndex].setNumber(prefs.getString(
					"Phone Number " + String.valueOf(nIndex), ""));
			return phoneNumbers[nIndex].getNumber();
		}
		return "";
	}
	
	/**
	 * Like most getters here, re-reads the preference, falls back to the cached field when the key
	 * is absent, and stores the result back into the field.
	 */
	public float getTargetLatitude() {
		targetLatitude = prefs.getFloat("Target Latitude", targetLatitude);
		return targetLatitude;
	}

	public float getTargetLongitude() {
		targetLongitude = prefs.getFloat("Target Longitude", targetLongitude);
		return targetLongitude;
	}

	/**
	 * SharedPreferences has no double type, so the value is narrowed to float when stored. The
	 * field keeps the full double until the next getAccelerometerMax reloads the float.
	 */
	public void setAccelerometerMax(double d) {
		accelerometerMax = d;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Accelometer Max",
					(float) accelerometerMax);
			prefsPrivateEditor.commit();
		}
	}
	public void setContactPlaces(boolean bContactPlaces) {
		this.contactPlaces = bContactPlaces;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putBoolean("Contact Places", this.contactPlaces);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * The double is cast to float before it is cached and stored, so the field and the preference
	 * hold the same rounded value.
	 */
	public void setContactPlacesSearchLatitude(double contactPlacesSearchLatitude) {
		this.contactPlacesSearchLatitude = (float) contactPlacesSearchLatitude;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Contact Places Search Latitude",
					this.contactPlacesSearchLatitude);
			prefsPrivateEditor.commit();
		}
	}

	public void setContactPlacesSearchLongitude(double contactPlacesSearchLongitude) {
		this.contactPlacesSearchLongitude = (float) contactPlacesSearchLongitude;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Contact Places Search Longitude",
					this.contactPlacesSearchLongitude);
			prefsPrivateEditor.commit();
		}
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putString("Filter Text", this.filterText);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * Caps the count at 5 before caching and committing: 8 is stored as 5, while 3 or a negative
	 * value is stored unchanged. So getFilterCountLeft never sees a value above 5 that came from
	 * this setter.
	 */
	public void setFilterCountLeft(int filterCountLeft) {
		if (filterCountLeft > 5){
			this.filterCountLeft = 5;
		} else {
			this.filterCountLeft = filterCountLeft;
		}
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putInt("Filter Count Left", this.filterCountLeft);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * Uses the same cap of 5 as setFilterCountLeft, for the GPSCenterOnOff counter.
	 */
	public void setGpsCenterOnOffCountLeft(int gpsCenterOnOffCountLeft) {
		if (gpsCenterOnOffCountLeft > 5){
			this.gpsCenterOnOffCountLeft = 5;
		} else {
			this.gpsCenterOnOffCountLeft = gpsCenterOnOffCountLeft;
		}
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putInt("GPSCenterOnOff Count Left", this.gpsCenterOnOffCountLeft);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * googleAccount must be non-null because its name and type are read directly; both keys are
	 * written in a single commit, so they change together.
	 */
	public void setGoogleAccount(Account googleAccount) {
		this.account = googleAccount;
		googleAccountName = this.account.name;
		googleAccountType = this.account.type;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putString("Google Account Name",
					this.account.name);
			prefsPrivateEditor.putString("Google Account Type",
					this.account.type);
			prefsPrivateEditor.commit();
		}
	}

	public void setHerePlaces(boolean herePlaces) {
		this.herePlaces = herePlaces;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putBoolean("Here Places", this.herePlaces);
			prefsPrivateEditor.commit();
		}
	}

	public void setHerePlacesSearchLatitude(double herePlacesSearchLatitude) {
		this.herePlacesSearchLatitude = (float) herePlacesSearchLatitude;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Here Places Search Latitude",
					this.herePlacesSearchLatitude);
			prefsPrivateEditor.commit();
		}
	}
	public void setHerePlacesSearchLongitude(double herePlacesSearchLongitude) {
		this.herePlacesSearchLongitude = (float) herePlacesSearchLongitude;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Here Places Search Longitude",
					this.herePlacesSearchLongitude);
			prefsPrivateEditor.commit();
		}
	}

	public void setHomeLatitude(double homeLatitude) {
		this.homeLatitude = (float) homeLatitude;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Home Latitude", this.homeLatitude);
			prefsPrivateEditor.commit();
		}
	}

	public void setHomeLongitude(double homeLongitude) {
		this.homeLongitude = (float) homeLongitude;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Home Longitude", this.homeLongitude);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * Puts the argument rather than the field, which holds the same value at this point.
	 */
	public void setAugmentedReality(boolean bAugmentedReality) {
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		this.augmentedReality = bAugmentedReality;
		prefsPrivateEditor.putBoolean("IsAigmentedReality",
				bAugmentedReality);
		prefsPrivateEditor.commit();
	}
	
	public void setFilter(boolean bfilter) {
		this.filter = bfilter;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putBoolean("IsFilter", this.filter);
			prefsPrivateEditor.commit();
		}
	}

	// The licence flag is stored obfuscated, keyed by its preference name.
	public void setFilterLicenced(boolean bFilterLicenced) {
		{
			// The flag's text form, "true" or "false", is passed with the preference name to
			// cipher.a, and the returned string is stored. No field caches it, so isFilterLicenced
			// reads the preference on every call.
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putString("IsFilterLicenced", 
					cipher.a(new Boolean(bFilterLicenced).toString(), "IsFilterLicenced"));
			prefsPrivateEditor.commit();
		}
	}

	public void setGpsCenterOnOff(boolean bGPSCenterOnOff) {
		this.gpsCenterOnOff = bGPSCenterOnOff;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putBoolean("IsGPSCenterOnOff",
					this.gpsCenterOnOff);
			prefsPrivateEditor.commit();
		}
	}

	public void setGpsCenterOnOffLicenced(boolean bGPSCenterOnOffLicenced) {
		{
			// Same scheme as setFilterLicenced, keyed by "IsGPSCenterOnOffLicenced", and read back
			// by isGpsCenterOnOffLicenced.
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putString("IsGPSCenterOnOffLicenced", 
					cipher.a(new Boolean(bGPSCenterOnOffLicenced).toString(), "IsGPSCenterOnOffLicenced"));
			prefsPrivateEditor.commit();
		}
	}

	public void setPerspective(boolean bPerspective) {
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		this.perspective = bPerspective;
		prefsPrivateEditor.putBoolean("IsPerspective",
				bPerspective);
		prefsPrivateEditor.commit();
	}

	/**
	 * Unlike most getters, falls back to the fixed default 5.0 rather than the field. The value is
	 * widened from float, so a stored 5.1f returns about 5.099999904632568.
	 */
	public double getAlarmPoint() {
		alarmPoint = prefs.getFloat("Alarm Point", 5.0f);
		return alarmPoint;
	}

	public void setLatitude(double d) {
		latitude = (float) d;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Latitude", latitude);
			prefsPrivateEditor.commit();
		}
	}

	public double getAccelerometerMax() {
		accelerometerMax = prefs.getFloat("Accelometer Max", 0.0f);
		return accelerometerMax;
	}

	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putLong("Location Time", this.locationTime);
			prefsPrivateEditor.commit();
		}
	}

	public boolean isContactPlaces() {
		contactPlaces = prefs.getBoolean("Contact Places", contactPlaces);
		return contactPlaces;
	}

	public void setLongitude(double d) {
		longitude = (float) d;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Longitude", longitude);
			prefsPrivateEditor.commit();
		}
	}

	public float getContactPlacesSearchLatitude() {
		contactPlacesSearchLatitude = prefs.getFloat(
				"Contact Places Search Latitude", contactPlacesSearchLatitude);
		return contactPlacesSearchLatitude;
	}

	/**
	 * Stored as the enum ordinal, so reordering or inserting NavigationState constants changes the
	 * meaning of values already saved; a null argument throws when ordinal is called.
	 */
	public void setNavigationState(GuardianAngelService.NavigationState eNavigationState) {
		navigationState = eNavigationState;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putInt("Navigation State", navigationState.ordinal());
			prefsPrivateEditor.commit();
		}
	}

	public float getContactPlacesSearchLongitude() {
		contactPlacesSearchLongitude = prefs.getFloat(
				"Contact Places Search Longitude", contactPlacesSearchLongitude);
		return contactPlacesSearchLongitude;
	}

	public String getFilterText() {
		filterText = prefs.getString("Filter Text", filterText);
		return filterText;
	}

	/**
	 * A licensed filter reports 5. Otherwise the stored count is returned, with any value above 5
	 * mapped to -1: stored 3 gives 3 and stored 6 gives -1. The result is cached in
	 * filterCountLeft, which serves as fallback for the next read.
	 */
	public int getFilterCountLeft() {
		if(isFilterLicenced()){
			filterCountLeft = 5;
		} else {
			filterCountLeft = prefs.getInt("Filter Count Left", filterCountLeft);
			if(filterCountLeft > 5) filterCountLeft = -1;
		}
		return filterCountLeft;
	}

	public void setTargetLatitude(double d) {
		targetLatitude = (float) d;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Target Latitude", targetLatitude);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * Follows the same rules as getFilterCountLeft, using the GPSCenterOnOff licence and count.
	 */
	public int getGpsCenterOnOffCountLeft() {
		if(isGpsCenterOnOffLicenced()){
			gpsCenterOnOffCountLeft = 5;
		} else {
			gpsCenterOnOffCountLeft = prefs.getInt("GPSCenterOnOff Count Left", gpsCenterOnOffCountLeft);
			if(gpsCenterOnOffCountLeft > 5) gpsCenterOnOffCountLeft = -1;
		}
		return gpsCenterOnOffCountLeft;
	}

	public void setTargetLongitude(double d) {
		targetLongitude = (float) d;
		{
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putFloat("Target Longitude", targetLongitude);
			prefsPrivateEditor.commit();
		}
	}

	/**
	 * Reloads name and type with the cached strings as fallback, and rebuilds the account only
	 * when both are non-empty; if either is empty, the previously cached account, possibly null,
	 * is returned.
	 */
	public Account getGoogleAccount() {
		googleAccountName = prefs.getString("Google Account Name",
				googleAccountName);
		googleAccountType = prefs.getString("Google Account Type",
				googleAccountType);
		if ((googleAccountName.length() > 0)
				&& (googleAccountType.length() > 0)) {
			account = new Account(googleAccountName, googleAccountType);
		}
		return account;
	}

	/**
	 * No field backs this flag; it is read straight from preferences with true as default,
	 * matching the constructor's default.
	 */
	public boolean isFacebookPlaces() {
		return prefs.getBoolean("Facebook Places", true);
	}

	public void setFacebookPlaces(boolean facebookPlaces) {
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		prefsPrivateEditor.putBoolean("Facebook Places", facebookPlaces);
		prefsPrivateEditor.commit();
	}

	public boolean isHerePlaces() {
		herePlaces = prefs.getBoolean("Here Places", herePlaces);
		return herePlaces;
	}
	
	public float getHerePlacesSearchLatitude() {
		herePlacesSearchLatitude = prefs.getFloat(
				"Here Places Search Latitude", herePlacesSearchLatitude);
		return herePlacesSearchLatitude;
	}

	public float getHerePlacesSearchLongitude() {
		herePlacesSearchLongitude = prefs.getFloat(
				"Here Places Search Longitude", herePlacesSearchLongitude);
		return herePlacesSearchLongitude;
	}

	public float getHomeLatitude() {
		homeLatitude = prefs.getFloat("Home Latitude",
				homeLatitude);
		return homeLatitude;
	}

	public float getHomeLongitude() {
		homeLongitude = prefs.getFloat("Home Longitude",
				homeLongitude);
		return homeLongitude;
	}

	/**
	 * Falls back to the fixed false rather than the cached field, as isPerspective does.
	 */
	public boolean isAugmentedReality() {
		augmentedReality = prefs.getBoolean("IsAigmentedReality", false);
		return augmentedReality;
	}

	public boolean isFilter() {
		filter = prefs.getBoolean("IsFilter", filter);
		return filter;
	}

	/**
	 * The default "false" and a stored plain "false" both return false before cipher.b is called.
	 * Any other string is passed with the preference name to cipher.b and counts as licensed only
	 * if the result equals "true". A b_2 exception from that call also gives false.
	 */
	public boolean isFilterLicenced() {
		GuardianAngelService.DeliveryType deliveryType = GuardianAngelService.deliveryType;
		try {
			String encryptedResult = prefs.getString("IsFilterLicenced", "false");			
			if(encryptedResult.equals("false"))return false;
			
			return cipher.b(encryptedResult, "IsFilterLicenced").equals("true");
		} catch(c.b.a.b.a.b_2 ee) {
			return false;
		}
	}

	/**
	 * Returns true when the filter is licensed or when the stored count is between 1 and 5
	 * inclusive. A missing key counts as 5, so a fresh store is enabled. A count of 1 enables the
	 * filter, while 0 or -1 does not.
	 */
	public boolean isFilterEnabled() {
		int countLeft = prefs.getInt("Filter Count Left", 5);
		return isFilterLicenced() || (countLeft <= 5 && countLeft >= 1);
	}

	public boolean isGpsCenterOnOff() {
		gpsCenterOnOff = prefs.getBoolean("IsGPSCenterOnOff", gpsCenterOnOff);
		return gpsCenterOnOff;
	}

	/**
	 * Applies the same decoding rules as isFilterLicenced to the "IsGPSCenterOnOffLicenced"
	 * string.
	 */
	public boolean isGpsCenterOnOffLicenced() {
		GuardianAngelService.DeliveryType deliveryType = GuardianAngelService.deliveryType;
		try {
			String encryptedResult = prefs.getString("IsGPSCenterOnOffLicenced", "false");			
			if(encryptedResult.equals("false"))return false;
			
			return cipher.b(encryptedResult, "IsGPSCenterOnOffLicenced").equals("true");
		} catch(c.b.a.b.a.b_2 ee) {
			return false;
		}
	}

	/**
	 * Applies the same rule as isFilterEnabled to the GPSCenterOnOff licence and count.
	 */
	public boolean isGpsCenterOnOffEnabled() {
		int countLeft = prefs.getInt("GPSCenterOnOff Count Left", 5);
		return isGpsCenterOnOffLicenced() || (countLeft <= 5 && countLeft >= 1);
	}

	public boolean isPerspective() {
		perspective = prefs.getBoolean("IsPerspective", false);
		return perspective;
	}

	public float getLatitude() {
		latitude = prefs.getFloat("Latitude", latitude);
		return latitude;
	}

	/**
	 * Returns the value written by setLocationTime, or 0 if no value was ever stored or loaded.
	 */
	public long getLocationTime() {
		locationTime = prefs.getLong("Location Time", locationTime);
		return locationTime;
	}

	public float getLongitude() {
		longitude = prefs.getFloat("Longitude", longitude);
		return longitude;
	}

	/**
	 * Unknown or missing stored values are passed to toNavigationState as given; a missing key
	 * passes 0.
	 */
	public GuardianAngelService.NavigationState getNavigationState() {
		// The result also replaces the cached navigationState field.
		navigationState = GuardianAngelService.toNavigationState(prefs.getInt("Navigation State", 0));
		return navigationState;
	}
}
