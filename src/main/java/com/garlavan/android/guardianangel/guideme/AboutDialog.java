/*
 * Builds and shows a one-button about box for the given activity. The title joins the app name
 * with the installed package's version name. The body stacks three string resources separated by
 * blank lines. Pressing OK only dismisses the dialog, and nothing is returned to the caller.
 */
package com.garlavan.android.guardianangel.guideme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AboutDialog {
  private Activity activity;

  public AboutDialog(Activity _activity) {
    activity = _activity;
  }

  public void show() {

	PackageInfo packageInfo = null;
	try {
	    packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}	
	String versionName = packageInfo.versionName;
	// With a versionName of "1.2", the title is the app name followed by " v1.2".
	String aboutTitle = activity.getString(R.string.app_name) +" v"+versionName;
	String aboutText =activity.getString(R.string.alternate_title)+
			  "\n\n"+activity.getString(R.string.updates)+
			  "\n\n"+activity.getString(R.string.aboutText);
    new AlertDialog.Builder(activity)
    .setTitle(aboutTitle)
    .setMessage(aboutText)
    .setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            dialog.dismiss();
          }
        })
    .create()
    .show();
  }

}
