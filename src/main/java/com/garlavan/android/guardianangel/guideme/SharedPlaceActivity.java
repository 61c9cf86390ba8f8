/*
 * Handles a share by running GuideMeActivity's onCreate, then, for an ACTION_SEND intent with
 * extras, logging the shared subject before closing. Every launch finishes at the end of onCreate.
 */
package com.garlavan.android.guardianangel.guideme;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

public class SharedPlaceActivity extends GuideMeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get intent and action
        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            Log.d("SharedPlaceActivity", "onCreate YES ACTION_SEND");

            Bundle extras = intent.getExtras();
            if (extras != null) {
                
                Address address = new Address(Locale.getDefault());
            	
            	// Because of the default argument, a missing subject is logged as an empty string.
            	String subject = extras.getString(Intent.EXTRA_SUBJECT, "");
            	Log.d("SharedPlaceActivity","onCreate YES ACTION_SEND SUBJECT : " + subject);

            }
        }
        
        finish();
    }
    
    
}
