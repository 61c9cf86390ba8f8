/*
 * Tests the main screen and the small screens around it. It covers the licence dialog and usage
 * toast at launch, a GPS fix reaching the map, and the menu's about dialog and link intents. It
 * also covers the settings screen's result code and stored checkbox value, and the share target
 * that logs its subject and finishes. Each test builds its own AppHost or activity controller, and
 * Robolectric's shadows record the dialogs, toasts, started intents and log lines that are
 * checked.
 */
package com.garlavan.android.guardianangel.guideme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.garlavan.android.guardianangel.AppHost;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithEulaUsageNoteAndRegistersWithTheService() {
        AppHost host = new AppHost();
        host.launch();
        // The licence dialog is the newest alert dialog right after the first launch.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(host.activity.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        // The toast appears asynchronously, so the test polls for it.
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(host.activity.getString(R.string.ChildrenUsageInfo))));
        // The service answered the registration (message 1) with its toggles: HERE places is on.
        assertTrue(((ToggleButton) host.activity.findViewById(R.id.here_button)).isChecked());

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Destroying and launching again checks what a second start shows once the licence is
        // accepted.
        host.controller.pause().stop().destroy();
        host.launch();
        // The newest dialog is still the accepted one, so the second launch opened no licence
        // dialog.
        assertSame(eula, ShadowDialog.getLatestDialog());
        // The menu item opens the licence dialog again as a new instance.
        shadowOf(host.activity).clickMenuItem(R.id.eula);
        assertNotSame(eula, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gpsFixShowsOnTheMap() {
        AppHost host = new AppHost();
        host.launch();
        host.fix(62.2426, 25.7475, 12.4f);
        // The 12.4 m accuracy appears with no decimals.
        assertEquals("gps 12 m", host.text(R.id.location_source));
        assertEquals(new LatLng(62.2426, 25.7475), host.map().getCameraTarget());
        // The first live circle is centred on the fix, like the camera.
        assertEquals(new LatLng(62.2426, 25.7475), host.map().getLiveCircles().get(0).getCenter());
    }

    @Test
    public void menuShowsAboutAndOpensTheLinks() {
        AppHost host = new AppHost();
        host.launch();
        shadowOf(host.activity).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The title is the app name followed by " v1.0".
        assertEquals(host.activity.getString(R.string.app_name) + " v1.0", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains(host.activity.getString(R.string.aboutText)));

        Application app = RuntimeEnvironment.getApplication();
        // Each link item starts an activity; the started intents are taken off the queue in the
        // order the items are clicked.
        shadowOf(host.activity).clickMenuItem(R.id.howto);
        assertEquals("vnd.youtube:HDiARUHiggQ", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(host.activity).clickMenuItem(R.id.facebook);
        assertEquals(host.activity.getString(R.string.facebookHome), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(host.activity).clickMenuItem(R.id.information);
        Intent information = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, information.getAction());
        assertEquals(host.activity.getString(R.string.applicationHome), information.getDataString());
    }

    @Test
    public void settingsStoreTheFacebookPlacesChoice() {
        ActivityController<SettingsActivity> unchanged = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The checkbox starts checked when nothing is stored.
        assertTrue(((CheckBox) unchanged.get().findViewById(R.id.FacebookPlaces)).isChecked());
        unchanged.pause();
        // Pausing with nothing changed leaves the result cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged.get()).getResultCode());

        ActivityController<SettingsActivity> changed = Robolectric.buildActivity(SettingsActivity.class).setup();
        changed.get().findViewById(R.id.FacebookPlaces).performClick();
        changed.get().onBackPressed(); // finishing hands on the result it holds now
        assertTrue(changed.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(changed.get()).getResultCode());
        changed.pause();
        // Pausing after finishing keeps RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(changed.get()).getResultCode());
        // getBoolean falls back to true, so false can only come from a value the settings screen
        // wrote.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("GuardianAngelServiceSettingsPrefs", Context.MODE_PRIVATE)
                .getBoolean("Facebook Places", true));
    }

    @Test
    public void sharedPlaceIsLoggedAndFinishes() {
        new AppHost().startService();
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Cafe Aalto");
        // Only create() is run, because the screen finishes during create.
        SharedPlaceActivity activity = Robolectric.buildActivity(SharedPlaceActivity.class, send).create().get();
        assertTrue(activity.isFinishing());
        // Only the subject extra was put in the intent, and it shows up at the end of a log line
        // under this tag.
        assertTrue(ShadowLog.getLogsForTag("SharedPlaceActivity").stream()
                .anyMatch(log -> log.msg.endsWith("SUBJECT : Cafe Aalto")));
    }
}
