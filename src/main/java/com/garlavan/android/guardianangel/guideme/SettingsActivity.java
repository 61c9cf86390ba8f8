package com.garlavan.android.guardianangel.guideme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;

import com.garlavan.android.guardianangel.guardianangelservice.SettingsStore;

public class SettingsActivity extends Activity {
	
	private SharedPreferences preferences;
	SettingsStore settings;
	boolean changed;
	private CheckBox facebookPlacesBox;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.settings);
		preferences = getSharedPreferences("GuardianAngelServiceSettingsPrefs", MODE_PRIVATE);
		settings = new SettingsStore(preferences, getPackageName(), 
				Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		// This is reset on each creation, so the result is RESULT_OK only if a change is flagged
		// during this instance.
		changed = false;
		facebookPlacesBox = (CheckBox) findViewById(R.id.FacebookPlaces);
		facebookPlacesBox.setChecked(settings.isFacebookPlaces());
		facebookPlacesBox.setOnCheckedChangeListener(new FacebookPlacesCheckListener(this));		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Intent intent = new Intent();
		// The result is set again on every pause. The intent carries no extras, so the caller
		// learns only whether something changed.
		if (changed) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
