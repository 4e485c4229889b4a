/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. The real check wants Google's signed
 * Play services app on the device, which the app's host (Robolectric) has not; the push service
 * itself is the stand-in GoogleCloudMessaging, so this check always finds it available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Always false, unlike the library, which treats missing, disabled or outdated Play
		// services as recoverable.
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
