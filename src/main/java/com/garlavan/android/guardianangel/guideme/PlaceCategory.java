/*
 * Holds a fixed set of place categories as private constants and exposes only their display
 * titles, as one static array collected when the class loads. Each constant is built from a title,
 * a key and a category group, but each instance keeps just the title, so getKeys is the only
 * public result.
 */
package com.garlavan.android.guardianangel.guideme;

/**
 * Place category definitions
 *
 */
public final class PlaceCategory
{
   private static final PlaceCategory AIRPORT = new PlaceCategory("Airport", "airport", "Airport"); // Airport
   private static final PlaceCategory PORT = new PlaceCategory("Port", "port", "Port"); // Port
   private static final PlaceCategory HARBOUR = new PlaceCategory("Harbour","harbour", "Harbour"); // Harbour
   
   private static final PlaceCategory AMUSEMENT = new PlaceCategory("Amusement","amusement",  "Arts/Entertainment/Nightlife");
   private static final PlaceCategory AQUARIUM = new PlaceCategory("Aquarium", "aquarium", ""); // Aquarium
   private static final PlaceCategory ART = new PlaceCategory("Art", "art", "Arts/Entertainment/Nightlife");
   private static final PlaceCategory MUSEUM = new PlaceCategory("Museum", "Museum", "Museum/Art Gallery");
   private static final PlaceCategory ARTIST = new PlaceCategory("Artist", "Artist", "Artist");
   private static final PlaceCategory BANK = new PlaceCategory("Bank", "bank", "Bank/Financial Services"); // Bank
   private static final PlaceCategory BEAUTY = new PlaceCategory("Beauty", "beauty", "Beauty"); // Beauty
   private static final PlaceCategory DOCTOR = new PlaceCategory("Doctor", "doctor", "Doctor"); // Doctor
   private static final PlaceCategory HEALTH = new PlaceCategory("Health", "health", "Health/Medical/Pharmacy"); // Health
   private static final PlaceCategory MEDICAL = new PlaceCategory("Medical", "Medical", "Health/Medical/Pharmacy"); // Medical
   private static final PlaceCategory PHARMACY = new PlaceCategory("Pharmacy", "Pharmacy", "Health/Medical/Pharmacy"); // Pharmacy
   private static final PlaceCategory HOSPITAL = new PlaceCategory("Hospital", "Hospital", "Hospital/Clinic"); // Hospital
   private static final PlaceCategory CLINIC = new PlaceCategory("Clinic", "Clinic", "Hospital/Clinic"); // Hospital/Clinic
   private static final PlaceCategory RESTAURANT = new PlaceCategory("Restaurant", "Restaurant", "Restaurant/Cafe"); // Restaurant
   private static final PlaceCategory CAFE = new PlaceCategory("Cafe", "Cafe", "Restaurant/Cafe");
   private static final PlaceCategory BAKERY = new PlaceCategory("Bakery", "bakery", ""); // Bakery
   private static final PlaceCategory BAR = new PlaceCategory("Bar", "bar", "Bar"); // Bar
   /**
    * This must come after the constants above because static initializers run in textual order;
    * placed earlier, it would read title through null references and throw. The 20 titles follow
    * declaration order, except that Artist comes before Museum.
    */
   private static final String[] keys = new String[] {AIRPORT.title, PORT.title, HARBOUR.title, AMUSEMENT.title,
       AQUARIUM.title, ART.title, ARTIST.title, MUSEUM.title, BANK.title, BEAUTY.title, DOCTOR.title, HEALTH.title, MEDICAL.title, PHARMACY.title,
           HOSPITAL.title, CLINIC.title, RESTAURANT.title, CAFE.title, BAKERY.title, BAR.title};

   /**
    * This is the only per-instance state, and the keys initializer reads it directly.
    */
   private String title;

   public PlaceCategory(String title, String key, String category)
   {
      this.title = title;
   }

   /**
    * Returns the shared array itself rather than a copy, so every caller gets the same instance
    * and a write into it changes what later calls return.
    */
   public final static String[] getKeys()
   {
      return keys;
   }
}
