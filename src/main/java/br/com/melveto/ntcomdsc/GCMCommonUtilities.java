/*
 * Holds the constants shared by the push and TCP code and sends a broadcast, limited to this app's
 * package, that carries text for the screen to show. Any receiver must listen for these exact
 * action and extra strings.
 */
package br.com.melveto.ntcomdsc;

import android.content.Context;
import android.content.Intent;

public final class GCMCommonUtilities {

	// server registration url
	static final String SERVER_URL = "http://dsc.ntcom.example/gcm_reg.aspx";

	// Google project id
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Keys for the stored registration id and app version in shared preferences.
	 */
	final static String PROPERTY_REG_ID = "registration_id";
	final static String PROPERTY_APP_VERSION = "appVersion";


	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCMDemo";

	/**
	 * Intent used to display a message in the screen. 
	 */
	static final String DISPLAY_MESSAGE_ACTION =
			"br.com.example.ntcomdsc.DISPLAY_MESSAGE";

	/**
	 * Intent used to reload the display. 
	 */
	static final String RELOAD_DISPLAY_ACTION =
			"br.com.example.ntcomdsc.RELOAD_DISPLAY";

	/**
	 * Intent's extra that contains the message to be displayed. 
	 */
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message. 
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		// Setting the package keeps the broadcast inside this app, so only its own receivers get
		// the message.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
