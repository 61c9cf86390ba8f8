/*
 * Shows the licence text in a dialog that cannot be cancelled, and records acceptance as a boolean
 * in a private preferences file. Later calls return at once unless the show is forced. Accepting
 * stores the flag. Refusing stores nothing and may finish the calling activity.
 */
package com.garlavan.android.guardianangel.guideme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The licence agreement. It is shown until the user accepts it, which is remembered, and again
 * whenever it is forced from the menu.
 */
public class EulaDialog {
    /**
     * The preferences file name and key. Renaming either loses the stored acceptance, so users who
     * already accepted would see the dialog again.
     */
    static final String PREFERENCES = "EulaDialog";
    static final String ACCEPTED = "Eula Accepted";

    private final Activity activity;

    public EulaDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Refusing finishes the activity when finishOnRefuse is set.
     */
    public void show(boolean force, final boolean finishOnRefuse, String text) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        // Skips the dialog only when it is not forced and acceptance was stored earlier. On a
        // fresh install the default false applies, so the dialog shows.
        if (!force && preferences.getBoolean(ACCEPTED, false)) {
            return;
        }
        // Not cancellable, so back or a touch outside cannot dismiss it. Only the two buttons
        // close it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the acceptance is on disk before the
                        // dialog goes away.
                        preferences.edit().putBoolean(ACCEPTED, true).commit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Refusing leaves the flag unset, so the next unforced show displays the
                        // dialog again.
                        if (finishOnRefuse) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
