package com.garlavan.android.guardianangel.guideme;

import android.widget.CompoundButton;

/**
 * Stores the Facebook places choice and flags the settings as changed. The result is set at once,
 * as leaving by back finishes the screen before its onPause.
 */
class FacebookPlacesCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingsActivity activity;

    FacebookPlacesCheckListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.settings.setFacebookPlaces(checked);
        activity.changed = true;
        activity.setResult(SettingsActivity.RESULT_OK);
    }
}
