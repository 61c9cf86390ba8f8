/*
 * Shows the details of one place chosen elsewhere. onCreate reads a place id from the
 * "PARCELABLESTRING" extra, resolves it among the markers from
 * GuideMeActivity.getSortedMarkers(false), and fills the layout from that marker's Place; if any
 * step yields null, it finishes at once. The image comes from the place's picture, else its icon,
 * else a drawable chosen by origin, and a background task fetches the picture when a URL is known.
 * Buttons open a contact or map, dial, or browse, each disabling itself when no app handles the
 * intent. The guide button sets resultOk and finishes, and onPause turns that flag into RESULT_OK
 * or RESULT_CANCELED.
 */
package com.garlavan.android.guardianangel.guideme;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavan.android.guardianangel.guardianangelservice.ParcelableString;
import com.garlavan.android.guardianangel.guardianangelservice.Place;
import com.garlavan.android.guardianangel.guardianangelservice.PlaceSearcher;

import java.util.ArrayList;

public class PlaceDetailsActivity extends Activity {
	ImageView placeIcon;
	private ImageButton browseButton;
	private ImageButton communityButton;
	private String contactKey;
	private String mapUri;
	private TextView addressView;
	private TextView categoryView;
	private TextView descView;
	private TextView distanceView;
	private boolean resultOk;
	private TextView websiteView;
	private ImageButton guideButton;
	private ImageButton callButton;
	private TextView phoneView;
    
    /**
     * This is static so LoadPlacePictureTask can hand it to the loader off the UI thread. It holds
     * the application context rather than the activity and is set at the start of every onCreate.
     */
    private static Context appContext;

    
	 /**
	  * Fetches a thumbnail for one place in the background, stores it on that Place through
	  * setPicture, then shows it in placeIcon.
	  */
	 class LoadPlacePictureTask extends AsyncTask<Place, Void, Place>
	 {

		@Override
		protected Place doInBackground( Place... params )
		{
			Place place = params[0];

			try
			{

				place.setPicture( PlaceSearcher.loadThumbnail( appContext, place.getPictureUrl( ), false,
						place.getOrigin( ) ) );

				return place;

			} catch( Exception e )
			{
				Log.e( "PlaceDetailsActivity", "LoadPlacePictureTask  doInBackground"
						+ place.toString( ), e );
			}

			// Any exception while loading ends here with null, which onPostExecute treats as
			// nothing to show, so the current image stays.
			return null;
		}

		@Override
		protected void onPostExecute( Place place )
		{
			if( place != null )
			{
				final Bitmap img = place.getPicture();
				
				runOnUiThread( new Runnable( )
				{
					public void run( )
					{

						 if ( img != null )
				            {
				                placeIcon.setImageBitmap( img );
				            }						
					}
				});		
          }
			
		}

	 }
	 
	 
	
