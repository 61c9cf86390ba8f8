/*
 * Lists the markers from GuideMeActivity.getSortedMarkers(true) through an ArrayAdapter that
 * renders each as a row with icon, name, category, first address line and distance. A row's
 * details button opens PlaceDetailsActivity for a result, passing the place id. When that screen
 * returns RESULT_OK, this activity also finishes with RESULT_OK, carrying the chosen place in a
 * "Place" extra. The adapter and the click handlers share the places list, and selectedPlace links
 * each outgoing request to its result.
 */
package com.garlavan.android.guardianangel.guideme;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavan.android.guardianangel.guardianangelservice.ParcelableString;
import com.garlavan.android.guardianangel.guardianangelservice.Place;

import java.util.ArrayList;

public class PlacesListActivity extends ListActivity
{
   private ArrayList<GuideMeActivity.MapMarker> places = null;
   private ListAdapter adapter = null;
   private Place selectedPlace = null;
   
   /**
    * Records the place before starting the details screen, because onActivityResult reads
    * selectedPlace, not the returned intent, to know which place was chosen; request code 3 pairs
    * the request with its result.
    */
   static void openPlaceDetails(PlacesListActivity activity, Place place)
   {
      activity.selectedPlace = place;
      Intent intent = new Intent(activity, PlaceDetailsActivity.class);
      Bundle extras = new Bundle();
      extras.putParcelable("PARCELABLESTRING", new ParcelableString(activity.selectedPlace.getId()) );
      intent.putExtras(extras);
      activity.startActivityForResult(intent, 3);
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode)
      {
         case 3:
            // A RESULT_CANCELED return, such as from the up arrow or back, leaves this list open.
            if (resultCode == RESULT_OK)
            {
               Place place = selectedPlace;
               
               if (place != null)
               {
                  Intent intent = new Intent();
                  setResult(RESULT_OK, intent);
                  Bundle bundle = new Bundle();
                  bundle.putParcelable("Place", place);
                  intent.putExtras(bundle);
                  finish();
               }
            }
            break;
      }

   }

   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
         actionBar.setHomeButtonEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);
      }
      
      // A null result is replaced with an empty list, so the adapter, which reads this same list,
      // shows an empty screen.
      places = GuideMeActivity.getSortedMarkers(true);
      if (places == null)
         places = new ArrayList<GuideMeActivity.MapMarker>();

      adapter = new PlaceListAdapter(this, R.layout.placeslist);
      setListAdapter(adapter);
   }

   /**
    * Tapping a row itself does nothing; details open only through the row's button.
    */
   @Override
   public void onListItemClick(ListView l, View v, int position, long id)
   {
   }
   
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
      case android.R.id.home:
         // app icon in action bar clicked; close this screen
         finish();
         return true;
      default:
         return super.onOptionsItemSelected(item);
      }
   }
   
   @Override
   protected void onPause() {
      super.onPause();
   }
   
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
   }

   private class PlaceListAdapter extends ArrayAdapter<GuideMeActivity.MapMarker>
   {

      /**
       * Hands the outer places list to ArrayAdapter, so the row count and getView read the same
       * list. getView inflates placerow itself rather than the layout passed here.
       */
      public PlaceListAdapter(Context context, int textViewResourceId)
      {
         super(context, textViewResourceId, places);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // A recycled row may be passed in, so every field below must be set on each call, or it
         // would keep the previous row's values.
         View v = convertView;
         if (v == null)
         {
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.placerow, null);
         }

         GuideMeActivity.MapMarker marker = places.get(position);
         Place place = marker.getPlace();
         
         if (place != null)
         {
            ImageView icon = (ImageView)v.findViewById(R.id.placeRowIcon);
            
            Bitmap img = place.getIcon();
            if (img != null)
               icon.setImageBitmap(img);
            else
            {
               // origin ordinal: 1 = phone contact, 2 = custom place
               int origin = place.getOrigin().ordinal();
               int originIconResId = 0;
               switch (origin)
               {
               case 1:
                  originIconResId = R.drawable.contact;
                  break;
               case 2:
                  originIconResId = R.drawable.custom;
                  break;
               default:
                  break;
                  
               }
               // Ordinal 0 and unknown origins have no fallback drawable here, so the row shows none.
               if (originIconResId != 0) {
                  icon.setImageResource(originIconResId);
               } else {
                  // Clearing is needed because convertView may be a recycled row still showing an
                  // earlier place's image.
                  icon.setImageDrawable(null);
               }
            }
            
            TextView title = (TextView)v.findViewById(R.id.placeRowName);
            String name = place.getName();
            if (name != null)
               title.setText(name);
            else
               title.setText("");
            TextView category = (TextView)v.findViewById(R.id.placeRowCategory);
            String label = place.getCategory();
            if (label != null)
               category.setText(label);
            else
               category.setText("");
            TextView vicinity = (TextView)v.findViewById(R.id.placeRowAddress);
            Address address = place.getAddress();
            // Only the first address line is shown, and a null line gives empty text.
            label = address.getAddressLine(0);
            vicinity.setText(label);
            TextView distance = (TextView)v.findViewById(R.id.placeRowDistance);
            // Distance is rounded to whole metres, so 87.4 becomes "87 m".
            distance.setText(String.format("%.0f m", marker.getDistanceToUser()));
            ImageButton button = (ImageButton)v.findViewById(R.id.placeRowDetails);
            // The id travels on the button's tag and is resolved against places at click time; an
            // id no longer found there opens nothing.
            button.setTag(place.getId());
            button.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View view)
               {
                  try
                  {
                     String placeId = (String)view.getTag();
                     Place place = GuideMeActivity.MapMarker.findPlaceById(places, placeId);
                     if (place != null)
                     {
                        openPlaceDetails(PlacesListActivity.this, place);
                     }
                  } catch (android.content.ActivityNotFoundException ex)
                  {
                  }
               }

            });
         }
         return v;
      }
   }

}
