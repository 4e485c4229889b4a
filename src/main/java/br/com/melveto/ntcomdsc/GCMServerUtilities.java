/*
 * Sends form-encoded POSTs to GCMCommonUtilities.SERVER_URL saying that a push registration id was
 * added or removed for the email stored in the default preferences. register and unregister differ
 * only in the action field and both go through post. post blocks until the server answers, so
 * callers run it off the main thread. Failures are not thrown: they are logged and shown through
 * displayMessage.
 */
package br.com.melveto.ntcomdsc;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class GCMServerUtilities {

	// Tells the registration server that this device gets the account's pushes
	static void register(Context context, String regId) {
		post(context, regId, "register");
	}

	// Tells the registration server that this device gets no more pushes
	static void unregister(Context context, String regId) {
		post(context, regId, "unregister");
	}

	private static void post(Context context, String regId, String action) {
		// An unset email becomes an empty string and is still posted, as email= with no value.
		String email = PreferenceManager.getDefaultSharedPreferences(context).getString("email", "");
		try {
			// A null regId is sent as empty, and both values are URL-encoded, so a@b goes out as
			// a%40b, which PushTest expects.
			String body = "action=" + action
					+ "&regId=" + URLEncoder.encode(regId == null ? "" : regId, "UTF-8")
					+ "&email=" + URLEncoder.encode(email, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(GCMCommonUtilities.SERVER_URL).openConnection();
			try {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
				// getResponseCode waits for the reply; any status but 200 goes to the catch below,
				// the same way a network failure does.
				int status = conn.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					throw new IOException("Post failed with error code " + status);
				}
			} finally {
				// Runs whether the write or the read succeeded or threw, so the connection is
				// always released.
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e(GCMCommonUtilities.TAG, "Could not " + action + " on server", e);
			GCMCommonUtilities.displayMessage(context, "Server error (" + action + "): " + e.getMessage());
		}
	}
}