	/**
	 * Setting resultOk before finish matters because onPause, which runs as the activity finishes,
	 * rewrites the result from that flag and would otherwise report RESULT_CANCELED.
	 */
	static void finishWithResult(PlaceDetailsActivity activity)
	{
		activity.resultOk = true;
		Intent intent = new Intent();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	/**
	 * Opens the phone contact whose key is given in tmp. Only a key with exactly one colon, such
	 * as "42:x", supplies an id: its first part, 42, is parsed in base 10 and appended to the
	 * contacts content URI for a VIEW intent. If no app can show the contact, the community button
	 * is disabled.
	 */
	public void openContact(String tmp)
	{
		try
		{
			Uri contacturi;
			contacturi = ContactsContract.Contacts.CONTENT_URI;
			String[] tmpArray;
			tmpArray = tmp.split(":");
			tmp = new String();
			if(tmpArray.length == 2)
			{
				tmp = new String(tmpArray[0]);
			}
			long rawContactId = Long.parseLong(tmp, 10);
			final Uri rawcontactcontacturi = ContentUris.withAppendedId( contacturi, rawContactId);
			Intent intent = new Intent(Intent.ACTION_VIEW, rawcontactcontacturi);
			startActivity(intent);
		}
		catch (android.content.ActivityNotFoundException ex)
		{
			communityButton.setEnabled(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stays true unless a place is found. In that case the screen is built and the flag
		// cleared; otherwise the activity closes at the end of onCreate.
		boolean shouldFinish = true;
		appContext = getApplicationContext();
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Reset so a new instance reports RESULT_CANCELED from onPause until the guide button is
		// pressed.
		resultOk = false;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String placeId = null;
		Place selectedPlace = null;
		GuideMeActivity.MapMarker placeMarker = null;
		if (extras != null)
		{
			ParcelableString p = extras.getParcelable("PARCELABLESTRING");
			if (p != null)
			{
				placeId = p.getValue();
			}
		}
		if (placeId != null)
		{
			// An id not found among the markers leaves placeMarker null, so the screen finishes
			// without showing anything.
			ArrayList<GuideMeActivity.MapMarker> places = GuideMeActivity.getSortedMarkers(false);
			placeMarker = GuideMeActivity.MapMarker.findMarkerById(places,placeId);
			
			if (placeMarker != null)
			{
				selectedPlace = placeMarker.getPlace(); 
			}
		}
		if (selectedPlace != null)
		{
			shouldFinish = false;
			setContentView(R.layout.placedetails);
			placeIcon = (ImageView)findViewById(R.id.placeIcon);
			
			        // The picture wins over the icon. Only when no picture is cached is the icon
			        // or origin drawable shown, and if a picture URL exists, a load is started
			        // that later replaces it.
			        Bitmap img = selectedPlace.getPicture();
			        if ( img!= null )
			        {		        
			           placeIcon.setImageBitmap( img );
			        }
			        else
			        {
			        	img = selectedPlace.getIcon();
			        	if (img != null)
				        	placeIcon.setImageBitmap(img);
			        	else
			        	{
			        		// origin ordinal: 0 = here place, 1 = phone contact, 2 = custom place
			        		int origin = selectedPlace.getOrigin().ordinal();
			        		int originIconResId = 0;
			        		switch (origin)
			        		{
			        		 
			        		case 0:
			        			originIconResId = R.drawable.here; 
			        			placeIcon.setImageResource(originIconResId);
			        			break;
			        		case 1:
			        			originIconResId = R.drawable.contact;
			        			placeIcon.setImageResource(originIconResId);
			        			break;
			        		case 2:
			        			originIconResId = R.drawable.custom;
			        			placeIcon.setImageResource(originIconResId);
			        			break;
			        		default:
			        			break;
			        		 
			        		}
			        	}
			        	
			        	// A null or empty URL skips the fetch, leaving the icon or origin drawable
			        	// in place.
			        	if( selectedPlace.getPictureUrl( ) != null && selectedPlace.getPictureUrl( ).isEmpty( ) == false )
			        	{
			        		new LoadPlacePictureTask( ).execute( selectedPlace );
			        	}  	
			        }
			 
			String name = selectedPlace.getName();
			
			if (name != null)
			{
				if (actionBar != null)
					actionBar.setTitle(name);
			}
				
			categoryView = (TextView)findViewById(R.id.placeCategory);
			String category = selectedPlace.getCategory();
			if (category != null)
				categoryView.setText(category);
			else
				categoryView.setText("");
			
			distanceView = (TextView)findViewById(R.id.placeDistance);
			// placeMarker is non-null here because selectedPlace came from it. The format rounds
			// to whole metres, so 123.6 becomes "124 m".
			distanceView.setText(String.format("%.0f m", placeMarker.getDistanceToUser()));
						
			descView = (TextView)findViewById(R.id.placeDesc);
			String desc = selectedPlace.getDescription();
			
			if (desc != null)
				descView.setText(desc);
			else
				descView.setText("");
				
			addressView = (TextView)findViewById(R.id.placeAddress);
			
				String addr = "";
				Address address = selectedPlace.getAddress();
				String a = address.getAddressLine(0);
				if (a != null)
					addr = addr + a;
				a = address.getPostalCode();
				if (a != null)
					addr = addr + " " + a;
				a = address.getAddressLine(1);
				if (a != null)
					addr = addr + " " + a;
				a = address.getAddressLine(2);
				if (a != null)
					addr = addr + " " + a;
				addressView.setText(addr);
				// These are kept in fields because the click listeners below read them later.
				contactKey = new String(selectedPlace.getId());
				mapUri = new String(selectedPlace.getMapUri());
				
				String title = new String();
				title = String.valueOf(selectedPlace.getAddress().getLatitude());
				title = new String();
				title = String.valueOf(selectedPlace.getAddress().getLongitude());
				communityButton = (ImageButton)findViewById(R.id.community);
				// The origin decides the community button: a contact opens by its key, ordinal 0
				// opens the map URI, and every other origin disables the button.
				int origin = selectedPlace.getOrigin().ordinal();
				switch (origin)
				{
				case 1:
					communityButton.setImageResource(R.drawable.contacts);
					communityButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							openContact(contactKey);
						}
					});
					break;
				case 0:
					communityButton.setImageResource(R.drawable.here);
					communityButton.setOnClickListener(new View.OnClickListener()
					{
		
						// Tries the map URI first with one specific map app package set on the
						// intent, then with any app that handles VIEW for it. The button is
						// disabled only when both lookups fail.
						public void onClick(View v)
						{
							try
							{
								Intent viewIntent = new Intent("android.intent.action.VIEW");
								viewIntent.setPackage("com.here.app.maps");
								viewIntent.setData(Uri.parse(mapUri));
								startActivity(viewIntent);
							}
							catch (ActivityNotFoundException ex)
							{
								Log.e("PlaceDetailsActivity", "onClick no app or misformatted url",ex);
								try
								{
									Intent viewIntent = new Intent("android.intent.action.VIEW");
									viewIntent.setData(Uri.parse(mapUri));
									startActivity(viewIntent);
								}
								catch (android.content.ActivityNotFoundException ex2)
								{
									Log.e("PlaceDetailsActivity", "onClick misformatted url " + mapUri,
											ex2);
									communityButton.setEnabled(false);
								}
							}
						}
		
					});
					break;
				default:
					communityButton.setEnabled(false);
					break;
				}
				
				callButton = (ImageButton)findViewById(R.id.call);
				phoneView = (TextView)findViewById(R.id.placePhone);
				// With a non-empty phone, the number is shown and the call button opens the dialer
				// prefilled with "tel:" plus the number; it does not place the call. Otherwise the
				// field is blanked and the button disabled.
				String tmp = selectedPlace.getPhone();
				if (tmp != null && tmp.length() > 0)
				{
					final String phone = tmp;
					phoneView.setText(tmp);
					callButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							try
							{
								Intent intent = new Intent("android.intent.action.DIAL");
								intent.setData(Uri.parse("tel:" + phone));
								startActivity(intent);
							}
							catch (android.content.ActivityNotFoundException ex)
							{
								callButton.setEnabled(false);
							}
						}
		
					});
				}
				else
				{
					phoneView.setText("");
					callButton.setEnabled(false);
				}
				browseButton = (ImageButton)findViewById(R.id.browse);
				websiteView = (TextView)findViewById(R.id.placeWebsite);
				tmp = selectedPlace.getWebsite();
				if (tmp != null && tmp.length() > 0)
				{
					String websiteUrl = "";
					String tmpArray[] = tmp.split(" ");
					if (tmpArray.length >= 1)
					{
						String schemelessWebSite = tmpArray[0];
						if (schemelessWebSite.length() > 0)
						{
							boolean withoutHttp = !schemelessWebSite.contains("http://");
							boolean withoutHttps = !schemelessWebSite.contains("https://");
							if (withoutHttp && withoutHttps)
							{
								schemelessWebSite = new String("http://" + schemelessWebSite);
							}
							websiteUrl = schemelessWebSite;
						}
					}
					websiteView.setText(tmp);
		
					final String url = websiteUrl;
					websiteView.setMovementMethod(LinkMovementMethod.getInstance());
					browseButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							try
							{
								Intent intent = new Intent("android.intent.action.VIEW");
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
							catch (android.content.ActivityNotFoundException ex)
							{
								browseButton.setEnabled(false);
							}
						}
		
					});
				}
				else
				{
					websiteView.setText("");
					browseButton.setEnabled(false);
				}
				shouldFinish = false;
				
			
			// Pressing guide returns RESULT_OK, which PlacesListActivity treats as the user
			// choosing this place.
			guideButton = (ImageButton)findViewById(R.id.guide);
			guideButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					finishWithResult(PlaceDetailsActivity.this);
				}

			});
		}
		if (shouldFinish)
		finish();
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The up arrow enabled in onCreate just closes this screen, which onPause reports as
		// RESULT_CANCELED unless guide was pressed first.
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * This runs on every pause, not only when finishing, so the result always matches resultOk;
	 * the intent carries no extras.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Intent intent = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		if (resultOk)
			resultCode = Activity.RESULT_OK;
		setResult(resultCode, intent);
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }
}
